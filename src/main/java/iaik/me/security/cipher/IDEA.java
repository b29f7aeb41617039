/*
 * Encrypts and decrypts 8-byte blocks for BlockCipher. setKey must run first: it expands the
 * 16-byte key into 52 16-bit encryption subkeys and derives the 52 decryption subkeys from them.
 * Both directions go through one crypt routine and differ only in the subkey array it walks. That
 * routine uses six subkeys per round for eight rounds, then four for the output step. It mixes
 * addition mod 65536, XOR and multiplication mod 65537.
 */
package iaik.me.security.cipher;

import iaik.me.security.CryptoException;

/**
 * The International Data Encryption Algorithm: 64-bit blocks, a 16-byte key, eight rounds and an
 * output transformation over 16-bit words.
 */
public class IDEA extends BlockCipher {

  private static final int[] KEY_LENGTHS = new int[] { 16, 16, 16, 1 };

  /**
   * 52 words = 8 rounds of 6 plus 4 for the output step; each setKey overwrites both arrays.
   */
  private int[] encryptKeys = new int[52];
  private int[] decryptKeys = new int[52];

  public IDEA() {
    super(8);
  }

  public int[] getKeyLength() {
    return KEY_LENGTHS;
  }

  /**
   * Multiplication modulo 65537, where 0 stands for 65536.
   */
  private static int mul(int a, int b) {
    // Zero stands for 65536, which is -1 mod 65537, so the product is -b mod 65537; stored as 16
    // bits, b = 1 gives 0, that is 65536.
    if (a == 0) {
      return (1 - b) & 0xffff;
    }
    if (b == 0) {
      return (1 - a) & 0xffff;
    }
    // Both operands are at most 65535, so the product fits in 32 unsigned bits, and the unsigned
    // shift below reads it correctly even when the int is negative.
    int p = a * b;
    int lo = p & 0xffff;
    int hi = p >>> 16;
    // Because 65536 is -1 mod 65537, the product is lo - hi; a negative result needs +65537, which
    // is +1 after masking. Example: 2 * 32768 gives lo 0 and hi 1, so the result is 0 - 1 + 1 = 0,
    // that is 65536.
    return (lo - hi + (lo < hi ? 1 : 0)) & 0xffff;
  }

  /**
   * Multiplicative inverse modulo 65537: x^65535, with 0 again standing for 65536.
   */
  private static int inverse(int x) {
    long result = 1;
    long base = (x == 0) ? 65536 : x;
    // Square-and-multiply over the 16 bits of 65535; x^65535 is x^(p-2) for the prime p = 65537,
    // which is the inverse.
    for (int e = 65535; e != 0; e >>>= 1) {
      if ((e & 1) != 0) {
        result = result * base % 65537;
      }
      base = base * base % 65537;
    }
    // An inverse of 65536 comes back as 0 after the mask, which keeps the zero-means-65536 rule.
    return (int) result & 0xffff;
  }

  protected void setKey(byte[] key) throws CryptoException {
    if (key.length != 16) {
      throw new CryptoException("IDEA key must be 16 bytes long!");
    }
    long hi = 0;
    long lo = 0;
    for (int i = 0; i < 8; i++) {
      hi = (hi << 8) | (key[i] & 0xff);
      lo = (lo << 8) | (key[i + 8] & 0xff);
    }
    int[] z = encryptKeys;
    for (int i = 0; i < 52; i++) {
      int word = i & 7;
      // The key is a 128-bit value split into hi and lo; words 0 to 3 come from hi and words 4 to
      // 7 from lo. Word 4, for example, is lo shifted right by 48.
      z[i] = (int) ((word < 4 ? hi >>> (48 - 16 * word) : lo >>> (112 - 16 * word)) & 0xffff);
      if (word == 7) {
        // the key rotates left by 25 bits after every eight subkeys
        long t = hi;
        hi = (hi << 25) | (lo >>> 39);
        lo = (lo << 25) | (t >>> 39);
      }
    }
    // decryption runs the rounds backwards with inverted subkeys
    int[] dk = decryptKeys;
    for (int i = 0; i <= 8; i++) {
      // Decryption round i uses the keys of encryption round 8 - i; j = 48 at i = 0 picks the
      // output-step keys.
      int j = 6 * (8 - i);
      // The additive keys are negated, and in the middle rounds they trade places, because crypt
      // leaves x2 and x3 swapped there. They stay in place at both ends, where the output step
      // already undoes that swap.
      boolean swap = i > 0 && i < 8;
      dk[6 * i] = inverse(z[j]);
      dk[6 * i + 1] = -z[swap ? j + 2 : j + 1] & 0xffff;
      dk[6 * i + 2] = -z[swap ? j + 1 : j + 2] & 0xffff;
      dk[6 * i + 3] = inverse(z[j + 3]);
      if (i < 8) {
        // The two multiply-add keys of the preceding encryption round are used as they are, since
        // that step is its own inverse.
        dk[6 * i + 4] = z[j - 2];
        dk[6 * i + 5] = z[j - 1];
      }
    }
  }

  protected void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    crypt(in, inOffset, out, outOffset, encryptKeys);
  }

  protected void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    crypt(in, inOffset, out, outOffset, decryptKeys);
  }

  private static void crypt(byte[] in, int inOffset, byte[] out, int outOffset, int[] k) {
    int x1 = ((in[inOffset] & 0xff) << 8) | (in[inOffset + 1] & 0xff);
    int x2 = ((in[inOffset + 2] & 0xff) << 8) | (in[inOffset + 3] & 0xff);
    int x3 = ((in[inOffset + 4] & 0xff) << 8) | (in[inOffset + 5] & 0xff);
    int x4 = ((in[inOffset + 6] & 0xff) << 8) | (in[inOffset + 7] & 0xff);
    int p = 0;
    for (int round = 0; round < 8; round++) {
      x1 = mul(x1, k[p++]);
      x2 = (x2 + k[p++]) & 0xffff;
      x3 = (x3 + k[p++]) & 0xffff;
      x4 = mul(x4, k[p++]);
      // x3 and x2 are saved because the multiply-add step overwrites them before they are XORed
      // back in.
      int s3 = x3;
      x3 = mul(x3 ^ x1, k[p++]);
      int s2 = x2;
      x2 = mul(((x2 ^ x4) + x3) & 0xffff, k[p++]);
      x3 = (x3 + x2) & 0xffff;
      x1 ^= x2;
      x4 ^= x3;
      // the middle words leave the round swapped
      x2 ^= s3;
      x3 ^= s2;
    }
    int y1 = mul(x1, k[48]);
    // x3 and x2 are read crosswise to undo the swap left by the last round.
    int y2 = (x3 + k[49]) & 0xffff;
    int y3 = (x2 + k[50]) & 0xffff;
    int y4 = mul(x4, k[51]);
    out[outOffset] = (byte) (y1 >>> 8);
    out[outOffset + 1] = (byte) y1;
    out[outOffset + 2] = (byte) (y2 >>> 8);
    out[outOffset + 3] = (byte) y2;
    out[outOffset + 4] = (byte) (y3 >>> 8);
    out[outOffset + 5] = (byte) y3;
    out[outOffset + 6] = (byte) (y4 >>> 8);
    out[outOffset + 7] = (byte) y4;
  }
}
