/*
 * Checked exception with only a message, declared by pubKeyEncrypt.
 */
package cn.org.bjca.exception;

public class RsaEncryptException extends Exception {

	public RsaEncryptException(String message) {
		super(message);
	}
}
