/*
 * Compares the package's Cipher with javax.crypto.Cipher for DES, Triple DES, AES, RC2 and RC4,
 * and checks IDEA against fixed vectors. Each case derives a key, an IV and a plaintext from
 * deterministic byte patterns. It then encrypts with both implementations, asserts equal
 * ciphertext and decrypts the result back. Further tests cover default key lengths, that CBC
 * leaves the caller's IV array unchanged, and that update calls split at any point give the same
 * plaintext as one doFinal. A last test checks that bad keys, IVs, lengths, padding and names
 * raise CryptoException.
 */
package iaik.me.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Job 3: the symmetric ciphers against SunJCE, IDEA against published vectors. */
public class CipherTest {

  /** our name, JDK name, key length, block size */
  private static final Object[][] CIPHERS = {
    { "DES", "DES", 8, 8 }, { "TripleDES", "DESede", 24, 8 }, { "DESede", "DESede", 24, 8 },
    { "AES", "AES", 16, 16 }, { "Rijndael", "AES", 24, 16 }, { "AES", "AES", 32, 16 },
    { "RC2", "RC2", 5, 8 }, { "RC2", "RC2", 16, 8 }
  };

  /**
   * Byte i is seed + 13*i truncated to a byte, e.g. bytes(3, 1) gives 1, 14, 27, so different
   * seeds give distinct keys, IVs and data.
   */
  static byte[] bytes(int n, int seed) {
    byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      b[i] = (byte) (seed + i * 13);
    }
    return b;
  }

  /**
   * Reads two hex digits per byte; an odd trailing digit is ignored and a non-hex digit throws
   * NumberFormatException.
   */
  static byte[] hex(String s) {
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  private static javax.crypto.Cipher jdk(String name, String transform, int mode, byte[] key, byte[] iv)
      throws Exception {
    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(name + "/" + transform);
    SecretKeySpec k = new SecretKeySpec(key, name);
    if (name.equals("RC2")) {
      // RC2's effective key bits are set to the full key length, e.g. 40 for the 5-byte key, and
      // the IV travels in the same parameter spec.
      c.init(mode, k, iv == null ? new RC2ParameterSpec(key.length * 8) : new RC2ParameterSpec(key.length * 8, iv));
    } else if (iv != null) {
      c.init(mode, k, new IvParameterSpec(iv));
    } else {
      c.init(mode, k);
    }
    return c;
  }

  @Test
  public void blockCiphersMatchSunJce() throws Exception {
    String[] transforms = { "ECB/NoPadding", "ECB/PKCS5Padding", "CBC/NoPadding", "CBC/PKCS5Padding" };
    for (int c = 0; c < CIPHERS.length; c++) {
      String name = (String) CIPHERS[c][0];
      String jdkName = (String) CIPHERS[c][1];
      int keyLen = ((Integer) CIPHERS[c][2]).intValue();
      int bs = ((Integer) CIPHERS[c][3]).intValue();
      byte[] key = bytes(keyLen, c);
      for (int t = 0; t < transforms.length; t++) {
        boolean cbc = transforms[t].startsWith("CBC");
        boolean pad = transforms[t].endsWith("PKCS5Padding");
        byte[] iv = cbc ? bytes(bs, 99) : null;
        // With padding, lengths 0, 1, bs-1, bs and 3*bs+5 (0, 1, 7, 8, 29 for 8-byte blocks) cover
        // empty, partial and full blocks; without padding only whole blocks are valid.
        int[] lengths = pad ? new int[] { 0, 1, bs - 1, bs, 3 * bs + 5 } : new int[] { bs, 4 * bs };
        for (int l = 0; l < lengths.length; l++) {
          byte[] plain = bytes(lengths[l], 7);
          String what = name + "/" + transforms[t] + " key " + keyLen + " len " + lengths[l];
          Cipher enc = Cipher.getInstance(name + "/" + transforms[t]);
          enc.init(Cipher.ENCRYPT_MODE, CryptoBag.makeSecretKey(key), cbc ? CryptoBag.makeIV(iv) : null, null);
          byte[] ours = enc.doFinal(plain);
          byte[] expected = jdk(jdkName, transforms[t], javax.crypto.Cipher.ENCRYPT_MODE, key, iv).doFinal(plain);
          assertArrayEquals(what, expected, ours);
          Cipher dec = Cipher.getInstance(name + "/" + transforms[t]);
          dec.init(Cipher.DECRYPT_MODE, CryptoBag.makeSecretKey(key), cbc ? CryptoBag.makeIV(iv) : null, null);
          assertArrayEquals(what, plain, dec.doFinal(ours));
        }
      }
    }
  }

  @Test
  public void arcfourMatchesSunJce() throws Exception {
    byte[] key = bytes(16, 5);
    byte[] plain = bytes(300, 1);
    // ARCFOUR is the JDK's name for RC4, and the package must accept both names.
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("ARCFOUR");
    jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
    Cipher enc = Cipher.getInstance("RC4");
    enc.init(Cipher.ENCRYPT_MODE, CryptoBag.makeSecretKey(key));
    byte[] ours = enc.doFinal(plain);
    assertArrayEquals(jdk.doFinal(plain), ours);
    Cipher dec = Cipher.getInstance("ARCFOUR/ECB/NoPadding");
    dec.init(Cipher.DECRYPT_MODE, CryptoBag.makeSecretKey(key));
    assertArrayEquals(plain, dec.doFinal(ours));
    // A stream cipher reports a block size of 1.
    assertEquals(1, dec.getBlockSize());
  }

  @Test
  public void ideaMatchesPublishedVector() throws Exception {
    byte[] key = hex("00010002000300040005000600070008");
    Cipher enc = Cipher.getInstance("IDEA");
    enc.init(Cipher.ENCRYPT_MODE, CryptoBag.makeSecretKey(key));
    // One 8-byte block under the 16-byte key must give the fixed ciphertext.
    byte[] ct = enc.doFinal(hex("0000000100020003"));
    assertArrayEquals(hex("11fbed2b01986de5"), ct);
    Cipher dec = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
    // This instance encrypts with a null IV; the cipher then supplies its own, which getIV returns
    // and the decrypting instance must be given.
    dec.init(Cipher.ENCRYPT_MODE, CryptoBag.makeSecretKey(key), null, null);
    byte[] plain = bytes(37, 3);
    byte[] enc2 = dec.doFinal(plain);
    CryptoBag iv = dec.getIV();
    assertNotNull(iv);
    Cipher dec2 = Cipher.getInstance("IDEA/CBC/PKCS5Padding");
    dec2.init(Cipher.DECRYPT_MODE, CryptoBag.makeSecretKey(key), iv, null);
    assertArrayEquals(plain, dec2.doFinal(enc2));
  }

  @Test
  public void defaultKeyLengths() throws Exception {
    String[] names = { "DES", "TripleDES", "AES", "RC2", "ARCFOUR", "IDEA" };
    int[] defaults = { 8, 24, 16, 16, 16, 16 };
    for (int i = 0; i < names.length; i++) {
      // Index 1 of getKeyLength is compared with the default key length in bytes, e.g. 24 for
      // TripleDES.
      assertEquals(names[i], defaults[i], Cipher.getInstance(names[i]).getKeyLength()[1]);
    }
  }

  @Test
  public void cbcLeavesTheGivenIvAlone() throws Exception {
    byte[] iv = bytes(16, 1);
    byte[] copy = (byte[]) iv.clone();
    Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
    c.init(Cipher.ENCRYPT_MODE, CryptoBag.makeSecretKey(bytes(16, 2)), CryptoBag.makeIV(iv), null);
    c.doFinal(bytes(40, 3));
    // The caller's array must be unchanged after chaining, and getIV must still return the
    // starting IV, not the last ciphertext block.
    assertArrayEquals(copy, iv);
    assertArrayEquals(copy, c.getIV().getByteArray(CryptoBag.V_IV));
  }

  @Test
  public void splitUpdatesDecryptLikeOneDoFinal() throws Exception {
    String[] transforms = { "AES/ECB/PKCS5Padding", "AES/CBC/PKCS5Padding", "DES/CBC/NoPadding" };
    for (int t = 0; t < transforms.length; t++) {
      byte[] key = bytes(transforms[t].startsWith("DES") ? 8 : 16, 4);
      byte[] plain = bytes(48, 9);
      Cipher enc = Cipher.getInstance(transforms[t]);
      enc.init(Cipher.ENCRYPT_MODE, CryptoBag.makeSecretKey(key), null, null);
      byte[] ct = enc.doFinal(plain);
      // Split points sit at zero, around both 8- and 16-byte block edges and at the last byte, so
      // update must buffer partial blocks and, for padded decryption, keep the final block back
      // for doFinal to unpad.
      int[] splits = { 0, 1, 7, 8, 15, 16, 17, 31, ct.length - 1, ct.length };
      for (int s = 0; s < splits.length; s++) {
        // The second split moves in steps of 5 up to the full length, so the part given to doFinal
        // shrinks down to possibly empty.
        for (int s2 = splits[s]; s2 <= ct.length; s2 += 5) {
          Cipher dec = Cipher.getInstance(transforms[t]);
          // Reuses the IV chosen by the encrypting instance, which was initialised without one.
          dec.init(Cipher.DECRYPT_MODE, CryptoBag.makeSecretKey(key), enc.getIV(), null);
          byte[] out = new byte[ct.length + 32];
          int n = dec.update(ct, 0, splits[s], out, 0);
          n += dec.update(ct, splits[s], s2 - splits[s], out, n);
          n += dec.doFinal(ct, s2, ct.length - s2, out, n);
          byte[] got = new byte[n];
          System.arraycopy(out, 0, got, 0, n);
          assertArrayEquals(transforms[t] + " split " + splits[s] + "/" + s2, plain, got);
        }
      }
    }
  }

  @Test
  public void errorPaths() throws Exception {
    // Each entry pairs a cipher with a key length it must refuse, e.g. 7 bytes for DES, 16 for
    // TripleDES and an empty key for RC2 and RC4.
    Object[][] badKeys = { { "DES", 7 }, { "TripleDES", 16 }, { "AES", 20 }, { "IDEA", 8 }, { "RC2", 0 }, { "ARCFOUR", 0 } };
    for (int i = 0; i < badKeys.length; i++) {
      try {
        Cipher.getInstance((String) badKeys[i][0]).init(Cipher.ENCRYPT_MODE,
            CryptoBag.makeSecretKey(new byte[((Integer) badKeys[i][1]).intValue()]));
        fail("key length accepted for " + badKeys[i][0]);
      } catch (CryptoException e) {
        // expected
      }
    }
    // In order: an 8-byte IV for a 16-byte block, CBC decryption without an IV, a 15-byte input
    // without padding, and a padded decryption whose last block must fail the padding check.
    expectFailure("AES/CBC/NoPadding", Cipher.ENCRYPT_MODE, new byte[8], null);
    expectFailure("AES/CBC/NoPadding", Cipher.DECRYPT_MODE, null, new byte[16]);
    expectFailure("AES/ECB/NoPadding", Cipher.ENCRYPT_MODE, null, new byte[15]);
    expectFailure("AES/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, null, new byte[16]);
    // Refused in order: a mode for the stream cipher, padding for RC4, an unsupported mode, an
    // unsupported padding and an unknown algorithm.
    String[] badNames = { "ARCFOUR/CBC", "RC4/ECB/PKCS5Padding", "AES/CTR", "AES/ECB/OAEP", "Blowfish" };
    for (int i = 0; i < badNames.length; i++) {
      try {
        Cipher.getInstance(badNames[i]);
        fail(badNames[i]);
      } catch (CryptoException e) {
        // expected
      }
    }
  }

  /**
   * A CryptoException from getInstance, init or doFinal counts as the expected failure; a null
   * input means 16 zero bytes under an all-zero key.
   */
  private static void expectFailure(String name, int mode, byte[] iv, byte[] input) throws Exception {
    try {
      Cipher c = Cipher.getInstance(name);
      c.init(mode, CryptoBag.makeSecretKey(new byte[16]), iv == null ? null : CryptoBag.makeIV(iv), null);
      c.doFinal(input == null ? new byte[16] : input);
      fail(name);
    } catch (CryptoException e) {
      // expected
    }
  }
}
