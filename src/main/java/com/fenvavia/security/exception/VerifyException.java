package com.fenvavia.security.exception;

/**
 * Thrown by the old API when a signature, certificate or time stamp does not verify.
 */
public class VerifyException extends Exception {

	/**
	 * Keeps only the message; no cause is chained from the check that failed.
	 */
	public VerifyException(String message) {
		super(message);
	}
}
