/*
 * Stand-in for the maker's JCE library class org.bjca.jce.PKCS7SignedData, which no registry
 * serves. Standard CMS SignedData through Bouncy Castle: SHA1withRSA directly over the content
 * (no signed attributes), signer certificate included, content attached.
 */
package org.bjca.jce;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bjca.jce.exception.P11ConnectException;
import org.bjca.jce.interfaces.P11Interface;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCRLStore;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class PKCS7SignedData {

	private Certificate[] certs;
	private CRL[] crls;
	/** signs what update() is given (software key) */
	private Signature signature;
	/** the parsed form */
	private CMSSignedData signedData;
	private SignerInformation signer;

	/** Signs with a software key what update() is given; only SHA1 (with RSA). */
	public PKCS7SignedData(PrivateKey key, Certificate[] certs, String hashAlg) throws GeneralSecurityException {
		this(certs, null, hashAlg, null);
		signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
	}

	/** Signs through a PKCS#11 token, see getEncoded(P11Interface, ...); the provider is not used. */
	public PKCS7SignedData(Certificate[] certs, CRL[] crls, String hashAlg, String provider) throws NoSuchAlgorithmException {
		if (!"SHA1".equalsIgnoreCase(hashAlg)) {
			throw new NoSuchAlgorithmException("unsupported digest: " + hashAlg);
		}
		this.certs = certs;
		this.crls = crls;
	}

	/** Reads a DER SignedData (ContentInfo) with one signer. */
	public PKCS7SignedData(byte[] der) throws CMSException {
		signedData = new CMSSignedData(der);
		signer = signedData.getSignerInfos().getSigners().iterator().next();
	}

	public void update(byte[] data, int off, int len) throws SignatureException {
		signature.update(data, off, len);
	}

	/** The SignedData of the signature over the updated data, with content attached. */
	public byte[] getEncoded(byte[] content) throws GeneralSecurityException, CMSException, OperatorCreationException, IOException {
		return encode(content, signature.sign());
	}

	/** The SignedData of content, signed by the token's signByRsaSha1. */
	public byte[] getEncoded(P11Interface p11, byte[] content, String keyType, String container)
			throws P11ConnectException, GeneralSecurityException, CMSException, OperatorCreationException, IOException {
		return encode(content, p11.signByRsaSha1(content, container, Integer.parseInt(keyType)));
	}

	/** A SignerInfo whose signature value is the given SHA1withRSA signature of content. */
	byte[] encode(byte[] content, final byte[] signatureValue)
			throws CRLException, CertificateException, CMSException, OperatorCreationException, IOException {
		ContentSigner given = new ContentSigner() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
			}

			public OutputStream getOutputStream() {
				return OutputStream.nullOutputStream();
			}

			public byte[] getSignature() {
				return signatureValue;
			}
		};
		JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider("BC").build()).setDirectSignature(true);
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(builder.build(given, (X509Certificate) certs[0]));
		gen.addCertificates(new JcaCertStore(Arrays.asList(certs)));
		if (crls != null) {
			gen.addCRLs(new JcaCRLStore(Arrays.asList(crls)));
		}
		return gen.generate(new CMSProcessableByteArray(content), true).getEncoded();
	}

	/** Checks the signature over the attached content with the included signer certificate. */
	public boolean verify() throws CMSException, OperatorCreationException, CertificateException {
		return signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(getSigningCertificate()));
	}

	public X509Certificate getSigningCertificate() throws CertificateException {
		X509CertificateHolder holder = (X509CertificateHolder) signedData.getCertificates().getMatches(signer.getSID())
				.iterator().next();
		return new JcaX509CertificateConverter().setProvider("BC").getCertificate(holder);
	}

	public byte[] getContentData() {
		return (byte[]) signedData.getSignedContent().getContent();
	}

	public byte[] getSignValue() {
		return signer.getSignature();
	}
}
