/*
 * Exercises the SysUtil static calls through the default implementation: file and URL streams,
 * line writing and reading, byte and string helpers, and waitKey. One test swaps the
 * implementation for a subclass and restores the default by class name afterwards, because SysUtil
 * calls go through whichever implementation is set.
 */
package iaik.me.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 21: platform I/O through the default SysUtilSE. */
public class SysUtilTest {

  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  @Test
  public void filesUrlsAndLines() throws Exception {
    File f = new File(folder.getRoot(), "lines.txt");
    OutputStream out = SysUtil.openFileOutputStream(f.getPath());
    Writer w = SysUtil.getLineWriter(new OutputStreamWriter(out, "UTF-8"));
    SysUtil.printLine(w, "first");
    // printLine with no text writes an empty line, which readLine gives back as ""; after the last
    // line readLine returns null.
    SysUtil.printLine(w);
    SysUtil.printLine(w, "third");
    w.close();
    Reader r = SysUtil.getLineReader(new InputStreamReader(SysUtil.openFileInputStream(f.getPath()), "UTF-8"));
    assertEquals("first", SysUtil.readLine(r));
    assertEquals("", SysUtil.readLine(r));
    assertEquals("third", SysUtil.readLine(r));
    assertNull(SysUtil.readLine(r));
    r.close();
    File g = new File(folder.getRoot(), "url.bin");
    // Writing uses a plain file: prefix plus the path, while reading uses the URI form of the same
    // file.
    OutputStream uo = SysUtil.openURLOutputStream("file:" + g.getPath());
    uo.write(new byte[] { 1, 2, 3 });
    uo.close();
    InputStream ui = SysUtil.openURLInputStream(g.toURI().toString());
    assertEquals(3, ui.readAllBytes().length);
    ui.close();
    // an http location hands out a stream for the request body
    ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    // The socket binds a free loopback port and never accepts; the test only expects opening,
    // writing and closing to throw nothing.
    try {
      OutputStream ho = SysUtil.openURLOutputStream("http://localhost:" + server.getLocalPort() + "/upload");
      ho.write(new byte[] { 1, 2, 3 });
      ho.close();
    } finally {
      server.close();
    }
  }

  @Test
  public void bytesStringsAndWaitKey() throws Exception {
    byte[] a = new byte[16];
    byte[] b = new byte[16];
    // With the same seed on both sides, SysUtil.nextBytes must fill the array just as
    // Random.nextBytes does.
    SysUtil.nextBytes(new Random(5), a);
    new Random(5).nextBytes(b);
    assertTrue(java.util.Arrays.equals(a, b));
    byte[] utf = "x\u00e4y".getBytes("UTF-8");
    // Bytes 1 and 2 are the two-byte UTF-8 form of the umlaut, selected by offset and length.
    assertEquals("\u00e4", SysUtil.toString(utf, 1, 2, "UTF-8"));
    InputStream old = System.in;
    try {
      System.setIn(new ByteArrayInputStream("\n\n".getBytes()));
      // With two newlines queued, waitKey is expected to consume all input; System.in is swapped
      // back in finally because it is global.
      SysUtil.waitKey();
      assertEquals(0, System.in.available());
    } finally {
      System.setIn(old);
    }
  }

  @Test
  public void implementationCanBeChosen() throws Throwable {
    try {
      // An unknown class name surfaces as InstantiationException.
      SysUtil.setSysUtil("no.such.Class");
      fail();
    } catch (InstantiationException e) {
      // expected
    }
    final boolean[] asked = new boolean[1];
    // The subclass records that loadLibrary delegated to spiLoadLibrary and passed its false
    // result through.
    SysUtil.setSysUtil(new SysUtilSE() {
      public boolean spiLoadLibrary(String name) {
        asked[0] = true;
        return false;
      }
    });
    try {
      assertTrue(!SysUtil.loadLibrary("anything") && asked[0]);
    } finally {
      SysUtil.setSysUtil("iaik.me.utils.SysUtilSE");
    }
    try {
      // The default implementation throws UnsatisfiedLinkError for a missing library rather than
      // returning false.
      SysUtil.loadLibrary("no_such_library_here");
      fail();
    } catch (UnsatisfiedLinkError e) {
      // expected
    }
  }
}
