package iaik.me.security.cipher;

import iaik.me.security.CryptoException;

/**
 * The Data Encryption Standard (FIPS 46-3), 64-bit blocks with an 8-byte key (parity bits ignored).
 * TripleDES runs three of these.
 */
public class DES extends BlockCipher {

  private static final int[] KEY_LENGTHS = new int[] { 8, 8, 8, 1 };

  /** Initial permutation; bit numbers count from 1 at the most significant bit. */
  private static final byte[] IP = {
    58, 50, 42, 34, 26, 18, 10, 2, 60, 52, 44, 36, 28, 20, 12, 4,
    62, 54, 46, 38, 30, 22, 14, 6, 64, 56, 48, 40, 32, 24, 16, 8,
    57, 49, 41, 33, 25, 17, 9, 1, 59, 51, 43, 35, 27, 19, 11, 3,
    61, 53, 45, 37, 29, 21, 13, 5, 63, 55, 47, 39, 31, 23, 15, 7
  };

  /** Final permutation, the inverse of IP. */
  private static final byte[] FP = new byte[64];

  /** Expansion of the 32-bit half to 48 bits. */
  private static final byte[] E = {
    32, 1, 2, 3, 4, 5, 4, 5, 6, 7, 8, 9, 8, 9, 10, 11, 12, 13, 12, 13, 14, 15, 16, 17,
    16, 17, 18, 19, 20, 21, 20, 21, 22, 23, 24, 25, 24, 25, 26, 27, 28, 29, 28, 29, 30, 31, 32, 1
  };

  /** Permutation of the S-box output. */
  private static final byte[] P = {
    16, 7, 20, 21, 29, 12, 28, 17, 1, 15, 23, 26, 5, 18, 31, 10,
    2, 8, 24, 14, 32, 27, 3, 9, 19, 13, 30, 6, 22, 11, 4, 25
  };

  private static final byte[] PC1 = {
    57, 49, 41, 33, 25, 17, 9, 1, 58, 50, 42, 34, 26, 18,
    10, 2, 59, 51, 43, 35, 27, 19, 11, 3, 60, 52, 44, 36,
    63, 55, 47, 39, 31, 23, 15, 7, 62, 54, 46, 38, 30, 22,
    14, 6, 61, 53, 45, 37, 29, 21, 13, 5, 28, 20, 12, 4
  };

  private static final byte[] PC2 = {
    14, 17, 11, 24, 1, 5, 3, 28, 15, 6, 21, 10, 23, 19, 12, 4, 26, 8, 16, 7, 27, 20, 13, 2,
    41, 52, 31, 37, 47, 55, 30, 40, 51, 45, 33, 48, 44, 49, 39, 56, 34, 53, 46, 42, 50, 36, 29, 32
  };

  private static final byte[] SHIFTS = { 1, 1, 2, 2, 2, 2, 2, 2, 1, 2, 2, 2, 2, 2, 2, 1 };

  /** The eight S-boxes, 64 hex digits each, row by row. */
  private static final String[] SBOXES = {
    "e4d12fb83a6c5907" + "0f74e2d1a6cb9538" + "41e8d62bfc973a50" + "fc8249175b3ea06d",
    "f18e6b34972dc05a" + "3d47f28ec01a69b5" + "0e7ba4d158c6932f" + "d8a13f42b67c05e9",
    "a09e63f51dc7b428" + "d709346a285ecbf1" + "d6498f30b12c5ae7" + "1ad069874fe3b52c",
    "7de3069a1285bc4f" + "d8b56f03472c1ae9" + "a690cb7df13e5284" + "3f06a1d8945bc72e",
    "2c417ab6853fd0e9" + "eb2c47d150fa3986" + "421bad78f9c5630e" + "b8c71e2d6f09a453",
    "c1af92680d34e75b" + "af427c9561de0b38" + "9ef528c3704a1db6" + "432c95fabe17608d",
    "4b2ef08d3c975a61" + "d0b7491ae35c2f86" + "14bdc37eaf680592" + "6bd814a7950fe23c",
    "d2846fb1a93e50c7" + "1fd8a374c56b0e92" + "7b419ce206adf358" + "21e74a8dfc90356b"
  };

  /** S-box output already run through P, by box and 6-bit input. */
  private static final int[][] SP = new int[8][64];

  static {
    for (int i = 0; i < 64; i++) {
      // IP moves input bit IP[i] to position i + 1, so FP, built here as its inverse, moves it
      // back.
      FP[IP[i] - 1] = (byte) (i + 1);
    }
    for (int s = 0; s < 8; s++) {
      for (int x = 0; x < 64; x++) {
        // row from the outer bits, column from the inner four
        int row = ((x >> 4) & 2) | (x & 1);
        int col = (x >> 1) & 15;
        long v = Character.digit(SBOXES[s].charAt(row * 16 + col), 16);
        // Box s fills bits 31 - 4s down to 28 - 4s of the 32-bit S output, with box 0 on top.
        // Applying P here lets crypt combine the eight lookups with OR.
        SP[s][x] = (int) permute(v << (28 - 4 * s), P, 32);
      }
    }
  }

  private long[] subKeys = new long[16];

  /**
   * Builds a value of table.length bits, bit i taken from bit table[i] of the inBits-bit input.
   */
  private static long permute(long in, byte[] table, int inBits) {
    long out = 0;
    for (int i = 0; i < table.length; i++) {
      // Table entries count from 1 at the top bit, so with a 64-bit input, entry 1 means a shift
      // by 63.
      out = (out << 1) | ((in >>> (inBits - table[i])) & 1);
    }
    return out;
  }

  public DES() {
    super(8);
  }

  public int[] getKeyLength() {
    return KEY_LENGTHS;
  }

  protected void setKey(byte[] key) throws CryptoException {
    if (key.length != 8) {
      throw new CryptoException("DES key must be 8 bytes long!");
    }
    setKey(key, 0);
  }

  /**
   * Key schedule for the 8 key bytes at offset.
   */
  void setKey(byte[] key, int offset) {
    // No length check here. The caller must supply 8 bytes from offset, as TripleDES does with
    // offsets 0, 8 and 16.
    long k = 0;
    for (int i = 0; i < 8; i++) {
      k = (k << 8) | (key[offset + i] & 0xff);
    }
    // PC1 names no multiple of 8, so the parity bit of each key byte is dropped, leaving 56 bits.
    long cd = permute(k, PC1, 64);
    long c = cd >>> 28;
    long d = cd & 0xfffffff;
    for (int i = 0; i < 16; i++) {
      int n = SHIFTS[i];
      // Each 28-bit half rotates left. SHIFTS adds up to 28, so after round 16 both halves are
      // back where they started.
      c = ((c << n) | (c >>> (28 - n))) & 0xfffffff;
      d = ((d << n) | (d >>> (28 - n))) & 0xfffffff;
      subKeys[i] = permute((c << 28) | d, PC2, 56);
    }
  }

  protected void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    crypt(in, inOffset, out, outOffset, false);
  }

  protected void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    crypt(in, inOffset, out, outOffset, true);
  }

  /**
   * One block through the sixteen rounds, the subkeys taken in reverse order to decrypt.
   */
  void crypt(byte[] in, int inOffset, byte[] out, int outOffset, boolean decrypt) {
    long block = 0;
    for (int i = 0; i < 8; i++) {
      block = (block << 8) | (in[inOffset + i] & 0xff);
    }
    block = permute(block, IP, 64);
    int l = (int) (block >>> 32);
    int r = (int) block;
    for (int round = 0; round < 16; round++) {
      // The mask keeps r from sign-extending into the 32-bit input. E widens it to 48 bits,
      // matching the subkey.
      long x = permute(r & 0xffffffffL, E, 32) ^ subKeys[decrypt ? 15 - round : round];
      int f = 0;
      for (int s = 0; s < 8; s++) {
        // Group s is counted from the top: s = 0 takes bits 47 to 42, and s = 7 takes bits 5 to 0.
        f |= SP[s][(int) (x >>> (42 - 6 * s)) & 63];
      }
      int t = l ^ f;
      l = r;
      r = t;
    }
    // The halves go in as R then L, which cancels the swap of the last round.
    block = permute(((r & 0xffffffffL) << 32) | (l & 0xffffffffL), FP, 64);
    // All input was read into block first, so in and out may be the same array.
    for (int i = 7; i >= 0; i--) {
      out[outOffset + i] = (byte) block;
      block >>>= 8;
    }
  }
}
