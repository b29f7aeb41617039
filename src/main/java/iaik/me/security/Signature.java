package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.Util;

import java.util.Hashtable;

/**
 * The abstract class Signature provides the functionality of a digital signature
 * algorithm like RSA, DSA, etc. Such a signature object can be used for signing or
 * signature verification.
 * 
 * In order to create a signature object, the application should call the
 * <code>getInstance()</code> method.
 * <p>
 * The methods update(..) all compute portions of the message to be signed. These partial
 * computations are chained to compute the final signature. Once all data has been added
 * to the signature object, the application calls method <code>sign()</code> to sign the
 * data and return the signature value.
 * <p>
 * The methods initVerify(..) initiate the verification of a signature as preparation for
 * computing the signature in conjunction with method verify(byte[] signature).
 * 
 * @see PublicKey
 * @see PrivateKey
 * @see SecureRandom
 */

public abstract class Signature {
    /** The random number generator used for signing. */
    protected SecureRandom random;

    /** Registry of the SPIs. */
    private static Hashtable registry;

    /**
     * Only getInstance assigns this. An instance built directly returns null from getAlgorithm.
     */
    private String algorithmName;

    /** Message digest that collects the data to be signed or verified. */
    protected MessageDigest md;

    /**
     * Implementations are named as strings and loaded only in getInstance, so a missing class
     * shows up there as a CryptoException.
     */
    private static final String dsaImplClassName = "iaik.me.security.dsa.DSASignature";

    private static final String rsaImplClassName = "iaik.me.security.rsa.RSASignature";

    /**
     * Signs the data and returns the signature value.
     * 
     * @return the signature value.
     * @throws CryptoException if this Signature object is not initialized properly.
     */
    public abstract byte[] sign() throws CryptoException;

    /**
     * Updates the data to be signed.
     * 
     * @param data the data to be signed or verified.
     * @see #initSign(PrivateKey, SecureRandom)
     * @see #initVerify(PublicKey)
     */
    public final void update(byte[] data) throws CryptoException {
        // A null array throws NullPointerException here, before md is reached.
        update(data, 0, data.length);
    }

    /**
     * Updates the data to be signed or verified, using the specified array of bytes,
     * starting at the specified <code>offset</code>.
     * 
     * @param data   the byte array.
     * @param offset the offset to start from in the array of bytes.
     * @param length the number of bytes to use, starting at <code>offset</code>.
     * 
     * @throws CryptoException if this Signature object is not initialized properly.
     * @see #initSign(PrivateKey, SecureRandom)
     * @see #initVerify(PublicKey)
     */
    public void update(byte[] data, int offset, int length) throws CryptoException {
        // This class never assigns md, so a subclass must set it before data arrives.
        md.update(data, offset, length);
    }

    /**
     * Sets this signature object up for signing.<br>
     * If the signature algorithm requires a SecureRandom, the provided SecureRandom has
     * to be used.
     * <p>
     * 
     * @param key    the private key of the identity whose signature is going to be
     *               generated.
     * @param random the SecureRandom to use (maybe <code>null</code>).
     * @see #update(byte[], int, int)
     * @see #update(byte[])
     * @see #sign()
     * @throws CryptoException if initializing this Signature object fails.
     */
    public abstract void initSign(PrivateKey key, SecureRandom random)
            throws CryptoException;

    /**
     * Initializes this signature object with the public key for verification of the data.
     * 
     * @param key the public key of the identity whose signature is going to be verified.
     * @see #update(byte[], int, int)
     * @see #update(byte[])
     * @see #verify(byte[])
     * @throws CryptoException if initializing this Signature object fails.
     */
    public abstract void initVerify(PublicKey key) throws CryptoException;

    /**
     * Verifies the passed-in signature.
     * 
     * @param signature the signature bytes to be verified.
     * @return true if the signature was verified, false if not.
     * @throws CryptoException any fatal error.
     */
    public abstract boolean verify(byte[] signature) throws CryptoException;

    /**
     * Returns the name of the algorithm for this signature object.
     * 
     * @return the name of the algorithm for this signature object.
     */
    public final String getAlgorithm() {
        return algorithmName;
    }

    /**
     * Registers known Signature algorithms.
     */
    private static void registerDefaults() {
        // A new table drops any earlier entries. This runs only from the static initializer.
        registry = new Hashtable(12);

        // Keys are matched against the name returned by ASN1.getName in getInstance, so a key must
        // be in that translated form.
        register("MD2withRSA", rsaImplClassName);
        register("MD5withRSA", rsaImplClassName);
        register("SHA1withRSA", rsaImplClassName);
        register("SHA224withRSA", rsaImplClassName);
        register("SHA256withRSA", rsaImplClassName);
        register("SHA1withDSA", dsaImplClassName);
        register("DSA", dsaImplClassName);
        register("RawDSA", dsaImplClassName);
    }

    /**
     * Registers a Crypto SPI implementation.
     * 
     * @param algorithm algorithm identifier of the SPI algorithm.
     * @param classname classname of the SPI implementation class.
     */
    public static void register(String algorithm, String classname) {
        // A second registration of the same name replaces the first. Hashtable rejects a null name
        // or class name with NullPointerException.
        registry.put(algorithm, classname);
    }

    /**
     * Constructs a new instance of a Signature class implementing the given
     * signature algorithm.
     * 
     * @param algorithm Identifier describing signature algorithm.
     * @return a new instance of the Signature class.
     * @throws CryptoException if the algorithm is not available or cannot be
     *         instantiated.
     */
    public static Signature getInstance(String algorithm) throws CryptoException {
        // translate shortcut algorithm names to real algorithm names.
        String algName = ASN1.getName(algorithm);

        // An unknown name makes registry.get yield null, and that null is passed on to loadClass.
        Class signatureClass = Util.loadClass((String) registry.get(algName));

        if (signatureClass == null)
            throw new CryptoException("Signature algorithm " + algName + " not available!");

        try {
            // The class needs an accessible no-argument constructor. Any failure is reported only
            // as the exception's text.
            Signature signature = (Signature) signatureClass.newInstance();
            // The translated name is stored, not the caller's original string.
            signature.algorithmName = algName;
            return signature;
        } catch (Exception e) {
            throw new CryptoException(e.toString());
        }
    }

    /**
     * Constructs an Signature object.
     */
    protected Signature() {
    };

    static {
        // Calling any static method first runs this initializer. As a result, the defaults are
        // always in place before an outside register call and never overwrite it.
        registerDefaults();
    };
}
