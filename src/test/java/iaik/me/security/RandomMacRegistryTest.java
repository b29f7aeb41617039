/*
 * Compares the package's HMAC with javax.crypto.Mac over five names and four key lengths. It
 * checks that SecureRandom output depends only on the seeds it is given, and that register binds a
 * new name to an implementation class for each algorithm factory. The HMAC test also drives init,
 * update, reset and doFinal in an order that must leave no trace of earlier input.
 */
package iaik.me.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Jobs 2, 7 and 22: HMAC against the JDK, the random generator, and the algorithm registries. */
public class RandomMacRegistryTest {

  @Test
  public void hmacMatchesJdk() throws Exception {
    String[][] names = { { "HmacSHA1", "HmacSHA1" }, { "1.2.840.113549.2.7", "HmacSHA1" }, { "HmacMD5", "HmacMD5" },
        { "HmacSHA256", "HmacSHA256" }, { "HmacSHA224", "HmacSHA224" } };
    // 64 bytes is the block size of these hashes and 100 exceeds it, so HMAC must hash that key
    // first; 0 and 20 cover the short end.
    int[] keyLengths = { 0, 20, 64, 100 };
    byte[] data = CipherTest.bytes(130, 1);
    for (int n = 0; n < names.length; n++) {
      for (int k = 0; k < keyLengths.length; k++) {
        byte[] key = CipherTest.bytes(keyLengths[k], 3);
        javax.crypto.Mac jdk = javax.crypto.Mac.getInstance(names[n][1]);
        // SecretKeySpec refuses an empty array, so the zero-length case first uses one byte and
        // then switches to a key of the MAC's own length, which the package side gets too.
        jdk.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, names[n][1]));
        if (key.length == 0) {
          jdk.init(new SecretKeySpec(new byte[jdk.getMacLength()], names[n][1]));
          key = new byte[jdk.getMacLength()];
        }
        Mac mac = Mac.getInstance(names[n][0]);
        // a second init replaces the first key completely
        mac.init(CryptoBag.makeSecretKey(new byte[] { 1 }), null);
        mac.init(CryptoBag.makeSecretKey(key), null);
        byte[] expected = jdk.doFinal(data);
        // The three update forms followed by reset check that reset throws away the data fed so
        // far. Then 60 bytes plus the remaining 70 passed to doFinal must give the MAC of all 130
        // bytes.
        mac.update(data, 0, 10);
        mac.update(data[10]);
        mac.update(CipherTest.bytes(5, 9));
        mac.reset();
        mac.update(data, 0, 60);
        assertArrayEquals(names[n][0], expected, mac.doFinal(copy(data, 60)));
        // the MAC is ready for the next message under the same key
        assertArrayEquals(expected, mac.doFinal(data));
        assertEquals(jdk.getMacLength(), mac.getMacLength());
      }
    }
  }

  /**
   * Returns b from index from to its end; from equal to the length gives an empty array.
   */
  private static byte[] copy(byte[] b, int from) {
    byte[] r = new byte[b.length - from];
    System.arraycopy(b, from, r, 0, r.length);
    return r;
  }

  @Test
  public void sameSeedSameOutput() {
    // Two generators with the same seed must yield the same bytes and then the same ints, and must
    // still agree after each adds the same extra seed.
    SecureRandom a = new SecureRandom();
    SecureRandom b = new SecureRandom();
    a.setSeed(new byte[] { 1, 2, 3 });
    b.setSeed(new byte[] { 1, 2, 3 });
    byte[] x = a.nextBytes(new byte[50]);
    assertArrayEquals(x, b.nextBytes(new byte[50]));
    assertEquals(a.nextInt(), b.nextInt());
    a.addSeed(new byte[] { 9 });
    b.addSeed(new byte[] { 9 });
    assertEquals(a.nextInt(), b.nextInt());
    SecureRandom c = new SecureRandom();
    c.setSeed(new byte[] { 1, 2, 4 });
    // A seed that differs in one byte must give other output.
    assertFalse(java.util.Arrays.equals(x, c.nextBytes(new byte[50])));
    // a new seed drops what is left of the old stream
    c.setSeed(new byte[] { 1, 2, 3 });
    assertArrayEquals(x, c.nextBytes(new byte[50]));
    // Different extra seeds must make the two streams part.
    b.addSeed(new byte[] { 10 });
    a.addSeed(new byte[] { 11 });
    assertFalse(a.nextInt() == b.nextInt());
    // fresh generators draw their seeds from the seed generator
    SecureRandom seeds = new SecureRandom();
    seeds.setSeed(new byte[] { 5 });
    SecureRandom.setSeedGenerator(seeds);
    assertEquals(seeds, SecureRandom.getSeedGenerator());
    SecureRandom d = SecureRandom.getDefault();
    SecureRandom e = SecureRandom.getDefault();
    // The assertion fails only if both pairs of ints match, so a single chance match does not fail
    // it.
    assertFalse(d.nextInt() == e.nextInt() && d.nextInt() == e.nextInt());
  }

  /** An HMAC registered under a name of its own. */
  public static class TestMac extends Mac {
    /**
     * Builds an HMAC over a SHA1 digest, so under any key it must match HmacSHA1.
     */
    public TestMac() throws CryptoException {
      super(MessageDigest.getInstance("SHA1"));
    }
  }

  @Test
  public void registeredAliasesResolve() throws Exception {
    MessageDigest.register("MySHA", "iaik.me.security.md.SHA");
    assertEquals(20, MessageDigest.getInstance("MySHA").getDigestLength());
    // Registering a known name with a null class still leaves MD5 available.
    MessageDigest.register("MD5", null);
    assertNotNull(MessageDigest.getInstance("MD5"));
    Cipher.register("MyAES", "iaik.me.security.cipher.Rijndael");
    // A transformation given without padding is expected to show NoPadding in toString.
    assertEquals("MyAES/CBC/NoPadding", Cipher.getInstance("MyAES/CBC").toString());
    Signature.register("MySig", "iaik.me.security.rsa.RSASignature");
    assertEquals("MySig", Signature.getInstance("MySig").getAlgorithm());
    KeyPairGenerator.register("MyRSA", "iaik.me.security.rsa.RSAKeyPairGenerator");
    assertNotNull(KeyPairGenerator.getInstance("MyRSA"));
    // A nested class is registered under getName, its binary name with a $ between the outer and
    // inner class.
    Mac.register("MyMac", TestMac.class.getName());
    Mac mine = Mac.getInstance("MyMac");
    Mac hmac = Mac.getInstance("HmacSHA1");
    mine.init(CryptoBag.makeSecretKey(new byte[] { 1 }), null);
    hmac.init(CryptoBag.makeSecretKey(new byte[] { 1 }), null);
    assertArrayEquals(hmac.doFinal(new byte[3]), mine.doFinal(new byte[3]));
  }
}
