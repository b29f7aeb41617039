package iaik.me.keymgmt;

import iaik.me.asn1.ASN1;
import iaik.me.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Class implementing the container for PKCS#7 certificate chains, often used
 * for .p7c files.
 * 
 */

public class PKCS7CertList {

    private X509Certificate[] certificateList;

    private final static String SIGNED_DATA_OID = "1.2.840.113549.1.7.2";

    // The structure for the PKCS#7 certificate chain IE file.
    // Written in explicit ASN.1.
    
//    ContentInfo ::= SEQUENCE {
//            contentType ContentType,
//      content
//        [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL }
//
//    ContentType ::= OBJECT IDENTIFIER
//
//    SignedData ::= SEQUENCE {
//      version Version,
//      digestAlgorithms DigestAlgorithmIdentifiers,
//      contentInfo ContentInfo,
//      certificates
//        [0] IMPLICIT ExtendedCertificatesAndCertificates 
//               OPTIONAL,
//      crls
//        [1] IMPLICIT CertificateRevocationLists OPTIONAL,
//      signerInfos SignerInfos }
//
//     SignerInfos ::= SET OF SignerInfo
//     SignerInfo ::= SEQUENCE {
//[...]
//}
    
    /**
     * Gets a list of the certificates.
     * 
     * @return an array containing all accepted certificates in the X.509 format.
     */
    public X509Certificate[] getCertificateList() {
        return certificateList;
    }

    /**
     * Parse the PKCS#7 structure.
     */
    private byte[][] parseCertificates(InputStream in) throws IOException {   
        // The outer ContentInfo must be a SEQUENCE whose content type is signedData.
        ASN1 content = new ASN1(in, 6, true);
        
        
        if (content.getType() != ASN1.TYPE_SEQUENCE
                || !content.getElementAt(0).gvString().equals(SIGNED_DATA_OID)) {
            throw new IOException("Not a PKCS#7 certificate list");
        }

        ASN1 signedData = content.getElementAt(1).gvASN1();
        ASN1 certs;

        // The certificates field is the optional [0] IMPLICIT element after version,
        // digestAlgorithms and contentInfo; without it the list is empty rather than an error.
        if (signedData.getElementAt(3).getType() == ASN1.CS0) {
            certs = signedData.getElementAt(3);
        } else {
            return new byte[0][];
        }

        // Cheat - IMPLICIT doesn't work as we can't redecode any tagged
        // Bitstring, therefore we set the Type to set and pull out the
        // ASN1 structure in raw DER-decoded form
        certs.setImplicitTag(ASN1.TYPE_SET);
        Vector certVector = certs.gvASN1().gvVector();
        
        byte[][] result = new byte[certVector.size()][];
        
        for(int i=certVector.size() - 1; i >= 0; --i) {
            // Each certificate is re-encoded so it can be parsed on its own by X509Certificate.
            result[i] = ((ASN1)certVector.elementAt(i)).getEncoded();
        }
        
        return result;
    }

    /**
     * Create the keystore object from a stream containing the .p7c file.
     * 
     * @param stream
     *            the input stream to be used.
     */
    public PKCS7CertList(InputStream stream) throws IOException {
        byte[][] certs = parseCertificates(stream);
        
        // The array keeps the order of the certificates in the file, which need not be chain
        // order.
        this.certificateList = new X509Certificate[certs.length];
        
        for (int i = 0; i < certs.length; ++i) {
            certificateList[i] = new X509Certificate(certs[i]);
        }
    }
}
