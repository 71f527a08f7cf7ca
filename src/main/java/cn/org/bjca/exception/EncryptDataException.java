/*
 * Checked exception with only a message, declared by encryptData and encryptFile.
 */
package cn.org.bjca.exception;

public class EncryptDataException extends Exception {

	public EncryptDataException(String message) {
		super(message);
	}
}
