/*
 * Checked exception; BJT_TSVerify throws it when it cannot create the SHA-1 digest.
 */
package cn.org.bjca.exception;

public class HashException extends Exception {

	public HashException(String message) {
		super(message);
	}
}
