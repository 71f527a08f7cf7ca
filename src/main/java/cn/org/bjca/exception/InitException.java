/*
 * Checked exception thrown when an application's engine fails to initialise.
 */
package cn.org.bjca.exception;

public class InitException extends Exception {

	public InitException(String message) {
		super(message);
	}
}
