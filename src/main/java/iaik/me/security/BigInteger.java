package iaik.me.security;

import iaik.me.utils.CryptoUtils;
import iaik.me.utils.SysUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Non-negative arbitrary-precision integers.
 * <p>
 * The magnitude is stored as an array of 32-bit unsigned words, least significant
 * word first, without leading zero words. Zero has a zero-length array as its
 * magnitude.
 * <p>
 * Modular exponentiation uses Montgomery multiplication; the Montgomery parameters
 * of recently used moduli are cached.
 */
public class BigInteger
{
    private static final int copy12Flag = 8;

    private static final int copy11Flag = 4;

    private static final int jniFlag = 2;

    private static final int testFlag = 1;

    private static final String nativeLibName = "iaikjceme";

    /**
     * Flag indicating whether the native library has been loaded.
     */
    static boolean nativeLoaded;

    static final boolean nativeEnabled = true;

    /**
     * The BigInteger constant 2.
     */
    public static final BigInteger TWO;

    /**
     * The BigInteger constant 1.
     */
    public static final BigInteger ONE;

    /**
     * The BigInteger constant zero.
     */
    public static final BigInteger ZERO;

    /**
     * Immutable BigIntegers for some constants (0..16), so they don't need to be constructed
     * on demand.
     */
    private static final BigInteger[] smallValues;

    /**
     * Helper array for bit-probing.
     */
    private static final int[] powersOfTwo;

    /**
     * Helper hashtable for caching montgomery parameters.
     */
    private static Hashtable montParamCache = new Hashtable(24);

    /**
     * Mask to delimit a long to an unsigned int.
     */
    private static final long intMask = 0xffffffffL;

    /**
     * hashcode for this BigInteger.
     */
    int hash = -1;

    /**
     * The (base 2^^32) unsigned magnitude of this BigInteger.
     */
    int[] words;

    /**
     * Defines the upper limit of the optimized static values.
     */
    static final int smallValueLimit = 17;

    static final int DEFAULT_RADIX = 10;

    static final int HEX_RADIX = 16;

    private static final boolean debugInit = false;

    private static final boolean debugTrace = false;

    static
    {
        // smallValues must be allocated before the valueOf calls below, because valueOf reads and
        // fills it.
        powersOfTwo = new int[32];
        smallValues = new BigInteger[smallValueLimit];
        ZERO = valueOf(0);
        ONE = valueOf(1);
        TWO = valueOf(2);
        //initPowersOfTwo
        for (int i = 0; i < 32; i++)
        {
            powersOfTwo[i] = 1 << i;
        }
    }

    private BigInteger(int wordCount)
    {
        this.words = new int[wordCount];
    }

    /**
     * Private constructor.
     * 
     * @param numWords
     *        an int[]-array containing the 32-bit words describing this number (least
     *        significant word first).
     * @ensure there are no MSWs which are all zeros;
     */
    BigInteger(int[] numWords)
    {
        this.words = numWords;
    }

    /**
     * Creates a new BigInteger which has the value of the unsigned big-endian - encoded
     * argument.
     * 
     * @param bigEndData
     *        the unsigned big-endian - encoded integer.
     * @ensure There are no MSBs equal to zero.
     */
    public BigInteger(byte[] bigEndData)
    {
        int i;
        // Skipping leading zero bytes keeps a zero top word out of the array. An empty or all-zero
        // input gives an empty word array, which is how zero is stored.
        for (i = 0; i < bigEndData.length && bigEndData[i] == 0; i++)
        {
            ;
        }
        // One word per four significant bytes, rounded up. For {0x00, 0x01, 0x02, 0x03, 0x04,
        // 0x05}, i is 1 and (6 + 3 - 1) / 4 gives 2 words.
        this.words = new int[(bigEndData.length + 3 - i) / 4];
        int j = bigEndData.length - 1;
        int k = 0;
        for (; j >= 3 + i; k++, j -= 4)
        {
            // The top byte needs no mask, because its sign-extended bits are shifted out past bit
            // 31.
            this.words[k] = (bigEndData[j] & 0xFF) |
                            ((bigEndData[(j - 1)] & 0xFF) << 8) |
                            ((bigEndData[(j - 2)] & 0xFF) << 16) | (bigEndData[(j - 3)] << 24);
        }
        // This stores the one to three significant bytes left at the top. When their count is a
        // multiple of four, j - i is -1 and no case applies. In the example above j ends at 1, so
        // word 1 becomes 0x01 and word 0 is 0x02030405.
        switch (j - i)
        {
        case 0:
            this.words[k] = (bigEndData[i] & 0xFF);
            break;
        case 1:
            this.words[k] = (bigEndData[i] & 0xFF) << 8 | (bigEndData[(i + 1)] & 0xFF);
            break;
        case 2:
            this.words[k] = (bigEndData[i] & 0xFF) << 16 | ((bigEndData[(i + 1)] & 0xFF) << 8) |
                            (bigEndData[(i + 2)] & 0xFF);
        }
    }

    /**
     * Transforms the string representation of a BigInteger into a BigInteger.  The
     * String representation consists of a sequence of one or more digits in the
     * specified radix; signs are not accepted.  The character-to-digit mapping is
     * provided by java.lang.Character.digit. The String may not contain any
     * extraneous characters (whitespace, for example).
     * @exception NumberFormatException
     *            {@code radix<Character.MIN_RADIX} or
     *            {@code radix>Character.MAX_RADIX}; the string is empty or contains a
     *            character that is not a digit in the specified radix.
     */
    public BigInteger(String stringRep, int radix) throws NumberFormatException
    {
        if (radix >= Character.MIN_RADIX && radix <= Character.MAX_RADIX)
        {
            int stringLength = stringRep.length();
            if (stringLength == 0)
            {
                throw new NumberFormatException("Empty String");
            }
            BigInteger result = ZERO;
            for (int i = 0; i < stringLength; i++)
            {
                int digit = Character.digit(stringRep.charAt(i), radix);
                if (digit == -1)
                {
                    throw new NumberFormatException("Invalid number");
                }
                // Horner's rule: each digit multiplies the running value by the radix and then
                // adds the digit.
                result = result.multiplyByWord(radix).add(valueOf(digit));
            }
            this.words = result.words;
        }
        else
        {
            throw new NumberFormatException("Invalid radix");
        }
    }

    /**
     * Same as
     * BigInteger.BigInteger(String)
     * with a radix of 10.
     */
    public BigInteger(String stringRep) throws NumberFormatException
    {
        this(stringRep, DEFAULT_RADIX);
    }

    /**
     * Transforms a sign indicator and a big-endian magnitude into a BigInteger.  The
     * first argument is a sign indicator - 0 for zero, 1 for positive.  The second
     * argument is the big-endian magnitude, most significant byte first. A zero value
     * may be represented either by zero bytes, or as the empty byte array.
     * 
     * @param signum
     *        the sign indicator for the BigInteger.
     * @param magnitude
     *        the absolute value of the BigInteger.
     * @exception NumberFormatException
     *            {@code signum} is not 0 or 1, or it is 0 while the magnitude is not zero.
     */
    public BigInteger(int signum, byte[] magnitude) throws NumberFormatException
    {
        this(magnitude);
        // Zero bytes parse to an empty word array, so signum 0 is accepted only with an all-zero
        // or empty magnitude.
        if (signum < 0 || signum > 1)
        {
            throw new NumberFormatException("Invalid signum");
        }
        else if (signum == 0 && words.length != 0)
        {
            throw new NumberFormatException("Invalid signum");
        }
    }

    /**
     * Constructs a randomly generated BigInteger with exactly {@code numBits} bits; the
     * most significant bit is always set. A non-positive {@code numBits} yields zero.
     * 
     * @param numBits
     *        size of the desired BigInteger in bits.
     * @param rnd
     *        a source of randomness.
     */
    public BigInteger(int numBits, SecureRandom rnd)
    {
        if (numBits <= 0)
        {
            this.words = new int[0];
        }
        else
        {
            // One word per 32 bits, rounded up; 33 bits give 2 words.
            this.words = new int[(numBits + 31) >> 5];
            byte[] temp = new byte[this.words.length << 2];
            rnd.nextBytes(temp);
            CryptoUtils.squashBytesToInts(temp, 0, this.words, 0, this.words.length);
            // ensure exact amount of bits
            int topBits = numBits & 0x1F;
            // topBits is the number of bits used in the top word. When numBits is a multiple of 32,
            // topBits is 0; Java masks shift distances to five bits, so the mask keeps all bits and
            // 1 << -1 sets bit 31. The top bit is therefore always set, and the array never has a
            // zero top word. For numBits 40, topBits is 8: bits 0..7 are kept and bit 7 is forced
            // on.
            this.words[this.words.length - 1] &= (0xFFFFFFFF >>> (32 - topBits));
            // ensure correct # of bits
            this.words[this.words.length - 1] |= (1 << (topBits - 1));
        }
    }

    /**
     * Allocate and construct instance of BigInteger class.
     * 
     * @param val
     *        Value of the constructed BigInteger
     */
    public static BigInteger valueOf(long val)
    {

        // If it's small enough, check if an instance is already cached
        if (val >= 0 && val < smallValues.length && smallValues[(int) val] != null)
        {
            // Values 0..16 are shared instances, created the first time each one is requested.
            return smallValues[(int) val];
        }

        // If not in cache, allocate a new instance with correct size
        int wordsNeeded;
        // Zero uses an empty array. Values below 2^32 use one word; anything else uses two, low
        // word first.
        if (val == 0)
        {
            wordsNeeded = 0;
        }
        else if (((val >>> 32) == 0))
        {
            wordsNeeded = 1;
        }
        else
        {
            wordsNeeded = 2;
        }

        // Copy value
        int[] words = new int[wordsNeeded];

        if (wordsNeeded >= 1)
        {
            words[0] = (int) val;
        }
        if (wordsNeeded == 2)
        {
            words[1] = (int) (val >>> 32);
        }

        BigInteger result = new BigInteger(words);

        // If it's small enough, add it to the cache
        if (val >= 0 && val < smallValues.length)
        {
            smallValues[(int) val] = result;
        }

        return result;
    }

    /**
     * Returns the String representation of this BigInteger in the given radix.  If the
     * radix is outside the range from 2 to 36 inclusive it will default to {@code 10}.
     * Digits above 9 are written as lower-case letters.
     * 
     * @param radix
     *        the radix of the String representation.
     */
    public String toString(int radix)
    {
        if (radix < 2 || radix > 36)
        {
            radix = 10;
        }
        if (this.words.length == 0)
        {
            return "0";
        }
        StringBuffer toReturn = new StringBuffer();
        // u becomes a power of the radix that stays below Long.MAX_VALUE, and w is its number of
        // digits. For radix 10 this gives u = 10^18 and w = 18. Every remainder is below u, so it
        // fits in a long.
        long v = Long.MAX_VALUE / radix;
        long u = radix;
        int w = 1;
        while (u < v)
        {
            u *= radix;
            w++;
        }
        BigInteger rem = this;
        BigInteger uB = valueOf(u);
        do
        {
            // Each division removes w digits. They are appended least significant first, always
            // exactly w of them, so short chunks are padded with zeros.
            BigInteger[] bi = rem.divideAndRemainder(uB);
            rem = bi[0];
            long l = bi[1].longValue();
            for (int i = w; i > 0; i--)
            {
                long quotient = l / radix;
                toReturn.append(toDigitChar((int) (l - quotient * radix)));
                l = quotient;
            }
        }
        while (rem.words.length != 0);
        // remove leading zeros
        while (toReturn.charAt(toReturn.length() - 1) == '0')
        {
            // Trailing '0' characters here are the leading zeros of the final number. The loop
            // always stops, because zero already returned "0" and any other value has a non-zero
            // digit.
            toReturn.setLength(toReturn.length() - 1);
        }
        return toReturn.reverse().toString();
    }

    /**
     * Returns the decimal String representation of this BigInteger.
     * 
     * @return decimal String representation of this BigInteger.
     */
    public String toString()
    {
        return toString(DEFAULT_RADIX);
    }

    /**
     * Returns a big-endian byte array of this BigInteger: the most significant byte is
     * in the zeroth element. A leading zero byte is added if the most significant bit
     * of the top byte is set, so the result can be read as a two's-complement value.
     * 
     * @return a byte array containing the big-endian representation of this
     *         BigInteger.
     * @see #toByteArray(boolean) BigInteger#toByteArray(boolean)
     */
    public byte[] toByteArray()
    {
        return toByteArray(true);
    }

    /**
     * Returns a big-endian byte array of this BigInteger: the most significant byte is
     * in the zeroth element.
     * 
     * @return a byte array containing the big-endian representation of this
     *         BigInteger.
     * @param immediate
     *        if true, a leading zero byte is added when the bit length is a multiple of
     *        8; if false, the result has the minimum number of bytes.
     * @see #toByteArray() BigInteger#toByteArray()
     */
    public byte[] toByteArray(boolean immediate)
    {
        byte[] toReturn;

        int bitCount = bitLength();
        int bytesNeeded = (bitCount + 7) / 8;
        int offset = 0;

        // With immediate set, an extra leading zero byte is needed only when the top byte has its
        // high bit set, which is when the bit length is a multiple of 8. Zero has bit length 0, so
        // it gives one zero byte with immediate and an empty array without it.
        if (!immediate || (bitCount & 7) != 0)
        {
            toReturn = new byte[bytesNeeded];
        }
        else
        {
            toReturn = new byte[bytesNeeded + 1];
            offset = 1;
        }

        int byteCounter = offset;
        int currentWord;
        int numWords = words.length;
        // This is the number of bytes the top word contributes, minus one; every lower word gives
        // four. For bit length 33, bytesNeeded is 5 and the top word yields a single byte.
        int shiftAmount = 3 & (bytesNeeded - 1);
        for (int i = numWords - 1; i >= 0; i--)
        {
            currentWord = words[i];
            while (shiftAmount >= 0)
            {
                toReturn[byteCounter++] = (byte) (currentWord >>> (shiftAmount * 8));
                shiftAmount--;
            }
            shiftAmount = 3;
        }
        return toReturn;
    }

    /**
     * Returns true if and only if the designated bit is set. (Computes
     * ((this &amp; (1&lt;&lt;n)) != 0).)
     * 
     * @param bitNum
     *        the index of the bit to test.
     * @return true if and only if the designated bit is set.
     */
    public boolean testBit(int bitNum)
    {
        // The unsigned shift turns a negative index into a very large word index, so negative bits
        // read as clear.
        int arridx = bitNum >>> 5;

        if (arridx >= words.length) return false;

        return (words[arridx] & powersOfTwo[bitNum & 31]) != 0;
    }

    /**
     * Subtracts two numbers.
     * @throws ArithmeticException
     *             if the result would be negative
     */
    public BigInteger subtract(BigInteger val)
    {
        // Only lengths are compared here. A subtrahend of equal length but larger value is caught
        // by the final borrow check.
        if (val.words.length > words.length)
        {
            throw new ArithmeticException("Subtract: negative result!");
        }
        else if (val.words.length == 0) return this;

        int[] newWords = new int[words.length];
        long borrow = 0;
        long temp;

        int i = 0;
        for (; i < val.words.length; i++)
        {
            // Both words are widened as unsigned. A negative temp means this word borrowed, and
            // its low 32 bits are already the correct result word.
            temp = (words[i] & intMask) - (val.words[i] & intMask) - borrow;
            newWords[i] = (int) temp;
            borrow = (temp < 0) ? 1 : 0;
        }

        if (borrow != 0) // Need to propagate borrow bit up.
        {
            for (; i < words.length; i++)
            {
                temp = (words[i] & intMask) - borrow;
                newWords[i] = (int) temp;
                borrow = (temp < 0) ? 1 : 0;
                if (borrow == 0) // No borrow means no point going further; just copy the
                // rest.
                {
                    // Word i has just been written, so copying continues at the next word.
                    i++;
                    break;
                }
            }
        }

        if (borrow != 0) // A remaining borrow means the result would be negative.

            throw new ArithmeticException("Subtract: negative result!");

        // Copy the remaining words, if any.

        for (; i < words.length; i++)
            newWords[i] = words[i];

        // Equal top words cancel to zero, for example 0x100000000 - 1, so the result must be
        // trimmed.
        return (new BigInteger(newWords)).trimLeadingZeros();
    }

    /**
     * Returns the signum function of this BigInteger: 0 if this BigInteger is zero,
     * otherwise 1.
     * 
     * @return the signum function of this BigInteger.
     */
    public int signum()
    {
        return (words.length == 0 ? 0 : 1);
    }

    /**
     * Returns a BigInteger whose value is {@code this} &gt;&gt; n. A negative
     * {@code n} shifts to the left.
     * 
     * @param n
     *        shift distance.
     * @return {@code this >> n}
     */
    public BigInteger shiftRight(int n)
    {
        int a = words.length;
        if (n == 0 || a == 0) return this;

        if (n < 0) return shiftLeft(-n);

        int elements = n >>> 5;
        n &= 31;

        int[] newWords;

        if (n != 0)
        {
            int i = 0;

            int carry = 0;

            // If the top word shifts down to zero, it is dropped and its low bits become the carry
            // into the next lower result word. This keeps the result free of a zero top word.
            if (((words[a - 1] >>> n)) == 0) // top word becomes zero.
            {
                i = 1;
                carry = words[a - 1] << (32 - n);
            }

            int newCount = a - elements - i;
            if (newCount <= 0) return ZERO;

            newWords = new int[newCount];

            // Set i to point to the index in the array of the most significant word.
            i = a - 1 - i;

            // Each result word takes its source word shifted down, plus the low bits of the source
            // word above it. Reading stops at index elements, since the lowest elements words are
            // shifted out entirely.
            for (int j = newCount - 1; j >= 0; j--)
            {
                newWords[j] = carry | (words[i] >>> n);
                carry = words[i] << (32 - n);
                i--;
            }
        }
        else
        {
            a -= elements;
            if (a <= 0) return ZERO;
            newWords = new int[a];
            copyInts(words, elements, newWords, 0, a);
        }

        return new BigInteger(newWords);
    }

    /**
     * Returns a BigInteger whose value is {@code this << n}. A negative {@code n}
     * shifts to the right.
     * 
     * @param n
     *        shift distance, in bits.
     * @return (this << n).
     */
    public BigInteger shiftLeft(int n)
    {
        int a = words.length;
        if (n == 0 || a == 0) return this;

        if (n < 0) return shiftRight(-n);

        int elements = n >>> 5;
        n &= 31;

        int newCount = a + elements;
        int[] newWords;
        if (n != 0)
        {
            int carry = 0;
            // An extra word is allocated only when bits shifted out of the top word are non-zero,
            // so the result never gets a zero top word.
            if (words[a - 1] >>> (32 - n) != 0) carry = 1;
            newWords = new int[newCount + carry];

            long c = 0;
            for (int i = elements, j = 0; i < newCount; i++, j++)
            {
                // c carries the high bits of the previous source word into the current result
                // word; the lowest elements words stay zero. Shifting 0x80000001 left by 1 gives
                // {0x00000002, 0x00000001}.
                c |= (words[j] & intMask) << n;
                newWords[i] = (int) c;
                // get the high order bytes
                c >>>= 32;
            }
            if (carry != 0) newWords[newCount] = (int) c;
        }
        else
        {
            newWords = new int[newCount];
            copyInts(words, 0, newWords, elements, a);
        }
        return new BigInteger(newWords);
    }

    /**
     * Returns a BigInteger whose value is (this | (1 &lt;&lt; n)).  Returns this
     * instance if the bit is already set.
     */
    public BigInteger setBit(int toSet) throws ArithmeticException
    {
        if (toSet < 0) throw new ArithmeticException("Negative bit address");

        // If it's already set, just return this
        if (testBit(toSet)) return this;

        int arrSize = toSet >>> 5;
        int j = toSet & 31;

        // A new array leaves this instance unchanged. The top word is either the word holding the
        // new bit or the old non-zero top word.
        int[] newWords = new int[MutableBigInteger.max((arrSize + 1), words.length)];
        for (int i = 0; i < words.length; i++)
        {
            newWords[i] = words[i];
        }
        newWords[arrSize] |= powersOfTwo[j];

        // N.B. No need to trim leading zeros, so we don't.
        return new BigInteger(newWords);
    }

    /**
     * Gets rid of leading zeros in this BigInteger's representation.
     * This method is used by methods that change the length of the
     * BigInteger's word array.
     * 
     * @return this instance, with its word array trimmed.
     */
    private BigInteger trimLeadingZeros()
    {
        int resultLength;

        // This replaces the words field in place, so it is only applied to instances built in the
        // same method, before they are returned.
        for (resultLength = words.length - 1; resultLength >= 0 && words[resultLength] == 0; resultLength--)
        {
            ;
        }
        if (resultLength < 0)
        {
            // all bits zero!
            words = new int[0];
        }
        else if (resultLength < words.length - 1)
        {
            int temp[] = new int[resultLength + 1];

            while (resultLength >= 0)
            {
                temp[resultLength] = words[resultLength--];
            }
            words = temp;
            return this;
        }
        // else resultLength = length of array -1 anyway
        return this;
    }

    static native int nativeSquare(int[] mag, int MLen, int[] aReturn);

    static native int nativeSetParameters(int[] n, int[] rsquare, int[] m_inv);

    static native void nativeReleaseParameters(int x, int[] n, int[] rsquare, int[] m_inv);

    static native int nativeMultiply(int[] a, int aLen, int[] b, int bLen, int[] result);

    static native int nativeMontReduce(int[] a, int aLen, int[] n, int nLen, int m_inv,
                    int[] result);

    static native int nativeInit(int[] test);

    static native int nativeFastMontSquare(int a2, int[] a, int aLen, int rLen, int nLen);

    static native int nativeFastMontMultiply(int aLen, int[] a, int bLen, int[] b, int resultPos,
                    int nLen, int params_n);

    /**
     * Multiplies two BigIntegers numbers.
     */
    public BigInteger multiply(BigInteger value)
    {
        int wCount = words.length;
        int valCount = value.words.length;

        // Zero, usually frequent
        if (wCount == 0 || valCount == 0) return ZERO;

        // An m-word value times an n-word value has at most m + n words. The top word may stay
        // zero, which is why the result is trimmed.
        int[] result = new int[wCount + valCount];

        long c = 0;
        int i;
        for (i = 0; i < valCount; i++)
        {
            long h = 0;
            int j;
            int k;
            int p;
            for (j = 0, k = i, p = 0; p < wCount; p++, j++, k++)
            {
                // h stays within 64 unsigned bits: (2^32 - 1)^2 plus a result word plus a carry
                // word, each at most 2^32 - 1, is exactly 2^64 - 1. The unsigned shift below reads
                // h correctly even when the signed long is negative.
                h += ((result[k] & intMask) + (words[j] & intMask) *
                                                            (value.words[i] & intMask));
                result[k] = (int) h;
                h >>>= 32;
            }
            // propagate carry
            result[i + wCount] = (int) h;
        }

        // least-significant word first for BigInteger
        return new BigInteger(result).trimLeadingZeros();
    }

    /**
     * Multiply with a long constant.
     */
    BigInteger multiplyByWord(long val)
    {
        if (val == 0) return ZERO;
        int numWords = words.length;
        int[] result = new int[numWords + 1];
        long c = 0;
        int i;

        for (i = 0; i < numWords; i++)
        {
            // For val up to 2^32 - 1, the product plus the carry still fits in 64 unsigned bits.
            // The String constructor passes radixes of at most 36.
            c += (words[i] & intMask) * (val);
            result[i] = (int) c;
            c >>>= 32;
        }
        // Without a final carry the extra word would be zero, so the array is shortened. Zero
        // times any val yields an empty array.
        if (c != 0)
        {
            result[i] = (int) c;
        }
        else
        {
            // remove leading zero
            int[] trimmed = new int[numWords];
            for (i = 0; i < numWords; i++)
                trimmed[i] = result[i];
            result = trimmed;
        }
        return new BigInteger(result);
    }

    /**
     * Returns {@code (this ** exponent) mod m}.
     */
    public BigInteger modPow(BigInteger exponent, BigInteger m)
    {
        // Trivial cases
        if (words.length == 0) return ZERO;
        // The zero-base check runs first, so 0^0 yields zero. Any other base with a zero exponent
        // yields one without looking at m.
        if (exponent.words.length == 0) return ONE;
        // This runs before getMontParams, which would otherwise test a bit of an empty modulus.
        // Even moduli are rejected there.
        if (m.words.length == 0)
        {
            throw new ArithmeticException("Modulus <= 0!");
        }

        // Retrieve cached parameters to speed things up
        Vector x = getMontParams(m);
        BigInteger rModN = (BigInteger) x.elementAt(0);
        BigInteger rSquared = (BigInteger) x.elementAt(1);
        long nPrime = ((Long) x.elementAt(2)).longValue();

        // The base is reduced first so that 0 <= x < m.
        BigInteger x2 = this;
        // The base is reduced only when needed, so 0 <= x2 < m on entry to the Montgomery code.
        if (x2.compareTo(m) >= 0)
        {
            x2 = x2.mod(m);
        }
        return MutableBigInteger.modPow(x2, exponent, m, rModN, rSquared, nPrime);
    }

    /**
     * Returns a BigInteger whose value is (this^-1 mod p). If the inverse does not
     * exist, an ArithmeticException is thrown.
     */
    public BigInteger modInverse(BigInteger p)
    {
        BigInteger result[] = MutableBigInteger.extendedGcd(p, this);
        // An inverse exists only when the gcd is one.
        if (result[0].compareTo(ONE) != 0) throw new ArithmeticException(
                        "BigInteger not invertible");
        return result[1];
    }

    /**
     * Returns a BigInteger whose value is (this mod m).
     * 
     * @param m
     *        the modulus.
     * @return (this mod m).
     */
    public BigInteger mod(BigInteger m)
    {
        return divideAndRemainder(m)[1];
    }

    /**
     * Returns the minimum of this BigInteger and val.
     */
    public BigInteger min(BigInteger val)
    {
        return (compareTo(val) <= 0 ? this : val);
    }

    /**
     * Returns the maximum of this BigInteger and val.
     */
    public BigInteger max(BigInteger val)
    {
        return (compareTo(val) >= 0 ? this : val);
    }

    /**
     * Converts this BigInteger to a long.
     */
    public long longValue()
    {
        if (words.length == 0)
        {
            return 0;
        }
        else if (words.length == 1)
        {
            return (words[0] & intMask);
        }
        else
        {
            // Only the two low words are used; higher words are dropped.
            return ((words[1] & intMask) << 32) | (words[0] & intMask);
        }
    }

    /**
     * Converts this BigInteger to an int.
     */
    public int intValue()
    {
        // These are the low 32 bits, which can read as a negative int.
        return (words.length == 0 ? 0 : words[0]);
    }

    /**
     * Attempts to load the native library named by nativeLibName.
     */
    public static boolean initNative(boolean verbose)
    {
        if (nativeLoaded) return true;

        try
        {
            if (verbose) System.out.println("Loading native library...");
            if (!SysUtil.loadLibrary(nativeLibName))
            {
                if (verbose) System.out.println(
                                "Native libraries are not supported by this VM.");
                return false;
            }
            else
            {
                if (verbose) System.out.println("Invoking init...");
                int res = nativeInit(new int[] { 0x01020304, 0x05060708 });
                if (verbose) System.out.println("Test ok:  " + ((res & testFlag) != 0));
                if (verbose) System.out.println("JNI 1.2:  " + ((res & jniFlag) != 0));
                if (verbose) System.out.println("Copy 1.1: " + ((res & copy11Flag) != 0));
                if (verbose) System.out.println("Copy 1.2: " + ((res & copy12Flag) != 0));
                // Only the test flag decides whether the native code counts as loaded. The other
                // flags are just reported in verbose mode.
                nativeLoaded = (res & testFlag) != 0;
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including a link error from the native call, leaves nativeLoaded
            // unchanged.
            if (verbose)
            {
                System.out.println("Error loading library:");
                e.printStackTrace();
            }
        }
        return nativeLoaded;
    }

    /**
     * Returns the hashcode for this BigInteger.
     */
    public int hashCode()
    {
        // -1 marks a hash that has not been computed yet. A value whose hash really is -1 is
        // recomputed on every call, with the same result.
        if (hash == -1)
        {
            int hCode = words.length;
            for (int i = 0; i < words.length; i++)
            {
                hCode ^= words[i];
            }
            hash = hCode;
        }
        return hash;
    }

    /**
     * Calculates the montgomery parameters used in modular reduction and
     * multiplication: 1. R ( mod n ) 2. R^^2 ( mod n ) 3. n' = -(n^-1) mod 2^32.
     * The results are cached per modulus; the cache is cleared once it holds 16
     * entries. This method should be called only by modPow().
     */
    private static Vector getMontParams(BigInteger n)
    {
        {

            // Entries are keyed by the modulus through hashCode and equals, so equal moduli share
            // one entry. The same Vector and its elements are handed to every caller.
            Vector x = (Vector) montParamCache.get(n);

            if (x == null)
            {
                // n' = -(n^-1) mod 2^32 exists only for odd n, so an even modulus cannot use
                // Montgomery reduction.
                if (!n.testBit(0))
                {
                    // n is even
                    throw new ArithmeticException("Modulus must be odd");
                }

                /**
                 * *CACHE CLEANING*
                 */
                if (montParamCache.size() >= 16) montParamCache.clear();

                /**
                 * Cache contains mappings of values that are calculated below. In the
                 * position:
                 * <ol>
                 * <li>R mod n
                 * <li>R^2 mod n
                 * <li>n' (the 32 lower bits of what is recorded)
                 * </ol>
                 */

                x = new Vector(3);

                // Start with R(mod N).
                BigInteger nPower = ZERO.setBit(n.words.length << 5).mod(n);

                // n2 is r squared mod n
                BigInteger n2 = nPower.multiply(nPower).mod(n);

                // lowest word of n as an unsigned value
                long n1 = n.words[0] & intMask;

                // m becomes n1^(2^31 - 1) mod 2^32, which is the inverse of the odd n1
                long m = 1;
                // After k rounds m equals n1^(2^k - 1) mod 2^32, so 31 rounds give n1^(2^31 - 1).
                // Every odd residue mod 2^32 satisfies n1^(2^30) = 1, which makes this power equal
                // to n1^-1.
                for (int i = 0; i < 31; i++)
                {
                    // m * m and the product with n1 can exceed 2^63 and wrap in the signed long.
                    // The wrap only affects high bits, and the mask keeps just the low 32 bits, so
                    // the result is still correct.
                    m = ((m * m) & intMask) * n1 & intMask;
                }

                // n' = -(n1^-1) mod 2^32
                long nPrime = ((1L << 32L) - m);

                // Store in cache

                x.addElement(nPower);
                // modPow depends on this order: element 0 is R mod n, 1 is R^2 mod n and 2 is n'.
                // R is 2^(32 * number of words of n), for example 2^64 for a two-word modulus. m
                // is odd, so n' lies between 1 and 2^32 - 1.
                x.addElement(n2);
                x.addElement(new Long(nPrime));

                montParamCache.put(n, x);
                return x;
            }
            return x;
        }
    }

    /**
     * Returns the index of the lowest set bit of this BigInteger, or -1 if this
     * BigInteger is zero.
     */
    public int getLowestSetBit()
    {
        return lowestSetBitIn(words.length, words);
    }

    /**
     * Returns the index of the lowest set bit in the first {@code n} words of val[], or
     * -1 if they are all zero.
     */
    static int lowestSetBitIn(int n, int[] val)
    {
        if (n == 0) return -1;

        int toReturn;
        int firstChunkAfterNullChunks; // The first non - null word of n.

        for (firstChunkAfterNullChunks = 0; firstChunkAfterNullChunks < n; firstChunkAfterNullChunks++)
            if (val[firstChunkAfterNullChunks] != 0) break;

        if (firstChunkAfterNullChunks == n) return -1;

        toReturn = firstChunkAfterNullChunks * 32;

        // This loop ends because the selected word is non-zero.
        for (int t = val[firstChunkAfterNullChunks]; (t & 1) == 0; toReturn++, t >>>= 1)
            ;

        return toReturn;
    }

    /**
     * Takes a chunk of 32 bits out of words, the word containing bitIndex and the
     * word below it being treated as one long which is shifted right by
     * (bitIndex mod 32) + 1.
     */
    int bitsAt(int bitIndex)
    {
        int arrIndex = bitIndex >>> 5;

        // Example: bitIndex 40 gives arrIndex 1. Words 1 and 0 form a 64-bit value that is shifted
        // right by 9, so the result holds bits 9 through 40, with bit 40 as its top bit. wordAt
        // returns zero for indexes outside the array, so small bitIndex values are padded with
        // zeros below bit 0.
        return (int) (((((long) wordAt(arrIndex) & intMask) << 32)
                                        | ((long) wordAt(arrIndex - 1) & intMask)) >>> (((bitIndex
                                                        & 31) + 1)));
    }

    private int wordAt(int index)
    {
        if (index < 0) return 0;
        if (index >= this.words.length) return 0;
        return this.words[index];
    }

    /**
     * Computes the GCD of this and val and returns it.
     */
    public BigInteger gcd(BigInteger val)
    {
        BigInteger vals[] = MutableBigInteger.extendedGcd(this, val);
        return vals[0];
    }

    /**
     * Maps a digit value to its lower-case character.
     */
    private static char toDigitChar(int theDigit)
    {
        return (char) ((theDigit < 10) ? (theDigit + 0x30) : (theDigit + 'a' - 10));
    }

    /**
     * Compares this BigInteger with the object x for equality.
     */
    public boolean equals(Object other)
    {
        if (other == null || !(other instanceof BigInteger)) return false;
        if (this == other) return true;

        BigInteger otherBI = (BigInteger) other;
        // Equal values have equal lengths, because neither side keeps a zero top word.
        if (this.words.length != otherBI.words.length) return false;

        if (this.hashCode() != otherBI.hashCode())
        {
            return false;
        }
        return compareTo(otherBI) == 0;
    }

    /**
     * Returns an array whose zeroth element is this divided by val, and whose first
     * element is the remainder.
     * 
     * @param val
     *        the divisor.
     * @return this / val and this % val as elements 0 and 1 respectively of the returned
     *         array.
     */
    public BigInteger[] divideAndRemainder(BigInteger val)
    {
        // no absolute value check, treat as unsigned

        if (words.length == 0)
        {
            // Both early returns come before the zero-divisor check. A zero dividend gives {0, 0}
            // even for a zero divisor. The second case never sees a zero divisor, since no value
            // is below zero.
            return new BigInteger[] { ZERO, ZERO };
        }
        else if (compareTo(val) < 0)
        {
            return new BigInteger[] { ZERO, this };
        }

        // Trivial case - divide by zero.
        if (val.words.length == 0)
        {
            throw new ArithmeticException("Divide: division by zero!");
        }

        return MutableBigInteger.divideAndRemainder(this, val);
    }

    /**
     * Returns this/val, rounded towards zero. Equivalent to divideAndRemainder(val)[0].
     */
    public BigInteger divide(BigInteger val)
    {
        BigInteger result[] = divideAndRemainder(val);
        return result[0];
    }

    /**
     * Copies ints from one array to another.
     * 
     * @param src
     *        source.
     * @param srcPos
     *        source-position.
     * @param dest
     *        target.
     * @param destPos
     *        target-position.
     * @param len
     *        number of ints to be copied.
     */
    static void copyInts(int src[], int srcPos, int dest[], int destPos, int len)
    {
        while (len-- > 0)
        {
            dest[destPos++] = src[srcPos++];
        }
    }

    static void copyBytes(byte[] src, int srcPos, byte[] dest, int destPos, int len)
    {
        while (len-- > 0)
        {
            dest[destPos++] = src[srcPos++];
        }
    }

    /**
     * Compares this BigInteger with val.  Returns one of the three values 1, 0, or -1.
     */
    public int compareTo(BigInteger val)
    {
        {
            int aLen = words.length;
            int bLen = val.words.length;
            // Comparing word counts is valid only because no value has a zero top word. Equal
            // lengths are compared from the top word down, as unsigned values.
            if (aLen > bLen)
            {
                return 1;
            }
            else if (aLen < bLen)
            {
                return -1;
            }
            else
            {
                long a, b;
                for (int wordIndex = aLen; wordIndex > 0; wordIndex--)
                {
                    a = words[--aLen] & intMask;
                    b = val.words[--bLen] & intMask;
                    if (a > b)
                    {
                        return 1;
                    }
                    else if (a < b)
                    {
                        return -1;
                    }
                }
                return 0;
            }
        }
    }

    /**
     * Returns the number of bits necessary to represent this BigInteger.
     * 
     * @return number of bits necessary to represent this BigInteger.
     */
    public int bitLength()
    {
        if (words.length == 0)
        {
            return 0;
        }
        // base 2^^32
        int n = words.length;
        int w = words[n - 1];
        int toReturn = n << 5;

        // The top word is non-zero, so this counts its leading zero bits; the loop stops once bit
        // 31 is set and w turns negative. A top word of 1 gives n * 32 - 31, and a top word with
        // bit 31 set gives n * 32.
        while (w > 0)
        {
            w <<= 1;
            toReturn--;
        }
        return toReturn;
    }

    /**
     * Returns the number of bits equal to one in the binary representation of this
     * BigInteger.
     * 
     * @return number of bits equal to one in the binary representation of this
     *         BigInteger.
     */
    public int bitCount()
    {
        int sum = 0;
        for (int j = 0; j < words.length; j++)
        {
            for (int v = words[j]; v != 0; v >>>= 1)
            {
                if ((v & 1) != 0) sum++;
            }
        }
        return sum;
    }

    public BigInteger add(BigInteger val)
    {
        // that shortcuts allow us to reduce code that check empty words;
        // won't seriously impact performance, and the check is very fast
        if (val.words.length == 0) return this;
        if (this.words.length == 0) return val;

        int[] a, b;

        if (this.words.length > val.words.length)
        {
            a = this.words;
            b = val.words;
        }
        else
        {
            a = val.words;
            b = this.words;
        }

        int aLen = a.length;
        int bLen = b.length;

        int[] result = new int[aLen];

        long sum = 0; // carry

        int i = 0;
        for (; i < bLen; i++)
        {
            // Two words plus a carry stay below 2^33, so sum cannot overflow.
            sum += (a[i] & intMask) + (b[i] & intMask);
            result[i] = (int) sum;
            sum >>>= 32;
        }

        if (sum > 0)
        {
            for (; i < aLen; i++)
            {
                sum += (a[i] & intMask);
                result[i] = (int) sum;
                sum >>>= 32;
                if (sum == 0)
                {
                    // Word i has already been written.
                    i++;
                    break;
                }
            }
        }

        // copy remaining...

        if (sum > 0)
        {
            int old[] = result;
            result = new int[aLen + 1];
            for (int j = 0; j < aLen; j++)
                result[j] = old[j];
            // A carry that is still set after the last word is exactly 1.
            result[aLen] = 1;
        }
        else
        {
            for (; i < aLen; i++)
                result[i] = a[i];
        }

        return new BigInteger(result);
    }

    public BigInteger abs()
    {
        return this; // values are never negative
    }
}
