/*
 * Looks up key pair generators by algorithm name: a static table maps names to class names and is
 * filled with RSA and DSA defaults when the class loads. getInstance normalizes the name, loads
 * the mapped class and creates it through its no-argument constructor. Callers then initialize the
 * generator before calling generateKeyPair.
 */
package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.Util;

import java.util.Hashtable;

public abstract class KeyPairGenerator {
	private String algorithm;

	private static Hashtable generators;

	/**
	 * Replaces any earlier mapping for the same name; lookups use the name returned by
	 * ASN1.getName, so register it in that form.
	 */
	public static void register(String algorithmString, String generatorClass) {
		generators.put(algorithmString, generatorClass);
	}

	public abstract void initialize(int keysize, Object parameters,
			SecureRandom random) throws CryptoException;

	private static void registerDefaults() {
		generators = new Hashtable(6);
		register("RSA", "iaik.me.security.rsa.RSAKeyPairGenerator");
		register("DSA", "iaik.me.security.dsa.DSAKeyPairGenerator");
	}

	public static KeyPairGenerator getInstance(String algorithm)
			throws CryptoException {
		algorithm = ASN1.getName(algorithm);

		Class kpgClass = Util.loadClass((String) generators.get(algorithm));
		if (kpgClass == null) {
			throw new CryptoException("KeyPairGenerator for algorithm " +
					algorithm + " not available!");
		}

		try {
			KeyPairGenerator kpg = (KeyPairGenerator) kpgClass.newInstance();
			kpg.algorithm = algorithm;
			return kpg;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	public abstract CryptoBag generateKeyPair();

	protected KeyPairGenerator() {
	}

	static {
		registerDefaults();
	}
}
