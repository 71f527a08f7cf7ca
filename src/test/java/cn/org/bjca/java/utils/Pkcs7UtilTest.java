/*
 * Exercises Pkcs7Util's sign, verify, envelope and signed-envelope jobs in model 4, where keys
 * come from a loaded JKS, and model 5, where they come from a FileP11Token on the sample root. The
 * load method fills static fields with the key store, token and both certificates, and RsaUtilTest
 * reuses them by calling it. Each job gets its key source in its model's slot and null in the
 * other, envelopes are opened crosswise between the models, and a missing token container must
 * raise each job's own exception type.
 */
package cn.org.bjca.java.utils;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Base64;

import org.bjca.p11.FileP11Token;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.Arrays;
import org.junit.BeforeClass;
import org.junit.Test;

import cn.org.bjca.exception.Pkcs7DecodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeException;
import cn.org.bjca.exception.Pkcs7SignException;

/** PKCS#7 jobs through model 4 (the sample JKS) and model 5 (the file P11 token). */
public class Pkcs7UtilTest {

	static final String ROOT = System.getProperty("bjca.root");
	static KeyStore jks;
	static FileP11Token p11;
	/**
	 * DER bytes of the JKS encipherment certificate and of the token's DeviceCert certificate,
	 * exported in load.
	 */
	static byte[] jksCert, deviceCert;

	private final Pkcs7Util p7 = new Pkcs7Util("test");

	@BeforeClass
	public static void load() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		jks = KeyStore.getInstance("JKS");
		try (FileInputStream in = new FileInputStream(ROOT + "/Cert/JksCert/JksCert-Encipherment.jks")) {
			jks.load(in, "111111".toCharArray());
		}
		p11 = new FileP11Token();
		p11.setProfilePath(ROOT);
		jksCert = Files.readAllBytes(Paths.get(ROOT, "Cert/JksCert/JksCert-Encipherment.der"));
		deviceCert = p11.exportUserCertificate("DeviceCert", 1);
	}

	@Test
	public void signaturesVerifyInBothModelsUntilTheContentChanges() throws Exception {
		// Model 4 takes the password and the JKS with a null token; model 5 takes null for both
		// and the token instead.
		String soft = p7.BJE_Pkcs7Sign("hello p7".getBytes(), 3, 4, "111111", null, jksCert, "1", "JksCert", jks, null);
		String token = p7.BJE_Pkcs7Sign("hello p7".getBytes(), 3, 5, null, null, deviceCert, "1", "DeviceCert", null, p11);
		assertTrue(p7.BJE_Pkcs7Verify(soft));
		assertTrue(p7.BJE_Pkcs7Verify(token));

		ArrayList info = p7.BJE_getP7SignDataInfo(token);
		assertEquals("hello p7", info.get(0));
		// The info list holds the content, the signer's Base64 certificate and a raw signature
		// that RsaUtil verifies on its own.
		assertEquals(Base64.getEncoder().encodeToString(deviceCert), info.get(1));
		assertTrue(new RsaUtil("test").BJK_RsaVerify("hello p7".getBytes(), (String) info.get(2), deviceCert, 3));

		byte[] der = Base64.getDecoder().decode(soft);
		// Overwrites the first byte of the embedded content inside the DER so the signature no
		// longer matches it; indexOf throws if the content is not found.
		int at = indexOf(der, "hello p7".getBytes());
		der[at] = 'H';
		assertFalse(p7.BJE_Pkcs7Verify(Base64.getEncoder().encodeToString(der)));
	}

	@Test
	public void envelopesOpenInBothModelsOnlyForTheirRecipient() throws Exception {
		String toJks = p7.BJE_Pkcs7EncodeEnvelope("to jks", jksCert, 102);
		String toDevice = p7.BJE_Pkcs7EncodeEnvelope("to device", deviceCert, 102);
		assertEquals("to jks", p7.BJE_Pkcs7DecodeEnvelope(toJks, 4, "111111", null, "1", "JksCert", jks, null, jksCert));
		assertEquals("to device",
				p7.BJE_Pkcs7DecodeEnvelope(toDevice, 5, null, null, "1", "DeviceCert", null, p11, deviceCert));
		try {
			// Opening the device's envelope with the JKS key and certificate must fail with the
			// envelope-specific exception.
			p7.BJE_Pkcs7DecodeEnvelope(toDevice, 4, "111111", null, "1", "JksCert", jks, null, jksCert);
			fail("opened an envelope for another certificate");
		} catch (Pkcs7DecodeEnvelopeException expected) {
		}
	}

	@Test
	public void signedEnvelopesRoundTripBetweenTheModels() throws Exception {
		String fromJks = p7.BJE_Pkcs7EncodeSignAndEnvelope("jks to device", 4, "111111", jksCert, "1", "JksCert", jks,
				null, deviceCert);
		String fromDevice = p7.BJE_Pkcs7EncodeSignAndEnvelope("device to jks", 5, null, deviceCert, "1", "DeviceCert",
				null, p11, jksCert);
		assertEquals("jks to device",
				p7.BJE_Pkcs7DecodeSignAndEnvelope(fromJks, 5, null, "1", "DeviceCert", null, p11, deviceCert));
		assertEquals("device to jks",
				p7.BJE_Pkcs7DecodeSignAndEnvelope(fromDevice, 4, "111111", "1", "JksCert", jks, null, jksCert));
	}

	@Test
	public void aTokenFailureThrowsInEveryModel5Job() throws Exception {
		String env = p7.BJE_Pkcs7EncodeEnvelope("x", deviceCert, 102);
		String signedEnv = p7.BJE_Pkcs7EncodeSignAndEnvelope("x", 5, null, deviceCert, "1", "DeviceCert", null, p11,
				deviceCert);
		try {
			// NoSuchCert names no container on the token, so every model 5 job fails here, each
			// with its own exception class.
			p7.BJE_Pkcs7Sign("x".getBytes(), 3, 5, null, null, deviceCert, "1", "NoSuchCert", null, p11);
			fail("signed without the token's key");
		} catch (Pkcs7SignException expected) {
		}
		try {
			p7.BJE_Pkcs7DecodeEnvelope(env, 5, null, null, "1", "NoSuchCert", null, p11, deviceCert);
			fail("opened without the token's key");
		} catch (Pkcs7DecodeEnvelopeException expected) {
		}
		try {
			p7.BJE_Pkcs7EncodeSignAndEnvelope("x", 5, null, deviceCert, "1", "NoSuchCert", null, p11, deviceCert);
			fail("signed without the token's key");
		} catch (Pkcs7EncodeException expected) {
		}
		try {
			p7.BJE_Pkcs7DecodeSignAndEnvelope(signedEnv, 5, null, "1", "NoSuchCert", null, p11, deviceCert);
			fail("opened without the token's key");
		} catch (Pkcs7DecodeException expected) {
		}
	}

	/**
	 * Linear scan for the first offset where part occurs; the bound i + part.length <= data.length
	 * keeps each window inside the array, and an empty part matches at 0.
	 */
	private static int indexOf(byte[] data, byte[] part) {
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.areEqual(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return i;
			}
		}
		throw new AssertionError("content not found");
	}
}
