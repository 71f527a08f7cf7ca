/*
 * Checked exception with only a message; Base64Util encode and decode calls declare it.
 */
package cn.org.bjca.exception;

public class Base64Exception extends Exception {

	public Base64Exception(String message) {
		super(message);
	}
}
