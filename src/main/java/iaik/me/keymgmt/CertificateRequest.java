/*
 * Builds a signed certificate request from a subject name and a public key. The info sequence
 * holds version 0, the subject, the key and an empty attribute set under context tag 0. The
 * signature covers only the DER encoding of that sequence. The outer sequence wraps the info, the
 * algorithm identifier and the signature as a BIT STRING.
 */
package iaik.me.keymgmt;

import iaik.me.asn1.ASN1;
import iaik.me.asn1.Name;
import iaik.me.security.BigInteger;
import iaik.me.security.CryptoException;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.Signature;

import java.util.Vector;

public class CertificateRequest {
  /** Public Key [SubjectPublicKeyInfo] */
  private PublicKey publicKey;
  /** The Subject DN */
  private Name subject;

  public CertificateRequest(PublicKey publicKey, Name subject) {
    this.publicKey = publicKey;
    this.subject   = subject;
  }

  public byte[] sign(String algorithm, PrivateKey signingKey) throws CryptoException {
    String algoOid = ASN1.getObjectId(algorithm);
    // The name is rebuilt from the OID, so Signature.getInstance gets the form that ASN1.getName
    // returns, whatever form the caller passed.
    algorithm = ASN1.getName(algoOid);// make it pretty
    Vector toBeSigned = new Vector(4);
    ASN1 toBeSignedSeq = new ASN1(ASN1.TYPE_SEQUENCE, toBeSigned);
    toBeSigned.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger.ZERO)); // version
    toBeSigned.addElement(subject.getASN1());
    toBeSigned.addElement(publicKey.getASN1());
    // handle attributes: empty SET in a context-specific tag
    ASN1 attributes = new ASN1(ASN1.TYPE_SET, new Vector(1), true);
    ASN1 attributesTag = new ASN1(ASN1.CS0, attributes);
    toBeSigned.addElement(attributesTag);

    // makes request
    Vector outerSeq = new Vector(3);
    ASN1 outerSeqSeq = new ASN1(ASN1.TYPE_SEQUENCE, outerSeq);
    // The element order is fixed: info, then algorithm identifier, then signature, which is added
    // only once it has been computed.
    outerSeq.addElement(toBeSignedSeq);
    outerSeq.addElement(ASN1.makeAlgorithmId(algoOid, null));

    Signature sig = Signature.getInstance(algorithm);
    sig.initSign(signingKey, null);
    // All four info elements must be added before this call, because the signed bytes are taken
    // from the encoding at this point.
    sig.update(toBeSignedSeq.getEncoded());
    byte[] signature = sig.sign();

    // store signature as BIT STRING
    outerSeq.addElement(new ASN1(ASN1.TYPE_BIT_STRING, signature));

    return outerSeqSeq.getEncoded();
  }
}
