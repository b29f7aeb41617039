/*
 * Implements in-place signed arithmetic on multi-limb magnitudes, used as working storage by
 * BigInteger's modular exponentiation, long division and extended gcd. Callers size each digit
 * array for the largest result it will hold, such as 2*modulus limbs + 1 in modPow or dividend
 * limbs + 2 in division, and pass scratch instances; no method grows an array. Multiplication,
 * squaring and Montgomery reduction go to BigInteger's native routines when
 * BigInteger.nativeLoaded is set, otherwise to the Java loops here. The three static entry points
 * load BigInteger operands, loop over mutable instances, and convert results back with
 * toBigInteger.
 */
package iaik.me.security;

/**
 * Mutable multi-precision integer with 32-bit limbs, least significant limb first.
 */
class MutableBigInteger {
    /**
     * 1 for non-negative, -1 for negative; zero is size 0 with signum 1, as add and subtract set
     * it on equal magnitudes. Only add, subtract and compare read it; the magnitude routines
     * ignore it.
     */
    private int signum;

    /**
     * Number of limbs in use; limbs at or above size may hold stale values. Most routines trim
     * leading zero limbs so that compareMagnitude can decide on size first.
     */
    private int size;

    /**
     * The BigInteger constructor stores value.words itself, so writes through such an instance
     * change that BigInteger's limbs.
     */
    private int[] digits;

    /**
     * Copy source for the coefficients set to one at the start of extendedGcd.
     */
    private static final MutableBigInteger ONE = new MutableBigInteger(BigInteger.ONE);

    /**
     * Used only as the lock around nativeSetParameters in modPow.
     */
    private static final MutableBigInteger ZERO = new MutableBigInteger(BigInteger.ZERO);

    /**
     * Masks a limb to its unsigned value inside a long, e.g. limb -1 becomes 4294967295.
     */
    private static final long INT_MASK = 4294967295L;

    /**
     * Hex form of the magnitude, with '-' prefixed when signum is negative.
     */
    public String toString() {
        String string = toBigInteger().toString(16);
        if (this.signum < 0)
          string = String.valueOf('-') + string; 
        return string;
      }
    
    /**
     * Exchanges all three fields, so a result built in a scratch instance becomes this object's
     * value without copying, and the scratch takes over the old array for its next use.
     */
    void swap(MutableBigInteger other) {
        int i = this.size;
        this.size = other.size;
        other.size = i;
        i = this.signum;
        this.signum = other.signum;
        other.signum = i;
        int[] swappedDigits = this.digits;
        this.digits = other.digits;
        other.digits = swappedDigits;
      }

    /**
     * Subtracts other's magnitude in place, ignoring signs; |this| must be at least |other|, or
     * the borrow runs past the used limbs.
     */
    void subtractMagnitude(MutableBigInteger other) {
        long l = 0L;
        int i;
        for (i = 0; i < other.size; i++) {
          // l is the limb difference plus the previous borrow (0 or -1); e.g. 0 - 1 stores
          // 0xFFFFFFFF and leaves borrow -1.
          l += (this.digits[i] & INT_MASK) - (other.digits[i] & INT_MASK);
          this.digits[i] = (int)l;
          l = (l < 0L) ? -1L : 0L;
        } 
        if (l != 0L) {
          // propagate the borrow while the limb was zero before decrementing
          int j;
          do {
            j = this.digits[i];
            this.digits[i] = j - 1;
            i++;
          } while (j == 0);
        } 
        // Keeps size canonical so later compareMagnitude calls can decide on size alone.
        while (this.size > 0 && this.digits[this.size - 1] == 0)
          this.size--; 
      }
    
    /**
     * result.digits must hold 2*size limbs.
     */
    void square(MutableBigInteger result) {
        if (BigInteger.nativeLoaded) {
          result.size = BigInteger.nativeSquare(this.digits, this.size, result.digits);
        } else {
          squareSchoolbook(result);
        } 
      }

    /**
     * Signed this - value written into this; temp is used only when |value| exceeds |this|.
     */
    void subtract(MutableBigInteger value, MutableBigInteger temp) {
        if (value.size == 0)
          return; 
        // 0 - value gives value with the sign flipped.
        if (this.size == 0) {
          value.copyTo(this);
          this.signum = -value.signum;
          return;
        } 
        // Differing signs add the magnitudes and keep this sign, e.g. 5 - (-3) = 8.
        if (this.signum != value.signum) {
          addMagnitude(value);
          return;
        } 
        int i = compareMagnitude(value);
        if (i == 0) {
          this.signum = 1;
          this.size = 0;
        } else if (i > 0) {
          subtractMagnitude(value);
        } else {
          // |value| > |this|: the magnitude is |value| - |this| with the flipped sign; e.g. 3 - 5
          // puts 5 - 3 = 2 in temp, swaps it in and sets signum -1, giving -2.
          int j = -this.signum;
          value.copyTo(temp);
          temp.subtractMagnitude(this);
          swap(temp);
          this.signum = j;
        } 
      }

    /**
     * Signed comparison: a non-negative signum wins, and among negatives the larger magnitude is
     * the smaller value. Zero has signum 1, so it ranks with the non-negatives.
     */
    int compare(MutableBigInteger other) {
        if (this.signum > other.signum)
          return 1; 
        if (this.signum < other.signum)
          return -1; 
        if (this.signum == 1)
          return compareMagnitude(other); 
        return -compareMagnitude(other);
      }

    /**
     * Signed this + value; matching signs add magnitudes, otherwise the smaller magnitude is taken
     * from the larger and the larger operand's sign is kept.
     */
    void add(MutableBigInteger value, MutableBigInteger temp) {
        if (value.size == 0)
          return; 
        if (this.size == 0) {
          value.copyTo(this);
          return;
        } 
        if (this.signum == value.signum) {
          addMagnitude(value);
          return;
        } 
        int i = compareMagnitude(value);
        if (i == 0) {
          this.signum = 1;
          this.size = 0;
        } else if (i > 0) {
          subtractMagnitude(value);
        } else {
          // E.g. this = -2, value = 7: temp = 7 - 2 = 5, swapped in, signum set to 1.
          int j = -this.signum;
          value.copyTo(temp);
          temp.subtractMagnitude(this);
          swap(temp);
          this.signum = j;
        } 
      }

    /**
     * Writes the magnitude shifted right, low bits dropped, into result. Output is written from
     * the top down while reading limbs at or above it, so callers pass a separate result and swap
     * it in.
     */
    void shiftRight(int shift, MutableBigInteger result) {
        if (shift == 0 || this.size == 0) {
          copyTo(result);
          return;
        } 
        if (shift < 0) {
          shiftLeft(-shift, result);
        }
        result.signum = this.signum;
        // E.g. shift 40 is one whole limb plus 8 bits.
        int wordShift = shift >>> 5;
        int bitShift = shift & 0x1F;
        int[] target = result.digits;
        if (bitShift != 0) {
          int backShift = 32 - bitShift;
          int dropTop, carry;
          // If the top limb's surviving bits are all zero it is dropped from the output, and its
          // low bits seed the carry into the next lower limb.
          if (this.digits[this.size - 1] >>> bitShift == 0) {
            dropTop = 1;
            carry = this.digits[this.size - 1] << backShift;
          } else {
            dropTop = 0;
            carry = 0;
          } 
          int newSize = this.size - wordShift - dropTop;
          // Everything shifted out: the result is zero.
          if (newSize <= 0) {
            result.size = 0;
            return;
          } 
          result.size = newSize;
          int src = this.size - 1 - dropTop;
          int dst = newSize - 1;
          while (dst >= 0) {
            // E.g. limbs [0x100, 0x1] shifted by 8: dropTop 1, carry 0x01000000, newSize 1, output
            // limb 0x01000001, which is (2^32 + 256) >> 8.
            target[dst] = carry | this.digits[src] >>> bitShift;
            carry = this.digits[src] << backShift;
            dst--;
            src--;
          } 
        } else {
          int newSize = this.size - wordShift;
          if (newSize <= 0) {
            result.size = 0;
            return;
          } 
          result.size = newSize;
          BigInteger.copyInts(this.digits, wordShift, target, 0, newSize);
        } 
      }

    /**
     * Writes the magnitude shifted left into result, whose array needs size + wordShift + 1 limbs.
     */
    void shiftLeft(int shift, MutableBigInteger result) {
        if (shift == 0 || this.size == 0) {
          copyTo(result);
          return;
        } 
        if (shift < 0) {
          shiftRight(-shift, result);
        }
        result.signum = this.signum;
        int wordShift = shift >>> 5;
        int bitShift = shift & 0x1F;
        int[] target = result.digits;
        for (int w = 0; w < wordShift; w++)
          target[w] = 0; 
        if (bitShift != 0) {
          // One extra limb is needed when the top bitShift bits of the top limb are non-zero.
          int grows = (this.digits[this.size - 1] >>> 32 - bitShift != 0) ? 1 : 0;
          int end = this.size + wordShift;
          result.size = end + grows;
          int dst = wordShift;
          long carry = 0L;
          for (int src = 0; dst < end; src++) {
            // carry holds the bits pushed out of the previous limb; e.g. limb 0x80000001 shifted
            // by 1 stores 2 and carries 1.
            long l = carry | (this.digits[src] & INT_MASK) << bitShift;
            target[dst] = (int)l;
            carry = l >>> 32L;
            dst++;
          } 
          if (grows != 0)
            target[end] = (int)carry; 
        } else {
          result.size = this.size + wordShift;
          BigInteger.copyInts(this.digits, 0, target, wordShift, this.size);
        } 
      }

    /**
     * Squares using symmetry: each cross product src[i]*src[j] with i < j is formed once, then all
     * are doubled and the diagonal squares added. result needs 2n limbs in an array apart from
     * this one.
     */
    void squareSchoolbook(MutableBigInteger result) {
        int n = this.size;
        int[] src = this.digits;
        int[] dst = result.digits;
        for (int i = 0; i < n + n; i++)
          dst[i] = 0; 
        // cross products src[i] * src[j] with i < j
        for (int i = 0; i < n; i++) {
          long l = 0L;
          for (int j = i + 1; j < n; j++) {
            // The sum can reach 2^64 - 1, above Long.MAX_VALUE, so the unsigned shift >>> is
            // needed to take the carry.
            l += (dst[i + j] & INT_MASK) + (src[i] & INT_MASK) * (src[j] & INT_MASK);
            dst[i + j] = (int)l;
            l >>>= 32L;
          } 
          // Row i never touched dst[i+n] before, so the final carry is stored, not added.
          dst[i + n] = (int)l;
        } 
        // double the cross products and add the squares
        long l1 = 0L;
        // Each step doubles the pair dst[i], dst[i+1] and adds the square of src[i/2]: its low
        // half into dst[i], its high half into dst[i+1] with the running carry.
        for (int i = 0; i < n + n; i += 2) {
          long sq = (src[i >> 1] & INT_MASK) * (src[i >> 1] & INT_MASK);
          l1 += ((dst[i] & INT_MASK) << 1L) + (sq & INT_MASK);
          dst[i] = (int)l1;
          l1 = (l1 >>> 32L) + (sq >>> 32L);
          l1 += (dst[i + 1] & INT_MASK) << 1L;
          dst[i + 1] = (int)l1;
          l1 >>>= 32L;
        } 
        result.size = 2 * n;
        while (result.size > 0 && dst[result.size - 1] == 0)
          result.size--; 
      }

    /**
     * Row by row over other's limbs, accumulating into dst; result needs k + m limbs in an array
     * apart from both operands.
     */
    void multiplySchoolbook(MutableBigInteger other, MutableBigInteger result) {
        int k = this.size;
        int m = other.size;
        if (k == 0 || m == 0) {
          result.size = 0;
          return;
        } 
        int[] left = this.digits;
        int[] right = other.digits;
        int[] dst = result.digits;
        for (int i = 0; i < k + m; i++)
          dst[i] = 0; 
        for (int i = 0; i < m; i++) {
          long l = 0L;
          long l1 = right[i] & INT_MASK;
          for (int j = 0; j < k; j++) {
            // As in squaring, the sum can reach 2^64 - 1, so the carry is taken with >>>.
            l += (dst[i + j] & INT_MASK) + (left[j] & INT_MASK) * l1;
            dst[i + j] = (int)l;
            l >>>= 32L;
          } 
          dst[i + k] = (int)l;
        } 
        result.size = k + m;
        while (result.size > 0 && dst[result.size - 1] == 0)
          result.size--; 
      }

    /**
     * Montgomery reduction with R = 2^(32k): each row picks m so that adding m*modulus at that row
     * clears limb row. That needs inverse to be minus the inverse of the modulus's low limb modulo
     * 2^32. After k rows, limbs k..2k hold this*R^-1 mod modulus, plus at most one modulus.
     */
    private void montReduceSoftware(MutableBigInteger modulus, long inverse, MutableBigInteger result) {
        int k = modulus.size;
        int[] value = this.digits;
        int[] mod = modulus.digits;
        int[] out = result.digits;
        int i;
        // Limbs from size up to 2k are cleared, since rows add into them and stale values would be
        // summed.
        for (i = this.size; i <= k + k; i++)
          value[i] = 0; 
        for (int row = 0; row < k; row++) {
          long l = 0L;
          long m = ((value[row] & INT_MASK) * inverse) & INT_MASK;
          for (int col = 0; col < k; col++) {
            l += (value[row + col] & INT_MASK) + (mod[col] & INT_MASK) * m;
            value[row + col] = (int)l;
            l >>>= 32L;
          } 
          i = row + k;
          l += (value[i] & INT_MASK);
          value[i++] = (int)l;
          // A carry out of limb row + k ripples upward, incrementing limbs until one does not wrap
          // to zero.
          if (l >>> 32L != 0L)
            do {
              int j = i++;
              value[j] = value[j] + 1;
            } while (value[i - 1] == 0); 
        } 
        // The low k limbs are now zero, so taking limbs k..2k divides by R.
        for (i = 0; i <= k; i++)
          out[i] = value[i + k]; 
        k++;
        while (k > 0 && out[k - 1] == 0)
          k--; 
        result.size = k;
        // One conditional subtraction brings the result below the modulus.
        if (result.compareMagnitude(modulus) >= 0)
          result.subtractMagnitude(modulus); 
      }

    void normalize() {
        while (this.size > 0 && this.digits[this.size - 1] == 0)
          this.size--; 
      }

    /**
     * Copies only the used limbs; the signum is not passed on, so the result is the magnitude.
     */
    BigInteger toBigInteger() {
        int[] magnitude = new int[this.size];
        BigInteger.copyInts(this.digits, 0, magnitude, 0, this.size);
        return new BigInteger(magnitude);
      }
    
    /**
     * result needs this.size + other.size limbs.
     */
    void multiply(MutableBigInteger other, MutableBigInteger result) {
        if (BigInteger.nativeLoaded) {
          result.size = BigInteger.nativeMultiply(this.digits, this.size, other.digits, other.size, result.digits);
        } else {
          multiplySchoolbook(other, result);
        } 
      }

    /**
     * Multiplies by the low 32 bits of factor, one limb, into result. In division the factor is a
     * quotient estimate of at most 2^32 - 1.
     */
    void multiplyLong(long factor, MutableBigInteger result) {
        if (factor == 0L || this.size == 0) {
          result.size = 0;
          return;
        } 
        long l1 = factor & INT_MASK;
        long l2 = 0L;
        int i;
        for (i = 0; i < this.size; i++) {
          l2 += (this.digits[i] & INT_MASK) * l1;
          result.digits[i] = (int)l2;
          l2 >>>= 32L;
        } 
        result.size = i;
        // A final carry adds one limb.
        if (l2 != 0L) {
          result.digits[i] = (int)l2;
          result.size++;
        } 
      }

    /**
     * Native reduction returns the result size; the final conditional subtraction is done here,
     * while the software path does its own.
     */
    void montReduce(MutableBigInteger modulus, long inverse, MutableBigInteger result) {
        if (BigInteger.nativeLoaded) {
          result.size = BigInteger.nativeMontReduce(this.digits, this.size, modulus.digits, modulus.size, (int)inverse, result.digits);
          if (result.compareMagnitude(modulus) >= 0)
            result.subtractMagnitude(modulus); 
        } else {
          montReduceSoftware(modulus, inverse, result);
        } 
      }
    
    /**
     * Sliding-window Montgomery exponentiation; uses the native routines when they are available.
     */
    static BigInteger modPow(BigInteger base, BigInteger exponent, BigInteger modulus, BigInteger initial, BigInteger montFactor, long inverse) {
        // mod uses modulus's own limb array.
        MutableBigInteger mod = new MutableBigInteger(modulus);
        // Room for the product of two reduced values plus one carry limb.
        int len = 2 * mod.size + 1;
        MutableBigInteger acc = new MutableBigInteger(len);
        MutableBigInteger temp = new MutableBigInteger(len);
        // Stays -1 unless nativeSetParameters returns a handle; only a non-negative handle selects
        // the fast native Montgomery calls below.
        int handle = -1;
        if (BigInteger.nativeLoaded)
          synchronized (ZERO) {
            handle = BigInteger.nativeSetParameters(acc.digits, temp.digits, mod.digits);
          }  
        MutableBigInteger baseMont = new MutableBigInteger(len);
        // Multiplies base by montFactor and reduces once, giving base*montFactor*R^-1 mod modulus,
        // the base's form for the table.
        if (handle >= 0) {
          acc.assign(base);
          baseMont.assign(montFactor);
          acc.montMultiply(handle, baseMont, temp, mod, inverse);
          acc.copyTo(baseMont);
        } else {
          MutableBigInteger baseCopy = new MutableBigInteger(base);
          MutableBigInteger factorCopy = new MutableBigInteger(montFactor);
          baseCopy.multiply(factorCopy, temp);
          temp.montReduce(mod, inverse, baseMont);
        } 
        int windowBits;
        int expBits = exponent.bitLength();
        // Wider windows pay off on longer exponents; e.g. a 1024-bit exponent uses 6 bits and a
        // table of 64 slots.
        if (expBits < 20) {
          windowBits = 1;
        } else if (expBits < 150) {
          windowBits = 3;
        } else if (expBits < 260) {
          windowBits = 4;
        } else if (expBits < 520) {
          windowBits = 5;
        } else {
          windowBits = 6;
        } 
        windowBits = (windowBits > 10) ? 10 : windowBits;
        int tableSize = 1 << windowBits;
        // odd powers of the base in Montgomery form
        MutableBigInteger[] table = new MutableBigInteger[tableSize];
        // Only odd slots are filled: a window index always ends in a one bit after its trailing
        // zeros are stripped, so even slots stay null.
        table[1] = baseMont;
        if (windowBits > 1)
          if (handle >= 0) {
            // acc still equals baseMont here, so this squares the base; each loop step multiplies
            // by that square, giving table[3], table[5] and so on.
            acc.montSquare(handle, temp, mod, inverse);
            MutableBigInteger baseSquared = new MutableBigInteger(len);
            acc.copyTo(baseSquared);
            baseMont.copyTo(acc);
            for (int t = 2; t < tableSize; t += 2) {
              MutableBigInteger entry = new MutableBigInteger(len);
              acc.montMultiply(handle, baseSquared, temp, mod, inverse);
              acc.copyTo(entry);
              table[t + 1] = entry;
            } 
          } else {
            // Software path: temp holds the base squared, and each entry is the previous one times
            // it, reduced in place.
            baseMont.square(temp);
            temp.montReduce(mod, inverse, temp);
            MutableBigInteger previous = baseMont;
            int t;
            for (t = 2; t < tableSize; t += 2) {
              MutableBigInteger entry = new MutableBigInteger(len);
              previous.multiply(temp, entry);
              entry.montReduce(mod, inverse, entry);
              table[t + 1] = entry;
              previous = entry;
            } 
          }  
        // acc is only squared and multiplied by table values, and the single reduction at the end
        // removes one Montgomery factor.
        acc.assign(initial);
        int bit;
        bits: for (bit = expBits - 1; bit >= 0; bit--) {
          // A non-negative chunk only squares acc. A negative chunk has its top bit set, and its
          // top windowBits bits form the window read next.
          int chunk = exponent.bitsAt(bit);
          if (chunk >= 0) {
            if (handle >= 0) {
              acc.montSquare(handle, temp, mod, inverse);
              continue;
            } 
            acc.square(temp);
            temp.montReduce(mod, inverse, acc);
            continue;
          } 
          int index = chunk >>> 32 - windowBits;
          int squarings = windowBits;
          // Trailing zero bits are stripped, so the window shortens; e.g. 10100 gives index 5 and
          // 3 squarings, the multiply consumes 3 bits, and the two zero bits after it are squared
          // as plain bits.
          while ((index & 0x1) == 0) {
            index >>= 1;
            squarings--;
          } 
          if (handle >= 0) {
            int s = 0;
            while (true) {
              if (s < squarings) {
                acc.montSquare(handle, temp, mod, inverse);
                s++;
                continue;
              } 
              acc.montMultiply(handle, table[index], temp, mod, inverse);
              // The for-loop decrement then moves past all bits this window used.
              bit = bit - squarings + 1;
              continue bits;
            } 
          } 
          int s = 0;
          while (true) {
            if (s < squarings) {
              acc.square(temp);
              temp.montReduce(mod, inverse, acc);
              s++;
              continue;
            } 
            acc.multiply(table[index], temp);
            temp.montReduce(mod, inverse, acc);
            bit = bit - squarings + 1;
            continue bits;
          } 
        } 
        // A final reduction takes the result out of Montgomery form.
        acc.montReduce(mod, inverse, temp);
        if (handle >= 0)
          BigInteger.nativeReleaseParameters(handle, acc.digits, temp.digits, mod.digits); 
        return temp.toBigInteger();
      }

    static int min(int first, int second) {
        return (first <= second) ? first : second;
      }

    static int max(int first, int second) {
        return (first >= second) ? first : second;
      }

    /**
     * A negative result from lowestSetBitIn becomes Integer.MAX_VALUE, so a zero coefficient never
     * limits the min taken in extendedGcd.
     */
    int lowestSetBitOrMax() {
        int i = BigInteger.lowestSetBitIn(this.size, this.digits);
        return (i >= 0) ? i : Integer.MAX_VALUE;
      }

    int lowestSetBit() {
        return BigInteger.lowestSetBitIn(this.size, this.digits);
      }

    /**
     * The native routine works on the buffers registered under handle; only the conditional final
     * subtraction happens here.
     */
    private void montSquare(int handle, MutableBigInteger scratch, MutableBigInteger modulus, long inverse) {
        this.size = BigInteger.nativeFastMontSquare(handle, this.digits, this.size, modulus.size, (int)inverse);
        if (compareMagnitude(modulus) >= 0)
          subtractMagnitude(modulus); 
      }

    private void montMultiply(int handle, MutableBigInteger factor, MutableBigInteger scratch, MutableBigInteger modulus, long inverse) {
        this.size = BigInteger.nativeFastMontMultiply(handle, this.digits, this.size, factor.digits, factor.size, modulus.size, (int)inverse);
        if (compareMagnitude(modulus) >= 0)
          subtractMagnitude(modulus); 
      }

    /**
     * Schoolbook long division; returns the quotient and the remainder.
     */
    static BigInteger[] divideAndRemainder(BigInteger dividend, BigInteger divisor) {
        // Two spare limbs absorb the normalization shift, which can reach 63 bits.
        int maxLimbs = dividend.words.length + 2;
        MutableBigInteger mdividend = new MutableBigInteger(maxLimbs);
        mdividend.assign(dividend);
        MutableBigInteger mdivisor = new MutableBigInteger(maxLimbs);
        mdivisor.assign(divisor);
        MutableBigInteger temp = new MutableBigInteger(maxLimbs);
        MutableBigInteger product = new MutableBigInteger(maxLimbs);
        // normalize so that the top bit of the divisor's leading limb is set
        int shift = 0;
        // Counts shifts until the top bit is set; e.g. top limb 0x00010000 gives 15.
        for (int top = mdivisor.digits[mdivisor.size - 1]; top > 0; top <<= 1)
          shift++;
        // An extra 32 bits ensures the divisor has at least two limbs, since divisorHead reads
        // limb j-1 and remainderHead reads limb k-2.
        if (mdivisor.size == 1 || mdividend.size == 1)
          shift += 32; 
        // Buffers rotate: the shifted dividend goes into temp, the old dividend buffer receives
        // the shifted divisor, and the old divisor buffer becomes the new temp.
        if (shift != 0) {
          mdividend.shiftLeft(shift, temp);
          MutableBigInteger unshifted = mdividend;
          mdividend = temp;
          mdivisor.shiftLeft(shift, unshifted);
          temp = mdivisor;
          mdivisor = unshifted;
        } 
        int i = mdividend.size - 1;
        int j = mdivisor.size - 1;
        int quotientTop = i - j;
        int[] quotientDigits = new int[quotientTop + 1];
        // With the divisor's top bit set, the dividend is less than twice the divisor aligned to
        // its top, so the top quotient limb is 0 or 1 and one subtraction settles it.
        mdivisor.shiftLeft(quotientTop << 5, temp);
        if (mdividend.compareMagnitude(temp) >= 0) {
          quotientDigits[quotientTop]++;
          mdividend.subtractMagnitude(temp);
        } 
        // leading two limbs of the divisor and leading three limbs of the remainder
        MutableBigInteger divisorHead = new MutableBigInteger(2);
        divisorHead.size = 2;
        divisorHead.digits[1] = mdivisor.digits[j];
        divisorHead.digits[0] = mdivisor.digits[j - 1];
        MutableBigInteger remainderHead = new MutableBigInteger(3);
        remainderHead.size = 3;
        // Each step produces the quotient limb at pos = k - j - 1 from the top remainder limbs,
        // and stops early once the remainder is zero.
        for (int k = i; k >= j + 1 && mdividend.size != 0; k--) {
          int pos = k - j - 1;
          long estimate;
          // Equal top limbs would give a quotient of 2^32 or more, so the estimate is capped at
          // 2^32 - 1.
          if (mdividend.digits[k] == mdivisor.digits[j]) {
            estimate = INT_MASK;
          } else {
            long numerator = (mdividend.digits[k] & INT_MASK) << 32L | mdividend.digits[k - 1] & INT_MASK;
            long denominator = mdivisor.digits[j] & INT_MASK;
            // A negative numerator is 2^63 or more as unsigned. Halving both operands keeps the
            // signed division usable, and the result is only an estimate refined below. With an odd
            // denominator the halved quotient can reach 2^32, so it is capped like equal limbs.
            if (numerator < 0L) {
              numerator >>>= 1;
              denominator >>>= 1;
            }
            estimate = Math.min(numerator / denominator, INT_MASK);
          } 
          // The top three remainder limbs are checked against the top two divisor limbs times the
          // estimate, lowering the estimate until that product fits.
          remainderHead.digits[2] = mdividend.digits[k];
          remainderHead.digits[1] = mdividend.digits[k - 1];
          remainderHead.digits[0] = mdividend.digits[k - 2];
          // correct the estimated quotient limb downwards
          while (true) {
            divisorHead.multiplyLong(estimate, temp);
            if (temp.compareMagnitude(remainderHead) <= 0)
              break; 
            estimate--;
          } 
          mdivisor.multiplyLong(estimate, temp);
          temp.shiftLeft(pos << 5, product);
          // A still-too-large estimate is corrected by one. The shifted divisor is added before
          // the product is subtracted, because subtractMagnitude needs the minuend at least as
          // large.
          if (mdividend.compareMagnitude(product) < 0) {
            mdivisor.shiftLeft(pos << 5, temp);
            mdividend.addMagnitude(temp);
            mdividend.subtractMagnitude(product);
            estimate--;
          } else {
            mdividend.subtractMagnitude(product);
          } 
          quotientDigits[pos] = (int)estimate;
        } 
        // Undoes the normalization shift, giving the true remainder.
        mdividend.shiftRight(shift, temp);
        BigInteger remainder = temp.toBigInteger();
        // product's object is reused to hold the quotient limbs so leading zeros can be trimmed.
        product.size = quotientDigits.length;
        product.digits = quotientDigits;
        product.normalize();
        BigInteger quotient = product.toBigInteger();
        return new BigInteger[] { quotient, remainder };
      }
    
    /**
     * target's array must hold size limbs.
     */
    void copyTo(MutableBigInteger target) {
        target.size = this.size;
        target.signum = this.signum;
        for (int i = 0; i < this.size; i++)
          target.digits[i] = this.digits[i]; 
      }

    /**
     * Takes magnitude and size from value.words and sets signum to 1.
     */
    void assign(BigInteger value) {
        this.size = value.words.length;
        this.signum = 1;
        for (int i = 0; i < this.size; i++)
          this.digits[i] = value.words[i]; 
      }

    /**
     * Compares magnitudes only: more used limbs means larger, otherwise limbs are compared
     * unsigned from the top.
     */
    int compareMagnitude(MutableBigInteger other) {
        int i = this.size;
        int j = other.size;
        if (i > j)
          return 1; 
        if (i < j)
          return -1; 
        while (i > 0) {
          i--;
          long l1 = this.digits[i] & INT_MASK;
          long l2 = other.digits[i] & INT_MASK;
          if (l1 > l2)
            return 1; 
          if (l1 < l2)
            return -1; 
        } 
        return 0;
      }

    /**
     * Binary extended Euclidean algorithm; returns the gcd and the coefficient belonging to the second operand's
     * combination, made non-negative by adding the first operand.
     */
    static BigInteger[] extendedGcd(BigInteger first, BigInteger second) {
        // First operand 1 returns {1, 1} directly.
        if (first.compareTo(BigInteger.ONE) == 0)
          return new BigInteger[] { BigInteger.ONE, BigInteger.ONE }; 
        int maxLimbs = max(first.words.length, second.words.length) + 2;
        MutableBigInteger u1 = new MutableBigInteger(maxLimbs);
        u1.assign(first);
        // Unshifted copy of the first operand, used at the end to make the coefficient
        // non-negative.
        MutableBigInteger firstOperand = new MutableBigInteger(maxLimbs);
        firstOperand.assign(first);
        MutableBigInteger u2 = new MutableBigInteger(maxLimbs);
        u2.assign(second);
        MutableBigInteger temp = new MutableBigInteger(maxLimbs);
        // remove the common power of two
        int shift = min(u1.lowestSetBit(), u2.lowestSetBit());
        if (shift > 0) {
          u1.shiftRight(shift, temp);
          u1.swap(temp);
          u2.shiftRight(shift, temp);
          u2.swap(temp);
        } 
        MutableBigInteger x = new MutableBigInteger(maxLimbs);
        u1.copyTo(x);
        MutableBigInteger y = new MutableBigInteger(maxLimbs);
        u2.copyTo(y);
        // Invariants: x = xCoeff1*u1 + xCoeff2*u2 and y = yCoeff1*u1 + yCoeff2*u2, starting from x
        // = u1 and y = u2.
        MutableBigInteger xCoeff1 = new MutableBigInteger(maxLimbs);
        ONE.copyTo(xCoeff1);
        MutableBigInteger xCoeff2 = new MutableBigInteger(maxLimbs);
        MutableBigInteger yCoeff1 = new MutableBigInteger(maxLimbs);
        MutableBigInteger yCoeff2 = new MutableBigInteger(maxLimbs);
        ONE.copyTo(yCoeff2);
        while (true) {
          int j;
          // Each halving of x is mirrored on its coefficients: in bulk when both share k factors
          // of two, otherwise after adding u2 to xCoeff1 and subtracting u1 from xCoeff2, which
          // leaves the combination unchanged.
          if ((j = x.lowestSetBit()) > 0) {
            x.shiftRight(j, temp);
            x.swap(temp);
            while (j > 0) {
              // lowestSetBitOrMax lets a zero coefficient, which any power of two divides, leave k
              // to the other one.
              int k = min(xCoeff1.lowestSetBitOrMax(), xCoeff2.lowestSetBitOrMax());
              if (k > 0) {
                if (k > j)
                  k = j; 
                j -= k;
                xCoeff1.shiftRight(k, temp);
                xCoeff1.swap(temp);
                xCoeff2.shiftRight(k, temp);
                xCoeff2.swap(temp);
                continue;
              } 
              j--;
              xCoeff1.add(u2, temp);
              xCoeff1.shiftRight(1, temp);
              xCoeff1.swap(temp);
              xCoeff2.subtract(u1, temp);
              xCoeff2.shiftRight(1, temp);
              xCoeff2.swap(temp);
            } 
            continue;
          } 
          // The same factor-of-two removal for y and its coefficients.
          while ((j = y.lowestSetBit()) > 0) {
            y.shiftRight(j, temp);
            y.swap(temp);
            while (j > 0) {
              int k = min(yCoeff1.lowestSetBitOrMax(), yCoeff2.lowestSetBitOrMax());
              if (k > 0) {
                if (k > j)
                  k = j; 
                j -= k;
                yCoeff1.shiftRight(k, temp);
                yCoeff1.swap(temp);
                yCoeff2.shiftRight(k, temp);
                yCoeff2.swap(temp);
                continue;
              } 
              j--;
              yCoeff1.add(u2, temp);
              yCoeff1.shiftRight(1, temp);
              yCoeff1.swap(temp);
              yCoeff2.subtract(u1, temp);
              yCoeff2.shiftRight(1, temp);
              yCoeff2.swap(temp);
            } 
          } 
          // The larger value loses the smaller one, and its coefficients lose the other's, keeping
          // both invariants.
          if (x.compare(y) >= 0) {
            x.subtract(y, temp);
            xCoeff1.subtract(yCoeff1, temp);
            xCoeff2.subtract(yCoeff2, temp);
          } else {
            y.subtract(x, temp);
            yCoeff1.subtract(xCoeff1, temp);
            yCoeff2.subtract(xCoeff2, temp);
          } 
          // When x reaches zero, y holds the gcd of the shifted operands.
          if (x.size == 0) {
            if (shift != 0) {
              y.shiftLeft(shift, temp);
              y.swap(temp);
            } 
            // E.g. coefficient -7 with first operand 5 becomes 3 after two additions.
            while (yCoeff2.signum < 0)
              yCoeff2.add(firstOperand, temp); 
            BigInteger gcd = y.toBigInteger();
            BigInteger coefficient = yCoeff2.toBigInteger();
            return new BigInteger[] { gcd, coefficient };
          } 
        } 
      }
      
    
    /**
     * Adds other's magnitude in place, ignoring signs; the array needs a limb beyond the longer
     * operand for the carry.
     */
    void addMagnitude(MutableBigInteger other) {
        int i = other.size;
        int[] otherDigits = other.digits;
        // Limbs from this.size through other.size are cleared so stale values are not summed and
        // the carry limb starts at zero.
        for (int j = this.size; j <= i; j++)
          this.digits[j] = 0; 
        long l = 0L;
        int pos;
        for (pos = 0; pos < i; pos++) {
          l += (this.digits[pos] & INT_MASK) + (otherDigits[pos] & INT_MASK);
          this.digits[pos] = (int)l;
          l >>>= 32L;
        } 
        // E.g. [0xFFFFFFFF] + [1]: limb 0 becomes 0, carry 1 turns the cleared limb 1 into 1, and
        // size becomes 2.
        if (l != 0L) {
          // propagate the carry while the incremented limb wraps to zero
          int k;
          do {
            k = this.digits[pos];
            this.digits[pos] = ++k;
            pos++;
          } while (k == 0); 
        }
        // size grows to the highest limb written and never shrinks here.
        if (pos > this.size)
          this.size = pos; 
      }

    /**
     * Empty storage for capacity limbs, holding zero.
     */
    MutableBigInteger(int capacity) {
        this.digits = new int[capacity];
        this.size = 0;
        this.signum = 1;
      }
      
      MutableBigInteger(BigInteger value) {
        this.digits = value.words;
        this.size = this.digits.length;
        this.signum = 1;
      }
}
