/*
 * Stand-in for the maker's PKCS#7 helper (org.bjca.util.P7bUtil), which no registry serves: reads
 * the certificates of a PKCS#7 certs-only (.p7b) blob with the JDK's X.509 CertificateFactory.
 */
package org.bjca.util;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

public class P7bUtil {

	/**
	 * The certificates of a DER .p7b blob, in the blob's order.
	 */
	public static Certificate[] getCertChain(byte[] p7b) throws CertificateException {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Collection certs = cf.generateCertificates(new ByteArrayInputStream(p7b));
		return (Certificate[]) certs.toArray(new Certificate[certs.size()]);
	}
}
