/*
 * Builds, encodes and parses ASN.1 elements through the ASN1 class and checks them against DER and
 * BER bytes written as hex. The hex helper turns spaced hex text into bytes, and the two head
 * helpers cut parts out of an encoding. The tests cover each universal type, lazy and eager
 * parsing, indefinite lengths, tag classes, object identifiers, times, the name registry and
 * refusal of malformed input. ASN1.register is static, so a name registered in one test stays
 * visible to later tests in the same JVM.
 */
package iaik.me.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.me.security.BigInteger;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

import org.junit.Test;

/** Job 13: building, encoding and parsing ASN.1, checked against hand-made DER and BER bytes. */
public class ASN1Test {

  /**
   * Spaces are removed first, then each pair of hex digits becomes one byte; an odd trailing digit
   * is dropped by the division.
   */
  static byte[] hex(String s) {
    s = s.replaceAll(" ", "");
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; i++) {
      // Values 80 to ff come out as negative bytes after the cast.
      b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  @Test
  public void buildsDer() throws Exception {
    ASN1 seq = ASN1.makeSequence(0);
    // 128 encodes as 02 02 00 80: the leading zero byte is needed because 0x80 alone has its top
    // bit set and would read as negative.
    seq.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger.valueOf(128)));
    seq.addElement(new ASN1(ASN1.TYPE_BOOLEAN, Boolean.TRUE));
    seq.addElement(new ASN1(ASN1.TYPE_NULL, null));
    seq.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, "1.2.840.113549"));
    seq.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, new byte[] { 1, 2 }));
    // makeString chooses the type from the text: "Ab" becomes tag 13, while "a@b" holds '@' and
    // becomes tag 16.
    seq.addElement(ASN1.makeString("Ab"));
    seq.addElement(ASN1.makeString("a@b"));
    // The umlaut takes the two UTF-8 bytes c3 a4, while the BMP string stores "A" as the two-byte
    // unit 00 41.
    seq.addElement(new ASN1(ASN1.TYPE_UTF8_STRING, "\u00e4"));
    seq.addElement(new ASN1(ASN1.TYPE_BMP_STRING, "A"));
    // Built from bytes, the bit string gets a first content byte of 00, meaning no unused bits.
    seq.addElement(new ASN1(ASN1.TYPE_BIT_STRING, new byte[] { (byte) 0x80 }));
    seq.addElement(new ASN1(ASN1.CS0, new ASN1(ASN1.TYPE_INTEGER, BigInteger.ONE)));
    // This CS1 element encodes as a1 00, with no SET header inside it.
    seq.addElement(new ASN1(ASN1.CS1, new ASN1(ASN1.TYPE_SET, new Vector(), true)));
    // The outer length 0x31 is 49, the sum of the twelve element encodings that follow the two
    // header bytes.
    byte[] expected = hex("30 31 02 02 00 80 01 01 ff 05 00 06 06 2a 86 48 86 f7 0d 04 02 01 02"
        + " 13 02 41 62 16 03 61 40 62 0c 02 c3 a4 1e 02 00 41 03 02 00 80 a0 03 02 01 01 a1 00");
    assertArrayEquals(expected, seq.getEncoded());
    // a long length and a high tag number
    ASN1 big = new ASN1(ASN1.TYPE_OCTET_STRING, new byte[300]);
    // 300 is 0x012c, more than 127, so the long form is used: 82 says two length bytes follow,
    // then 01 2c.
    assertArrayEquals(hex("04 82 01 2c"), head(big.getEncoded(), 4));
    ASN1 app = new ASN1(ASN1.TAG_APPLICATION | 200, new byte[] { 7 });
    // Tag 200 needs the high-tag form: 5f is the application class 0x40 with the low five bits
    // set, and 200 = 1*128 + 72 is written in base 128 as 81 48, the top bit marking that another
    // byte follows.
    assertArrayEquals(hex("5f 81 48 01 07"), app.getEncoded());
  }

  private static byte[] head(byte[] b, int n) {
    byte[] h = new byte[n];
    System.arraycopy(b, 0, h, 0, n);
    return h;
  }

  @Test
  public void parsesDer() throws Exception {
    // Same bytes as the built sequence except the bit string, whose first content byte 07 now says
    // seven bits are unused.
    byte[] der = hex("30 31 02 02 00 80 01 01 ff 05 00 06 06 2a 86 48 86 f7 0d 04 02 01 02"
        + " 13 02 41 62 16 03 61 40 62 0c 02 c3 a4 1e 02 00 41 03 02 07 80 a0 03 02 01 01 a1 00");
    ASN1 seq = new ASN1(der);
    assertEquals(ASN1.TYPE_SEQUENCE, seq.getType());
    assertEquals(12, seq.getSize());
    assertEquals(128, seq.getElementAt(0).gvInt());
    assertTrue(seq.getElementAt(1).gvBoolean());
    assertEquals("1.2.840.113549", seq.getElementAt(3).gvObjectId());
    assertArrayEquals(new byte[] { 1, 2 }, seq.getElementAt(4).gvByteArray());
    assertEquals("Ab", seq.getElementAt(5).gvString());
    assertEquals("\u00e4", seq.getElementAt(7).gvString());
    assertEquals("A", seq.getElementAt(8).gvString());
    assertEquals(7, seq.getElementAt(9).getUnusedBits());
    assertEquals(ASN1.CS0, seq.getElementAt(10).getType());
    assertEquals(1, seq.getElementAt(10).gvASN1().gvInt());
    // Re-encoding a parsed element must give back the input byte for byte.
    assertArrayEquals(der, seq.getEncoded());
    assertEquals(new ASN1(der), seq);
    assertEquals(new ASN1(der).hashCode(), seq.hashCode());
    // parsed eagerly, the explicit tag holds its inner element at once
    ASN1 eager = new ASN1(hex("30 05 a0 03 02 01 01"), 0, false);
    // Eager parsing has already turned the [0] content into an ASN1, so a cast is enough.
    assertEquals(1, ((ASN1) eager.getElementAt(0).gvObject()).gvInt());
  }

  @Test
  public void parsesBerIndefiniteLengthsAndConstructedStrings() throws Exception {
    // 30 80 opens an indefinite SEQUENCE; 24 80 is a constructed OCTET STRING whose chunks 41 42
    // and 43 are joined; 31 80 00 00 is an empty indefinite SET; each 00 00 closes the innermost
    // open element.
    ASN1 seq = new ASN1(hex("30 80 02 01 05 24 80 04 02 41 42 04 01 43 00 00 31 80 00 00 00 00"));
    assertEquals(3, seq.getSize());
    assertEquals(5, seq.getElementAt(0).gvInt());
    assertArrayEquals("ABC".getBytes("US-ASCII"), seq.getElementAt(1).gvByteArray());
    assertEquals(0, seq.getElementAt(2).getSize());
    // an indefinite explicit tag keeps its inner element
    ASN1 tagged = new ASN1(hex("a0 80 02 01 07 00 00"), 0, true);
    assertEquals(7, tagged.gvASN1().gvInt());
    // parsed eagerly, an indefinite explicit tag is read up to its end-of-contents
    seq = new ASN1(hex("30 80 a0 80 02 01 05 00 00 04 01 41 02 01 07 00 00"), 0, false);
    // Three elements shows that the 00 00 after INTEGER 5 closed only the [0] tag, leaving the
    // OCTET STRING and INTEGER 7 inside the outer sequence.
    assertEquals(3, seq.getSize());
    assertEquals(7, seq.getElementAt(2).gvInt());
  }

  @Test
  public void tagClassesOidsAndCharacterStrings() throws Exception {
    // an implicitly tagged INTEGER is encoded without its universal tag
    ASN1 seq = new ASN1(hex("30 03 82 01 05"));
    seq.getElementAt(0).setImplicitTag(ASN1.TYPE_INTEGER);
    seq.clearEncoding(true);
    // Tag 82 is context class, primitive, number 2; after setImplicitTag the rebuilt encoding
    // still writes 82, not the universal INTEGER tag 02.
    assertArrayEquals(hex("30 03 82 01 05"), seq.getEncoded());
    // the class bits do not count towards the tag number
    assertArrayEquals(hex("45 01 07"), new ASN1(ASN1.TAG_APPLICATION | 5, new byte[] { 7 }).getEncoded());
    // Number 40 is above 30, so the first byte bf is the constructed context class a0 with the low
    // five bits set, 28 is 40 in one base-128 byte, and 02 05 00 holds the NULL.
    assertArrayEquals(hex("bf 28 02 05 00"), new ASN1(ASN1.CS0 | 40, new ASN1(ASN1.TYPE_NULL, null)).getEncoded());
    // application and private tags are parsed once
    seq = new ASN1(hex("30 05 61 03 02 01 05"));
    // 61 is application class, constructed, number 1; its content reads as a vector holding
    // INTEGER 5.
    assertEquals(5, ((ASN1) seq.getElementAt(0).gvVector().elementAt(0)).gvInt());
    assertEquals(ASN1.TAG_PRIVATE | 1, new ASN1(hex("30 03 c1 01 07")).getElementAt(0).getType());
    // the first octet of an OID splits at 40 and 80
    assertEquals("1.0.10118.3.0.55", new ASN1(hex("06 06 28 cf 06 03 00 37")).gvObjectId());
    assertEquals("2.0.1", new ASN1(hex("06 02 50 01")).gvObjectId());
    // 78 is 120 = 80 + 40, so the second arc is 40, since every first byte from 80 up belongs to
    // arc 2.
    assertEquals("2.40.1", new ASN1(hex("06 02 78 01")).gvObjectId());
    // a constructed character string is text
    ASN1 text = new ASN1(hex("2c 80 0c 02 41 42 0c 01 43 00 00"));
    assertEquals("ABC", text.gvString());
    text.clearEncoding(true);
    assertArrayEquals(hex("0c 03 41 42 43"), text.getEncoded());
  }

  @Test
  public void implicitTagsAreRedecoded() throws Exception {
    ASN1 seq = new ASN1(hex("30 07 81 03 61 62 63 82 00"), 0, true);
    ASN1 name = seq.getElementAt(0);
    name.setImplicitTag(ASN1.TYPE_IA5_STRING);
    assertEquals("abc", name.gvASN1().gvString());
    // getTypeOnly gives the number 2 without the context class bits of 82.
    assertEquals(2, seq.getElementAt(1).getTypeOnly());
  }

  @Test
  public void timesRoundTrip() throws Exception {
    Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
    cal.clear();
    cal.set(2031, Calendar.MARCH, 4, 5, 6, 7);
    Date date = cal.getTime();
    ASN1 utc = new ASN1(ASN1.TYPE_UTCTIME, date);
    // Skipping the tag and length bytes, bytes 2 to 14 hold the thirteen characters YYMMDDhhmmss
    // and Z.
    assertArrayEquals("310304050607Z".getBytes("US-ASCII"), head(utc.getEncoded(), 15, 2));
    assertEquals(date, new ASN1(utc.getEncoded()).gvDate());
    ASN1 gen = new ASN1(ASN1.TYPE_GENERALIZED_TIME, new Date(date.getTime() + 999));
    // milliseconds are not encoded, and none are decoded
    assertEquals(date, new ASN1(gen.getEncoded()).gvDate());
    // 06:36:07 at offset +01:30 is 05:06:07 GMT, the same instant as date.
    assertEquals(date, parse(ASN1.TYPE_GENERALIZED_TIME, "20310304063607+0130"));
    cal.set(1950, Calendar.JANUARY, 1, 0, 0, 0);
    // The two-digit year 50 is read in the 1900s and 49 in the 2000s, the two edges of the window.
    assertEquals(cal.getTime(), parse(ASN1.TYPE_UTCTIME, "500101000000Z"));
    cal.set(2049, Calendar.DECEMBER, 31, 23, 59, 59);
    assertEquals(cal.getTime(), parse(ASN1.TYPE_UTCTIME, "491231235959Z"));
    try {
      parse(ASN1.TYPE_UTCTIME, "49x231235959Z");
      fail("bad time accepted");
    } catch (IOException e) {
      // expected
    }
  }

  /**
   * n is an end index, so the copy holds bytes offset to n - 1.
   */
  private static byte[] head(byte[] b, int n, int offset) {
    byte[] h = new byte[n - offset];
    System.arraycopy(b, offset, h, 0, h.length);
    return h;
  }

  private static Date parse(int type, String text) throws IOException {
    byte[] content = text.getBytes();
    // The length is one short-form byte, so the text must stay under 128 bytes.
    byte[] der = new byte[content.length + 2];
    der[0] = (byte) type;
    der[1] = (byte) content.length;
    System.arraycopy(content, 0, der, 2, content.length);
    return new ASN1(der).gvDate();
  }

  @Test
  public void oidNameRegistry() {
    assertEquals("RSA", ASN1.getName("1.2.840.113549.1.1.1"));
    assertEquals("1.2.840.113549.1.1.1", ASN1.getObjectId("RSA"));
    assertEquals("1.2.840.113549.1.1.14", ASN1.getObjectId("SHA224withRSA"));
    // An OID with no registered name comes back unchanged as its own dotted text.
    assertEquals("9.9", ASN1.getName("9.9"));
    assertEquals("1.2.3.4", ASN1.getName("1.2.3.4"));
    ASN1.register("1.2.3.4", "testName");
    // With two OIDs under one name, getName finds either, but getObjectId keeps returning the
    // first.
    ASN1.register("1.2.3.5", "testName");
    assertEquals("testName", ASN1.getName("1.2.3.5"));
    assertEquals("1.2.3.4", ASN1.getObjectId("testName"));
    assertFalse(ASN1.isObjectId("testName"));
  }

  @Test
  public void malformedInputIsRefused() throws Exception {
    // SEQUENCE claiming 5 bytes with 2 present, NULL with content, BOOLEAN of two bytes, SEQUENCE
    // of length 2 holding one byte, constructed BIT STRING holding an INTEGER, and 81 announcing a
    // missing length byte.
    String[] bad = { "30 05 02 01", "05 01 00", "01 02 ff ff", "30 02 01", "23 03 02 01 05",
        "02 81" };
    for (int i = 0; i < bad.length; i++) {
      try {
        new ASN1(hex(bad[i]));
        fail(bad[i]);
      } catch (IOException e) {
        // expected
      }
    }
    // 300 nested indefinite SEQUENCE headers, two bytes each, with no end-of-contents; parsing
    // must end in IOException and not in an uncaught error.
    byte[] deep = new byte[600];
    for (int i = 0; i < 300; i++) {
      deep[2 * i] = 0x30;
      deep[2 * i + 1] = (byte) 0x80;
    }
    try {
      new ASN1(deep);
      fail("nesting accepted");
    } catch (IOException e) {
      // expected
    }
    try {
      new ASN1(ASN1.TYPE_INTEGER, "1");
      fail("string as integer");
    } catch (RuntimeException e) {
      // expected
    }
  }
}
