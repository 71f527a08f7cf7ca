/*
 * Checked exception with only a message, declared by signDataXML.
 */
package cn.org.bjca.exception;

public class XmlSignException extends Exception {

	public XmlSignException(String message) {
		super(message);
	}
}
