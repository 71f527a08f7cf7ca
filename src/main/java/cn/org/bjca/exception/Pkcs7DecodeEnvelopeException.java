/*
 * Checked exception declared by decodeP7EnvelopedData and decodeP7SignAndEnvelopData.
 */
package cn.org.bjca.exception;

public class Pkcs7DecodeEnvelopeException extends Exception {

	public Pkcs7DecodeEnvelopeException(String message) {
		super(message);
	}
}
