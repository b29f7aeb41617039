/*
 * Creates DSA key pairs from domain parameters (p, q, g), which are looked up by the bit length of
 * p. A static table maps each bit length to its parameter bag. It is filled once at class load
 * with sets for 512, 768, 1024 and 2048 bits and is shared by every instance. initialize either
 * takes caller parameters and adds them to that table, or picks the table entry for the requested
 * length. generateKeyPair then draws a random private value below q and raises g to it mod p. If
 * initialize was never called, generateKeyPair first sets up a 1024-bit generator.
 */
package iaik.me.security.dsa;

import iaik.me.security.BigInteger;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.KeyPairGenerator;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.utils.Util;

import java.util.Hashtable;

public class DSAKeyPairGenerator extends KeyPairGenerator {

  public void initialize(int keyLength, Object params, SecureRandom r)
  throws CryptoException {
    // Lengths are clamped rather than rejected: a request for 300 bits becomes 512 and 5000
    // becomes 4096, so the later lookup or length check sees the clamped value.
    if (keyLength < 512)
      keyLength = 512;
    if (keyLength > 4096)
      keyLength = 4096;
    this.keyLength = keyLength;
    // A null random source is kept as is here and replaced by the default only when
    // generateKeyPair runs.
    random = r;
    if (params != null) {
      CryptoBag newparams;
      if (!(params instanceof CryptoBag))
        throw new CryptoException("Parameter must be DSA parameters!");
      newparams = (CryptoBag) params;
      if (newparams.getType() != CryptoBag.TYPE_DSA_PARAMS)
        throw new CryptoException("Parameter must be DSA parameters!");
      // The bit length of p alone decides which table slot the caller's parameters fill; q and g
      // play no part in it.
      int paramBitLength = newparams.getBigInteger(CryptoBag.V_DSA_P).bitLength();
      // The caller's set goes into the shared table before the length comparison, so it stays
      // registered even when the exception below is thrown. It also replaces any earlier set of
      // the same length for all later initialize calls that pass null.
      parameterCache.put(new Integer(paramBitLength), newparams);
      if (keyLength != paramBitLength)
        throw new CryptoException("Specified parameters do not match " +
        "specified key length");
      this.params = newparams;
    }
    if (params == null) {
      CryptoBag defaultParams;
      // With no parameters given, only lengths present in the table work: after clamping, 1024
      // finds the built-in set, while 1000 throws unless a caller has earlier supplied parameters
      // whose p is 1000 bits long.
      defaultParams = (CryptoBag) parameterCache.get(new Integer(keyLength));
      if (defaultParams != null)
        this.params = defaultParams;
      else
        throw new CryptoException("No DSA parameters of " + keyLength +
        " bit available");
    }
  }

  public CryptoBag generateKeyPair() {
    // initialize never stores a value below 512, so keyLength is 0 only before any initialize has
    // set it. This call then uses 1024 bits with the built-in parameters and no random source.
    if (keyLength == 0)
      try {
        initialize(1024, null, null);
      } catch (CryptoException e) {
        // generateKeyPair declares no CryptoException, so a failure here surfaces as a
        // RuntimeException carrying the original message.
        throw new RuntimeException(e.toString());
      }
    if (random == null)
      random = SecureRandom.getDefault();
    BigInteger p = params.getBigInteger(CryptoBag.V_DSA_P);
    BigInteger q = params.getBigInteger(CryptoBag.V_DSA_Q);
    BigInteger g = params.getBigInteger(CryptoBag.V_DSA_G);
    BigInteger privateKey;
    do {
      // Drawing keyLength + 8 random bits, far more than q has, and reducing mod q gives a value
      // in 0..q-1. The loop redraws on 0, so the private key lies in 1..q-1.
      privateKey = new BigInteger(keyLength + 8, random).mod(q);
    } while(privateKey.signum() == 0);
    // The public value is y = g^x mod p, and both keys carry the same parameter bag.
    BigInteger publicKey = g.modPow(privateKey, p);
    return CryptoBag.makeKeyPair(PublicKey.makeDSAPublicKey(publicKey, params),
      PrivateKey.makeDSAPrivateKey(privateKey, params));
  }

  /**
   * Add DSA parameters with p bitlength of bitLength to the cache.
   * The DSA parameters are given as BASE64 encoded byte streams.
   **/
  private static void registerParameters(int bitLength, String b64_p, String b64_q,
    String b64_g) {
    BigInteger p = new BigInteger(Util.decodeByteArray(b64_p));
    BigInteger q = new BigInteger(Util.decodeByteArray(b64_q));
    BigInteger g = new BigInteger(Util.decodeByteArray(b64_g));
    CryptoBag params = CryptoBag.makeDSAParameters(p, q, g);
    parameterCache.put(new Integer(bitLength), params);
  }

  /**
   * Parameter set chosen by the last initialize that got past its checks; null until then.
   */
  private CryptoBag params;
  private SecureRandom random;
  /**
   * Clamped bit length of p, or 0 before initialize.
   */
  private int keyLength;

  /**
   * Maps Integer bit lengths of p to DSA parameter bags; being static, entries added through one
   * instance are seen by all.
   */
  private static Hashtable parameterCache;
  static {
    String p_512  = "AMFsutNNR17FOWaV1pS8i8R" +
                        "+WY4jtanXxc7ILWW2gn1E" +
                        "6VN4SEcwwL/x9MtW9HxuU" +
                        "QVL6JIA8w1D3E/vliTUZls=";

    String q_512  = "ALe4ELWMCTT2QoePNguW18wm" +
                        "tT5N";

    String g_512  = "TFPHJr2/u6ZUnX5zGTnGyTqG" +
                        "mifF2xe6PKxYnXs+AD+n" +
                        "NfKQz9B6PvEPNRVfGi73" +
                        "AzWve2pSEaEQNRj7pE6X" +
                        "GA==";

    String p_768  = "AOT9vewnOriGLidtX+5nSLI/" +
                        "zHJl/8YAzQHgM2iqtUhy" +
                        "qmyY9NeWu32QzLNqRfVa" +
                        "Bbugbd3VPRtBGWDaCW+s" +
                        "B18oM7+PFzvqlspTAmpD" +
                        "sXycAP1Rtp6kBMDWCWuq" +
                        "ZUvdKw==";

    String q_768  = "AIPclbIFammk44gXcrMEancC" +
                        "Gn1p";

    String g_768  = "Yvl0Wgb7D6OpTrbm2P1OyBzg" +
                        "Sxpm9MLn4PwrdFElKdM4" +
                        "FsKmv5A6F+hAZkLqTPKe" +
                        "f9bRLhZzTwZTW/vRphw2" +
                        "8Si69HoeYg363PVsduSM" +
                        "R5zCDCv7s2+qjDaDTpbI" +
                        "RCDQ";

    String p_1024 = "AIJ91JyiBWmE6YNxsTQNXXGD" +
                        "koWyWsqjgtesOG6UQIQ/" +
                        "CkZ6qHWowco7cLpqlwcS" +
                        "9rGZ7T7sUxPzlApnu9af" +
                        "OHIpYasCPRehMzxSI12f" +
                        "t9EOleOlXvmwT8fJIMVy" +
                        "2nrD1Q8kDbuOVNqeu3Ah" +
                        "EcU1guU1hS6fWTl5szJQ" +
                        "yIaDlhkX";

    String q_1024 = "APpQedr6Pzqx6Apt9b0W8iTY" +
                        "+Ncb";

    String g_1024 = "T731LjME8FHBfKVck4G1wX1M" +
                        "IFB2hTRQz9n8crLhsrFv" +
                        "oBBIuP8X56kK4eAYBT40" +
                        "2dVh33FMyNySsVG132ZZ" +
                        "cGteV8MZotZYO30y0unh" +
                        "8WY+qqxGDc1OZ3A29/m+" +
                        "Cy4WoF1pXVuBE6kDyzhj" +
                        "Vhq9NkpdbBVmF/oQoyCZ" +
                        "4dI0dxM=";

    String q_2048 = "AKCfbLCNGtGiTWJlXHLuKypj" +
                        "kV1b";

    String p_2048 = "ANooRHRpxzN9PmlUJphGsWyp" +
                        "qm+gtPoGL8F7hTqV1Ku8" +
                        "HuuafHdxPKWu7/ksRyk" +
                        "RYEPsuQGLNzNVkGQrYdZ" +
                        "zq6i9/pPy8h/rhmRhuQZ" +
                        "y4yMvLs3chlVPB8e8poD" +
                        "Senv2eJ6VzyOR/+n9mLC" +
                        "K7klwD4IzLBWFAbAfrwT" +
                        "6gwfIED3ZczIeKW/Ant3" +
                        "o9Ajw9ou2RWxYRCJgI1x7" +
                        "/fDjqvbk/w3y32rtkRzZ" +
                        "cDhEB5XWwx38BeVcwPSJ" +
                        "s0zVXZOgXjX0+VNSVIhr" +
                        "V15+g7toOndAdBSnUOwN" +
                        "1sp01bHOGyCMSUdSJa2r" +
                        "d9Ri+Fzj4mUloehyf6U/" +
                        "jxKMRFEK3jhJqJG13pE=";

    String g_2048 = "AIB7+MXkOUojD2UcxR7RKjqz" +
                        "sIE8J1yIY8IRTQV/M1pG" +
                        "b0O5uf0CfAYMS86MHaf5" +
                        "+pctseCzbxZOLQCreenk" +
                        "WKVm4bNE3+AELU3Y64HK" +
                        "RS/Y4NOw9u+BLi4/n6NQ" +
                        "sLefG3xqd4vGnCtDW6T1" +
                        "KUVDfdN8/yO6jbD2m1nW" +
                        "QoubOqFsUMb7i1Pftv3X" +
                        "J6J1pehHHg4rpkqo/r77" +
                        "98u5Kws1q4kQTj0QIWZ1" +
                        "HYD38LEgUBUKY0wfn2Rb" +
                        "5Ahcet8FAp2o32S6qoMi" +
                        "zhUSNqYueAtBY0CsIDcO" +
                        "sq0noNPq/6gIRMmLmBGc" +
                        "V1hWYkpuisQbUBYp72rI" +
                        "j58nuhOrURVMeMFzxH4=";

    // The table must exist before the registerParameters calls below, which put entries into it.
    parameterCache = new Hashtable(8);
    // Here the table key is the bit length passed in, not one measured from the decoded p as
    // initialize does.
    registerParameters(512, p_512, q_512, g_512);
    registerParameters(768, p_768, q_768, g_768);
    registerParameters(1024, p_1024, q_1024, g_1024);
    registerParameters(2048, p_2048, q_2048, g_2048);
  }
}
