/*
 * Checked exception into which BJ_SecertSegment turns every failure.
 */
package cn.org.bjca.exception;

public class SecretSegmentException extends Exception {

	public SecretSegmentException(String message) {
		super(message);
	}
}
