package iaik.me.asn1;

import iaik.me.utils.CryptoUtils;
import iaik.me.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A parser for TLV-encoded objects, as used by ASN.1/BER/DER.
 * This class reads the length field and then provides the content
 * of the structure. The read bytes can optionally be buffered.
 */
class TlvInputStream extends InputStream {
  /**
   * Optional copy of every byte passed through read; only the first count bytes are valid.
   */
  private byte[] buffer;
  private int count;

  private InputStream source;
  /**
   * The read length of the structure AFTER the tag
   * and length.
   */
  private int length;
  private byte[] singleByte;


  // Special values for length.
  static final int ZERO_LENGTH = -4;
  /**
   * The special lengths are negative, so they never collide with a real content length.
   * ZERO_LENGTH also means the content is used up.
   */
  static final int INDEFINITE_LENGTH = -3;
  static final int UNKNOWN_LENGTH = -2;

  /**
   * The content of an TLV indefinite length structure ends with 0 0.
   * We will have to read in 2 bytes until we know, if there's another
   * TLV object following, or not.
   */
  private byte[] eocBuffer;
  /** Number of bytes in eocBuffer. */
  private int readAheadCount;

  /**
   * Total bytes handed to callers, counting read-ahead bytes when they are returned.
   */
  int bytesRead;


  private void appendBuffer(byte[] source, int start, int len) {
      int neededLength = count + len;
    if (neededLength > buffer.length) {
      // need to enlarge buffer
      int toAdd;
      // Growth example: with a capacity of 16, count 10 and len 20, needed is 30, which is below
      // 128, so the new capacity is 16 + 128 = 144. If needed is 2000, the buffer grows by 4000.
      if (neededLength < 128) {
        toAdd = 128;
      } else if (neededLength < 1024) {
        toAdd = 1024;
      } else {
        toAdd = neededLength << 1;
      }
      byte[] newBuffer = new byte[buffer.length + toAdd];
      CryptoUtils.copyBlock(buffer, 0, newBuffer, 0, count);
      buffer = newBuffer;
    }
    CryptoUtils.copyBlock(source, start, buffer, count, len);
    count += len;
  }

  void enableBuffering(boolean enable) {
    if (enable && buffer == null) {
      buffer = new byte[16];
    }
  }

  /**
   * Read the whole content of this structure and return it as a byte array.
   * @return The content.
   * @exception IOException on io error or if the structure is indefinite-length.
   */
  byte[] readContent() throws IOException {
    switch (length) {
      case ZERO_LENGTH: return new byte[0];
      case INDEFINITE_LENGTH:
        throw new IOException("Parsing error: indefinite length");
      case UNKNOWN_LENGTH:
        throw new IOException("Parsing error: unknown length");
      default:
        // read in chunks so that memory grows only with the data actually present
        int remaining = length;
        ByteArrayOutputStream content = new ByteArrayOutputStream(remaining < 1024 ? remaining : 1024);
        while (remaining > 0) {
          byte[] chunk = new byte[remaining < 1024 ? remaining : 1024];
          Util.readN(this, chunk);
          content.write(chunk, 0, chunk.length);
          remaining -= chunk.length;
        }
        return content.toByteArray();
    }
  }

  /**
   * Reads and decodes the length field of this structure.
   * @exception IOException on io error
   */
  void readLength() throws IOException {
    // Must be called exactly once, before content is read. Until then, read passes bytes straight
    // through from the source.
    if (length != UNKNOWN_LENGTH) throw new IOException("length already decoded!");
    length = readLengthField(this);
    // if the structure is indefinite-length, we will need to make sure that the next
    // thing read is either EOC or another tag, so we will need two readAhead bytes.
    if (length == INDEFINITE_LENGTH) {
      eocBuffer = new byte[2];
    }
  }


  public int read(byte[] buf, int offset, int len) throws IOException {
    if (len < 1) {
      throw new IOException("Invalid read call, len " + len);
    }
    switch (length) {
      case ZERO_LENGTH: return -1;
      case INDEFINITE_LENGTH:
        if (readAheadCount != 0) {
          int bytesRead = 0;
          // we have some readAhead bytes, so return these
          while (len > 0 && readAheadCount > 0) {
            // Index 2 - readAheadCount gives eocBuffer[0] and then eocBuffer[1], so the held bytes
            // come back in their original order.
            buf[offset++] = eocBuffer[2-readAheadCount];
            len--; readAheadCount--; bytesRead++;
          }
          this.bytesRead += bytesRead;
          return bytesRead;
        }
        // need to read more bytes -> fallthrough
      case UNKNOWN_LENGTH:
        int bytesRead = source.read(buf, offset, len);
        if (bytesRead == -1) {
          length = ZERO_LENGTH;
          return -1;
        } else if (buffer != null) {
          // Read-ahead bytes are appended here when first read through this stream and are not
          // appended again when returned, so the buffer holds each byte once.
          appendBuffer(buf, offset, bytesRead);
        }
        this.bytesRead += bytesRead;
        return bytesRead;
      default:
        // Never reads past the declared length, so the next TLV in the source stays unread.
        int maxRead = len <= length? len : length;
        bytesRead = source.read(buf, offset, maxRead);
        if (bytesRead < 0) {
          throw new IOException("Parsing error: unexpected EOF");
        }
        length -= bytesRead;
        if (length <= 0) length = ZERO_LENGTH;
        if (buffer != null) {
          appendBuffer(buf, offset, bytesRead);
        }
        this.bytesRead += bytesRead;
        return bytesRead;
    }
  }

  public int read() throws IOException {
    if (singleByte == null) singleByte = new byte[1];
    // A read that returns 0 bytes is also reported as end of stream.
    if (read(singleByte, 0, 1) <= 0) {
      return -1;
    }
    return singleByte[0] & 0xff;
  }

  boolean isIndefinite() {
    return length == INDEFINITE_LENGTH;
  }

  byte[] getBuffer() {
    if (buffer != null) {
      // Returns the internal array itself when it is exactly full; otherwise returns a trimmed
      // copy.
      if (count == buffer.length) {
        return buffer;
      } else {
        // need to shorten buffer as not all bytes read
        byte[] returned = new byte[count];
        CryptoUtils.copyBlock(buffer, 0, returned, 0, count);
        return returned;
      }
    }
    return null;
  }



  /**
   * For indefinite length this consumes two bytes through available.
   */
  boolean isEof() throws IOException {
    return available() < 1;
  }

  static int readLengthField(InputStream source) throws IOException {
    int length = ASN1.readByte(source);

    // Example: 0x82 0x01 0x00 gives num 2 and length 256.
    if (length < 0x80) {
      // short definite-length
      return length;
    } else if (length == 0x80) {
      // indefinite-length
      return INDEFINITE_LENGTH;
    } else if (length == 0xff) {
      throw new IOException("Invalid long length form 0xff");
    } else {
      // long definite-length
      int num = length & 0x7f;
      // More than four length bytes cannot fit in an int.
      if (num > 4) {
        throw new IOException("ASN.1 object larger than 4 GB!");
      }
      length = 0;
      while (num > 0) {
        length = (length << 8) | ASN1.readByte(source);
        num--;
      }
      // Four bytes with the top bit set overflow to a negative int.
      if (length < 0) { // overflow
        throw new IOException("ASN.1 object larger than 2 GB!");
      }
      return length;
    }
  }

  public void close() throws IOException {
    source.close();
  }

  public int available() throws IOException {
    switch (length) {
      case ZERO_LENGTH:
      case UNKNOWN_LENGTH: return 0;
      case INDEFINITE_LENGTH:
        if (readAheadCount != 0) {
          throw new IOException("Parsing error: readAhead " + readAheadCount);
        }
        // Two bytes are peeked through this stream. 00 00 ends the contents; anything else is held
        // for the next read. Calling available twice without reading in between throws.
        eocBuffer[0] = (byte) ASN1.readByte(this);
        eocBuffer[1] = (byte) ASN1.readByte(this);
        if (eocBuffer[0] == 0 && eocBuffer[1] == 0) {
          // end-of-contents reached
          length = ZERO_LENGTH;
          return 0;
        } else {
          readAheadCount = 2;
          // need to return these 2 bytes later; they are counted again when returned
          bytesRead -= 2;
          return 2;
        }
      // For definite length, the result is the content bytes still unread.
      default: return length;
    }
  }

  TlvInputStream(InputStream source) throws IOException {
    this.source = source;
    length = UNKNOWN_LENGTH;
  }
}
