/*
 * Checked exception with only a message, declared by verifySignedDataXML.
 */
package cn.org.bjca.exception;

public class XmlVerifySignException extends Exception {

	public XmlVerifySignException(String message) {
		super(message);
	}
}
