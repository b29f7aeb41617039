package iaik.me.keymgmt;

import iaik.me.security.PrivateKey;
import iaik.me.utils.Util;
import iaik.me.x509.X509Certificate;

/**
 * This class represents a key pair + certificate chain pair.
 * <p>
 * Note: The class does not perform checks on the keys. For example,
 * it does not check if the private key corresponds to the public keys used
 * in the certificates. This has to be done in higher-level classes.
 *
 */

public class KeyAndCert {
  private PrivateKey privateKey;
  private X509Certificate[] certificateChain;

  public String toString() {
    StringBuffer result = new StringBuffer();
    // Every field is non-null here, which the constructor guarantees. The output is the key length
    // in bits, then one subject per line.
    result.append("Private key: ").append(privateKey.getKeyLength()).append(" bit\r\n");
    result.append(certificateChain.length).append(" certificates:\r\n");
    for (int i = 0; i < certificateChain.length; i++) {
      result.append("  ").append(certificateChain[i].getSubjectDN()).append("\r\n");
    }
    return result.toString();
  }

  public final PrivateKey getPrivateKey() {
    return privateKey;
  }

  public final X509Certificate[] getCertificateChain() {
    // Returns the stored array itself, so changes made by the caller alter this object.
    return certificateChain;
  }


  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (obj == null || !(obj instanceof KeyAndCert)) return false;
    KeyAndCert other = (KeyAndCert)obj;
    // Equality needs the same private key and the same certificates in the same order.
    if (!this.privateKey.equals(other.privateKey)) return false;
    //check certificates
    if (this.certificateChain.length != other.certificateChain.length) return false;
    for (int i = 0; i < certificateChain.length; i++) {
      if (!this.certificateChain[i].equals(other.certificateChain[i])) return false;
    }
    return true;
  }

  public int hashCode() {
    // Built from the same parts as equals, so equal objects hash alike.
    int h = privateKey.hashCode();
    for (int i = 0; i < certificateChain.length; i++) {
      h = 31 * h + certificateChain[i].hashCode();
    }
    return h;
  }

  /**
   * Generates a new KeyAndCert object from the given parameters.
   */
  public KeyAndCert(X509Certificate[] certificateChain, PrivateKey privateKey)  {
    // Checked up front so that toString and equals can dereference both fields without further
    // checks.
    if (privateKey == null || Util.isNull(certificateChain)) {
      throw new NullPointerException("CertificateChain and PrivateKey may not be null!");
    }
    // The array is stored as given, not copied.
    this.certificateChain = certificateChain;
    this.privateKey = privateKey;
  }
}
