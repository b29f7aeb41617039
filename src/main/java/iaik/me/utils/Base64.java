/*
 * Converts between bytes and standard Base64 text using the 64-character alphabet, with '='
 * padding and CRLF line breaks. Encoding walks the input three bytes at a time, and each group
 * becomes four characters. Decoding uses a 256-entry table that the static initializer builds
 * once, before either method can run; the table maps each character to its 6-bit value or to a
 * skip, pad or invalid marker.
 */
package iaik.me.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Base64 {
  /**
   * Indexed by character code, so every char from 0 to 255 has an entry; chars above 255 are
   * rejected in decode before any lookup.
   */
  private static final int[] decodeTable = new int[256];

  private static final String alphabet =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
  /**
   * The negative markers cannot collide with real digit values, which run from 0 to 63.
   */
  private static final int   skipMarker = -3, padMarker = -2,
      invalidMarker = -1;

  static {
    initDecodeTable();
  }

  private static void initDecodeTable() {
    for (int i = 0; i < 256; i++) {
      decodeTable[i] = invalidMarker;
    }
    int alphabetLength = alphabet.length();
    for (int i = 0; i < alphabetLength; i++) {
      decodeTable[alphabet.charAt(i)] = i;
    }
    // CR, LF, tab and space are skipped, so wrapped or indented input decodes the same as one
    // unbroken line.
    decodeTable['\r'] = skipMarker;
    decodeTable['\n'] = skipMarker;
    decodeTable['\t'] = skipMarker;
    decodeTable[' '] = skipMarker;
    decodeTable['='] = padMarker;
  }

  /**
   * Every result ends with "\r\n", even when len is 0; a single byte 0x41 gives "QQ==\r\n",
   * because 0x41>>>2 is 16 ('Q') and (0x41<<4)&0x3F is 16 ('Q').
   */
  public static String encode(byte[] data, int offset, int len) {
    StringBuffer buf = new StringBuffer(len * 4 / 3 + 6);
    // col counts characters on the current output line; a break goes in after 72 of them, which is
    // 18 full groups.
    for (int col = 0;;) {
      if (len < 3) {
        switch (len) {
          case 1: {
            int temp = data[offset] & 0xFF;
            buf.append(alphabet.charAt(temp >>> 2));
            buf.append(alphabet.charAt((temp << 4) & 0x3F));
            buf.append("==\r\n");
          }
            break;
          case 2: {
            int temp = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
            buf.append(alphabet.charAt(temp >>> 10));
            buf.append(alphabet.charAt((temp >>> 4) & 0x3F));
            buf.append(alphabet.charAt((temp << 2) & 0x3F));
            buf.append("=\r\n");
          }
            break;
          default:
            buf.append("\r\n");
            break;
        }
        return buf.toString();
      }
      int temp = ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
      temp = (temp << 8) | (data[offset + 2] & 0xFF);
      buf.append(alphabet.charAt(temp >>> 18));
      buf.append(alphabet.charAt((temp >>> 12) & 0x3F));
      buf.append(alphabet.charAt((temp >>> 6) & 0x3F));
      buf.append(alphabet.charAt(temp & 0x3F));
      len -= 3;
      offset += 3;
      col += 4;
      // The len > 0 test keeps a break from being written when no data remains, since the tail
      // case already adds the final CRLF.
      if ((col >= 72) && (len > 0)) {
        buf.append("\r\n");
        col = 0;
      }
    }
  }

  public static String encode(byte[] data) {
    return encode(data, 0, data.length);
  }

  /**
   * Non-skip characters are gathered in groups of four into temp, 6 bits each. A '=' shifts in
   * zero bits and may only be followed by more '='. A group with n pads yields 3-n bytes, and
   * decoding stops after the first padded group. For example, "QQ==" leaves temp at 16<<18, and
   * temp>>16 writes 0x41.
   */
  public static byte[] decode(String data) throws IOException {
    int len = data.length();
    int pos = 0;
    ByteArrayOutputStream decoded = new ByteArrayOutputStream();

    for (int i = len; i > 0;) {
      int temp = 0;
      int digits = 0;
      int padding = 0;
      while (digits < 4) {
        char c;
        if (pos < len) {
          c = data.charAt(pos++);
          i--;
          if (c < 0 || c > 255) {
            throw new IOException(invalidEncodingPrefix + ((int)c));
          }
        } else if (digits != 0) {
          // A partial group at the end of the input, such as "QQ", is an error; empty or
          // whitespace-only input returns an empty array.
          throw new IOException(invalidEncodingPrefix + "unexpected EOF");
        } else {
          break;
        }
        int code = decodeTable[c];
        switch (code) {
          case invalidMarker:
            throw new IOException(invalidEncodingPrefix + ((int)c));
          case skipMarker:
            continue;
          case padMarker:
            padding++;
            temp <<= 6;
            break;
          default:
            if (padding != 0) {
              throw new IOException(
                  invalidEncodingPrefix + "invalid padding");
            }
            temp = (temp << 6) | code;
            break;
        }
        digits++;
      }
      if (digits == 0) {
        break;
      } else if (padding > 2) {
        throw new IOException(invalidEncodingPrefix + "invalid padding");
      }
      // ByteArrayOutputStream.write keeps only the low 8 bits, so the shifts alone pick out each
      // byte.
      decoded.write(temp >> 16);
      if (padding <= 1) {
        decoded.write(temp >> 8);
        if (padding == 0) {
          decoded.write(temp);
        }
      }
      if (padding != 0) {
        break;
      }
    }
    return decoded.toByteArray();
  }

  private Base64() {
  }

  private static final String invalidEncodingPrefix = "Invalid Base64 encoding: ";
}
