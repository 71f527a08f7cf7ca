/*
 * Checked exception into which BJ_SecertRecovery turns every failure.
 */
package cn.org.bjca.exception;

public class SecretRecoveryException extends Exception {

	public SecretRecoveryException(String message) {
		super(message);
	}
}
