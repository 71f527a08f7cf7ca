/*
 * Checked exception with only a message, declared by verifySignedDataPkcs7.
 */
package cn.org.bjca.exception;

public class Pkcs7VerifySignException extends Exception {

	public Pkcs7VerifySignException(String message) {
		super(message);
	}
}
