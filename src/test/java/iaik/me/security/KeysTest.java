/*
 * Checks that PrivateKey, PublicKey and CryptoBag read and write the same DER encodings as the
 * JDK's key factories and compare by value. RSA keys are loaded from a PKCS#8 test resource and
 * rebuilt from their eight CRT components. DSA and DH keys come from JDK generators and round-trip
 * through their encodings. Secret keys and IVs are checked for equality, bit length, text form and
 * type.
 */
package iaik.me.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.me.asn1.ASN1;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

/** Job 10: keys and parameters. */
public class KeysTest {

  /**
   * Reuses the byte-array conversion from BigIntegerTest.
   */
  static BigInteger ours(java.math.BigInteger b) {
    return BigIntegerTest.ours(b);
  }

  @Test
  public void rsaKeysFromOpenSslFilesAndMakeMethods() throws Exception {
    byte[] p8 = PBETest.resource("leaf.p8");
    PrivateKey key = new PrivateKey(p8);
    // getEncoded must return exactly the bytes that were parsed.
    assertArrayEquals(p8, key.getEncoded());
    RSAPrivateCrtKey jdk = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(p8));
    PrivateKey made = PrivateKey.makeRSAPrivateKey(ours(jdk.getModulus()), ours(jdk.getPublicExponent()),
        ours(jdk.getPrivateExponent()), ours(jdk.getPrimeP()), ours(jdk.getPrimeQ()), ours(jdk.getPrimeExponentP()),
        ours(jdk.getPrimeExponentQ()), ours(jdk.getCrtCoefficient()));
    // A key parsed from DER and one built from its eight CRT values must be equal and hash alike.
    assertEquals(key, made);
    assertEquals(key.hashCode(), made.hashCode());
    // Key length is the modulus size in bits, 1024 for this test key.
    assertEquals(1024, key.getKeyLength());
    PublicKey pub = PublicKey.makeRSAPublicKey(ours(jdk.getModulus()), ours(jdk.getPublicExponent()));
    assertEquals(pub, key.getPublicKey());
    java.security.PublicKey jdkPub = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub.getEncoded()));
    // A key encoded by the JDK must parse to an equal key, so both encoders agree.
    assertEquals(pub, new PublicKey(new ASN1(jdkPub.getEncoded())));
    // A public and a private key never compare equal.
    assertFalse(pub.equals(key));
    // the raw PKCS#1 RSAPrivateKey form
    byte[] raw = new ASN1(p8).getElementAt(2).gvByteArray();
    assertEquals(key, new PrivateKey(raw, CryptoBag.TYPE_RSA_PRIVATE));
    // The text form starts with the type number and element count, 8 for an RSA CRT key.
    assertTrue(key.toString().startsWith("PrivateKey type 4, 8 elements:"));
  }

  @Test
  public void dsaAndDhParameters() throws Exception {
    java.security.KeyPairGenerator kpg = java.security.KeyPairGenerator.getInstance("DSA");
    kpg.initialize(1024);
    java.security.KeyPair pair = kpg.generateKeyPair();
    PrivateKey priv = new PrivateKey(pair.getPrivate().getEncoded());
    PublicKey pub = new PublicKey(new ASN1(pair.getPublic().getEncoded()));
    // The private key must yield the same public key the JDK generated.
    assertEquals(pub, priv.getPublicKey());
    assertArrayEquals(pair.getPublic().getEncoded(), pub.getEncoded());
    assertArrayEquals(pair.getPrivate().getEncoded(), priv.getEncoded());
    CryptoBag params = pub.getCryptoBag(CryptoBag.V_DSA_PARAMS);
    // The parameters' key length is the size of p in bits.
    assertEquals(1024, params.getKeyLength());
    assertEquals(1024, pub.getKeyLength());
    // Rebuilding from p, q and g, and re-parsing that encoding, must both give equal bags.
    CryptoBag again = CryptoBag.makeDSAParameters(params.getBigInteger(CryptoBag.V_DSA_P),
        params.getBigInteger(CryptoBag.V_DSA_Q), params.getBigInteger(CryptoBag.V_DSA_G));
    assertEquals(params, again);
    assertEquals(params, new CryptoBag(new ASN1(again.getEncoded())));

    java.security.KeyPairGenerator dh = java.security.KeyPairGenerator.getInstance("DH");
    dh.initialize(512);
    java.security.KeyPair dhPair = dh.generateKeyPair();
    javax.crypto.interfaces.DHPublicKey jdkDh = (javax.crypto.interfaces.DHPublicKey) dhPair.getPublic();
    CryptoBag dhParams = CryptoBag.makeDHParameters(ours(jdkDh.getParams().getP()), ours(jdkDh.getParams().getG()));
    PublicKey dhPub = PublicKey.makeDHPublicKey(ours(jdkDh.getY()), dhParams);
    // The JDK must decode the package's DH public key encoding into a key equal to its own.
    assertEquals(jdkDh, KeyFactory.getInstance("DH").generatePublic(new X509EncodedKeySpec(dhPub.getEncoded())));
    assertEquals(dhPub, new PublicKey(new ASN1(dhPub.getEncoded())));
    PrivateKey dhPriv = PrivateKey.makeDHPrivateKey(ours(
        ((javax.crypto.interfaces.DHPrivateKey) dhPair.getPrivate()).getX()), dhParams);
    assertEquals(dhPub, dhPriv.getPublicKey());
    assertEquals(dhPriv, new PrivateKey(dhPriv.getEncoded()));
    try {
      // DH parameters must not be accepted for a DSA public key; any RuntimeException counts.
      PublicKey.makeDSAPublicKey(BigInteger.ONE, dhParams);
      fail();
    } catch (RuntimeException e) {
      // expected
    }
  }

  @Test
  public void secretKeysAndIvs() {
    byte[] k = { 1, 2, 3, (byte) 0xff };
    CryptoBag key = CryptoBag.makeSecretKey(k);
    // Length is in bits: 4 bytes give 32.
    assertEquals(32, key.getKeyLength());
    assertEquals(key, CryptoBag.makeSecretKey(new byte[] { 1, 2, 3, (byte) 0xff }));
    assertEquals(key.hashCode(), CryptoBag.makeSecretKey(new byte[] { 1, 2, 3, (byte) 0xff }).hashCode());
    // The same bytes under a different type are not equal.
    assertFalse(key.equals(CryptoBag.makeIV(k)));
    // Each element is listed as lowercase hex after a CRLF.
    assertEquals("CryptoBag type 1, 1 elements:\r\n 010203ff", key.toString());
    assertEquals(CryptoBag.TYPE_IV, CryptoBag.makeIV(k).getType());
    try {
      // A secret-key bag holds no RSA modulus, so asking for one throws.
      key.getBigInteger(CryptoBag.V_RSA_N);
      fail();
    } catch (IndexOutOfBoundsException e) {
      // expected
    }
  }

  @Test(expected = IOException.class)
  public void unknownKeyAlgorithm() throws Exception {
    // Private key DER handed to the public key parser must be refused with IOException.
    new PublicKey(new ASN1(iaik.me.x509.X509CertificateTest.class.getResourceAsStream("/leaf.p8").readAllBytes()));
  }
}
