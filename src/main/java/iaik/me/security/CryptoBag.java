package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.Util;

import java.io.IOException;

/**
 *
 * 
 * This class stores instances of bytes and other components of
 * public and secret keys for all kind of ciphers and algorithms.
 *
 *
 */
public class CryptoBag {
	private static final Class publicKeyClass;

	private static final Class privateKeyClass;
	static {
		publicKeyClass = Util.loadClass("iaik.me.security.PublicKey");
		privateKeyClass = Util.loadClass("iaik.me.security.PrivateKey");
	}

	private int type;

	private Object[] elements;

	// layout of the different types, indexed by type: the character at
	// position V_* gives the slot of that component in the element array
	// ('A' or 'a' is slot 0, 'B' or 'b' slot 1, ...); spaces mark
	// components not available for the type
	private static final String[] elementLayouts = { "", "A", " a", "  ab",
			"  abCDEFGH", "           ab", "          A b", "             abc",
			"                 ab", "                A b",
			"                   ab", "                     ab" };

	private static final int indexBias = -33;

	public static final int V_KEY_PRIVATE = 22;

	public static final int V_KEY_PUBLIC = 21;

	/**
	 * the generator for the cyclic group
	 */
	public static final int V_DH_G = 20;

	/**
	 * the prime modulus (p)
	 */
	public static final int V_DH_P = 19;

	/**
	 * public DH group parameters
	 */
	public static final int V_DH_PARAMS = 18;

	/**
	 * the public DH key
	 */
	public static final int V_DH_Y = 17;

	/**
	 * the private DH key
	 */
	public static final int V_DH_X = 16;

	/**
	 * the generator for the cyclic group
	 */
	public static final int V_DSA_G = 15;

	/**
	 * the prime order of the cyclic group (q)
	 */
	public static final int V_DSA_Q = 14;

	/**
	 * the prime modulus (p)
	 */
	public static final int V_DSA_P = 13;

	/**
	 * public DSA group parameters
	 */
	public static final int V_DSA_PARAMS = 12;

	/**
	 * the public DSA key
	 */
	public static final int V_DSA_Y = 11;
	/**
	 * the private DSA key
	 */
	public static final int V_DSA_X = 10;
	/**
	 * the inverse of q mod p;
	 */
	public static final int V_RSA_CRT_C = 9;
	/**
	 * the exponent of the second prime factor
	 */
	public static final int V_RSA_CRT_EQ = 8;
	/**
	 * the exponent of the first prime factor
	 */
	public static final int V_RSA_CRT_EP = 7;
	public static final int V_RSA_CRT_Q = 6;
	public static final int V_RSA_CRT_P = 5;
	public static final int V_RSA_D = 4;
	public static final int V_RSA_E = 3;
	public static final int V_RSA_N = 2;
	public static final int V_IV = 1;
	public static final int V_KEY = 0;

	private static final int TYPE_MAX = 11;

	private static final int TYPE_MIN = 1;

	public static final int TYPE_KEYPAIR = 11;

	public static final int TYPE_DH_PARAMS = 10;

	public static final int TYPE_DH_PRIVATE = 9;

	public static final int TYPE_DH_PUBLIC = 8;

	public static final int TYPE_DSA_PARAMS = 7;

	public static final int TYPE_DSA_PRIVATE = 6;

	public static final int TYPE_DSA_PUBLIC = 5;

	public static final int TYPE_RSA_PRIVATE = 4;

	public static final int TYPE_RSA_PUBLIC = 3;

	public static final int TYPE_IV = 2;

	public static final int TYPE_SECRET_KEY = 1;

	private String describe(String indent) {
		StringBuffer s = new StringBuffer();
		s.append(indent);
		indent += " ";
		if (getClass() == publicKeyClass) {
			s.append("PublicKey ");
		} else if (getClass() == privateKeyClass) {
			s.append("PrivateKey ");
		} else {
			s.append("CryptoBag ");
		}
		s.append("type ");
		s.append(type);
		s.append(", ");
		s.append(elements.length);
		s.append(" elements:");
		for (int i = 0; i < elements.length; i++) {
			s.append("\r\n");
			Object el = elements[i];
			if (el instanceof byte[]) {
				s.append(indent);
				s.append(Util.toString((byte[]) el));
			} else if (el instanceof CryptoBag) {
				s.append(((CryptoBag) el).describe(indent));
			} else {
				s.append(indent);
				s.append(el.toString());
			}
		}
		return s.toString();
	}

	public String toString() {
		return describe("");
	}

	/**
	 * Sizes the element array to the largest slot in this type's layout. For example, "  abCDEFGH"
	 * gives slots 0 through 7, so an array of 8.
	 */
	void initType(int type) {
		if (type < TYPE_MIN || type > TYPE_MAX) {
			throw new RuntimeException("Invalid type " + type);
		}
		this.type = type;
		String layout = elementLayouts[type];

		int maxIndex = 0;
		for (int i = 0; i < layout.length(); i++) {
			// Clearing bit 0x20 upper-cases the letter, so 'a' and 'A' both map to 0. A space
			// becomes 0 and minus 'A' gives a negative value, so it never raises maxIndex.
			int index = (layout.charAt(i) & ~0x20) - 'A';
			if (index > maxIndex)
				maxIndex = index;
		}
		elements = new Object[maxIndex + 1];
	}

	/**
	 * Null values are rejected, so a slot is only empty if it was never set.
	 */
	void setElement(int i, Object element) {
		if (element == null) {
			throw new NullPointerException("value is null");
		}
		int index = elementIndex(i);
		elements[index] = element;
	}

	public static CryptoBag makeSecretKey(byte[] sKey) {
		CryptoBag result = new CryptoBag(TYPE_SECRET_KEY);
		result.setElement(V_KEY, sKey);
		return result;
	}

	/**
	 * When publicKey is null it is derived from the private key, so key must then be non-null.
	 */
	public static CryptoBag makeKeyPair(PublicKey publicKey, PrivateKey key) {
		if (publicKey == null) {
			publicKey = key.getPublicKey();
		}
		CryptoBag result = new CryptoBag(TYPE_KEYPAIR);
		result.setElement(V_KEY_PUBLIC, publicKey);
		result.setElement(V_KEY_PRIVATE, key);
		return result;
	}

	public static CryptoBag makeIV(byte[] iv) {
		CryptoBag result = new CryptoBag(TYPE_IV);
		result.setElement(V_IV, iv);
		return result;
	}

	public static CryptoBag makeDSAParameters(BigInteger p, BigInteger q,
			BigInteger g) {
		CryptoBag result = new CryptoBag(TYPE_DSA_PARAMS);
		result.setElement(V_DSA_P, p);
		result.setElement(V_DSA_Q, q);
		result.setElement(V_DSA_G, g);
		return result;
	}

	public static CryptoBag makeDHParameters(BigInteger p, BigInteger g) {
		CryptoBag result = new CryptoBag(TYPE_DH_PARAMS);
		result.setElement(V_DH_P, p);
		result.setElement(V_DH_G, g);
		return result;
	}

	public int hashCode() {
		int h = type;
		for (int i = 0; i < elements.length; i++) {
			h ^= Util.hashCode(elements[i]);
		}
		return h;
	}

	public int getType() {
		return type;
	}

	/**
	 * Returns a bit length. Byte arrays give 8 bits per byte and numbers give the bit length of
	 * the modulus. Types with parameters delegate to their parameter bag, and unknown types give
	 * 0.
	 */
	public int getKeyLength() {
		int keyLength = 0;
		switch (type) {
		case TYPE_SECRET_KEY:
			keyLength = getByteArray(V_KEY).length << 3;
			break;
		case TYPE_IV:
			keyLength = getByteArray(V_IV).length << 3;
			break;
		case TYPE_RSA_PUBLIC:
		case TYPE_RSA_PRIVATE:
			keyLength = getBigInteger(V_RSA_N).bitLength();
			break;
		case TYPE_DSA_PARAMS:
			keyLength = getBigInteger(V_DSA_P).bitLength();
			break;
		case TYPE_DSA_PUBLIC:
		case TYPE_DSA_PRIVATE:
			keyLength = getCryptoBag(V_DSA_PARAMS).getKeyLength();
			break;
		case TYPE_DH_PARAMS:
			keyLength = getBigInteger(V_DH_P).bitLength();
			break;
		case TYPE_DH_PUBLIC:
		case TYPE_DH_PRIVATE:
			keyLength = getCryptoBag(V_DH_PARAMS).getKeyLength();
			break;
		case TYPE_KEYPAIR:
			keyLength = getCryptoBag(V_KEY_PUBLIC).getKeyLength();
			break;
		default:
			;
		}
		return keyLength;
	}

	/**
	 * Maps a V_* constant to the slot of that element for the current type.
	 * 
	 * @param id
	 *            which element, one of the V_* constants
	 * @return int the index into the element array
	 */
	private int elementIndex(int id) {
		// A position out of range, or one holding a space, throws. Accessing an element that this
		// type does not define therefore fails instead of returning null.
		String layout = elementLayouts[type];
		if (id >= 0 && id < layout.length()) {
			int index = (layout.charAt(id) & ~0x20) - 'A';
			if (index >= 0 && index < elements.length) {
				return index;
			}
		}
		throw new IndexOutOfBoundsException("Invalid parameter " + id
				+ " for type " + type);
	}

	public byte[] getEncoded() {
		return getASN1().getEncoded();
	}

	public CryptoBag getCryptoBag(int id) {
		return (CryptoBag) getElement(id);
	}

	public byte[] getByteArray(int id) {
		return (byte[]) getElement(id);
	}

	public BigInteger getBigInteger(int id) {
		return (BigInteger) getElement(id);
	}

	public ASN1 getASN1() {
		ASN1 result = null;
		switch (getType()) {
		case TYPE_DSA_PARAMS:
			ASN1 params = ASN1.makeSequence(3);
			params.addElement(new ASN1(ASN1.TYPE_INTEGER, getBigInteger(V_DSA_P)));
			params.addElement(new ASN1(ASN1.TYPE_INTEGER, getBigInteger(V_DSA_Q)));
			params
					.addElement(new ASN1(ASN1.TYPE_INTEGER,
							getBigInteger(V_DSA_G)));
			result = ASN1.makeAlgorithmId(ASN1.getObjectId("DSA"), params);
			break;
		case TYPE_DH_PARAMS:
			ASN1 paramsDH = ASN1.makeSequence(2);
			paramsDH.addElement(new ASN1(ASN1.TYPE_INTEGER, getBigInteger(V_DH_P)));
			paramsDH.addElement(new ASN1(ASN1.TYPE_INTEGER, getBigInteger(V_DH_G)));
			result = ASN1.makeAlgorithmId(ASN1.getObjectId("DH"), paramsDH);
			break;
		default:
			throw new RuntimeException("Encoding of type " + getType()
					+ " not supported");
		}
		return result;
	}

	/**
	 * @param id
	 *            which element to return, one of the V_* constants
	 * @return Object the element
	 */
	Object getElement(int id) {
		return elements[elementIndex(id)];
	}

	public boolean equals(Object thatObject) {
		if (this == thatObject) {
			return true;
		}
		// Equal types share one layout and array length, so comparing by index lines up the same
		// components.
		if (thatObject == null || !(thatObject instanceof CryptoBag)) {
			return false;
		}
		CryptoBag that = (CryptoBag) thatObject;
		if (type != that.type) {
			return false;
		}
		for (int i = 0; i < elements.length; i++) {
			if (!Util.equals(elements[i], that.elements[i])) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Expects SEQUENCE { algorithm OID, parameters SEQUENCE }. DSA parameters are p, q, g and DH
	 * parameters are p, g. This is the reverse of getASN1.
	 */
	private void decodeParameters(ASN1 asn) throws IOException {
		if (asn.getType() != ASN1.TYPE_SEQUENCE) {
			throw new IOException(
					"No AlgorithmParameters, not a sequence!");
		}
		// AID must either be DSA or DH
		String algoID = ASN1.getName(asn.getElementAt(0).gvString());
		if (algoID.equals("DSA")) {
			ASN1 seq = asn.getElementAt(1);
			BigInteger p = seq.getElementAt(0).gvBigInteger();
			BigInteger q = seq.getElementAt(1).gvBigInteger();
			BigInteger g = seq.getElementAt(2).gvBigInteger();
			initType(TYPE_DSA_PARAMS);
			setElement(V_DSA_P, p);
			setElement(V_DSA_Q, q);
			setElement(V_DSA_G, g);
		} else if (algoID.equals("DH")) {
			ASN1 seq = asn.getElementAt(1);
			BigInteger p = seq.getElementAt(0).gvBigInteger();
			BigInteger g = seq.getElementAt(1).gvBigInteger();
			initType(TYPE_DH_PARAMS);
			setElement(V_DH_P, p);
			setElement(V_DH_G, g);
		} else {
			throw new IOException("Unsupported algorithm " + algoID);
		}
	}

	public CryptoBag(ASN1 asn) throws IOException {
		this();
		decodeParameters(asn);
	}

	CryptoBag(int type) {
		this();
		initType(type);
	}

	CryptoBag() {
	}
}
