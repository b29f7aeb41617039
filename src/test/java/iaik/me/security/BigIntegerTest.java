/*
 * Checks the package's own BigInteger against java.math.BigInteger by converting values both ways
 * through byte arrays and comparing results. A seeded random loop runs arithmetic, modular, bit,
 * text and byte conversions on the same operands in both classes. A second test clears the static
 * nativeLoaded flag to force the pure Java path on inputs full of carries, and restores the flag
 * in finally. A third test covers zero, parsing, exceptions and a division whose quotient limb
 * estimate is near its limit.
 */
package iaik.me.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Random;

import org.junit.Test;

/** Job 8: big integer arithmetic against java.math.BigInteger. */
public class BigIntegerTest {

  /**
   * The signum of 1 makes the bytes read as a non-negative magnitude, so a leading zero sign byte
   * does not change the value.
   */
  static java.math.BigInteger jdk(BigInteger b) {
    return new java.math.BigInteger(1, b.toByteArray());
  }

  /**
   * Mirrors jdk: for the non-negative values used here, the JDK's two's-complement bytes equal the
   * magnitude, possibly with one leading zero byte.
   */
  static BigInteger ours(java.math.BigInteger b) {
    return new BigInteger(1, b.toByteArray());
  }

  /**
   * Compares as JDK values, so the assertion does not depend on the package class's equals.
   */
  static void same(java.math.BigInteger expected, BigInteger actual) {
    assertEquals(expected, jdk(actual));
  }

  @Test
  public void arithmeticMatchesJdk() {
    // A fixed seed makes every run use the same 200 operand triples.
    Random rnd = new Random(42);
    for (int i = 0; i < 200; i++) {
      java.math.BigInteger a = new java.math.BigInteger(1 + rnd.nextInt(700), rnd);
      // Adding ONE keeps the divisor at least 1, so divide, mod and gcd never receive zero.
      java.math.BigInteger b = new java.math.BigInteger(1 + rnd.nextInt(400), rnd).add(java.math.BigInteger.ONE);
      // setBit(0) makes the number odd and adding TWO keeps it odd and at least 3, so modPow
      // always gets an odd modulus above one; edgeCases expects an even modulus to throw.
      java.math.BigInteger m = new java.math.BigInteger(2 + rnd.nextInt(600), rnd).setBit(0).add(java.math.BigInteger.TWO);
      BigInteger oa = ours(a);
      BigInteger ob = ours(b);
      BigInteger om = ours(m);
      same(a.add(b), oa.add(ob));
      same(a.multiply(b), oa.multiply(ob));
      same(a.divide(b), oa.divide(ob));
      same(a.mod(b), oa.mod(ob));
      BigInteger[] qr = oa.divideAndRemainder(ob);
      same(a.divide(b), qr[0]);
      same(a.mod(b), qr[1]);
      // Subtraction is only compared when the difference is non-negative, because edgeCases
      // expects a negative difference to throw.
      if (a.compareTo(b) >= 0) {
        same(a.subtract(b), oa.subtract(ob));
      }
      same(a.modPow(b, m), oa.modPow(ob, om));
      same(a.gcd(b), oa.gcd(ob));
      // An inverse exists only when a and m are coprime.
      if (a.gcd(m).equals(java.math.BigInteger.ONE)) {
        same(a.modInverse(m), oa.modInverse(om));
      }
      int n = rnd.nextInt(100);
      same(a.shiftLeft(n), oa.shiftLeft(n));
      same(a.shiftRight(n), oa.shiftRight(n));
      same(a.setBit(n), oa.setBit(n));
      assertEquals(a.testBit(n), oa.testBit(n));
      assertEquals(a.bitLength(), oa.bitLength());
      assertEquals(a.bitCount(), oa.bitCount());
      assertEquals(a.getLowestSetBit(), oa.getLowestSetBit());
      // The package's compareTo must return exactly -1, 0 or 1, so the JDK's result is normalised
      // with Integer.signum first.
      assertEquals(Integer.signum(a.compareTo(b)), oa.compareTo(ob));
      assertEquals(a.toString(), oa.toString());
      assertEquals(a.toString(16), oa.toString(16));
      assertEquals(a.toString(36), oa.toString(36));
      // Parses base-7 text with the package constructor, testing radix parsing apart from
      // toString.
      same(a, new BigInteger(a.toString(7), 7));
      // The arrays must match byte for byte, including the leading zero byte added when the top
      // bit is set, e.g. 128 encodes as 00 80.
      assertArrayEquals(a.toByteArray(), oa.toByteArray());
      assertEquals(a.longValue(), oa.longValue());
      assertEquals(a.intValue(), oa.intValue());
      same(a.max(b), oa.max(ob));
      same(a.min(b), oa.min(ob));
      // Two separately built equal values must be equal and hash alike.
      assertEquals(ours(a), oa);
      assertEquals(ours(a).hashCode(), oa.hashCode());
    }
  }

  @Test
  public void javaPathSquaringKeepsCarries() {
    // nativeLoaded is static and shared with other tests, so the old value is saved here and put
    // back in finally.
    boolean wasNative = BigInteger.nativeLoaded;
    BigInteger.nativeLoaded = false;
    try {
      java.math.BigInteger one = java.math.BigInteger.ONE;
      java.math.BigInteger x = one.shiftLeft(128).subtract(one);
      // x = 2^128 - 1 has all-one limbs, which gives the most carries when squaring; x^2 = 2^256 -
      // 2^129 + 1 is below the modulus 2^256 + 1, so the result is the plain square.
      same(x.multiply(x), ours(x).modPow(BigInteger.TWO, ours(one.shiftLeft(256).add(one))));
      x = one.shiftLeft(96).subtract(one);
      java.math.BigInteger e = java.math.BigInteger.valueOf(809965436);
      java.math.BigInteger m = one.shiftLeft(192).subtract(one);
      same(x.modPow(e, m), ours(x).modPow(ours(e), ours(m)));
      // Moduli 2^k + 1 for k from 96 to 127 cover sizes just above x and up to its square's range.
      for (int k = 96; k < 128; k++) {
        m = one.shiftLeft(k).add(one);
        same(x.modPow(e, m), ours(x).modPow(ours(e), ours(m)));
      }
    } finally {
      BigInteger.nativeLoaded = wasNative;
    }
  }

  @Test
  public void edgeCases() {
    assertEquals("0", BigInteger.ZERO.toString());
    // With the false argument, zero encodes to no bytes at all.
    assertEquals(0, BigInteger.ZERO.toByteArray(false).length);
    assertEquals(0, BigInteger.ZERO.signum());
    assertEquals(1, BigInteger.valueOf(5).signum());
    same(java.math.BigInteger.valueOf(Long.MAX_VALUE), BigInteger.valueOf(Long.MAX_VALUE));
    // Exponent zero gives one for any modulus above one.
    assertEquals(BigInteger.ONE, BigInteger.valueOf(7).modPow(BigInteger.ZERO, BigInteger.valueOf(9)));
    // Unlike the JDK constructor, which gives up to the requested number of bits, this one must
    // return exactly 64 bits.
    assertEquals(64, new BigInteger(64, new SecureRandom()).bitLength());
    assertEquals(BigInteger.valueOf(3), BigInteger.valueOf(3).abs());
    // leading limbs just below the divisor's odd top limb: the quotient limb estimate nears 2^32
    java.math.BigInteger dividend = new java.math.BigInteger("fffffffeffffffff00000000", 16);
    java.math.BigInteger divisor = java.math.BigInteger.TWO.pow(64).subtract(java.math.BigInteger.ONE);
    same(dividend.divide(divisor), ours(dividend).divide(ours(divisor)));
    same(dividend.mod(divisor), ours(dividend).mod(ours(divisor)));
    // Empty text, a letter in base 10 and a minus sign must each be refused, so only non-negative
    // decimal text parses.
    String[] bad = { "", "12a", "-5" };
    for (int i = 0; i < bad.length; i++) {
      try {
        new BigInteger(bad[i]);
        fail(bad[i]);
      } catch (NumberFormatException e) {
        // expected
      }
    }
    // In order: a negative difference, division by zero, no inverse since gcd(2, 4) = 2, a zero
    // modulus, and an even modulus.
    Runnable[] throwing = {
      new Runnable() { public void run() { BigInteger.ONE.subtract(BigInteger.TWO); } },
      new Runnable() { public void run() { BigInteger.ONE.divide(BigInteger.ZERO); } },
      new Runnable() { public void run() { BigInteger.TWO.modInverse(BigInteger.valueOf(4)); } },
      new Runnable() { public void run() { BigInteger.TWO.modPow(BigInteger.ONE, BigInteger.ZERO); } },
      new Runnable() { public void run() { BigInteger.TWO.modPow(BigInteger.TWO, BigInteger.valueOf(10)); } },
    };
    for (int i = 0; i < throwing.length; i++) {
      try {
        throwing[i].run();
        fail("case " + i);
      } catch (ArithmeticException e) {
        // expected
      }
    }
    try {
      // Signum 0 with a non-zero magnitude is contradictory and must be refused.
      new BigInteger(0, new byte[] { 1 });
      fail();
    } catch (NumberFormatException e) {
      // expected
    }
    // Hex 11 is 17, so the radix constructor and equals agree with valueOf.
    assertTrue(BigInteger.valueOf(17).equals(new BigInteger("11", 16)));
  }
}
