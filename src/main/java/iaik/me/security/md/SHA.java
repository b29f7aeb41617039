/*
 * Computes SHA-1 digests: compress folds each 64-byte block of message into a five-word state, and
 * digest pads the remaining bytes, appends the message length in bits, writes the state out and
 * resets. The five state words, the inherited buffer and the count together hold a running hash,
 * so reset sets all three and clone copies all three. The schedule and lengthBytes arrays are
 * scratch space that is fully rewritten on every use. getEncodedDigestInfo returns fixed
 * DigestInfo prefixes for callers that wrap the finished digest.
 */
package iaik.me.security.md;

import iaik.me.security.MessageDigest;
import iaik.me.utils.CryptoUtils;

/**
 * This is an implementation of FIPS SHA-1 Secure Hash Algorithm.
 */
public class SHA extends MessageDigest
{

  /**
   * An collection of encoded digest infos for this hash function.
   */
  private final byte[][] encodedDigestInfo;

  /**
   * The message schedule.
   */
  private int[] schedule = new int[80];

  /**
   * Buffer holding the translated message length (ready to insert into
   * digest).
   */
  private byte[] lengthBytes = new byte[8];

  /**
   * The current state of the algorithm.
   */
  private int[] state;

  public SHA()
  {
    // Passes 20 and 64, which match the 20 bytes that digest writes and the 64 bytes that compress
    // reads per block.
    super(20, 64);
    encodedDigestInfo = new byte[][] {
    
      // DigestInfo prefix with NULL parameters
      // OID: 1.3.14.3.2.26
      { 
        (byte) 0x30, (byte) 0x21, (byte) 0x30, (byte) 0x09, 
        (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, 
        (byte) 0x02, (byte) 0x1a, (byte) 0x05, (byte) 0x00, 
        (byte) 0x04, (byte) 0x14
      },

      // DigestInfo prefix without parameters
      // OID: 1.3.14.3.2.26
      { 
        (byte) 0x30, (byte) 0x1f, (byte) 0x30, (byte) 0x07, 
        (byte) 0x06, (byte) 0x05, (byte) 0x2b, (byte) 0x0e, (byte) 0x03, 
        (byte) 0x02, (byte) 0x1a,                                       
        (byte) 0x04, (byte) 0x14
      },

    };
    
    // The state must exist before reset runs, because reset writes the initial chaining values
    // into it. Calling reset here leaves a new object ready for its first update.
    state = new int[5];
    reset();
  }


  /**
   * Initialize this object for a fresh digest operation.
   */
  @Override
  public void reset()
  {
    // A new message starts from these fixed SHA-1 initial values. Zeroing the buffer and count
    // means no bytes from an earlier message carry over.
    state[0] = 0x67452301;
    state[1] = 0xefcdab89;
    state[2] = 0x98badcfe;
    state[3] = 0x10325476;
    state[4] = 0xc3d2e1f0;
    CryptoUtils.zeroBlock(buffer);
    count = 0;
  }

  @Override
  public byte[][] getEncodedDigestInfo()
  {
    return encodedDigestInfo;
  }

  /**
   * Finish the digest and put the results in <code>out</code>. Bytes will
   * be placed in big-endian order starting with <code>out[outOffset]</code>.
   * Caution: no check will be made that the array size is large enough.
   * 
   * @param out the array to receive the digest.
   * @param outOffset the offset to begin placing data.
   * @return the size of this hashes digest output.
   */
  @Override
  public int digest(byte[] out, int outOffset)
  {
    // count is treated as a byte count, and shifting it left by 3 turns it into bits. It is read
    // before padding because the padding updates below advance count.
    long bitCount = (count << 3);

    // Step 1. Pad to 64-byte boundary (reserving space for length padding).
    int offset = (int) (count & 0x3f);
    // Padding brings the length to 56 mod 64, which leaves exactly 8 bytes for the length field.
    // For example, count 3 gives offset 3 and padLen 53, so 3+53+8 = 64. Count 60 gives offset 60
    // and padLen 60, so 60+60+8 = 128, which spills into one extra block.
    int padLen = (offset < 56) ? 56 - offset : 120 - offset;
    update(padding, 0, padLen);

    // Step 2. append length bytes to message.
    for (int b = 0; b < 8; ++b)
      lengthBytes[7 - b] = (byte) (bitCount >>> (b * 8));
    // lengthBytes[0] holds the most significant byte. After this call the total fed since reset is
    // a whole number of 64-byte blocks.
    update(lengthBytes, 0, 8);

    // Step 3. Output the finished state.
    CryptoUtils.spreadIntsToBytes(state, 0, out, outOffset, 5);

    // Reinitialize and return.
    reset();
    // The state is already reset, so the same object can hash a new message straight away.
    return 20;
  }


  /**
   * Continuously transform the bytes from buffer.
   * 
   * @param buffer the buffer holding the bytes
   * @param offset where to start
   */
  @Override
  protected void compress(byte[] buffer, int offset)
  {
    // Set the message schedule.
    for (int i = 0; i < 16; ++i, offset += 4)
      schedule[i] = ((buffer[offset + 3] & 0xff) | (buffer[offset + 2] & 0xff) << 8
          | (buffer[offset + 1] & 0xff) << 16 | buffer[offset] << 24);

    // Fill schedule.
    int s0 = schedule[0];
    int s1 = schedule[1];
    int s2 = schedule[2];
    int s3 = schedule[3];
    int s4 = schedule[4];
    int s5 = schedule[5];
    int s6 = schedule[6];
    int s7 = schedule[7];
    int s8 = schedule[8];
    int s9 = schedule[9];
    int s10 = schedule[10];
    int s11 = schedule[11];
    int s12 = schedule[12];
    int s13 = schedule[13];
    int s14 = schedule[14];
    int s15 = schedule[15];
    // s0 to s15 act as a sliding window over the last 16 schedule words, and each slot is
    // overwritten in turn. Each new word is W[i-16]^W[i-14]^W[i-8]^W[i-3], rotated left by 1. For
    // example, at i=16 this uses s0, s2, s8 and s13, and the result replaces s0.
    int i = 16;
    while (i < 80)
      {
        int s16 = s0 ^ s13 ^ s8 ^ s2;
        // This shift pair is a 32-bit rotate left by 1. The result is stored both in the schedule
        // and back into the window.
        schedule[i++] = s0 = (s16 << 1) | (s16 >>> 31);
        s16 = s1 ^ s14 ^ s9 ^ s3;
        schedule[i++] = s1 = (s16 << 1) | (s16 >>> 31);
        s16 = s2 ^ s15 ^ s10 ^ s4;
        schedule[i++] = s2 = (s16 << 1) | (s16 >>> 31);
        s16 = s3 ^ s0 ^ s11 ^ s5;
        schedule[i++] = s3 = (s16 << 1) | (s16 >>> 31);
        s16 = s4 ^ s1 ^ s12 ^ s6;
        schedule[i++] = s4 = (s16 << 1) | (s16 >>> 31);
        s16 = s5 ^ s2 ^ s13 ^ s7;
        schedule[i++] = s5 = (s16 << 1) | (s16 >>> 31);
        s16 = s6 ^ s3 ^ s14 ^ s8;
        schedule[i++] = s6 = (s16 << 1) | (s16 >>> 31);
        s16 = s7 ^ s4 ^ s15 ^ s9;
        schedule[i++] = s7 = (s16 << 1) | (s16 >>> 31);
        s16 = s8 ^ s5 ^ s0 ^ s10;
        schedule[i++] = s8 = (s16 << 1) | (s16 >>> 31);
        s16 = s9 ^ s6 ^ s1 ^ s11;
        schedule[i++] = s9 = (s16 << 1) | (s16 >>> 31);
        s16 = s10 ^ s7 ^ s2 ^ s12;
        schedule[i++] = s10 = (s16 << 1) | (s16 >>> 31);
        s16 = s11 ^ s8 ^ s3 ^ s13;
        schedule[i++] = s11 = (s16 << 1) | (s16 >>> 31);
        s16 = s12 ^ s9 ^ s4 ^ s14;
        schedule[i++] = s12 = (s16 << 1) | (s16 >>> 31);
        s16 = s13 ^ s10 ^ s5 ^ s15;
        schedule[i++] = s13 = (s16 << 1) | (s16 >>> 31);
        s16 = s14 ^ s11 ^ s6 ^ s0;
        schedule[i++] = s14 = (s16 << 1) | (s16 >>> 31);
        s16 = s15 ^ s12 ^ s7 ^ s1;
        schedule[i++] = s15 = (s16 << 1) | (s16 >>> 31);
      }

    // Transform the data.
    int a = state[0];
    int b = state[1];
    int c = state[2];
    int d = state[3];
    int e = state[4];
    // t is a sixth working name, so the five words change roles by renaming instead of being
    // shuffled each step. After six steps every name is back in its starting role, which is why
    // the loops step by 6.
    int t;
    // Steps 0 to 19 use the choose function (b&c)|(~b&d). The loop covers 18 steps, and the two
    // written out after it finish the 20.
    for (i = 0; i < 18; i += 6)
      {
        t = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + schedule[i] + 0x5a827999;
        // Rotating left by 30 is the per-step rotation of the second word.
        b = (b << 30) | (b >>> 2);
        e = ((t << 5) | (t >>> 27)) + ((a & b) | (~a & c)) + d + schedule[i + 1] + 0x5a827999;
        a = (a << 30) | (a >>> 2);
        d = ((e << 5) | (e >>> 27)) + ((t & a) | (~t & b)) + c + schedule[i + 2] + 0x5a827999;
        t = (t << 30) | (t >>> 2);
        c = ((d << 5) | (d >>> 27)) + ((e & t) | (~e & a)) + b + schedule[i + 3] + 0x5a827999;
        e = (e << 30) | (e >>> 2);
        b = ((c << 5) | (c >>> 27)) + ((d & e) | (~d & t)) + a + schedule[i + 4] + 0x5a827999;
        d = (d << 30) | (d >>> 2);
        a = ((b << 5) | (b >>> 27)) + ((c & d) | (~c & e)) + t + schedule[i + 5] + 0x5a827999;
        c = (c << 30) | (c >>> 2);
      }
    t = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + schedule[18] + 0x5a827999;
    b = (b << 30) | (b >>> 2);
    e = ((t << 5) | (t >>> 27)) + ((a & b) | (~a & c)) + d + schedule[19] + 0x5a827999;
    a = (a << 30) | (a >>> 2);
    // Steps 20 to 39 use the three-way XOR function: 18 steps in the loop plus two written out.
    for (i = 20; i < 38; i += 6)
      {
        d = ((e << 5) | (e >>> 27)) + (t ^ a ^ b) + c + schedule[i] + 0x6ed9eba1;
        t = (t << 30) | (t >>> 2);
        c = ((d << 5) | (d >>> 27)) + (e ^ t ^ a) + b + schedule[i + 1] + 0x6ed9eba1;
        e = (e << 30) | (e >>> 2);
        b = ((c << 5) | (c >>> 27)) + (d ^ e ^ t) + a + schedule[i + 2] + 0x6ed9eba1;
        d = (d << 30) | (d >>> 2);
        a = ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + t + schedule[i + 3] + 0x6ed9eba1;
        c = (c << 30) | (c >>> 2);
        t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + schedule[i + 4] + 0x6ed9eba1;
        b = (b << 30) | (b >>> 2);
        e = ((t << 5) | (t >>> 27)) + (a ^ b ^ c) + d + schedule[i + 5] + 0x6ed9eba1;
        a = (a << 30) | (a >>> 2);
      }
    d = ((e << 5) | (e >>> 27)) + (t ^ a ^ b) + c + schedule[38] + 0x6ed9eba1;
    t = (t << 30) | (t >>> 2);
    c = ((d << 5) | (d >>> 27)) + (e ^ t ^ a) + b + schedule[39] + 0x6ed9eba1;
    e = (e << 30) | (e >>> 2);
    // Steps 40 to 59 use the majority function, which sets a bit when at least two of its three
    // inputs have it set.
    for (i = 40; i < 58; i += 6)
      {
        b = ((c << 5) | (c >>> 27)) + ((d & e) | (d & t) | (e & t)) + a + schedule[i]
          - 0x70e44324;
        d = (d << 30) | (d >>> 2);
        a = ((b << 5) | (b >>> 27)) + ((c & d) | (c & e) | (d & e)) + t + schedule[i + 1]
          - 0x70e44324;
        c = (c << 30) | (c >>> 2);
        t = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + schedule[i + 2]
          - 0x70e44324;
        b = (b << 30) | (b >>> 2);
        e = ((t << 5) | (t >>> 27)) + ((a & b) | (a & c) | (b & c)) + d + schedule[i + 3]
          - 0x70e44324;
        a = (a << 30) | (a >>> 2);
        d = ((e << 5) | (e >>> 27)) + ((t & a) | (t & b) | (a & b)) + c + schedule[i + 4]
          - 0x70e44324;
        t = (t << 30) | (t >>> 2);
        c = ((d << 5) | (d >>> 27)) + ((e & t) | (e & a) | (t & a)) + b + schedule[i + 5]
          - 0x70e44324;
        e = (e << 30) | (e >>> 2);
      }
    b = ((c << 5) | (c >>> 27)) + ((d & e) | (d & t) | (e & t)) + a + schedule[58]
      - 0x70e44324;
    d = (d << 30) | (d >>> 2);
    a = ((b << 5) | (b >>> 27)) + ((c & d) | (c & e) | (d & e)) + t + schedule[59]
      - 0x70e44324;
    c = (c << 30) | (c >>> 2);
    // Steps 60 to 79 use the XOR function again, with their own additive constant.
    for (i = 60; i < 78; i += 6)
      {
        t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + schedule[i] - 0x359d3e2a;
        b = (b << 30) | (b >>> 2);
        e = ((t << 5) | (t >>> 27)) + (a ^ b ^ c) + d + schedule[i + 1] - 0x359d3e2a;
        a = (a << 30) | (a >>> 2);
        d = ((e << 5) | (e >>> 27)) + (t ^ a ^ b) + c + schedule[i + 2] - 0x359d3e2a;
        t = (t << 30) | (t >>> 2);
        c = ((d << 5) | (d >>> 27)) + (e ^ t ^ a) + b + schedule[i + 3] - 0x359d3e2a;
        e = (e << 30) | (e >>> 2);
        b = ((c << 5) | (c >>> 27)) + (d ^ e ^ t) + a + schedule[i + 4] - 0x359d3e2a;
        d = (d << 30) | (d >>> 2);
        a = ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + t + schedule[i + 5] - 0x359d3e2a;
        c = (c << 30) | (c >>> 2);
      }
    t = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + schedule[78] - 0x359d3e2a;
    b = (b << 30) | (b >>> 2);
    e = ((t << 5) | (t >>> 27)) + (a ^ b ^ c) + d + schedule[79] - 0x359d3e2a;
    a = (a << 30) | (a >>> 2);
    // After 80 steps the renaming leaves e, t, a, b and c holding the first through fifth working
    // words. Each is added into its matching state word.
    state[0] += e;
    state[1] += t;
    state[2] += a;
    state[3] += b;
    state[4] += c;
  }


  @Override
  public Object clone()
  {
    // The new object gets its own arrays, which are then overwritten with this object's running
    // values. The schedule is not copied because compress fully rewrites it.
    SHA result = new SHA();
    // Duplicate internal buffer.
    CryptoUtils.copyBlock(buffer, 0, result.buffer, 0, 64);
    // Copy count, too.
    result.count = count;
    CryptoUtils.copyBlock(state, 0, result.state, 0, 5);
    return result;
  }

}
