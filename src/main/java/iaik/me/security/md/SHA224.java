/*
 * Computes SHA-224 by reusing the SHA-256 machinery in SHA256. The constructor passes a 28-byte
 * output length and its own initial chaining values, and getEncodedDigestInfo returns DigestInfo
 * prefixes specific to this digest.
 */
package iaik.me.security.md;

public class SHA224 extends SHA256 {
	
	/**
	 * These replace the SHA-256 starting values. This static array is shared by every instance and
	 * passed to the superclass constructor.
	 */
	private static final int[] initialState = new int[] 
    {
		0xc1059ed8,
        0x367cd507,
        0x3070dd17,
        0xf70e5939,
        0xffc00b31,
        0x68581511,
        0x64f98fa7,
        0xbefa4fa4
	};

	 private final byte[][] sha224DigestInfo;

	  /**
	   * Returns this class's prefixes instead of those of SHA256.
	   */
	  @Override
	  public byte[][] getEncodedDigestInfo()
	  {
	    return sha224DigestInfo;
	  }
	
	
	public SHA224() {
	    // Passes 28 as the digest length, with this class's starting values.
	    super(28, initialState);  // 28 bytes = 224 bits
	    
      sha224DigestInfo = new byte[][] 
      {
    		  // DigestInfo prefix with NULL parameters
    		  {
    	    	(byte) 0x30, (byte) 0x2d, (byte) 0x30, (byte) 0x0d,
    	        (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48,
    	        (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02,
    	        (byte) 0x04, (byte) 0x05, (byte) 0x00, (byte) 0x04, (byte) 0x1c
    	      },
   	      // DigestInfo prefix without parameters
   	      {
    	    	(byte) 0x30, (byte) 0x2b, (byte) 0x30, (byte) 0x0b,
    	        (byte) 0x06, (byte) 0x09, (byte) 0x60, (byte) 0x86, (byte) 0x48,
    	        (byte) 0x01, (byte) 0x65, (byte) 0x03, (byte) 0x04, (byte) 0x02,
    	                                                           (byte) 0x04, (byte) 0x04, (byte) 0x1c
   	      }
    	  }; 
	 }
}
