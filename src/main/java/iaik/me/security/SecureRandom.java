package iaik.me.security;

import iaik.me.utils.CryptoUtils;
import iaik.me.utils.SysUtil;
import iaik.me.utils.Util;

import java.util.Random;

/**
 * Output is a stream of digest blocks over seed and counter, handed out one byte at a time. An
 * instance with no seed draws one from the shared seed generator on first use.
 */
public class SecureRandom {
    /** The seed on which the randomness of the output depends. */
    private byte[] seed;

    /** A counter used to concatenate with the seed. */
    private byte[] counter;

    /** The buffer used for holding digest values. */
    private byte[] digestBuffer;

    /** Number of bytes that still can be output. */
    private int remaining;

    /** The digest used to generate the output from seed and counter. */
    private MessageDigest digest = createDigest();

    /** The default seed generator. */
    private static SecureRandom seedGenerator = new SecureRandom();

    /**
     * Sets the seed generator.
     * 
     * @param generator the seed generator to use.
     */
    public static void setSeedGenerator(SecureRandom generator) {
        seedGenerator = generator;
    }

    /**
     * Replaces the seed of the PRNG and resets the counter.
     * 
     * @param seed Seed.
     */
    public synchronized void setSeed(byte[] seed) {
        // The array is stored as given, so later changes by the caller alter the seed. Clearing
        // remaining forces the next byte to come from a new block.
        this.seed = seed;
        this.counter = new byte[8];
        this.remaining = 0;
    }

    /**
     * Generates a random int.
     * 
     * @return a random int.
     */
    public int nextInt() {
        // Four random bytes are packed into one int, in the byte order used by squashBytesToInts.
        byte[] rndBytes = new byte[4]; // sizeof(int) = 4
        int[] rndbuff = new int[1];

        // generate the new bytes
        nextBytes(rndBytes);

        // convert it to the integer value
        CryptoUtils.squashBytesToInts(rndBytes, 0, rndbuff, 0, 1);

        // and return it
        return rndbuff[0];
    }

    /**
     * Generates an array of pseudo-random values.
     * 
     * @param bytes The byte array that is filled with random data.
     * @return the filled array.
     */
    public synchronized byte[] nextBytes(byte[] bytes) {
        // Synchronized so that bytes of one block are not split between threads. nextByte itself
        // relies on this lock.
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = nextByte();

        return bytes;
    }

    /**
     * Returns the byte next in the buffer, refilling the buffer through a MessageDigest
     * as necessary.
     * 
     * @return a byte.
     */
    private byte nextByte() {
        if (seed == null)
            initSeed();

        if (remaining == 0) {
            // generate random bytes
            digest.update(seed);
            // the counter makes each block different
            digest.update(Util.increment(counter));
            digest.digest(digestBuffer, 0);

            remaining = digestBuffer.length;
        }

        // Bytes are taken front to back. With a 20-byte SHA digest, remaining 20 gives index 0 and
        // remaining 1 gives index 19; the next call then builds a new block.
        return digestBuffer[digestBuffer.length - remaining--];
    }

    /**
     * Initializes the seed the first time the PRNG is used.
     */
    private void initSeed() {
        byte[] newSeed = new byte[20];

        // The generator cannot draw its seed from itself, so it falls back to java.util.Random and
        // prints a warning.
        if (this == seedGenerator) {
            // the seed generator itself has not been seeded
            System.err.println("WARNING: SecureRandom seed generator not initialized.");
            SysUtil.nextBytes(new Random(), newSeed);
        } else {
            seedGenerator.nextBytes(newSeed);
        }

        setSeed(newSeed);
    }

    /**
     * Returns the seed generator.
     * 
     * @return the seed generator.
     */
    public static SecureRandom getSeedGenerator() {
        return seedGenerator;
    }

    /**
     * Creates the internal digest for seed use.
     * 
     * @return Digest used for seeding.
     */
    private static MessageDigest createDigest() {
        try {
            return MessageDigest.getInstance("SHA");
        } catch (CryptoException e) {
            // Turned into an unchecked exception because this runs from a field initializer, which
            // cannot throw CryptoException.
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Returns a default SecureRandom, an alias for new SecureRandom().
     * 
     * @return new SecureRandom object.
     */
    public static SecureRandom getDefault() {
        return new SecureRandom();
    }

    /**
     * Adds additional entropy to the PRNG.
     * 
     * @param data Additional random data.
     */
    public synchronized void addSeed(byte[] data) {
        // An empty seed stands in for a missing one, so the digest has an array to hash and a
        // counter exists.
        if (seed == null)
            setSeed(new byte[0]);

        digest.update(seed);
        digest.update(data);
        digest.update(Util.increment(counter));
        // The new seed is the digest of the old seed, the data and the counter, so earlier seed
        // material is mixed in rather than replaced.
        seed = digest.digest();

        // mark the buffer as empty
        remaining = 0;

        // If the object used to add the seed is not the seed
        // generator itself, then add the data to it too.
        if (this != seedGenerator)
            seedGenerator.addSeed(data);
    }

    /**
     * Constructs a SecureRandom.
     */
    public SecureRandom() {
        // The buffer is sized to exactly one digest output, which the index arithmetic in nextByte
        // relies on.
        digestBuffer = new byte[digest.getDigestLength()];
        remaining = 0; // initially no bytes left
    }
}
