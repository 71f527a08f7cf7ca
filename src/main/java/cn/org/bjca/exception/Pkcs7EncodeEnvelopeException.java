/*
 * Checked exception declared by encodeP7EnvelopedData and encodeP7SignAndEnvelopData.
 */
package cn.org.bjca.exception;

public class Pkcs7EncodeEnvelopeException extends Exception {

	public Pkcs7EncodeEnvelopeException(String message) {
		super(message);
	}
}
