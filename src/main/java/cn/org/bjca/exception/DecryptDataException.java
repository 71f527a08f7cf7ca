/*
 * Checked exception with only a message, declared by decryptData and decryptFile.
 */
package cn.org.bjca.exception;

public class DecryptDataException extends Exception {

	public DecryptDataException(String message) {
		super(message);
	}
}
