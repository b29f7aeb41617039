/*
 * Java SE implementation of SysUtil, built on java.io, java.net and java.lang.Runtime. Line
 * reading and printing cast to BufferedReader and PrintWriter, which spiGetLineReader and
 * spiGetLineWriter supply when given other types.
 */
package iaik.me.utils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

public class SysUtilSE extends SysUtil {

  /**
   * Reads one byte, then drains whatever is already available, so the rest of the typed line is
   * used up; IO errors are ignored.
   */
  public void spiWaitKey() {
    try {
      System.out.println("Hit the <RETURN> key.");
      do {
        System.in.read();
      } while (System.in.available() > 0);
    } catch (IOException ex) {
    }
  }

  public String spiReadLine(Reader r) throws IOException {
    return ((BufferedReader)r).readLine();
  }

  public void spiPrintLine(Writer w, String line) {
    ((PrintWriter)w).println(line);
  }

  public OutputStream spiOpenURLOutputStream(String location)
      throws IOException {
    // The check ignores case, and substring(5) drops the five characters of "file:", so
    // "file:/tmp/x" opens "/tmp/x" as a plain file.
    if (location.toUpperCase().startsWith("FILE")) {
      return spiOpenFileOutputStream(location.substring(5));
    }
    URL url = new URL(location);
    URLConnection connection = url.openConnection();
    connection.setDoOutput(true);
    return connection.getOutputStream();
  }

  public InputStream spiOpenURLInputStream(String location)
      throws IOException {
    URL url = new URL(location);
    return url.openStream();
  }

  public OutputStream spiOpenFileOutputStream(String filename)
      throws IOException {
    return new FileOutputStream(filename);
  }

  public InputStream spiOpenFileInputStream(String filename)
      throws IOException {
    return new FileInputStream(filename);
  }

  public void spiNextBytes(Random r, byte[] buffer) {
    r.nextBytes(buffer);
  }

  public boolean spiLoadLibrary(String name) throws Throwable {
    // Throws UnsatisfiedLinkError if the library cannot be found, so true is the only value
    // returned.
    Runtime.getRuntime().loadLibrary(name);
    return true;
  }

  public Writer spiGetLineWriter(Writer w) {
    // PrintWriter autoflush is on, so each println flushes the underlying writer.
    return (w instanceof PrintWriter) ? w : new PrintWriter(w, true);
  }

  public Reader spiGetLineReader(Reader r) {
    return (r instanceof BufferedReader) ? r : new BufferedReader(r);
  }

  /**
   * Package-private, so code outside this package obtains an instance only through SysUtil's
   * reflective default.
   */
  SysUtilSE() {
  }
}
