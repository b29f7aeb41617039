/*
 * Computes an HMAC over a MessageDigest. init derives the inner and outer pads from the key and
 * primes the digest with the inner pad, and update feeds message bytes straight into that digest.
 * doFinal finishes the inner hash, hashes it again behind the outer pad, and primes the digest
 * once more, so the next message needs no new init. Names starting with Hmac are built directly,
 * and other names come from the table filled through register.
 */
package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.Util;

import java.util.Hashtable;

public class Mac {
	private byte[] singleByte = new byte[1];

	private int digestLength;

	private byte[] outerPad;

	private byte[] innerPad;

	private MessageDigest digest;

	private byte[] keyBlock;

	private int blockSize;

	private String algorithm;

	private static Hashtable providers = new Hashtable(4);

	public void update(byte[] input, int offset, int length) {
		digest.update(input, offset, length);
	}

	public final void update(byte[] input) {
		update(input, 0, input.length);
	}

	public final void update(byte input) {
		singleByte[0] = input;
		update(singleByte, 0, 1);
		singleByte[0] = 0;
	}

	public void reset() {
		digest.reset();
		digest.update(innerPad);
	}

	public static void register(String algorithm, String className) {
		providers.put(algorithm, className);
	}

	public void init(CryptoBag key, CryptoBag parameters)
			throws CryptoException {
		// A fresh zero block is made on each init, so a shorter key is zero-extended: a 20-byte
		// key in a 64-byte block leaves bytes 20 to 63 at zero, and those pad bytes become 0x36
		// and 0x5C.
		keyBlock = new byte[blockSize];
		byte[] kData = key.getByteArray(CryptoBag.V_KEY);
		if (kData.length > blockSize) {
			// hash key, dropping the inner pad an earlier init fed in
			digest.reset();
			kData = digest.digest(kData);
		}
		System.arraycopy(kData, 0, keyBlock, 0, kData.length);
		for (int i = 0; i < blockSize; i++) {
			innerPad[i] = (byte) (0x36 ^ keyBlock[i]);
			outerPad[i] = (byte) (0x5C ^ keyBlock[i]);
		}
		reset();
	}

	public int getMacLength() {
		return digestLength;
	}

	public static Mac getInstance(String algorithm) throws CryptoException {
		algorithm = ASN1.getName(algorithm);

		if (algorithm.startsWith("Hmac")) {
			// HMAC over the digest named after the prefix
			String digest = algorithm.substring(4);
			Mac instance = new Mac(MessageDigest.getInstance(digest));
			instance.algorithm = algorithm;
			return instance;
		}

		Class macClass = Util.loadClass((String) providers.get(algorithm));
		if (macClass == null) {
			throw new CryptoException("Mac Algorithm " + algorithm
					+ " not available!");
		}

		try {
			Mac instance = (Mac) macClass.newInstance();
			instance.algorithm = algorithm;

			return instance;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	public int doFinal(byte[] output, int offset) {
		// Writes the inner hash into output, which then feeds the outer hash and is overwritten
		// with the final tag.
		digest.digest(output, offset);
		digest.update(outerPad);
		digest.update(output, offset, digestLength);
		digest.digest(output, offset);
		// Primes the digest for the next message, as reset does.
		digest.update(innerPad);
		return digestLength;
	}

	public final byte[] doFinal(byte[] input) {
		update(input, 0, input.length);
		return doFinal();
	}

	public final byte[] doFinal() {
		byte[] result = new byte[digestLength];
		doFinal(result, 0);
		return result;
	}

	protected Mac(MessageDigest digest) {
		this();
		this.digest = digest;

		digestLength = digest.getDigestLength();
		blockSize = digest.getBlockSize();

		innerPad = new byte[blockSize];
		outerPad = new byte[blockSize];
	}

	protected Mac() {
	}
}
