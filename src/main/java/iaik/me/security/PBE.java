/*
 * Derives keys and IVs from a password with one of three schemes (a PBKDF2 built on HMAC-SHA1, the
 * single MD5 chain of PKCS#5 v1, or the SHA-1 based PKCS#12 derivation) and returns a Cipher or
 * Mac set up with them. Instances come from the static factories, which fix algorithm, scheme, key
 * and IV lengths. The first getCipher or getMac call then locks the instance into cipher or MAC
 * use through the state field. That call also records the salt, iteration count and IV, which
 * getASN1 later encodes as a PBES2 or PBMAC1 algorithm identifier. The static getCipher and getMac
 * overloads run the other way, parsing such an identifier and building a cipher or MAC from it.
 */
package iaik.me.security;

import iaik.me.asn1.ASN1;
import iaik.me.utils.CryptoUtils;
import iaik.me.utils.Util;

import java.io.IOException;

public class PBE {

  //Instance
  private String algorithm;
  /**
   * Selects the branch taken in deriveKey and getMac; the constructor maps zero or negative values
   * to DEFAULT_KDF, which is the PKCS#5 v2 scheme.
   */
  private int kdfType;  
  private int keyLength;
  private byte[] iv;
  private int ivLength;

  private byte[] salt;
  private int iterationCount;
  /**
   * Starts as STATE_NONE unless a factory fixes it; getCipher and getMac each refuse an instance
   * already set to the other use.
   */
  private int state;

  private static final int KDF_TYPE_PKCS5V1 = 1;
  private static final int DEFAULT_KDF = 2;
  private static final int KDF_TYPE_PKCS12 = 3;
  private static final int STATE_NONE = 0;
  
  private static final int STATE_CIPHER = 1;
  private static final int STATE_MAC = 2;

  public static final int IV_RANDOM = -1;
  public static final int IV_PASSWORD_BASED = 0;

  public static final int KDF_PKCS12 = 3;
  public static final int KDF_PKCS5V2 = 2;
  public static final int KDF_PKCS5V1 = 1;
  
  private static final String HMAC_SHA1 = "HmacSHA1";

  private static final String DES_CBC = "DES/CBC/PKCS5Padding";
  private static final String RC2_CBC = "RC2/CBC/PKCS5Padding";
  private static final String DESEDE_CBC = "DESede/CBC/PKCS5Padding";
  
  //old ksc/ksm
  private static final String OLD_KEYSTORE_CIPHER = "oldksc";
  private static final String OLD_KEYSTORE_MAC = "oldksm";

  
  private static final String OID_OLD_IAIK_KEYSTORE = "1.2.840.113549.1.5.9";
  private static final String OID_PKCS5_PBMAC1 = "1.2.840.113549.1.5.14";

  public static final String OID_PKCS5_PBES2 = "1.2.840.113549.1.5.13";
  private static final String OID_PKCS5_PBKDF2 = "1.2.840.113549.1.5.12";

  public static final String OID_PKCS5V1_DES_MD5 = "1.2.840.113549.1.5.3";
  public static final String OID_PKCS12_RC2_40_SHA = "1.2.840.113549.1.12.1.6";
  public static final String OID_PKCS12_DES_EDE_168_SHA = "1.2.840.113549.1.12.1.3";

  private static final int DEFAULT_ITERATION_COUNT = 2048;

  private static final boolean USE_BIGINT_INPUT = false;
  private static final boolean PRECOMPUTE_MODULUS = false;

  static {
    ASN1.register(OID_PKCS12_DES_EDE_168_SHA, 
        "PKCS#12:pbeWithSHAAnd3-KeyTripleDES-CBC");
    ASN1.register(OID_PKCS12_RC2_40_SHA, 
    "PKCS#12:pbeWithSHAAnd40BitRC2-CBC");
    ASN1.register(OID_PKCS5V1_DES_MD5, 
    "PKCS#5v1:pbeWithMD5AndDES-CBC");
    ASN1.register(OID_OLD_IAIK_KEYSTORE, "oldIaikKeyStore");

  }

  /**
   * Each output block starts as the HMAC of salt plus the block index buffer after Util.increment,
   * then is XORed with iterations minus one further chained HMACs. Blocks are taken whole until
   * the last, which is cut to fit: keyLength 32 with a 20-byte HMAC-SHA1 gives 20 bytes from the
   * first block and 12 from the second.
   */
  private  static byte[] deriveKeyPbkdf2(int keyLength, char[] password, byte[] salt, int iterations) throws CryptoException {
    
    // Only the low 8 bits of each char become key material.
    byte[] pwd = new byte[password.length];
    for (int i = 0; i < password.length; i++) {
      pwd[i] = (byte) password[i];
    }

    Mac f = Mac.getInstance(HMAC_SHA1);
    f.init(CryptoBag.makeSecretKey(pwd), null);

    int hl = f.getMacLength();

    byte[] blockIndex = new byte[4];
    byte[] ui = new byte[hl];
    byte[] t = new byte[hl];

    byte[] key = new byte[keyLength];

    int i,s = 0;
    do {
      f.update(salt);
      f.update(Util.increment(blockIndex));
      f.doFinal(ui, 0);
      System.arraycopy(ui, 0, t, 0, hl);
      for (int c = 1; c < iterations; c++) {
        f.update(ui);
        f.doFinal(ui, 0);
        for (i = 0; i < hl; i++) {
          t[i] ^= ui[i];          
        }
      }
      for (i = 0; i < hl && s < keyLength; i++,s++) {
        key[s] = t[i];
      }
    } while (s < keyLength);
    
    return key;
  }
  
  /**
   * Hashes the password bytes and the salt with MD5, then rehashes the 16-byte result iterations
   * minus one times. The caller slices the key and IV out of those 16 bytes, for example 8 + 8 for
   * DES.
   */
  private static byte[] deriveKeyPkcs5v1(char[] password, byte[] salt, int iterations) throws CryptoException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] buffer = new byte[md.getDigestLength()];
    
    for (int i = 0; i < password.length; i++) {
      md.update((byte) password[i]);
    }
    md.update(salt);
    
    md.digest(buffer, 0);
    
    for (int i = 1; i < iterations; i++) {
      md.update(buffer, 0, buffer.length);
      md.digest(buffer, 0);
    }
    return buffer;
  }
  
  /**
   * The diversifier tells the outputs apart: callers pass 1 for the key, 2 for the IV and 3 for a
   * MAC key. n is the number of output bytes wanted.
   */
  private static byte[] deriveKeyPkcs12(int n, char[] password, byte[] salt,
      int iterations, int diversifier) throws CryptoException {
    MessageDigest md = MessageDigest.getInstance("SHA");
    // SHA-1 output length in bytes
    int u = 20;

    int r = 512;
    int v = (r + 7) / 8;

    // Each char is written big-endian as two bytes, and the array is two bytes longer than that,
    // so its last two bytes stay zero; an empty password still yields two bytes.
    byte[] plain = new byte[2*(password.length + 1)];
    for (int i = 0; i < password.length; i++) {
      plain[2*i] = (byte) (password[i] >> 8);
      plain[2*i+1] = (byte) password[i];
    }

    int vl = v * 8;
    int sl = salt.length * 8;
    int pl = plain.length * 8;
    // s1 and s2 round salt and password up to whole 64-byte blocks: an 8-byte salt gives s1 = 1,
    // and a 2-char password (6 bytes) gives s2 = 1.
    int s1 = (sl + vl - 1) / vl;
    int s2 = (pl + vl - 1) / vl;

    int s = vl * s1;
    int pp = vl * s2;

    byte[] d = new byte[v];
    byte[] s3 = new byte[s / 8];
    byte[] p3 = new byte[pp / 8];

    byte[] i1 = new byte[(s + pp) / 8];

    byte[] b = new byte[v];

    for (int i = 0; i < d.length; i++) {
      d[i] = (byte) diversifier;
    }

    int sui = 0;
    // Fills s3 with whole copies of the salt, then copies the part that remains; an 8-byte salt
    // fits 8 times into 64 bytes and leaves nothing over.
    while (sui < s / sl) {
      System.arraycopy(salt, 0, s3, sui * salt.length, salt.length);
      sui++;
    }
    System.arraycopy(salt, 0, s3, sui * salt.length, (s - (sui * sl)) / 8);

    sui = 0;
    // The same filling for the password: 6 bytes copied 10 times makes 60 bytes, and then 4 bytes
    // of a further copy end the 64-byte block.
    while (sui < pp / pl) {
      System.arraycopy(plain, 0, p3, sui * plain.length, plain.length);
      sui++;
    }
    System.arraycopy(plain, 0, p3, sui * plain.length, (pp - (sui * pl)) / 8);

    System.arraycopy(s3, 0, i1, 0, s / 8);
    System.arraycopy(p3, 0, i1, s / 8, pp / 8);

    // Number of 20-byte SHA-1 blocks needed: n = 24 gives ceilDiv(192, 160) = 2, so k holds 40
    // bytes and the first 24 are returned.
    int n2 = ceilDiv(n * 8, u * 8);

    byte[] k = new byte[n2 * u];

    BigInteger ij;
    BigInteger pcb = PRECOMPUTE_MODULUS ? BigInteger.valueOf(0).setBit(v * 8) : null;

    int p = 0;
    int sp = 0;
    // number of v-byte blocks in I
    int plk = s1 + s2;

    while (p < n2) {
      // Ai = H^iterations(D || I)
      md.update(d);
      md.update(i1);
      // Each digest() call resets the digest, so every pass hashes only the previous 20-byte
      // result.
      for (int i = 0; i < iterations - 1; i++) {
        md.update(md.digest());
      }
      byte[] ai = md.digest();
      
      //store Ai in output array
      System.arraycopy(ai, 0, k, p * u, u);

      //compute B by repeating Ai
      int ci;
      // B is Ai repeated to 64 bytes: three whole copies fill 60 bytes, then the last copy adds 4.
      for (ci = 0; ci < v / u; ci++) {
        System.arraycopy(ai, 0, b, ci * u, u);
      }
      System.arraycopy(ai, 0, b, ci * u, v - ci * u);

      while (sp < plk) {
        byte[] i2 = new byte[v];
        System.arraycopy(i1, sp * v, i2, 0, v);

        //Ij = (Ij + B + 1) mod 2 ** (v * 8)
        BigInteger bi = new BigInteger(1, i2);
        BigInteger bi1 = new BigInteger(1, b);
        BigInteger bi2 = BigInteger.valueOf(1);
  
        ij = bi.add(bi1);        
        ij = ij.add(bi2);
        ij = ij.mod(BigInteger.valueOf(0).setBit(v * 8));
        
        i2 = ij.toByteArray();
        int vi2 = i2.length;
        
        // toByteArray may add a leading sign byte, giving 65 bytes, which is skipped. A shorter
        // result is right-aligned and its leading bytes are zeroed, so every block keeps exactly v
        // bytes.
        if (vi2 > v) {
          System.arraycopy(i2, 1, i1, sp * v, v);
        } else if (vi2 < v) {
          System.arraycopy(i2, 0, i1, sp * v + v - vi2, Math.min(v, vi2));
          for (int i = 0; i < v - vi2; i++) {
            i1[sp * v + i] = 0;
          }
        } else {
          System.arraycopy(i2, 0, i1, sp * v, v);
        }
        sp++;
      } //while
      sp = 0;
      p++;
    }

    byte[] out = new byte[n];
    System.arraycopy(k, 0, out, 0, n);

    return out;
  }


  public byte[] getSalt() {
    return salt;
  }
  
  /**
   * The MAC key length is stored on the instance the first time, so later calls and getASN1 reuse
   * it. PKCS#12 gets a 16-byte random salt and the other schemes 8 bytes. An iteration count below
   * 1 becomes 2048.
   */
  public Mac getMac(char[] password, byte[] salt, int iterations, SecureRandom random) throws CryptoException {
    switch (state) {
      case STATE_NONE:
        state = STATE_MAC;
        break;
      case STATE_MAC:
        break;
      default:
        throw new CryptoException("PBE not initialized as mac");
    }    
    
    if (algorithm == null){
      algorithm = HMAC_SHA1;
    }
    
    if (salt == null) {
      if (random == null) {
        random = SecureRandom.getDefault();
      }
      
      if (kdfType == KDF_PKCS12) {
        salt = new byte[8 * 2];
      } else {
        salt = new byte[8];
      }
      
      random.nextBytes(salt);
    }

    if (iterations < 1) {
      iterations = DEFAULT_ITERATION_COUNT;
    }

    this.salt = salt;
    iterationCount = iterations;

    Mac m = Mac.getInstance(algorithm);
    if (keyLength == 0) {
      // With no set key length, the MAC's own length is used.
      keyLength = m.getMacLength();
    }

    // PKCS#12 derives the MAC key with diversifier 3. PKCS#5 v1 has no MAC path and throws.
    if (kdfType == KDF_PKCS12) {
      byte[] key = deriveKeyPkcs12(keyLength, password, salt, iterations, 3);
      
      m.init(CryptoBag.makeSecretKey(key), null);
      
      return m;
    } else if (kdfType == KDF_PKCS5V2) {
      byte[] key = deriveKeyPbkdf2(keyLength, password, salt, iterations);
      
      m.init(CryptoBag.makeSecretKey(key), null);
      
      return m;
    } else {
      throw new CryptoException("Not implemented");
    }    
  }
  
  /**
   * Expects a PBMAC1 identifier whose parameters hold a PBKDF2 identifier, with salt and iteration
   * count, followed by the MAC algorithm identifier. Any other OID, or a KDF other than PBKDF2,
   * throws.
   */
  public static Mac getMac(ASN1 data, char[] password) throws IOException, CryptoException {
    String oid = data.getElementAt(0).gvString();
    ASN1 encryptionInfo = data.getElementAt(1);
    
    if (oid.equals(OID_PKCS5_PBMAC1)) {
      ASN1 kdf = encryptionInfo.getElementAt(0);
      ASN1 enc = encryptionInfo.getElementAt(1);
      
      if (!kdf.getElementAt(0).gvString().equals(OID_PKCS5_PBKDF2)) {
        throw new CryptoException("Only PBKDF2 supported for PBES2");
      }      
      
      ASN1 kdfParameters = kdf.getElementAt(1);
      
      byte[] salt = kdfParameters.getElementAt(0).gvByteArray();
      int iterationCount = kdfParameters.getElementAt(1).gvInt();           
      
      String algorithmName = enc.getElementAt(0).gvString();
      
      // keyLength 0 is passed here, so getMac takes the MAC's own length.
      PBE pbe = new PBE(algorithmName, KDF_PKCS5V2, 0, 0, null, STATE_MAC);
    
      return pbe.getMac(password, salt, iterationCount, null);
    } else {
      throw new CryptoException("Unsupported algorithm " + oid);
    }
  }


  public int getIterationCount() {
    return iterationCount;
  }

  public static PBE getInstance(String algorithm, int kdfType, int keyLength, int ivLength, byte[] iv) {
    return new PBE(algorithm, kdfType, keyLength, ivLength, iv, STATE_NONE);
  }
  
  /**
   * The ciphers are given an IV length of 8 so their IV is derived from the password. The two MAC
   * cases use IV length 0, and the SHA1 case matches any OID that ASN1 names SHA1.
   */
  public static PBE getInstance(String oidPbes) throws CryptoException {
    if (oidPbes.equals(OID_PKCS12_DES_EDE_168_SHA)) {
      return new PBE(DESEDE_CBC, KDF_PKCS12, 24, 8, null, STATE_CIPHER);
    } else if (oidPbes.equals(OID_PKCS12_RC2_40_SHA)) {
      return new PBE(RC2_CBC, KDF_PKCS12, 5, 8, null, STATE_CIPHER);
    } else if (ASN1.getName(oidPbes).equals("SHA1")) {
      return new PBE(HMAC_SHA1, KDF_PKCS12, 20, 0, null, STATE_MAC);
    } else if (oidPbes.equals(OID_PKCS5V1_DES_MD5)) {
      return new PBE(DES_CBC, KDF_PKCS5V1, 8, 8, null, STATE_CIPHER);      
    } else if (oidPbes.equals(OLD_KEYSTORE_CIPHER)) {
      return new PBE(DESEDE_CBC, KDF_PKCS5V2, 24, 8, null, STATE_CIPHER);
    } else if (oidPbes.equals(OLD_KEYSTORE_MAC)) {
      return new PBE(HMAC_SHA1, KDF_PKCS5V2, 32, 0, null, STATE_MAC);
    } else {        
      throw new CryptoException("Unsupported algorithm " + oidPbes);
    }
  }
  
  /**
   * Always builds a decrypting cipher from a PBES2 identifier. The IV taken from the parameters is
   * handed to the constructor, which sets ivLength to 0 so the stored IV is kept and not derived.
   */
  public static Cipher getCipher(ASN1 data, char[] password) throws IOException, CryptoException {
    String oid = data.getElementAt(0).gvString();
    ASN1 encryptionInfo = data.getElementAt(1);
    
    if (oid.equals(OID_PKCS5_PBES2)) {
      ASN1 kdf = encryptionInfo.getElementAt(0);
      ASN1 cipher = encryptionInfo.getElementAt(1);
      
      if (!kdf.getElementAt(0).gvString().equals(OID_PKCS5_PBKDF2)) {
        throw new CryptoException("Only PBKDF2 supported for PBES2");
      }      
      
      ASN1 kdfParameters = kdf.getElementAt(1);
      
      byte[] salt = kdfParameters.getElementAt(0).gvByteArray();
      int iterationCount = kdfParameters.getElementAt(1).gvInt();           
      
      String name = cipher.getElementAt(0).gvString();
      ASN1 iv = cipher.getElementAt(1);
      
      if (iv.getType() != ASN1.TYPE_OCTET_STRING) {
        throw new CryptoException("Encryption params must be iv");
      }
      byte[] im = iv.gvByteArray();
      
      PBE pbe = new PBE(name, KDF_PKCS5V2, 0, 0, im, STATE_CIPHER);
    
      return pbe.getCipher(Cipher.DECRYPT_MODE, password, salt, iterationCount, null);
    } else {
      throw new CryptoException("Unsupported algorithm " + oid);
    }
  }
  
  /**
   * Salt defaults to 8 random bytes and an iteration count below 1 to 2048. The key length, when
   * unset, is the second entry of cipher.getKeyLength().
   */
  public Cipher getCipher(int mode, char[] password, byte[] salt, int iterationCount, SecureRandom random)
      throws CryptoException {
    switch (state) {
      case STATE_NONE:
        state = STATE_CIPHER;
        break;
      case STATE_CIPHER:
        break;
      default:
        throw new CryptoException("PBE not initialized as cipher");
    }

    if (algorithm == null)
      algorithm = DESEDE_CBC;

    if (salt == null) {
      if (random == null)
        random = SecureRandom.getDefault();
      salt = new byte[8];
      random.nextBytes(salt);
    }

    if (iterationCount < 1) {
      iterationCount = DEFAULT_ITERATION_COUNT;
    }

    this.salt = salt;
    this.iterationCount = iterationCount;

    Cipher cipher = Cipher.getInstance(algorithm);

    if (keyLength == 0) {
      keyLength = cipher.getKeyLength()[1];
    }

    // IV_PASSWORD_BASED sets ivLength to the cipher block size so deriveKey fills iv. IV_RANDOM
    // draws a random IV of that size and sets ivLength to 0 so deriveKey keeps it. Any positive
    // ivLength is derived with that length.
    if (iv == null) {
      switch (ivLength) {
        case IV_PASSWORD_BASED:
          ivLength = cipher.getBlockSize();
          break;
        case IV_RANDOM:
          iv = new byte[cipher.getBlockSize()];
          if (random == null) {
            random = SecureRandom.getDefault();
          }
          random.nextBytes(iv);
          ivLength = IV_PASSWORD_BASED;
          break;
      }
    }

    // deriveKey has to run before init because it may assign the iv passed to makeIV.
    byte[] key = deriveKey(password, kdfType, salt, iterationCount);
    cipher.init(mode, CryptoBag.makeSecretKey(key), CryptoBag.makeIV(iv), null);

    return cipher;
  }

  /**
   * Reads the salt, count and iv stored by the last getCipher or getMac, so it is meaningful only
   * after one of them. States other than cipher are encoded as PBMAC1 with no MAC parameters.
   */
  public ASN1 getASN1() throws CryptoException {
    if (kdfType != KDF_PKCS5V2)
      throw new CryptoException("Only supported for PKCS#5v2");

    ASN1 kdfParameters = ASN1.makeSequence(4);
    kdfParameters.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, salt));
    kdfParameters.addElement(new ASN1(ASN1.TYPE_INTEGER,
        BigInteger.valueOf(iterationCount)));
    ASN1 kdf = ASN1.makeAlgorithmId(OID_PKCS5_PBKDF2, kdfParameters);

    String encryptionAlgorithm = ASN1.getObjectId(algorithm);
    String oid;

    if (!ASN1.isObjectId(encryptionAlgorithm)) {
      throw new CryptoException("No object id for " + encryptionAlgorithm);
    }

    ASN1 encryption;

    if (state == STATE_CIPHER) {
      oid = OID_PKCS5_PBES2;
      encryption = ASN1.makeAlgorithmId(encryptionAlgorithm,
          new ASN1(ASN1.TYPE_OCTET_STRING, iv));
    } else {
      oid = OID_PKCS5_PBMAC1;
      encryption = ASN1.makeAlgorithmId(encryptionAlgorithm, null);
    }

    ASN1 encryptionInfo = ASN1.makeSequence(2);
    encryptionInfo.addElement(kdf);
    encryptionInfo.addElement(encryption);

    return ASN1.makeAlgorithmId(oid, encryptionInfo);
  }




  /**
   * Integer division rounded up: ceilDiv(192, 160) = 2 and ceilDiv(320, 160) = 2.
   */
  private final static int ceilDiv(int d1, int d2) {
    if (d1 % d2 == 0)
      return d1 / d2;
    else
      return (d1 / d2 + 1);
  }

  /**
   * Returns the key and, as a side effect, may assign the iv field.
   */
  private byte[] deriveKey(char[] password, int kdfType, byte[] salt, int iterationCount) throws CryptoException {
    byte[] key;

    if (kdfType == KDF_PKCS12) {
      key = deriveKeyPkcs12(keyLength, password, salt, iterationCount, 1);
      // A given or random IV has ivLength 0 and is kept.
      if (ivLength > 0)
        this.iv = deriveKeyPkcs12(ivLength, password, salt, iterationCount, 2);
    } else if (kdfType == KDF_PKCS5V1) {
      byte[] buffer = deriveKeyPkcs5v1(password, salt, iterationCount);
      key = new byte[keyLength];

      CryptoUtils.copyBlock(buffer, 0, key, 0, keyLength);
      if (ivLength > 0) {
        iv = new byte[ivLength];
        CryptoUtils.copyBlock(buffer, keyLength, iv, 0, ivLength);
      }
    } else if(kdfType == KDF_PKCS5V2) {
      // One PBKDF2 run yields key and IV together, key first: DESede with an 8-byte IV asks for 24
      // + 8 = 32 bytes.
      byte[] buffer = deriveKeyPbkdf2(keyLength + ivLength, password, salt, iterationCount);
      key = new byte[keyLength];
      CryptoUtils.copyBlock(buffer, 0, key, 0, keyLength);

      if (ivLength > 0) {
        iv = new byte[ivLength];
        CryptoUtils.copyBlock(buffer, keyLength, iv, 0, ivLength);
      }
      
    } else {
      throw new CryptoException("Not implemented");
    }

    return key;
  }

  /**
   * A supplied IV forces ivLength to 0 so deriveKey never replaces it.
   */
  private PBE(String algorithm, int kdfType, int keyLength, int ivLength, byte[] iv, int state) {
    this.algorithm = algorithm;
    this.kdfType = (kdfType > 0) ? kdfType : DEFAULT_KDF;
    this.keyLength = keyLength;
    this.ivLength = (iv != null) ? 0 : ivLength;
    this.iv = iv;
    this.state = state;
  }


}
