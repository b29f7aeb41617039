package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.CryptoUtils;
import iaik.me.utils.Util;

import java.util.Hashtable;

/**
 * This class represents a message digest algorithm that is used to compute the
 * hash value (digest) of arbitrary data. To create a MessageDigest instance,
 * use the static <code>getInstance</code> method and specify the
 * desired algorithm, e.g. "SHA-1". The getInstance-methods create an
 * unnitialized MessageDigest instance. Use the <code>reset</code>-method to
 * initialize this instance for a new digest computation. The <code>update</code>-methods are used to add
 * input data to the MessageDigest instance. The message digest is then
 * computed with the <code>digest</code>-method. After the
 * <code>digest</code>call, initialize the MessageDigest instance again for
 * a new digest computation.</p>
 * 
 * <h2>Example 1:</h2> Create a MessageDigest instance, add input data
 * and compute digest:
 * 
 * <pre>
 * MessageDigest sha1 = MessageDigest.getInstance("SHA1");
 * ...
 * sha1.update(block);
 * ...
 * sha1.update(lastBlock);
 * sha1.digest(digest, 0);
 * </pre>
 * 
 * <h2>Example 2:</h2> Use the same MessageDigest instance to compute a
 * second message digest:
 * 
 * <pre>
 * sha1.reset();
 * ...
 * sha1.update(block);
 * ...
 * sha1.update(lastBlock);
 * sha1.digest(digest, 0);
 * </pre>
 */
public abstract class MessageDigest {

  /* adds the given array of bytes to the digest calculation */
  public void update(byte data[], int offset, int length) {
    // The mask gives count mod blockSize only when blockSize is a power of two; this is the number
    // of bytes already waiting in buffer from earlier calls.
    int filled = (int) (count & (blockSize - 1));
    // count is the total input length so far, counted before any compression; subclasses can read
    // it when padding in digest.
    count += length;
    
    if (filled != 0) {
      int needed = blockSize - filled;
      // The pending partial block can be completed. Example: blockSize 64, filled 60, length 10
      // gives needed 4, one compression, then 6 bytes left.
      if (needed <= length) {
        CryptoUtils.copyBlock(data, offset, buffer, filled, needed);
        // data in buffer: reflect the change
        compress(buffer, 0);
        length -= needed;
        offset += needed;
      } else {
        // The input is too short to complete the block, so it is only appended after the pending
        // bytes.
        CryptoUtils.copyBlock(data, offset, buffer, filled, length);
        length = 0;
      }

      if (length == 0) { // good case: all bytes went into the buffer
        return;
      }
    }

    // length >= blockSize AND buffer not filled
    while (length >= blockSize) {
      compress(data, offset);
      offset += blockSize;
      length -= blockSize;
    }

    if (length > 0) { // length < blockSize AND buffer not filled
      // The tail shorter than a block starts the next partial block at buffer[0].
      CryptoUtils.copyBlock(data, offset, buffer, 0, length);
    }
  }

  /* adds the given array of bytes to the digest calculation */
  public void update(byte[] data) {
    update(data, 0, data.length);
  }

  /* adds the byte to the digest calculation */
  public void update(byte data) {
    // The shared one-byte array makes this method unsafe for concurrent use on one instance.
    singleByte[0] = data;
    update(singleByte, 0, 1);
    singleByte[0] = 0; // clear the byte
  }

  /*
   * completes the hash computation and puts the computed digest into the buffer
   * argument starting at offset. After calling digest, this instance is reset.
   * Returns the length of the computed digest.
   */
  public abstract int digest(byte data[], int offset);
  
  /**
   * Adds data as a final update, so the result covers all earlier updates plus data.
   */
  public final byte[] digest(byte[] data) {
    update(data, 0, data.length);
    return digest();
  }

  /*
   * completes the hash computation and returns the computed digest. After
   * calling digest, this instance is reset.
   */
  public final byte[] digest() {
    // The result length is digestLength, so a subclass must set it to the real output size.
    byte[] result = new byte[digestLength];
    digest(result, 0);
    return result;
  }

  /**
   * initializes this message digest object for reuse
   */
  public abstract void reset();

  /**
   * Subclasses using the shared update must override this to process one full block starting at
   * offset.
   */
  protected void compress(byte[] buffer, int offset) {
    throw new RuntimeException("Not supported");
  }

  /**
   * returns a copy of this message digest instance
   * 
   * @return a copy of this message digest instance
   */
  public abstract Object clone();

  private static String packagePrefix = "iaik.me.security.md.";

  private static Hashtable registry;
  static {
    initRegistry();
  }
  
  /**
   * Register existing or new message digest.
   *  
   * @param name
   *            Name of message digest.
   * @param className
   *            Full name of class implementing message digest or
   *            <code>null</code> to use the package prefix + name of
   *            message digest.
   */
  public static void register(String name, String className) {
    if (className == null) {
      className = packagePrefix + name;
    }
    // A second registration under the same name replaces the earlier class name.
    registry.put(name, className);
  }

  private static void initRegistry() {
    registry = new Hashtable(5);
    register("MD2", null);
    register("MD5", null);
    register("SHA", null);
    // Aliases copy the class name already stored under "SHA", so "SHA" must be registered first.
    register("SHA1", (String) registry.get("SHA"));
    register("SHA-1", (String) registry.get("SHA"));    
    register("SHA256", null);
    register("SHA-256", (String) registry.get("SHA256"));
    register("SHA224", null);
    register("SHA-224", (String) registry.get("SHA224"));
  }

  /**
   * Returns a MessageDigest object that implements the specified digest
   * algorithm. Specify the algorithm name e.g. as: "SHA-1".
   * 
   * @param algorithm
   *            The algorithm name.
   * @return MessageDigest object
   * @throws CryptoException
   *             If the algorithm is not available.
   */
  public static MessageDigest getInstance(String algorithm)
      throws CryptoException {
    // The name is normalised through ASN1 before lookup, so an OID or alias can map to a registry
    // key.
    algorithm = ASN1.getName(algorithm);
    Class algorithmClass = Util.loadClass((String) registry.get(algorithm));

    if (algorithmClass != null) {
      try {
        MessageDigest digest = (MessageDigest) algorithmClass.newInstance();
        // The name stored is the normalised one, not the caller's string.
        digest.algorithm = algorithm;
        return digest;
      } catch (Exception e) {
        throw new CryptoException(e.toString());
      }
    } else {
      throw new CryptoException("MessageDigest algorithm " + algorithm
          + " not available!");
    }
  }

  /**
   * Return encoded OID of algorithm and a null ASN.1 entity as used in the
   * DigestInfo structure of PKCS#1.
   * 
   * @return Encoded DigestInfo.
   */
  public abstract byte[][] getEncodedDigestInfo();

  /**
   * Gets the digest length. Returns the length of this message digest.
   * 
   * @return the digest length in bytes.
   */
  public final int getDigestLength() {
    return digestLength;
  }
  
  int getBlockSize() {
    return blockSize;
  }
  
  /**
   * Returns the algorithm name of this MessageDigest object. This is the name
   * that was specified in the <code>getInstance</code> method to create this
   * MessageDigest object.
   * 
   * @return The algorithm name of this MessageDigest object.
   */
  public final String getAlgorithm() {
    return algorithm;
  }

  protected byte[] buffer;

  protected long count;

  /**
   * buffer is sized to one block, and the update masking needs blockSize to be a power of two.
   */
  protected MessageDigest(int digestLength, int blockSize) {
    this.digestLength = digestLength;
    this.blockSize = blockSize;
    buffer = new byte[blockSize];
    singleByte = new byte[1];
  }

  protected MessageDigest(int digestLength) {
    // A zero block size leaves the shared update unusable; the subclass must override update.
    this(digestLength, 0);
  }

  protected int digestLength;
  private int blockSize;
  private byte[] singleByte;
  protected final static byte[] padding = new byte[64];
  static {
    // The first padding byte is 0x80 followed by zeros, a 64-byte source for the usual
    // end-of-message pad.
    padding[0] = (byte) 0x80;
  }

  private String algorithm;

}
