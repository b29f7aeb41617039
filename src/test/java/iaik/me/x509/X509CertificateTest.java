/*
 * Checks the package's X.509 certificate parsing on an OpenSSL-made leaf and CA certificate, using
 * the JDK's parse of the same PEM file as the reference. The two certificates are read once
 * through PEM into static fields. The tests compare names, encodings and keys, read each extension
 * through its typed getters, and build an extension the parser cannot decode. They also order a
 * chain, read a PKCS#7 certificate list and feed in data that is not a certificate.
 */
package iaik.me.x509;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.me.asn1.ASN1;
import iaik.me.keymgmt.PKCS7CertList;
import iaik.me.security.CryptoException;
import iaik.me.security.PublicKey;
import iaik.me.utils.PEM;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 16 and 17: certificates and PKCS#7 certificate lists made by OpenSSL. */
public class X509CertificateTest {

  /**
   * Shared by all tests and only read; jdkLeaf is the JDK's parse of the same leaf.pem.
   */
  static X509Certificate leaf;
  static X509Certificate ca;
  static java.security.cert.X509Certificate jdkLeaf;

  /**
   * The leading slash looks the file up at the root of the test class path.
   */
  static byte[] resource(String name) throws IOException {
    return X509CertificateTest.class.getResourceAsStream("/" + name).readAllBytes();
  }

  static X509Certificate load(String name) throws IOException {
    // Only the first PEM block of the file is used.
    return new X509Certificate(new PEM(new ByteArrayInputStream(resource(name))).nextData());
  }

  @BeforeClass
  public static void loadCertificates() throws Exception {
    leaf = load("leaf.pem");
    ca = load("ca.pem");
    jdkLeaf = (java.security.cert.X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
        .generateCertificate(new ByteArrayInputStream(resource("leaf.pem")));
  }

  /**
   * Returns the first extension with the given OID and fails the test with AssertionError when
   * there is none.
   */
  private static X509Extension extension(X509Certificate c, String oid) {
    X509Extension[] ext = c.getExtensions();
    for (int i = 0; i < ext.length; i++) {
      if (ext[i].getObjectID().equals(oid)) {
        return ext[i];
      }
    }
    throw new AssertionError("no extension " + oid);
  }

  @Test
  public void namesAndKey() throws Exception {
    // as "openssl x509 -subject" shows it, with OpenSSL's emailAddress named email here
    assertEquals("C=AT, ST=Styria, L=Graz, O=Test Org, OU=Unit, CN=leaf.example.com, email=leaf@example.com",
        leaf.getSubjectDN().toString());
    assertEquals("C=AT, O=Test Org, CN=Test CA", leaf.getIssuerDN().toString());
    // The CA's subject equals its own issuer, so it is self-issued, and also equals the leaf's
    // issuer, which ties the two together.
    assertEquals(ca.getSubjectDN(), leaf.getIssuerDN());
    assertEquals(ca.getSubjectDN(), ca.getIssuerDN());
    assertArrayEquals(jdkLeaf.getEncoded(), leaf.getEncoded());
    // The key is compared by rebuilding a package PublicKey from the JDK key's X.509 encoding.
    assertEquals(new PublicKey(new ASN1(jdkLeaf.getPublicKey().getEncoded())), leaf.getPublicKey());
    // Reparsing the encoding must give an equal certificate with the same hash code.
    assertEquals(leaf, new X509Certificate(leaf.getEncoded()));
    assertEquals(leaf.hashCode(), new X509Certificate(leaf.getEncoded()).hashCode());
    assertFalse(leaf.equals(ca));
  }

  @Test
  public void extensions() throws Exception {
    // The leaf holds eight extensions in all; the ones checked below are looked up by OID.
    assertEquals(8, leaf.getExtensions().length);
    X509Extension bc = extension(ca, X509Extension.OID_BASIC_CONSTRAINTS);
    assertTrue(bc.isCritical());
    assertTrue(bc.getBoolean(X509Extension.X_BC_IS_CA));
    assertEquals(1, bc.getInteger(X509Extension.X_BC_LENGTH));
    assertFalse(extension(leaf, X509Extension.OID_BASIC_CONSTRAINTS).getBoolean(X509Extension.X_BC_IS_CA));
    // Key usage bits come back as one int, so the expected value ORs the flags together.
    assertEquals(X509Extension.KU_KEY_CERT_SIGN | X509Extension.KU_CRL_SIGN,
        extension(ca, X509Extension.OID_KEY_USAGE).getInteger(X509Extension.X_KEY_USAGE));
    assertEquals(X509Extension.KU_DIGITAL_SIGNATURE | X509Extension.KU_KEY_ENCIPHERMENT,
        extension(leaf, X509Extension.OID_KEY_USAGE).getInteger(X509Extension.X_KEY_USAGE));
    // The extended key usages are gathered in order into a Vector. As a List, it equals the JDK's
    // list only if both hold the same OID strings in the same order.
    Vector eku = new Vector();
    for (Enumeration e = extension(leaf, X509Extension.OID_EXTENDED_KEY_USAGE)
        .getEnumeration(X509Extension.X_EXT_KEY_USAGE); e.hasMoreElements();) {
      eku.addElement(e.nextElement());
    }
    assertEquals(jdkLeaf.getExtendedKeyUsage(), eku);
    X509Extension san = extension(leaf, X509Extension.OID_SUBJECT_ALT_NAME);
    assertEquals("alt@example.com", san.getString(X509Extension.X_ALT_NAME_EMAIL));
    assertEquals("www.example.com", san.getString(X509Extension.X_ALT_NAME_DNS));
    assertEquals("http://example.com/", san.getString(X509Extension.X_ALT_NAME_URI));
    // The CA's subject key identifier is 20 bytes and must reappear as the leaf's authority key
    // identifier.
    byte[] ski = extension(ca, X509Extension.OID_SUBJECT_KEY_IDENTIFIER).getByteArray(X509Extension.X_KEY_ID);
    assertEquals(20, ski.length);
    assertArrayEquals(ski, extension(leaf, X509Extension.OID_AUTHORITY_KEY_IDENTIFIER)
        .getByteArray(X509Extension.X_KEY_ID));
    assertEquals(X509Extension.NSTYPE_SSL_CLIENT | X509Extension.NSTYPE_SSL_SERVER,
        extension(leaf, X509Extension.OID_NETSCAPE_CERT_TYPE).getInteger(X509Extension.X_NS_CERT_TYPE));
    X509Extension comment = extension(leaf, X509Extension.OID_NETSCAPE_COMMENT);
    assertEquals("Test comment", comment.getString(X509Extension.X_NS_COMMENT));
    assertTrue(comment.toString().startsWith("Extension X.509v3 Netscape comment (2.16.840.1.113730.1.13) non critical"));
    // The key identifier as printed by Util.toString must appear inside the extension's toString,
    // past its first character.
    assertTrue(extension(leaf, X509Extension.OID_SUBJECT_KEY_IDENTIFIER).toString().indexOf(
        iaik.me.utils.Util.toString(extension(leaf, X509Extension.OID_SUBJECT_KEY_IDENTIFIER)
            .getByteArray(X509Extension.X_KEY_ID))) > 0);
  }

  @Test
  public void undecodableExtensionIsMarked() throws Exception {
    // Builds an extension SEQUENCE from the key usage OID and an octet string holding a DER
    // INTEGER (tag 2, length 1, value 1), where key usage expects a BIT STRING.
    ASN1 ext = ASN1.makeSequence(2);
    ext.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, X509Extension.OID_KEY_USAGE));
    ext.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, new byte[] { 2, 1, 1 }));
    X509Extension x = new X509Extension(ext);
    // The parser keeps the extension but swaps its OID for OID_ERROR and keeps the real one under
    // X_ORIGINAL_OID. No key usage value exists, so reading one throws IndexOutOfBoundsException.
    assertEquals(X509Extension.OID_ERROR, x.getObjectID());
    assertEquals(X509Extension.OID_KEY_USAGE, x.getString(X509Extension.X_ORIGINAL_OID));
    try {
      x.getInteger(X509Extension.X_KEY_USAGE);
      fail();
    } catch (IndexOutOfBoundsException e) {
      // expected
    }
  }

  @Test
  public void arrangesChains() throws Exception {
    Vector certs = new Vector();
    certs.addElement(ca);
    certs.addElement(leaf);
    // Given the end entity's key and the certificates in any order, the chain starts at the
    // certificate holding that key and ends at the issuing CA.
    X509Certificate[] chain = X509Certificate.arrangeCertificateChain(leaf.getPublicKey(), certs);
    assertEquals(2, chain.length);
    assertEquals(leaf, chain[0]);
    assertEquals(ca, chain[1]);
    // Starting from the CA's key gives just the CA, since it issued itself.
    assertEquals(1, X509Certificate.arrangeCertificateChain(ca.getPublicKey(), certs).length);
    // Without a certificate that holds the leaf's key no chain can start, and that must throw
    // CryptoException.
    certs.removeElement(leaf);
    try {
      X509Certificate.arrangeCertificateChain(leaf.getPublicKey(), certs);
      fail();
    } catch (CryptoException e) {
      // expected
    }
  }

  @Test
  public void pkcs7CertificateList() throws Exception {
    X509Certificate[] list = new PKCS7CertList(new ByteArrayInputStream(resource("chain.p7c"))).getCertificateList();
    assertEquals(2, list.length);
    // The test does not rely on the list order, so either order passes.
    assertTrue((list[0].equals(leaf) && list[1].equals(ca)) || (list[0].equals(ca) && list[1].equals(leaf)));
    try {
      // The leaf.p8 resource is not a PKCS#7 list and must be refused with IOException;
      // notACertificate feeds the same bytes to the certificate parser.
      new PKCS7CertList(new ByteArrayInputStream(resource("leaf.p8")));
      fail();
    } catch (IOException e) {
      // expected
    }
  }

  @Test(expected = IOException.class)
  public void notACertificate() throws Exception {
    new X509Certificate(resource("leaf.p8"));
  }
}
