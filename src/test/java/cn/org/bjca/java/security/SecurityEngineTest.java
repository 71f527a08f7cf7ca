/*
 * Drives SecurityEngine for the key store app directly: threshold secret sharing, a time stamp
 * request, response and its info fields, an XML signature and its info fields, and PKCS#7 signing
 * where the key store holds separate key pairs. BeforeClass registers the Bouncy Castle provider
 * and sets the root before building the one engine that every test shares.
 */
package cn.org.bjca.java.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.utils.GetPathUtil;

import java.security.Security;
import java.util.Properties;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

public class SecurityEngineTest {

	private static SecurityEngine engine;

	@BeforeClass
	public static void init() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		GetPathUtil.setBJCAROOT_Path(System.getProperty("bjca.root"));
		engine = new SecurityEngine("SecXJavaDefault");
		assertTrue(engine.initialApp("SecXJavaDefault"));
	}

	@Test
	public void secretSharing() throws Exception {
		// 10 is the byte length of "top secret"; 5 shares with threshold 3, so any 3 in any order
		// rebuild it, while 2 must either throw or give something else.
		String[] shares = engine.secretSegment("top secret", 10, 3, 5).split(";");
		assertEquals(5, shares.length);
		assertEquals("top secret", engine.secretRecovery(shares[4] + ";" + shares[1] + ";" + shares[2]));
		String two;
		try {
			two = engine.secretRecovery(shares[0] + ";" + shares[3]);
		} catch (Exception e) {
			two = null;
		}
		assertNotEquals("top secret", two);
	}

	@Test
	public void timeStamp() throws Exception {
		String resp = engine.createTimeStampResponse(engine.createTimeStampRequest("content", 3));
		assertTrue(engine.verifyTimeStamp("content", resp, 3));
		assertFalse(engine.verifyTimeStamp("other content", resp, 0x0401));
		// Field 1 is a 14-digit time, 2 the signing certificate, 3 a lowercase hex string, and the
		// unknown field 4 gives null.
		assertTrue(engine.getTimeStampInfo(resp, 1).matches("\\d{14}"));
		assertEquals(engine.getSignCertString(), engine.getTimeStampInfo(resp, 2));
		assertTrue(engine.getTimeStampInfo(resp, 3).matches("[0-9a-f]+"));
		assertNull(engine.getTimeStampInfo(resp, 4));
	}

	@Test
	public void xmlSignature() throws Exception {
		String xml = "<?xml version=\"1.0\"?>\r\n<order id=\"1\">a &amp; b</order>";
		String signed = engine.signDataXML(xml, 3);
		assertTrue(engine.verifySignedDataXML(signed, 3));
		// The signed form holds the original XML escaped, so altering the escaped tag tampers with
		// the signed content.
		assertFalse(engine.verifySignedDataXML(signed.replace("&lt;order", "&lt;ordeR"), 3));
		assertEquals(xml, engine.getXMLSignatureInfo(signed, 1));
		assertEquals(engine.getSignCertString(), engine.getXMLSignatureInfo(signed, 2));
		// Field 3 is exactly the PKCS#1 signature of the same text with the same hash type.
		assertEquals(engine.signDataPkcs1(xml, 3), engine.getXMLSignatureInfo(signed, 3));
	}

	@Test
	public void keyStoreContainerWithSeparateKeyPairsSignsPkcs7() throws Exception {
		// SoftCert (keytype 2) moved onto the JKS device for this test only
		Properties softCert = (Properties) XmlConfig.getListCerts().get("SoftCert");
		// The certificate settings are shared static state, so the finally block puts devicename
		// back to SoftPfx even when the test fails.
		softCert.setProperty("devicename", "JksStore");
		try {
			SecurityEngine jks = new SecurityEngine("BJCASecXV2Default");
			assertTrue(jks.initialApp("BJCASecXV2Default"));
			assertTrue(jks.verifySignedDataPkcs7(jks.signDataPkcs7("hello", 3)));
		} finally {
			softCert.setProperty("devicename", "SoftPfx");
		}
	}
}
