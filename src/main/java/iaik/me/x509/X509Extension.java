package iaik.me.x509;

import iaik.me.asn1.ASN1;
import iaik.me.utils.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * <p>
 * Title: Extension
 * </p>
 *
 * <p>
 * Description: This class represents a X.509 V3 extension. In X.509 V3
 * extensions are used to encode extended information in a X.509 certificate or
 * CRL. An extension contains an object identifier (OID), along with some data
 * for this object. If the extensions is tagged as "critical", then an
 * application "must" process the extension.
 * </p>
 */
public class X509Extension {

    // @invariant values != null

    // Maps slots which can contain diffrent types of
    // values along with their element types.
    // One entry per kind of extension; the character at position i is the
    // slot in the value array used for parameter i (blank = not available).

    private static final String SLOT_TABLE[] = {
            /* "Unknown extension / Encoding" */"0",
            /* "Invalid extension / Original Object Identifier" */"10",
            /* "Basic Constraints" */"  01",
            /* "Key Usage" */"    0",
            /* "Extended Key Usage" */"     0",
            /* "Subject Alternate Names" */"      012",
            /* "Issuer Alternate Names" */"      012",
            /* "Subject Key Identifier" */"         0",
            /* "Authority Key Identifier" */"         0",
            /* "Netscape Extension / Netscape Certificate Type" */"          0",
            /* "Netscape Extension / Netscape Comment" */"           0",
            /* "Netscape Extension / Netscape SSL Server Name" */"            0" };

    /**
     * This is set in the NetscapeExtension. Indicates whether the certificate
     * may be used as an object signing CA
     */
    public static final int NSTYPE_OBJECT_SIGNING_CA = 0x0100;

    /**
     * This is set in the NetscapeExtension. Indicates whether the certificate
     * may be used as an S/MIME CA.
     */
    public static final int NSTYPE_SMIME_CA = 0x0200;

    /**
     * Indicates whether the certificate may be used as an SSL CA.
     */
    public static final int NSTYPE_SSL_CA = 0x0400;

    /**
     * Indicates whether the certificate may be used for object signing.
     */
    public static final int NSTYPE_OBJECT_SIGNING = 0x1000;

    /**
     * Indicates whether the certificate may be used to protect email.
     */
    public static final int NSTYPE_SMIME = 0x02000;

    /**
     * Indicates whether the certificate may be used for a TLS server.
     */
    public static final int NSTYPE_SSL_SERVER = 0x4000;

    /**
     * Indicates whether the certificate may be used for a TLS client.
     */
    public static final int NSTYPE_SSL_CLIENT = 0x8000;

    /**
     * Indicates whether the key agreement key may only be used for
     * deciphering.
     */
    public static final int KU_DECIPHER_ONLY = 1 << 7;

    /**
     * Indicates whether the key agreement key may only be used for
     * enciphering.
     */
    public static final int KU_ENCIPHER_ONLY = 1 << 8;

    /**
     * Indicates whether the key may be used to verify certificate revocation
     * list signatures. Only valid for CA keys.
     */
    public static final int KU_CRL_SIGN = 1 << 9;

    /**
     * Indicates whether the key may be used to verify a certificate signature.
     * Only valid for CA keys.
     */
    public static final int KU_KEY_CERT_SIGN = 1 << 10;

    /**
     * Indicates whether the <i>agreementKey </i> may be
     * used for key agreement..
     */
    public static final int KU_KEY_AGREEMENT = 1 << 11;

    /**
     * Indicates whether the <i>encipherementKey </i> may
     * be used for data encipherement.
     */
    public static final int KU_DATA_ENCIPHERMENT = 1 << 12;

    /**
     * Indicates whether the <i>encipherementKey </i> may
     * be used for key encipherement.
     */
    public static final int KU_KEY_ENCIPHERMENT = 1 << 13;

    /**
     * Indicates whether the <i>non-repudiationKey </i> may
     * be used for digital signing.
     */
    public static final int KU_NON_REPUDIATION = 1 << 14;

    /**
     * Indicates whether the <i>digitalSignatureKey </i>
     * may be used for digital signing.
     */
    public static final int KU_DIGITAL_SIGNATURE = 1 << 15;

    /**
     * This field corresponds to X.509 V3 Netscape extension:
     * "Netscape Server Name" This field holds the name of the site.
     */
    public static final int X_NS_SERVER_NAME = 12;

    /**
     * This field corresponds to one of X.509 V3 extensions: Netscape Comment.
     * It is a general-purpose comment: no rendering maybe assumed.
     */
    public static final int X_NS_COMMENT = 11;

    /**
     * This field corresponds to one of X.509 V3 extensions: Netscape
     * Certificate Type. It is used to tag this certificate as needed for use
     * with SSL or S/MIME.
     */
    public static final int X_NS_CERT_TYPE = 10;

    /**
     * This field corresponds to X.509 V3 extensions: Subject Key Identifier
     * and Authority Key Identifier. This field holds the key identifier.
     */
    public static final int X_KEY_ID = 9;

    /**
     * This field corresponds to one of X.509 V3 extensions: subject alt name /
     * URI.
     */
    public static final int X_ALT_NAME_URI = 8;

    /**
     * This field corresponds to one of X.509 V3 extensions: subject alt name /
     * DNS name.
     */
    public static final int X_ALT_NAME_DNS = 7;

    /**
     * This field corresponds to one of X.509 V3 extensions: subject alt name /
     * email address.
     */
    public static final int X_ALT_NAME_EMAIL = 6;

    /**
     * This field corresponds to one of X.509 V3 extensions: extended key usage.
     */
    public static final int X_EXT_KEY_USAGE = 5;

    /**
     * This field corresponds to one of X.509 V3 extensions: key usage.
     */
    public static final int X_KEY_USAGE = 4;

    /**
     * This field corresponds to V3 extensions with "basic constraints": path
     * length field.
     */
    public static final int X_BC_LENGTH = 3;

    /**
     * This field corresponds to V3 extensions with "basic constraints": "is CA"
     * field.
     */
    public static final int X_BC_IS_CA = 2;

    /**
     * This field is only used if the extension was not recognized and the
     * OID_ERROR is used instead. It is used store the original OID.
     */
    public static final int X_ORIGINAL_OID = 1;

    /**
     * This field corresponds to the DER encoded content of some extension, it
     * is only used if the extension was not recognized.
     */
    public static final int X_ENCODING = 0;

    /**
     * Object ID in extended key usage: Time stamping.
     */
    public static final String OID_EKU_TIME_STAMPING = "1.3.6.1.5.5.7.3.8";

    /**
     * Object ID in extended key usage: Email-Protection.
     */
    public static final String OID_EKU_EMAIL_PROTECTION = "1.3.6.1.5.5.7.3.4";

    /**
     * Object ID in extended key usage: Code signing (MS Authenticode).
     */
    public static final String OID_EKU_CODE_SIGNING = "1.3.6.1.5.5.7.3.3";

    /**
     * Object ID in extended key usage: Client auth (TLS).
     */
    public static final String OID_EKU_CLIENT_AUTH = "1.3.6.1.5.5.7.3.2";

    /**
     * Object ID in extended key usage: Server auth (TLS).
     */
    public static final String OID_EKU_SERVER_AUTH = "1.3.6.1.5.5.7.3.1";

    /**
     * Object ID for policy constraints.
     */
    private static final String OID_POLICY_CONSTRAINTS = "2.5.29.36";

    /**
     * Object ID for CRL distribution points.
     */
    private static final String OID_CRL_DISTRIBUTION_POINTS = "2.5.29.31";

    /**
     * Object ID for Netscape SSL server name.
     */
    public static final String OID_NETSCAPE_SSL_SERVER_NAME = "2.16.840.1.113730.1.12";

    /**
     * Object ID for Netscape comment.
     */
    public static final String OID_NETSCAPE_COMMENT = "2.16.840.1.113730.1.13";

    /**
     * Object ID for Netscape certificate type.
     */
    public static final String OID_NETSCAPE_CERT_TYPE = "2.16.840.1.113730.1.1";

    /**
     * Object ID for Qualified Certificates Statements.
     */
    public static final String OID_QCSTATEMENTS = "1.3.6.1.5.5.7.1.3";

    /**
     * Object ID for certificate policies.
     */
    public static final String OID_CERTIFICATE_POLICIES = "2.5.29.32";

    /**
     * Object ID for authority key identifier.
     */
    public static final String OID_AUTHORITY_KEY_IDENTIFIER = "2.5.29.35";

    /**
     * Object ID for subject key identifier.
     */
    public static final String OID_SUBJECT_KEY_IDENTIFIER = "2.5.29.14";

    /**
     * Object ID for issuer alternate name.
     */
    public static final String OID_ISSUER_ALT_NAME = "2.5.29.18";

    /**
     * Object ID for subject alternate name.
     */
    public static final String OID_SUBJECT_ALT_NAME = "2.5.29.17";

    /**
     * Object ID for extended key usage.
     */
    public static final String OID_EXTENDED_KEY_USAGE = "2.5.29.37";

    /**
     * Object ID for normal key usage.
     */
    public static final String OID_KEY_USAGE = "2.5.29.15";

    /**
     * Object ID for basic constraints.
     */
    public static final String OID_BASIC_CONSTRAINTS = "2.5.29.19";

    /**
     * This OID is used to indicate that the extension is unsupported or
     * invalid.
     */
    public static final String OID_ERROR = "0.0.0";

    /**
     * Register some common OIDs.
     */
    static {
        // These entries are the names that toString and appendValue look up for OIDs. OID_ERROR is
        // registered too, so a failed extension still prints a readable name.
        ASN1.register(OID_ERROR, "Pseudo OID for invalid extensions");
        ASN1.register(OID_BASIC_CONSTRAINTS, "X.509v3 basic constraints");
        ASN1.register(OID_KEY_USAGE, "X.509v3 key usage");
        ASN1.register(OID_EXTENDED_KEY_USAGE, "X.509v3 extended key usage");
        ASN1.register(OID_SUBJECT_ALT_NAME, "X.509v3 subject alternate name");
        ASN1.register(OID_ISSUER_ALT_NAME, "X.509v3 issueralternate name");
        ASN1.register(OID_SUBJECT_KEY_IDENTIFIER,
                "X.509v3 subject key identifier");
        ASN1.register(OID_AUTHORITY_KEY_IDENTIFIER,
                "X.509v3 authority key identifier");
        ASN1.register(OID_NETSCAPE_CERT_TYPE, "X.509v3 Netscape certificate type");
        ASN1.register(OID_NETSCAPE_COMMENT, "X.509v3 Netscape comment");
        ASN1.register(OID_NETSCAPE_SSL_SERVER_NAME,
                "X.509v3 Netscape SSL server name");
        ASN1.register(OID_CERTIFICATE_POLICIES, "X.509v3 certificate policies");
        ASN1.register(OID_CRL_DISTRIBUTION_POINTS,
                "X.509v3 CRL distribution points");
        ASN1.register(OID_POLICY_CONSTRAINTS, "X.509v3 policy constraints");
        ASN1.register(OID_EKU_SERVER_AUTH, "ext. key usage: server authentication");
        ASN1.register(OID_EKU_CLIENT_AUTH, "ext. key usage: client authentication");
        ASN1.register(OID_EKU_CODE_SIGNING, "ext. key usage: code signing");
        ASN1.register(OID_EKU_EMAIL_PROTECTION, "ext. key usage: email protection");
        ASN1.register(OID_EKU_TIME_STAMPING, "ext. key usage: time stamping");
        ASN1.register(OID_QCSTATEMENTS, "X.509v3 QCStatements");
    }

    private Object[] values;

    private String objectId;

    // Index into SLOT_TABLE
    private int kind;

    private boolean critical;

    /**
     * Picks the row of SLOT_TABLE for this OID and sizes values to match. It must run after
     * objectId is set and before any setValue, and it runs again once objectId changes to
     * OID_ERROR so the array fits the new row.
     */
    private void initSlots() {
        // Determine the kind of extension from the OID
        if (objectId.equals(OID_BASIC_CONSTRAINTS)) {
            kind = 2;
        } else if (objectId.equals(OID_KEY_USAGE)) {
            kind = 3;
        } else if (objectId.equals(OID_EXTENDED_KEY_USAGE)) {
            kind = 4;
        } else if (objectId.equals(OID_SUBJECT_ALT_NAME)) {
            kind = 5;
        } else if (objectId.equals(OID_ISSUER_ALT_NAME)) {
            kind = 6;
        } else if (objectId.equals(OID_SUBJECT_KEY_IDENTIFIER)) {
            kind = 7;
        } else if (objectId.equals(OID_AUTHORITY_KEY_IDENTIFIER)) {
            kind = 8;
        } else if (objectId.equals(OID_NETSCAPE_CERT_TYPE)) {
            kind = 9;
        } else if (objectId.equals(OID_NETSCAPE_COMMENT)) {
            kind = 10;
        } else if (objectId.equals(OID_NETSCAPE_SSL_SERVER_NAME)) {
            kind = 11;
        } else if (objectId.equals(OID_ERROR)) {
            kind = 1;
        } else {
            kind = 0;
        }
        // Compute the number of slots
        String slots = SLOT_TABLE[kind];
        // Contrary to the extension enums these slots do not start by zero.
        // What comes first are the values, which can take varying places
        // in the array. Here we determine how big this array has to be.
        int maxSlot = 0;
        for (int i = 0; i < slots.length(); i++) {
            // A blank in the table gives ' ' - '0' = -16, so unused parameters never raise
            // maxSlot. For example, the row "      012" gives maxSlot 2 and an array of 3.
            int slot = slots.charAt(i) - '0';
            if (slot > maxSlot) {
                maxSlot = slot;
            }
        }
        // The array is sized by the highest slot, not the row length. Basic Constraints ("  01")
        // needs only 2 entries even though its parameters are 2 and 3.
        values = new Object[maxSlot + 1];
    }

    /**
     * Maps a public parameter index (X_*) to its position in values through this kind's row. It
     * throws IndexOutOfBoundsException when the index is past the row or is blank in it.
     */
    private int slotIndex(int idx) {
        String slots = SLOT_TABLE[kind];
        if (idx < 0 || idx >= slots.length()) {
            throw new IndexOutOfBoundsException("Invalid parameter " + idx
                    + " for extension " + objectId);
        }

        // A blank maps to -16 and fails the range check below, so asking for a parameter that this
        // kind does not carry throws rather than reading an unrelated slot.
        int slot = slots.charAt(idx) - '0';
        if (slot < 0 || slot >= values.length) {
            throw new IndexOutOfBoundsException("Invalid parameter " + idx
                    + " for extension " + objectId);
        }

        return slot;
    }

    private void setValue(int idx, Object value) {
        values[slotIndex(idx)] = value;
    }

    /**
     * Gets the value at the specified index. The index has to be taken from one
     * of the previously defined indices.
     *
     * @param idx
     *            the desired index.
     * @see iaik.me.x509.X509Extension
     * @return the value
     */
    public Object getValue(int idx) {
        return values[slotIndex(idx)];
    }

    /**
     * Get the value at the specified index. The index has to be taken from one
     * of the previously defined indices. The value has to a <code>String</code>.
     *
     * @param idx
     *            the desired index.
     * @see iaik.me.x509.X509Extension
     * @return the value
     */
    public String getString(int idx) {
        // The cast throws ClassCastException when the slot holds another type, and returns null
        // when the slot is unset.
        return (String) getValue(idx);
    }

    /**
     * Get the object identifier of this extension.
     *
     * @return the object identifier.
     */
    public String getObjectID() {
        return objectId;
    }

    /**
     * Get the value at the specified index. The index has to be taken from one
     * of the previously defined indices. The value has to a <code>
     * int</code>.
     *
     * @param idx
     *            the desired index.
     * @return the value
     * @see iaik.me.x509.X509Extension
     */
    public int getInteger(int idx) {
        // Throws NullPointerException when the slot was never set, for example a key usage
        // parameter on an extension that failed to decode.
        return ((Integer) getValue(idx)).intValue();
    }

    /**
     * Get the value at the specified index. The index has to be taken from one
     * of the previously defined indices. The value has to a <code>boolean
     * </code>.
     *
     * @param idx the desired index.
     * @see iaik.me.x509.X509Extension
     * @return the value
     */
    public boolean getBoolean(int idx) {
        // Throws NullPointerException when the slot was never set. X_BC_IS_CA is always set for
        // Basic Constraints that decode successfully.
        return ((Boolean) getValue(idx)).booleanValue();
    }

    /**
     * Get the value at the specified index. The index has to be taken from one
     * of the previously defined indices. The value has to a <code>byte[]
     * </code>.
     *
     * @param idx
     *            the desired index.
     * @see iaik.me.x509.X509Extension
     * @return the value
     */
    public byte[] getByteArray(int idx) {
        return (byte[]) getValue(idx);
    }

    /**
     * Get the value at the specified index. The index has to be taken from one
     * of the previously defined indices. The value has to a <code>
     * java.util.Enumeration</code>.
     *
     * @param idx the desired index.
     * @see iaik.me.x509.X509Extension
     * @return the value
     */
    public Enumeration getEnumeration(int idx) {
        // Throws NullPointerException when the slot was never set. Only X_EXT_KEY_USAGE stores a
        // Vector.
        return ((Vector) getValue(idx)).elements();
    }

    private void parseValue(byte[] value) throws IOException {
        int param;

        switch (kind) {
        default:
            // For unrecognised OIDs the raw extension value is kept under X_ENCODING (slot 0) so
            // callers can still decode it themselves.
            setValue(X_ENCODING, value);
            break;
        case 2:
            // Basic Constraints is CA
            boolean isCA = false;
            int constraints = -1;
            ASN1 seq = new ASN1(value);
            switch (seq.getSize()) {
            // Case 2 falls through to case 1 on purpose, so that a two-element sequence reads both
            // the path length and the CA flag. An empty sequence leaves isCA false and the length
            // at -1, meaning no limit was given.
            case 2:
                constraints = seq.getElementAt(1).gvInt();
            case 1:
                isCA = seq.getElementAt(0).gvBoolean();
                break;
            default:
                break;
            }
            // Write out the tags
            setValue(X_BC_IS_CA, isCA ? new Boolean(true) : new Boolean(false));
            // The value -1 is stored when the sequence carries no path length.
            setValue(X_BC_LENGTH, new Integer(constraints));
            break;
        case 3:
            // Key Usage: a Bit String whose flags indicate the
            // allowed uses; only the first two bytes are used
            byte[] bitString = new ASN1(value).gvByteArray();
            int usage = 0;
            if (bitString.length >= 1) {
                // The first content byte goes to bits 15..8 and the second to bits 7..0, which is
                // how the KU_* and NSTYPE_* masks are laid out. For example, a first byte of 0x06
                // gives 0x0600, which is KU_KEY_CERT_SIGN | KU_CRL_SIGN. Bytes past the second are
                // ignored. An empty string yields 0.
                usage = (bitString[0] & 0xff) << 8;
                if (bitString.length >= 2) {
                    usage |= bitString[1] & 0xff;
                }
            }
            setValue(X_KEY_USAGE, new Integer(usage));
            break;
        case 4:
            // Extended Key Usage: a sequence of Object Identifiers
            ASN1 usages = new ASN1(value);
            Vector oids = new Vector();
            // Each element is an OID, stored as its dotted string, for example
            // OID_EKU_SERVER_AUTH.
            Enumeration elements = usages.gvVector().elements();
            while (elements.hasMoreElements()) {
                oids.addElement(((ASN1) elements.nextElement()).gvString());
            }
            setValue(X_EXT_KEY_USAGE, oids);
            break;
        // This is means alt name either of e-mail / dns / uri
        case 5:
        case 6:
            // Subject / Issuer Alternative Name, may be e-mail, dns
            // or uri. Dispatch according to the element type.
            seq = new ASN1(value, 0, true);
            elements = seq.gvVector().elements();
            while (elements.hasMoreElements()) {
                ASN1 element = ((ASN1) elements.nextElement());
                int elementType = element.getTypeOnly();
                switch (elementType) {
                // GeneralName choices 1, 2 and 6 are rfc822Name, dNSName and
                // uniformResourceIdentifier. Any other choice, such as a directory name, is
                // skipped silently.
                case 1:
                case 2:
                case 6:
                    // rfc822Name, dNSName or URI: read as an IA5String
                    element.setImplicitTag(ASN1.TYPE_IA5_STRING);
                    String name = element.gvASN1().gvString();
                    // Finished; set it and continue
                    if (elementType == 1) {
                        // For alt names the parameters 6, 7 and 8 map to slots 0, 1 and 2. A later
                        // name of the same type overwrites an earlier one, so only the last email,
                        // DNS name or URI is kept.
                        param = X_ALT_NAME_EMAIL;
                    } else if (elementType == 2) {
                        param = X_ALT_NAME_DNS;
                    } else {
                        param = X_ALT_NAME_URI;
                    }
                    setValue(param, name);
                    break;
                default:
                    break;
                }
            }
            break;
        case 7:
            // Key Identifier, i.e. an octet string
            ASN1 oct = new ASN1(value);
            setValue(X_KEY_ID, oct.gvByteArray());
            break;
        case 8:
            // Authority Key Identifier: take the first context specific
            // element, which holds the key identifier octet string
            seq = new ASN1(value, 0, true);
            elements = seq.gvVector().elements();
            while (elements.hasMoreElements()) {
                ASN1 element = (ASN1) elements.nextElement();
                // Only the first [0] element is decoded, then the loop stops. If no element
                // matches, X_KEY_ID stays null.
                if (element.getType() == ASN1.CS0) {
                    element.setImplicitTag(ASN1.TYPE_OCTET_STRING);
                    setValue(X_KEY_ID, element.gvASN1().gvByteArray());
                    break;
                }
            }
            break;
        case 9:
            // Netscape Certificate Type - a bitstring of flags
            value = new ASN1(value).gvByteArray();
            usage = 0;
            if (value.length >= 1) {
                // Same packing as key usage: a first byte of 0xC0 gives 0xC000, which is
                // NSTYPE_SSL_CLIENT | NSTYPE_SSL_SERVER.
                usage = (value[0] & 0xff) << 8;
                if (value.length >= 2) {
                    usage |= value[1] & 0xff;
                }
            }
            setValue(X_NS_CERT_TYPE, new Integer(usage));
            break;
        case 10:
        case 11:
            // Netscape Cert Comment / Server Name - an IA5String
            String comment = new ASN1(value).gvString();
            // Comment (kind 10) uses parameter 11 and server name (kind 11) uses parameter 12, and
            // both rows map to slot 0.
            param = kind == 10 ? X_NS_COMMENT : X_NS_SERVER_NAME;
            setValue(param, comment);
            break;
        }
    }

    /**
     * Gets a string representation of this extension.
     *
     * @return a string representation of this extension.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        // First the legend
        result.append("Extension " + ASN1.getName(objectId) + " (" + objectId
                + ")" + ((critical) ? " CRITICAL" : " non critical") + ":\r\n");
        // Walks slots in array order, not parameter order. Slots that were never set, such as a
        // missing alt name type, are printed as "null" by StringBuffer.append.
        for (int i = 0; i < values.length; i++) {
            Object element = values[i];
            if (element instanceof byte[]) {
                // Byte arrays, for example key identifiers and unknown encodings, are shown
                // through Util.toString rather than the default array text.
                result.append(Util.toString((byte[]) element) + "\r\n");
            } else if (element instanceof Vector) {
                // Vectors, for example extended key usage OIDs, are printed one element per line.
                Enumeration elems = ((Vector) element).elements();
                while (elems.hasMoreElements()) {
                    appendValue(result, elems.nextElement());
                    result.append("\r\n");
                }
            } else {
                appendValue(result, element);
                result.append("\r\n");
            }
        }
        return result.toString();
    }

    /**
     * Returns a boolean indicating whether this extension is or should be
     * treated as critical.
     *
     * @return true if this extension is or should be treated as critical,
     *         false if not.
     */
    public boolean isCritical() {
        return critical;
    }

    private static void appendValue(StringBuffer out, Object value) {
        // Strings that parse as OIDs are shown as "name (oid)". This is what lets extended key
        // usage entries print with their registered names.
        if (value instanceof String && ASN1.isObjectId((String) value)) {
            // This is an object ID - append the name first
            out.append(ASN1.getName((String) value));
            out.append(" (");
            out.append(value);
            out.append(")");
        } else {
            // Append the value as is.
            out.append(value);
        }
    }

    /**
     * Creates an X509Extension from the given ASN1 object.
     *
     * @param extension
     *            the ASN1 object containing an X509V3 extension.
     * @throws IOException
     *             if an error occurs while decoding the ASN1 object.
     */
    public X509Extension(ASN1 extension) throws IOException {
        // Should be a sequence containing 2-3 elements, in order,
        // an object ID, boolean "isCritical" (defaults to false)
        // and an octet string
        String objectId = extension.getElementAt(0).gvString();
        this.objectId = objectId;
        boolean critical = false;
        byte[] encoding;
        if (extension.getElementAt(1).getType() == ASN1.TYPE_BOOLEAN) {
            critical = extension.getElementAt(1).gvBoolean();
            encoding = extension.getElementAt(2).gvByteArray();
        } else {
            encoding = extension.getElementAt(1).gvByteArray();
        }
        this.critical = critical;
        // Create the storage needed to decode the values.
        initSlots();
        try {
            // Any IOException from decoding turns this into an OID_ERROR extension instead of
            // failing the whole certificate. Exceptions that are not IOException still propagate.
            parseValue(encoding);
        } catch (IOException e) {
            // Due to some unparseable DER we could no decode the value
            // - in this case we mark it as an unknown extension
            this.objectId = OID_ERROR;
            // Again create the storage.
            initSlots();
            // This uses the local objectId, which still holds the OID that was read. this.objectId
            // has already been replaced by OID_ERROR. In row "10", X_ORIGINAL_OID goes to slot 1
            // and X_ENCODING to slot 0.
            setValue(X_ORIGINAL_OID, objectId);
            setValue(X_ENCODING, encoding);
        }
    }
}
