package iaik.me.security;

import iaik.me.asn1.ASN1;

import java.io.IOException;

/**
 * This class is a simple wrapper for a CryptoBag that holds the arithmetic objects of
 * digital signature and encryption algorithms in a uniform way.
 */

public class PublicKey extends CryptoBag {
    // Key types.
    private static final int RSA_PUBLIC = 3;

    private static final int DSA_PUBLIC = 5;

    private static final int DH_PUBLIC = 8;

    // Parameter types.
    private static final int DSA_PARAMETER_TYPE = 7;

    private static final int DH_PARAMETER_TYPE = 10;

    // ASN.1 tags.
    private static final int TAG_INTEGER = 2;

    private static final int TAG_BITSTRING = 3;

    private static final int TYPE_SEQUENCE = 16;

    // RSA parameters.
    // INTEGER, Notation: INTEGER N
    private static final int RSA_N = 2;

    // INTEGER, Notation: INTEGER E // public
    private static final int RSA_E = 3;

    // DSA parameters.
    // INTEGER, Notation: INTEGER y // public
    private static final int DSA_Y = 11;

    // CryptoBag holding the DSA parameters // public
    private static final int DSA_PARAMETERS = 12;

    // DH parameters.
    // INTEGER, Notation: INTEGER y // public
    private static final int DH_Y = 17;

    // CryptoBag holding the DH parameters // public
    private static final int DH_PARAMETERS = 18;

    /**
     * Returns an RSA public key having the given components.
     * <p>
     * An RSA public key object contains these variable elements:
     * 
     * <pre>
     * name               integer              used for (public, private)
     * modulus            RSA_N                sign, verify, encrypt, decrypt
     * publicExponent     RSA_E                verify, encrypt
     * </pre>
     * 
     * <p>
     * 
     * @param modulus        The modulus.
     * @param publicExponent The public exponent.
     * 
     * @return a RSA public key object with the given components.
     * @see #makeDSAPublicKey(BigInteger, CryptoBag)
     * @see #makeDHPublicKey(BigInteger, CryptoBag)
     */
    public static PublicKey makeRSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
        // Only the type is recorded by the constructor. The components are stored under RSA_N and
        // RSA_E, which getASN1 reads back.
        PublicKey result = new PublicKey(RSA_PUBLIC);

        result.setElement(RSA_N, modulus);
        result.setElement(RSA_E, publicExponent);

        return result;
    }

    /**
     * Constructs a DSA public key object. The public key is of the DSA public key type
     * and has the following elements:
     * 
     * <pre>
     * name               integer              used for (public, private)
     * PublicKey          DSA_Y                verify
     * Parameters         DSA_PARAMETERS       sign, verify
     * </pre>
     * 
     * @param y          The public part.
     * @param parameters The DSA parameters.
     * 
     * @return a DSA public key object with the given components.
     * @see #makeRSAPublicKey(BigInteger, BigInteger)
     * @see #makeDHPublicKey(BigInteger, CryptoBag)
     */
    public static PublicKey makeDSAPublicKey(BigInteger y, CryptoBag parameters) {
        // A null bag throws NullPointerException, and a bag of the wrong type throws
        // RuntimeException. PrivateKey.getPublicKey passes its stored bag here unchanged.
        if (parameters.getType() != DSA_PARAMETER_TYPE)
            throw new RuntimeException("Parameters must be DSA parameters!");
        PublicKey result = new PublicKey(DSA_PUBLIC);

        result.setElement(DSA_Y, y);
        result.setElement(DSA_PARAMETERS, parameters);

        return result;
    }

    /**
     * Constructs a DH public key object. The public key is of the Diffie-Hellman public
     * key type and has the following elements:
     * 
     * <pre>
     * name               integer      used for (public, private)
     * PublicKey          DH_Y         derive
     * Parameters         DH_PARAMETERS derive
     * </pre>
     * 
     * @param y          The public part.
     * @param parameters The DH parameters.
     * 
     * @return a DH public key object with the given components.
     * @see #makeRSAPublicKey(BigInteger, BigInteger)
     * @see #makeDSAPublicKey(BigInteger, CryptoBag)
     */
    public static PublicKey makeDHPublicKey(BigInteger y, CryptoBag parameters) {
        // Only a bag of DH_PARAMETER_TYPE is accepted. A null bag throws NullPointerException.
        if (parameters.getType() != DH_PARAMETER_TYPE)
            throw new RuntimeException("Parameters must be DH parameters!");

        PublicKey result = new PublicKey(DH_PUBLIC);

        result.setElement(DH_Y, y);
        result.setElement(DH_PARAMETERS, parameters);

        return result;
    }

    /**
     * Constructs a PublicKey object.
     * 
     * @param type Integer identifying the algorithm for the public key.
     * @see CryptoBag
     * @see #makeRSAPublicKey(BigInteger, BigInteger)
     * @see #makeDSAPublicKey(BigInteger, CryptoBag)
     * @see #makeDHPublicKey(BigInteger, CryptoBag)
     * @see iaik.me.security.CryptoBag#CryptoBag(int)
     */
    private PublicKey(int type) {
        super(type);
    }

    /**
     * Constructs a key object from the given ASN.1 SubjectPublicKeyInfo structure.
     * 
     * @param keyInfo ASN.1 key.
     * @throws IOException if the specified ASN.1 structure is invalid.
     */
    public PublicKey(ASN1 keyInfo) throws IOException {
        // The key type is set inside decodeParameters from the algorithm identifier.
        decodeParameters(keyInfo);
    }

    /**
     * Converts the public key to an ASN.1 object.
     * 
     * @return public key ASN.1 object.
     */
    public ASN1 getASN1() {
        // SubjectPublicKeyInfo layout: the algorithm identifier, then a BIT STRING.
        // decodeParameters reads them at positions 0 and 1 in this order.
        ASN1 keyInfo = ASN1.makeSequence(2);
        ASN1 asn1PublicKey = null;

        switch (getType()) {
        case RSA_PUBLIC:
            // algidentifier
            keyInfo.addElement(ASN1.makeAlgorithmId(ASN1.getObjectId("RSA"), null));
            // RSAPublicKey layout: n, then e, read back by position 0 and 1.
            asn1PublicKey = ASN1.makeSequence(2);

            asn1PublicKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_N)));
            asn1PublicKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_E)));

            break;
        case DSA_PUBLIC:
            // algidentifier
            keyInfo.addElement(getCryptoBag(DSA_PARAMETERS).getASN1());
            // DSA: "algidentifier", "public key"
            asn1PublicKey = new ASN1(TAG_INTEGER, getBigInteger(DSA_Y));
            break;
        case DH_PUBLIC:
            // algidentifier
            keyInfo.addElement(getCryptoBag(DH_PARAMETERS).getASN1());
            // DH: "algidentifier", "public key"
            asn1PublicKey = new ASN1(TAG_INTEGER, getBigInteger(DH_Y));
            break;
        default:
            // Only the three public key types above can be encoded.
            throw new RuntimeException();
        }

        // public key is put to a BIT STRING _containing_ the value...
        keyInfo.addElement(new ASN1(TAG_BITSTRING, asn1PublicKey.getEncoded()));

        return keyInfo;
    }

    /**
     * Decodes the SubjectPublicKeyInfo structure we got from DER data in the
     * constructor.
     */
    private void decodeParameters(ASN1 keyInfo) throws IOException {
        if (keyInfo.getType() != TYPE_SEQUENCE) { // SubjectPublicKeyInfo
            throw new IOException("Not a PublicKeyInfo!");
        }

        // The raw identifier goes into the field. The local name declared below shadows it, so
        // this.algorithm keeps the identifier for the error message.
        algorithm = keyInfo.getElementAt(0).gvAlgorithm();
        byte[] data = keyInfo.getElementAt(1).gvByteArray();

        // The BIT STRING contents are parsed again as DER: a sequence for RSA, a single INTEGER
        // for DSA and DH.
        ASN1 keyData = new ASN1(data);

        // RSA PublicKey or DSA/DH public value
        // depending on the algorithm specified.
        String algorithm = ASN1.getName(this.algorithm);
        if (algorithm.equals("RSA")) {
            initType(RSA_PUBLIC);
            // The RSA components are read by position, matching the order written by getASN1.
            setElement(RSA_N, keyData.getElementAt(0).gvBigInteger());
            setElement(RSA_E, keyData.getElementAt(1).gvBigInteger());
        } else if (algorithm.equals("DSA")) {
            initType(DSA_PUBLIC);
            setElement(DSA_Y, keyData.gvBigInteger());

            // Rebuilt from element 0, which getASN1 writes from the parameter bag. A type mismatch
            // throws IOException.
            CryptoBag alg = new CryptoBag(keyInfo.getElementAt(0));
            if (alg.getType() != DSA_PARAMETER_TYPE)
                throw new IOException("Invalid ASN.1 algorithm parameters, not DSA");
            setElement(DSA_PARAMETERS, alg);
        } else if (algorithm.equals("DH")) {
            initType(DH_PUBLIC);
            setElement(DH_Y, keyData.gvBigInteger());

            CryptoBag alg = new CryptoBag(keyInfo.getElementAt(0));
            if (alg.getType() != DH_PARAMETER_TYPE)
                throw new IOException("Invalid ASN.1 algorithm parameters, not DH");
            setElement(DH_PARAMETERS, alg);
        } else
            throw new IOException("Unknown public key algorithm " + this.algorithm);
    }

    /**
     * The algorithm object identifier read from the X.509 SubjectPublicKeyInfo structure
     * in the header of the encoded key stream.
     */
    private String algorithm;
}
