package iaik.me.security.cipher;

import iaik.me.security.CryptoException;

/**
 * RC2 (RFC 2268) with 64-bit blocks. The effective key length in bits is the length of the key
 * given, so a 5-byte key is the 40-bit RC2 of PKCS#12.
 */
public class RC2 extends BlockCipher {

  private static final int[] KEY_LENGTHS = new int[] { 1, 16, 128, 1 };

  /** The permutation of RFC 2268 built from the digits of pi, as hex. */
  private static final String PITABLE_HEX =
      "d978f9c419ddb5ed28e9fd794aa0d89dc67e37832b76538e624c6488448bfba2"
    + "179a59f587b34f1361456d8d09817d32bd8f40eb86b77b0bf09521225c6b4e82"
    + "54d66593ce60b21c7356c014a78cf1dc1275ca1f3bbee4d1423dd430a33cb626"
    + "6fbf0eda4669075727f21d9bbc944303f811c7f690ef3ee706c3d52fc8661ed7"
    + "08e8eade8052eef784aa72ac354d6a2a961ad2715a1549744b9fd05e0418a4ec"
    + "c2e0416e0f51cbcc2491af50a1f47039997c3a8523b8b47afc02365b25559731"
    + "2d5dfa98e38a92ae05df2910676cbac9d300e6cfe19ea82c6316013f58e289a9"
    + "0d38341bab33ffb0bb480c5fb9b1cd2ec5f3db47e5a59c770aa62068fe7fc1ad";

  private static final int[] PITABLE = new int[256];

  static {
    for (int i = 0; i < 256; i++) {
      PITABLE[i] = Integer.parseInt(PITABLE_HEX.substring(2 * i, 2 * i + 2), 16);
    }
  }

  /** The 64 expanded key words. */
  private int[] k = new int[64];

  /** The four 16-bit words of the block being transformed. */
  private int[] r = new int[4];

  public RC2() {
    super(8);
  }

  public int[] getKeyLength() {
    return KEY_LENGTHS;
  }

  protected void setKey(byte[] key) throws CryptoException {
    int t = key.length;
    if (t < 1 || t > 128) {
      throw new CryptoException("RC2 key must be 1 to 128 bytes long!");
    }
    int[] l = new int[128];
    for (int i = 0; i < t; i++) {
      l[i] = key[i] & 0xff;
    }
    for (int i = t; i < 128; i++) {
      // This expands a t-byte key to 128 bytes; each new byte is derived from the previous byte
      // and the byte t places back.
      l[i] = PITABLE[(l[i - 1] + l[i - t]) & 0xff];
    }
    // with 8 * t effective key bits, RFC 2268's T8 is t and its mask TM is 0xff
    l[128 - t] = PITABLE[l[128 - t]];
    // The backward pass runs down from the byte before 128 - t, deriving each byte from its
    // successor and the byte t places ahead.
    for (int i = 127 - t; i >= 0; i--) {
      l[i] = PITABLE[l[i + 1] ^ l[i + t]];
    }
    for (int i = 0; i < 64; i++) {
      // The 16-bit key words are little-endian: byte 2i is the low half and byte 2i + 1 the high
      // half.
      k[i] = l[2 * i] | (l[2 * i + 1] << 8);
    }
  }

  protected void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    read(in, inOffset);
    int j = 0;
    for (int round = 0; round < 16; round++) {
      // mixing rounds, with a mashing round after the fifth and the eleventh
      for (int i = 0; i < 4; i++) {
        // The sum of four terms below 2^16 stays far inside int range, and the mask reduces it
        // modulo 2^16. j runs from 0 to 63, using four words per round.
        int x = r[i] + k[j++] + (r[(i + 3) & 3] & r[(i + 2) & 3]) + (~r[(i + 3) & 3] & r[(i + 1) & 3]);
        x &= 0xffff;
        r[i] = ((x << SHIFTS[i]) | (x >>> (16 - SHIFTS[i]))) & 0xffff;
      }
      if (round == 4 || round == 10) {
        for (int i = 0; i < 4; i++) {
          // Mashing indexes k by the low six bits of r[i - 1], which has already been updated in
          // this pass.
          r[i] = (r[i] + k[r[(i + 3) & 3] & 63]) & 0xffff;
        }
      }
    }
    write(out, outOffset);
  }

  protected void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    read(in, inOffset);
    int j = 63;
    for (int round = 15; round >= 0; round--) {
      // Words are undone from 3 down to 0, so that r[i - 1], r[i - 2] and r[i - 3] still hold the
      // values they had when r[i] was mixed.
      for (int i = 3; i >= 0; i--) {
        int x = r[i];
        x = ((x >>> SHIFTS[i]) | (x << (16 - SHIFTS[i]))) & 0xffff;
        r[i] = (x - k[j--] - (r[(i + 3) & 3] & r[(i + 2) & 3]) - (~r[(i + 3) & 3] & r[(i + 1) & 3])) & 0xffff;
      }
      // This runs after undoing round index 5 or 11, which is where encryption mashed, after index
      // 4 or 10.
      if (round == 5 || round == 11) {
        for (int i = 3; i >= 0; i--) {
          r[i] = (r[i] - k[r[(i + 3) & 3] & 63]) & 0xffff;
        }
      }
    }
    write(out, outOffset);
  }

  private static final int[] SHIFTS = { 1, 2, 3, 5 };

  private void read(byte[] in, int offset) {
    for (int i = 0; i < 4; i++) {
      // Block bytes are read as little-endian 16-bit words, and write stores them back the same
      // way.
      r[i] = (in[offset + 2 * i] & 0xff) | ((in[offset + 2 * i + 1] & 0xff) << 8);
    }
  }

  private void write(byte[] out, int offset) {
    for (int i = 0; i < 4; i++) {
      out[offset + 2 * i] = (byte) r[i];
      out[offset + 2 * i + 1] = (byte) (r[i] >>> 8);
    }
  }
}
