/*
 * Generates RSA key pairs. generateKeyPair picks a prime size from keySize, builds two primes with
 * generateRsaPrime, and derives the public and private values from them, including the CRT parts.
 * Each prime candidate is first screened by hasSmallFactor, a trial division by the odd primes 3
 * to 43, and then by passesMillerRabin. initialize sets the size, the generator and an optional
 * public exponent, which generateKeyPair later reads; if no generator was set, the default one is
 * used.
 */
package iaik.me.security.rsa;

import iaik.me.security.BigInteger;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.KeyPairGenerator;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.utils.SysUtil;

import java.util.Random;

public class RSAKeyPairGenerator extends KeyPairGenerator {

   // product of the primes 29, 31, 37, 41 and 43
   private static final long SIEVE_MODULUS_2 = 58642669;

   // product of the odd primes from 3 to 23
   private static final long SIEVE_MODULUS_1 = 111546435;

   // product of the small odd primes used for trial division
   private static final BigInteger SMALL_PRIMES_PRODUCT = BigInteger
         .valueOf(6541380665835015L);

   /**
    * Together with SIZE_NUMERATOR this gives the factor 1.42 that generateRsaPrime applies to the
    * lowest acceptable random start.
    */
   private static BigInteger SIZE_DENOMINATOR = BigInteger.valueOf(100);

   private static BigInteger SIZE_NUMERATOR = BigInteger.valueOf(142);

   private SecureRandom random;

   private BigInteger publicExponent;

   private int keySize;

   private static final BigInteger DEFAULT_PUBLIC_EXPONENT = BigInteger.valueOf(65537L);

   private static final BigInteger TWO = BigInteger.valueOf(2);

   private static final BigInteger ONE = BigInteger.valueOf(1);

   private static final BigInteger ZERO = BigInteger.valueOf(0);

   private static BigInteger nextProbablePrime(BigInteger initial) {
      // Setting bit 0 makes the start odd and adding 2 keeps it odd, so only odd values are
      // tested; an odd input is itself the first candidate.
      BigInteger candidate = initial.setBit(0);
      while (!isProbablePrime(candidate)) {
         candidate = candidate.add(TWO);
      }
      return candidate;
   }

   private static boolean passesMillerRabin(BigInteger candidate) {
      // The round count k falls as the bit length rises, from 27 for up to 100 bits down to 2
      // above 1250 bits.
      int t = candidate.bitLength();
      int k; // the number of iterations
      if (t <= 500) {
         if (t <= 100) {
            k = 27;
         } else if (t <= 150) {
            k = 18;
         } else if (t <= 200) {
            k = 15;
         } else if (t <= 250) {
            k = 12;
         } else if (t <= 300) {
            k = 9;
         } else if (t <= 350) {
            k = 8;
         } else if (t <= 400) {
            k = 7;
         } else {
            k = 6;
         }
      } else {
         if (t <= 600) {
            k = 5;
         } else if (t <= 800) {
            k = 4;
         } else if (t <= 1250) {
            k = 3;
         } else {
            k = 2;
         }
      }
      BigInteger nMinusOne = candidate.subtract(ONE);
      // n - 1 is written as 2^s * m with m odd; for n = 13, n - 1 = 12 gives s = 2 and m = 3.
      int s = nMinusOne.getLowestSetBit();
      BigInteger m = nMinusOne.shiftRight(s);
      BigInteger nMinusFour = candidate.subtract(BigInteger.valueOf(4));
      byte[] seedBytes = new byte[20];
      SysUtil.nextBytes(new Random(), seedBytes);
      SecureRandom generator = SecureRandom.getDefault();
      generator.setSeed(seedBytes);
      for (int i = 1; i <= k; ++i) {
         // Reducing a random number of t + 4 bits modulo n - 4 and then adding 2 puts the witness
         // in the range 2 .. n - 3.
         BigInteger a = new BigInteger(t + 4, generator).mod(nMinusFour).add(TWO);
         BigInteger b = a.modPow(m, candidate);
         if (b.compareTo(ONE) != 0 && b.compareTo(nMinusOne) != 0) {
            // b is squared at most s - 1 times; reaching 1 before n - 1 proves the candidate
            // composite, and so does ending on any value other than n - 1.
            for (int j = 1; j <= s - 1; ++j) {
               if (j != 1 && b.compareTo(nMinusOne) == 0)
                  break;
               b = b.modPow(TWO, candidate);
               if (b.compareTo(ONE) == 0) {
                  return false;
               }
            }
            if (b.compareTo(nMinusOne) != 0) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Tests probable primality by trial division by small primes followed by
    * the Miller-Rabin test.
    * 
    * @param candidate
    *           the number to test
    * @return true if the number is probably prime, false if it is definitely not
    *         prime
    **/
   private static boolean isProbablePrime(BigInteger candidate) {
      if (candidate.compareTo(ONE) <= 0)
         return false;
      if (hasSmallFactor(candidate))
         return false;
      return passesMillerRabin(candidate);
   }

   public void initialize(int modulusLength, Object params, SecureRandom random)
         throws CryptoException {
      this.keySize = modulusLength;
      this.random = random;
      if (params != null) {
         if (params instanceof BigInteger) {
            this.publicExponent = (BigInteger) params;
         } else {
            throw new CryptoException("Parameter must be BigInteger (public exponent)!");
         }
      }
   }

   private static boolean hasSmallFactor(BigInteger candidate) {
      if (!candidate.testBit(0)) {
         return true;
      }
      // Both sieve moduli divide SMALL_PRIMES_PRODUCT, so reducing this remainder by either one
      // gives the same residue as reducing the candidate itself, and that residue fits in an int.
      long remainder = candidate.mod(SMALL_PRIMES_PRODUCT).longValue();

      int threeDivCount = 0;
      int fiveDivCount = 0;
      int sevenDivCount = 0;
      int elevenDivCount = 0;
      int thirteenDivCount = 0;
      int seventeenDivCount = 0;
      int nineteenDivCount = 0;
      int twentyThreeDivCount = 0;

      // A residue divisible by one of the primes 3 to 23 means the candidate is divisible by it
      // too; for a candidate of 21 the residue is 21, which is divisible by 3 and 7.
      int modulus1 = (int) (remainder % SIEVE_MODULUS_1);
      if (modulus1 % 3 == 0)
         ++threeDivCount;
      if (modulus1 % 5 == 0)
         ++fiveDivCount;
      if (modulus1 % 7 == 0)
         ++sevenDivCount;
      if (modulus1 % 11 == 0)
         ++elevenDivCount;
      if (modulus1 % 13 == 0)
         ++thirteenDivCount;
      if (modulus1 % 17 == 0)
         ++seventeenDivCount;
      if (modulus1 % 19 == 0)
         ++nineteenDivCount;
      if (modulus1 % 23 == 0)
         ++twentyThreeDivCount;

      if (threeDivCount != 0 || fiveDivCount != 0 || sevenDivCount != 0
            || elevenDivCount != 0 || thirteenDivCount != 0 || seventeenDivCount != 0
            || nineteenDivCount != 0 || twentyThreeDivCount != 0) {
         return true;
      } else {
         int divMod29 = 0;
         int divMod31 = 0;
         int divMod37 = 0;
         int divMod41 = 0;
         int divMod43 = 0;

         int modulus2 = (int) (remainder % SIEVE_MODULUS_2);
         if (modulus2 % 29 == 0)
            ++divMod29;
         if (modulus2 % 31 == 0)
            ++divMod31;
         if (modulus2 % 37 == 0)
            ++divMod37;
         if (modulus2 % 41 == 0)
            ++divMod41;
         if (modulus2 % 43 == 0)
            ++divMod43;

         if (divMod29 != 0 || divMod31 != 0 || divMod37 != 0 || divMod41 != 0
               || divMod43 != 0) {
            return true;
         } else {
            return false;
         }
      }
   }

   private static BigInteger generateRsaPrime(int sizeIndex, SecureRandom generator) {
      // Random starts of 512 + 128 * sizeIndex bits are redrawn until they reach 1.42 times 2^(511
      // + 128 * sizeIndex); for sizeIndex 0 that bound is 1.42 * 2^511.
      BigInteger smallBound = ZERO
            .setBit(511 + 128 * sizeIndex).multiply(
                  SIZE_NUMERATOR).divide(SIZE_DENOMINATOR);
      BigInteger p;
      do {
         p = new BigInteger(512 + 128 * sizeIndex, generator);
      } while (p.compareTo(smallBound) == -1);
      // two auxiliary primes of 101 bits
      BigInteger p1 = nextProbablePrime(new BigInteger(101, generator));
      BigInteger q1 = nextProbablePrime(new BigInteger(101, generator));
      // q2 and p2 combine the two 101-bit auxiliary primes p1 and q1 through their inverses modulo
      // each other, and their positive difference is the residue that the prime search below
      // targets modulo p1 * q1.
      BigInteger q2 = q1.modInverse(p1).multiply(q1);
      BigInteger p2 = p1.modInverse(q1).multiply(p1);
      BigInteger number = null;
      if (q2.compareTo(p2) >= 0) {
         number = q2.subtract(p2);
      } else
         number = p2.subtract(q2);
      BigInteger modpq = p1.multiply(q1);
      // smallest value not below p that is congruent to number modulo p1 * q1
      BigInteger q = p.add(number.mod(modpq).add(modpq).subtract(p.mod(modpq)).mod(modpq));
      // Each step adds p1 * q1, so every candidate tried keeps the residue fixed above.
      while (!isProbablePrime(q)) {
         q = q.add(modpq);
      }
      return q;
   }

   public CryptoBag generateKeyPair() {

      if (random == null)
         this.random = SecureRandom.getDefault();
      if (keySize < 512) {
         keySize = 512;
      }
      int sizeIndex;
      if (keySize >= 1024) {
         // sizeIndex sets the prime size to 512 + 128 * sizeIndex bits: key sizes 512 and 768 give
         // -2 and -1 (256- and 384-bit primes), 1024 gives 0 (512 bits), and 2048 gives 4 (1024
         // bits).
         sizeIndex = (keySize - 769) / 256;
      } else {
         sizeIndex = (keySize - 1024) / 256;
      }
      while (true) {

         BigInteger p = generateRsaPrime(sizeIndex, random);
         BigInteger q = generateRsaPrime(sizeIndex, random);
         if (p.compareTo(q) < 0) {
            // make p the larger prime
            BigInteger temp = p;
            p = q;
            q = temp;
         }
         // The pair is kept only if p - q has at least 412 + 128 * sizeIndex bits, which is 100
         // fewer than the prime size; otherwise the loop draws both primes again.
         BigInteger difference = p.subtract(q);
         if (difference.abs().bitLength() >= 412 + 128 * sizeIndex) {
            BigInteger pMinusOne = p.subtract(ONE);
            BigInteger qMinusOne = q.subtract(ONE);
            BigInteger phi = pMinusOne.multiply(qMinusOne);
            BigInteger e;
            // Starting from 65537, e rises by 2 until it is coprime to phi, so that d = e^-1 mod
            // phi exists; an exponent given through initialize is never changed, and the primes
            // are redrawn instead.
            if (publicExponent == null) {
               e = DEFAULT_PUBLIC_EXPONENT;
               while (e.gcd(phi).compareTo(ONE) != 0)
                  e = e.add(TWO);
            } else {
               e = publicExponent;
               if (e.gcd(phi).compareTo(ONE) != 0) {
                  continue;
               }
            }
            BigInteger modulus = p.multiply(q);
            BigInteger d = e.modInverse(phi);
            BigInteger dmp1 = d.mod(pMinusOne);
            BigInteger dmq1 = d.mod(qMinusOne);
            BigInteger qInverse = q.modInverse(p);
            return CryptoBag.makeKeyPair(
                  PublicKey.makeRSAPublicKey(modulus, e), PrivateKey.makeRSAPrivateKey(
                        modulus, e, d, p, q, dmp1, dmq1, qInverse));
         }
      }
   }
}
