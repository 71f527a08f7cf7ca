/*
 * Stand-in for the maker's JCE library (org.bjca.jce), which no registry serves: the PKCS#11
 * token interface that SecurityEngine loads by the class name of a type-5 device's provider.
 * keyType is the container's key type: 1 one key pair for both uses, 2 separate signature and
 * encipherment pairs.
 */
package org.bjca.jce.interfaces;

import org.bjca.jce.exception.P11ConnectException;

public interface P11Interface {

	/** The folder that holds the token's containers (the BJCAROOT). */
	void setProfilePath(String path);

	/** The DER encipherment certificate of the container. */
	byte[] exportUserCertificate(String container, int keyType) throws P11ConnectException;

	/** SHA1withRSA over data with the container's signature key. */
	byte[] signByRsaSha1(byte[] data, String container, int keyType) throws P11ConnectException;

	/** RSA PKCS#1 v1.5 signature over an already computed SHA-1 digest. */
	byte[] signByRsa(byte[] sha1Digest, String container, int keyType) throws P11ConnectException;

	/** RSA PKCS#1 v1.5 decryption with the container's encipherment key. */
	byte[] priKeyDecryptByRsa(String container, int keyType, byte[] data) throws P11ConnectException;
}
