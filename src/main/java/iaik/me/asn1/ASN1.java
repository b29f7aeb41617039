package iaik.me.asn1;

import iaik.me.security.BigInteger;
import iaik.me.utils.CryptoUtils;
import iaik.me.utils.SimpleStringTokenizer;
import iaik.me.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

/**
 * A class representing an ASN.1 object, its type, tag, length and value. The
 * format follows the definition of BER and DER from X.690.
 */
public class ASN1
{

  private static String[] typeNames;

  private int unusedBits;

  private boolean tagOverridden;

  private int explicitDepth;

  private boolean lazyParse;

  private boolean constructed;

  private byte[] encoded;

  private Object value;

  private int tag;

  private final static int TAG_NUMBER_MASK = 0x3fffffff;

  private final static int MAX_NESTING_LEVEL = 255;

  private int nestingLevel;

  public final static int CS3 = 0x80000003;

  public final static int CS2 = 0x80000002;

  public final static int CS1 = 0x80000001;

  public final static int CS0 = 0x80000000;

  public final static int TAG_PRIVATE = 0xC0000000;

  public final static int TAG_CONTEXT_SPECIFIC = 0x80000000;

  public final static int TAG_APPLICATION = 0x40000000;

  public final static int TAG_UNIVERSAL = 0x00000000;

  public final static int TYPE_BMP_STRING = 30;

  public final static int TYPE_CHARACTER_STRING = 29;

  public final static int TYPE_UNIVERSAL_STRING = 28;

  public final static int TYPE_GENERAL_STRING = 27;

  public final static int TYPE_VISIBLE_STRING = 26;

  public final static int TYPE_GRAPHIC_STRING = 25;

  public final static int TYPE_GENERALIZED_TIME = 24;

  public final static int TYPE_UTCTIME = 23;

  public final static int TYPE_IA5_STRING = 22;

  public final static int TYPE_VIDEOTEX_STRING = 21;

  public final static int TYPE_T61_STRING = 20;

  public final static int TYPE_PRINTABLE_STRING = 19;

  public final static int TYPE_NUMERIC_STRING = 18;

  public final static int TYPE_SET = 17;

  public final static int TYPE_SEQUENCE = 16;

  final static int TYPE_RESERVED_15 = 15;

  final static int TYPE_RESERVED_14 = 14;

  public final static int TYPE_RELATIVE_OID = 13;

  public final static int TYPE_UTF8_STRING = 12;

  public final static int TYPE_EMBEDDED_PDV = 11;

  /**
   * Enumerated, mapped to BigInteger like integers.
   */
  public final static int TYPE_ENUMERATED = 10;

  public final static int TYPE_REAL = 9;

  public final static int TYPE_EXTERNAL = 8;

  public final static int TYPE_OBJECT_DESCRIPTOR = 7;

  /**
   * Object ID, decoded and encoded to a String like "1.2.50.0".
   */
  public final static int TYPE_OBJECT_ID = 6;

  public final static int TYPE_NULL = 5;

  /**
   * Octet string, maped to byte[].
   */
  public final static int TYPE_OCTET_STRING = 4;

  /**
   * Bit string, mapped to byte[]. Any unused bits in the last octet (if any) are
   * set to 0.
   */
  public final static int TYPE_BIT_STRING = 3;

  public final static int TYPE_INTEGER = 2;

  /**
   * Boolean type, mapped to java.lang.Boolean.
   */
  public final static int TYPE_BOOLEAN = 1;

  final static int TYPE_END_OF_CONTENTS = 0;

  private final static int CONSTRUCTED_BIT = 32;

  private static Hashtable nameToOid;

  private static Hashtable oidToName;

  public static final String OID_NAME_EMAIL = "1.2.840.113549.1.9.1";

  public static final String OID_NAME_T = "2.5.4.12";

  public static final String OID_NAME_OU = "2.5.4.11";

  public static final String OID_NAME_O = "2.5.4.10";

  public static final String OID_NAME_STREET = "2.5.4.9";

  public static final String OID_NAME_ST = "2.5.4.8";

  public static final String OID_NAME_L = "2.5.4.7";

  public static final String OID_NAME_C = "2.5.4.6";

  public static final String OID_NAME_SERIAL = "2.5.4.5";

  public static final String OID_NAME_SN = "2.5.4.4";

  public static final String OID_NAME_CN = "2.5.4.3";

  public static final String OID_HMAC_SHA1 = "1.2.840.113549.2.7";

  public static final String OID_AES_128_CBC = "2.16.840.1.101.3.4.1.2";

  public static final String OID_DES_EDE_CBC = "1.2.840.113549.3.7";

  public static final String OID_SHA224 = "2.16.840.1.101.3.4.2.4";

  public static final String OID_SHA256 = "2.16.840.1.101.3.4.2.1";

  public static final String OID_SHA = "1.3.14.3.2.26";

  public static final String OID_MD5 = "1.2.840.113549.2.5";

  public static final String OID_MD2 = "1.2.840.113549.2.2";

  final static String OID_DSA_SIGNATURE_OIW = "1.3.14.3.2.13";

  final static String OID_SHA1_WITH_DSA_OIW = "1.3.14.3.2.27";

  public final static String OID_SHA1_WITH_DSA = "1.2.840.10040.4.3";

  final static String OID_SHA1_WITH_RSA_OIW = "1.3.14.3.2.29";

  public final static String OID_SHA256_WITH_RSA_ENCRYPTION = "1.2.840.113549.1.1.11";

  public final static String OID_SHA224_WITH_RSA_ENCRYPTION = "1.2.840.113549.1.1.14";

  public final static String OID_SHA1_WITH_RSA_ENCRYPTION = "1.2.840.113549.1.1.5";

  public final static String OID_MD5_WITH_RSA_ENCRYPTION = "1.2.840.113549.1.1.4";

  public final static String OID_MD2_WITH_RSA_ENCRYPTION = "1.2.840.113549.1.1.2";

  public static final String OID_DH = "1.2.840.113549.1.3.1";

  final static String OID_DSA_OIW = "1.3.14.3.2.12";

  public static final String OID_DSA = "1.2.840.10040.4.1";

  final static String OID_RSA_ALT = "2.5.8.1.1";

  public static final String OID_RSA = "1.2.840.113549.1.1.1";

  private static final boolean DEBUG = false;

  private static final boolean DEBUG_ENCODE = false;

  private static final boolean DEBUG_DECODE = false;

  public void setUnusedBits (int unusedBits)
  {
    this.unusedBits = unusedBits;
  }

  /**
   * Re-decode the byte[] value of this object with the given implicit tag.
   *
   * @param tag the implicit tag to apply
   */
  public void setImplicitTag (int tag) throws IOException
  {
    // Requires a byte[] value, otherwise an IOException is thrown. The inner object takes the
    // given tag without reading one and uses this object's constructed flag.
    byte[] data = gvByteArray();
    ByteArrayInputStream bin = new ByteArrayInputStream(data);
    this.value = new ASN1(bin, this, tag, constructed);
  }

  /**
   * Register an OID string and its matching name. The name is always stored for
   * the OID; the OID is stored for the name only if the name has no OID yet, so
   * the first registered OID of a name is used for reverse lookups.
   */
  public static void register (String oid, String name)
  {
    oidToName.put(oid, name);
    if (nameToOid.get(name) == null)
      nameToOid.put(name, oid);
  }

  final static int readByte (InputStream in) throws IOException
  {
    int b = in.read();
    if (b == -1)
      throw new IOException("Invalid encoding (EOF)!");
    return b;
  }

  private static Object decodeValue (byte[] content, int type)
                              throws IOException
  {
    switch (type) {
    case TYPE_VIDEOTEX_STRING:
    case TYPE_IA5_STRING:
    case TYPE_GRAPHIC_STRING:
    case TYPE_VISIBLE_STRING:
    case TYPE_GENERAL_STRING:
    case TYPE_T61_STRING:
    case TYPE_PRINTABLE_STRING:
    case TYPE_NUMERIC_STRING:
    case TYPE_OBJECT_DESCRIPTOR:
      return Util.toASCIIString(content);

    case TYPE_UTF8_STRING:
      return Util.toUTF8String(content);

    case TYPE_UTCTIME:
    case TYPE_GENERALIZED_TIME:
      return parseTime(Util.toASCIIString(content), type);

    case TYPE_BMP_STRING:
      {
        int len = content.length;

        // Each character takes two big-endian bytes, so an odd length is rejected. For example
        // 0x00 0x41 yields 'A'.
        if ((len & 1) != 0)
          throw new IOException("Invalid length for bmp string: " + len);
        char[] str = new char[len >> 1];
        for (int i = 0, j = 0; i < str.length; i++, j += 2) {
          int code = ((content[j] & 0xFF) << 8) | (content[j + 1] & 0xFF);
          str[i] = (char) code;
        }
        return new String(str);
      }

    case TYPE_UNIVERSAL_STRING:
      {
        int len = content.length;

        // Each character takes four bytes, so the length must be a multiple of 4.
        if ((len & 3) != 0)
          throw new IOException("Invalid length for universal string: " + len);
        char[] str = new char[len >> 2];
        for (int i = 0, j = 0; i < str.length; i++, j += 4) {
          /* Only the low 16 bits of each code point are kept. */
          int code = ((content[j + 2] & 0xFF) << 8) | (content[j + 3] & 0xFF);
          str[i] = (char) code;
        }
        return new String(str);
      }

    case TYPE_OCTET_STRING:
      return content;

    default:
      throw new IOException("Unknown string type " + type);
    }
  }

  public static ASN1 makeString (String s)
  {
    int len = s.length();

    // Any character above 127 selects T61String. An '@' selects IA5String, because PrintableString
    // has no '@'.
    for (int x = 0; x < len; x++)
      if (s.charAt(x) > 127)
        return new ASN1(TYPE_T61_STRING, s);

    if (s.indexOf('@') != -1)
      return new ASN1(TYPE_IA5_STRING, s);
    return new ASN1(TYPE_PRINTABLE_STRING, s);
  }

  /**
   * Accepts a registered name or an OID. A null parameter is left out entirely, unlike
   * makeAlgorithmId, which writes NULL.
   */
  public static ASN1 makeSignatureAlgId (String oid, ASN1 al)
  {
    Vector ps = new Vector();
    ps.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, getObjectId(oid)));
    if (al != null)
      ps.addElement(al);
    return new ASN1(ASN1.TYPE_SEQUENCE, ps);
  }

  public static ASN1 makeSequence (int size)
  {
    Vector pm;

    // The size is only a capacity hint, and values below 1 use the Vector default.
    if (size < 1)
      pm = new Vector();
    else
      pm = new Vector(size);
    return new ASN1(ASN1.TYPE_SEQUENCE, pm);
  }

  private static Date parseTime (String s, int type) throws IOException
  {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    // Fields the text does not give, milliseconds among them, are zero.
    cal.clear();
    int idx = 0;
    int state = 0;

    try {
      // The last character is never parsed by itself, so a trailing 'Z' ends the loop. Each state
      // consumes one field in order: year, month, day, hour, minute, second, then offset.
      while (idx < s.length() - 1) {
        switch (state) {

        case 0:
          if (type == ASN1.TYPE_UTCTIME) {
            int year = Integer.parseInt(s.substring(idx, idx + 2));
            idx += 2;
            // UTCTime two-digit years from 50 map to 19xx and the rest to 20xx (RFC 5280). For
            // example "50" gives 1950 and "49" gives 2049.
            year += year >= 50 ? 1900 : 2000;

            cal.set(Calendar.YEAR, year);
          } else {
            int year = Integer.parseInt(s.substring(idx, idx + 4));
            idx += 4;

            cal.set(Calendar.YEAR, year);
          }
          break;

        case 1:
          cal.set(Calendar.MONTH, Integer.parseInt(s.substring(idx, idx + 2)) -
              1);
          idx += 2;
          break;

        case 2:
          cal.set(Calendar.DATE, Integer.parseInt(s.substring(idx, idx + 2)));
          idx += 2;
          break;

        case 3:
          cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(idx, idx +
              2)));
          idx += 2;
          break;

        case 4:
          cal.set(Calendar.MINUTE, Integer.parseInt(s.substring(idx, idx + 2)));
          idx += 2;
          break;

        case 5:
          cal.set(Calendar.SECOND, Integer.parseInt(s.substring(idx, idx + 2)));
          idx += 2;
          break;

        case 6:
          // Converts a local time with an offset to GMT. For example "+0130" subtracts 1 hour 30
          // minutes, and "-0500" adds 5 hours; Calendar normalizes any overflow.
          if (s.charAt(idx) == '+') {
            idx++;
            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) -
                Integer.parseInt(s.substring(idx, idx += 2)));
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) -
                Integer.parseInt(s.substring(idx, idx += 2)));
            idx = s.length();

            break;
          } else if (s.charAt(idx) == '-') {
            idx++;
            cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) +
                Integer.parseInt(s.substring(idx, idx += 2)));
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) +
                Integer.parseInt(s.substring(idx, idx += 2)));
          }
          // Any other character at this position, such as a fraction, ends parsing without being
          // applied.
          idx = s.length();
          break;

        case 7:
          idx = s.length();
          break;
        }
        state++;
      }
    } catch (Exception ex) {
      throw new IOException("Error parsing date: " + ex.toString());
    }
    return cal.getTime();
  }

  private static byte[] encodeValue (Object value, int type) throws IOException
  {
    switch (type) {
    case TYPE_VIDEOTEX_STRING:
    case TYPE_IA5_STRING:
    case TYPE_GRAPHIC_STRING:
    case TYPE_VISIBLE_STRING:
    case TYPE_GENERAL_STRING:
    case TYPE_T61_STRING:
    case TYPE_PRINTABLE_STRING:
    case TYPE_NUMERIC_STRING:
    case TYPE_OBJECT_DESCRIPTOR:
      return Util.toASCIIByteArray((String) value);

    case TYPE_UTF8_STRING:
      return Util.toUTF8ByteArray((String) value);

    case TYPE_UTCTIME:
    case TYPE_GENERALIZED_TIME:
      {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime((Date) value);
        StringBuffer sb = new StringBuffer(24);
        // UTCTime keeps only the last two year digits, while GeneralizedTime writes the full year.
        // Seconds are always written and the time is always given in GMT with 'Z'.
        if (type == ASN1.TYPE_UTCTIME)
          appendTwoDigits(sb, cal.get(Calendar.YEAR));
        else
          sb.append(cal.get(Calendar.YEAR));
        appendTwoDigits(sb, cal.get(Calendar.MONTH) + 1);
        appendTwoDigits(sb, cal.get(Calendar.DAY_OF_MONTH));
        appendTwoDigits(sb, cal.get(Calendar.HOUR_OF_DAY));
        appendTwoDigits(sb, cal.get(Calendar.MINUTE));
        appendTwoDigits(sb, cal.get(Calendar.SECOND));
        sb.append("Z");
        return Util.toASCIIByteArray(sb.toString());
      }

    case TYPE_BMP_STRING:
      {
        String s = (String) value;
        int len = s.length();
        byte[] content = new byte[len << 1];
        for (int i = 0, j = 0; i < len; i++, j += 2) {
          char c = s.charAt(i);
          content[j] = (byte) (c >>> 8);
          content[j + 1] = (byte) (c);
        }
        return content;
      }

    case TYPE_UNIVERSAL_STRING:
      {
        String s = (String) value;
        int len = s.length();
        byte[] content = new byte[len << 2];
        for (int i = 0, j = 0; i < len; i++, j += 4) {
          char c = s.charAt(i);
          content[j + 2] = (byte) (c >>> 8);
          content[j + 3] = (byte) (c);
        }
        return content;
      }

    case TYPE_OCTET_STRING:
      return (byte[]) value;

    default:
      throw new IOException("Unknown string type " + type);
    }
  }

  public static ASN1 makeAlgorithmId (String oid, ASN1 param)
  {
    if (param == null)
      /* Absent parameters are encoded as NULL. */
      param = new ASN1(ASN1.TYPE_NULL, "NULL");

    return makeSignatureAlgId(oid, param);
  }

  public static boolean isObjectId (String id)
  {
    // Only the prefix is tested, so any string starting with "0.", "1." or "2." counts as an
    // object id.
    return id.startsWith("0.") || id.startsWith("1.") || id.startsWith("2.");
  }

  public boolean isConstructed ()
  {
    return constructed;
  }

  private static void initTables ()
  {
    oidToName = new Hashtable(80);
    nameToOid = new Hashtable(80);
    // Registration order matters for reverse lookup. "RSA" maps to OID_RSA and "SHA1withDSA" to
    // OID_SHA1_WITH_DSA because those are registered first.
    register(OID_RSA, "RSA");
    register(OID_RSA_ALT, "RSA");
    register(OID_DSA, "DSA");
    register(OID_DSA_OIW, "DSA");
    register(OID_DH, "DH");
    register(OID_MD2_WITH_RSA_ENCRYPTION, "MD2withRSA");
    register(OID_MD5_WITH_RSA_ENCRYPTION, "MD5withRSA");
    register(OID_SHA1_WITH_RSA_ENCRYPTION, "SHA1withRSA");
    register(OID_SHA1_WITH_RSA_OIW, "SHA1withRSA");
    register(OID_SHA256_WITH_RSA_ENCRYPTION, "SHA256withRSA");
    register(OID_SHA224_WITH_RSA_ENCRYPTION, "SHA224withRSA");
    register(OID_SHA1_WITH_DSA, "SHA1withDSA");
    register(OID_SHA1_WITH_DSA_OIW, "SHA1withDSA");
    register(OID_DSA_SIGNATURE_OIW, "SHA1withDSA");
    register(OID_MD2, "MD2");
    register(OID_MD5, "MD5");
    register(OID_SHA, "SHA1");
    register(OID_SHA256, "SHA256");
    register(OID_SHA224, "SHA224");
    register(OID_DES_EDE_CBC, "DESede/CBC/PKCS5Padding");
    register(OID_AES_128_CBC, "AES/CBC/PKCS5Padding");
    register(OID_HMAC_SHA1, "HmacSHA1");

    register(OID_NAME_CN, "CN");
    register(OID_NAME_SN, "SN");
    register(OID_NAME_SERIAL, "serialNumber");
    register(OID_NAME_C, "C");
    register(OID_NAME_L, "L");
    register(OID_NAME_ST, "ST");
    register(OID_NAME_STREET, "STREET");
    register(OID_NAME_O, "O");
    register(OID_NAME_OU, "OU");
    register(OID_NAME_T, "T");
    register(OID_NAME_EMAIL, "email");
  }

  public int hashCode ()
  {
    return Util.hashCode(getEncoded());
  }

  /**
   * Get the value as a structure (a vector of sub-ASN.1 objects).
   */
  public Vector gvVector () throws IOException
  {
    if (!(value instanceof Vector))
      throw new IOException("Not a structured type: " + tag);

    return (Vector) value;
  }

  /**
   * Get the value of this node as a string. Only values stored as String are
   * allowed.
   */
  public String gvString () throws IOException
  {
    if (!(value instanceof String))
      throw new IOException("Not a string type: " + tag);

    return (String) value;
  }

  /**
   * Get the value as a string, which will be returned as numeric object id
   * string. If the value is not stored as a string, an exception is thrown.
   */
  public String gvObjectId () throws IOException
  {
    if (!(value instanceof String))
      throw new IOException("Not an object id: " + tag);

    return (String) value;
  }

  /**
   * Get the value. Depending on the type, this may result in a BigInteger,
   * byte[], String, Vector,...
   */
  public Object gvObject ()
  {
    return value;
  }

  /**
   * Get an integer value, this is only allowed for values which are actually
   * fitting into an integer type. If this ASN.1 object does not hold an
   * integer, an IOException is thrown.
   */
  public int gvInt () throws IOException
  {
    BigInteger bi = gvBigInteger();
    // Values needing more than 30 bits are rejected, so the result always fits into an int.
    if (bi.bitLength() > 30)
      throw new IOException("Integer too large");
    return bi.intValue();
  }

  /**
   * Get the value as a date. This is only allowed for ASN1 values of type
   * <tt>TYPE_UTCTIME</tt> or <tt>TYPE_GENERALIZED_TIME</tt>.
   */
  public java.util.Date gvDate () throws IOException
  {
    if (!(value instanceof java.util.Date))
      throw new IOException("Not a date type: " + tag);
    return (java.util.Date) value;
  }

  /**
   * Get the value as a byte array. This is only allowed for ASN1 values that are
   * actually stored as byte[].
   */
  public byte[] gvByteArray () throws IOException
  {
    if (!(value instanceof byte[]))
      throw new IOException("Not a byte[] type: " + tag);

    return (byte[]) value;
  }

  /**
   * Get the boolean value. If this ASN.1 node is not of boolean type an
   * exception is thrown.
   */
  public boolean gvBoolean () throws IOException
  {
    if (!(value instanceof Boolean))
      throw new IOException("Not a boolean type: " + tag);
    return ((Boolean) value).booleanValue();
  }

  /**
   * Get a big integer value. If this ASN.1 node is not of type integer (or one of
   * the types for which an integer result is valid) an exception is thrown.
   */
  public BigInteger gvBigInteger () throws IOException
  {
    if (!(value instanceof BigInteger))
      throw new IOException("Not a integer type: " + tag);

    return (BigInteger) value;
  }

  public String gvAlgorithm () throws IOException
  {
    // Only checks that this is a universal SEQUENCE. The first element must hold an object id
    // string.
    if (tag != ASN1.TYPE_SEQUENCE)
      throw new IOException("Not an AlgorithmID: " + tag);

    return getElementAt(0).gvObjectId();
  }

  /**
   * Get the embedded ASN.1 object. A constructed context specific object stored
   * as byte[] is decoded on demand. Otherwise, if this ASN.1 object does not
   * contain an ASN.1 object as value, an exception is thrown.
   */
  public ASN1 gvASN1 () throws IOException
  {
    // A decoded ASN1 is cached in value. After the first call the byte[] value is gone, and
    // gvByteArray fails from then on.
    if (value instanceof ASN1)
      return (ASN1) value;

    if (getTagClass() == TAG_CONTEXT_SPECIFIC && constructed) {

      ByteArrayInputStream bin = new ByteArrayInputStream(gvByteArray());
      // The stored bytes begin with the length field, which must be skipped before the inner
      // element is parsed.
      TlvInputStream.readLengthField(bin);
      value = new ASN1(bin, this);
      return (ASN1) value;
    }

    throw new IOException("Not an explicit con spec: " + tag);
  }

  /**
   * Get the number of unused bits in the last byte. This only makes sense for ASN1
   * object of type <tt>TYPE_BIT_STRING</tt>, for which the number of unused bits
   * in the last byte can be obtained with this method.
   */
  public int getUnusedBits ()
  {
    return unusedBits;
  }

  /**
   * Get the type without tag class information.
   */
  public int getTypeOnly ()
  {
    return tag & TAG_NUMBER_MASK;
  }

  private static String typeName (int type)
  {
    return null;
  }

  /**
   * Get the type and tag class. The type is one of the <tt>TYPE_xxx</tt> values
   * defined in this class or a tag (which must be or'ed with <tt>TAG...</tt>
   * values).
   */
  public int getType ()
  {
    return tag;
  }

  /**
   * Get the type class of the tag. This methods filters out the tag type
   * information and returns one of the <tt>TAG_PRIVATE</tt>,...
   * <tt>TAG_UNIVERSAL</tt> flags.
   */
  public int getTagClass ()
  {
    return tag & TAG_PRIVATE;
  }

  /**
   * Get the number of elements in this object. Only objects holding a Vector
   * can contain sub-ASN.1. Attempts to get this count for other objects result
   * in an exception.
   */
  public int getSize () throws IOException
  {
    return gvVector().size();
  }

  /**
   * Get the numeric object identifier for the given name. If the given string
   * is already an object id or the name is unknown, it is returned unchanged.
   */
  public static String getObjectId (String oid)
  {
    if (isObjectId(oid))
      return oid;
    Object id = nameToOid.get(oid);
    if (id == null)
      return oid;
    return (String) id;
  }

  /**
   * Get the name for the given OID or the oid string if not known. If the given
   * string is not an OID, the same string is returned.
   */
  public static String getName (String id)
  {
    if (!isObjectId(id))
      return id;
    Object oid = oidToName.get(id);
    if (oid == null)
      return id;
    return (String) oid;
  }

  /**
   * Get the encoded[] string which represents this ASN.1 object in BER/DER. This
   * has to be ASN.1 objects which are create for sending them, or objects that
   * were not modified after decoding.
   */
  public byte[] getEncoded ()
  {
    // The encoding is cached. After changing value or children, call clearEncoding, or the old
    // bytes will be returned.
    if (encoded == null) {
      try {
        encodeElement();
      } catch (IOException ex) {
        /* this should not happen, otherwise someones set up an wrongly encoded asn.1 object. */
        throw new RuntimeException(ex.toString());
      }
    }
    return encoded;
  }

  /**
   * Get the sub-ASN.1 at the given index. An exception is thrown if this ASN.1
   * object holds no Vector or if the index is not between <tt>0</tt> and
   * <tt>getSize() - 1</tt>.
   */
  public ASN1 getElementAt (int idx) throws IOException
  {
    Vector v = gvVector();

    if (idx < 0 || idx >= v.size())
      throw new IOException("Invalid index " + idx);

    return (ASN1) v.elementAt(idx);
  }

  public boolean equals (Object o)
  {
    if (this == o)
      return true;

    if ((o == null) || !(o instanceof ASN1))
      return false;

    ASN1 b = (ASN1) o;

    // Equality and hashCode both use the encoded bytes. Two objects are equal when their encodings
    // match, which keeps hashCode consistent with equals.
    return CryptoUtils.equalsBlock(getEncoded(), b.getEncoded());
  }

  private void writeTag (OutputStream out) throws IOException
  {
    /* With an overridden tag, the tag must not be written. */
    if (tagOverridden)
      return;

    // Moves the two class bits back down into the identifier octet: 0x80 context-specific, 0x40
    // application, 0xC0 private.
    int classbits = (tag & TAG_PRIVATE) >>> 24;

    if (constructed)
      classbits |= 0x20;

    // Tag numbers above 30 use the long form: 0x1f in the first octet, then base-128 digits. For
    // example tag 200 is written as 0x81 0x48.
    if ((tag & TAG_NUMBER_MASK) > 30) {              /* written in the long tag form */
      out.write(classbits | 0x1f);
      byte[] numb = new byte[5];
      int px = numb.length;
      int nr = tag & TAG_NUMBER_MASK;
      while (nr != 0) {
        numb[--px] = (byte) ((nr & 0x7f) | 0x80);
        nr = nr >>> 7;
      }
      // Clears the continuation bit on the last digit only, so the reader knows where the tag
      // number ends.
      numb[numb.length - 1] &= 0x7f;
      out.write(numb, px, numb.length - px);
    } else
      out.write(classbits | (tag & TAG_NUMBER_MASK));
  }

  private void encodeConstructed (int type) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    Vector e = gvVector();
    // Child lengths are summed first because the length must precede the content. Each child's
    // encoding is cached on it by getEncoded.
    int len = 0;
    for (Enumeration e1 = e.elements(); e1.hasMoreElements(); ) {
      ASN1 er = (ASN1) e1.nextElement();
      len += er.getEncoded().length;
    }
    /* structured values are always constructed */
    constructed = true;
    writeTag(bout);
    writeLength(len, bout);

    for (Enumeration e2 = e.elements(); e2.hasMoreElements(); ) {
      ASN1 er = (ASN1) e2.nextElement();
      byte[] b = er.getEncoded();
      bout.write(b, 0, b.length);
    }
    encoded = bout.toByteArray();
  }

  private void encodeStringType (int type) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] content = encodeValue(value, type);
    writeTag(bout);
    writeLength(content.length, bout);
    bout.write(content, 0, content.length);
    encoded = bout.toByteArray();
  }

  private void encodeOctetString (int type) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    writeTag(bout);
    byte[] content = (byte[]) value;
    writeLength(content.length, bout);
    bout.write(content, 0, content.length);
    encoded = bout.toByteArray();
  }

  private void encodeOid (int type) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    writeTag(bout);
    // Placeholder for the length byte. It is patched at the end, once the content size is known.
    if (!tagOverridden)
      bout.write(0);
    SimpleStringTokenizer st = new SimpleStringTokenizer((String) value, '.');
    if (type == TYPE_OBJECT_ID) {
      if (st.countTokens() < 3)
        throw new RuntimeException("Invalid ObjectID " + value);
      int i = Integer.parseInt(st.nextToken());
      int j = Integer.parseInt(st.nextToken());
      /* first is 0 .. 2, second is 0 .. 40 */
      if (i < 0 || i > 2 || j < 0 || j > 40)
        throw new RuntimeException("Invalid ObjectID " + value);
      /* first must be translated to a single byte. */
      while (i > 0) {
        j += 40;
        i--;
      }
      bout.write(j);
    } else {
      /* Relative object ids start with a dot, then directly the content. */
      String nx = st.nextToken();
      if (nx.length() != 0)
        throw new RuntimeException("Invalid relative oid: " + value);
    }
    // Ten 7-bit groups cover all 64 bits of a long. Groups are filled from the right, and every
    // byte but the last has its high bit set.
    byte[] dst = new byte[10];
    /* Each element is written with 7 bits per byte, high bits first. */
    while (st.hasMoreTokens()) {
      long el = Long.parseLong(st.nextToken());
      int px = dst.length - 1;
      do {
        dst[px--] = (byte) (0x80 | (el & 0x7f));
        el = el >>> 7;
      } while (el != 0);
      dst[dst.length - 1] &= 0x7f;
      bout.write(dst, px + 1, dst.length - px - 1);
    }
    this.encoded = bout.toByteArray();
    /* Write the length as a single byte. */
    if (!tagOverridden)
      encoded[1] = (byte) (encoded.length - 2);
  }

  private void encodeNull (int type)
  {
    // Normally gives 05 00. With an overridden tag there is no content, so the encoding is empty.
    if (!tagOverridden) {
      encoded = new byte[2];
      encoded[0] = TYPE_NULL;
      /* with length 0 */
    } else
      encoded = new byte[0];
  }

  private void writeLength (int len, ByteArrayOutputStream bout)
  {
    /* With an overridden tag, the length must not be written. */
    if (tagOverridden)
      return;
    // Short form below 128, otherwise 0x81 to 0x84 followed by big-endian length bytes. For
    // example 300 becomes 82 01 2C; write keeps only the low 8 bits of each argument.
    if (len < 128)
      bout.write(len);
    else if (len < 256) {
      bout.write(0x81);
      bout.write(len);
    } else if (len < 65536) {
      bout.write(0x82);
      bout.write(len >>> 8);
      bout.write(len);
    } else if (len < (1 << 24)) {
      bout.write(0x83);
      bout.write(len >>> 16);
      bout.write(len >>> 8);
      bout.write(len);
    } else {
      bout.write(0x84);
      bout.write(len >>> 24);
      bout.write(len >>> 16);
      bout.write(len >>> 8);
      bout.write(len);
    }
  }

  private void encodeInteger (int type) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] enc = gvBigInteger().toByteArray();
    writeTag(bout);
    writeLength(enc.length, bout);
    bout.write(enc, 0, enc.length);
    encoded = bout.toByteArray();
  }

  /**
   * A context-specific element either wraps an ASN1, which is written with a new length, or holds
   * raw bytes that already start with their length field.
   */
  private void encodeExplicit () throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] content;
    if (value instanceof ASN1) {
      ASN1 inner = (ASN1) value;
      /* An implicitly tagged inner object passes on its constructed flag. */
      if (inner.tagOverridden)
        constructed = inner.constructed;
      else
        constructed = true;
      writeTag(bout);
      content = inner.getEncoded();
      writeLength(content.length, bout);
    } else {
      /* The raw value already holds the length and content. */
      writeTag(bout);
      content = (byte[]) value;
    }
    bout.write(content);
    encoded = bout.toByteArray();
  }

  private void encodeBoolean (int type) throws IOException
  {
    if (!tagOverridden) {
      encoded = new byte[3];
      encoded[0] = (byte) type;
      encoded[1] = 1;
    } else
      encoded = new byte[1];
    // True is written as 0xFF and false as 0x00. With an overridden tag, only this content byte is
    // emitted.
    encoded[encoded.length - 1] = (byte) (((Boolean) value).booleanValue() ?
        0xFF : 0);
  }

  private void encodeBitString (int autoAlign) throws IOException
  {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] content = (byte[]) value;
    /*unused Bits in last byte */
    int unused = 0;
    int clen = content.length;
    /* -1 = align automatic. */
    if (autoAlign == -1) {
      while (clen > 0 && content[clen - 1] == 0)
        clen--;
      if (clen > 0) {
        int dt = content[clen - 1] & 0xff;
        while ((dt & 1) == 0) {
          dt = dt >> 1;
          unused++;
        }
      }
    } else
      unused = autoAlign;
    writeTag(bout);
    // The extra byte in the length covers the unused-bits octet that precedes the content.
    writeLength(clen + 1, bout);
    bout.write(unused);
    bout.write(content, 0, clen);
    encoded = bout.toByteArray();
  }

  private void encodeElement () throws IOException
  {
    // Every context-specific tag is routed to the explicit encoding, whatever its number.
    if (getTagClass() == TAG_CONTEXT_SPECIFIC) {
      encodeExplicit();
      return;
    }
    switch (tag) {
    case TYPE_SET:
    case TYPE_SEQUENCE:
    case TYPE_EXTERNAL:
    case TYPE_EMBEDDED_PDV:
    case TYPE_CHARACTER_STRING:
      constructed = true;
      encodeConstructed(tag);
      break;

    case TYPE_UTF8_STRING:
      /*
       * Most char string types are represented by Java strings where the
       * character represents one code point encoded in a single byte.
       * UTF8String is a little special.
       */
    case TYPE_OCTET_STRING:
    case TYPE_OBJECT_DESCRIPTOR:
    case TYPE_NUMERIC_STRING:
    case TYPE_PRINTABLE_STRING:
    case TYPE_T61_STRING:
    case TYPE_VIDEOTEX_STRING:
    case TYPE_IA5_STRING:
    case TYPE_UTCTIME:
    case TYPE_GENERALIZED_TIME:
    case TYPE_GRAPHIC_STRING:
    case TYPE_VISIBLE_STRING:
    case TYPE_GENERAL_STRING:
    case TYPE_UNIVERSAL_STRING:
    case TYPE_BMP_STRING:
      constructed = false;
      encodeStringType(tag);
      break;

    case TYPE_BOOLEAN:
      encodeBoolean(tag);
      break;

    case TYPE_BIT_STRING:
      constructed = false;
      encodeBitString(unusedBits);
      break;

    case TYPE_ENUMERATED:
    case TYPE_INTEGER:
      encodeInteger(tag);
      break;

    case TYPE_NULL:
      encodeNull(tag);
      break;

    case TYPE_OBJECT_ID:
    case TYPE_RELATIVE_OID:
      encodeOid(tag);
      break;

    // Application, private and unlisted universal tags are written as a list when constructed,
    // otherwise as raw octets from a byte[] value.
    default:
      if (constructed)
        encodeConstructed(tag);
      else
        encodeOctetString(tag);
    }
  }

  private static int readTagNumber (InputStream din, int tag) throws IOException
  {
    // Numbers 0 to 30 fit into the low 5 bits. The value 31 signals that base-128 digits follow,
    // each with a continuation bit, so 0x81 0x48 decodes to 200.
    int tagNo = tag & 0x1f;

    if (tagNo == 31) {
      int b;

      tagNo = 0;

      do {
        b = readByte(din);
        /* we accept that as long as it fits into an integer. */
        tagNo = tagNo << 7 | (b & 0x7f);
      } while ((b & 0x80) != 0);
    }
    return tagNo;
  }

  private void decodeConstructedList (TlvInputStream in, int type)
                            throws IOException
  {
    /* Read and ignore the length (i.e. the value it self is read). */
    in.readLength();
    Vector pm = new Vector();
    while (!in.isEof())
      pm.addElement(new ASN1(in, this));
    value = pm;
  }

  private void decodeStringPrimitive (TlvInputStream in, int type)
                               throws IOException
  {
    in.readLength();
    byte[] content = in.readContent();
    value = decodeValue(content, type);
  }

  private void skipValue (TlvInputStream in) throws IOException
  {
    in.readLength();
    in.readContent();
  }

  private void decodeObjectId (TlvInputStream in, int type)
                        throws IOException
  {
    in.readLength();
    StringBuffer sb = new StringBuffer(32);
    if (type == TYPE_OBJECT_ID) {
      /* Read first and second element encoded in first byte. */
      int first = readByte(in);
      int start = 0;
      // Splits the first byte back into two arcs. For example 42 yields start 1 and first 2, that
      // is "1.2".
      while (first > 40 || first == 40 && start < 2) {
        first -= 40;
        start++;
      }
      if (start > 2)
        throw new IOException("Invalid ObjectID, first element > 2!");
      sb.append(start);
      sb.append('.');
      sb.append(first);
    }
    while (!in.isEof()) {
      /* further elements are coded in 7 bits per byte. */
      long nr = 0;
      int b;
      do {
        b = readByte(in);
        // Each arc is accumulated 7 bits at a time until a byte below 0x80 ends it. The arc must
        // fit into a long.
        nr = (nr << 7) | (b & 0x7f);
      } while (b >= 0x80);
      sb.append('.');
      sb.append(nr);
    }
    value = sb.toString();
  }

  private void decodeNull (TlvInputStream in) throws IOException
  {
    in.readLength();
    /* if the length was != 0, we had an error in parsing. */
    if (!in.isEof())
      throw new IOException("Invalid NULL encoding!");
    value = "NULL";
  }

  private void decodeInteger (TlvInputStream in) throws IOException
  {
    in.readLength();
    byte[] content = in.readContent();
    /* the content is taken as an unsigned magnitude. */
    value = new BigInteger(1, content);
  }

  private void decodeSequenceList (TlvInputStream in, int type)
                            throws IOException
  {
    /* Read and ignore the length (i.e. the value it self is read). */
    in.readLength();
    Vector pm = new Vector();
    while (!in.isEof())
      pm.addElement(new ASN1(in, this));
    value = pm;
  }

  private void decodeConstructedOctets (TlvInputStream in)
                                 throws IOException
  {
    in.readLength();
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    while (!in.isEof()) {
      /* segments of a character string may be decoded as text */
      ASN1 segment = new ASN1(in, this);
      bout.write(segment.value instanceof byte[] ? segment.gvByteArray()
                 : encodeValue(segment.value, segment.tag));
    }
    value = decodeValue(bout.toByteArray(), tag);
  }

  private void decodeConstructedBits (TlvInputStream in) throws IOException
  {
    in.readLength();
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    /* only bit strings are allowed inside. */
    while (!in.isEof()) {
      ASN1 bits = new ASN1(in, this);
      if (bits.getType() != TYPE_BIT_STRING)
        throw new IOException("Constructed bit string must consist of bit strings: " +
                              bits.getType());
      /* ignore the unused bits. */
      bout.write(bits.gvByteArray());
    }
    value = bout.toByteArray();
  }

  private void decodeBoolean (TlvInputStream in) throws IOException
  {
    in.readLength();
    int b = readByte(in);
    /* if length != 1 it's broken. */
    if (!in.isEof())
      throw new IOException("Invalid boolean encoding");
    // Any nonzero content byte is read as true. Encoding always writes 0xFF for true.
    value = (b != 0) ? new Boolean(true) : new Boolean(false);
  }

  private void decodeBitString (TlvInputStream in) throws IOException
  {
    in.readLength();
    /* first byte contains the number of unused bites in the last byte */
    int b = readByte(in);
    if (b < 0 || b > 7)
      throw new IOException("Unused bits must be between 0 and 7");
    unusedBits = b;
    /* read the value. */
    byte[] content = in.readContent();
    if (content.length > 0) {
      /* clear the unused bits. */
      content[content.length - 1] &= 0xFF << b;
    }
    value = content;
  }

  /**
   * Reads one TLV element into this object. The top two bits of tag hold the class, the low 30
   * bits the number, and encoded is set from the stream buffer so getEncoded returns the bytes as
   * read.
   */
  private void parseEncoding (InputStream in, int overrideTag, boolean constructed)
                       throws IOException
  {
    TlvInputStream tlv = new TlvInputStream(in);
    if (explicitDepth > 0)
      tlv.enableBuffering(true);
    int tagclass;
    if (overrideTag != TYPE_END_OF_CONTENTS) {
      tagOverridden = true;
      this.tag = overrideTag;
      tagclass = tag & TAG_PRIVATE;
      this.constructed = constructed;
    } else {
      tag = readByte(tlv);
      // Moves the two class bits of the identifier octet to the top of the int. For example 0xA0
      // gives 0x80000000 (context-specific), with the constructed bit set and tag number 0, which
      // equals CS0.
      tagclass = (tag & 0xC0) << 24;
      this.constructed = (tag & 0x20) != 0;
      int tagNo = readTagNumber(tlv, tag);
      // Masking keeps a large multi-byte tag number from overwriting the class bits.
      tag = tagclass | (tagNo & TAG_NUMBER_MASK);
    }

    if (tagclass == TAG_CONTEXT_SPECIFIC) {
      // Only eager parsing of a constructed context-specific element turns it into a nested ASN1
      // here. Otherwise the value stays as raw bytes until gvASN1 is called.
      if (this.constructed && !lazyParse) {
        /* decode the inner object directly and wrap it. */
        tlv.readLength();
        value = new ASN1(tlv, this);
        /* read on to the end-of-contents octets of an indefinite length */
        if (tlv.isIndefinite())
          while (!tlv.isEof())
            new ASN1(tlv, this);
        encoded = tlv.getBuffer();
        return;
      }
      // startPos marks where the length field begins. Value then holds length plus content, which
      // gvASN1 and encodeExplicit both expect.
      int startPos = tlv.bytesRead;
      tlv.enableBuffering(true);
      /* In any case, ignore the length (since for explicit it just is this length. */
      tlv.readLength();
      // With an indefinite length the end is only found by parsing. The inner elements are decoded
      // and thrown away, and only their raw bytes are kept.
      if (tlv.isIndefinite()) {
        while (!tlv.isEof())
          new ASN1(tlv, 0, false, 0, false, nestingLevel + 1);
      } else
        value = tlv.readContent();
      byte[] data = tlv.getBuffer();
      // When buffering started before the tag was read, the buffer also holds the tag bytes. Those
      // bytes stay in encoded but are cut from value.
      if (explicitDepth > 0) {
        this.encoded = data;
        /* Keep the buffered bytes from startPos on as value. */
        byte[] frac = new byte[data.length - startPos];
        CryptoUtils.copyBlock(data, startPos, frac, 0, frac.length);
        value = frac;
      } else
        value = data;
      return;
    }
    /* Application and private tags are decoded as list or skipped. */
    if (tagclass != TAG_UNIVERSAL) {
      if (this.constructed)
        decodeSequenceList(tlv, tag);
      else
        skipValue(tlv);
    } else if (this.constructed)
      switch (tag) {
        /* types that must not be constructed */
      case TYPE_END_OF_CONTENTS:
      case TYPE_BOOLEAN:
      case TYPE_INTEGER:
      case TYPE_NULL:
      case TYPE_OBJECT_ID:
      case TYPE_REAL:
      case TYPE_ENUMERATED:
      case TYPE_RELATIVE_OID:
        throw new IOException("Invalid encoding as constructed for type " + tag);
        /* constructed bit string */
      case TYPE_BIT_STRING:
        decodeConstructedBits(tlv);
        break;
        /* string types */
      case TYPE_OCTET_STRING:
      case TYPE_OBJECT_DESCRIPTOR:
      case TYPE_UTF8_STRING:
      case TYPE_NUMERIC_STRING:
      case TYPE_PRINTABLE_STRING:
      case TYPE_T61_STRING:
      case TYPE_VIDEOTEX_STRING:
      case TYPE_IA5_STRING:
      case TYPE_UTCTIME:
      case TYPE_GENERALIZED_TIME:
      case TYPE_GRAPHIC_STRING:
      case TYPE_VISIBLE_STRING:
      case TYPE_GENERAL_STRING:
      case TYPE_UNIVERSAL_STRING:
      case TYPE_BMP_STRING:
        decodeConstructedOctets(tlv);
        break;
        /* Standard constructed types */
      case TYPE_EXTERNAL:
      case TYPE_EMBEDDED_PDV:
      case TYPE_SEQUENCE:
      case TYPE_SET:
      case TYPE_CHARACTER_STRING:
        decodeConstructedList(tlv, tag);
        break;
      default:
        decodeSequenceList(tlv, tag);
        break;
      } else /* this is not constructed. */
      switch (tag) {
        /* types that must be constructed */
      case TYPE_END_OF_CONTENTS:
      case TYPE_EXTERNAL:
      case TYPE_EMBEDDED_PDV:
      case TYPE_SEQUENCE:
      case TYPE_SET:
      case TYPE_CHARACTER_STRING:
        throw new IOException("Invalid encoding as primitive for type " + tag);
        /* boolean */
      case TYPE_BOOLEAN:
        decodeBoolean(tlv);
        break;
        /* Integer as BigInteger */
      case TYPE_INTEGER:
      case TYPE_ENUMERATED:
        decodeInteger(tlv);
        break;
      case TYPE_BIT_STRING:
        decodeBitString(tlv);
        break;
      case TYPE_OCTET_STRING:
      case TYPE_OBJECT_DESCRIPTOR:
      case TYPE_UTF8_STRING:
      case TYPE_NUMERIC_STRING:
      case TYPE_PRINTABLE_STRING:
      case TYPE_T61_STRING:
      case TYPE_VIDEOTEX_STRING:
      case TYPE_IA5_STRING:
      case TYPE_UTCTIME:
      case TYPE_GENERALIZED_TIME:
      case TYPE_GRAPHIC_STRING:
      case TYPE_VISIBLE_STRING:
      case TYPE_GENERAL_STRING:
      case TYPE_UNIVERSAL_STRING:
      case TYPE_BMP_STRING:
        decodeStringPrimitive(tlv, tag);
        break;
      case TYPE_NULL:
        decodeNull(tlv);
        break;
      case TYPE_OBJECT_ID:
      case TYPE_RELATIVE_OID:
        decodeObjectId(tlv, tag);
        break;
        /* un-implemented tags are skipped. */
      default:
        skipValue(tlv);
        break;
      }
    encoded = tlv.getBuffer();
  }

  /**
   * Reset the encoded[] buffer to force ASN1 to create new encoding from any
   * modified ASN1 object.
   *
   * @param resetEncodings a boolean set to <tt>true</tt> if the encodings of all
   *            sub-ASN1 should also be cleared, the value can be set to
   *            <tt>false</tt> to speed up the operation if you know, that there
   *            is no change to the inner encodings.
   */
  public void clearEncoding (boolean resetEncodings)
  {
    encoded = null;
    if (resetEncodings)
      if (value instanceof ASN1)
        ((ASN1) value).clearEncoding(true);
      else if (value instanceof Vector)
        for (Enumeration e = ((Vector) value).elements(); e.hasMoreElements(); )
          ((ASN1) e.nextElement()).clearEncoding(true);
  }

  /**
   * Writes the last two decimal digits. For example 7 becomes "07" and 2049 becomes "49".
   */
  private static void appendTwoDigits (StringBuffer sb, int number)
  {
    sb.append( (number / 10) % 10);
    sb.append(number % 10);
  }

  /**
   * Only valid when the value is a Vector.
   */
  public void addElement (ASN1 e)
  {
    ((Vector) value).addElement(e);
  }

  /**
   * Create an ASN.1 object, specifying the parsing depth and lazy parsing.
   *
   * @param data the encoded ASN.1 object.
   * @param maxDepth a maxDepth of -1 or 0 yields depth 0, bigger numbers enable
   *            deeper parsing of explicit tags.
   * @param lazyEnumeration a boolean set to <tt>true</tt> disables parsing the
   *            content of inner explicitly tagged objects.
   */
  public ASN1 (byte[] data, int maxDepth, boolean lazyEnumeration)
        throws IOException
  {
    this(new ByteArrayInputStream(data), maxDepth, lazyEnumeration, 0, false);
  }

  public ASN1 (byte[] data) throws IOException
  {
    this(new ByteArrayInputStream(data), 0, true, 0, false);
  }

  ASN1 (InputStream fin, ASN1 parent, int overrideTag, boolean constructed)
        throws IOException
  {
    this(fin, parent.explicitDepth - 1, parent.lazyParse, overrideTag,
         constructed, parent.nestingLevel + 1);
  }

  ASN1 (InputStream fin, ASN1 parent) throws IOException
  {
    this(fin, parent.explicitDepth - 1, parent.lazyParse, 0, false,
         parent.nestingLevel + 1);
  }

  ASN1 (InputStream fin, int explicitDepth, boolean lazyEnumeration,
        int overrideTag, boolean constructed) throws IOException
  {
    this(fin, explicitDepth, lazyEnumeration, overrideTag, constructed, 0);
  }

  private ASN1 (InputStream fin, int explicitDepth, boolean lazyEnumeration,
        int overrideTag, boolean constructed, int nestingLevel)
        throws IOException
  {
    // Bounds recursion on deeply nested input. Every child is built with its parent's level plus
    // one, so more than 255 nested levels fail with an IOException.
    if (nestingLevel > MAX_NESTING_LEVEL)
      throw new IOException("Invalid encoding (nesting too deep)!");
    this.nestingLevel = nestingLevel;
    // Children receive the parent's depth minus one, so a parent at depth 0 hands down -1, which
    // maps back to 0 here. Any other out-of-range value is clamped to 255.
    if (explicitDepth == -1)
      explicitDepth = 0;
    else if (explicitDepth < 0 || explicitDepth > 255)
      explicitDepth = 255;
    this.explicitDepth = explicitDepth;
    lazyParse = lazyEnumeration;
    parseEncoding(fin, overrideTag, constructed);
  }

  /**
   * Create an ASN.1 object, specifying the parsing depth and lazy parsing.
   *
   * @param fin the input stream for reading ASN.1 objects.
   * @param explicitDepth a depth of -1 or 0 yields depth 0, bigger numbers
   *            enable deeper parsing of explicit tags.
   * @param lazyEnumeration a boolean set to <tt>true</tt> disables parsing the
   *            content of inner explicitly tagged objects.
   */
  public ASN1 (InputStream fin, int explicitDepth, boolean lazyEnumeration)
        throws IOException
  {
    this(fin, explicitDepth, lazyEnumeration, 0, false);
  }

  /**
   * Create an ASN.1 object from the input stream <tt>fin</tt> with lazy
   * enumeration on and depth 0.
   *
   * @param fin the input stream for reading ASN.1 objects.
   */
  public ASN1 (InputStream fin) throws IOException
  {
    this(fin, 0, true, 0, false);
  }

  /**
   * Create an ASN.1 object with the given type, tag (or)ed with type class and
   * value.
   *
   * @param tag of the object, which can possibly be or'ed with the tag class
   *        information, otherwise it is asumed to be universal.
   * @param value object, which can be of the following types:
   *        <tt>java.lang.Boolean</tt>, <tt>iaik.me.security.BigInteger</tt>
   *        (for integer types), <tt>java.util.Vector</tt> (for structure
   *        types), <tt>java.lang.String</tt>, <tt>byte[]</tt>,
   *        <tt>java.util.Date</tt> (for <tt>TYPE_UTCTIME</tt> and
   *        <tt>TYPE_GENERALIZED_TIME</tt>.).
   * @param ext <tt>true</tt> if tag and length are not written when encoding.
   * @see #TYPE_BOOLEAN
   * @see #TYPE_INTEGER
   * @see #TYPE_ENUMERATED
   * @see #TYPE_OCTET_STRING
   * @see #TYPE_BIT_STRING
   */
  public ASN1 (int tag, Object value, boolean ext)
  {
    this.tag = tag;
    this.value = value;
    this.tagOverridden = ext;
    try {
      switch (tag) {
        /* Boolean check. */
      case TYPE_BOOLEAN:
        gvBoolean();
        break;
        /* Extract and check all of them as big integer. */
      case TYPE_INTEGER:
      case TYPE_ENUMERATED:
        gvBigInteger();
        break;
        /* Extract and check all of them as byte array. */
      case TYPE_BIT_STRING:
      case TYPE_OCTET_STRING:
      case TYPE_REAL:
        gvByteArray();
        break;
        /* Nothing to check. */
      case TYPE_NULL:
        break;
        /* Extract and check string data. */
      case TYPE_OBJECT_ID:
      case TYPE_OBJECT_DESCRIPTOR:
      case TYPE_UTF8_STRING:
      case TYPE_RELATIVE_OID:
      case TYPE_NUMERIC_STRING:
      case TYPE_PRINTABLE_STRING:
      case TYPE_T61_STRING:
      case TYPE_VIDEOTEX_STRING:
      case TYPE_IA5_STRING:
      case TYPE_GRAPHIC_STRING:
      case TYPE_VISIBLE_STRING:
      case TYPE_GENERAL_STRING:
      case TYPE_UNIVERSAL_STRING:
      case TYPE_BMP_STRING:
        gvString();
        break;
        /* unrestricted types */
      case TYPE_EXTERNAL:
      case TYPE_EMBEDDED_PDV:
      case TYPE_CHARACTER_STRING:
        gvVector();
        break;
        /* Generic ASN.1 container Structures */
      case TYPE_SEQUENCE:
      case TYPE_SET:
        gvVector();
        constructed = true;
        break;
        /* Date check. */
      case TYPE_UTCTIME:
      case TYPE_GENERALIZED_TIME:
        gvDate();
        break;
        /* fallback.. check it automatically. */
      default:
        // Since constructed is still false here, a context-specific tag passes only with an ASN1
        // value. Any other value fails in gvASN1.
        if (getTagClass() == TAG_CONTEXT_SPECIFIC) {
          gvASN1();
          break;
        }
        /* the only valid constructed type.*/
        if (value instanceof Vector)
          constructed = true;
        else if (value instanceof byte[]) {
          /* raw content, nothing to check */
        } else
          throw new RuntimeException(
              "Unsupported types must be Vector or byte[]");
      }
    } catch (IOException ex) {
      // Construction from values throws unchecked exceptions, so a value of the wrong type shows
      // up at once.
      throw new RuntimeException(ex.toString());
    }
  }

  public ASN1(int tag, Object value)
  {
    this(tag, value, false);
  }

  static
  {
    // The tables are built at class load, so register and the OID lookups work before any object
    // exists.
    initTables();
    typeNames = null;
  }
}
