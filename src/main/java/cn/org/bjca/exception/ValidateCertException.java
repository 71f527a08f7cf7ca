/*
 * Checked exception with only a message, declared by validateCert.
 */
package cn.org.bjca.exception;

public class ValidateCertException extends Exception {

	public ValidateCertException(String message) {
		super(message);
	}
}
