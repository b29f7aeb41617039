package iaik.me.x509;

import iaik.me.asn1.ASN1;
import iaik.me.asn1.Name;
import iaik.me.security.CryptoException;
import iaik.me.security.PublicKey;
import iaik.me.utils.CryptoUtils;
import iaik.me.utils.Util;

import java.io.IOException;
import java.util.Vector;

/**
 * An X.509 certificate decoded from its DER form: the names, the subject public key and the v3
 * extensions. The signature is not verified here.
 */
public class X509Certificate {

  private byte[] encoded;

  private Name issuer;

  private Name subject;

  private PublicKey publicKey;

  private X509Extension[] extensions;

  /**
   * Parses the DER encoded certificate. The structure is checked field by field: version,
   * serial number, signature algorithm, issuer, validity, subject, public key info, extensions.
   */
  public X509Certificate(byte[] encoded) throws IOException {
    this.encoded = encoded;
    // The third argument false parses the whole structure at once.
    ASN1 cert = new ASN1(encoded, 0, false);
    ASN1 tbs = cert.getElementAt(0);
    // The outer signature algorithm is decoded only to check its form; the value is dropped.
    cert.getElementAt(1).gvAlgorithm();
    if (tbs.getType() != ASN1.TYPE_SEQUENCE || cert.getElementAt(2).getType() != ASN1.TYPE_BIT_STRING) {
      throw new IOException("Not an X.509 certificate");
    }
    // i follows the field position: the version is optional, so in a v1 certificate every later
    // field sits one index earlier.
    int i = 0;
    // version [0] EXPLICIT INTEGER, absent for v1
    if (tbs.getElementAt(0).getType() == ASN1.CS0) {
      tbs.getElementAt(i++).gvASN1().gvInt();
    }
    tbs.getElementAt(i++).gvBigInteger(); // serial number
    tbs.getElementAt(i++).gvAlgorithm(); // signature
    issuer = new Name(tbs.getElementAt(i++));
    ASN1 validity = tbs.getElementAt(i++);
    // The dates are decoded only to check their form; the validity period is never compared with
    // the current time.
    validity.getElementAt(0).gvDate();
    validity.getElementAt(1).gvDate();
    subject = new Name(tbs.getElementAt(i++));
    publicKey = new PublicKey(tbs.getElementAt(i++));
    Vector exts = new Vector();
    // All remaining fields are walked, so a [3] appearing more than once adds the extensions of
    // each.
    for (; i < tbs.getSize(); i++) {
      // unique identifiers [1] and [2] are skipped, extensions are [3] EXPLICIT
      ASN1 field = tbs.getElementAt(i);
      if (field.getType() == ASN1.CS3) {
        ASN1 list = field.gvASN1();
        for (int j = 0; j < list.getSize(); j++) {
          exts.addElement(new X509Extension(list.getElementAt(j)));
        }
      }
    }
    // Always an array, empty when no [3] field is present, so callers need no null check.
    extensions = new X509Extension[exts.size()];
    exts.copyInto(extensions);
  }

  /**
   * Returns the bytes this certificate was decoded from.
   */
  public byte[] getEncoded() {
    // This is the constructor's argument itself; changing its bytes changes equals and hashCode.
    return encoded;
  }

  public Name getSubjectDN() {
    return subject;
  }

  public Name getIssuerDN() {
    return issuer;
  }

  public PublicKey getPublicKey() {
    return publicKey;
  }

  /**
   * Returns the v3 extensions in certificate order; empty for a certificate without any.
   */
  public X509Extension[] getExtensions() {
    return extensions;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (!(obj instanceof X509Certificate)) {
      return false;
    }
    // Equality is by the whole DER encoding, which matches hashCode below.
    return CryptoUtils.equalsBlock(encoded, ((X509Certificate) obj).encoded);
  }

  public int hashCode() {
    return Util.hashCode(encoded);
  }

  /**
   * Orders the certificates as a chain: first the one holding the given public key, then its
   * issuer, and so on while the issuer is among the certificates.
   *
   * @param key the public key of the end entity.
   * @param certificates the X509Certificate objects to arrange.
   * @return the chain, starting with the end entity certificate.
   * @throws CryptoException if no certificate holds the key.
   */
  public static X509Certificate[] arrangeCertificateChain(PublicKey key, Vector certificates)
      throws CryptoException {
    X509Certificate current = null;
    for (int i = 0; i < certificates.size(); i++) {
      X509Certificate c = (X509Certificate) certificates.elementAt(i);
      // The first certificate whose key equals the given one starts the chain.
      if (c.getPublicKey().equals(key)) {
        current = c;
        break;
      }
    }
    if (current == null) {
      throw new CryptoException("No certificate for the public key found!");
    }
    Vector chain = new Vector();
    // contains uses equals, so the walk stops once a certificate repeats, as with a self-signed
    // root or any cycle.
    while (current != null && !chain.contains(current)) {
      chain.addElement(current);
      X509Certificate next = null;
      for (int i = 0; i < certificates.size(); i++) {
        X509Certificate c = (X509Certificate) certificates.elementAt(i);
        // Issuers are matched by name only, the first match wins, and no signature is checked.
        if (c.getSubjectDN().equals(current.getIssuerDN())) {
          next = c;
          break;
        }
      }
      current = next;
    }
    X509Certificate[] result = new X509Certificate[chain.size()];
    chain.copyInto(result);
    return result;
  }
}
