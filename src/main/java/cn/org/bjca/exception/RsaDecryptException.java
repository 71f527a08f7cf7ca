/*
 * Checked exception with only a message, declared by priKeyDecrypt.
 */
package cn.org.bjca.exception;

public class RsaDecryptException extends Exception {

	public RsaDecryptException(String message) {
		super(message);
	}
}
