/*
 * Generates RSA and DSA key pairs, signs certificate requests with them and checks each result
 * with the JDK Signature API and, when the openssl binary is present, with its req command. check
 * runs one case from key generation to both checks.
 */
package iaik.me.keymgmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import iaik.me.asn1.ASN1;
import iaik.me.asn1.Name;
import iaik.me.security.CryptoBag;
import iaik.me.security.KeyPairGenerator;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.utils.PEM;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import org.junit.Test;

/** Job 18: certificate requests, checked by the JDK and by "openssl req -verify". */
public class CertificateRequestTest {

  private static void check(String keyAlg, String sigAlg, String jdkSigAlg) throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyAlg);
    kpg.initialize(1024, null, null);
    CryptoBag pair = kpg.generateKeyPair();
    PublicKey pub = (PublicKey) pair.getCryptoBag(CryptoBag.V_KEY_PUBLIC);
    Name subject = new Name();
    subject.addRDN(ASN1.OID_NAME_C, "AT");
    subject.addRDN(ASN1.OID_NAME_CN, "Request " + sigAlg);
    byte[] csr = new CertificateRequest(pub, subject).sign(sigAlg, (PrivateKey) pair.getCryptoBag(CryptoBag.V_KEY_PRIVATE));

    ASN1 req = new ASN1(csr);
    // The algorithm in the request's second element must be the OID of the JDK name; the third RSA
    // case passes a dotted OID as sigAlg and expects SHA1withRSA.
    assertEquals(ASN1.getObjectId(jdkSigAlg), req.getElementAt(1).gvAlgorithm());
    java.security.Signature v = java.security.Signature.getInstance(jdkSigAlg);
    v.initVerify(KeyFactory.getInstance(keyAlg).generatePublic(new X509EncodedKeySpec(pub.getEncoded())));
    // The signature covers the DER of the first element, and the bit string of the third element
    // holds the signature value.
    v.update(req.getElementAt(0).getEncoded());
    assertTrue(sigAlg, v.verify(req.getElementAt(2).gvByteArray()));

    // The openssl check is skipped where that binary is absent.
    if (new File("/usr/bin/openssl").exists()) {
      File f = File.createTempFile("csr", ".pem");
      try {
        FileOutputStream out = new FileOutputStream(f);
        out.write(PEM.toPEM(csr, PEM.PEM_ID_CERTIFICATE_REQUEST));
        out.close();
        // Error output is merged into standard output, so the assertion messages show everything
        // the command printed.
        Process p = new ProcessBuilder("openssl", "req", "-in", f.getPath(), "-verify", "-noout", "-subject")
            .redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(output, 0, p.waitFor());
        // The command must report the signature as verified and print the subject CN in its "CN =
        // value" form.
        assertTrue(output, output.indexOf("verify OK") >= 0 && output.indexOf("CN = Request " + sigAlg) >= 0);
      } finally {
        f.delete();
      }
    }
  }

  @Test
  public void rsaRequests() throws Exception {
    check("RSA", "SHA256withRSA", "SHA256withRSA");
    check("RSA", "SHA224withRSA", "SHA224withRSA");
    check("RSA", "1.2.840.113549.1.1.5", "SHA1withRSA");
  }

  @Test
  public void dsaRequest() throws Exception {
    check("DSA", "SHA1withDSA", "SHA1withDSA");
  }
}
