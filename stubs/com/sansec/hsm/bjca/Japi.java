/*
 * Stand-in for the HSM vendor's Java API (com.sansec.hsm.bjca.Japi), which no registry serves:
 * only the signature check that test/junit/TestP11InterfaceByJava uses, done with the JDK.
 */
package com.sansec.hsm.bjca;

import java.io.ByteArrayInputStream;
import java.security.Signature;
import java.security.cert.CertificateFactory;

public class Japi {

	/**
	 * SHA1withRSA check of signature over data with the public key of the DER certificate.
	 */
	public boolean verifySignByRsaSha1(byte[] data, byte[] signature, byte[] certDer) throws Exception {
		Signature verifier = Signature.getInstance("SHA1withRSA");
		verifier.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certDer)));
		verifier.update(data);
		return verifier.verify(signature);
	}
}
