package iaik.me.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

/**
 * General helpers: class loading, null-safe comparison, hex output, counters and the one byte per
 * char and UTF-8 string conversions.
 */
public class Util {

  private static final String hexDigits = "0123456789abcdef";

  /**
   * Returns the named class, or null when the name is null or the class cannot be loaded.
   */
  public static Class loadClass(String className) {
    if (className == null) {
      return null;
    }
    try {
      return Class.forName(className);
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Hex form of the bytes, two lower-case digits per byte.
   */
  public static String toString(byte[] b) {
    if (b == null) {
      return "null";
    }
    StringBuffer sb = new StringBuffer(b.length * 2);
    for (int i = 0; i < b.length; i++) {
      // The mask undoes sign extension: 0xab is -85, -85 >> 4 is -6, and -6 & 0x0f is 10, giving
      // 'a'.
      sb.append(hexDigits.charAt((b[i] >> 4) & 0x0f));
      sb.append(hexDigits.charAt(b[i] & 0x0f));
    }
    return sb.toString();
  }

  /**
   * Null gives 0; byte arrays hash by content.
   */
  public static int hashCode(Object o) {
    if (o == null) {
      return 0;
    }
    if (o instanceof byte[]) {
      byte[] b = (byte[]) o;
      // Seeding with the length keeps { } and { 0 } apart (0 and 31); like equals, the result
      // depends on content only.
      int h = b.length;
      for (int i = 0; i < b.length; i++) {
        h = 31 * h + b[i];
      }
      return h;
    }
    return o.hashCode();
  }

  /**
   * Null-safe equality; byte arrays are compared by content.
   */
  public static boolean equals(Object a, Object b) {
    if (a == b) {
      return true;
    }
    if (a == null || b == null) {
      return false;
    }
    if (a instanceof byte[] && b instanceof byte[]) {
      return CryptoUtils.equalsBlock((byte[]) a, (byte[]) b);
    }
    return a.equals(b);
  }

  /**
   * Adds one to the big-endian counter in place and returns it.
   */
  public static byte[] increment(byte[] counter) {
    for (int i = counter.length - 1; i >= 0; i--) {
      // The carry moves left only while a byte wraps to zero: 00 ff becomes 01 00. All ff bytes
      // wrap to all zeros; the array never grows.
      if (++counter[i] != 0) {
        break;
      }
    }
    return counter;
  }

  /**
   * True when the array is null or holds a null element.
   */
  public static boolean isNull(Object[] array) {
    if (array == null) {
      return true;
    }
    for (int i = 0; i < array.length; i++) {
      if (array[i] == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Fills the whole buffer from the stream, or throws IOException at its end.
   */
  public static void readN(InputStream in, byte[] buffer) throws IOException {
    int pos = 0;
    while (pos < buffer.length) {
      // read may return fewer bytes than asked for, so the loop repeats until the buffer is full.
      // An empty buffer reads nothing.
      int n = in.read(buffer, pos, buffer.length - pos);
      if (n < 0) {
        throw new IOException("Unexpected end of stream");
      }
      pos += n;
    }
  }

  /**
   * Decodes Base64 text that is known to be valid, such as constant tables.
   */
  public static byte[] decodeByteArray(String base64) {
    try {
      return Base64.decode(base64);
    } catch (IOException e) {
      // Malformed text becomes an unchecked exception, so only Base64 known to be valid belongs
      // here.
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * Each byte becomes the char of the same value, 0..255.
   */
  public static String toASCIIString(byte[] b) {
    char[] c = new char[b.length];
    for (int i = 0; i < b.length; i++) {
      // Masking keeps bytes 0x80..0xff as chars 128..255 instead of sign-extended values such as
      // 0xff80.
      c[i] = (char) (b[i] & 0xff);
    }
    return new String(c);
  }

  /**
   * Each char becomes one byte, keeping its low eight bits.
   */
  public static byte[] toASCIIByteArray(String s) {
    byte[] b = new byte[s.length()];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) s.charAt(i);
    }
    return b;
  }

  public static String toUTF8String(byte[] b) {
    // Every Java platform must support UTF-8 and ISO-8859-1, so these catch blocks are not reached
    // in practice.
    try {
      return new String(b, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public static byte[] toUTF8ByteArray(String s) {
    try {
      return s.getBytes("UTF-8");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * A reader mapping each byte to the char of the same value.
   */
  public static Reader getASCIIReader(InputStream in) {
    try {
      return new InputStreamReader(in, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * A writer mapping each char 0..255 to one byte.
   */
  public static Writer getASCIIWriter(OutputStream out) {
    try {
      return new OutputStreamWriter(out, "ISO-8859-1");
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  private Util() {
  }
}
