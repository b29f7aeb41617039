/*
 * Checked exception thrown by the security classes when a cryptographic operation fails.
 */
package iaik.me.security;

public class CryptoException extends Exception {
	public CryptoException(String msg) {
		super(msg);
	}

	public CryptoException() {
	}
}
