/*
 * Builds distinguished names RDN by RDN, encodes and parses them, and checks their text form,
 * lookup, equality and the refusal of invalid ASN.1. sample holds five RDNs, two of them OU, so
 * lookup of several values of one type is covered.
 */
package iaik.me.asn1;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Vector;

import org.junit.Test;

/** Job 14: distinguished names. */
public class NameTest {

  static Name sample() {
    Name n = new Name();
    n.addRDN(ASN1.OID_NAME_C, "AT");
    n.addRDN(ASN1.OID_NAME_O, "Test Org");
    n.addRDN(ASN1.OID_NAME_OU, "One");
    n.addRDN(ASN1.OID_NAME_OU, "Two");
    n.addRDN(ASN1.OID_NAME_CN, "Test CA");
    return n;
  }

  @Test
  public void buildParseAndCompare() throws Exception {
    Name n = sample();
    // toString keeps the order in which RDNs were added and joins them with ", ".
    assertEquals("C=AT, O=Test Org, OU=One, OU=Two, CN=Test CA", n.toString());
    Name parsed = new Name(n.getEncoded());
    assertEquals(n, parsed);
    assertEquals(n.hashCode(), parsed.hashCode());
    assertEquals("Test CA", parsed.getRDN(ASN1.OID_NAME_CN));
    assertNull(parsed.getRDN(ASN1.OID_NAME_EMAIL));
    // getRDNs gives every value of the type in order, and an empty array rather than null when
    // there is none.
    assertArrayEquals(new String[] { "One", "Two" }, parsed.getRDNs(ASN1.OID_NAME_OU));
    assertEquals(0, parsed.getRDNs(ASN1.OID_NAME_L).length);
    parsed.clearASN1();
    assertEquals(n.toString(), parsed.toString());
    Name other = new Name();
    other.addRDN(ASN1.OID_NAME_CN, "Test CA");
    // The same CN with fewer RDNs is not equal.
    assertFalse(n.equals(other));
    assertEquals("", new Name().toString());
  }

  @Test
  public void addRdnAfterEncodingIsKept() throws Exception {
    Name n = sample();
    Name parsed = new Name(n.getEncoded());
    // An RDN added to a parsed name must reach its next encoding.
    parsed.addRDN(ASN1.OID_NAME_EMAIL, "ca@example.com");
    assertEquals("ca@example.com", new Name(parsed.getEncoded()).getRDN(ASN1.OID_NAME_EMAIL));
    // Calling hashCode first checks that an RDN added afterwards still shows up in the next
    // encoding.
    n.hashCode();
    n.addRDN(ASN1.OID_NAME_L, "Graz");
    assertEquals("Graz", new Name(n.getEncoded()).getRDN(ASN1.OID_NAME_L));
    n.clearEncoded();
    assertEquals("Graz", new Name(n.getEncoded()).getRDN(ASN1.OID_NAME_L));
  }

  @Test
  public void invalidNamesAreRefused() {
    Vector v = new Vector();
    v.addElement(new ASN1(ASN1.TYPE_INTEGER, iaik.me.security.BigInteger.ONE));
    // An empty SET and a SEQUENCE holding an INTEGER in place of RDN sets must both be refused
    // with IOException.
    ASN1[] bad = { new ASN1(ASN1.TYPE_SET, new Vector()), new ASN1(ASN1.TYPE_SEQUENCE, v) };
    for (int i = 0; i < bad.length; i++) {
      try {
        new Name(bad[i]);
        fail();
      } catch (IOException e) {
        // expected
      }
    }
  }
}
