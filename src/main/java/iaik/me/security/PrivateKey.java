package iaik.me.security;

import iaik.me.asn1.ASN1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class is analogous to PublicKey, but in addition to the public key
 * information it holds the key secret as well.
 */
public class PrivateKey extends CryptoBag {
    // Key types.
    private static final int RSA_PRIVATE = 4;

    private static final int DSA_PRIVATE = 6;

    private static final int DH_PRIVATE = 9;

    // Parameter types.
    private static final int DSA_PARAMETER_TYPE = 7;

    private static final int DH_PARAMETER_TYPE = 10;

    // ASN.1 tags.
    private static final int TAG_INTEGER = 2;

    private static final int TAG_OCTETSTRING = 4;

    private static final int TYPE_SEQUENCE = 16;

    // RSA parameters.
    // INTEGER, Notation: INTEGER N
    private static final int RSA_N = 2;

    // INTEGER, Notation: INTEGER E // public
    private static final int RSA_E = 3;

    // INTEGER, Notation: INTEGER D // private
    private static final int RSA_D = 4;

    // INTEGER, Notation: INTEGER P // private
    private static final int RSA_P = 5;

    // INTEGER, Notation: INTEGER Q // private
    private static final int RSA_Q = 6;

    // INTEGER, Notation: INTEGER DMODP1 // private
    private static final int RSA_DP = 7;

    // INTEGER, Notation: INTEGER DMODQ1 // private
    private static final int RSA_DQ = 8;

    // INTEGER, Notation: INTEGER IQMODQ // private
    private static final int RSA_INVQ = 9;

    // DSA parameters.
    // INTEGER, Notation: INTEGER x // private
    private static final int DSA_X = 10;

    // CryptoBag holding the DSA parameters // public
    private static final int DSA_PARAMETERS = 12;

    // Elements of the DSA parameter bag.
    private static final int DSA_P = 13;

    private static final int DSA_G = 15;

    // DH parameters.
    // INTEGER, Notation: INTEGER x // private
    private static final int DH_X = 16;

    // CryptoBag holding the DH parameters // public
    private static final int DH_PARAMETERS = 18;

    // Elements of the DH parameter bag.
    private static final int DH_P = 19;

    private static final int DH_G = 20;

    /**
     * Constructs a RSA private key object. The private key will be of the RSA private
     * key type and will have the following elements:
     * 
     * <pre>
     * name               integer              used for (public, private)
     * modulus            RSA_N                sign, verify, encrypt, decrypt
     * publicExponent     RSA_E                sign, verify, encrypt, decrypt
     * privateExponent    RSA_D                sign, decrypt
     * prime1             RSA_P                sign, decrypt
     * prime2             RSA_Q                sign, decrypt
     * exponent1          RSA_DP               sign, decrypt
     * exponent2          RSA_DQ               sign, decrypt
     * coefficient        RSA_INVQ             sign, decrypt
     * </pre>
     * 
     * <p>
     * 
     * @param modulus         The modulus.
     * @param publicExponent  The public exponent.
     * @param privateExponent The private exponent.
     * @param prime1          The first prime factor.
     * @param prime2          The second prime factor.
     * @param exponent1       The first factor's CRT exponent.
     * @param exponent2       The second factor's CRT exponent.
     * @param coefficient     The CRT coefficient.
     * 
     * @return a RSA private key object with the given components.
     * @see #makeDSAPrivateKey(BigInteger, CryptoBag)
     * @see #makeDHPrivateKey(BigInteger, CryptoBag)
     * @see #PrivateKey(int)
     */
    public static PrivateKey makeRSAPrivateKey(BigInteger modulus,
            BigInteger publicExponent, BigInteger privateExponent, BigInteger prime1,
            BigInteger prime2, BigInteger exponent1, BigInteger exponent2,
            BigInteger coefficient) {

        // The private constructor only records the type. Each element is stored under its own
        // index constant, and getASN1 and getPublicKey read it back under the same constant.
        PrivateKey result = new PrivateKey(RSA_PRIVATE);

        result.setElement(RSA_N, modulus);
        result.setElement(RSA_E, publicExponent);
        result.setElement(RSA_D, privateExponent);
        result.setElement(RSA_P, prime1);
        result.setElement(RSA_Q, prime2);
        result.setElement(RSA_DP, exponent1);
        result.setElement(RSA_DQ, exponent2);
        result.setElement(RSA_INVQ, coefficient);

        return result;
    }

    /**
     * Constructs a DSA private key object.
     * 
     * <pre>
     * name               integer              used for (public, private)
     * PrivateKey         DSA_X                sign
     * Parameters         DSA_PARAMETERS       sign, verify
     * </pre>
     * 
     * 
     * @param x          The private part.
     * @param parameters The DSA parameters.
     * 
     * @return a DSA private key object with the given components.
     * @see #makeRSAPrivateKey(BigInteger, BigInteger, BigInteger, BigInteger, BigInteger,
     *      BigInteger, BigInteger, BigInteger)
     * @see #makeDHPrivateKey(BigInteger, CryptoBag)
     */
    public static PrivateKey makeDSAPrivateKey(BigInteger x, CryptoBag parameters) {
        // The bag is dereferenced before anything is built. A null bag throws
        // NullPointerException, and a bag of another type is rejected rather than stored.
        if (parameters.getType() != DSA_PARAMETER_TYPE)
            throw new RuntimeException("Parameters must be DSA parameters!");

        PrivateKey result = new PrivateKey(DSA_PRIVATE);

        result.setElement(DSA_X, x);
        result.setElement(DSA_PARAMETERS, parameters);

        return result;
    }

    /**
     * Constructs a DH private key object.
     * 
     * <pre>
     * name               integer              used for (public, private)
     * PrivateKey         DH_X                 derive
     * Parameters         DH_PARAMETERS        derive
     * </pre>
     * 
     * 
     * @param x          The private part.
     * @param parameters The DH parameters.
     * 
     * @return a DH private key object with the given components.
     * @see #makeRSAPrivateKey(BigInteger, BigInteger, BigInteger, BigInteger, BigInteger,
     *      BigInteger, BigInteger, BigInteger)
     * @see #makeDSAPrivateKey(BigInteger, CryptoBag)
     */
    public static PrivateKey makeDHPrivateKey(BigInteger x, CryptoBag parameters) {
        // Same rule as for DSA: only a bag of DH_PARAMETER_TYPE is accepted.
        if (parameters.getType() != DH_PARAMETER_TYPE)
            throw new RuntimeException("Parameters must be DH parameters!");

        PrivateKey result = new PrivateKey(DH_PRIVATE);

        result.setElement(DH_X, x);
        result.setElement(DH_PARAMETERS, parameters);

        return result;
    }

    /**
     * Constructs a private key object of the given algorithm using the values from the
     * specified key input stream.
     * 
     * @param in   key input stream.
     * @param type algorithm identifier.
     * @throws IOException in case of an I/O error.
     */
    public PrivateKey(InputStream in, int type) throws IOException {
        // The caller names the type, so the stream is read as the bare key structure without a
        // PrivateKeyInfo wrapper. loadRawKey accepts only RSA_PRIVATE here and throws IOException
        // for any other type.
        loadRawKey(new ASN1(in), type);
    }

    /**
     * Constructs a private key object of the given algorithm using the values from the
     * specified byte array.
     * 
     * @param bytes key data.
     * @param type  algorithm identifier.
     * @throws IOException in case of an I/O error.
     */
    public PrivateKey(byte[] bytes, int type) throws IOException {
        this(new ByteArrayInputStream(bytes), type);
    }

    /**
     * Constructs a private key object using a key from the specified key input stream.
     * 
     * @param in key input stream.
     * @throws IOException in case of an I/O error.
     */
    public PrivateKey(InputStream in) throws IOException {
        // With no type given, the stream must hold a whole PrivateKeyInfo sequence, and the
        // algorithm comes from its identifier.
        this(new ASN1(in));
    }

    /**
     * Constructs a private key object of using a key from the specified DER byte array.
     * 
     * @param bytes key data.
     * @throws IOException in case of an I/O error.
     */
    public PrivateKey(byte[] bytes) throws IOException {
        this(new ByteArrayInputStream(bytes));
    }

    /**
     * Constructs private key object using a key ASN.1 class.
     * 
     * @param keyInfo ASN.1 key.
     * @throws IOException if the specified ASN.1 structure is invalid.
     */
    public PrivateKey(ASN1 keyInfo) throws IOException {
        // The key type is set by initType inside decodeParameters, once the algorithm identifier
        // has been read.
        decodeParameters(keyInfo);
    }

    /**
     * Constructs a private key object of the given type.
     * 
     * @param type algorithm identifier.
     * @see CryptoBag
     * @see #makeRSAPrivateKey(BigInteger, BigInteger, BigInteger, BigInteger, BigInteger,
     *      BigInteger, BigInteger, BigInteger)
     * @see #makeDSAPrivateKey(BigInteger, CryptoBag)
     * @see #makeDHPrivateKey(BigInteger, CryptoBag)
     */
    private PrivateKey(int type) {
        super(type);
    }

    /**
     * Returns the corresponding public key.
     * 
     * @return the corresponding public key.
     */
    public PublicKey getPublicKey() {
        PublicKey result;
        switch (getType()) {
        case RSA_PRIVATE:
            // For RSA the public key is the modulus and public exponent taken as stored; no
            // arithmetic is done.
            result = PublicKey.makeRSAPublicKey(getBigInteger(RSA_N),
                    getBigInteger(RSA_E));
            break;
        case DSA_PRIVATE:
            // DSA public value y = g^x mod p, using the parameter bag. Example: g = 2, x = 5, p =
            // 11 gives y = 32 mod 11 = 10.
            BigInteger x = getBigInteger(DSA_X);
            CryptoBag dsaParameters = getCryptoBag(DSA_PARAMETERS);
            result = PublicKey.makeDSAPublicKey(dsaParameters.getBigInteger(DSA_G)
                    .modPow(x, dsaParameters.getBigInteger(DSA_P)), dsaParameters);
            break;
        default:
            // This path serves DH_PRIVATE with the same g^x mod p as DSA, taking g and p from the
            // DH parameter bag.
            BigInteger xa = getBigInteger(DH_X);
            CryptoBag dhParameters = getCryptoBag(DH_PARAMETERS);
            result = PublicKey.makeDHPublicKey(dhParameters.getBigInteger(DH_G)
                    .modPow(xa, dhParameters.getBigInteger(DH_P)), dhParameters);
            break;
        }

        return result;
    }

    /**
     * Converts the private key to an ASN.1 object.
     * 
     * @return the ASN.1 private key object.
     */
    public ASN1 getASN1() {
        // PrivateKeyInfo layout: version INTEGER 0, then the algorithm identifier, then the key
        // inside an OCTET STRING. The order of the addElement calls fixes the positions that
        // decodeParameters reads: 1 for the algorithm and 2 for the key bytes.
        ASN1 keyInfo = ASN1.makeSequence(3);

        // version 0
        keyInfo.addElement(new ASN1(TAG_INTEGER, BigInteger.ZERO));

        ASN1 privateKey;

        switch (getType()) {
        case RSA_PRIVATE:
            // algidentifier
            keyInfo.addElement(ASN1.makeAlgorithmId(ASN1.getObjectId("RSA"), null));

            // RSAPrivateKey layout: version, then n, e, d, p, q, dP, dQ, qInv. loadRawKey reads
            // these strictly by position in this same order, so reordering either side breaks
            // decoding of the other.
            privateKey = ASN1.makeSequence(9);
            // the first number is the version 0.
            privateKey.addElement(new ASN1(TAG_INTEGER, BigInteger.ZERO));

            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_N)));
            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_E)));
            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_D)));
            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_P)));
            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_Q)));
            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_DP)));
            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_DQ)));
            privateKey.addElement(new ASN1(TAG_INTEGER, getBigInteger(RSA_INVQ)));

            break;
        case DSA_PRIVATE:
            // DSA: "algidentifier", "privatekey"
            keyInfo.addElement(getCryptoBag(DSA_PARAMETERS).getASN1());
            // The DSA key is a single INTEGER x, not a sequence. When decoding, the parsed OCTET
            // STRING contents are read directly with gvBigInteger.
            privateKey = new ASN1(TAG_INTEGER, getBigInteger(DSA_X));
            break;
        case DH_PRIVATE:
            // DH: "algidentifier", "privatekey"
            keyInfo.addElement(getCryptoBag(DH_PARAMETERS).getASN1());
            privateKey = new ASN1(TAG_INTEGER, getBigInteger(DH_X));
            break;
        default:
            // Only the three key types above can be encoded.
            throw new RuntimeException();
        }

        // The inner structure is DER-encoded and wrapped as OCTET STRING bytes. decodeParameters
        // undoes this by parsing the bytes of element 2 again.
        keyInfo.addElement(new ASN1(TAG_OCTETSTRING, privateKey.getEncoded()));

        return keyInfo;
    }

    /**
     * Reads the key elements of the given type directly from the ASN.1 structure.
     */
    private void loadRawKey(ASN1 keyInfo, int type) throws IOException {
        // The type is set before any element is stored.
        initType(type);
        switch (type) {
        case RSA_PRIVATE:
            initType(RSA_PRIVATE);
            // Elements are read by position only. Offset 0 is the version, so each component's
            // index is one more than its place in the list.
            int offset = 0;

            // The version is read and discarded, and its value is not checked. It still uses up
            // position 0.
            keyInfo.getElementAt(offset++).gvBigInteger(); // version, ignored.

            setElement(RSA_N, keyInfo.getElementAt(offset++).gvBigInteger());
            setElement(RSA_E, keyInfo.getElementAt(offset++).gvBigInteger()); // pub
            setElement(RSA_D, keyInfo.getElementAt(offset++).gvBigInteger());
            setElement(RSA_P, keyInfo.getElementAt(offset++).gvBigInteger());
            setElement(RSA_Q, keyInfo.getElementAt(offset++).gvBigInteger());
            setElement(RSA_DP, keyInfo.getElementAt(offset++).gvBigInteger());
            setElement(RSA_DQ, keyInfo.getElementAt(offset++).gvBigInteger());
            setElement(RSA_INVQ, keyInfo.getElementAt(offset++).gvBigInteger());
            break;
        default:
            // Only RSA keys can be read in this raw form.
            throw new IOException("Invalid type: " + type);
        }
    }

    /**
     * Decodes the PrivateKeyInfo structure we got from ASN1 data in the
     * constructor.
     */
    private void decodeParameters(ASN1 keyInfo) throws IOException {
        // The outer structure must be a SEQUENCE. Otherwise nothing is read.
        if (keyInfo.getType() != TYPE_SEQUENCE) { // PrivateKeyInfo
            throw new IOException("Not a PrivateKeyInfo!");
        }

        // The version is discarded unchecked.
        keyInfo.getElementAt(0).gvBigInteger(); // version, ignored.
        // Element 1 is used twice: here for its object identifier, and below as a whole to rebuild
        // a DSA or DH parameter bag.
        String algid = keyInfo.getElementAt(1).gvAlgorithm();
        byte[] data = keyInfo.getElementAt(2).gvByteArray();

        // The OCTET STRING contents are a second DER encoding. For RSA it is a sequence; for DSA
        // and DH it is a single INTEGER.
        ASN1 keyData = new ASN1(data); // keyData

        // Branching is on the name returned for the identifier. The raw identifier is kept for the
        // error message.
        String algorithm = ASN1.getName(algid);
        if (algorithm.equals("RSA")) {
            loadRawKey(keyData, RSA_PRIVATE);
        } else if (algorithm.equals("DSA")) {
            // The type is set and x stored before the parameters are checked. A mismatch throws
            // from the constructor, so no object is handed out.
            initType(DSA_PRIVATE);
            setElement(DSA_X, keyData.gvBigInteger());

            // The bag is rebuilt from the whole algorithm identifier element, mirroring what
            // getASN1 writes at position 1.
            CryptoBag alg = new CryptoBag(keyInfo.getElementAt(1));
            if (alg.getType() != DSA_PARAMETER_TYPE)
                throw new IOException("Invalid ASN.1 algorithm parameters, not DSA");
            setElement(DSA_PARAMETERS, alg);
        } else if (algorithm.equals("DH")) {
            initType(DH_PRIVATE);
            setElement(DH_X, keyData.gvBigInteger());

            CryptoBag alg = new CryptoBag(keyInfo.getElementAt(1));
            if (alg.getType() != DH_PARAMETER_TYPE)
                throw new IOException("Invalid ASN.1 algorithm parameters, not DH");
            setElement(DH_PARAMETERS, alg);
        } else
            throw new IOException("Unknown private key algorithm " + algid);
    }
}
