/*
 * Checked exception with only a message, declared by both genRandom overloads.
 */
package cn.org.bjca.exception;

public class RandomNumberException extends Exception {

	public RandomNumberException(String message) {
		super(message);
	}
}
