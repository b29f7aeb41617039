/*
 * Computes SHA-256 digests over 64-byte blocks. compress expands each block to a 64-word schedule
 * and runs 64 rounds over eight working words. digest pads, appends the big-endian bit length,
 * writes the first digestLength bytes of the state and resets. The protected constructor lets a
 * subclass supply its own initial state and a shorter output; reset copies that initial state in
 * each time. clone builds a new object of the runtime class and copies the running state into it.
 */
package iaik.me.security.md;

import iaik.me.security.MessageDigest;
import iaik.me.utils.CryptoUtils;

/**
 * This is an implementation of the FIPS 180-2 SHA-256 Secure Hash Algorithm. SHA224 reuses it
 * with its own initial state and a shorter output.
 */
public class SHA256 extends MessageDigest
{

  private static final int[] defaultState = new int[]
  {
    0x6a09e667, 0xbb67ae85, 0x3c6ef372, 0xa54ff53a,
    0x510e527f, 0x9b05688c, 0x1f83d9ab, 0x5be0cd19
  };

  /**
   * The round constants.
   */
  private static final int[] K = new int[]
  {
    0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
    0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
    0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
    0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
    0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
    0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
    0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
    0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
  };

  private final byte[][] encodedDigestInfo;

  /**
   * Held by reference and only read; reset copies it into state, so hashing never changes it.
   */
  private final int[] initialState;

  private int[] state = new int[8];

  private int[] schedule = new int[64];

  private byte[] lengthBytes = new byte[8];

  public SHA256()
  {
    // A 32-byte output writes all eight state words.
    this(32, defaultState);
  }

  /**
   * For variants that differ only in the initial state and the digest length.
   */
  protected SHA256(int digestLength, int[] initialState)
  {
    super(digestLength, 64);
    this.initialState = initialState;
    encodedDigestInfo = new byte[][] {
      // DigestInfo prefix with NULL parameters
      // OID: 2.16.840.1.101.3.4.2.1
      {
        (byte) 0x30, (byte) 0x31, (byte) 0x30, (byte) 0x0d,
        (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48,
        (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02,
        (byte) 0x01, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x20
      },
      // DigestInfo prefix without parameters
      {
        (byte) 0x30, (byte) 0x2f, (byte) 0x30, (byte) 0x0b,
        (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48,
        (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02,
        (byte) 0x01, (byte) 0x04, (byte) 0x20
      }
    };
    reset();
  }

  public void reset()
  {
    // The caller's initial-state array is copied, not used as the working state.
    CryptoUtils.copyBlock(initialState, state);
    CryptoUtils.zeroBlock(buffer);
    count = 0;
  }

  public byte[][] getEncodedDigestInfo()
  {
    return encodedDigestInfo;
  }

  /**
   * Pads as SHA-1 does and writes the first digestLength bytes of the state, big-endian.
   */
  public int digest(byte[] out, int outOffset)
  {
    long bitCount = (count << 3);
    int offset = (int) (count & 0x3f);
    // Padding ends at 56 mod 64: offset 60 gives 60 bytes, so the message plus padding comes to
    // 120 bytes.
    int padLen = (offset < 56) ? 56 - offset : 120 - offset;
    update(padding, 0, padLen);
    // The bit length is written most significant byte first, unlike the MD5 code.
    for (int b = 0; b < 8; ++b)
      lengthBytes[7 - b] = (byte) (bitCount >>> (b * 8));
    update(lengthBytes, 0, 8);

    // digestLength / 4 words are written: 32 gives all eight, and 28 would give seven.
    CryptoUtils.spreadIntsToBytes(state, 0, out, outOffset, digestLength >> 2);
    reset();
    return digestLength;
  }

  protected void compress(byte[] block, int offset)
  {
    int[] w = schedule;
    // The first 16 schedule words are the block itself; the rest are derived from earlier words
    // below.
    CryptoUtils.squashBytesToInts(block, offset, w, 0, 16);
    for (int i = 16; i < 64; i++) {
      int x = w[i - 15];
      int y = w[i - 2];
      // Rotations right by 7 and 18 plus a shift right by 3; each rotation is written as two
      // shifts.
      int s0 = ((x >>> 7) | (x << 25)) ^ ((x >>> 18) | (x << 14)) ^ (x >>> 3);
      int s1 = ((y >>> 17) | (y << 15)) ^ ((y >>> 19) | (y << 13)) ^ (y >>> 10);
      // int addition wraps, which gives the sum modulo 2^32 that the schedule needs.
      w[i] = w[i - 16] + s0 + w[i - 7] + s1;
    }

    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];
    int e = state[4];
    int f = state[5];
    int g = state[6];
    int h = state[7];
    for (int i = 0; i < 64; i++) {
      // Rotations of e by 6, 11 and 25, plus the choose function, where e selects bits from f or
      // g.
      int t1 = h + (((e >>> 6) | (e << 26)) ^ ((e >>> 11) | (e << 21)) ^ ((e >>> 25) | (e << 7)))
          + ((e & f) ^ (~e & g)) + K[i] + w[i];
      // Rotations of a by 2, 13 and 22, plus the majority of a, b and c.
      int t2 = (((a >>> 2) | (a << 30)) ^ ((a >>> 13) | (a << 19)) ^ ((a >>> 22) | (a << 10)))
          + ((a & b) ^ (a & c) ^ (b & c));
      h = g;
      g = f;
      f = e;
      e = d + t1;
      d = c;
      c = b;
      b = a;
      a = t1 + t2;
    }
    state[0] += a;
    state[1] += b;
    state[2] += c;
    state[3] += d;
    state[4] += e;
    state[5] += f;
    state[6] += g;
    state[7] += h;
  }

  /**
   * The copy is of the same class (SHA224 too) and continues the same digest.
   */
  public Object clone()
  {
    SHA256 result;
    try {
      // Needs a public no-argument constructor on the runtime class. Any failure is rethrown
      // unchecked, because clone declares no checked exception.
      result = (SHA256) getClass().newInstance();
    } catch (Exception e) {
      throw new RuntimeException(e.toString());
    }
    // The new object's constructor has set its own initial state and length; copying buffer, count
    // and state then makes it continue this digest.
    CryptoUtils.copyBlock(buffer, result.buffer);
    result.count = count;
    CryptoUtils.copyBlock(state, result.state);
    return result;
  }
}
