/*
 * Compares the package's MessageDigest with java.security.MessageDigest for MD2, MD5, SHA-1,
 * SHA-224 and SHA-256 under several names, including dotted OIDs. Tests cover inputs at padding
 * boundaries, incremental updates followed by clone and reset, and the DER DigestInfo prefixes
 * used when signing. A last test checks that an unsupported algorithm is refused.
 */
package iaik.me.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: digests against the JDK's MessageDigest. */
public class MessageDigestTest {

  /**
   * Each row gives the package's name, then the JDK name; aliases and OIDs must reach the same
   * algorithm.
   */
  private static final String[][] NAMES = {
    { "MD2", "MD2" }, { "MD5", "MD5" }, { "SHA", "SHA-1" }, { "SHA1", "SHA-1" }, { "SHA-1", "SHA-1" },
    { "SHA224", "SHA-224" }, { "SHA-224", "SHA-224" }, { "SHA256", "SHA-256" }, { "SHA-256", "SHA-256" },
    { "1.2.840.113549.2.5", "MD5" }, { "2.16.840.1.101.3.4.2.1", "SHA-256" }
  };

  /**
   * Byte i is (7i + 3) mod 256.
   */
  static byte[] data(int n) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      b[i] = (byte) (i * 7 + 3);
    }
    return b;
  }

  @Test
  public void digestsMatchJdkAcrossPaddingBoundaries() throws Exception {
    // With 64-byte blocks, 55 bytes still fit padding and length in one block while 56 need two,
    // and 119 and 120 mark the same step for two blocks; 15 and 16 straddle MD2's 16-byte block.
    int[] lengths = { 0, 1, 15, 16, 55, 56, 63, 64, 65, 119, 120, 1000 };
    for (int n = 0; n < NAMES.length; n++) {
      MessageDigest md = MessageDigest.getInstance(NAMES[n][0]);
      java.security.MessageDigest jdk = java.security.MessageDigest.getInstance(NAMES[n][1]);
      assertEquals(jdk.getDigestLength(), md.getDigestLength());
      for (int l = 0; l < lengths.length; l++) {
        byte[] in = data(lengths[l]);
        assertArrayEquals(NAMES[n][0] + " " + lengths[l], jdk.digest(in), md.digest(in));
      }
    }
  }

  @Test
  public void splitUpdatesCloneAndReset() throws Exception {
    byte[] in = data(300);
    for (int n = 0; n < NAMES.length; n++) {
      MessageDigest md = MessageDigest.getInstance(NAMES[n][0]);
      byte[] expected = java.security.MessageDigest.getInstance(NAMES[n][1]).digest(in);
      md.update(in, 0, 7);
      md.update(in[7]);
      md.update(in, 8, 92);
      // the clone continues from the same point, independently of the original
      MessageDigest copy = (MessageDigest) md.clone();
      md.update(in, 100, 200);
      assertArrayEquals(expected, md.digest());
      copy.update(in, 100, 200);
      byte[] out = new byte[copy.getDigestLength() + 3];
      // digest(out, 3) writes at offset 3 and returns the digest length.
      assertEquals(copy.getDigestLength(), copy.digest(out, 3));
      assertEquals(expected[0], out[3]);
      md.update(in, 0, 50);
      // reset discards the 50 extra bytes, so the next digest covers in alone.
      md.reset();
      assertArrayEquals(expected, md.digest(in));
    }
  }

  @Test
  public void digestInfoPrefixesAreDer() throws Exception {
    String[] names = { "MD2", "MD5", "SHA1", "SHA224", "SHA256" };
    String[] oids = { "1.2.840.113549.2.2", "1.2.840.113549.2.5", "1.3.14.3.2.26",
        "2.16.840.1.101.3.4.2.4", "2.16.840.1.101.3.4.2.1" };
    for (int i = 0; i < names.length; i++) {
      MessageDigest md = MessageDigest.getInstance(names[i]);
      // Two prefixes per algorithm: index 0 has two elements in its AlgorithmIdentifier and index
      // 1 has one, i.e. with and without the parameters field.
      byte[][] info = md.getEncodedDigestInfo();
      for (int k = 0; k < 2; k++) {
        // The prefix followed by zeros in place of the hash forms a complete DigestInfo, which
        // only parses if the prefix's lengths already count the digest.
        byte[] full = new byte[info[k].length + md.getDigestLength()];
        System.arraycopy(info[k], 0, full, 0, info[k].length);
        iaik.me.asn1.ASN1 seq = new iaik.me.asn1.ASN1(full);
        assertEquals(oids[i], seq.getElementAt(0).getElementAt(0).gvObjectId());
        assertEquals(2 - k, seq.getElementAt(0).getSize());
      }
    }
  }

  @Test(expected = CryptoException.class)
  public void unknownDigestIsRefused() throws Exception {
    MessageDigest.getInstance("SHA-512");
  }
}
