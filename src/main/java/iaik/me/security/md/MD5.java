/*
 * Computes 16-byte MD5 digests over 64-byte blocks fed through compress. The shared buffer and
 * count fields are kept in the MessageDigest superclass. digest pads the message and appends its
 * bit length, then writes the four state words and resets, so one instance can hash several
 * messages in turn. getEncodedDigestInfo returns two DER prefixes to put before the digest.
 */
package iaik.me.security.md;

import iaik.me.security.MessageDigest;
import iaik.me.utils.CryptoUtils;

/**
 * This is an implementation of the RSA Data Security MD5 message digest (RFC 1321).
 */
public class MD5 extends MessageDigest {

  /** Per-round shift amounts, four for each of the four rounds. */
  private static final int[] S = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };

  /** The sine table: floor(abs(sin(i + 1)) * 2^32). */
  private static final int[] T = new int[64];
  static {
    for (int i = 0; i < 64; i++) {
      // The value can exceed Integer.MAX_VALUE; casting through long keeps its low 32 bits, where
      // a direct cast would clamp.
      T[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
    }
  }

  private final byte[][] encodedDigestInfo;

  private int[] state = new int[4];

  private int[] x = new int[16];

  private byte[] lengthBytes = new byte[8];

  public MD5() {
    super(16, 64);
    encodedDigestInfo = new byte[][] {
      // DigestInfo prefix with NULL parameters, OID 1.2.840.113549.2.5
      {
        0x30, 32, 0x30, 12, 0x06, 8,
        0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05,
        0x05, 0x00, 0x04, 16
      },
      // DigestInfo prefix without parameters
      {
        0x30, 30, 0x30, 10, 0x06, 8,
        0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 0x02, 0x05,
        0x04, 16
      }
    };
    // Sets the initial chaining values, so a new object is ready for update at once.
    reset();
  }

  public void reset() {
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    CryptoUtils.zeroBlock(buffer);
    count = 0;
  }

  public byte[][] getEncodedDigestInfo() {
    return encodedDigestInfo;
  }

  /**
   * Pads to 56 bytes mod 64, appends the bit length little-endian and writes the state
   * little-endian.
   */
  public int digest(byte[] out, int outOffset) {
    // count is a byte count; shifting by 3 gives the bit length that is appended.
    long bitCount = count << 3;
    int offset = (int) (count & 0x3f);
    // Pads to 56 mod 64 so the 8 length bytes end a block: offset 55 needs 1 byte, while offset 56
    // needs 64, since a whole extra block is required.
    int padLen = (offset < 56) ? 56 - offset : 120 - offset;
    update(padding, 0, padLen);
    for (int b = 0; b < 8; b++) {
      lengthBytes[b] = (byte) (bitCount >>> (b * 8));
    }
    update(lengthBytes, 0, 8);
    for (int i = 0; i < 16; i++) {
      // Byte i is taken from word i / 4, starting with its least significant byte.
      out[outOffset + i] = (byte) (state[i >> 2] >>> ((i & 3) * 8));
    }
    reset();
    return 16;
  }

  protected void compress(byte[] block, int offset) {
    for (int i = 0; i < 16; i++, offset += 4) {
      // The top byte needs no mask, because shifting left by 24 drops its sign extension.
      x[i] = (block[offset] & 0xff) | (block[offset + 1] & 0xff) << 8
          | (block[offset + 2] & 0xff) << 16 | block[offset + 3] << 24;
    }
    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];
    for (int i = 0; i < 64; i++) {
      int f;
      int g;
      // Each group of 16 steps has its own mixing function and message-word order. For example, i
      // = 16 gives g = (5 * 16 + 1) & 15 = 1.
      switch (i >> 4) {
        case 0:
          f = (b & c) | (~b & d);
          g = i;
          break;
        case 1:
          f = (d & b) | (~d & c);
          g = (5 * i + 1) & 15;
          break;
        case 2:
          f = b ^ c ^ d;
          g = (3 * i + 5) & 15;
          break;
        default:
          f = c ^ (b | ~d);
          g = (7 * i) & 15;
          break;
      }
      int t = a + f + T[i] + x[g];
      // Picks the shift for round i >> 4 and position i & 3; i = 17 gives S[5] = 9.
      int s = S[((i >> 4) << 2) | (i & 3)];
      a = d;
      d = c;
      c = b;
      b += (t << s) | (t >>> (32 - s));
    }
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
  }

  public Object clone() {
    // The new instance starts out reset; copying buffer, state and count lets it continue the same
    // message on its own.
    MD5 md = new MD5();
    CryptoUtils.copyBlock(buffer, md.buffer);
    CryptoUtils.copyBlock(state, md.state);
    md.count = count;
    return md;
  }
}
