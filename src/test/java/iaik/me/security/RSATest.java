/*
 * Checks the package's RSA and DSA key generation, ciphers and signatures against the JDK's own
 * providers. One 1024-bit RSA pair and one DSA pair are made once before all tests and shared
 * through static fields. Each RSA key is also rebuilt as a JDK key by passing its encoding to a
 * JDK KeyFactory, so both sides hold the same key material. Most tests run an operation on one
 * side and check the result on the other. checkBothWays is the shared signature round trip, and
 * one test builds a key by hand whose first prime is the smaller one.
 */
package iaik.me.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.me.asn1.ASN1;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 4, 5 and 6: RSA encryption, key pair generation and signatures, against the JDK. */
public class RSATest {

  /**
   * Package RSA keys, set once in generate and only read by the tests; the two JDK fields below
   * hold the same keys, rebuilt from their X.509 and PKCS#8 encodings.
   */
  static PublicKey rsaPublic;
  static PrivateKey rsaPrivate;
  static java.security.PublicKey jdkRsaPublic;
  static java.security.PrivateKey jdkRsaPrivate;
  /**
   * DSA pair from the generator looked up by object identifier; its JDK copies are made inside
   * dsaSignaturesBothWays instead.
   */
  static PublicKey dsaPublic;
  static PrivateKey dsaPrivate;

  /**
   * Runs once before any test, so a failure here fails the whole class. The JDK KeyFactory throws
   * on encodings it cannot parse, so the conversion also checks that getEncoded yields
   * SubjectPublicKeyInfo and PKCS#8 structures.
   */
  @BeforeClass
  public static void generate() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(1024, null, null);
    CryptoBag pair = kpg.generateKeyPair();
    rsaPublic = (PublicKey) pair.getCryptoBag(CryptoBag.V_KEY_PUBLIC);
    rsaPrivate = (PrivateKey) pair.getCryptoBag(CryptoBag.V_KEY_PRIVATE);
    KeyFactory kf = KeyFactory.getInstance("RSA");
    jdkRsaPublic = kf.generatePublic(new X509EncodedKeySpec(rsaPublic.getEncoded()));
    jdkRsaPrivate = kf.generatePrivate(new PKCS8EncodedKeySpec(rsaPrivate.getEncoded()));
    // The DSA generator is found by object identifier rather than by name; the JDK DSA KeyFactory
    // in the tests checks that the result really is a DSA key.
    kpg = KeyPairGenerator.getInstance("1.2.840.10040.4.1");
    kpg.initialize(1024, null, null);
    pair = kpg.generateKeyPair();
    dsaPublic = (PublicKey) pair.getCryptoBag(CryptoBag.V_KEY_PUBLIC);
    dsaPrivate = (PrivateKey) pair.getCryptoBag(CryptoBag.V_KEY_PRIVATE);
  }

  @Test
  public void generatedKeysAreAcceptedByJdk() throws Exception {
    assertEquals(1024, rsaPublic.getKeyLength());
    assertEquals(rsaPublic, rsaPrivate.getPublicKey());
    // The cast fails the test unless the JDK read the CRT fields (primes and exponents) from the
    // PKCS#8 encoding.
    java.security.interfaces.RSAPrivateCrtKey k = (java.security.interfaces.RSAPrivateCrtKey) jdkRsaPrivate;
    // n = p * q and e * d = 1 mod lcm: checked through a JDK round trip below
    assertEquals(k.getModulus(), k.getPrimeP().multiply(k.getPrimeQ()));
    // Parsing alone is the check: the JDK DSA KeyFactory throws if the encodings do not hold DSA
    // keys, and the results are dropped.
    KeyFactory dsa = KeyFactory.getInstance("DSA");
    dsa.generatePublic(new X509EncodedKeySpec(dsaPublic.getEncoded()));
    dsa.generatePrivate(new PKCS8EncodedKeySpec(dsaPrivate.getEncoded()));
    assertEquals(dsaPublic, dsaPrivate.getPublicKey());
    // a second initialize takes the new key length
    KeyPairGenerator dsaGen = KeyPairGenerator.getInstance("1.2.840.10040.4.1");
    dsaGen.initialize(512, null, null);
    dsaGen.initialize(1024, null, null);
    assertEquals(1024, ((PublicKey) dsaGen.generateKeyPair().getCryptoBag(CryptoBag.V_KEY_PUBLIC)).getKeyLength());
  }

  /**
   * Builds with the JDK an RSA key with a 224-bit p and a 320-bit q, so p < q, with the
   * coefficient q^-1 mod p, and then loads it into the package's key classes.
   */
  @Test
  public void crtWithTheSmallerPrimeFirst() throws Exception {
    java.math.BigInteger one = java.math.BigInteger.ONE;
    java.math.BigInteger e = java.math.BigInteger.valueOf(65537);
    // A fixed seed makes the primes, and so the whole run, the same every time.
    Random rnd = new Random(3);
    java.math.BigInteger p;
    java.math.BigInteger q;
    java.math.BigInteger phi;
    // Both primes are redrawn until gcd(phi, 65537) = 1, since otherwise e has no inverse mod phi
    // and modInverse would throw ArithmeticException.
    do {
      p = java.math.BigInteger.probablePrime(224, rnd);
      q = java.math.BigInteger.probablePrime(320, rnd);
      phi = p.subtract(one).multiply(q.subtract(one));
    } while (!phi.gcd(e).equals(one));
    java.math.BigInteger n = p.multiply(q);
    java.math.BigInteger d = e.modInverse(phi);
    KeyFactory kf = KeyFactory.getInstance("RSA");
    // The CRT spec carries dP = d mod (p-1), dQ = d mod (q-1) and the coefficient q^-1 mod p.
    java.security.PrivateKey jdkPriv = kf.generatePrivate(new RSAPrivateCrtKeySpec(n, e, d, p, q,
        d.mod(p.subtract(one)), d.mod(q.subtract(one)), q.modInverse(p)));
    java.security.PublicKey jdkPub = kf.generatePublic(new RSAPublicKeySpec(n, e));
    // The package reads the private key from its PKCS#8 bytes and the public key from the parsed
    // ASN.1 of its X.509 bytes.
    PrivateKey priv = new PrivateKey(jdkPriv.getEncoded());
    PublicKey pub = new PublicKey(new ASN1(jdkPub.getEncoded()));
    // x = 0 mod p and x = q - 1 mod q
    java.math.BigInteger x = p.multiply(q.subtract(one).multiply(p.modInverse(q)).mod(q));
    Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
    raw.init(Cipher.DECRYPT_MODE, priv);
    // Because x = 0 mod p, the half result mod p is 0. Because d is odd (e*d = 1 mod an even phi),
    // dQ is odd too, so the half result mod q is (-1)^dQ = q - 1, which exceeds p. The raw private
    // operation must still equal the plain x^d mod n.
    assertEquals(x.modPow(d, n), new java.math.BigInteger(1, raw.doFinal(new BigInteger(1, x.toByteArray()).toByteArray(false))));
    // A signature round trip with the same key takes the private operation once more.
    checkBothWays("SHA256withRSA", "SHA256withRSA", priv, pub, jdkPriv, jdkPub);
  }

  @Test
  public void rsaEncryptionInteroperatesWithJdk() throws Exception {
    byte[] msg = "RSA message".getBytes("UTF-8");
    // Plain "RSA" is expected to pad like the JDK's RSA/ECB/PKCS1Padding, because the JDK side
    // decrypts with that.
    Cipher enc = Cipher.getInstance("RSA");
    enc.init(Cipher.ENCRYPT_MODE, rsaPublic);
    byte[] ct = enc.doFinal(msg);
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
    jdk.init(javax.crypto.Cipher.DECRYPT_MODE, jdkRsaPrivate);
    assertArrayEquals(msg, jdk.doFinal(ct));
    jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, jdkRsaPublic);
    Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    dec.init(Cipher.DECRYPT_MODE, rsaPrivate);
    // Here the JDK encrypts under the copied public key and the package decrypts under its own
    // private key.
    assertArrayEquals(msg, dec.doFinal(jdk.doFinal(msg)));
    // raw RSA: private then public operation gives the input back
    Cipher raw = Cipher.getInstance("RSA/ECB/NoPadding");
    // Runs the private-key operation (DECRYPT_MODE) on the unpadded 11-byte message, then the
    // public one. The comparison with msg expects the result at the value's own length, not padded
    // out to the 128-byte modulus.
    raw.init(Cipher.DECRYPT_MODE, rsaPrivate);
    byte[] s = raw.doFinal(msg);
    raw.init(Cipher.ENCRYPT_MODE, rsaPublic);
    assertArrayEquals(msg, raw.doFinal(s));
  }

  @Test
  public void rsaPaddingErrors() throws Exception {
    Cipher enc = Cipher.getInstance("RSA");
    enc.init(Cipher.ENCRYPT_MODE, rsaPublic);
    try {
      // A 1024-bit key gives a 128-byte block and PKCS#1 padding takes at least 11 bytes, so at
      // most 117 bytes fit; 118 is one too many.
      enc.doFinal(new byte[128 - 10]);
      fail("too long for PKCS#1");
    } catch (CryptoException e) {
      // expected
    }
    Cipher dec = Cipher.getInstance("RSA");
    dec.init(Cipher.DECRYPT_MODE, rsaPrivate);
    try {
      // A ciphertext of 100 bytes instead of the 128-byte modulus length must be refused.
      dec.doFinal(new byte[100]);
      fail("wrong length");
    } catch (CryptoException e) {
      // expected
    }
    try {
      // RSA accepts only ECB, so asking for CBC already fails in getInstance.
      Cipher.getInstance("RSA/CBC/PKCS1Padding");
      fail("CBC accepted");
    } catch (CryptoException e) {
      // expected
    }
  }

  @Test
  public void rsaSignaturesBothWays() throws Exception {
    // Each pair gives the package's name and the JDK name of the same scheme; the last pair uses
    // the object identifier that ASN1.getName maps to SHA256withRSA.
    String[][] algs = { { "MD2withRSA", "MD2withRSA" }, { "MD5withRSA", "MD5withRSA" },
        { "SHA1withRSA", "SHA1withRSA" }, { "SHA224withRSA", "SHA224withRSA" },
        { "SHA256withRSA", "SHA256withRSA" }, { "1.2.840.113549.1.1.11", "SHA256withRSA" } };
    for (int i = 0; i < algs.length; i++) {
      checkBothWays(algs[i][0], algs[i][1], rsaPrivate, rsaPublic, jdkRsaPrivate, jdkRsaPublic);
    }
  }

  @Test
  public void dsaSignaturesBothWays() throws Exception {
    KeyFactory kf = KeyFactory.getInstance("DSA");
    java.security.PublicKey pub = kf.generatePublic(new X509EncodedKeySpec(dsaPublic.getEncoded()));
    java.security.PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(dsaPrivate.getEncoded()));
    checkBothWays("SHA1withDSA", "SHA1withDSA", dsaPrivate, dsaPublic, priv, pub);
    // The bare name "DSA" is expected to sign and verify like SHA1withDSA.
    checkBothWays("DSA", "SHA1withDSA", dsaPrivate, dsaPublic, priv, pub);
    byte[] hash = java.security.MessageDigest.getInstance("SHA-1").digest(new byte[] { 1, 2, 3 });
    // RawDSA takes a ready 20-byte SHA-1 hash as its data, matching the JDK's NONEwithDSA, which
    // also treats its input as the digest.
    checkBothWays("RawDSA", "NONEwithDSA", dsaPrivate, dsaPublic, priv, pub, hash);
    Signature raw = Signature.getInstance("RawDSA");
    raw.initSign(dsaPrivate, null);
    // 19 bytes, one short of the hash length, must make sign throw.
    raw.update(new byte[19]);
    try {
      raw.sign();
      fail("RawDSA took 19 bytes");
    } catch (CryptoException e) {
      // expected
    }
    try {
      // A DSA signature must refuse an RSA key at initSign.
      Signature.getInstance("DSA").initSign(rsaPrivate, null);
      fail("RSA key for DSA");
    } catch (CryptoException e) {
      // expected
    }
  }

  /**
   * Runs the full check on a fixed UTF-8 message.
   */
  private static void checkBothWays(String ours, String jdkName, PrivateKey priv, PublicKey pub,
      java.security.PrivateKey jdkPriv, java.security.PublicKey jdkPub) throws Exception {
    checkBothWays(ours, jdkName, priv, pub, jdkPriv, jdkPub, "signed text".getBytes("UTF-8"));
  }

  /**
   * Signs with the package and verifies with the JDK, then signs with the JDK and verifies with
   * the package. It then flips the low bit of data[0] and expects the package to reject the JDK
   * signature, so data must hold at least one byte.
   */
  private static void checkBothWays(String ours, String jdkName, PrivateKey priv, PublicKey pub,
      java.security.PrivateKey jdkPriv, java.security.PublicKey jdkPub, byte[] data) throws Exception {
    Signature s = Signature.getInstance(ours);
    s.initSign(priv, null);
    // a new init drops the data fed before it
    s.update(data);
    s.initSign(priv, null);
    s.update(data);
    byte[] sig = s.sign();
    java.security.Signature j = java.security.Signature.getInstance(jdkName);
    j.initVerify(jdkPub);
    j.update(data);
    assertTrue(ours, j.verify(sig));
    j.initSign(jdkPriv);
    j.update(data);
    byte[] jsig = j.sign();
    Signature v = Signature.getInstance(ours);
    v.initVerify(pub);
    v.update(data);
    assertTrue(ours, v.verify(jsig));
    data[0] ^= 1;
    // A fresh initVerify clears the earlier update, so only the changed data is verified.
    v.initVerify(pub);
    v.update(data);
    assertFalse(ours, v.verify(jsig));
    // Flipping the bit back returns the caller's array unchanged.
    data[0] ^= 1;
  }

  @Test
  public void unknownAlgorithmsAreRefused() throws Exception {
    try {
      // getInstance is expected to throw CryptoException for names it does not know, here
      // SHA512withRSA and EC.
      Signature.getInstance("SHA512withRSA");
      fail();
    } catch (CryptoException e) {
      // expected
    }
    try {
      KeyPairGenerator.getInstance("EC");
      fail();
    } catch (CryptoException e) {
      // expected
    }
    assertEquals("SHA256withRSA", ASN1.getName("1.2.840.113549.1.1.11"));
  }
}
