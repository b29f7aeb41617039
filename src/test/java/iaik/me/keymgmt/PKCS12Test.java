/*
 * Reads PKCS#12 files written by OpenSSL, a BER re-encoding of one of them, and files written by
 * PKCS12 that the JDK KeyStore loads. The helpers read test resources from the classpath root,
 * parse PEM certificates and build the leaf KeyAndCert that KeyStoreTest also uses. toBer turns
 * DER into indefinite-length BER so the BER path is exercised on real data.
 */
package iaik.me.keymgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.me.security.CryptoException;
import iaik.me.security.PBE;
import iaik.me.security.PrivateKey;
import iaik.me.utils.PEM;
import iaik.me.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Job 19: PKCS#12 files from OpenSSL, and ones written here that the JDK reads. */
public class PKCS12Test {

  static final char[] PASSWORD = "secret".toCharArray();

  static byte[] resource(String name) throws IOException {
    // The leading slash resolves the name at the classpath root rather than in this package.
    return PKCS12Test.class.getResourceAsStream("/" + name).readAllBytes();
  }

  static X509Certificate cert(String name) throws IOException {
    // Only the first PEM block is decoded.
    return new X509Certificate(new PEM(new ByteArrayInputStream(resource(name))).nextData());
  }

  static KeyAndCert leafKeyAndCert() throws IOException {
    // The chain is ordered leaf first, then the CA.
    return new KeyAndCert(new X509Certificate[] { cert("leaf.pem"), cert("ca.pem") },
        new PrivateKey(resource("leaf.p8")));
  }

  @Test
  public void readsOpenSslFiles() throws Exception {
    KeyAndCert expected = leafKeyAndCert();
    String[] files = { "des3.p12", "legacy.p12" };
    for (int i = 0; i < files.length; i++) {
      PKCS12 p12 = new PKCS12(new ByteArrayInputStream(resource(files[i])));
      assertTrue(files[i], p12.verify(PASSWORD));
      // verify answers false for a wrong password, while decrypt throws CryptoException.
      assertFalse(files[i], p12.verify("wrong".toCharArray()));
      assertEquals(files[i], expected, p12.decrypt(PASSWORD));
      try {
        p12.decrypt("wrong".toCharArray());
        fail("wrong password");
      } catch (CryptoException e) {
        // expected
      }
    }
  }

  /** Re-encodes DER with an indefinite length on every constructed element (tag numbers below 31). */
  static void toBer(byte[] d, int pos, int end, ByteArrayOutputStream out) {
    while (pos < end) {
      int start = pos;
      // One tag byte, then a length that is short form or, above 0x80, that many big-endian bytes:
      // 82 01 2c gives 300.
      int tag = d[pos++] & 0xff;
      int len = d[pos++] & 0xff;
      if (len > 0x80) {
        int n = len & 0x7f;
        len = 0;
        for (int i = 0; i < n; i++) {
          len = (len << 8) | (d[pos++] & 0xff);
        }
      }
      // Constructed elements (bit 0x20) get length byte 80, their content rewritten recursively,
      // then end-of-contents 00 00; primitive elements are copied whole, header included.
      if ((tag & 0x20) != 0) {
        out.write(tag);
        out.write(0x80);
        toBer(d, pos, pos + len, out);
        out.write(0);
        out.write(0);
      } else {
        out.write(d, start, pos + len - start);
      }
      // pos was left at the content start, so adding len moves to the next sibling.
      pos += len;
    }
  }

  @Test
  public void readsBerFiles() throws Exception {
    byte[] der = resource("des3.p12");
    ByteArrayOutputStream ber = new ByteArrayOutputStream();
    toBer(der, 0, der.length, ber);
    PKCS12 p12 = new PKCS12(new ByteArrayInputStream(ber.toByteArray()));
    assertTrue(p12.verify(PASSWORD));
    // The BER file must decrypt to the same KeyAndCert as the DER one.
    assertEquals(new PKCS12(new ByteArrayInputStream(der)).decrypt(PASSWORD), p12.decrypt(PASSWORD));
  }

  @Test
  public void writesFilesTheJdkReads() throws Exception {
    KeyAndCert kc = leafKeyAndCert();
    byte[] file = new PKCS12(kc).encrypt(PASSWORD);
    java.security.KeyStore ks = java.security.KeyStore.getInstance("PKCS12");
    ks.load(new ByteArrayInputStream(file), PASSWORD);
    String alias = (String) ks.aliases().nextElement();
    assertEquals("leaf.example.com", alias);
    assertArrayEquals(kc.getPrivateKey().getEncoded(), ks.getKey(alias, PASSWORD).getEncoded());
    // The JDK sees a chain of two with the CA certificate second, as it was built.
    assertEquals(2, ks.getCertificateChain(alias).length);
    assertArrayEquals(kc.getCertificateChain()[1].getEncoded(), ks.getCertificateChain(alias)[1].getEncoded());
    // A file written with PBE.OID_PKCS12_RC2_40_SHA and 100 as last argument must verify and
    // decrypt again in PKCS12.
    PKCS12 back = new PKCS12(new ByteArrayInputStream(new PKCS12(kc).encrypt(PASSWORD, PBE.OID_PKCS12_RC2_40_SHA, 100)));
    assertTrue(back.verify(PASSWORD));
    assertEquals(kc, back.decrypt(PASSWORD));
  }

  @Test
  public void refusesOtherStructures() throws Exception {
    try {
      // The private key resource is not a PKCS#12 structure and must be refused with IOException.
      new PKCS12(new ByteArrayInputStream(resource("leaf.p8")));
      fail();
    } catch (IOException e) {
      // expected
    }
  }
}
