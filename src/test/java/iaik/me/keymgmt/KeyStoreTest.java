/*
 * Fills a KeyStore with every kind of entry, stores it under a password and loads it back, then
 * checks that each alias gives the right key, pair or chain. A second test shows that a wrong
 * password or a changed byte fails the MAC check. Key and certificates come from
 * PKCS12Test.leafKeyAndCert.
 */
package iaik.me.keymgmt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import iaik.me.security.CryptoException;
import iaik.me.security.PrivateKey;
import iaik.me.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.Test;

/** Job 20: the key store round trip. */
public class KeyStoreTest {

  static final char[] PASSWORD = "store pass".toCharArray();

  @Test
  public void storeAndLoadEveryKindOfEntry() throws Exception {
    KeyAndCert kc = PKCS12Test.leafKeyAndCert();
    X509Certificate[] chain = kc.getCertificateChain();
    PrivateKey key = kc.getPrivateKey();
    KeyStore ks = new KeyStore();
    ks.addKeyEntry("key", key);
    ks.addKeyAndCertEntry("pair", key, chain);
    ks.addKeyAndCertEntry("pair2", kc);
    ks.addCertificateEntry("ca", chain[1]);
    ks.addCertificateChainEntry("chain", chain);
    // An entry added and deleted before store must not come back after loading.
    ks.addKeyEntry("gone", key);
    ks.deleteEntry("gone");
    byte[] stored = ks.store(PASSWORD, 100);

    KeyStore loaded = new KeyStore(new ByteArrayInputStream(stored), PASSWORD);
    Vector aliases = new Vector();
    for (Enumeration e = loaded.aliases(); e.hasMoreElements();) {
      aliases.addElement(e.nextElement());
    }
    // Five aliases, not six, since "gone" was deleted.
    assertEquals(5, aliases.size());
    assertEquals(key, loaded.getPrivateKey("key"));
    // For a key-only alias, getEntry gives the private key itself, and there is no chain.
    assertEquals(key, loaded.getEntry("key"));
    assertNull(loaded.getCertificateChain("key"));
    assertEquals(kc, loaded.getKeyAndCert("pair"));
    assertEquals(kc.hashCode(), loaded.getKeyAndCert("pair").hashCode());
    assertEquals(kc, loaded.getKeyAndCert("pair2"));
    assertEquals(key, loaded.getPrivateKey("pair"));
    // A certificate entry gives no KeyAndCert and no key, but reads as a one-element chain.
    assertNull(loaded.getKeyAndCert("ca"));
    assertNull(loaded.getPrivateKey("ca"));
    assertArrayEquals(new X509Certificate[] { chain[1] }, loaded.getCertificateChain("ca"));
    assertArrayEquals(chain, loaded.getCertificateChain("chain"));
    assertNull(loaded.getEntry("gone"));
  }

  @Test
  public void wrongPasswordFailsTheMac() throws Exception {
    KeyStore ks = new KeyStore();
    ks.addKeyAndCertEntry("pair", PKCS12Test.leafKeyAndCert());
    byte[] stored = ks.store(PASSWORD);
    try {
      new KeyStore(new ByteArrayInputStream(stored), "wrong".toCharArray());
      fail("wrong password");
    } catch (CryptoException e) {
      // The same message comes from a wrong password and, below, from a changed store.
      assertEquals("Mac values do not match", e.getMessage());
    }
    // Flipping one bit five bytes from the end breaks the MAC check even with the right password.
    stored[stored.length - 5] ^= 1;
    try {
      new KeyStore(new ByteArrayInputStream(stored), PASSWORD);
      fail("changed store");
    } catch (CryptoException e) {
      assertEquals("Mac values do not match", e.getMessage());
    }
  }
}
