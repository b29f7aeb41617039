/*
 * Reads a password-encrypted private key structure into fields and later decrypts it with a
 * password. Parsing takes one of two paths. A single PBE scheme gives a salt and an iteration
 * count. PBES2 gives key-derivation parameters, an optional key length, a cipher OID and an IV.
 * decrypt rebuilds a matching PBE from these fields and parses the plaintext as a PrivateKey. The
 * static encrypt builds the reverse structure on its own, using none of the instance state.
 */
package iaik.me.keymgmt;

import iaik.me.asn1.ASN1;
import iaik.me.security.BigInteger;
import iaik.me.security.Cipher;
import iaik.me.security.CryptoException;
import iaik.me.security.PBE;
import iaik.me.security.PrivateKey;

import java.io.IOException;
import java.io.InputStream;

public class EncryptedPrivateKey {
  private byte[] iv;
  private String cipherOid;
  private boolean isPbes2;
  private int keyLength;
  /** The encrypted private key data. */
  private byte[] encryptedData;
  /** The iteration count for the key derivation algorithm. */
  private int iterationCount;
  /** The salt for the key derivation algorithm. */
  private byte[] salt;
  /** The OID of the password-based encryption algorithm. */
  private String algorithmOid;

  private static final boolean VERBOSE = false;

  public static ASN1 encrypt(PrivateKey privateKey, char[] password, String algorithm, int iterationCount) throws CryptoException {
    byte[] keyData = privateKey.getEncoded();
    PBE pbe = PBE.getInstance(algorithm);
    // No salt is passed, so the salt and iteration count are read back from the PBE afterwards;
    // the stored parameters are then the ones it actually used.
    byte[] encrypted = pbe.getCipher(Cipher.ENCRYPT_MODE, password, null, iterationCount, null).doFinal(keyData);
    ASN1 pbeParams = ASN1.makeSequence(2);
    pbeParams.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, pbe.getSalt()));
    pbeParams.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger.valueOf(pbe.getIterationCount())));
    ASN1 encryptedInfo = ASN1.makeSequence(2);
    // PBE AlgorithmIdentifier
    encryptedInfo.addElement(ASN1.makeAlgorithmId(algorithm, pbeParams));
    // encrypted data
    encryptedInfo.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, encrypted));
    return encryptedInfo;
  }

  public PrivateKey decrypt(char[] password) throws CryptoException {
    try {
      PBE pbe;
      if (!isPbes2) {
        pbe = PBE.getInstance(algorithmOid);
      } else {
        // On the PBES2 path the cipher OID, key length and IV are used, and the IV length is
        // passed as well.
        pbe = PBE.getInstance(cipherOid, PBE.KDF_PKCS5V2, keyLength, iv.length, iv);
      }
      byte[] decrypted = pbe.getCipher(Cipher.DECRYPT_MODE, password, salt, iterationCount, null).doFinal(encryptedData);
      // A wrong password usually surfaces here or in doFinal; parse failures come back as a
      // CryptoException.
      return new PrivateKey(new ASN1(decrypted));
    } catch (IOException ex) {
      throw new CryptoException("Parsing error: " + ex.toString());
    }
  }


  /**
   * Elements are read by position with no type checks except the outer sequence and the key
   * length. A shorter or reordered structure fails inside the ASN1 accessors.
   */
  private void parseEncryptedInfo(ASN1 epki) throws IOException {
    if (epki.getType() != ASN1.TYPE_SEQUENCE) throw new IOException("Not an encrypted private key!");
    // Used only on the PBES2 path; 0, when the optional key length is absent, takes the cipher's default.
    keyLength = 0;
    ASN1 algoId = epki.getElementAt(0);
    algorithmOid = algoId.getElementAt(0).gvObjectId();
    if (algorithmOid.equals(PBE.OID_PKCS5_PBES2)) {
      ASN1 pbeParams = algoId.getElementAt(1);
      ASN1 keyDerivationFunction = pbeParams.getElementAt(0);
      // On this path algorithmOid holds the key-derivation OID, not the PBES2 OID; decrypt does
      // not use it here.
      algorithmOid = keyDerivationFunction.getElementAt(0).gvObjectId();
      ASN1 parameters = keyDerivationFunction.getElementAt(1);
      salt = parameters.getElementAt(0).gvByteArray();
      iterationCount = parameters.getElementAt(1).gvBigInteger().intValue();
      // The third KDF parameter counts only if it is an INTEGER; any other type leaves keyLength
      // at 0.
      if (parameters.getSize() > 2 && parameters.getElementAt(2).getType() == ASN1.TYPE_INTEGER) { // optional INTEGER key length
        keyLength = parameters.getElementAt(2).gvBigInteger().intValue();
      }
      ASN1 cipherAlgorithm = pbeParams.getElementAt(1);
      cipherOid = cipherAlgorithm.getElementAt(0).gvObjectId();
      iv = cipherAlgorithm.getElementAt(1).gvByteArray();
      isPbes2 = true;
    } else {
      ASN1 pbeParams = algoId.getElementAt(1);
      salt = pbeParams.getElementAt(0).gvByteArray();
      iterationCount = pbeParams.getElementAt(1).gvInt();
      isPbes2 = false;
    }
    // The ciphertext is always the second element, on both paths.
    encryptedData = epki.getElementAt(1).gvByteArray();
  }

  /**
   * Generates a new EncryptedPrivateKey object from the given InputStream.
   */
  public EncryptedPrivateKey(InputStream source) throws IOException  {
    this(new ASN1(source, 0, false));
  }

  public EncryptedPrivateKey(ASN1 epki) throws IOException  {
    parseEncryptedInfo(epki);
  }

}
