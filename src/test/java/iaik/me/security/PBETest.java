/*
 * Checks the package's PBE schemes against the JDK's password-based ciphers, key factories and
 * MACs. It covers PKCS#5 v1 and PKCS#12 key derivation, PBKDF2 with PBES2, PBMAC1 and the PKCS#12
 * MAC. Encrypted private keys are read from test resources and from JDK-made structures. They are
 * also written in forms the JDK's EncryptedPrivateKeyInfo must decrypt. All cases share one
 * password and one 8-byte salt, and resource also serves KeysTest.
 */
package iaik.me.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.me.asn1.ASN1;
import iaik.me.keymgmt.EncryptedPrivateKey;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/** Jobs 11 and 12: password-based encryption and MAC, encrypted private keys. */
public class PBETest {

  static final char[] PASSWORD = "secret".toCharArray();
  static final byte[] SALT = { 1, 2, 3, 4, 5, 6, 7, 8 };

  /**
   * Reads a classpath resource from the root; a missing one makes getResourceAsStream return null
   * and readAllBytes throw NullPointerException.
   */
  static byte[] resource(String name) throws Exception {
    return PBETest.class.getResourceAsStream("/" + name).readAllBytes();
  }

  /**
   * Encrypts with a JDK PBE cipher using the shared password and salt and the given iteration
   * count.
   */
  private static byte[] jdkPbe(String alg, byte[] data, int iterations) throws Exception {
    javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(alg);
    c.init(javax.crypto.Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(alg).generateSecret(new PBEKeySpec(PASSWORD)),
        new PBEParameterSpec(SALT, iterations));
    return c.doFinal(data);
  }

  @Test
  public void pkcs5v1AndPkcs12SchemesMatchJdk() throws Exception {
    byte[] data = CipherTest.bytes(45, 2);
    String[][] schemes = { { PBE.OID_PKCS5V1_DES_MD5, "PBEWithMD5AndDES" },
        { PBE.OID_PKCS12_DES_EDE_168_SHA, "PBEWithSHA1AndDESede" }, { PBE.OID_PKCS12_RC2_40_SHA, "PBEWithSHA1AndRC2_40" } };
    for (int i = 0; i < schemes.length; i++) {
      byte[] ours = PBE.getInstance(schemes[i][0]).getCipher(Cipher.ENCRYPT_MODE, PASSWORD, SALT, 100, null).doFinal(data);
      assertArrayEquals(schemes[i][1], jdkPbe(schemes[i][1], data, 100), ours);
      Cipher dec = PBE.getInstance(schemes[i][0]).getCipher(Cipher.DECRYPT_MODE, PASSWORD, SALT, 100, null);
      assertArrayEquals(data, dec.doFinal(ours));
    }
    // a given IV is kept: handing in the derived one gives the JDK's result again
    String[] algorithms = { "DES/CBC/PKCS5Padding", "DESede/CBC/PKCS5Padding" };
    int[][] kdfAndKeyLength = { { PBE.KDF_PKCS5V1, 8 }, { PBE.KDF_PKCS12, 24 } };
    for (int i = 0; i < algorithms.length; i++) {
      // The IV each scheme derives from password and salt is read from a decrypting instance.
      byte[] iv = PBE.getInstance(schemes[i][0]).getCipher(Cipher.DECRYPT_MODE, PASSWORD, SALT, 100, null)
          .getIV().getByteArray(CryptoBag.V_IV);
      // Key length is in bytes, 8 for DES and 24 for Triple DES, with the KDF matching the scheme
      // in the same row.
      PBE given = PBE.getInstance(algorithms[i], kdfAndKeyLength[i][0], kdfAndKeyLength[i][1], 0, iv);
      assertArrayEquals(jdkPbe(schemes[i][1], data, 100),
          given.getCipher(Cipher.ENCRYPT_MODE, PASSWORD, SALT, 100, null).doFinal(data));
    }
  }

  @Test
  public void pbkdf2MatchesJdk() throws Exception {
    byte[] data = CipherTest.bytes(33, 4);
    // key and IV both derived: 16 + 16 bytes of PBKDF2 output
    PBE pbe = PBE.getInstance("AES/CBC/PKCS5Padding", PBE.KDF_PKCS5V2, 16, PBE.IV_PASSWORD_BASED, null);
    // 1000 iterations, matching the 256 bits derived by the JDK below.
    byte[] ours = pbe.getCipher(Cipher.ENCRYPT_MODE, PASSWORD, SALT, 1000, null).doFinal(data);
    byte[] dk = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
        new PBEKeySpec(PASSWORD, SALT, 1000, 256)).getEncoded();
    javax.crypto.Cipher jdk = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
    // The first 16 derived bytes are the key and the next 16 the IV.
    jdk.init(javax.crypto.Cipher.ENCRYPT_MODE, new SecretKeySpec(dk, 0, 16, "AES"), new IvParameterSpec(dk, 16, 16));
    assertArrayEquals(jdk.doFinal(data), ours);
  }

  @Test
  public void pbes2AndPbmac1RoundTrip() throws Exception {
    byte[] data = CipherTest.bytes(50, 6);
    String[] ciphers = { null, "AES/CBC/PKCS5Padding" };
    for (int i = 0; i < ciphers.length; i++) {
      // Both a null cipher name and an explicit one must round-trip with a random IV, a null salt
      // and zero iterations; the instance then reports 2048 iterations.
      PBE pbe = PBE.getInstance(ciphers[i], 0, 0, PBE.IV_RANDOM, null);
      byte[] ct = pbe.getCipher(Cipher.ENCRYPT_MODE, PASSWORD, null, 0, null).doFinal(data);
      ASN1 params = new ASN1(pbe.getASN1().getEncoded());
      assertEquals(PBE.OID_PKCS5_PBES2, params.getElementAt(0).gvObjectId());
      assertEquals(2048, pbe.getIterationCount());
      // Decrypting from the re-parsed parameters alone proves they carry salt, count, cipher and
      // IV.
      assertArrayEquals(data, PBE.getCipher(params, PASSWORD).doFinal(ct));
    }
    // the PBMAC1 key is PBKDF2 output of the MAC's own length
    PBE macPbe = PBE.getInstance(null, 0, 0, 0, null);
    Mac mac = macPbe.getMac(PASSWORD, SALT, 500, null);
    byte[] tag = mac.doFinal(data);
    byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(
        new PBEKeySpec(PASSWORD, SALT, 500, 160)).getEncoded();
    javax.crypto.Mac jdk = javax.crypto.Mac.getInstance("HmacSHA1");
    jdk.init(new SecretKeySpec(key, "HmacSHA1"));
    assertArrayEquals(jdk.doFinal(data), tag);
    assertArrayEquals(tag, PBE.getMac(new ASN1(macPbe.getASN1().getEncoded()), PASSWORD).doFinal(data));
    // PKCS#12 MAC key derivation
    Mac p12 = PBE.getInstance("1.3.14.3.2.26").getMac(PASSWORD, SALT, 100, null);
    javax.crypto.Mac hmacPbe = javax.crypto.Mac.getInstance("HmacPBESHA1");
    hmacPbe.init(SecretKeyFactory.getInstance("PBEWithSHA1AndDESede").generateSecret(new PBEKeySpec(PASSWORD)),
        new PBEParameterSpec(SALT, 100));
    assertArrayEquals(hmacPbe.doFinal(data), p12.doFinal(data));
  }

  @Test
  public void pbeErrorPaths() throws Exception {
    PBE pbe = PBE.getInstance(null, 0, 0, 0, null);
    // A MAC-only instance accepts a null salt for getMac but must refuse to act as a cipher.
    pbe.getMac(PASSWORD, null, 1, null);
    try {
      pbe.getCipher(Cipher.ENCRYPT_MODE, PASSWORD, null, 1, null);
      fail("MAC instance used as cipher");
    } catch (CryptoException e) {
      // expected
    }
    try {
      PBE.getInstance(PBE.OID_PKCS12_DES_EDE_168_SHA).getASN1();
      fail("PKCS#12 form has no PBES2 encoding");
    } catch (CryptoException e) {
      // expected
    }
    try {
      PBE.getInstance("1.2.3.4");
      fail();
    } catch (CryptoException e) {
      // expected
    }
    try {
      PBE.getCipher(ASN1.makeAlgorithmId("1.2.3.4", null), PASSWORD);
      fail();
    } catch (CryptoException e) {
      // expected
    }
  }

  @Test
  public void encryptedPrivateKeys() throws Exception {
    PrivateKey key = new PrivateKey(resource("leaf.p8"));
    // a PBES2 file made by openssl pkcs8 -v2 des3
    EncryptedPrivateKey fromOpenSsl = new EncryptedPrivateKey(new ByteArrayInputStream(resource("leaf-des3.p8")));
    // The decrypted key must equal the unencrypted resource.
    assertEquals(key, fromOpenSsl.decrypt(PASSWORD));
    // -v2 aes-128-cbc leaves out the key length, so the cipher's own default must be taken
    assertEquals(key, new EncryptedPrivateKey(new ByteArrayInputStream(resource("leaf-aes128.p8"))).decrypt(PASSWORD));
    try {
      // A wrong password must raise CryptoException rather than return a bad key.
      fromOpenSsl.decrypt("wrong".toCharArray());
      fail("wrong password");
    } catch (CryptoException e) {
      // expected
    }
    String[][] forms = { { PBE.OID_PKCS12_DES_EDE_168_SHA, "PBEWithSHA1AndDESede" },
        { PBE.OID_PKCS12_RC2_40_SHA, "PBEWithSHA1AndRC2_40" } };
    for (int i = 0; i < forms.length; i++) {
      // 700 iterations, and the result must be decryptable by the JDK.
      ASN1 enc = EncryptedPrivateKey.encrypt(key, PASSWORD, forms[i][0], 700);
      EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(enc.getEncoded());
      PKCS8EncodedKeySpec spec = info.getKeySpec(
          SecretKeyFactory.getInstance(forms[i][1]).generateSecret(new PBEKeySpec(PASSWORD)));
      assertArrayEquals(key.getEncoded(), spec.getEncoded());
      assertEquals(key, new EncryptedPrivateKey(new ASN1(enc.getEncoded())).decrypt(PASSWORD));
      // and one the JDK made
      byte[] jdkEnc = jdkPbe(forms[i][1], key.getEncoded(), 900);
      javax.crypto.Cipher c = javax.crypto.Cipher.getInstance(forms[i][1]);
      c.init(javax.crypto.Cipher.ENCRYPT_MODE,
          SecretKeyFactory.getInstance(forms[i][1]).generateSecret(new PBEKeySpec(PASSWORD)),
          new PBEParameterSpec(SALT, 900));
      EncryptedPrivateKeyInfo jdkInfo = new EncryptedPrivateKeyInfo(c.getParameters(), jdkEnc);
      assertEquals(key, new EncryptedPrivateKey(new ASN1(jdkInfo.getEncoded())).decrypt(PASSWORD));
    }
    // The JDK must also accept the key's plain PKCS#8 encoding.
    KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key.getEncoded()));
  }
}
