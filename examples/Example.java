/*
 * Builds one UTF-8 message and passes it through an RSA key pair that is generated once and read
 * twice from the returned CryptoBag, once for each key type. The private key signs the message
 * bytes, and a second Signature object holding the public key checks that signature over the same
 * bytes. The public key then encrypts the message, and a fresh Cipher holding the private key must
 * turn that ciphertext back into the original text.
 */
import iaik.me.security.Cipher;
import iaik.me.security.CryptoBag;
import iaik.me.security.KeyPairGenerator;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.Signature;
import iaik.me.utils.PEM;

/**
 * Generates an RSA key pair, signs and verifies a message, encrypts and decrypts it, and prints
 * the public key as PEM.
 */
public class Example {
  public static void main(String[] args) throws Exception {
    byte[] message = "Hello, small devices!".getBytes("UTF-8");

    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024, null, null);
    CryptoBag keyPair = kpg.generateKeyPair();
    // Entries come out of the bag as untyped values, so the casts rely on each tag holding that
    // kind of key.
    PublicKey publicKey = (PublicKey) keyPair.getCryptoBag(CryptoBag.V_KEY_PUBLIC);
    PrivateKey privateKey = (PrivateKey) keyPair.getCryptoBag(CryptoBag.V_KEY_PRIVATE);
    System.out.println("RSA key: " + publicKey.getKeyLength() + " bit");

    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(privateKey, null);
    signer.update(message);
    byte[] signature = signer.sign();
    // Verification uses its own instance because the signer was set up by initSign, and this check
    // must start from a state set up by initVerify.
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(publicKey);
    verifier.update(message);
    System.out.println("Signature verifies: " + verifier.verify(signature));

    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.ENCRYPT_MODE, publicKey);
    byte[] encrypted = rsa.doFinal(message);
    // Decryption takes a new Cipher, set up with the private key and DECRYPT_MODE, instead of
    // reusing the encrypting one.
    rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    rsa.init(Cipher.DECRYPT_MODE, privateKey);
    System.out.println("Decrypted: " + new String(rsa.doFinal(encrypted), "UTF-8"));

    System.out.print(new String(PEM.toPEM(publicKey.getEncoded(), "PUBLIC KEY"), "US-ASCII"));
  }
}
