/*
 * Checked exception declared by verifySignedData, verifySignedFile and verifySignAll.
 */
package cn.org.bjca.exception;

public class RsaVerifySignException extends Exception {

	public RsaVerifySignException(String message) {
		super(message);
	}
}
