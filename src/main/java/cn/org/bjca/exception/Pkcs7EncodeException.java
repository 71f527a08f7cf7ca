/*
 * Checked exception declared by the PKCS#7 encode calls and signDataPkcs7.
 */
package cn.org.bjca.exception;

public class Pkcs7EncodeException extends Exception {

	public Pkcs7EncodeException(String message) {
		super(message);
	}
}
