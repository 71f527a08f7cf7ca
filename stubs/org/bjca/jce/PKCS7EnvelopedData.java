/*
 * Stand-in for the maker's JCE library class org.bjca.jce.PKCS7EnvelopedData, which no registry
 * serves. Standard CMS EnvelopedData through Bouncy Castle: 3DES-CBC content encryption, the
 * content key transported (RSA PKCS#1 v1.5) to the recipient certificate.
 */
package org.bjca.jce;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import org.bjca.jce.exception.P11ConnectException;
import org.bjca.jce.interfaces.P11Interface;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.KeyTransRecipient;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientOperator;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JceAsymmetricKeyWrapper;
import org.bouncycastle.operator.jcajce.JceInputDecryptorProviderBuilder;

public class PKCS7EnvelopedData {

	public PKCS7EnvelopedData() {
	}

	/** Envelopes data for cert, whose public key is pubKey; only "3DES" (CBC). */
	public byte[] encrypt(byte[] data, X509Certificate cert, String alg, String provider, PublicKey pubKey)
			throws NoSuchAlgorithmException, CertificateEncodingException, CMSException, IOException {
		if (!"3DES".equals(alg)) {
			throw new NoSuchAlgorithmException("unsupported cipher: " + alg);
		}
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert,
				new JceAsymmetricKeyWrapper(pubKey).setProvider(provider)));
		return gen.generate(new CMSProcessableByteArray(data),
				new JceCMSContentEncryptorBuilder(CMSAlgorithm.DES_EDE3_CBC).setProvider(provider).build()).getEncoded();
	}

	/** Opens an envelope for cert with its private key. */
	public byte[] decrypt(byte[] der, X509Certificate cert, PrivateKey key) throws CMSException {
		return recipient(der, cert).getContent(new JceKeyTransEnvelopedRecipient(key).setProvider("BC"));
	}

	/** Opens an envelope for cert: the token unwraps the content key (priKeyDecryptByRsa). */
	public byte[] decrypt(byte[] der, X509Certificate cert, final P11Interface p11, final String keyType,
			final String container) throws P11ConnectException, CMSException {
		KeyTransRecipient token = (keyEncAlg, contentEncAlg, encryptedKey) -> {
			try {
				byte[] key = p11.priKeyDecryptByRsa(container, Integer.parseInt(keyType), encryptedKey);
				return new RecipientOperator(new JceInputDecryptorProviderBuilder().setProvider("BC").build(key)
						.get(contentEncAlg));
			} catch (P11ConnectException | OperatorCreationException e) {
				throw new CMSException("cannot recover the content key", e);
			}
		};
		try {
			return recipient(der, cert).getContent(token);
		} catch (CMSException e) {
			if (e.getCause() instanceof P11ConnectException) {
				throw (P11ConnectException) e.getCause();
			}
			throw e;
		}
	}

	private static RecipientInformation recipient(byte[] der, X509Certificate cert) throws CMSException {
		RecipientInformation ri = new CMSEnvelopedData(der).getRecipientInfos().get(new JceKeyTransRecipientId(cert));
		if (ri == null) {
			throw new CMSException("the envelope is not for " + cert.getSubjectX500Principal());
		}
		return ri;
	}
}
