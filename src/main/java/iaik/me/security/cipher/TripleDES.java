/*
 * Runs each 8-byte block through three DES instances in turn. Each instance holds its own key
 * schedule from one 8-byte third of the 24-byte key. Decryption applies the three stages in
 * reverse order and opposite direction.
 */
package iaik.me.security.cipher;

import iaik.me.security.CryptoException;

/**
 * Triple DES in EDE form with a 24-byte key: encrypt with the first key, decrypt with the second,
 * encrypt with the third.
 */
public class TripleDES extends BlockCipher {

  private static final int[] KEY_LENGTHS = new int[] { 24, 24, 24, 1 };

  private DES des1 = new DES();
  private DES des2 = new DES();
  private DES des3 = new DES();

  public TripleDES() {
    super(8);
  }

  public int[] getKeyLength() {
    return KEY_LENGTHS;
  }

  protected void setKey(byte[] key) throws CryptoException {
    if (key.length != 24) {
      throw new CryptoException("TripleDES key must be 24 bytes long!");
    }
    // Each instance takes its key bytes at its own offset, through the package-level DES.setKey
    // that skips the length check.
    des1.setKey(key, 0);
    des2.setKey(key, 8);
    des3.setKey(key, 16);
  }

  protected void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    des1.crypt(in, inOffset, out, outOffset, false);
    // The later stages work on out in place; DES.crypt reads all 8 bytes before writing, so this
    // is sound.
    des2.crypt(out, outOffset, out, outOffset, true);
    des3.crypt(out, outOffset, out, outOffset, false);
  }

  protected void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    des3.crypt(in, inOffset, out, outOffset, true);
    des2.crypt(out, outOffset, out, outOffset, false);
    des1.crypt(out, outOffset, out, outOffset, true);
  }
}
