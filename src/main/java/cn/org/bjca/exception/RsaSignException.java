/*
 * Checked exception declared by signData, signFile and signAll.
 */
package cn.org.bjca.exception;

public class RsaSignException extends Exception {

	public RsaSignException(String message) {
		super(message);
	}
}
