/*
 * Runs the jni utils classes over a BjcaApiEngine built on the sample root: RSA sign, verify,
 * encrypt and decrypt, PKCS#7 signing and both envelope formats, hashing and secret sharing. Model
 * 3 reads the key from the SoftCert PFX bytes and PIN, while model 2 finds the DeviceCert key by
 * container name and gets null PFX bytes. The engine is an instance field, so JUnit gives every
 * test a fresh one, and each test builds its own util objects.
 */
package cn.org.bjca.jni.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import bjca.org.multi.util.LoggerUtil;
import bjcasafeapi.BjcaApiEngine;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.RsaSignException;
import cn.org.bjca.exception.SecretRecoveryException;

/** The jni utils over the engine stand-in: model 3 the SoftCert PFX, model 2 the DeviceCert container. */
public class JniUtilsTest {

	private static final String root = System.getProperty("bjca.root");
	private static final String PIN = "111111";
	private final BjcaApiEngine engine = new BjcaApiEngine(root);
	private final byte[] data = "待签名的数据 data".getBytes();

	/**
	 * Reads root/Cert/c/c+name, e.g. file("SoftCert", "-Signature.pfx") reads
	 * Cert/SoftCert/SoftCert-Signature.pfx.
	 */
	private static byte[] file(String c, String name) throws Exception {
		return Files.readAllBytes(Paths.get(root, "Cert", c, c + name));
	}

	@Test
	public void rsaSignVerifyInBothBranches() throws Exception {
		RsaUtil rsa = new RsaUtil("test");
		// Each row is model, container name and container index; only model 3 passes PFX bytes.
		String[][] branches = { { "3", "SoftCert", "2" }, { "2", "DeviceCert", "1" } };
		for (String[] b : branches) {
			byte[] pfx = b[0].equals("3") ? file(b[1], "-Signature.pfx") : null;
			byte[] cert = file(b[1], "-Signature.der");
			String sign = rsa.BJK_RsaSign(engine, data, 3, Integer.parseInt(b[0]), PIN, pfx, b[2], b[1]);
			assertTrue(rsa.BJK_RsaVerify(engine, data, sign, cert, 3));
			assertFalse(rsa.BJK_RsaVerify(engine, "altered".getBytes(), sign, cert, 3));
			// Checks the engine's Base64 signature independently with the platform's SHA1withRSA
			// against the same DER certificate.
			Signature jca = Signature.getInstance("SHA1withRSA");
			jca.initVerify(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert)));
			jca.update(data);
			assertTrue(jca.verify(Base64.getDecoder().decode(sign)));
		}
	}

	@Test(expected = RsaSignException.class)
	public void wrongPinIsRefused() throws Exception {
		// Model 3 signing with a wrong PIN must raise RsaSignException rather than return a
		// signature.
		new RsaUtil("test").BJK_RsaSign(engine, data, 3, 3, "000000", file("SoftCert", "-Signature.pfx"), "2", "SoftCert");
	}

	@Test
	public void rsaEncryptDecryptInBothBranches() throws Exception {
		RsaUtil rsa = new RsaUtil("test");
		String enc = rsa.BJK_RsaEncrypt(engine, "secret text".getBytes(), file("SoftCert", "-Encipherment.der"));
		assertEquals("secret text", rsa.BJK_RsaDecrypt(engine, enc, 3, PIN, "SoftCert", file("SoftCert", "-Encipherment.pfx")));
		enc = rsa.BJK_RsaEncrypt(engine, "device text".getBytes(), file("DeviceCert", "-Encipherment.der"));
		// Model 2 passes null for the PFX, as the key is found by container name.
		assertEquals("device text", rsa.BJK_RsaDecrypt(engine, enc, 2, PIN, "DeviceCert", null));
	}

	@Test
	public void containerDecryptionKeepsPlaintextOutOfDebugLog() throws Exception {
		// Debug logging for the util named JniUtilsTest goes to root/logs/JniUtilsTest_debug.log,
		// read back below.
		LoggerUtil.setLogPath(root + "/logs/");
		LoggerUtil.setDebug("JniUtilsTest", "true");
		RsaUtil rsa = new RsaUtil("JniUtilsTest");
		String enc = rsa.BJK_RsaEncrypt(engine, "device secret".getBytes(), file("DeviceCert", "-Encipherment.der"));
		assertEquals("device secret", rsa.BJK_RsaDecrypt(engine, enc, 2, PIN, "DeviceCert", null));
		String log = new String(Files.readAllBytes(Paths.get(root, "logs", "JniUtilsTest_debug.log")));
		// The log must record the P11-mode path but never the decrypted text.
		assertTrue(log.contains("P11模式") && !log.contains("device secret"));
	}

	@Test
	public void pkcs7SignVerifyAndInfo() throws Exception {
		Pkcs7Util p7 = new Pkcs7Util("test");
		byte[] cert = file("SoftCert", "-Signature.der");
		String signed = p7.BJE_Pkcs7Sign(engine, data, data.length, 3, 3, PIN, file("SoftCert", "-Signature.pfx"), cert, "2", "SoftCert");
		assertTrue(p7.BJE_Pkcs7Verify(engine, signed));
		ArrayList info = p7.BJE_getP7SignDataInfo(engine, signed);
		assertEquals(new String(data), info.get(0));
		assertEquals(Base64.getEncoder().encodeToString(cert), info.get(1));
		// The signature field decodes to 256 bytes, the size of a 2048-bit RSA signature.
		assertEquals(256, Base64.getDecoder().decode((String) info.get(2)).length);
	}

	@Test
	public void envelopesRoundTrip() throws Exception {
		Pkcs7Util p7 = new Pkcs7Util("test");
		String env = p7.BJE_Pkcs7EncodeEnvelope(engine, "enveloped text", file("SoftCert", "-Encipherment.der"), 102);
		assertEquals("enveloped text", p7.BJE_Pkcs7DecodeEnvelope(engine, env, 3, PIN, file("SoftCert", "-Encipherment.pfx"), "SoftCert"));
		// The Ex calls use their own envelope format, here sealed to DeviceCert and opened through
		// model 2.
		String ex = p7.BJE_Pkcs7EncodeEnvelopeEx(engine, "custom envelope", file("DeviceCert", "-Encipherment.der"));
		assertEquals("custom envelope", p7.BJE_Pkcs7DecodeEnvelopeEx(engine, ex, 2, PIN, "DeviceCert", null));
		// Signed by SoftCert in model 3 and sealed for DeviceCert, so the receiving side opens it
		// with model 2.
		String both = p7.BJE_Pkcs7EncodeSignAndEnvelope(engine, "signed and enveloped", file("DeviceCert", "-Encipherment.der"), 3, PIN,
				file("SoftCert", "-Signature.pfx"), file("SoftCert", "-Signature.der"), "2", "SoftCert");
		assertEquals("signed and enveloped", p7.BJE_Pkcs7DecodeSignAndEnvelope(engine, both, 2, PIN, "DeviceCert", null));
	}

	@Test
	public void customEnvelopeOfSmallKeyOpens() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(512); // its encrypted key is 64 bytes: a two-digit length field
		KeyPair kp = gen.generateKeyPair();
		X500Name name = new X500Name("CN=small key");
		// Self-signed certificate valid for one day (86400000 ms) from now, over the 512-bit key.
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		// A PKCS#12 store written to bytes under the same PIN gives model 3 the PFX it needs.
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(null, null);
		store.setKeyEntry("key", kp.getPrivate(), PIN.toCharArray(), new Certificate[] { cert });
		ByteArrayOutputStream pfx = new ByteArrayOutputStream();
		store.store(pfx, PIN.toCharArray());
		Pkcs7Util p7 = new Pkcs7Util("test");
		String ex = p7.BJE_Pkcs7EncodeEnvelopeEx(engine, "small key envelope", cert.getEncoded());
		// Null container name, as model 3 reads the key from the PFX.
		assertEquals("small key envelope", p7.BJE_Pkcs7DecodeEnvelopeEx(engine, ex, 3, PIN, null, pfx.toByteArray()));
	}

	@Test
	public void sm3FileHashEqualsOneShotAndFreesItsObject() throws Exception {
		byte[] content = new byte[2500];
		java.util.Arrays.fill(content, (byte) 'a');
		File f = File.createTempFile("sm3", ".dat");
		f.deleteOnExit();
		Files.write(f.toPath(), content);
		HashUtil hash = new HashUtil("test");
		// 2500 bytes of 'a' hashed in one call and from a file must give the same digest for hash
		// type 0x0400.
		assertArrayEquals(hash.BJS_HashBytes(engine, 0x0400, content, content.length), hash.BJS_HashFile(engine, 0x0400, f.getPath()));
		long[] next = new long[1];
		// The handle just before a newly created one is taken as the file hash's, and a non-zero
		// result from destroying it again means BJS_HashFile already freed it.
		engine.BCA_CreateHashObj(next, 3);
		assertNotEquals("the file hash's object is destroyed", 0, engine.BCA_DestroyHashObj(next[0] - 1));
	}

	@Test
	public void streamingHashEqualsOneShot() throws Exception {
		HashUtil hash = new HashUtil("test");
		try {
			// An update before any init must throw HashException.
			hash.BJS_HashUpdate(engine, data, data.length);
			fail("update before init");
		} catch (HashException expected) {
		}
		// Init with 0x0401 and two updates split at byte 5 must equal a one-shot hash with type 3.
		hash.BJS_HashInit(engine, 0x0401);
		hash.BJS_HashUpdate(engine, data, 5);
		hash.BJS_HashUpdate(engine, java.util.Arrays.copyOfRange(data, 5, data.length), data.length - 5);
		assertArrayEquals(hash.BJS_HashBytes(engine, 3, data, data.length), hash.BJS_HashFinal(engine));
	}

	@Test
	public void secretNeedsThresholdShares() throws Exception {
		SecretUtil secret = new SecretUtil("test");
		// Here the order is count 5, length 16 (the secret's byte count) and threshold 3, so three
		// shares recover it and two throw.
		String[] shares = secret.BJ_SecertSegment(engine, "0123456789abcdef", 5, 16, 3).split(";");
		assertEquals(5, shares.length);
		assertEquals("0123456789abcdef", secret.BJ_SecertRecovery(engine, shares[4] + ";" + shares[0] + ";" + shares[2]));
		try {
			secret.BJ_SecertRecovery(engine, shares[0] + ";" + shares[1]);
			fail("recovered from two of three shares");
		} catch (SecretRecoveryException expected) {
		}
	}
}
