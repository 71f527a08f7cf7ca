/*
 * Checked exception with only a message, declared by signDataPkcs7.
 */
package cn.org.bjca.exception;

public class Pkcs7SignException extends Exception {

	public Pkcs7SignException(String message) {
		super(message);
	}
}
