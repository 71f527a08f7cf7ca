/*
 * Drives the old SecurityEngineDeal API through getInstance with two application names and keeps
 * one engine of each kind: the JNI one holds the SoftCert container and the Java one the JksCert
 * container. Outputs are checked against each other, against SecurityEngineDealTest.sample and by
 * opening them directly with the JDK and Bouncy Castle. applicationName is a static field that
 * getInstance reads, so the engines are built in sequence, and the name is then reset. Tests that
 * swap shared state, such as the root path or an XmlConfig certificate entry, put it back in a
 * finally block so later tests see the sample root.
 */
package com.fenvavia.security;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.util.encoders.Hex;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.org.bjca.config.XmlConfig;

import com.fenvavia.security.exception.VerifyException;

import static cn.org.bjca.security.SecurityEngineDealTest.sample;

/**
 * The old API through getInstance: OldSecXV2 (type 3, old JNI engine) and OldSecXJava (type 4, old
 * Java engine).
 */
public class OldSecurityEngineDealTest {

	static final String ROOT = System.getProperty("bjca.root");

	/**
	 * Static, so the BeforeClass method builds each engine once for every test in the class.
	 */
	static SecurityEngineDeal jni;

	static SecurityEngineDeal java;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void engines() throws Exception {
		// The root path is set before either engine is built.
		cn.org.bjca.security.SecurityEngineDeal.setRootPath(ROOT);
		SecurityEngineDeal.applicationName = "OldSecXV2";
		jni = SecurityEngineDeal.getInstance();
		SecurityEngineDeal.applicationName = "OldSecXJava";
		java = SecurityEngineDeal.getInstance();
		// Restored so that other callers of getInstance get the default application again.
		SecurityEngineDeal.applicationName = "BJCASecXV2Default";
	}

	@Test
	public void certificatesRandomAndEncoding() throws Exception {
		assertTrue(jni instanceof SecurityEngineDeal_oldJni);
		assertTrue(java instanceof SecurityEngineDeal_oldJava);
		assertEquals(sample("Cert/SoftCert/SoftCert-Encipherment.der"), jni.GetServerCertificate());
		assertEquals(sample("Cert/SoftCert/SoftCert-Signature.der"), jni.GetSignCertificate());
		// GetSignCertificate is expected to equal the Base64 of GetSignCertificateBytes.
		assertEquals(jni.GetSignCertificate(), jni.EncodedData_EncodeBase64(jni.GetSignCertificateBytes()));
		assertEquals(16, jni.GetRandomBytes(16).length);
		assertEquals(java.HashData(3, "abc".getBytes()), jni.HashData(3, "abc".getBytes()));
		// The expected value for algorithm 0x0400 is the fixed 32-byte value written in hex,
		// re-encoded as Base64, the form that HashData returns.
		assertEquals(Base64.getEncoder().encodeToString(Hex.decode(
				"66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0")), jni.HashData(0x0400, "abc".getBytes()));
	}

	@Test
	public void symmetricWithTheEngineKeyAndAGivenKey() throws Exception {
		String iv = "0102030405060708";
		// The ciphertext comes back as hex; GetPlainInPut takes the same bytes as Base64 with the
		// same iv.
		String hex = java.SymmEncrypt_Encrypt(iv, "engine key".getBytes());
		assertEquals("engine key", new String(java.SymmEncrypt_Decrypt(iv, hex)));
		assertEquals("engine key", java.GetPlainInPut(Base64.getEncoder().encodeToString(Hex.decode(hex)), iv));
		assertTrue(java.SymmEncrypt_SetAlg("DES"));
		// After SetAlg("DES"), the overload taking 100 and raw bytes must open what
		// SymmEncrypt_Encrypt makes; an unsupported name gives false.
		assertEquals("des", new String(java.SymmEncrypt_Decrypt(100, iv, Hex.decode(
				java.SymmEncrypt_Encrypt(iv, "des".getBytes())))));
		assertFalse(java.SymmEncrypt_SetAlg("RC4"));

		// The key is 24 ASCII bytes, Base64-encoded; each file call is given the length of its own
		// input file.
		String key = Base64.getEncoder().encodeToString("0123456789abcdefghijklmn".getBytes());
		File src = tmp.newFile();
		Files.write(src.toPath(), "old file".getBytes());
		File enc = tmp.newFile();
		File dec = tmp.newFile();
		assertTrue(jni.SymmEncrypt_File(src.getPath(), enc.getPath(), key, src.length()));
		assertTrue(jni.SymmDecrypt_File(enc.getPath(), dec.getPath(), key, enc.length()));
		assertEquals("old file", new String(Files.readAllBytes(dec.toPath())));
	}

	@Test
	public void encryptedAndEnvelopedData() throws Exception {
		assertEquals("rsa", java.EncryptedData_Decrypt(java.EncryptedData_Encrypt(java.GetServerCertificate(), "rsa")));
		// Each engine must open what it made itself; the cross-engine cases follow.
		assertEquals("p7", jni.EnvelopedData_Decrypt(jni.EnvelopedData_Encrypt(jni.GetServerCertificate(), "p7")));
		// EnvelopedDataEx made by one old engine is opened by the other
		assertEquals("to jni", jni.EnvelopedDataEx_Decrypt(java.EnvelopedDataEx_Encrypt(jni.GetServerCertificate(),
				"to jni")));
		assertEquals("to java", java.EnvelopedDataEx_Decrypt(jni.EnvelopedDataEx_Encrypt(java.GetServerCertificate(),
				"to java")));
	}

	@Test
	public void binaryInputIsKeptAsBytes() throws Exception {
		byte[] bin = new byte[64];
		// A fixed seed makes every run use the same 64 bytes.
		new Random(13).nextBytes(bin);
		bin[0] = (byte) 0xff; // never in UTF-8
		Base64.Decoder b64 = Base64.getMimeDecoder();
		for (SecurityEngineDeal e : new SecurityEngineDeal[] { java, jni }) {
			// Each engine's server certificate comes from its own container, so its matching
			// PKCS#8 key file is read for the direct checks.
			String c = e == java ? "JksCert" : "SoftCert";
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(
					new File(ROOT, "Cert/" + c + "/" + c + "-Encipherment.key").toPath())));
			// The Cipher is used more than once; after doFinal it goes back to its initialised
			// state, so no second init is needed.
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, key);
			// The MIME decoder accepts line breaks in the Base64 output.
			assertArrayEquals(bin, rsa.doFinal(b64.decode(e.EncryptedData_Encrypt(e.GetServerCertificate(), bin))));
			RecipientInformation recipient = new CMSEnvelopedData(b64.decode(e.EnvelopedData_Encrypt(
					e.GetServerCertificate(), bin))).getRecipientInfos().iterator().next();
			assertArrayEquals(bin, recipient.getContent(new JceKeyTransEnvelopedRecipient(key)));
			// EnvelopedDataEx: 4 bytes of ASCII key length, the RSA-encrypted DES key, DES-CBC data (iv "11111111")
			byte[] ex = b64.decode(e.EnvelopedDataEx_Encrypt(e.GetServerCertificate(), bin));
			// The first four characters, trimmed, give n: for "0256", n is 256, the RSA block is
			// bytes 4 to 259, and the DES data starts at byte 260.
			int n = Integer.parseInt(new String(ex, 0, 4).trim());
			Cipher des = Cipher.getInstance("DES/CBC/PKCS5Padding");
			des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(rsa.doFinal(ex, 4, n), "DES"),
					new IvParameterSpec("11111111".getBytes()));
			assertArrayEquals(bin, des.doFinal(ex, 4 + n, ex.length - 4 - n));
			// The time-stamp request for algorithm 3 must carry the SHA-1 of the data as its
			// message imprint.
			assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(bin),
					new TimeStampRequest(b64.decode(e.TimeStamp_Request(bin, 3))).getMessageImprintDigest());
		}
	}

	@Test
	public void signatures() throws Exception {
		String p7 = jni.SignedDataByP7_Sign("p7 data");
		// Verification returns the signer certificate; changed data must throw VerifyException
		// instead of returning.
		assertEquals(jni.GetSignCertificate(), jni.SignedDataByP7_Verify(p7, "p7 data"));
		try {
			jni.SignedDataByP7_Verify(p7, "other data");
			fail();
		} catch (VerifyException expected) {
		}

		String signature = java.SignedData_Sign("data");
		// A bad signature is expected to throw VerifyException, not to return false.
		assertTrue(java.SignedData_Verify(signature, "data", java.GetSignCertificate()));
		try {
			java.SignedData_Verify(signature, "dat", java.GetSignCertificate());
			fail();
		} catch (VerifyException expected) {
		}

		File data = tmp.newFile();
		Files.write(data.toPath(), "signed file".getBytes());
		File signFile = tmp.newFile();
		// The signature string is saved to a file so that verification works from two paths.
		Files.write(signFile.toPath(), java.SignedFile_Sign(data.getPath()).getBytes());
		assertTrue(java.SignedFile_Verify(data.getPath(), signFile.getPath(), java.GetSignCertificate()));
	}

	@Test
	public void certificateChecks() throws Exception {
		String user = sample("sample/user-valid.der");
		assertTrue(java.Certificate_IsValid(user));
		try {
			java.Certificate_IsValid(sample("sample/user-otherca.der"));
			fail();
		} catch (VerifyException expected) {
		}
		// The result depends on the CA id passed: "1" gives 1 and "2" gives -1; an unknown id
		// gives no OID.
		assertEquals(1, java.Certificate_CheckValidaty(user, "1"));
		assertEquals(-1, java.Certificate_CheckValidaty(user, "2"));
		assertEquals("1.2.86.11.7.1", java.Certificate_GetUniqIdOidByCAId("1"));
		assertNull(java.Certificate_GetUniqIdOidByCAId("99"));
		assertEquals("U1001", java.Certificate_GetExtInfo(user, "1.2.86.11.7.1"));
	}

	@Test
	public void timeStampXmlAndSecretSharing() throws Exception {
		String response = java.TimeStamp_Response(java.TimeStamp_Request("stamped".getBytes(), 3));
		// The verify result must equal item 1 of TimeStamp_GetInfo for the same response.
		assertEquals(java.TimeStamp_GetInfo(response, 1), java.TimeStamp_Verify(response, "stamped"));

		String signed = jni.SignedDataXML_Sign("<a>old</a>");
		assertTrue(jni.SignedDataXML_Verify(signed));
		assertEquals("<a>old</a>", jni.getXMLSignatureInfo(signed, 1));

		// At least four shares must come back; two of them, the second and the fourth, are
		// expected to recover the secret.
		String[] shares = jni.SecertSegment("old api secret", 5, 2, 14).split(";");
		assertEquals("old api secret", jni.SecertRecovery(shares[1] + ";" + shares[3]));
	}

	@Test
	public void changePinOnACopyOfTheRoot() throws Exception {
		// The SoftCert files are copied into a temporary root so that ChangePin rewrites the
		// copies, not the sample files.
		File dir = tmp.newFolder("Cert", "SoftCert");
		for (File f : new File(ROOT, "Cert/SoftCert").listFiles()) {
			Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
		}
		// The finally block restores the sample root even when ChangePin throws, so the other
		// tests are not left on the temporary root.
		cn.org.bjca.security.SecurityEngineDeal.setRootPath(tmp.getRoot().getPath());
		try {
			assertTrue(jni.ChangePin("111111", "222222"));
		} finally {
			cn.org.bjca.security.SecurityEngineDeal.setRootPath(ROOT);
		}
		for (String use : new String[] { "Signature", "Encipherment" }) {
			File pfx = new File(dir, "SoftCert-" + use + ".pfx");
			// Both PFX files must open with the new pin and no longer with the old one.
			assertTrue(opens(pfx, "222222"));
			assertFalse(opens(pfx, "111111"));
		}
	}

	private static boolean opens(File pfx, String pin) throws Exception {
		// A wrong pin makes load throw an IOException, which is reported as false; the key is read
		// under the alias "SoftCert".
		try (InputStream in = new FileInputStream(pfx)) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, pin.toCharArray());
			return store.getKey("SoftCert", pin.toCharArray()) != null;
		} catch (IOException wrongPin) {
			return false;
		}
	}

	@Test
	public void setContainerAndChangePin() throws Exception {
		// An unknown container and a container that belongs to the other engine type are both
		// refused.
		assertFalse(java.SetContainer("NoSuchContainer"));
		// SoftCert (type 3) is the old JNI engine's, JksCert (type 4) the old Java engine's
		assertFalse(java.SetContainer("SoftCert"));
		assertFalse(jni.SetContainer("JksCert"));
		// The entry in the shared XmlConfig map is replaced by a changed clone and put back in
		// finally, so other tests still see the original.
		Properties jks = (Properties) XmlConfig.getListCerts().get("JksCert");
		Properties onToken = (Properties) jks.clone();
		onToken.setProperty("devicename", "SoftToken"); // type 5 would load JksCert, yet getInstance gives it to JNI
		XmlConfig.getListCerts().put("JksCert", onToken);
		try {
			assertFalse(java.SetContainer("JksCert"));
		} finally {
			XmlConfig.getListCerts().put("JksCert", jks);
		}
		// DeviceCert's key cannot open OldSecXV2's trust file: initialApp fails, SoftCert stays in use
		assertFalse(jni.SetContainer("DeviceCert"));
		// The failed switch must leave the JNI engine working on SoftCert.
		assertEquals(sample("Cert/SoftCert/SoftCert-Encipherment.der"), jni.GetServerCertificate());
		assertTrue(jni.Certificate_IsValid(sample("sample/user-valid.der")));
		assertTrue(java.SetContainer("JksCert"));
		assertEquals(sample("Cert/JksCert/JksCert-Encipherment.der"), java.GetServerCertificate());
		// A wrong old pin gives false on both engines, not an exception.
		assertFalse(java.ChangePin("wrong", "222222"));
		assertFalse(jni.ChangePin("wrong", "222222"));
	}
}
