/*
 * Checked exception declared by certificate info, validation and verification calls.
 */
package cn.org.bjca.exception;

public class GetCertInfoException extends Exception {

	public GetCertInfoException(String message) {
		super(message);
	}
}
