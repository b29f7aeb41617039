package iaik.me.utils;

/**
 * Block helpers shared by the digests, ciphers and number code: copying, comparing, clearing and
 * big-endian conversion between bytes and ints.
 */
public class CryptoUtils {

  /**
   * src and dst may be the same array with overlapping ranges; System.arraycopy copies as if
   * through a temporary buffer.
   */
  public static void copyBlock(byte[] src, int srcOffset, byte[] dst, int dstOffset, int len) {
    System.arraycopy(src, srcOffset, dst, dstOffset, len);
  }

  /**
   * Copies all of src to the start of dst.
   */
  public static void copyBlock(byte[] src, byte[] dst) {
    // dst must be at least src.length long, or arraycopy throws IndexOutOfBoundsException.
    System.arraycopy(src, 0, dst, 0, src.length);
  }

  public static void copyBlock(int[] src, int srcOffset, int[] dst, int dstOffset, int len) {
    System.arraycopy(src, srcOffset, dst, dstOffset, len);
  }

  public static void copyBlock(int[] src, int[] dst) {
    System.arraycopy(src, 0, dst, 0, src.length);
  }

  /**
   * True when both arrays have the same length and content; two nulls are equal.
   */
  public static boolean equalsBlock(byte[] a, byte[] b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null || a.length != b.length) {
      return false;
    }
    return equalsBlock(a, 0, b, 0, a.length);
  }

  /**
   * No length check: both ranges must lie inside their arrays, or indexing throws. A len of zero
   * gives true.
   */
  public static boolean equalsBlock(byte[] a, int aOffset, byte[] b, int bOffset, int len) {
    for (int i = 0; i < len; i++) {
      if (a[aOffset + i] != b[bOffset + i]) {
        return false;
      }
    }
    return true;
  }

  public static void zeroBlock(byte[] block) {
    for (int i = 0; i < block.length; i++) {
      block[i] = 0;
    }
  }

  public static void zeroBlock(int[] block) {
    for (int i = 0; i < block.length; i++) {
      block[i] = 0;
    }
  }

  /**
   * Writes intLen ints as big-endian bytes, four per int.
   */
  public static void spreadIntsToBytes(int[] in, int inOffset, byte[] out, int outOffset,
      int intLen) {
    for (int i = 0; i < intLen; i++) {
      int v = in[inOffset + i];
      // Most significant byte first: 0x01020304 is written as 01 02 03 04.
      out[outOffset++] = (byte) (v >>> 24);
      out[outOffset++] = (byte) (v >>> 16);
      out[outOffset++] = (byte) (v >>> 8);
      out[outOffset++] = (byte) v;
    }
  }

  /**
   * Reads intLen ints from big-endian bytes, four per int.
   */
  public static void squashBytesToInts(byte[] in, int inOffset, int[] out, int outOffset,
      int intLen) {
    for (int i = 0; i < intLen; i++) {
      // The top byte needs no mask because shifting by 24 pushes its sign extension out; bytes 80
      // 00 00 01 give 0x80000001.
      out[outOffset + i] = (in[inOffset] << 24) | ((in[inOffset + 1] & 0xff) << 16)
          | ((in[inOffset + 2] & 0xff) << 8) | (in[inOffset + 3] & 0xff);
      inOffset += 4;
    }
  }

  private CryptoUtils() {
  }
}
