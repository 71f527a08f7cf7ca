/*
 * Stand-in for the maker's JCE library class org.bjca.jce.PKCS7SignedAndEnvelopedData, which no
 * registry serves: a CMS EnvelopedData (see PKCS7EnvelopedData) whose content is the DER of a CMS
 * SignedData (see PKCS7SignedData). Opening it checks the inner signature.
 */
package org.bjca.jce;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bjca.jce.exception.P11ConnectException;
import org.bjca.jce.interfaces.P11Interface;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.operator.OperatorCreationException;

public class PKCS7SignedAndEnvelopedData {

	public PKCS7SignedAndEnvelopedData() {
	}

	/** Signs data with key (signer chain certs), then envelopes the SignedData for receiver. */
	public byte[] encrypt(PrivateKey key, Certificate[] certs, CRL[] crls, byte[] data, X509Certificate receiver,
			PublicKey pubKey) throws GeneralSecurityException, CMSException, OperatorCreationException, IOException {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data);
		byte[] signed = new PKCS7SignedData(certs, crls, "SHA1", null).encode(data, signature.sign());
		return new PKCS7EnvelopedData().encrypt(signed, receiver, "3DES", "BC", pubKey);
	}

	/** The same, signed by the token. */
	public byte[] encrypt(P11Interface p11, String keyType, String container, Certificate[] certs, CRL[] crls,
			byte[] data, X509Certificate receiver, PublicKey pubKey)
			throws P11ConnectException, GeneralSecurityException, CMSException, OperatorCreationException, IOException {
		byte[] signed = new PKCS7SignedData(certs, crls, "SHA1", null).getEncoded(p11, data, keyType, container);
		return new PKCS7EnvelopedData().encrypt(signed, receiver, "3DES", "BC", pubKey);
	}

	public byte[] decrypt(byte[] der, X509Certificate cert, PrivateKey key)
			throws CMSException, OperatorCreationException, CertificateException, SignatureException {
		return verified(new PKCS7EnvelopedData().decrypt(der, cert, key));
	}

	public byte[] decrypt(byte[] der, X509Certificate cert, P11Interface p11, String keyType, String container)
			throws P11ConnectException, CMSException, OperatorCreationException, CertificateException, SignatureException {
		return verified(new PKCS7EnvelopedData().decrypt(der, cert, p11, keyType, container));
	}

	/** The content of the inner SignedData, when its signature verifies. */
	private static byte[] verified(byte[] signedDer)
			throws CMSException, OperatorCreationException, CertificateException, SignatureException {
		PKCS7SignedData signed = new PKCS7SignedData(signedDer);
		if (!signed.verify()) {
			throw new SignatureException("the inner signature does not verify");
		}
		return signed.getContentData();
	}
}
