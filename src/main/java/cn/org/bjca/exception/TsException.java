/*
 * Checked exception that TsUtil throws for all time-stamp failures and rejections.
 */
package cn.org.bjca.exception;

public class TsException extends Exception {

	public TsException(String message) {
		super(message);
	}
}
