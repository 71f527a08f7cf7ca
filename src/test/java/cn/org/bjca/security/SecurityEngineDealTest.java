/*
 * Tests the public SecurityEngineDeal API through getInstance on the native-engine, key store and
 * token apps, plus a hardware-device app in two tests. SecurityUtil, used without any app,
 * cross-checks the engines' signatures, envelopes and CRLs. The root path is global: BeforeClass
 * sets it once and fetches the three cached instances, the trust-reload test points it at a copy
 * and restores it in finally, and sample reads any file under the root as Base64.
 */
package cn.org.bjca.security;

import static org.junit.Assert.*;
import static java.nio.file.StandardCopyOption.COPY_ATTRIBUTES;
import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.bouncycastle.tsp.TimeStampRequest;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.org.bjca.exception.AlgorithmNotFoundException;
import cn.org.bjca.exception.AppNotfoundException;
import cn.org.bjca.exception.DecryptDataException;
import cn.org.bjca.utils.P7Thread;

/**
 * The jobs of the public API through getInstance, spread over the JNI engine (type 3), the Java
 * engine on a JKS (type 4) and the Java engine on a PKCS#11 token (type 5).
 */
public class SecurityEngineDealTest {

	static final String ROOT = System.getProperty("bjca.root");

	static SecurityEngineDeal jni;

	static SecurityEngineDeal jks;

	static SecurityEngineDeal p11;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void engines() throws Exception {
		SecurityEngineDeal.setRootPath(ROOT);
		jni = SecurityEngineDeal.getInstance("BJCASecXV2Default");
		jks = SecurityEngineDeal.getInstance("SecXJavaDefault");
		p11 = SecurityEngineDeal.getInstance("SecXV3Default");
	}

	/**
	 * Base64 of a sample file's bytes, the form in which the API takes and returns certificates.
	 */
	public static String sample(String path) throws Exception {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(ROOT, path).toPath()));
	}

	/**
	 * A fresh temporary file holding the text in the platform charset; the TemporaryFolder rule
	 * deletes it after the test.
	 */
	private File file(String content) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), content.getBytes());
		return f;
	}

	@Test
	public void serverCertificatesOfASeparateKeyPairContainer() throws Exception {
		assertEquals(sample("Cert/SoftCert/SoftCert-Signature.der"), jni.getServerCertificate());
		assertEquals(sample("Cert/SoftCert/SoftCert-Signature.der"), jni.getServerCertificate(1));
		assertEquals(sample("Cert/SoftCert/SoftCert-Encipherment.der"), jni.getServerCertificate(2));
		// getInstance caches per app, so asking again returns the same object.
		assertSame(jni, SecurityEngineDeal.getInstance("BJCASecXV2Default"));
	}

	@Test
	public void randomAndHashAndBase64() throws Exception {
		byte[] random = jni.base64Decode(jni.genRandom(16));
		assertEquals(16, random.length);
		// Two 16-byte values differing is the only randomness check; hash_string must equal Base64
		// of the SHA-1 of the text.
		assertNotEquals(jni.genRandom(16), jni.genRandom(16));
		assertEquals(jni.base64Encode(MessageDigest.getInstance("SHA-1").digest("abc".getBytes())),
				jni.hash_string("abc"));
	}

	@Test
	public void certificateInfoAndValidation() throws Exception {
		String user = sample("sample/user-valid.der");
		assertEquals("CN=Valid User,O=BJCA Sample,C=CN", jks.getCertInfo(user, 7));
		assertEquals("U1001", jks.getCertInfoByOid(user, "1.2.86.11.7.1"));
		assertEquals("AwIFoA==", jks.getCertInfoByOid(user, "2.5.29.15"));
		assertEquals(1, jks.validateCert(user));
		// The valid user gives 1 and the prohibited sample user -4, distinct from the -1 an
		// untrusted issuer gets below.
		assertEquals(-4, jks.validateCert(sample("sample/user-prohibited.der")));
	}

	@Test
	public void p7ThreadReloadsAChangedTrustFile() throws Exception {
		// A P7Thread never stops and watches the root set when it starts. The copy of the trust files
		// that this one watches stays, holding the sample's files and times again at the end, so that
		// it and getInstance's P7Thread (on the sample root) agree and stop reloading the engines.
		File dir = new File(ROOT + "-p7copy", "Trust/p7b");
		// mkdirs tolerates a copy left from an earlier run, REPLACE_EXISTING overwrites its files,
		// and COPY_ATTRIBUTES keeps their modification times equal to the sample's.
		dir.mkdirs();
		for (File f : new File(ROOT, "Trust/p7b").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath(), REPLACE_EXISTING, COPY_ATTRIBUTES);
		}
		File trust = new File(dir, "SecXV3Default");
		String other = sample("sample/user-otherca.der");
		// Before the reload a certificate from the other CA is untrusted and gives -1.
		assertEquals(-1, p11.validateCert(other));
		SecurityEngineDeal.setRootPath(ROOT + "-p7copy");
		try {
			P7Thread thread = new P7Thread();
			thread.setDaemon(true);
			// setRootPath runs first so the new thread watches the copy; as a daemon it does not
			// keep the JVM alive.
			thread.start();
			// The new trust file is an envelope, sealed to the token's encipherment certificate,
			// of both CA bundles joined by ###.
			Files.write(trust.toPath(), SecurityUtil.getInstance().encodeP7EnvelopedData(p11.getServerCertificate(2),
					sample("sample/ca.p7b") + "###" + sample("sample/otherca.p7b")).getBytes());
			// Polls at most 100 times every 100 ms, about ten seconds, for the thread to notice
			// the change and reload.
			for (int i = 0; i < 100 && p11.validateCert(other) != 1; i++) {
				Thread.sleep(100);
			}
			assertEquals(1, p11.validateCert(other));
			// The original CA stays trusted after the reload.
			assertEquals(1, p11.validateCert(sample("sample/user-valid.der")));
		} finally {
			SecurityEngineDeal.setRootPath(ROOT);
			// Restores the sample trust file with its original times, then initP7Cert reloads the
			// token app's trust list from the sample root.
			Files.copy(new File(ROOT, "Trust/p7b/SecXV3Default").toPath(), trust.toPath(), REPLACE_EXISTING,
					COPY_ATTRIBUTES);
			p11.initP7Cert();
		}
	}

	@Test
	public void signAndVerifyDataOnTheToken() throws Exception {
		String signature = p11.signData("hello");
		assertTrue(p11.verifySignedData(p11.getServerCertificate(), "hello", signature));
		assertFalse(p11.verifySignedData(p11.getServerCertificate(), "hellO", signature));
		// SecurityUtil verifies with the certificate alone, without an app.
		assertTrue(SecurityUtil.getInstance().verifySignedData(p11.getServerCertificate(), "hello", signature));
	}

	@Test
	public void signAndVerifyFileThroughTheNativeLibrary() throws Exception {
		File f = file("file content");
		String signature = jni.signFile(f.getPath());
		assertTrue(jni.verifySignedFile(jni.getServerCertificate(), f.getPath(), signature));
		assertTrue(SecurityUtil.getInstance().verifySignedFile(jni.getServerCertificate(), f.getPath(), signature));
		Files.write(f.toPath(), "file content changed".getBytes());
		// The file is read again at verify time, so editing it after signing fails verification.
		assertFalse(jni.verifySignedFile(jni.getServerCertificate(), f.getPath(), signature));
	}

	@Test
	public void secretSharingThroughTheNativeLibrary() throws Exception {
		// 22 is the secret's byte length; 5 shares with threshold 3, and any 3 recover it.
		String[] shares = jni.secretSegment("secret of twenty bytes", 22, 3, 5).split(";");
		assertEquals(5, shares.length);
		assertEquals("secret of twenty bytes", jni.secretRecovery(shares[4] + ";" + shares[0] + ";" + shares[2]));
	}

	@Test
	public void symmetricDataAndFileEncryption() throws Exception {
		// The 24 ASCII key bytes in Base64, the form encryptData takes.
		String key = Base64.getEncoder().encodeToString("0123456789abcdefghijklmn".getBytes());
		assertEquals("plain text", jks.decryptData(key, jks.encryptData(key, "plain text")));
		String otherKey = Base64.getEncoder().encodeToString("nmlkjihgfedcba9876543210".getBytes());
		try {
			// Here a wrong key throws DecryptDataException, where CryptoUtil returns null.
			jks.decryptData(otherKey, jks.encryptData(key, "plain text"));
			fail("decrypted with another key");
		} catch (DecryptDataException expected) {
		}
		try {
			SecurityUtil.getInstance().decryptData(otherKey, jks.encryptData(key, "plain text"));
			fail("decrypted with another key");
		} catch (DecryptDataException expected) {
		}
		File src = file("file to encrypt");
		File enc = tmp.newFile();
		File dec = tmp.newFile();
		assertTrue(jks.encryptFile(key, src.getPath(), enc.getPath()));
		assertTrue(jks.decryptFile(key, enc.getPath(), dec.getPath()));
		assertEquals("file to encrypt", new String(Files.readAllBytes(dec.toPath())));
	}

	@Test
	public void pkcs1EncryptionToTheToken() throws Exception {
		// Encrypts to the encipherment certificate (index 2) and decrypts with the token's private
		// key.
		assertEquals("hello", p11.priKeyDecrypt(p11.pubKeyEncrypt(p11.getServerCertificate(2), "hello")));
	}

	@Test
	public void signAllAndTheTotalTimeStampRequest() throws Exception {
		String part = file("part one").getPath();
		for (SecurityEngineDeal engine : new SecurityEngineDeal[] { jni, jks }) {
			// Clears anything left by other tests, then adds the same two parts to both engines so
			// both signAll results cover identical content.
			engine.clearAllSignData();
			engine.addSignFile(part);
			engine.addSignString("part two");
		}
		String signature = jni.signAll();
		assertTrue(jni.verifySignAll(signature, jni.getServerCertificate()));
		// a signature of either engine verifies on the other
		assertTrue(jks.verifySignAll(signature, jni.getServerCertificate()));
		assertTrue(jni.verifySignAll(jks.signAll(), jks.getServerCertificate()));
		jks.clearAllSignData();
		// The total time stamp request carries the SHA-1 of the parts concatenated in the order
		// added, file first.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("part onepart two".getBytes()),
				new TimeStampRequest(jni.base64Decode(jni.getTotalTsReq())).getMessageImprintDigest());
		// A third part changes the total, so the earlier signature no longer verifies; clearing
		// afterwards leaves the shared instance empty.
		jni.addSignString("part three");
		assertFalse(jni.verifySignAll(signature, jni.getServerCertificate()));
		jni.clearAllSignData();
	}

	@Test
	public void pkcs7SignatureThroughTheNativeLibrary() throws Exception {
		String p7 = jni.signDataPkcs7("p7 content");
		assertTrue(jni.verifySignedDataPkcs7(p7));
		// Field 1 is the content, 2 the signer certificate, and field 3 must read the same through
		// SecurityUtil.
		assertEquals("p7 content", jni.getP7SignDataInfo(p7, 1));
		assertEquals(jni.getServerCertificate(), jni.getP7SignDataInfo(p7, 2));
		SecurityUtil util = SecurityUtil.getInstance();
		assertTrue(util.verifySignedDataPkcs7(p7));
		assertEquals(jni.getP7SignDataInfo(p7, 3), util.getP7SignDataInfo(p7, 3));
	}

	@Test
	public void hardwareDeviceThroughTheNativeLibrary() throws Exception {
		// This app's certificates are the HardCert pair; its PKCS#7 signature verifies through
		// SecurityUtil and its envelope round-trips.
		SecurityEngineDeal hard = SecurityEngineDeal.getInstance("SecXHardDefault");
		assertEquals(sample("Cert/HardCert/HardCert-Signature.der"), hard.getServerCertificate(1));
		assertEquals(sample("Cert/HardCert/HardCert-Encipherment.der"), hard.getServerCertificate(2));
		String p7 = hard.signDataPkcs7("on the device");
		assertTrue(SecurityUtil.getInstance().verifySignedDataPkcs7(p7));
		assertEquals(hard.getServerCertificate(1), hard.getP7SignDataInfo(p7, 2));
		assertEquals("sealed", hard.decodeP7EnvelopedData(hard.encodeP7EnvelopedData(hard.getServerCertificate(2),
				"sealed")));
	}

	@Test
	public void timeStampOnAHardwareDevice() throws Exception {
		SecurityEngineDeal hard = SecurityEngineDeal.getInstance("SecXHardDefault");
		String response = hard.createTimeStampResponse(hard.createTimeStampRequest("stamp me"));
		assertTrue(hard.verifyTimeStamp(response, "stamp me"));
		assertFalse(hard.verifyTimeStamp(response, "other"));
		// Field 2 of this app's time stamp is the HardCert signing certificate.
		assertEquals(sample("Cert/HardCert/HardCert-Signature.der"), hard.getTimeStampInfo(response, 2));
	}

	@Test
	public void envelopesOnTheKeyStoreAndTheToken() throws Exception {
		assertEquals("envelope", jks.decodeP7EnvelopedData(jks.encodeP7EnvelopedData(jks.getServerCertificate(2),
				"envelope")));
		// An envelope sealed by SecurityUtil, without an app, opens in the key store app.
		String fromUtil = SecurityUtil.getInstance().encodeP7EnvelopedData(jks.getServerCertificate(2), "from util");
		assertEquals("from util", jks.decodeP7EnvelopedData(fromUtil));
		assertEquals("signed envelope", p11.decodeP7SignAndEnvelopData(p11.encodeP7SignAndEnvelopData(
				p11.getServerCertificate(2), "signed envelope")));
	}

	@Test
	public void xmlSignatureOnTheToken() throws Exception {
		String signed = p11.signDataXML("<order><id>7</id></order>");
		assertTrue(p11.verifySignedDataXML(signed));
		assertTrue(SecurityUtil.getInstance().verifySignedDataXML(signed));
		assertEquals("<order><id>7</id></order>", p11.getXMLSignatureInfo(signed, 1));
		assertEquals(p11.getServerCertificate(), p11.getXMLSignatureInfo(signed, 2));
		assertNotNull(p11.getXMLSignatureInfo(signed, 3));
		// Changing the escaped id text inside the signed form must break verification.
		assertFalse(p11.verifySignedDataXML(signed.replace("&lt;id&gt;7", "&lt;id&gt;8")));
	}

	@Test
	public void timeStampOnTheToken() throws Exception {
		String response = p11.createTimeStampResponse(p11.createTimeStampRequest("stamped"));
		assertTrue(p11.verifyTimeStamp(response, "stamped"));
		assertFalse(p11.verifyTimeStamp(response, "other"));
		// Field 1 is a 14-character time and field 2 the token app's server certificate.
		assertEquals(14, p11.getTimeStampInfo(response, 1).length());
		assertEquals(p11.getServerCertificate(), p11.getTimeStampInfo(response, 2));
	}

	@Test
	public void unknownApplicationAndSignMethod() throws Exception {
		try {
			// Unknown app names raise AppNotfoundException; a rejected sign method leaves the
			// current one, SHA1withRSA, in place.
			SecurityEngineDeal.getInstance("NoSuchApp");
			fail();
		} catch (AppNotfoundException expected) {
		}
		try {
			jks.setSignMethod("MD5withRSA");
			fail();
		} catch (AlgorithmNotFoundException expected) {
		}
		assertEquals("SHA1withRSA", jks.getSignMethod());
	}

	@Test
	public void securityUtilChecksCertificatesAndCrls() throws Exception {
		SecurityUtil util = SecurityUtil.getInstance();
		byte[] crl = Files.readAllBytes(new File(ROOT, "Trust/crl/SampleCA.crl").toPath());
		byte[] p7b = Files.readAllBytes(new File(ROOT, "sample/ca.p7b").toPath());
		// With null as the second argument, the valid user certificate still gives a negative
		// result.
		assertTrue(util.checkCertValidity(Base64.getDecoder().decode(sample("sample/user-valid.der")), null) < 0);
		// Field 4 of the sample CRL reads 1, isCRLValid checks the CRL against the CA bundle, and
		// validateP7Cert gives 1 for that bundle.
		assertEquals("1", util.getCRLInfo(crl, 4));
		assertTrue(util.isCRLValid(crl, p7b));
		assertEquals(1, util.validateP7Cert(p7b));
	}
}
