/*
 * Checks CertificateUtil, LicenceUtil and CRLThread against sample certificates, CRLs and PKCS#7
 * files under the folder named by the bjca.root system property, plus a CA and an expired
 * certificate built at run time. The CRL map SuperEngine.listCrl and the root path in GetPathUtil
 * are static and shared, so the tests that depend on them set them first instead of relying on
 * another test having run.
 */
package cn.org.bjca.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.security.SuperEngine;

public class CertificateUtilTest {

	/**
	 * Null when bjca.root is unset, and then every read below fails with a NullPointerException
	 * from Paths.get.
	 */
	private static final String ROOT = System.getProperty("bjca.root");
	/**
	 * One day in milliseconds, 86,400,000; the validity windows below are whole multiples of it.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	private final CertificateUtil certUtil = new CertificateUtil("test");

	private static byte[] read(String path) throws Exception {
		// Paths are relative to ROOT, e.g. "sample/ca.der" resolves to <bjca.root>/sample/ca.der.
		return Files.readAllBytes(Paths.get(ROOT, path));
	}

	private static X509Certificate cert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	/** A self-signed CA, then an expired certificate it issued. */
	private static X509Certificate[] expiredWithCa() throws Exception {
		// One key pair signs both certificates and is the subject key of both, so the user
		// certificate verifies under the CA certificate's public key.
		KeyPair kp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Name ca = new X500Name("CN=Test Made CA");
		long now = System.currentTimeMillis();
		X509Certificate[] certs = new X509Certificate[2];
		// Row 0 is the CA, valid from a day ago to a day from now; row 1 is the user, valid from
		// ten days ago until three days ago, so it has expired while its issuer is still current.
		Date[][] times = { { new Date(now - DAY), new Date(now + DAY) }, { new Date(now - 10 * DAY), new Date(now - 3 * DAY) } };
		for (int i = 0; i < 2; i++) {
			X500Name subject = i == 0 ? ca : new X500Name("CN=Expired User");
			// The issuer is always the CA name, and the serial numbers are 1 and 2.
			certs[i] = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(ca,
					BigInteger.valueOf(i + 1), times[i][0], times[i][1], subject, kp.getPublic())
					.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		}
		return certs;
	}

	@Test
	public void givesBasicAndExtensionInfo() throws Exception {
		byte[] der = read("sample/user-valid.der");
		X509Certificate cert = cert(der);
		// Items 1 to 8 are expected to be the version, the hex serial, the signature algorithm,
		// the issuer, the two validity times, the subject and the Base64 public key; item 9 must
		// throw.
		assertEquals("3", certUtil.BJC_GetBasicCertInfo(der, 1));
		assertEquals(cert.getSerialNumber().toString(16), certUtil.BJC_GetBasicCertInfo(der, 2));
		assertEquals("SHA256withRSA", certUtil.BJC_GetBasicCertInfo(der, 3));
		assertTrue(certUtil.BJC_GetBasicCertInfo(der, 4).contains("CN=Sample Test CA"));
		String notBefore = certUtil.BJC_GetBasicCertInfo(der, 5);
		String notAfter = certUtil.BJC_GetBasicCertInfo(der, 6);
		// Two equal-length digit strings compare as text the same way they compare as numbers, so
		// notBefore must sort before notAfter.
		assertTrue(notBefore.matches("\\d{14}") && notAfter.matches("\\d{14}") && notBefore.compareTo(notAfter) < 0);
		assertEquals("CN=Valid User,O=BJCA Sample,C=CN", certUtil.BJC_GetBasicCertInfo(der, 7));
		assertEquals(Base64.getEncoder().encodeToString(cert.getPublicKey().getEncoded()), certUtil.BJC_GetBasicCertInfo(der, 8));
		try {
			certUtil.BJC_GetBasicCertInfo(der, 9);
			fail();
		} catch (GetCertInfoException expected) {
		}
		assertEquals("U1001", certUtil.BJC_GetExtCertInfo(der, "1.2.86.11.7.1"));
		// A certificate without the second extension is expected to give null rather than an
		// exception.
		assertNull(certUtil.BJC_GetExtCertInfo(der, "1.2.86.11.7.2"));
	}

	@Test
	public void verifiesUserCertificatesWithEachCode() throws Exception {
		ArrayList p7List = new ArrayList(Arrays.asList(cert(read("sample/ca.der"))));
		ArrayList caNames = new ArrayList(Arrays.asList("SampleCA"));
		Properties prohibits = new Properties();
		prohibits.setProperty("U9999", "");
		X509CRL crl = (X509CRL) CertificateFactory.getInstance("X.509")
				.generateCRL(new ByteArrayInputStream(read("Trust/crl/SampleCA.crl")));
		// Keyed by the same name as caNames, so the revoked certificate can be found in this CRL
		// and give -3.
		SuperEngine.listCrl.put("SampleCA", crl);
		String oid = "1.2.86.11.7.1";

		// Expected codes: 1 valid, -1 issuer not in the trust list, -3 revoked, -4 prohibited, and
		// -2 for an expired certificate below.
		assertEquals(1, certUtil.BJC_VerifyUsrCertificate(read("sample/user-valid.der"), p7List, "true", "1", caNames, prohibits, oid));
		assertEquals(-1, certUtil.BJC_VerifyUsrCertificate(read("sample/user-otherca.der"), p7List, "true", "1", caNames, prohibits, oid));
		assertEquals(-3, certUtil.BJC_VerifyUsrCertificate(read("sample/user-revoked.der"), p7List, "true", "1", caNames, prohibits, oid));
		assertEquals(-4, certUtil.BJC_VerifyUsrCertificate(read("sample/user-prohibited.der"), p7List, "true", "1", caNames, prohibits, oid));

		X509Certificate[] made = expiredWithCa();
		ArrayList madeCa = new ArrayList(Arrays.asList(made[0]));
		// The expired certificate is checked against its own issuer, so expiry is the only check
		// it can fail.
		assertEquals(-2, certUtil.BJC_VerifyUsrCertificate(made[1].getEncoded(), madeCa, "true", "1", caNames, prohibits, oid));

		// The expected sign is negative for the current certificate and positive for the expired
		// one.
		assertTrue(certUtil.BJC_CheckCertValidity(read("sample/user-valid.der"), null) < 0);
		assertTrue(certUtil.BJC_CheckCertValidity(made[1].getEncoded(), null) > 0);
	}

	@Test
	public void checksCrlsAndP7Chains() throws Exception {
		byte[] crl = read("Trust/crl/SampleCA.crl");
		assertTrue(certUtil.isCRLValid(crl, read("sample/ca.p7b")));
		// The same CRL must not pass against another CA's chain.
		assertFalse(certUtil.isCRLValid(crl, read("sample/otherca.p7b")));
		assertTrue(certUtil.getCRLInfo(crl, 1).contains("CN=Sample Test CA"));
		assertTrue(certUtil.getCRLInfo(crl, 2).matches("\\d{14}") && certUtil.getCRLInfo(crl, 3).matches("\\d{14}"));
		assertEquals("1", certUtil.getCRLInfo(crl, 4));
		assertEquals(1, certUtil.validateP7Cert(read("sample/ca.p7b")));
	}

	@Test
	public void licenceCheckRefusesTheSampleRoot() throws Exception {
		GetPathUtil.setBJCAROOT_Path(ROOT);
		// With no licence file in the sample root, getInfo still returns a value, yet getLicence
		// is false.
		assertFalse(Files.exists(Paths.get(GetPathUtil.getLicencePath())));
		assertNotNull(LicenceUtil.getInfo());
		assertFalse(LicenceUtil.getLicence());
	}

	@Test
	public void crlThreadLoadsTheTrustCrls() throws Exception {
		GetPathUtil.setBJCAROOT_Path(ROOT);
		// Cleared first so the poll cannot pass on the entry the other test put in.
		SuperEngine.listCrl.clear();
		CRLThread thread = new CRLThread();
		// A daemon thread cannot keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		// Polls up to 50 times at 100 ms, about five seconds, and stops as soon as the entry
		// appears.
		for (int i = 0; i < 50 && !SuperEngine.listCrl.containsKey("SampleCA"); i++) {
			Thread.sleep(100);
		}
		assertTrue(SuperEngine.listCrl.get("SampleCA") instanceof X509CRL);
	}
}
