/*
 * Computes the 16-byte MD2 hash. compress mixes each 16-byte block into a 48-int state and a
 * 16-int running checksum through the static substitution table. digest pads the last block, runs
 * the checksum as one more block, emits the first 16 state values and resets, so the instance can
 * start a new hash.
 */
package iaik.me.security.md;

import iaik.me.security.MessageDigest;
import iaik.me.utils.CryptoUtils;
import iaik.me.utils.Util;

public class MD2 extends MessageDigest {

  public void reset() {
    CryptoUtils.zeroBlock(state);
    CryptoUtils.zeroBlock(checksum);
    CryptoUtils.zeroBlock(buffer);
    count = 0;
  }

  public byte[][] getEncodedDigestInfo() {
    return encodedDigestInfo;
  }

  public int digest(byte[] hash, int hashOffset) {
    int i;
    // count & 15 is the fill of the partial block, so 5 buffered bytes give 11 pad bytes of value
    // 11, and an empty block gives a full block of sixteen 16s; the pad therefore always ends on a
    // block boundary.
    int padVal = (int) (16 - (count & 15));
    for (i = 0; i < padVal; i++)
      workBlock[i] = (byte) padVal;
    update(workBlock, 0, padVal);
    // The checksum, already updated by the pad block, is copied into workBlock and compressed
    // directly rather than through update, so it is not folded into itself.
    for (i = 0; i < 16; ) {
      workBlock[i] = (byte) checksum[i++];
      workBlock[i] = (byte) checksum[i++];
      workBlock[i] = (byte) checksum[i++];
      workBlock[i] = (byte) checksum[i++];
    }
    compress(workBlock, 0);
    for (i = 0; i < 16; i++)
      hash[hashOffset + i] = (byte) state[i];
    reset();
    return 16;
  }

  /**
   * Compress one block
   */
  protected void compress(byte[] inBuffer, int offset) {
    int i, j, t;
    for (i = 0; i < 16; i++) {
      // Words 16..31 hold the block and 32..47 hold the block XOR the first 16 state words; every
      // value stays within 0..255, so each XOR used as an sBox index stays within 0..255.
      state[16 + i] = inBuffer[offset + i] & 0xff;
      state[32 + i] = state[16 + i] ^ state[i];
    }
    // The checksum chain starts from its own last entry, and each new entry feeds the next lookup.
    t = checksum[15];
    for (i = 0; i < 16; ) {
      t = checksum[i] ^= sBox[state[16 + i++] ^ t];
      t = checksum[i] ^= sBox[state[16 + i++] ^ t];
      t = checksum[i] ^= sBox[state[16 + i++] ^ t];
      t = checksum[i] ^= sBox[state[16 + i++] ^ t];
    }
    t = 0;
    // Eighteen passes run over all 48 words; after each pass t is advanced by the pass number, mod
    // 256.
    for (i = 0; i <= 17; i++) {
      for (j = 0; j <= 47; ) {
        t = state[j] ^= sBox[t];
        j++;
        t = state[j] ^= sBox[t];
        j++;
        t = state[j] ^= sBox[t];
        j++;
        t = state[j] ^= sBox[t];
        j++;
      }
      t = (t + i) & 0xff;
    }
  }

  /**
   * workBlock is scratch used only inside digest, so the copy needs none of its contents.
   */
  public Object clone() {
    MD2 md = new MD2();
    CryptoUtils.copyBlock(buffer, md.buffer);
    CryptoUtils.copyBlock(state, md.state);
    CryptoUtils.copyBlock(checksum, md.checksum);
    md.count = count;
    return md;
  }

  public MD2() {
    super(16, 16);
    encodedDigestInfo = new byte[2][];
    // The first DER prefix has a 0x05 0x00 pair that the second lacks, so its two sequence lengths
    // are 2 larger. Both end with 0x04 16, the header for the 16-byte hash.
    encodedDigestInfo[0] = new byte[] {
      0x30,    32,
      0x30,    12,
      0x06,     8,
      0x2a,  (byte) 0x86,  0x48,   (byte) 0x86,   (byte) 0xf7, 0x0d, 0x02, 0x02,
      0x05,  0x00,
      0x04,    16
    };
    encodedDigestInfo[1] = new byte[] {
      0x30,    30,
      0x30,    10,
      0x06,     8,
      0x2a, (byte) 0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x02, 0x02,
      0x04,    16
    };
    state = new int[48];
    checksum = new int[16];
    workBlock = new byte[16];
    reset();
  }

  private byte[] workBlock;
  private byte[][] encodedDigestInfo;
  private int[] state, checksum;
  private static final int[] sBox;
  static {
    byte pi[] = Util.decodeByteArray (
        "KS5DyaLYfAE9NlSh7PAGE2KnBfPAx3OMmJMr2bxM" +
        "gsoem1c8/dTgFmdCbxiKF+USvk7E1tqe3kmg+/WO" +
        "uy/ueqloeZEVsgc/lMIQiQsiXyGAf12aWpAyJzU+" +
        "zOe/95cD/xkws0iltdHXXpIqrFaqxk+4ONKWpH22" +
        "dvxr4px0BPFFnXBZZHGHIIZbz2XmLagCG2Alra6w" +
        "ufYcRmFpNEB+D1VHoyPdUa86w1z5zrrF6iYsUw1u" +
        "hSiECdPfzfRBgU1Satw3yGzBq/ok4XsIDL2xSniI" +
        "lYvjY+ht6cvV/jsAHTny77cOZljQ5KZ3cvjrdUsK" +
        "MURQtI/tHxrbmY0znxGDFA==");
    // Decoded bytes are stored as 0..255 ints so table results can be XORed into the int state
    // without sign extension.
    sBox = new int[pi.length];
    for (int i = 0; i < sBox.length; i++)
      sBox[i] = pi[i] & 0xFF;
  }

}
