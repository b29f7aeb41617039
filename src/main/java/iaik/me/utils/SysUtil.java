/*
 * Static entry points for platform services (line I/O, file and URL streams, random bytes, native
 * libraries, key waits), each passing the call to the matching spi method of one shared instance.
 * The instance is either set by the caller or created lazily by reflection from the default SE
 * class name on first use. Readers and writers must first pass through getLineReader or
 * getLineWriter, because the spi line methods of an implementation may rely on the types those
 * return.
 */
package iaik.me.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.Random;

public abstract class SysUtil {
  private static boolean   initialized = false;

  private static SysUtil   instance;

  private static final String defaultImplementationName = "iaik.me.utils.SysUtilSE";

  public static void waitKey() {
    getSysUtil().spiWaitKey();
  }

  public abstract void spiWaitKey();

  public static String toString(byte[] b, int offset, int len,
      String encoding) {
    try {
      return new String(b, offset, len, encoding);
    } catch (java.io.UnsupportedEncodingException e) {
      throw new RuntimeException(e.toString());
    }
  }

  private static synchronized void initialize() {

  }

  /**
   * The class needs a no-argument constructor that this package can reach; any failure, including
   * a cast to SysUtil, becomes an InstantiationException.
   */
  public static void setSysUtil(String implementationName)
      throws InstantiationException {
    try {
      instance = (SysUtil)Class.forName(implementationName).newInstance();
    } catch (Throwable e) {
      throw new InstantiationException("Cannot set SysUtil class "
          + implementationName + ": " + e.toString());
    }
  }

  public static void setSysUtil(SysUtil impl) {
    instance = impl;
  }

  public abstract String spiReadLine(Reader r) throws IOException;

  public static String readLine(Reader r) throws IOException {
    return getSysUtil().spiReadLine(r);
  }

  public abstract void spiPrintLine(Writer w, String line);

  public static void printLine(Writer w, String line) {
    getSysUtil().spiPrintLine(w, line);
  }

  public static void printLine(Writer w) {
    printLine(w, "");
  }

  public abstract OutputStream spiOpenURLOutputStream(String location)
      throws IOException;

  public static OutputStream openURLOutputStream(String location)
      throws IOException {
    return getSysUtil().spiOpenURLOutputStream(location);
  }

  public abstract InputStream spiOpenURLInputStream(String location)
      throws IOException;

  public static InputStream openURLInputStream(String location)
      throws IOException {
    return getSysUtil().spiOpenURLInputStream(location);
  }

  public abstract OutputStream spiOpenFileOutputStream(String filename)
      throws IOException;

  public static OutputStream openFileOutputStream(String filename)
      throws IOException {
    return getSysUtil().spiOpenFileOutputStream(filename);
  }

  public abstract InputStream spiOpenFileInputStream(String filename)
      throws IOException;

  public static InputStream openFileInputStream(String filename)
      throws IOException {
    return getSysUtil().spiOpenFileInputStream(filename);
  }

  public abstract void spiNextBytes(Random r, byte[] buffer);

  public static void nextBytes(Random r, byte[] buffer) {
    getSysUtil().spiNextBytes(r, buffer);
  }

  public abstract boolean spiLoadLibrary(String name) throws Throwable;

  public static boolean loadLibrary(String name) throws Throwable {
    return getSysUtil().spiLoadLibrary(name);
  }

  /**
   * If the default class cannot be created, the error is only printed and null is returned, so the
   * caller's next spi call throws a NullPointerException.
   */
  public static SysUtil getSysUtil() {
    if (instance == null) {
      try {
        setSysUtil(defaultImplementationName);
      } catch (InstantiationException e) {
        System.out.println("An InstantiationException occured:" + e);
      }
    }
    return instance;
  }

  public abstract Writer spiGetLineWriter(Writer w);

  public static Writer getLineWriter(Writer w) {
    return getSysUtil().spiGetLineWriter(w);
  }

  public abstract Reader spiGetLineReader(Reader r);

  public static Reader getLineReader(Reader r) {
    return getSysUtil().spiGetLineReader(r);
  }
}
