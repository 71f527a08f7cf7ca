/*
 * Stand-in for the maker's JCE library (org.bjca.jce), which no registry serves: thrown when a
 * PKCS#11 token cannot do what it is asked (no such container, key or certificate, or a failed
 * operation).
 */
package org.bjca.jce.exception;

public class P11ConnectException extends Exception {

	public P11ConnectException(String message) {
		super(message);
	}

	public P11ConnectException(String message, Throwable cause) {
		super(message, cause);
	}
}
