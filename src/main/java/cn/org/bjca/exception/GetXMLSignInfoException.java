/*
 * Checked exception with only a message, declared by getXMLSignatureInfo.
 */
package cn.org.bjca.exception;

public class GetXMLSignInfoException extends Exception {

	public GetXMLSignInfoException(String message) {
		super(message);
	}
}
