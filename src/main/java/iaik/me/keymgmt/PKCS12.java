package iaik.me.keymgmt;

import iaik.me.asn1.ASN1;
import iaik.me.asn1.Name;
import iaik.me.security.BigInteger;
import iaik.me.security.Cipher;
import iaik.me.security.CryptoException;
import iaik.me.security.Mac;
import iaik.me.security.PBE;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.utils.CryptoUtils;
import iaik.me.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class implementing the ASN.1 structure for pkcs#12 IE files.
 */
public class PKCS12 {
    // OID definitions

    /** attributes section */
    private static final String X509_CERT_TYPE_OID = "1.2.840.113549.1.9.22.1";

    /** attributes section */
    private static final String LOCAL_KEY_ID_OID = "1.2.840.113549.1.9.21";

    /** attributes section */
    private static final String FRIENDLY_NAME_OID = "1.2.840.113549.1.9.20";

    /** bag section */
    private static final String CERT_BAG_OID = "1.2.840.113549.1.12.10.1.3";

    /** bag section */
    private static final String SHROUDED_KEY_BAG_OID = "1.2.840.113549.1.12.10.1.2";

    /** bag section */
    private static final String KEY_BAG_OID = "1.2.840.113549.1.12.10.1.1";

    /** top level section */
    private static final String ENCRYPTED_DATA_OID = "1.2.840.113549.1.7.6";

    /** top level section */
    private static final String DATA_OID = "1.2.840.113549.1.7.1";

    private static final boolean debug = false;

    static {
        ASN1.register(DATA_OID, "PKCS#7 data");
        ASN1.register(ENCRYPTED_DATA_OID, "PKCS#7 encrypted data");
        ASN1.register(KEY_BAG_OID, "PKCS#12 key bag");
        ASN1.register(SHROUDED_KEY_BAG_OID, "PKCS#12 shrouded key bag");
        ASN1.register(CERT_BAG_OID, "PKCS#12 cert bag");
        ASN1.register(FRIENDLY_NAME_OID, "PKCS#9 friendly name");
        ASN1.register(LOCAL_KEY_ID_OID, "PKCS#9 local id");
        ASN1.register(X509_CERT_TYPE_OID, "PKCS#9 X.509 certificate");
    }

    /*
     * The structure of the PKCS#12 IE file:
     * 
     * PFX DEFINITIONS IMPLICIT TAGS ::= 
     * begin -- .p12 
     * 
     * PFX ::= SEQUENCE { version INTEGER {v3(3)}(v3,...), 
     * authSafe ContentInfo, 
     * macData MacData OPTIONAL } 
     * 
     * ContentInfo ::= SEQUENCE { 
     * contentType ContentType, 
     * content [0] EXPLICIT ANY DEFINED BY contentType OPTIONAL } 
     * 
     * ContentType ::= OBJECT IDENTIFIER 
     * 
     * SafeContents ::= SEQUENCE OF SafeBag 
     * 
     * SafeBag ::= SEQUENCE { 
     * bagType BAG-TYPE.&id({PKCS12BagSet}), 
     * bagContent [0] EXPLICIT BAG-TYPE.&Type({PKCS12BagSet}{@bagId}), 
     * bagAttributes SET OF PKCS12Attribute OPTIONAL } 
     * 
     * BAG-TYPE ::= TYPE-IDENTIFIER 
     * 
     * PKCS12Attribute ::= SEQUENCE { 
     * attrId ATTRIBUTE.&id({PKCS12AttrSet}), 
     * attrValues SET OF ATTRIBUTE.&Type({PKCS12AttrSet}{@attrId}) } 
     * -- This type is compatible with the X.500 type ’Attribute’ 
     * 
     * PKCS12AttrSet ATTRIBUTE ::= { -- Example only 
     * nameAttr | 
     * codeSigningAttr |
     * ... }
     * 
     * PKCS12BagSet BAG-TYPE ::= { -- Example only 
     * keyBag | 
     * certAndCRLBag | 
     * ..., -- For future extensions 
     * pkcs8ShroudedKeyBag -- For backward compatibility 
     * } 
     * 
     * keyBag BAG-TYPE ::= { 
     * KeyBag IDENTIFIED BY {PKCS12BagType 1} } 
     * 
     * KeyBag ::= PrivateKeyInfo
     * 
     * -- Same as PKCS #8 
     * pkcs8ShroudedKeyBag BAG-TYPE ::= { 
     * PKCS8ShroudedKeyBag IDENTIFIED BY { PKCS12BagType 2} } 
     * 
     * PKCS8ShroudedKeyBag ::= EncryptedPrivateKeyInfo 
     * 
     * -- Arranged to match the arrangements in PKCS #12 11.3 
     * certAndCRLBag BAG-TYPE ::= {
     *   CertAndCRLBag IDENTIFIED BY { PKCS12BagType 3} } 
     *   
     * -- Contains a single certificate 
     * CertAndCRLBag ::= SEQUENCE { 
     *   crlIds SET OF CRLID OPTIONAL, 
     *   certificates Certificates } 
     *   
     *   -- Current only one CRL type is defined. 
     * CRLID ::= CHOICE { x509CRL Name } 
     * 
     * secretBag BAG-TYPE ::= { 
     * SecretBag IDENTIFIED BY { PKCS12BagType 4} } 
     * 
     * -- Contains opaque data of arbitrary type 
     * SecretBag ::= SEQUENCE { 
     * secretTypeId SECRET-TYPE.&id({SecretTypeSet}), 
     * secretValue [0] EXPLICIT SECRET-TYPE.&Type({SecretTypeSet}\ 
     * {@secretTypeId}) 
     * } 
     * END 
     * 
     * MacData ::= SEQUENCE { 
     * mac DigestInfo, 
     * macSalt OCTET STRING, 
     * iterations INTEGER DEFAULT 1 -- Note: The default 
     * -- is for historical reasons and its use is deprecated. } 
     *
     * DigestInfo ::= SEQUENCE { 
     * digestAlgorithm AlgorithmIdentifier, 
     * digest OCTET STRING }
     */

    /**
     * Container for certificates.
     */
    private Vector certificates;

    /** The private key. */
    private PrivateKey privateKey;

    /** The password specified in the encrypt/decrypt methods. */
    private char[] password;

    /** The instance data containing the relevant privat key and certificates. */
    private KeyAndCert keyAndCert;

    /**
     * Raw authenticated safe contents. This is stored so that the decrypt
     * and verify methods can work on it.
     */
    private byte[] encryptedData;

    /** The MACData. * */
    private ASN1 macData;

    /**
     * Walks the bag attributes; friendly name and local key id are recognized
     * but not used.
     */
    private static void checkBagAttributes(ASN1 attrSet) throws IOException {
        // Bag attributes are optional in SafeBag, so a bag without them passes null here.
        if (attrSet == null) {
            return;
        }

        for (Enumeration i = attrSet.gvVector().elements(); i.hasMoreElements();) {
            ASN1 attr = (ASN1) i.nextElement();
            String attrId = attr.getElementAt(0).gvString();
            Vector values = attr.getElementAt(1).gvVector();
            // An attribute with an empty value set yields null rather than failing on elementAt.
            ASN1 firstVal = (values.size() > 0) ? ((ASN1) (values.elementAt(0)))
                    : null;
            if (attrId.equals(FRIENDLY_NAME_OID)) {

            } else if (attrId.equals(LOCAL_KEY_ID_OID)) {

            }
        }
    }

    private void parseStructure(ASN1 pfx) throws IOException {
        // outermost definition: SEQUENCE starting with an INTEGER
        if ((pfx.getType() != ASN1.TYPE_SEQUENCE)
                || (pfx.getElementAt(0).getType() != ASN1.TYPE_INTEGER)) {
            throw new IOException(
                    "ASN.1 format error: not a PKCS#12 structure!");
        }
        int version = pfx.getElementAt(0).gvInt();
        // Only versions below 3 are rejected, so any later version number is accepted and parsed
        // as version 3.
        if (version < 3) {
            throw new IOException("Version must be 3 or later");
        }
        ASN1 contentInfo = pfx.getElementAt(1);
        // skip this if it isn't given!
        if (pfx.getSize() > 2) {
            // The MAC is optional in PFX, so macData stays null when only version and authSafe are
            // present; verify then returns false rather than failing.
            macData = pfx.getElementAt(2);
        }
        String outLayer = contentInfo.getElementAt(0).gvString();
        if (!outLayer.equals(DATA_OID)) {
            throw new IOException("Outer layer must be PKCS#7 data");
        }
        // Only the raw bytes of the data content are kept here; they are both the input to the MAC
        // in verify and the AuthenticatedSafe that decrypt parses later, so nothing is decrypted
        // at construction time.
        encryptedData = contentInfo.getElementAt(1).gvASN1().gvByteArray();
    }

    private void readShroudedKey(ASN1 bagBody, ASN1 bagAttr)
            throws IOException, CryptoException {
        checkBagAttributes(bagAttr);
        // Uses the password stored by decrypt; it is only set while decrypt runs and cleared
        // afterwards, so this must not be called from anywhere else.
        privateKey = (new EncryptedPrivateKey(bagBody)).decrypt(this.password);
    }

    private void readSafeContents(ASN1 safeContents) throws IOException,
            CryptoException {
        // Bags are processed in order; a later key bag replaces the private key read from an
        // earlier one, while certificates accumulate.
        for (Enumeration e = safeContents.gvVector().elements(); e
                .hasMoreElements();) {
            ASN1 safeBag = (ASN1) e.nextElement();
            String bagType = safeBag.getElementAt(0).gvObjectId();
            ASN1 bagBody = safeBag.getElementAt(1).gvASN1();
            ASN1 bagAttr = null;
            // the attributes are optional!
            if (safeBag.getSize() > 2) {
                bagAttr = safeBag.getElementAt(2);
            }

            // Bag types other than key, shrouded key and cert bags, such as secret bags, are
            // skipped silently.
            if (bagType.equals(KEY_BAG_OID)) {
                readKeyBag(bagBody, bagAttr);
            } else if (bagType.equals(SHROUDED_KEY_BAG_OID)) {
                readShroudedKey(bagBody, bagAttr);
            } else if (bagType.equals(CERT_BAG_OID)) {
                readCertBag(bagBody, bagAttr);
            }
        }
    }

    private void readKeyBag(ASN1 bagBody, ASN1 bagAttr) throws IOException {
        checkBagAttributes(bagAttr);
        privateKey = new PrivateKey(bagBody);
    }

    private void readEncryptedContents(ASN1 content) throws IOException,
            CryptoException {
        // version, read but not checked
        content.getElementAt(0).gvInt();
        ASN1 safeContentsInfo = content.getElementAt(1);
        String containedType = safeContentsInfo.getElementAt(0).gvString();
        if (!containedType.equals(DATA_OID)) {
            throw new IOException(
                    "Contained content type must be data: " + containedType);
        }
        ASN1 algorithmIdentifier = safeContentsInfo.getElementAt(1);
        String pbeOid = algorithmIdentifier.getElementAt(0).gvString();
        ASN1 algorithmParams = algorithmIdentifier.getElementAt(1);
        byte[] salt = algorithmParams.getElementAt(0).gvByteArray();
        int iterations = algorithmParams.getElementAt(1).gvInt();
        Cipher cipher = PBE.getInstance(pbeOid).getCipher(Cipher.DECRYPT_MODE,
                password, salt, iterations, null);
        // The third element of EncryptedContentInfo is the [0] tagged encrypted content.
        ASN1 encryptedData = safeContentsInfo.getElementAt(2);
        // read the implicitly tagged content as OCTET STRING
        encryptedData.setImplicitTag(ASN1.TYPE_OCTET_STRING);
        byte[] encContent = encryptedData.gvASN1().gvByteArray();
        // A wrong password normally surfaces here or in the following parse, and decrypt turns it
        // into a CryptoException.
        byte[] decContent = cipher.doFinal(encContent);
        ASN1 safeContents = new ASN1(decContent, 0, false);
        readSafeContents(safeContents);
    }

    private void readPlainContents(ASN1 content) throws IOException,
            CryptoException {
        ASN1 safeContents = new ASN1(content.gvByteArray(), 0, false);
        readSafeContents(safeContents);
    }

    /**
     * Read a certificate from an safe bag stream.
     */
    private void readCertBag(ASN1 bagBody, ASN1 bagAttr) throws IOException {
        checkBagAttributes(bagAttr);
        String certType = bagBody.getElementAt(0).gvString();
        // Only X.509 certificate bags are read; other certificate types are ignored without error.
        if (certType.equals(X509_CERT_TYPE_OID)) {
            byte[] cert = bagBody.getElementAt(1).gvASN1().gvByteArray();
            X509Certificate x509Cert = new X509Certificate(cert);
            certificates.addElement(x509Cert);
        }
    }

    private static String getCertificateAlias(X509Certificate cert) {
        Name certName = cert.getSubjectDN();
        // common name, then e-mail address, then the whole name
        String alias = certName.getRDN(ASN1.OID_NAME_CN);
        if (alias == null) {
            alias = certName.getRDN(ASN1.OID_NAME_EMAIL);
            if (alias == null) {
                alias = certName.toString();
            }
        }
        return alias;
    }

    /**
     * Encrypt a keystore.
     * 
     * @param password
     *            the password to be used.
     * @param overrideAlgorithm
     *            an algorithm to override the one choosen by default.
     * @param overrideIterations
     *            an iteration number to override the default.
     * @return the encrypted data stream.
     * @throws CryptoException
     */
    public byte[] encrypt(char[] password, String overrideAlgorithm,
            int overrideIterations) throws CryptoException {
        String algorithm = (overrideAlgorithm == null) ? PBE.OID_PKCS12_DES_EDE_168_SHA
                : overrideAlgorithm;
        // The key and chain come from the constructor; an instance made from a stream has no
        // keyAndCert, and an empty chain fails at certChain[0].
        PrivateKey pk = keyAndCert.getPrivateKey();
        X509Certificate[] certChain = keyAndCert.getCertificateChain();
        // build the attribute sections first
        // local key id section
        ASN1 localKeyId = new ASN1(ASN1.TYPE_SET, new Vector(1));
        // An 8 byte random local key id links the key bag to the first certificate bag, which
        // carries the same attribute set.
        byte[] id = new byte[8];
        SecureRandom.getDefault().nextBytes(id);
        localKeyId.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, id));
        ASN1 localKeyIdAttr = ASN1.makeSequence(2);
        localKeyIdAttr.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, LOCAL_KEY_ID_OID));
        localKeyIdAttr.addElement(localKeyId);
        // friendly name section
        ASN1 friendlyNameValues = new ASN1(ASN1.TYPE_SET, new Vector(1));
        // construct the alias from the CN in the cert.
        friendlyNameValues.addElement(new ASN1(ASN1.TYPE_BMP_STRING, getCertificateAlias(certChain[0])));
        ASN1 friendlyName = ASN1.makeSequence(2);
        friendlyName.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, FRIENDLY_NAME_OID));
        friendlyName.addElement(friendlyNameValues);
        // the combined attr section 
        ASN1 attr = new ASN1(ASN1.TYPE_SET, new Vector(2));
        attr.addElement(friendlyName);
        attr.addElement(localKeyIdAttr);
        // first the contents
        // create the key bag first
        ASN1 safeContents = ASN1.makeSequence(certChain.length + 1);
        ASN1 encPk = EncryptedPrivateKey.encrypt(pk, password, algorithm,
                overrideIterations);
        ASN1 keyBag = ASN1.makeSequence(3);
        keyBag.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, SHROUDED_KEY_BAG_OID));
        // CS0 builds the [0] EXPLICIT context tag used for bag content.
        keyBag.addElement(new ASN1(ASN1.CS0, encPk));
        keyBag.addElement(attr);
        safeContents.addElement(keyBag);
        // now all the certs
        for (int i = 0; i < certChain.length; ++i) {
            ASN1 certInfo = ASN1.makeSequence(2);
            certInfo.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, X509_CERT_TYPE_OID));
            ASN1 encodedCert = new ASN1(ASN1.TYPE_OCTET_STRING, certChain[i]
                    .getEncoded());
            ASN1 certTag = new ASN1(ASN1.CS0, encodedCert);
            certInfo.addElement(certTag);
            ASN1 bag = ASN1.makeSequence(3);
            bag.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, CERT_BAG_OID));
            bag.addElement(new ASN1(ASN1.CS0, certInfo));
            // Only the end-entity certificate at index 0 gets the friendly name and local key id,
            // matching the key bag.
            if (i == 0) {
                bag.addElement(attr);
            }
            safeContents.addElement(bag);
        }
        // this is the decrypted data
        byte[] data = safeContents.getEncoded();
        // encrypt the data
        PBE pbe = PBE.getInstance(algorithm);
        // A null salt makes the PBE choose its own; the chosen salt and iteration count are then
        // read back for the algorithm parameters.
        Cipher cipher = pbe.getCipher(Cipher.ENCRYPT_MODE, password, null,
                overrideIterations, null);
        byte[] encData = cipher.doFinal(data);
        // first the encryptionAlgorithm
        ASN1 algorithmParams = ASN1.makeSequence(2);
        algorithmParams.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, pbe.getSalt()));
        algorithmParams.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger
                .valueOf(pbe.getIterationCount())));
        ASN1 encryptedContentInfo = ASN1.makeSequence(3);
        encryptedContentInfo.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, DATA_OID));
        encryptedContentInfo.addElement(ASN1.makeAlgorithmId(algorithm,
                algorithmParams));
        encryptedContentInfo.addElement(new ASN1(ASN1.CS0,
                new ASN1(ASN1.TYPE_OCTET_STRING, encData, true)));
        ASN1 encryptedDataBody = ASN1.makeSequence(2);
        encryptedDataBody.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger
                .ZERO));
        encryptedDataBody.addElement(encryptedContentInfo);
        // the encrypted data content info
        ASN1 encryptedDataInfo = ASN1.makeSequence(2);
        encryptedDataInfo.addElement(new ASN1(ASN1.TYPE_OBJECT_ID,
                ENCRYPTED_DATA_OID));
        encryptedDataInfo.addElement(new ASN1(ASN1.CS0,
                encryptedDataBody));
        // now the outer PKCS#7 definition
        ASN1 authSafe = ASN1.makeSequence(1);
        authSafe.addElement(encryptedDataInfo);
        // encryptedData is updated so a later verify on this instance checks the MAC computed
        // below over the same bytes.
        encryptedData = authSafe.getEncoded();
        // the ContentInfo from the spec
        ASN1 contentInfo = ASN1.makeSequence(2);
        contentInfo.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, DATA_OID));
        // the content - data
        ASN1 content = new ASN1(ASN1.TYPE_OCTET_STRING, encryptedData);
        contentInfo.addElement(new ASN1(ASN1.CS0, content));
        // the mac now - over the encrypted data
        String macAlgorithm = ASN1.OID_SHA;
        pbe = PBE.getInstance(macAlgorithm);
        Mac mac = pbe.getMac(password, null, overrideIterations, null);
        mac.update(encryptedData);
        byte[] computedMac = mac.doFinal();
        ASN1 digestInfo = ASN1.makeSequence(2);
        digestInfo.addElement(ASN1.makeAlgorithmId(macAlgorithm, null));
        digestInfo.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, computedMac));
        macData = ASN1.makeSequence(3);
        macData.addElement(digestInfo);
        macData.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, pbe.getSalt()));
        macData.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger.valueOf(pbe
                .getIterationCount())));
        // ensemble
        ASN1 pfx = ASN1.makeSequence(3);
        pfx.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger.valueOf(3)));
        pfx.addElement(contentInfo);
        pfx.addElement(macData);
        return pfx.getEncoded();
    }

    /**
     * Encrypt a keystore with the current data using the default algorithm. 
     * 
     * @param password
     *            the password to be used.
     * @return the encrypted data stream.
     * @throws CryptoException
     */
    public byte[] encrypt(char[] password) throws CryptoException {
        // An iteration count of 0 leaves the choice of iterations to the PBE implementation.
        return encrypt(password, null, 0);
    }

    /**
     * Decrypt the key store.
     * 
     * @param password the password to be used.
     * @return an instance of KeyAndCert containing the private key and
     *         certificate chain.
     * @throws CryptoException
     *             thrown on any errors, like wrong password, etc.
     */
    public KeyAndCert decrypt(char[] password) throws CryptoException {
        try {
            // The password is held only for the duration of this call; the finally block clears it
            // together with the partial key and certificate list.
            this.password = password;
            certificates = new Vector();
            privateKey = null;
            //decrypt the actual data first
            ASN1 rawContentInfos = new ASN1(encryptedData);
            for (Enumeration e = rawContentInfos.gvVector().elements(); e
                    .hasMoreElements();) {
                ASN1 contentInfo = (ASN1) e.nextElement();
                String contentOid = contentInfo.getElementAt(0).gvString();
                ASN1 contents = contentInfo.getElementAt(1).gvASN1();
                if (contentOid.equals(DATA_OID)) { // the plain contents
                    readPlainContents(contents);
                } else if (contentOid.equals(ENCRYPTED_DATA_OID)) { // encrypted data
                    readEncryptedContents(contents);
                } else {
                    // Any ContentInfo other than plain or encrypted data aborts the whole parse.
                    throw new IOException("Unsupported PKCS#7 type: "
                            + contentOid);
                }
            }
            // A store is only accepted if it yields both a private key and at least one
            // certificate.
            if (privateKey == null || certificates.size() == 0) {
                throw new CryptoException("No private key or certificate found!");
            }
            // should be set at this point if we have a chain
            PublicKey lastKey = privateKey.getPublicKey();
            // create the KeyAndCert object now
            X509Certificate[] certs = null;
            try {
                certs = X509Certificate.arrangeCertificateChain(lastKey,
                        certificates);
            } catch (CryptoException ce) {
                // If the chain cannot be ordered from the key's public key, the certificates are
                // returned in the order they were read.
                certs = new X509Certificate[certificates.size()];
                certificates.copyInto(certs);
            }
            keyAndCert = new KeyAndCert(certs, privateKey);
            return keyAndCert;
        } catch (IOException ie) {
            // Parsing problems are reported as CryptoException so callers only handle one
            // exception type.
            throw new CryptoException("Parsing error: " + ie.toString());
        } finally {
            this.password = null;
            privateKey = null;
            certificates = null;
        }
    }

    /**
     * Verify the PKCS#12 structure. This requires knowledge of the password.
     * 
     * @param password
     *            the password of the structure which was used to create the MAC
     *            stream.
     * @return true if the MAC verifies, false otherwise.
     */
    public boolean verify(char[] password) {
        if (macData == null) {
            return false;
        }
        try {
            // the digest info
            ASN1 digestInfo = macData.getElementAt(0);
            byte[] macSalt = macData.getElementAt(1).gvByteArray();
            // The iterations field defaults to 1 when absent, as MacData specifies.
            int iterations = (macData.getSize() > 2) ? macData.getElementAt(2)
                    .gvInt() : 1;
            String digestAlg = digestInfo.getElementAt(0).gvAlgorithm();
            byte[] digest = digestInfo.getElementAt(1).gvByteArray();
            PBE pbe = PBE.getInstance(digestAlg);
            Mac mac = pbe.getMac(password, macSalt, iterations, null);
            mac.update(encryptedData);
            byte[] calcMac = mac.doFinal();
            // Any parse or crypto failure yields false, so a missing MAC, a wrong password and a
            // damaged structure all look the same to the caller.
            return CryptoUtils.equalsBlock(digest, calcMac);
        } catch (Exception ce) {
            return false;
        }
    }

    /**
     * Create the object from a given key store stream.
     * 
     * @param keyStoreIn
     *            the stream to read the structure from.
     */
    public PKCS12(InputStream keyStoreIn) throws IOException {
        // read the object and parse it
        ASN1 pfx = new ASN1(keyStoreIn, 0, false);
        // Only the outer structure is checked here; the password is needed later for decrypt or
        // verify.
        parseStructure(pfx);
    }

    /**
     * Create the key store for the key and the certificate chain provided in
     * the KeyAndCert object. The encrypt method can be called to create a
     * stream.
     * 
     * @param keyAndCert
     *            the KeyAndCert object containing the private key and
     *            certificate chain to store.
     */
    public PKCS12(KeyAndCert keyAndCert) {
        // Nothing is validated here; encrypt reads the key and chain from this object when called.
        this.keyAndCert = keyAndCert;
    }
}
