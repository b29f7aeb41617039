/*
 * Runs the package's BigInteger with its native library loaded, checking modPow against the pure
 * Java path and the JDK. It then calls the native multiply, square and Montgomery reduction
 * directly on little-endian 32-bit limb arrays. It ends by signing with a generated RSA key and
 * verifying with both the JDK and the package. The static nativeLoaded flag is cleared around each
 * Java-path call and set back to true.
 */
package iaik.me.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Job 9: the native arithmetic library from stubs/, loaded from java.library.path. */
public class NativeArithmeticTest {

  /**
   * Limb i holds bits 32i to 32i+31 of b, taken by intValue after the shift; limbs past the
   * value's size are zero.
   */
  static int[] limbs(java.math.BigInteger b, int capacity) {
    int[] r = new int[capacity];
    for (int i = 0; i < capacity; i++) {
      r[i] = b.shiftRight(32 * i).intValue();
    }
    return r;
  }

  /**
   * Rebuilds from the lowest size limbs, most significant first, masking each to an unsigned
   * 32-bit value.
   */
  static java.math.BigInteger value(int[] limbs, int size) {
    java.math.BigInteger r = java.math.BigInteger.ZERO;
    for (int i = size - 1; i >= 0; i--) {
      r = r.shiftLeft(32).or(java.math.BigInteger.valueOf(limbs[i] & 0xffffffffL));
    }
    return r;
  }

  /**
   * Limbs needed, e.g. 33 bits take 2 and zero takes 0.
   */
  static int size(java.math.BigInteger b) {
    return (b.bitLength() + 31) / 32;
  }

  @Test
  public void nativePathGivesTheJavaResults() throws Exception {
    // initNative(false) must report that the library loaded.
    assertTrue(BigInteger.initNative(false));
    Random rnd = new Random(7);
    java.math.BigInteger two32 = java.math.BigInteger.ONE.shiftLeft(32);
    for (int i = 0; i < 20; i++) {
      // The modulus is odd, so its inverse modulo 2^32 exists for Montgomery reduction.
      java.math.BigInteger m = new java.math.BigInteger(64 + rnd.nextInt(1000), rnd).setBit(0);
      // Operands are at most one bit shorter than m, hence below it.
      java.math.BigInteger a = new java.math.BigInteger(m.bitLength() - 1, rnd);
      java.math.BigInteger b = new java.math.BigInteger(m.bitLength() - 1, rnd);
      java.math.BigInteger e = new java.math.BigInteger(1 + rnd.nextInt(600), rnd);
      BigInteger om = BigIntegerTest.ours(m);
      BigInteger viaNative = BigIntegerTest.ours(a).modPow(BigIntegerTest.ours(e), om);
      BigInteger.nativeLoaded = false;
      BigInteger viaJava = BigIntegerTest.ours(a).modPow(BigIntegerTest.ours(e), om);
      BigInteger.nativeLoaded = true;
      assertEquals(viaJava, viaNative);
      assertEquals(a.modPow(e, m), BigIntegerTest.jdk(viaNative));

      int k = size(m);
      // 2k+1 limbs hold the product of two values below m.
      int[] product = new int[2 * k + 1];
      int n = BigInteger.nativeMultiply(limbs(a, size(a)), size(a), limbs(b, size(b)), size(b), product);
      assertEquals(a.multiply(b), value(product, n));
      // The returned count is the product's true limb count, with no leading zero limbs.
      assertEquals(size(a.multiply(b)), n);
      n = BigInteger.nativeSquare(limbs(a, size(a)), size(a), product);
      assertEquals(a.multiply(a), value(product, n));
      // Montgomery reduction: t / 2^(32k) mod m, at most one m too large; in place
      int inv = two32.subtract(m.modInverse(two32)).intValue();
      java.math.BigInteger t = a.multiply(b);
      int[] buf = limbs(t, 2 * k + 1);
      // The same buffer is passed as input and output.
      n = BigInteger.nativeMontReduce(buf, size(t), limbs(m, k), k, inv, buf);
      // Expected value: t * 2^(-32k) mod m.
      java.math.BigInteger r = two32.pow(k).modInverse(m).multiply(t).mod(m);
      assertEquals(r, value(buf, n).mod(m));
      assertTrue(value(buf, n).compareTo(m.shiftLeft(1)) < 0);
    }
    // RSA through the native path, checked by the JDK
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    // The key is made while the native path is active, so signing runs through it.
    kpg.initialize(1024, null, null);
    CryptoBag pair = kpg.generateKeyPair();
    Signature s = Signature.getInstance("SHA256withRSA");
    s.initSign((PrivateKey) pair.getCryptoBag(CryptoBag.V_KEY_PRIVATE), null);
    s.update(new byte[] { 1, 2, 3 });
    byte[] sig = s.sign();
    java.security.Signature v = java.security.Signature.getInstance("SHA256withRSA");
    v.initVerify(java.security.KeyFactory.getInstance("RSA").generatePublic(new java.security.spec.X509EncodedKeySpec(
        pair.getCryptoBag(CryptoBag.V_KEY_PUBLIC).getEncoded())));
    v.update(new byte[] { 1, 2, 3 });
    assertTrue(v.verify(sig));
    s.initVerify((PublicKey) pair.getCryptoBag(CryptoBag.V_KEY_PUBLIC));
    s.update(new byte[] { 1, 2, 3 });
    assertTrue(s.verify(sig));
  }
}
