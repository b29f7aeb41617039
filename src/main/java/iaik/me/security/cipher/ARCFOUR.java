package iaik.me.security.cipher;

import iaik.me.security.Cipher;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.SecureRandom;

/**
 * The ARCFOUR stream cipher (compatible with RC4). Its block size is 1, so it runs in ECB mode
 * without padding only; encryption and decryption are the same.
 */
public class ARCFOUR extends Cipher {

  private static final int[] KEY_LENGTHS = new int[] { 1, 16, 256, 1 };

  private int[] s = new int[256];
  private int x;
  private int y;

  public ARCFOUR() {
    super(1);
  }

  public int[] getKeyLength() {
    return KEY_LENGTHS;
  }

  public void init(int mode, CryptoBag key, Object parameters, SecureRandom random)
      throws CryptoException {
    this.mode = mode;
    byte[] k = key.getByteArray(CryptoBag.V_KEY);
    if (k.length < 1 || k.length > 256) {
      throw new CryptoException("ARCFOUR key must be 1 to 256 bytes long!");
    }
    for (int i = 0; i < 256; i++) {
      s[i] = i;
    }
    for (int i = 0, j = 0; i < 256; i++) {
      // k[i] is a signed byte, but the mask keeps j in 0..255 because only the sum modulo 256
      // matters. A key shorter than 256 bytes repeats: a 5-byte key is read at i, i + 5, i + 10
      // and so on.
      j = (j + s[i] + k[i % k.length]) & 0xff;
      int t = s[i];
      s[i] = s[j];
      s[j] = t;
    }
    // Each init restarts the keystream, so the same key always yields the same keystream from its
    // first byte.
    x = 0;
    y = 0;
  }

  protected void cryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    x = (x + 1) & 0xff;
    y = (y + s[x]) & 0xff;
    int t = s[x];
    s[x] = s[y];
    s[y] = t;
    out[outOffset] = (byte) (in[inOffset] ^ s[(s[x] + s[y]) & 0xff]);
  }
}
