/*
 * Encrypts and decrypts 16-byte blocks for BlockCipher. The static block builds log and antilog
 * tables for GF(2^8), and field multiplication and both S-boxes are derived from them. setKey must
 * run first: it picks 10, 12 or 14 rounds and fills one byte array with every round key. The block
 * methods load the input into a column-major state array and apply the round steps in place. state
 * and tmp are swapped by reference.
 */
package iaik.me.security.cipher;

import iaik.me.security.CryptoException;

/**
 * Rijndael with 128-bit blocks (AES, FIPS 197) and 16-, 24- or 32-byte keys. The S-boxes are
 * computed from the field arithmetic when the class loads.
 */
public class Rijndael extends BlockCipher {

  private static final int[] KEY_LENGTHS = new int[] { 16, 16, 32, 8 };

  /** Powers of the generator 3 in GF(2^8), twice over so that sums of logarithms index it. */
  private static final int[] EXP = new int[510];
  private static final int[] LOG = new int[256];
  private static final int[] SBOX = new int[256];
  private static final int[] INV_SBOX = new int[256];

  static {
    int x = 1;
    for (int i = 0; i < 255; i++) {
      EXP[i] = EXP[i + 255] = x;
      // LOG[0] is never set, so mul must screen out zero operands before using the tables.
      LOG[x] = i;
      // multiply by 3: x * 2 reduced by the field polynomial, plus x
      x ^= (x << 1) ^ (((x & 0x80) != 0) ? 0x11b : 0);
    }
    for (int i = 0; i < 256; i++) {
      // The field inverse is 3^(255 - log i); i = 1 gives EXP[255] = 1, and 0 is mapped to itself.
      int b = (i == 0) ? 0 : EXP[255 - LOG[i]];
      int s = b ^ 0x63;
      // The affine step XORs the inverse with its rotations by 1 to 4 bits; for i = 0 every term
      // is 0, so SBOX[0] becomes 0x63.
      for (int k = 1; k < 5; k++) {
        s ^= ((b << k) | (b >>> (8 - k))) & 0xff;
      }
      SBOX[i] = s;
      INV_SBOX[s] = i;
    }
  }

  private int rounds;

  /** All round keys, 16 bytes each. */
  private int[] roundKeys;

  private int[] state = new int[16];
  private int[] tmp = new int[16];

  public Rijndael() {
    super(16);
  }

  public int[] getKeyLength() {
    return KEY_LENGTHS;
  }

  private static int mul(int a, int b) {
    // Adding the logarithms multiplies the values; the sum is at most 508, which the doubled EXP
    // table covers without a modulo.
    return (a == 0 || b == 0) ? 0 : EXP[LOG[a] + LOG[b]];
  }

  protected void setKey(byte[] key) throws CryptoException {
    // nk is the key length in 4-byte words: 4, 6 or 8.
    int nk = key.length >> 2;
    if (key.length != 16 && key.length != 24 && key.length != 32) {
      throw new CryptoException("AES key must be 16, 24 or 32 bytes long!");
    }
    // 16, 24 and 32-byte keys give 10, 12 or 14 rounds. One 16-byte key is needed per round plus
    // one, so 176, 208 or 240 bytes.
    rounds = nk + 6;
    int words = 4 * (rounds + 1);
    roundKeys = new int[words * 4];
    for (int i = 0; i < key.length; i++) {
      roundKeys[i] = key[i] & 0xff;
    }
    int rcon = 1;
    for (int i = nk; i < words; i++) {
      int p = (i - 1) * 4;
      int t0 = roundKeys[p], t1 = roundKeys[p + 1], t2 = roundKeys[p + 2], t3 = roundKeys[p + 3];
      // At each multiple of nk the previous word is rotated left by one byte, substituted, and
      // XORed with rcon in its first byte.
      if (i % nk == 0) {
        int t = t0;
        t0 = SBOX[t1] ^ rcon;
        t1 = SBOX[t2];
        t2 = SBOX[t3];
        t3 = SBOX[t];
        // rcon is doubled in the field: 1, 2, 4 up to 0x80, then 0x100 is reduced by 0x11b to
        // 0x1b.
        rcon = mul(rcon, 2);
      } else if (nk > 6 && i % nk == 4) {
        // Only 32-byte keys, where nk is 8, get this extra substitution halfway between the
        // rotations.
        t0 = SBOX[t0];
        t1 = SBOX[t1];
        t2 = SBOX[t2];
        t3 = SBOX[t3];
      }
      // Each new word is the word nk positions back, XORed with the transformed previous word.
      int q = (i - nk) * 4;
      roundKeys[i * 4] = roundKeys[q] ^ t0;
      roundKeys[i * 4 + 1] = roundKeys[q + 1] ^ t1;
      roundKeys[i * 4 + 2] = roundKeys[q + 2] ^ t2;
      roundKeys[i * 4 + 3] = roundKeys[q + 3] ^ t3;
    }
  }

  /**
   * Round key r occupies bytes 16r to 16r + 15, in the same column-major order as state.
   */
  private void addRoundKey(int round) {
    for (int i = 0; i < 16; i++) {
      state[i] ^= roundKeys[round * 16 + i];
    }
  }

  /**
   * SubBytes and ShiftRows (or their inverses) in one pass; byte r of column c is state[4c + r].
   */
  private void substituteAndShift(int[] box, boolean inverse) {
    for (int c = 0; c < 4; c++) {
      for (int r = 0; r < 4; r++) {
        // Row r moves left by r places when encrypting, so byte r of column c comes from column c
        // + r. The inverse reads from column c - r, written c + 4 - r to stay non-negative.
        int shifted = 4 * ((inverse ? c + 4 - r : c + r) & 3) + r;
        tmp[4 * c + r] = box[state[shifted]];
      }
    }
    // The arrays trade places instead of being copied, so after this call state refers to the
    // substituted bytes.
    int[] t = state;
    state = tmp;
    tmp = t;
  }

  /**
   * Multiplies each column by the matrix with first row m0, m1, m2, m3 (rotated for the others).
   */
  private void mixColumns(int m0, int m1, int m2, int m3) {
    // Each column's four bytes are read into locals first, because every output byte depends on
    // all four inputs.
    for (int c = 0; c < 16; c += 4) {
      int a0 = state[c], a1 = state[c + 1], a2 = state[c + 2], a3 = state[c + 3];
      state[c] = mul(a0, m0) ^ mul(a1, m1) ^ mul(a2, m2) ^ mul(a3, m3);
      state[c + 1] = mul(a0, m3) ^ mul(a1, m0) ^ mul(a2, m1) ^ mul(a3, m2);
      state[c + 2] = mul(a0, m2) ^ mul(a1, m3) ^ mul(a2, m0) ^ mul(a3, m1);
      state[c + 3] = mul(a0, m1) ^ mul(a1, m2) ^ mul(a2, m3) ^ mul(a3, m0);
    }
  }

  protected void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    for (int i = 0; i < 16; i++) {
      state[i] = in[inOffset + i] & 0xff;
    }
    addRoundKey(0);
    for (int round = 1; round < rounds; round++) {
      substituteAndShift(SBOX, false);
      mixColumns(2, 3, 1, 1);
      addRoundKey(round);
    }
    // The last round leaves out mixColumns.
    substituteAndShift(SBOX, false);
    addRoundKey(rounds);
    for (int i = 0; i < 16; i++) {
      out[outOffset + i] = (byte) state[i];
    }
  }

  protected void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    for (int i = 0; i < 16; i++) {
      state[i] = in[inOffset + i] & 0xff;
    }
    // The rounds run backwards with the same round keys. Inverse MixColumns comes after the key
    // addition, mirroring the encryption order.
    addRoundKey(rounds);
    for (int round = rounds - 1; round > 0; round--) {
      substituteAndShift(INV_SBOX, true);
      addRoundKey(round);
      mixColumns(14, 11, 13, 9);
    }
    substituteAndShift(INV_SBOX, true);
    addRoundKey(0);
    for (int i = 0; i < 16; i++) {
      out[outOffset + i] = (byte) state[i];
    }
  }
}
