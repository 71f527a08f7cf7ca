/*
 * JUnit 3 tests that run round trips through a SecurityEngineDeal: public-key encryption, raw
 * signing, PKCS#7 signing, PKCS#7 envelopes, and signed envelopes. Before each test, setUp fetches
 * an engine by a named configuration. Each test uses the engine's own server certificate as the
 * recipient or verifier, so data goes out and comes back through one key pair. Some tests assert
 * the result, while others only print it.
 */
package test.junit;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.Pkcs7DecodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7EncodeException;
import cn.org.bjca.exception.Pkcs7SignException;
import cn.org.bjca.exception.Pkcs7VerifySignException;
import cn.org.bjca.exception.RsaDecryptException;
import cn.org.bjca.exception.RsaEncryptException;
import cn.org.bjca.security.SecurityEngineDeal;

import com.sansec.hsm.bjca.Japi;

import junit.framework.TestCase;

public class TestP11InterfaceByJava extends TestCase {

	/**
	 * Shared by all test methods and null until setUp assigns it.
	 */
	SecurityEngineDeal secEngineDeal = null;

	protected void setUp() throws Exception {

		// JUnit 3 calls setUp before every test method, so the engine is fetched again for each
		// test.
		secEngineDeal = SecurityEngineDeal.getInstance("SecXV3Default");
	}

	protected void tearDown() throws Exception {
	}

	/**
	 * This test only prints the certificate, so it passes unless an exception is thrown.
	 */
	public void testGetServerCertificate() throws Base64Exception {
		String cert = secEngineDeal.getServerCertificate();
		System.out.println("当前应用的服务器的签名证书为: " + cert);
	}

	public void testKeyPairEncrypt() throws Base64Exception,
			GetCertInfoException, RsaEncryptException, RsaDecryptException {
		// The data is encrypted with the public key from the server certificate and decrypted with
		// the engine's private key; the test prints the plaintext but never compares it with
		// "hello".
		String pubKeyEn = secEngineDeal.pubKeyEncrypt(secEngineDeal
				.getServerCertificate(), "hello");
		System.out.println(pubKeyEn);
		String outPrivate = secEngineDeal.priKeyDecrypt(pubKeyEn);
		System.out.println(outPrivate);
	}

	public void testSignAndVerfyData() throws Exception {

		String signValue = secEngineDeal.signData("hello");
		System.out.println("签名值== ");
		System.out.println(signValue);
		// The engine returns Base64 strings, but Japi takes raw bytes, so the certificate and the
		// signature are both decoded first.
		byte[] certByte = secEngineDeal.base64Decode(secEngineDeal
				.getServerCertificate());
		byte[] signValueByte = secEngineDeal.base64Decode(signValue);

		// verify the engine's signature independently through the HSM API
		Japi j = new Japi();
		// getBytes uses the platform default charset, which gives the same bytes for plain ASCII
		// text such as "hello" under common charsets.
		boolean isSuccess0 = j.verifySignByRsaSha1("hello".getBytes(),
				signValueByte, certByte);

		if (isSuccess0) {
			System.out.println("验证签名成功！！");
		} else {
			System.out.println("验证签名失败！！");
		}

		assertTrue(isSuccess0);

	}

	public void testP7SignAndVerify() throws Pkcs7SignException,
			Pkcs7EncodeException, Base64Exception, Pkcs7VerifySignException {
		String outP7SignedValue = secEngineDeal.signDataPkcs7("hello");

		// Unlike the raw signature test, the same engine that made the signature also checks it.
		boolean isSuccess = secEngineDeal.verifySignedDataPkcs7(outP7SignedValue);
		if (isSuccess)
			System.out.println("验证P7签名成功！！");
		else
			System.out.println("验证P7签名失败！！");
		assertTrue(isSuccess);
	}

	public void testP7EnvelopMethod() throws Base64Exception,
			Pkcs7EncodeEnvelopeException, Pkcs7EncodeException,
			Pkcs7DecodeEnvelopeException, Pkcs7DecodeException {

		String p7EnData = secEngineDeal.encodeP7EnvelopedData(secEngineDeal
				.getServerCertificate(), "你好！");

		String outP7DecData = secEngineDeal.decodeP7EnvelopedData(p7EnData);
		if ("你好！".equals(outP7DecData))
			System.out.println("P7加密信封，解密成功！");
		else
			System.out.println("P7加密信封，解密失败！");
		// The plaintext is non-ASCII, so this comparison also checks that the characters survive
		// the round trip.
		assertTrue("你好！".equals(outP7DecData));
	}

	public void testP7SignAndEnvelopMethod() throws Base64Exception,
			Pkcs7EncodeEnvelopeException, Pkcs7EncodeException,
			Pkcs7DecodeEnvelopeException, Pkcs7DecodeException {

		// The engine can open this envelope with its own private key only because its own
		// certificate is the recipient.
		String p7SignAndEnvelopData = secEngineDeal
				.encodeP7SignAndEnvelopData(secEngineDeal
						.getServerCertificate(), "你好！");

		String outP7SignAndEnvelopData = secEngineDeal
				.decodeP7SignAndEnvelopData(p7SignAndEnvelopData);
		if ("你好！".equals(outP7SignAndEnvelopData))
			System.out.println("P7签名加密信封，解密成功！");
		else
			System.out.println("P7签名加密信封，解密失败！");
		assertTrue("你好！".equals(outP7SignAndEnvelopData));
	}

}
