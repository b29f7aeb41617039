/*
 * Reads and writes PEM text, which is Base64 data wrapped in "-----BEGIN id-----" and "-----END
 * id-----" lines. toPEM builds such a block in memory. A PEM instance wraps a source through
 * SysUtil's line-reader factory, and each nextData call consumes one block from it.
 */
package iaik.me.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

public class PEM {
  private Reader reader;

  private static final String endMarker = "-----END",
      beginMarker = "-----BEGIN";
  public static final String PEM_ID_ENCRYPTED_KEY = "ENCRYPTED PRIVATE KEY";
  public static final String PEM_ID_CERTIFICATE_REQUEST = "NEW CERTIFICATE REQUEST";
  public static final String PEM_ID_CERTIFICATE = "CERTIFICATE";

  public static byte[] toPEM(byte[] data, String id) {
    try {
      ByteArrayOutputStream file = new ByteArrayOutputStream(data.length * 2);
      // SysUtil.printLine needs the writer returned by getLineWriter, because the SE
      // implementation casts it to PrintWriter.
      Writer w = SysUtil.getLineWriter(Util.getASCIIWriter(file));
      SysUtil.printLine(w, beginMarker + " " + id + "-----");
      // Written as-is, since the encoder already ends every line with CRLF, including its last
      // one.
      w.write(Base64.encode(data));
      SysUtil.printLine(w, endMarker + " " + id + "-----");
      // Flushed before the byte array is taken, so any buffered text is in it.
      w.flush();
      return file.toByteArray();
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }

  public InputStream nextInputStream() throws IOException {
    return new ByteArrayInputStream(nextData());
  }

  /**
   * The first line read must start with the BEGIN marker, so blank lines before a block fail.
   * Lines are joined until an END line or end of input, so a missing END still decodes whatever
   * was read. The id text on the marker lines is never compared.
   */
  public byte[] nextData() throws IOException {
    String s = SysUtil.readLine(reader);
    if (s == null) {
      throw new EOFException("End of file");
    }
    if (!s.startsWith(beginMarker)) {
      throw new IOException("Not a PEM file: " + s);
    }
    StringBuffer inputLines = new StringBuffer();
    for (;;) {
      s = SysUtil.readLine(reader);
      if ((s != null) && !s.startsWith(endMarker)) {
        inputLines.append(s);
      } else {
        break;
      }
    }
    byte[] binInput = Base64.decode(inputLines.toString());
    if (binInput.length == 0) {
      throw new IOException("Empty data");
    }
    return binInput;
  }

  public PEM(Reader reader) throws IOException {
    // Wrapped so that SysUtil.readLine gets the reader type the installed implementation expects.
    this.reader = SysUtil.getLineReader(reader);
  }

  public PEM(InputStream in) throws IOException {
    this(Util.getASCIIReader(in));
  }
}
