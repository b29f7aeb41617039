package iaik.me.asn1;

import iaik.me.utils.CryptoUtils;
import iaik.me.utils.Util;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This class implements a X.500 distinguished name.
 *
 */
public class Name {

  //*************************************************************************
  // Private data members
  //*************************************************************************

  /** Contains the cached hash code */
  private int hashValue = -1;

  /**
   * Contains the encoded name.
   */
  private byte[] encoded;

  /**
   * Contains the parsed names.
   */
  private ASN1 asn1;


  //*************************************************************************
  // Private methods
  //*************************************************************************

  private static String parseAndFormat(ASN1 seq, boolean format)
      throws IOException {
    // Walks a SEQUENCE of SETs of SEQUENCE {OID, value} pairs. With format false it only validates
    // and returns null. An empty SEQUENCE is valid and formats as "".
    if (seq.getType() != ASN1.TYPE_SEQUENCE) {
      throw new IOException("Name must be a sequence");
    }
    StringBuffer sb = format? new StringBuffer() : null;
    boolean first = true;

    for (Enumeration rdns = seq.gvVector().elements(); rdns.hasMoreElements();) {
      ASN1 rdn = (ASN1)rdns.nextElement();
      if (rdn.getType() != ASN1.TYPE_SET) {
        throw new IOException("RDN must be a set");
      }
      for (Enumeration avas = rdn.gvVector().elements(); avas.hasMoreElements();) {
        ASN1 ava = (ASN1)avas.nextElement();
        if (ava.getType() != ASN1.TYPE_SEQUENCE) {
          throw new IOException("AVA must be a sequence");
        }
        String oid = ava.getElementAt(0).gvObjectId();
        String value = ava.getElementAt(1).gvString();
        if (format) {
          if (first) {
            first = false;
          } else {
            // The separator goes between every pair, including pairs inside one multi-valued RDN,
            // so the RDN grouping does not show in the text.
            sb.append(", ");
          }
          sb.append(ASN1.getName(oid));
          sb.append('=');
          sb.append(value);
        }
      }
    }
    return format? sb.toString() : null;
  }

  //*************************************************************************
  // Public methods
  //*************************************************************************

  /**
   * Returns a textual representation of this X.500 name, which is
   * hopefully nicer to read than an OID.
   * @return A string.
   */
  public String toString() {
    try {
      return parseAndFormat(getASN1(), true);
    } catch (IOException ex) {
      // Never throws; an unparsable structure is reported inside the returned text.
      return "(Invalid name: " + ex.toString() + ")";
    }
  }

  /**
   * Return a hash code of this name.
   */
  public int hashCode() {
    // -1 marks "not computed". A name whose real hash is -1 is rehashed on each call, which is
    // slower but still correct.
    if (hashValue == -1) {
      hashValue = Util.hashCode(getEncoded());
    }
    return hashValue;
  }

  /**
   * Returns all relative names with the given object ID, or an empty array when none is found.
   * @param oid The oid of the RDN to find.
   * @return The found RDNs as strings.
   */
  public String[] getRDNs(String oid) {
    Vector strings = new Vector(2);
    try {
      // If parsing fails partway, the values collected so far are returned rather than an error.
      for (Enumeration rdns = getASN1().gvVector().elements(); rdns.hasMoreElements();) {
        ASN1 rdn =  (ASN1)rdns.nextElement();
        for (Enumeration atvs = rdn.gvVector().elements(); atvs.hasMoreElements();) {
          ASN1 atv = (ASN1)atvs.nextElement();
          if (atv.getElementAt(0).gvString().equals(oid)) {
            // no conversion - assume that all inputs are of the same type
            strings.addElement(atv.getElementAt(1).gvString());
          }
        }
      }
    } catch (IOException ex) {
      // should have been checked at constructor!
    }
    String result[] = new String[strings.size()];
    strings.copyInto(result);
    return result;
  }

  /**
   * Returns the first relative name with the given object ID or null when not found.
   * @param oid The oid of the RDN to find.
   * @return The found RDN as string, or null.
   */
  public String getRDN(String oid) {
    try {
      // Returns the first match in RDN order, or null when nothing matches or the structure cannot
      // be parsed.
      for (Enumeration rdns = getASN1().gvVector().elements(); rdns.hasMoreElements();) {
        ASN1 rdn =  (ASN1)rdns.nextElement();
        for (Enumeration atvs = rdn.gvVector().elements(); atvs.hasMoreElements();) {
          ASN1 atv = (ASN1)atvs.nextElement();
          if (atv.getElementAt(0).gvString().equals(oid)) {
            // no conversion - assume that all inputs are of the same type
            return atv.getElementAt(1).gvString();
          }
        }
      }
    } catch (IOException ex) {
      // should have been checked at constructor!
    }
    return null;
  }

  /**
   * Gets the DER encoded form of this name.
   * @return A byte array.
   */
  public byte[] getEncoded() {
    // Relies on asn1 being non-null whenever encoded is null; clearEncoded and clearASN1 keep at
    // least one of the two forms.
    if (encoded == null) {
      encoded = asn1.getEncoded();
    }
    return encoded;
  }

  /**
   * Returns the ASN1 form of this name, parsing the encoded form if needed.
   */

  public ASN1 getASN1() {
    // If parsing fails, asn1 stays null and null is returned.
    if (asn1 == null) {
      try {
        asn1 = new ASN1(encoded, 0, false);
      } catch (IOException ex) {
        // should have been checked at constructor!
      }
    }
    return asn1;
  }

  /**
   * Checks for the equality of this object with the given object.
   * @param obj The object to compare to.
   * @return True if both objects are equal, false otherwise.
   */
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if ((obj == null) || !(obj instanceof Name)) {
      return false;
    }
    Name other = (Name) obj;
    // Equal names have equal encodings and hence equal hashes, so a hash mismatch is a cheap early
    // reject.
    if (this.hashCode() != other.hashCode()) {
      return false;
    }
    return CryptoUtils.equalsBlock(getEncoded(), other.getEncoded());
  }

  /**
   * Clears the encoded form to save memory.
   * Note that this calls getASN1() to make sure that the ASN1 object is not
   * null.
   */
  public void clearEncoded() {
    // The structure must be parsed before the encoding is dropped, or both forms would be lost.
    getASN1();
    encoded = null;
  }

  private void invalidateCaches() {
    // The hash is computed from the encoding, so both must be reset together after any change.
    hashValue = -1;
    encoded = null;
  }

  /**
   * Clears the parsed ASN1 structure to save memory; it is parsed again
   * from the encoded form when needed.
   * Note that this calls getEncoded() to make the encoded form.
   */
  public void clearASN1() {
    // The encoding must exist before the parsed form is dropped, or both forms would be lost.
    getEncoded();
    asn1 = null;
  }

  public void addRDN(String oid, String value) {
    addRDN(oid, ASN1.makeString(value));
  }

  /**
   * Appends one single-valued RDN, SET { SEQUENCE { OID, value } }, after all existing RDNs.
   */
  public void addRDN(String oid, ASN1 value) {
    Vector avas = new Vector(2);
    avas.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, oid));
    avas.addElement(value);
    ASN1 seq = new ASN1(ASN1.TYPE_SEQUENCE, avas);

    Vector rdns = new Vector(1);
    rdns.addElement(seq);
    seq = new ASN1(ASN1.TYPE_SET, rdns);

    // The SEQUENCE is extended in place, so an ASN1 handed to the constructor also gains the new
    // RDN.
    Vector rdnSequence = (Vector)getASN1().gvObject();
    rdnSequence.addElement(seq);

    // The cached encodings and hash are now stale; the next getEncoded re-encodes from asn1.
    asn1.clearEncoding(false);
    invalidateCaches();
  }

  /**
   * Checks if the given ASN1 structure represents a valid name. Throws an
   * IOException when this is not the case.
   */
  public static void checkValid(ASN1 seq) throws IOException {
    parseAndFormat(seq, false);
  }

  /**
   * Constructs a new name from the given encoded form.
   */
  public Name(byte[] encoded) throws IOException {
    this(new ASN1(encoded, 1, false));
  }

  /**
   * Constructs a new name from the given ASN1 structure. The given asn1 structure is kept.
   */
  public Name(ASN1 seq) throws IOException {
    // Assigned before validation, but if validation throws, no object is created.
    this.asn1 = seq;
    checkValid(seq);
  }

  /**
   * Constructs a new, empty name.
   */
  public Name() {
    // An empty SEQUENCE is a valid name with no RDNs.
    this.asn1 = new ASN1(ASN1.TYPE_SEQUENCE, new Vector());
  }

}
