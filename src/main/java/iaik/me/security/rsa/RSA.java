package iaik.me.security.rsa;

import iaik.me.security.BigInteger;
import iaik.me.security.Cipher;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.SecureRandom;

/**
 * RSA cipher with PKCS#1 block padding or raw mode, ECB only; a whole block goes through
 * doFinal(byte[]) in one call.
 */
public class RSA extends Cipher {


	/** Padding mode in use: BLOCK_TYPE_2 for PKCS#1 padding, BLOCK_TYPE_1 for no padding. */
	private int padding = BLOCK_TYPE_2;

	/** Source of random numbers. */
	private SecureRandom random;

	/** PKCS#1 block type used for the current operation (BLOCK_TYPE_1 or BLOCK_TYPE_2). */
	private int paddingType;

	/**
	 * The CryptoBag containing the key to use for encryption, decryption, or
	 * signing.
	 */
	private CryptoBag key;

	/** RSA block type 2, as per PKCS#1. Used for encryption. */
	private static final int BLOCK_TYPE_2 = 0x02;

	/**
	 * RSA block type 1, as per PKCS#1. Used for encryption with a private key
	 * (signing).
	 */
	private static final int BLOCK_TYPE_1 = 0x01;
	
    /** Name of the PKCS#1 padding. */
    private static final String PKCS1_PADDING = "PKCS1Padding";
	/**
	 * Name of the raw RSA mode without padding.
	 */
	private static final String NO_PADDING = "NoPadding";

	/** Key length information returned by getKeyLength(). */
	private static final int[] KEY_LENGTHS = new int[] { 64, 128, 512, 8 };

	/**
	 * A null name means PKCS1Padding, and the name actually used is returned. BLOCK_TYPE_1 in this
	 * field marks raw mode, which doFinal checks to skip padding entirely.
	 */
	protected String setPadding(String padding) throws CryptoException {
		// Check input, and set the mode of cipher operation accordingly.
		if (padding == null)
			padding = PKCS1_PADDING;
		if (padding.equals(PKCS1_PADDING)) {
			this.padding = BLOCK_TYPE_2;
		} else if (padding.equals(NO_PADDING)) {
			this.padding = BLOCK_TYPE_1;
		} else
			throw new CryptoException("Unsupported padding: " + padding);

		return padding;
	}
	
	/**
	 * A null mode means ECB; any other mode is rejected.
	 */
	protected String setMode(String mode) throws CryptoException {
	    if (mode == null) {
	        mode = "ECB";
	    }
	    
      if (!mode.equals("ECB")) {
          throw new CryptoException("Mode must be ECB!");
      }
      return mode;
	}

	/**
	 * Applies the raw RSA operation to the given data.
	 * 
	 * @param raw
	 *           the data, interpreted as an unsigned integer
	 * @return the unpadded transformed data
	 **/
	private byte[] rawTransform(byte[] raw) {

		// The input is read as a positive integer. The result drops leading zero bytes, so it may
		// be shorter than the modulus; callers pad or check its length.
		return crtExponentiate(new BigInteger(1, raw)).toByteArray(false);
	}

	/**
	 * Encrypts data with RSA, after adding padding.
	 * 
	 * @param data
	 *           the data to encrypt. data.length must be modulus length - 11
	 *           bytes or less, otherwise a CryptoException is thrown.
	 * @return an RSA-encrypted block of padded data.
	 **/
	private byte[] padForEncryption(byte[] data) throws CryptoException {
		int dataLength = data.length;
		int k = 3; // Three control octets of padding: leading zero, block type,
						// and end of padding.
		int i = 0;
		int modulusLength = modulusLength();
		// Example: a 128-byte modulus with 117 bytes of data leaves 128 - 3 - 117 = 8 padding
		// bytes, the minimum, so data may be at most modulusLength - 11 bytes.
		int paddingLength = modulusLength - k - dataLength;
		if (paddingLength < 8)
			throw new CryptoException("PKCS#1 requires data at least 11 bytes "
					+ "shorter than the modulus!");
		// Set by init: 2 for public-key encryption, 1 for private-key signing.
		int blockType = paddingType;

		byte[] paddedData = new byte[modulusLength];
		// Prepend the control and padding bytes to the unpadded data.
		paddedData[i++] = 0;
		paddedData[i++] = (byte) blockType;
		if (blockType == BLOCK_TYPE_2) {
			if (random == null)
				random = SecureRandom.getDefault();
			for (int j = 0; j < paddingLength; j++) {
				int randomByte = 0;
				do {
					// Only the low byte is used; a zero byte is redrawn because unpadding would
					// read it as the end of the padding.
					randomByte = random.nextInt() & 0xFF;
				} while (randomByte == 0); // Padding bytes must be non-zero.
				paddedData[i++] = (byte) randomByte;
			}
		} else {
			int paddingByte = 0xFF;
			for (int j = 0; j < paddingLength; j++) {
				// Pad with 0xFF bytes
				paddedData[i++] = (byte) paddingByte;
			}
		}
		// This zero separator ends the padding; the data follows it.
		paddedData[i++] = 0;
		System.arraycopy(data, 0, paddedData, i, dataLength);

		byte[] encryptedData = rawTransform(paddedData);

		// Make sure encryptedData is the same length as the modulus by
		// prepending zeroed bytes if necessary.
		if (encryptedData.length < modulusLength) {
			// Left-pad with zeros so the output is exactly modulusLength bytes, as decryptAndUnpad
			// requires.
			byte prependedData[] = new byte[modulusLength];
			System.arraycopy(encryptedData, 0, prependedData,
					modulusLength - encryptedData.length, encryptedData.length);
			encryptedData = prependedData;
		}
		return encryptedData;
	}

	/**
	 * Decrypts encrypted data with RSA, where the plaintext is prepended with
	 * control bytes and padding.
	 * 
	 * @param encryptedData
	 *           the encrypted padded data. encryptedData.length must be the
	 *           modulus length, otherwise a CryptoException is thrown.
	 * @return The decrypted data.
	 **/
	private byte[] decryptAndUnpad(byte[] encryptedData) throws CryptoException {
		int modulusLength = modulusLength();
		if (encryptedData.length != modulusLength)
			throw new CryptoException("Invalid PKCS#1 padding: length of "
					+ "encrypted message does not match modulus length!");
		// Raw RSA decryption to integer.
		byte[] paddedData = rawTransform(encryptedData);
		int paddedDataLength = paddedData.length;

		// Remove the control and padding bytes which are prepended to the
		// unpadded data.
		int i = 0;
		// A valid block begins with 0x00, which the integer conversion drops, so the result is
		// shorter than the modulus and index 0 holds the block type.
		// The block must start with a zero byte and hold a block type and a padding byte.
		if (paddedDataLength >= modulusLength || paddedDataLength < 2) {
			throw new CryptoException("Invalid PKCS#1 padding!");
		}
		int blockType = paddedData[i];
		i++;
		if (paddingType != blockType) {
			// Check expected block type.
			throw new CryptoException("Invalid PKCS#1 padding!");
		}
		int paddingByte = paddedData[i] & 0xFF;
		// Scan to the zero separator; type 1 padding must be all 0xFF, type 2 any nonzero bytes.
		while (paddingByte != 0) {
			if (blockType == BLOCK_TYPE_1) { // Check block type 1 padding.
				if (paddingByte != 0xff)
					throw new CryptoException("Invalid PKCS#1 padding!");
			}
			// Step through padding until you get to zero byte.
			i++;
			if (i >= paddedDataLength)
				throw new CryptoException("Invalid PKCS#1 padding!");
			paddingByte = paddedData[i] & 0xFF;
		}
		// Verify that the padding string is at least 8 bytes long.
		if (i - 1 < 8)
			throw new CryptoException("Invalid PKCS#1 padding!");
		// i is at the separator, so i - 1 counts the padding bytes (separator at 9 gives 8, the
		// minimum). Stepping past it may leave an empty message when the separator is last.
		i++;
		byte[] finalData = new byte[paddedDataLength - i];
		System.arraycopy(paddedData, i, finalData, 0, paddedDataLength - i);
		return finalData;
	}
	
   /**
    * key must not be null and an RSA public or private key. Public encrypt and
    * private decrypt use type 2, while private encrypt (sign) and public decrypt (verify) use type
    * 1. random may be null; a default is taken when needed.
    */
   public void init(int opmode, CryptoBag key, Object params, SecureRandom random)
         throws CryptoException {
      this.mode = opmode;
      this.random = random;

      if (key.getType() == CryptoBag.TYPE_RSA_PUBLIC) {
         paddingType = (mode == ENCRYPT_MODE) ? BLOCK_TYPE_2 : BLOCK_TYPE_1;

      } else if (key.getType() == CryptoBag.TYPE_RSA_PRIVATE) {
         paddingType = (mode == ENCRYPT_MODE) ? BLOCK_TYPE_1 : BLOCK_TYPE_2;

      } else {
         throw new CryptoException("Key must be an RSA key!");
      }
      // The key must be stored before modulusLength() reads it below.
      this.key = key;
      // Checked only in PKCS#1 mode; 41 bytes corresponds to the 328 bits in the message.
      if ((padding == BLOCK_TYPE_2) && (modulusLength() < 41))
         throw new CryptoException("PKCS#1 requires a modulus of at least "+
         		"328 bits!");

   }

	/**
	 * Returns the length of the exponentiation modulus, in bytes, rounded up.
	 * 
	 * @return the length of the exponentiation modulus, in bytes.
	 **/
	private int modulusLength() {
		return (key.getBigInteger(CryptoBag.V_RSA_N).bitLength() + 7) / 8;
	}

	public int[] getKeyLength() {
		return KEY_LENGTHS;
	}

	/**
	 * Streaming is not supported; use doFinal(byte[]).
	 */
	public int update(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
			throws CryptoException {
		throw new CryptoException("Method not supported!");
	}

	public int doFinal(byte[] in, int inOffset, int inLength, byte[] out, int outOffset)
			throws CryptoException {
		throw new CryptoException("Method not supported!");

	}

	/**
	 * Raw mode skips padding and all length checks, and its output is not left-padded to the
	 * modulus length.
	 */
	public byte[] doFinal(byte[] in) throws CryptoException {
		// Determine which padding operations to perform.
		byte[] out;
		if (padding == BLOCK_TYPE_1)
			out = rawTransform(in);
		else if (mode == ENCRYPT_MODE)
			out = padForEncryption(in);
		else out = decryptAndUnpad(in);
		
		return out;
	}

	/**
	 * Performs the RSA exponentiation with the initialized key: a plain modular
	 * exponentiation for a public key, and the Chinese remainder theorem (CRT)
	 * with the private key's CRT values otherwise.
	 * 
	 * @param in
	 *           number to raise to a power
	 * @return result of the requested exponentiation.
	 **/
	private BigInteger crtExponentiate(BigInteger in) {

		if (key.getType() == CryptoBag.TYPE_RSA_PUBLIC) {
		   return in.modPow(key
		       .getBigInteger(CryptoBag.V_RSA_E), key
		       .getBigInteger(CryptoBag.V_RSA_N));
		} else {
		   BigInteger p = key.getBigInteger(CryptoBag.V_RSA_CRT_P);
	      BigInteger q = key.getBigInteger(CryptoBag.V_RSA_CRT_Q);
	      BigInteger dp = key.getBigInteger(CryptoBag.V_RSA_CRT_EP);
	      BigInteger dq = key.getBigInteger(CryptoBag.V_RSA_CRT_EQ);
	      BigInteger qi = key.getBigInteger(CryptoBag.V_RSA_CRT_C);
		   // CRT: h1 = in^dp mod p, h2 = in^dq mod q, then result = h2 + q * ((h1 - h2) * qi mod
		   // p). Example p=5, q=3, dp=3, dq=1, qi=2, in=7: h1=3, h2=1, result=2*2 mod 5 *3 +1 = 13
		   // = 7^3 mod 15.
		   BigInteger h1 = in.mod(p).modPow(dp, p);
	      BigInteger h2 = in.mod(q).modPow(dq, q);
	      // h2 is reduced mod p, since it may exceed p when p < q.
	      BigInteger hh = h1.compareTo(h2) < 0 ? h1.add(p).subtract(h2.mod(p))
	            : h1.subtract(h2);
	      BigInteger result = hh.multiply(qi).mod(p).multiply(q).add(h2);
	      // verify the CRT result with the public exponent and modulus
	      BigInteger e = key.getBigInteger(CryptoBag.V_RSA_E);
	      BigInteger n = key.getBigInteger(CryptoBag.V_RSA_N);
	      // Check result^e == in mod n; on mismatch, recompute with the full private exponent.
	      // With no public exponent no check is made.
	      if (e != null && result.modPow(e, n).compareTo(in.mod(n)) != 0) {
	         // recompute with the private exponent without CRT
	         result = in.modPow(key.getBigInteger(CryptoBag.V_RSA_D), n);
	      }
	      return result;

			
		}
	}

	public RSA() {
		super(0);
	}
}
