/*
 * Keeps private keys, certificates and certificate chains under string aliases, and turns them
 * into a password-protected ASN.1 container and back. store gives each key and certificate a
 * numeric id and writes them as tagged entries. Alongside them it writes an alias map and chain
 * entries that refer to those ids, encrypts the list, wraps it, and adds a password-based MAC over
 * the wrapped bytes. load checks the identifier and MAC, then decodes each record through
 * loadEncrypted and loadEntries into two temporary id tables. Finally it resolves every alias to
 * its object in entries.
 */
package iaik.me.keymgmt;

import iaik.me.asn1.ASN1;
import iaik.me.security.BigInteger;
import iaik.me.security.Cipher;
import iaik.me.security.CryptoException;
import iaik.me.security.Mac;
import iaik.me.security.PBE;
import iaik.me.security.PrivateKey;
import iaik.me.security.SecureRandom;
import iaik.me.utils.CryptoUtils;
import iaik.me.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class KeyStore {
  /**
   * Used only while load runs: maps an entry id to its decoded PrivateKey, X509Certificate,
   * X509Certificate[] or KeyAndCert, and is null at other times.
   */
  private Hashtable entriesById;
  /**
   * Used only while load runs: maps each alias from the alias map to the id of the entry it names.
   */
  private Hashtable aliasIds;
  private SecureRandom secureRandom = null;
  /**
   * The live content: alias to a PrivateKey, a KeyAndCert, or an X509Certificate[] (a single
   * certificate is kept as a one-element array).
   */
  private Hashtable entries = new Hashtable(16);

  /**
   * Tag numbers that encodeEntry writes as context-specific tags and that loadEntries switches on
   * to tell entry kinds apart.
   */
  private static final int CERTIFICATE_CHAIN_TYPE = 3;
  private static final int CERTIFICATE_TYPE = 2;
  private static final int PRIVATE_KEY_TYPE = 1;
  private static final int ALIAS_MAP_TYPE = 0;
  
  /**
   * First element of every reference built by encodeKeyRef; loaders read only the second element,
   * the id.
   */
  private static final ASN1 ZERO_INTEGER = new ASN1(ASN1.TYPE_INTEGER, BigInteger.ZERO);
  private static final String KEY_STORE_OID = "1.3.6.1.4.1.2706.2.1";
  private static final boolean FLAG_DEFAULT = false;

  /**
   * Ids for keys and certificates are assigned first, then every key and certificate entry is
   * written, then one chain entry per alias that holds a chain. The same iteration count drives
   * both the encryption and the MAC.
   */
  public byte[] store(char[] password, int pbeIterations)
    throws CryptoException {
	  
	// Hashtable mapping entries to ids
    Hashtable entryIds = new Hashtable(entries.size()*3);
  
    Hashtable entryRefs = new Hashtable(entries.size()*2);

    // Id 0 is taken by the alias map entry, so numbering starts at 1.
    int nextId = 1;
    Enumeration enumAliases = aliases();
    while (enumAliases.hasMoreElements()) {
      String alias = (String) enumAliases.nextElement();
      PrivateKey pk = getPrivateKey(alias);
      X509Certificate[] crts = getCertificateChain(alias);
      if (pk != null) {
        // entryIds is keyed by the object, so a key or certificate reached through several aliases
        // is written once, under the id assigned last. Example: alias A with a key and a
        // two-certificate chain gets key 1 and certificates 2 and 3.
        entryIds.put(pk, BigInteger.valueOf(nextId++));
      }
      if (crts != null) {
        for (int i = 0; i < crts.length; i++)
          entryIds.put(crts[i], BigInteger.valueOf(nextId++));
      }
    }

    ASN1 entryList = ASN1.makeSequence((entryIds.size()*2)+1);
    ASN1 aliasAry = ASN1.makeSequence((entries.size()*2)+1);
    // add map
    entryList.addElement(encodeEntry(ALIAS_MAP_TYPE, BigInteger.ZERO, aliasAry));

    // Hashtable order is unspecified, so the order of key and certificate entries varies between
    // calls. All of them still precede the chain entries, which loadEntries resolves by id while
    // parsing.
    Enumeration enumEntries = entryIds.keys();
    while (enumEntries.hasMoreElements()) {
      Object o = enumEntries.nextElement();
      BigInteger id = (BigInteger)entryIds.get(o);
      int type;
      byte[] content;
      // Anything that is not a certificate is encoded as a private key.
      if (o instanceof X509Certificate) {
        type = CERTIFICATE_TYPE;
        content = ((X509Certificate)o).getEncoded();
      } else {
        type = PRIVATE_KEY_TYPE;
        content = ((PrivateKey)o).getEncoded();
      }
      
      entryList.addElement(encodeEntry(type, id, new ASN1(ASN1.TYPE_OCTET_STRING, content)));
    }

    // add entries for certificate chains,
    // aliases for certificate chains,
    // aliases for certificates
    Enumeration enumChainAliases = aliases();
    while (enumChainAliases.hasMoreElements()) {
      String alias = (String)enumChainAliases.nextElement();
      Object entry = entries.get(alias);
      ASN1 aliasEntry = ASN1.makeSequence(2);
      aliasEntry.addElement(new ASN1(ASN1.TYPE_UTF8_STRING, alias));

      // An alias holding a bare key points straight at the key's id. Every other alias gets its
      // own chain entry and points at that entry.
      if (entry instanceof PrivateKey) {
        aliasEntry.addElement(encodeKeyRef(entryIds.get(entry)));
      }
      else {
        PrivateKey key = null;
        X509Certificate[] crtChain;
        if (entry instanceof KeyAndCert) {
          KeyAndCert kae = (KeyAndCert)entry;
          key = kae.getPrivateKey();
          crtChain = kae.getCertificateChain();
        } else 
          crtChain = (X509Certificate[])entry;
        // Chain layout: first a key reference or NULL, then one reference per certificate. For
        // alias A above this is [ref 1, ref 2, ref 3].
        ASN1 aryChainEntry = ASN1.makeSequence(2 * (crtChain.length+1));
        if (key != null) {
          aryChainEntry.addElement(encodeKeyRef(entryIds.get(key)));
        } else {
          aryChainEntry.addElement(new ASN1(ASN1.TYPE_NULL, null));
        }
        
        for (int i = 0; i < crtChain.length; i++)
          aryChainEntry.addElement(encodeKeyRef(entryIds.get(crtChain[i])));

        // Chain ids continue after the key and certificate ids, so A's chain entry becomes id 4.
        BigInteger id = BigInteger.valueOf(nextId++);
        entryList.addElement(encodeEntry(CERTIFICATE_CHAIN_TYPE, id, aryChainEntry));
        aliasEntry.addElement(encodeKeyRef(id));
      }

      aliasAry.addElement(aliasEntry);
    }

    byte[] encoded = entryList.getEncoded();
    // The PBE object produces both the cipher and the algorithm identifier stored beside the
    // ciphertext, which load later hands to PBE.getCipher to rebuild the cipher.
    PBE pbe = PBE.getInstance(null, 0,0,-1, null);
    byte[] encrypted = pbe.getCipher(Cipher.ENCRYPT_MODE, password, null, pbeIterations, this.secureRandom).doFinal(encoded);
    ASN1 encryptionAlgorithm = pbe.getASN1();

    // build and return structure
    /* 1 */
    ASN1 encryptedStructure = ASN1.makeSequence(2);
    encryptedStructure.addElement(encryptionAlgorithm);
    encryptedStructure.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, encrypted));

    // 2 
    ASN1 aryKeystore = ASN1.makeSequence(3);
    aryKeystore.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger.ZERO));
    // One past the highest id used. load reads only the third element of this sequence.
    aryKeystore.addElement(new ASN1(ASN1.TYPE_INTEGER, BigInteger.valueOf(nextId)));
    // The CS1 tag tells load that this record is encrypted; a CS0 record would be read as a plain
    // entry list.
    aryKeystore.addElement(new ASN1(ASN1.CS1, encryptedStructure));

    /* 3 */
    ASN1 aryUnEncryptedKeyStore = ASN1.makeSequence(1);
    aryUnEncryptedKeyStore.addElement(aryKeystore);
    byte[] keyStoreBytes = aryUnEncryptedKeyStore.getEncoded();
    
    /* 4 MAC */
    PBE pbeMac = PBE.getInstance(null, 0,0,0, null);
    // The MAC covers exactly the bytes stored in the container's octet string, so load can check
    // them before parsing anything.
    Mac mac = pbeMac.getMac(password, null, pbeIterations, this.secureRandom);
    byte[] macDigest = mac.doFinal(keyStoreBytes);    
    ASN1 macAlgorithm = pbeMac.getASN1();
    ASN1 macData = ASN1.makeSequence(2);
    macData.addElement(macAlgorithm);
    macData.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, macDigest));
    
    /* 5 */
    ASN1 container = ASN1.makeSequence(3);
    container.addElement(new ASN1(ASN1.TYPE_OBJECT_ID, KEY_STORE_OID));
    container.addElement(macData);
    container.addElement(new ASN1(ASN1.TYPE_OCTET_STRING, keyStoreBytes));

    return container.getEncoded();
    
  }
  
  public byte[] store(char[] password) throws CryptoException {
    // Default iteration count for both encryption and MAC.
    return store(password, 2048);
  }
  
  public void setSecureRandom(SecureRandom random) {
	  // Passed to both the PBE cipher and the PBE MAC in store.
	  this.secureRandom = random;
  }

  /**
   * Builds SEQUENCE{0, id}; the argument comes from entryIds lookups and must be a BigInteger.
   */
  private static ASN1 encodeKeyRef(Object bigID) {
	BigInteger big = (BigInteger) bigID;
    ASN1 keyRef = ASN1.makeSequence(2);
    keyRef.addElement(ZERO_INTEGER);
    keyRef.addElement(new ASN1(ASN1.TYPE_INTEGER, big));
    return keyRef;
  }

  /**
   * Builds SEQUENCE{id, [tagNo] content}; loadEntries reads the id from element 0 and the kind
   * from the tag of element 1.
   */
  private static ASN1 encodeEntry(int tagNo, BigInteger bigInteger, ASN1 content) {
    ASN1 cmpKeyEntry = ASN1.makeSequence(2);
    cmpKeyEntry.addElement(new ASN1(ASN1.TYPE_INTEGER, bigInteger));
    cmpKeyEntry.addElement(new ASN1(ASN1.TAG_CONTEXT_SPECIFIC | tagNo, content));
    return cmpKeyEntry;
  }

  private void loadEntries(ASN1 elem) throws IOException
  {
    // Handles every entry list, whether it came from a plain or a decrypted record, and fills
    // entriesById and aliasIds.
    Enumeration e = elem.gvVector().elements();
    while (e.hasMoreElements()) {
      ASN1 keyEntry = (ASN1)e.nextElement();
      BigInteger id = keyEntry.getElementAt(0).gvBigInteger();
      // tagged content of the entry; the tag number gives the entry type
      ASN1 contents = keyEntry.getElementAt(1).gvASN1();
      switch (keyEntry.getElementAt(1).getTypeOnly())
      {
        case PRIVATE_KEY_TYPE: {
          byte[] arrKey = contents.gvByteArray();
          PrivateKey pk = new PrivateKey(arrKey);
          entriesById.put(id, pk);
          break;
        }
        case CERTIFICATE_TYPE: {
          byte[] arrCert = contents.gvByteArray();
          X509Certificate crt = new X509Certificate(arrCert);
          entriesById.put(id, crt);
          break;
        }
        case ALIAS_MAP_TYPE: {
          Enumeration e2 = contents.gvVector().elements();
          while (e2.hasMoreElements()) {
            ASN1 aryRefEntry = (ASN1)e2.nextElement();
            String alias = aryRefEntry.getElementAt(0).gvString();
            // Takes the id from the reference SEQUENCE{0, id}; it may name a key entry or a chain
            // entry.
            BigInteger intRef = aryRefEntry.getElementAt(1).getElementAt(1).gvBigInteger();
            aliasIds.put(alias, intRef);
          }
          break;
        }
        case CERTIFICATE_CHAIN_TYPE: {
          // The count includes the leading key slot, so a chain of n certificates has n+1
          // elements.
          int capacity = contents.gvVector().size();
          PrivateKey pk = null;
          X509Certificate[] crtChain = new X509Certificate[capacity-1];
          ASN1 aryNxtEntry = contents.getElementAt(0);
          // NULL means the chain has no private key.
          if (aryNxtEntry.getType() != ASN1.TYPE_NULL) {
            BigInteger intRef = aryNxtEntry.getElementAt(1).gvBigInteger();
            // The key must already be in entriesById; if it is not, pk stays null and the chain is
            // stored without a key.
            pk = (PrivateKey)entriesById.get(intRef);
              }
          for (int i=1; i < capacity; i++) { //skip index 0 that hold private key ref
            BigInteger intRef = contents.getElementAt(i).getElementAt(1).gvBigInteger(); 
            // A certificate id not yet decoded leaves a null slot in the chain.
            crtChain[i-1] = (X509Certificate)entriesById.get(intRef);
          }
          
          // Without a key the chain is kept as a bare array, the same form that
          // addCertificateChainEntry stores.
          if (pk == null) 
           entriesById.put(id, crtChain);
          else {
            KeyAndCert kaec = new KeyAndCert(crtChain, pk);
            entriesById.put(id, kaec);
          }
          break;
        }
        default: {
          throw new IOException("Invalid file type: "+keyEntry.getElementAt(1).getTypeOnly());
        }
      }
    }

  }

  private void loadEncrypted(ASN1 encryptedPayload, char[] password)
    throws IOException, CryptoException {
    
    // Expects the SEQUENCE{algorithm, ciphertext} built by store.
    ASN1 encryptionAlgorithm = encryptedPayload.getElementAt(0); 
    
    byte[] encrypted = encryptedPayload.getElementAt(1).gvByteArray();

    byte[] keyStoreBytes = PBE.getCipher(encryptionAlgorithm, password).doFinal(encrypted);
    // The plaintext is the entry list that store encoded before encrypting.
    ASN1 elements = new ASN1(keyStoreBytes, 0, FLAG_DEFAULT);
    loadEntries(elements);
  }
  
  /**
   * Returns the key of a bare key entry or of a KeyAndCert, and null for chains and unknown
   * aliases.
   */
  public PrivateKey getPrivateKey(String alias) throws CryptoException {
    Object obj = entries.get(alias);
    if (obj != null) {
      if (obj instanceof PrivateKey) {
        return (PrivateKey)obj;
      } else if (obj instanceof KeyAndCert) {
        return ((KeyAndCert)obj).getPrivateKey();
      }
    }
    return null;
  }
  
  public KeyAndCert getKeyAndCert(String alias) throws CryptoException {
    Object obj = entries.get(alias);
    if (obj != null && obj instanceof KeyAndCert)
      return (KeyAndCert)obj;
      
    return null;
  }
  
  public Object getEntry(String alias) {
	  return entries.get(alias);
  }
  
  /**
   * A single certificate comes back as a one-element array, because addCertificateEntry stores it
   * that way.
   */
  public X509Certificate[] getCertificateChain(String alias) {
    Object obj = entries.get(alias);
    if (obj != null) {
      if (obj instanceof X509Certificate[])
        return ((X509Certificate[])obj);
      else if (obj instanceof KeyAndCert)
        return ((KeyAndCert)obj).getCertificateChain();
    }
    return null;
  }
  
  public void deleteEntry(String alias) {
    entries.remove(alias);
  }
 
  private void load(InputStream inputStream, char[] password)
    throws java.io.IOException, CryptoException 
  {
	// parse the outer structure
	/* 5 */
    ASN1 container = new ASN1(inputStream, 1, FLAG_DEFAULT);            

	// The container must be a SEQUENCE that starts with an OBJECT IDENTIFIER equal to
	// KEY_STORE_OID.
	if (container.getType() != ASN1.TYPE_SEQUENCE) {
    	throw new IOException("Not an IAIK keystore");
    }
	
	if (container.getElementAt(0).getType() != ASN1.TYPE_OBJECT_ID)
		throw new CryptoException("Old Keystore Format! 6");
    
    container.clearEncoding(false);
    String contentType = container.getElementAt(0).gvString();
    if (!contentType.equals(KEY_STORE_OID)) {
    	throw new IOException("Unknown v3 keystore oid " + contentType);
    } 
	
    // verify the MAC
    /* 4 */
    byte[] keyStoreBytes = container.getElementAt(2).gvByteArray();
    ASN1 algorithm = container.getElementAt(1);
    // The MAC is rebuilt from the stored algorithm and the password; a wrong password therefore
    // fails here with the mismatch exception.
    Mac mac = PBE.getMac(algorithm.getElementAt(0), password);
      
    byte[] originalMAC = algorithm.getElementAt(1).gvByteArray();
    byte[] calculatedMAC = mac.doFinal(keyStoreBytes);
    if (!CryptoUtils.equalsBlock(calculatedMAC, originalMAC)) {
    	throw new CryptoException("Mac values do not match");
    }

    // Fresh tables for each load, filled by loadEntries.
    aliasIds = new Hashtable();
    entriesById = new Hashtable();

    // load structure 
    /* 3 */
    ASN1 unencryptedKeyStore = new ASN1(keyStoreBytes, 0, FLAG_DEFAULT);    
    Enumeration entryEnum = unencryptedKeyStore.gvVector().elements();
    while (entryEnum.hasMoreElements()) {
      ASN1 entry = (ASN1)entryEnum.nextElement();   
      // Each record is SEQUENCE{int, int, tagged}; only the tag of the third element selects plain
      // (CS0) or encrypted (CS1) handling.
      ASN1 aryContent = entry.getElementAt(2); 
      ASN1 encoded = aryContent.gvASN1();
      switch(aryContent.getType()) {
        case ASN1.CS0: {
          loadEntries(encoded);
          break;
        }
        case ASN1.CS1: {
          loadEncrypted(encoded, password);
          break;
        }
        default: {
          throw new IOException("Unsupported record type: "+aryContent.getTypeOnly());
        }
      }

    }

    // create entry directory
    Enumeration keysEnum = aliasIds.keys();
    while (keysEnum.hasMoreElements()) {
      String alias = (String)keysEnum.nextElement();
      Object id = aliasIds.get(alias);
      entries.put(alias, entriesById.get(id));
    }

    // The id tables are released; later lookups use only entries.
    aliasIds = null;
    entriesById = null;

  }
  
  public Enumeration aliases() {
    // Enumeration order of a Hashtable is unspecified.
    return entries.keys();
  }
  
  public void addKeyEntry(String alias, PrivateKey pk) {
    // Each add method replaces whatever the alias held before.
    entries.put(alias, pk);
  }

  public void addKeyAndCertEntry(String alias, PrivateKey pk, X509Certificate[] crts) {
    entries.put(alias, new KeyAndCert(crts, pk));
  }
  
  public void addKeyAndCertEntry(String alias, KeyAndCert kc) {
    entries.put(alias, kc);
  }
  
  public void addCertificateEntry(String alias, X509Certificate xc) {
    // Wrapped as a one-element chain, so store writes it as a chain entry with a NULL key slot.
    X509Certificate[] ch = new X509Certificate[1];
    ch[0] = xc;
    entries.put(alias, ch);
  }
  
  public void addCertificateChainEntry(String alias, X509Certificate[] chain) {
    entries.put(alias, chain);
  }

  public KeyStore(InputStream inputStream, char[] password) throws IOException,
      CryptoException {
    this();
    // Starts from an empty store and fills entries from the stream.
    load(inputStream, password);
  }

  public KeyStore() {
    super();
  }

}
