package iaik.me.security.cipher;

import iaik.me.security.Cipher;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.SecureRandom;
import iaik.me.utils.CryptoUtils;

/**
 * The ECB and CBC handling the block ciphers share. A subclass supplies the key schedule and the
 * transform of one block; CBC chains on its own copy of the IV, so the IV handed in stays as it is.
 */
abstract class BlockCipher extends Cipher {

  /** The last ciphertext block, starting with the IV. */
  private byte[] chain;

  /** Scratch block: the chained input when encrypting, the saved ciphertext when decrypting. */
  private byte[] temp;

  protected BlockCipher(int blockSize) {
    super(blockSize);
    chain = new byte[blockSize];
    temp = new byte[blockSize];
  }

  /**
   * Runs the key schedule; throws CryptoException for a key of a length the cipher does not take.
   */
  protected abstract void setKey(byte[] key) throws CryptoException;

  protected abstract void encryptBlock(byte[] in, int inOffset, byte[] out, int outOffset);

  protected abstract void decryptBlock(byte[] in, int inOffset, byte[] out, int outOffset);

  public void init(int mode, CryptoBag key, Object parameters, SecureRandom random)
      throws CryptoException {
    this.mode = mode;
    setKey(key.getByteArray(CryptoBag.V_KEY));
    if (chainingMode == MODE_CBC) {
      extractIV(mode, parameters, random);
      // CBC chains on a copy, so iv itself is never written by the chaining.
      CryptoUtils.copyBlock(iv, chain);
    } else {
      // ECB uses no IV.
      iv = null;
    }
  }

  protected void cryptBlock(byte[] in, int inOffset, byte[] out, int outOffset) {
    // The block size is taken from chain, which the constructor sized to it.
    int blockSize = chain.length;
    if (chainingMode == MODE_ECB) {
      if (mode == ENCRYPT_MODE) {
        encryptBlock(in, inOffset, out, outOffset);
      } else {
        decryptBlock(in, inOffset, out, outOffset);
      }
    } else if (mode == ENCRYPT_MODE) {
      for (int i = 0; i < blockSize; i++) {
        temp[i] = (byte) (in[inOffset + i] ^ chain[i]);
      }
      encryptBlock(temp, 0, out, outOffset);
      // Copied after encryptBlock because the next block chains on this ciphertext. The input was
      // first XORed into temp, so in and out may be the same array.
      CryptoUtils.copyBlock(out, outOffset, chain, 0, blockSize);
    } else {
      // in and out may be the same array, so the ciphertext is saved first
      CryptoUtils.copyBlock(in, inOffset, temp, 0, blockSize);
      decryptBlock(in, inOffset, out, outOffset);
      for (int i = 0; i < blockSize; i++) {
        out[outOffset + i] ^= chain[i];
      }
      // Swapping instead of copying: the saved ciphertext becomes the next chain value, and the
      // old chain array becomes scratch.
      byte[] t = chain;
      chain = temp;
      temp = t;
    }
  }
}
