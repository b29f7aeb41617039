package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.CryptoUtils;
import iaik.me.utils.SimpleStringTokenizer;
import iaik.me.utils.Util;

import java.util.Hashtable;

public abstract class Cipher {
	private static String classPrefix = "iaik.me.security.cipher.";
	// unprocessed data bytes
	private int bufferLength;
	private byte[] buffer;
	private int paddingMode;
	protected int chainingMode;
	protected byte[] iv;
	protected int mode;
	private int blockSize;
	private String name;
	private static Hashtable algorithms;

	protected static final int MODE_CBC = 6;

	protected static final int MODE_ECB = 5;

	private static final int PADDING_PKCS5 = 4;

	private static final int PADDING_NONE = 3;

	public static final int DECRYPT_MODE = 2;

	public static final int ENCRYPT_MODE = 1;

	/**
	 * Processes whole blocks now and keeps the rest in buffer. With last false in decrypt mode,
	 * the last block (or partial block) is held back so doFinal can strip the padding. Returns the
	 * number of bytes written to output.
	 */
	protected int updateInternal(byte[] input, int inputOffset,
			int inputLength, byte[] output, int outputOffset, boolean last)
			throws CryptoException {
		int bytesWritten = 0;
		// in decrypt mode at least one byte must follow a block before it is decrypted, so the
		// last block stays in buffer for doFinal to undo the PKCS#5 padding
		int hold = (mode == DECRYPT_MODE && !last) ? 1 : 0;
		// first, fill up buffer to full blocksize
		if (bufferLength != 0) {
			// Tops up a partial block left by an earlier call before any block is read straight
			// from input.
			while (bufferLength < blockSize && inputLength > 0) {
				buffer[bufferLength++] = input[inputOffset++];
				inputLength--;
			}
			if (bufferLength == blockSize && inputLength >= hold) {
				// we just completed a block
				cryptBlock(buffer, 0, output, outputOffset);
				bufferLength = 0;
				outputOffset += blockSize;
				bytesWritten += blockSize;
			}
		}
		// Full blocks are handled straight from input with no copy through buffer.
		while (inputLength >= blockSize + hold) {
			// got a full block of input data:
			// encrypt/decrypt it directly from input buffer
			cryptBlock(input, inputOffset, output, outputOffset);
			inputOffset += blockSize;
			outputOffset += blockSize;
			inputLength -= blockSize;
			bytesWritten += blockSize;
		}
		// now save the remaining bytes (if any)
		while (inputLength > 0) {
			buffer[bufferLength++] = input[inputOffset++];
			inputLength--;
		}
		return bytesWritten;
	}

	public int update(byte[] input, int inputOffset, int inputLength,
			byte[] output, int outputOffset) throws CryptoException {
		return updateInternal(input, inputOffset, inputLength, output,
				outputOffset, false);
	}

	public String toString() {
		return name;
	}

	/**
	 * This just validates and sets the padding attribute.
	 * 
	 * @param padding
	 *            the padding name, or null for NoPadding
	 * @return String the actual padding name used
	 * @throws CryptoException
	 *             if the padding is not supported
	 */
	protected String setPadding(String padding) throws CryptoException {
		if (padding == null) {
			padding = "NoPadding"; // default
		}
		// A block size of 1 marks a stream cipher, so padding is not allowed.
		if (blockSize == 1) {
			// must use NoPadding for stream ciphers
			if (!padding.equals("NoPadding")) {
				throw new CryptoException(
						"Stream ciphers must use NoPadding!");
			}
			paddingMode = PADDING_NONE;
		} else if (padding.equals("NoPadding")) {
			paddingMode = PADDING_NONE;
		} else if (padding.equals("PKCS5Padding")) {
			paddingMode = PADDING_PKCS5;
		} else {
			throw new CryptoException(
					"Padding must be either NoPadding or PKCS5Padding!");
		}
		return padding;
	}

	/**
	 * This just validates and sets the chaining mode.
	 * 
	 * @param mode
	 *            the mode name, or null for ECB
	 * @return String the actual mode name string used
	 * @throws CryptoException
	 *             if the mode is not supported
	 */
	protected String setMode(String mode) throws CryptoException {
		if (mode == null) {
			mode = "ECB"; // default
		}
		// Stream ciphers process bytes one at a time, so no chaining mode other than ECB is
		// accepted.
		if (blockSize == 1) {
			// must use ECB for stream ciphers
			if (!mode.equals("ECB")) {
				throw new CryptoException("Stream ciphers must use ECB!");
			}
			chainingMode = MODE_ECB;
		} else if (mode.equals("ECB")) {
			chainingMode = MODE_ECB;
		} else if (mode.equals("CBC")) {
			chainingMode = MODE_CBC;
		} else {
			throw new CryptoException("Mode must be either ECB or CBC!");
		}
		return mode;
	}

	/**
	 * A null className maps the name to a class of the same name under classPrefix. For example,
	 * "DES" maps to "iaik.me.security.cipher.DES".
	 */
	public static void register(String algorithm, String className) {
		if (className == null) {
			className = classPrefix + algorithm;
		}
		algorithms.put(algorithm, className);
	}

	public abstract void init(int mode, CryptoBag key, Object parameters,
			SecureRandom random) throws CryptoException;

	public final void init(int mode, CryptoBag key) throws CryptoException {
		init(mode, key, null, null);
	}

	private static void registerDefaults() {
		algorithms = new Hashtable(10);

		register("RC2", null);
		register("ARCFOUR", null);
		// Aliases reuse the class name already registered, so the entries they copy must be
		// registered first.
		register("RC4", (String) algorithms.get("ARCFOUR"));

		register("DES", null);
		register("TripleDES", null);
		// alias for the above
		register("DESede", (String) algorithms.get("TripleDES"));
		register("IDEA", null);
		register("Rijndael", null);
		// alias for Rijndael
		register("AES", (String) algorithms.get("Rijndael"));

		// Asymmetric ciphers
		register("RSA", "iaik.me.security.rsa.RSA");
	}

	public abstract int[] getKeyLength();

	/**
	 * Accepts "alg", "alg/mode" or "alg/mode/padding". Missing parts default to ECB and NoPadding.
	 * The name is set from the normalised values, such as "AES/ECB/NoPadding".
	 */
	public static Cipher getInstance(String algorithmName)
			throws CryptoException {
		String algorithm = ASN1.getName(algorithmName);
		SimpleStringTokenizer t = new SimpleStringTokenizer(algorithm, '/');

		String algName = t.nextToken();
		String mode = (t.hasMoreTokens()) ? t.nextToken() : null;
		String padding = (t.hasMoreTokens()) ? t.nextToken() : null;

		// An unknown algorithm gives a null class name. That must lead to a null class, which is
		// reported below as not available.
		Class algClass = Util.loadClass((String) algorithms.get(algName));
		if (algClass == null) {
			throw new CryptoException("Algorithm " + algName + " not available!");
		}

		try {
			Cipher cipher = (Cipher) algClass.newInstance();

			String realMode = cipher.setMode(mode);
			String realPadding = cipher.setPadding(padding);

			cipher.name = algName + '/' + realMode + '/' + realPadding;

			return cipher;
		} catch (CryptoException ce) {
			throw ce;
		} catch (Exception e) {
			throw new CryptoException(e.toString());
		}
	}

	/**
	 * Returns IV of instance created with init.
	 * 
	 * @return the IV, or null if none is set
	 */
	public CryptoBag getIV() {
		if (iv == null) {
			return null;
		}
		return CryptoBag.makeIV(iv);
	}

	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Looks for the IV in one CryptoBag or in the first IV bag of an Object[]. When none is given,
	 * encryption generates a random IV and decryption fails.
	 */
	protected void extractIV(int mode, Object parameters, SecureRandom random)
			throws CryptoException {
		iv = null;

		// search for iv
		if (parameters instanceof CryptoBag) {
			CryptoBag bag = (CryptoBag) parameters;
			if (bag.getType() == CryptoBag.TYPE_IV) {
				// simple case: just one parameter
				iv = bag.getByteArray(CryptoBag.V_IV);
			}
		} else if (parameters instanceof Object[]) {
			// multiple parameters
			Object[] parray = (Object[]) parameters;
			for (int i = 0; i < parray.length; i++) {
				if (parray[i] instanceof CryptoBag) {
					CryptoBag bag = (CryptoBag) parray[i];
					if (bag.getType() == CryptoBag.TYPE_IV) {
						iv = bag.getByteArray(CryptoBag.V_IV);
						break;
					}
				}
			}
		}

		if (iv == null) {
			// no IV
			if (mode == DECRYPT_MODE) {
				throw new CryptoException("IV must be specified in decrypt mode!");
			}
			if (random == null) {
				random = SecureRandom.getDefault();
			}
			// generate IV
			iv = new byte[blockSize];
			random.nextBytes(iv);
		} else {
			// A supplied IV must be exactly one block long.
			if (iv.length != blockSize) {
				throw new CryptoException(
						"IV length must match block size!");
			}
		}
	}

	public int doFinal(byte[] input, int inputOffset, int inputLength,
			byte[] output, int outputOffset) throws CryptoException {
		int bytesWritten = updateInternal(input, inputOffset, inputLength,
				output, outputOffset, true);
		if (paddingMode == PADDING_NONE) {
			if (bufferLength != 0) {
				throw new CryptoException(
						"Total amount of data must be a multiple of blocksize for NoPadding!");
			}
			// done
		} else if (mode == ENCRYPT_MODE) {
			// fill up the buffer with blockSize - bufferLength padding bytes
			// of that value (one entire block if the buffer is empty)
			int padByte = blockSize - bufferLength;
			while (bufferLength < blockSize) {
				buffer[bufferLength++] = (byte) padByte;
			}
			cryptBlock(buffer, 0, output, outputOffset + bytesWritten);
			bufferLength = 0;
			bytesWritten += blockSize;
		} else {
			// in decrypt mode, one entire block has to be saved
			// (due to the padding)
			if (bufferLength != 0) {
				throw new CryptoException(
						"Total amount of data must be a multiple of blocksize in decrypt mode!");
			}
			if (bytesWritten < blockSize) {
				throw new CryptoException("doFinal() must decrypt at least one block for PKCS#5 unpad!");
			} else {
				// remove padding
				int pBytes = output[outputOffset + bytesWritten - 1] & 0xFF;
				if (pBytes < 1 || pBytes > blockSize) {
					throw new CryptoException(
							"Invalid PKCS#5 padding: " + pBytes);
				}
				bytesWritten -= pBytes;
			}
		}
		return bytesWritten;
	}

	public byte[] doFinal(byte[] input) throws CryptoException {
		// Two blocks of headroom cover the added pad block and one block of buffered data carried
		// over from earlier update calls.
		byte[] result = new byte[input.length + (blockSize << 1)];
		int written = doFinal(input, 0, input.length, result, 0);
		// The result is trimmed to the bytes actually written, which can be fewer after unpadding.
		if (written != result.length) {
			// resize
			byte[] tmp = new byte[written];
			CryptoUtils.copyBlock(result, 0, tmp, 0, written);
			result = tmp;
		}
		return result;
	}

	/**
	 * Encrypt/decrypt blocksize bytes of data.
	 * 
	 * @param input
	 *            input bytes to crypt
	 * @param inputOffset
	 *            offset into input
	 * @param output
	 *            output bytes
	 * @param outputOffset
	 *            offset into output
	 */
	protected void cryptBlock(byte[] input, int inputOffset, byte[] output,
			int outputOffset) throws CryptoException {
		throw new CryptoException("Not implemented");
	}

	/**
	 * The buffer holds at most one block: either a partial tail or, when decrypting, the withheld
	 * last block.
	 */
	protected Cipher(int blockSize) {
		this.blockSize = blockSize;
		buffer = new byte[blockSize];
	}

	static {
		registerDefaults();
	}
}
