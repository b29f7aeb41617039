/*
 * Checks Base64 encode and decode against java.util.Base64 over many lengths and on malformed
 * input. It also checks PEM reading and writing against OpenSSL-made certificate files as parsed
 * by the JDK.
 */
package iaik.me.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;

/** Job 15: Base64 against java.util.Base64, PEM against OpenSSL files. */
public class Base64PEMTest {

  static byte[] resource(String name) throws IOException {
    InputStream in = Base64PEMTest.class.getResourceAsStream("/" + name);
    return in.readAllBytes();
  }

  @Test
  public void base64MatchesJdk() throws Exception {
    // Lengths grow by 1 + n/3: 0, 1, 2, 3, 5, 7, 10, 14, 19, 26, 35, 47, 63, 85, 114, 153.
    for (int n = 0; n < 200; n += 1 + n / 3) {
      byte[] data = new byte[n];
      for (int i = 0; i < n; i++) {
        data[i] = (byte) (i * 37 + n);
      }
      String ours = Base64.encode(data);
      // The MIME decoder skips line breaks, so any line layout of ours is accepted here.
      assertArrayEquals(data, java.util.Base64.getMimeDecoder().decode(ours));
      assertArrayEquals(data, Base64.decode(java.util.Base64.getMimeEncoder().encodeToString(data)));
      // Below 54 bytes the text is at most 72 characters, one line, so it must match the plain
      // encoding ended by CRLF.
      if (n < 54) {
        assertEquals(java.util.Base64.getEncoder().encodeToString(data) + "\r\n", ours);
      }
    }
    // An illegal character, data after '=', three characters, and three '=' pads must each throw
    // IOException.
    String[] bad = { "QUJD*", "QQ=A", "QUJ", "Q===" };
    for (int i = 0; i < bad.length; i++) {
      try {
        Base64.decode(bad[i]);
        fail(bad[i]);
      } catch (IOException e) {
        // expected
      }
    }
  }

  @Test
  public void pemReadsOpenSslFilesAndWritesItsOwn() throws Exception {
    byte[] leaf = resource("leaf.pem");
    byte[] ca = resource("ca.pem");
    byte[] both = new byte[leaf.length + ca.length];
    System.arraycopy(leaf, 0, both, 0, leaf.length);
    System.arraycopy(ca, 0, both, leaf.length, ca.length);
    PEM pem = new PEM(new ByteArrayInputStream(both));
    java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
    assertArrayEquals(cf.generateCertificate(new ByteArrayInputStream(leaf)).getEncoded(), pem.nextData());
    byte[] caDer = pem.nextData();
    assertArrayEquals(cf.generateCertificate(new ByteArrayInputStream(ca)).getEncoded(), caDer);
    try {
      pem.nextData();
      fail("no third block");
    } catch (EOFException e) {
      // expected
    }
    // 27 is the length of the BEGIN CERTIFICATE line, so the output must start with that line.
    byte[] written = PEM.toPEM(caDer, PEM.PEM_ID_CERTIFICATE);
    assertEquals("-----BEGIN CERTIFICATE-----", new String(written, 0, 27, "US-ASCII"));
    assertArrayEquals(caDer, cf.generateCertificate(new ByteArrayInputStream(written)).getEncoded());
    assertArrayEquals(caDer, new PEM(new ByteArrayInputStream(written)).nextData());
    try {
      // The catch takes any IOException, so an EOFException from finding no block also passes.
      new PEM(new ByteArrayInputStream("hello\n".getBytes())).nextData();
      fail("not PEM");
    } catch (IOException e) {
      // expected
    }
  }
}
