/*
 * Checked exception thrown by methodId when a sign or encrypt name is unknown.
 */
package cn.org.bjca.exception;

public class AlgorithmNotFoundException extends Exception {

	public AlgorithmNotFoundException(String message) {
		super(message);
	}
}
