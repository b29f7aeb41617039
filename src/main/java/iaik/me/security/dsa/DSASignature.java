package iaik.me.security.dsa;

import iaik.me.asn1.ASN1;
import iaik.me.security.BigInteger;
import iaik.me.security.CryptoBag;
import iaik.me.security.CryptoException;
import iaik.me.security.MessageDigest;
import iaik.me.security.PrivateKey;
import iaik.me.security.PublicKey;
import iaik.me.security.SecureRandom;
import iaik.me.security.Signature;

import java.io.IOException;
import java.util.Vector;

/**
 * DSA signatures encoded as a SEQUENCE of INTEGER r and INTEGER s. Data is hashed with SHA, or,
 * for RawDSA, taken as an already computed 20-byte value.
 */
public class DSASignature extends Signature {

  public boolean verify(byte[] sigBytes) throws CryptoException {
    if (publicKey == null)
      throw new CryptoException("Not initialized for verify!");
    if (md != null) {
      // this also resets the digest for new use
      rawData = md.digest();
    }
    else {
      // RawDSA needs exactly 20 bytes fed since the last init, sign or verify. The counter is
      // reset so that the next message starts empty.
      if (bufferPos != 20)
        throw new CryptoException("Data must be 20 bytes long " +
            "for RawDSA");
      bufferPos = 0;
    }
    // parse DSA signature sequence
    BigInteger r, s;
    try {
      ASN1 sigSeq = new ASN1(sigBytes);
      r = sigSeq.getElementAt(0).gvBigInteger();
      s = sigSeq.getElementAt(1).gvBigInteger();
    } catch (IOException e) {
      throw new CryptoException("DSA signature ASN.1 error: " +
          e.toString());
    }
    // get the key parameters
    BigInteger y = publicKey.getBigInteger(CryptoBag.V_DSA_Y);
    CryptoBag params = publicKey.getCryptoBag(CryptoBag.V_DSA_PARAMS);
    BigInteger p = params.getBigInteger(CryptoBag.V_DSA_P);
    BigInteger q = params.getBigInteger(CryptoBag.V_DSA_Q);
    BigInteger g = params.getBigInteger(CryptoBag.V_DSA_G);
    // check that r and s are positive and less than q
    if (r.signum() > 0 && s.signum() > 0
        && r.compareTo(q) < 0 && s.compareTo(q) < 0) {
      BigInteger w = s.modInverse(q);
      BigInteger hashAsBigInteger = new BigInteger(1, rawData);
      BigInteger u1 = hashAsBigInteger.multiply(w).mod(q);
      BigInteger u2 = r.multiply(w).mod(q);
      // v = ((g^u1 * y^u2) mod p) mod q. The signature is valid only when v equals r.
      BigInteger v = g.modPow(u1, p).multiply(y.modPow(u2, p))
        .mod(p).mod(q);
      return (r.equals(v));
    }
    else
      return false;
  }

  public void update(byte[] data, int from, int len) throws CryptoException {
    if (md == null) {
      // no internal digest, assume that the data to sign
      // is already a digest value.
      // just copy the data into the rawData buffer (which is 20 bytes long)
      try {
        // Writing past the 20-byte buffer raises the same error that the final length check
        // reports.
        for (int i = 0; i < len; i++)
          rawData[bufferPos++] = data[from + i];
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new CryptoException("Data must be 20 bytes long " +
            "for RawDSA");
      }
    }
    else
      md.update(data, from, len);
  }

  public byte[] sign() throws CryptoException {
    if (privateKey == null)
      throw new CryptoException("Not initialized for sign!");
    if (md != null) {
      // this also resets the digest for new use
      rawData = md.digest();
    }
    else {
      if (bufferPos != 20)
        throw new CryptoException("Data must be 20 bytes long " +
            "for RawDSA");
      bufferPos = 0;
    }
    // get the key parameters
    BigInteger x = privateKey.getBigInteger(CryptoBag.V_DSA_X);
    CryptoBag params = privateKey.getCryptoBag(CryptoBag.V_DSA_PARAMS);
    BigInteger p = params.getBigInteger(CryptoBag.V_DSA_P);
    BigInteger q = params.getBigInteger(CryptoBag.V_DSA_Q);
    BigInteger g = params.getBigInteger(CryptoBag.V_DSA_G);
    // make DSA signature
    BigInteger k = new BigInteger(q.bitLength() + 8, random)
        .mod(q.subtract(BigInteger.ONE)).add(BigInteger.ONE);
    BigInteger r = g.modPow(k, p).mod(q);
    BigInteger h = new BigInteger(1, rawData);
    // s = k^-1 * (h + x*r) mod q.
    BigInteger s = k.modInverse(q).multiply(h.add(x.multiply(r))).mod(q);
    Vector sig = new Vector();
    sig.addElement(new ASN1(ASN1.TYPE_INTEGER, r));
    sig.addElement(new ASN1(ASN1.TYPE_INTEGER, s));
    return new ASN1(ASN1.TYPE_SEQUENCE, sig).getEncoded();
  }

  public void initVerify(PublicKey key) throws CryptoException {
    initDigest();
    if (key.getType() != CryptoBag.TYPE_DSA_PUBLIC)
      throw new CryptoException("Must be DSA key");
    publicKey = key;
    privateKey = null;
  }

  public void initSign(PrivateKey key, SecureRandom sr)
  throws CryptoException {
    initDigest();
    if (key.getType() != CryptoBag.TYPE_DSA_PRIVATE)
      throw new CryptoException("Must be DSA key");
    if (sr == null)
      random = SecureRandom.getDefault();
    else
      random = sr;
    publicKey = null;
    privateKey = key;
  }

  private void initDigest() throws CryptoException {
    // a new init drops data fed before it
    bufferPos = 0;
    if (md != null)
      md.reset();
    // This runs once per instance. Afterwards either md or the 20-byte buffer exists, so later
    // inits only reset.
    if (md == null && rawData == null) {
      // no internal digest and no previous data to sign.
      // create it...
      if (getAlgorithm().equals("RawDSA")) {
        // special DSA algorithm without internal digest...
        rawData = new byte[20];
      }
      else
        // normal DSA with SHA-1.
        md = MessageDigest.getInstance("SHA");
    }
  }

  public DSASignature() throws CryptoException {
  }

  private PrivateKey privateKey;
  private PublicKey publicKey;
  private byte[] rawData;
  private int bufferPos;
}
