/*
 * Signs and verifies with PKCS#1 RSA over a message digest: the digest is prefixed by an encoded
 * DigestInfo header taken from the digest object and passed through an "RSA/ECB/PKCS1Padding"
 * cipher. initSign or initVerify must run first, because they set up both the shared digest and
 * the cipher. Signing encrypts with the private key, and verifying decrypts the signature with the
 * public key.
 */
package iaik.me.security.rsa;

import iaik.me.security.Cipher;
import iaik.me.security.CryptoException;
import iaik.me.security.MessageDigest;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.security.Signature;
import iaik.me.utils.CryptoUtils;

public class RSASignature extends Signature {

   private Cipher cipher;

   /**
    * A signature is accepted only if the decrypted block is exactly one of the two header
    * encodings from getEncodedDigestInfo followed by the digest; any length or byte mismatch moves
    * on to the next encoding, and the method returns false when neither encoding fits.
    */
   public boolean verify(byte[] signature) throws CryptoException {
      byte[] data = md.digest();
      // For a valid signature this block holds only the header and the digest, which is what the
      // length and byte checks below compare.
      byte[] decryptedSignature = cipher.doFinal(signature);
      byte[][] encodedAlgId = md.getEncodedDigestInfo();

      for (int i = 0; i < 2; i++) {
         if (decryptedSignature.length - data.length != encodedAlgId[i].length)
            continue;

         // Test whether we have the correct ALG-id
         if (!CryptoUtils.equalsBlock(encodedAlgId[i], 0, decryptedSignature, 0,
               encodedAlgId[i].length))
            continue;

         // Test if it is the correct data/hash
         if (!CryptoUtils.equalsBlock(decryptedSignature, encodedAlgId[i].length, data,
               0, data.length))
            continue;

         return true;
      }

      return false;
   }

   public byte[] sign() throws CryptoException {
      byte[] data = md.digest();
      // The block is header encoding 0 followed by the digest, so its length is the sum of the
      // two; verify also accepts encoding 1.
      byte[] encodedData = new byte[data.length + md.getEncodedDigestInfo()[0].length];
      System.arraycopy(md.getEncodedDigestInfo()[0], 0, encodedData, 0,
            md.getEncodedDigestInfo()[0].length);
      System
            .arraycopy(data, 0, encodedData, md.getEncodedDigestInfo()[0].length, data.length);
      return cipher.doFinal(encodedData);
   }

   public void initVerify(PublicKey publicKey) throws CryptoException {
      initMessageDigest();
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.DECRYPT_MODE, publicKey);
   }

   public void initSign(PrivateKey privateKey, SecureRandom random)
         throws CryptoException {
      initMessageDigest();
      cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      cipher.init(Cipher.ENCRYPT_MODE, privateKey);
   }

   /**
    * The digest is created once per instance and reset by each init; the last 7 characters are
    * "withRSA", so "SHA1withRSA" selects "SHA1".
    */
   private void initMessageDigest() throws CryptoException {
      if (md != null) {
         md.reset();
         return;
      }

      String alg = getAlgorithm();
      if (!alg.endsWith("withRSA"))
         throw new CryptoException("Invalid RSA signature algorithm: " + alg);
      md = MessageDigest.getInstance(alg.substring(0, alg.length() - 7));
   }
  
  /**
  * Default constructor.
  **/
  public RSASignature() throws CryptoException {
    super();
  }

}
