/*
 * Checked exception declared by the PKCS#7 decode calls and getP7SignDataInfo.
 */
package cn.org.bjca.exception;

public class Pkcs7DecodeException extends Exception {

	public Pkcs7DecodeException(String message) {
		super(message);
	}
}
