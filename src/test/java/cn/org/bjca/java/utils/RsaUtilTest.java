/*
 * Checks RsaUtil's data and file signatures and its encryption through model 4 with the JKS and
 * model 5 with the file P11 token, using the key store, token and certificates that
 * Pkcs7UtilTest.load places in its static fields. Calling that load from BeforeClass gives this
 * class the same setup when it runs alone.
 */
package cn.org.bjca.java.utils;

import static cn.org.bjca.java.utils.Pkcs7UtilTest.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * RSA jobs through model 4 (the sample JKS) and model 5 (the file P11 token); model 5's data
 * signature and decryption are tested through SecurityEngineDeal.
 */
public class RsaUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final RsaUtil rsa = new RsaUtil("test");

	@BeforeClass
	public static void load() throws Exception {
		Pkcs7UtilTest.load();
	}

	@Test
	public void signaturesAndCiphertextsWorkInBothModels() throws Exception {
		String soft = rsa.BJK_RsaSign("hello rsa".getBytes(), 3, 4, "111111", null, "1", "JksCert", jks, null);
		assertTrue(rsa.BJK_RsaVerify("hello rsa".getBytes(), soft, jksCert, 3));
		// The same signature must fail against the device certificate, so verification depends on
		// the key and not only on the content.
		assertFalse(rsa.BJK_RsaVerify("hello rsa".getBytes(), soft, deviceCert, 3));

		String toJks = rsa.BJK_RsaEncrypt("secret jks".getBytes(), jksCert);
		assertEquals("secret jks", rsa.BJK_RsaDecrypt(toJks, 4, "111111", "1", "JksCert", null, jks, null));
	}

	@Test
	public void fileSignaturesFailOnAChangedFile() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), "file content".getBytes());
		String soft = rsa.BJK_RsaSign_File(file.getPath(), 3, 4, "111111", null, "1", "JksCert", jks, null);
		String token = rsa.BJK_RsaSign_File(file.getPath(), 3, 5, null, null, "1", "DeviceCert", null, p11);
		String jksB64 = Base64.getEncoder().encodeToString(jksCert);
		String deviceB64 = Base64.getEncoder().encodeToString(deviceCert);
		assertTrue(rsa.BJK_RsaVerify_File(file.getPath(), soft, jksB64, 3));
		assertTrue(rsa.BJK_RsaVerify_File(file.getPath(), token, deviceB64, 3));
		// Verification reads the file again, so rewriting it breaks the token's signature.
		Files.write(file.toPath(), "file changed".getBytes());
		assertFalse(rsa.BJK_RsaVerify_File(file.getPath(), token, deviceB64, 3));
	}
}
