/*
 * Sends the key operations of the engine to the native library through one BjcaApiEngine built at
 * construction, while settings and key material come from inherited getters such as getIinitmodel,
 * getPassword, getSignPfx, getEncryptPfx and getContainer. Each method creates a fresh helper
 * (RsaUtil, Pkcs7Util, SecretUtil or Base64Util) and usually decodes base64 certificates to DER
 * before handing them down. Where a helper throws a type the method does not declare, it is
 * rethrown as the declared type with only the message kept. Signing operations use the sign PFX
 * and certificate; decrypting ones use the encryption PFX.
 */
package cn.org.bjca.jni.security;

import bjcasafeapi.BjcaApiEngine;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.Pkcs7DecodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7EncodeException;
import cn.org.bjca.exception.Pkcs7SignException;
import cn.org.bjca.exception.Pkcs7VerifySignException;
import cn.org.bjca.exception.RsaDecryptException;
import cn.org.bjca.exception.RsaEncryptException;
import cn.org.bjca.exception.RsaSignException;
import cn.org.bjca.exception.RsaVerifySignException;
import cn.org.bjca.exception.SecretRecoveryException;
import cn.org.bjca.exception.SecretSegmentException;
import cn.org.bjca.jni.utils.Pkcs7Util;
import cn.org.bjca.jni.utils.RsaUtil;
import cn.org.bjca.jni.utils.SecretUtil;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.GetPathUtil;

import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * JNI 引擎：配置、证书、信任列表、CRL、证书验证、XML 签名和时间戳沿用 java 引擎，
 * 密钥运算（RSA、PKCS7、秘密共享）经底层库 BjcaApiEngine 完成
 */
public class SecurityEngine extends cn.org.bjca.java.security.SecurityEngine {

	/**
	 * Native engine shared by all calls on this instance; created once in the constructor and
	 * exposed through getApiEngine so SecurityEngineDeal_jni can reach it.
	 */
	private BjcaApiEngine m_apiEngine;

	public SecurityEngine(String appName) {
		super(appName);
		m_apiEngine = new BjcaApiEngine(GetPathUtil.getBJCAROOT_Path());
	}

	public BjcaApiEngine getApiEngine() {
		return m_apiEngine;
	}

	public String signDataPkcs1(String Content, long signMethod) throws Base64Exception, HashException,
			RsaSignException {
		// The string is converted with the platform default charset; verifySignedDataPkcs1 uses
		// the same getBytes() call, so both sides see the same bytes on one platform.
		return new RsaUtil(applicationName).BJK_RsaSign(m_apiEngine, Content.getBytes(), signMethod,
				getIinitmodel(), getPassword(), getSignPfx(), getKeyType(), getContainer());
	}

	public boolean verifySignedDataPkcs1(String Content, String signature, String cert, long signMethod)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException {
		// The certificate arrives base64 encoded and is decoded to DER here, since RsaUtil takes
		// it as a byte array.
		byte[] certbuf = new Base64Util(applicationName).BJS_DecodeBase64(cert);
		return new RsaUtil(applicationName).BJK_RsaVerify(m_apiEngine, Content.getBytes(), signature, certbuf,
				signMethod);
	}

	public String signFile(String inFile, long signMethod) throws HashException, RsaSignException, Base64Exception {
		return new RsaUtil(applicationName).BJK_RsaSign_File(m_apiEngine, inFile, signMethod, getIinitmodel(),
				getPassword(), getSignPfx(), getKeyType(), getContainer());
	}

	public boolean verifySignedFile(String base64EncodeCert, String inFile, String signValue, long signMethod)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException {
		// Unlike verifySignedDataPkcs1, the certificate is handed to RsaUtil still in base64, and
		// inFile and signValue come before it in the argument list.
		return new RsaUtil(applicationName).BJK_RsaVerify_File(m_apiEngine, inFile, signValue, base64EncodeCert,
				signMethod);
	}

	/**
	 * @param m 秘密长度
	 * @param n 恢复所需的最少份额数
	 * @param k 份额总数
	 */
	public String secretSegment(String secert, int m, int n, int k) throws SecretSegmentException {
		// Arguments are forwarded in the order k, m, n, not the m, n, k order of this method's
		// parameters.
		return new SecretUtil(applicationName).BJ_SecertSegment(m_apiEngine, secert, k, m, n);
	}

	public String secretRecovery(String seg) throws SecretRecoveryException {
		return new SecretUtil(applicationName).BJ_SecertRecovery(m_apiEngine, seg);
	}

	public String pubKeyEncrypt(String base64EncodeCert, String inData) throws Base64Exception,
			GetCertInfoException, RsaEncryptException {
		byte[] certbuf = new Base64Util(applicationName).BJS_DecodeBase64(base64EncodeCert);
		return new RsaUtil(applicationName).BJK_RsaEncrypt(m_apiEngine, inData.getBytes(), certbuf);
	}

	public String priKeyDecrypt(String InData) throws Base64Exception, RsaDecryptException {
		// Decryption uses the encryption PFX, and RsaUtil takes the container before getEncryptPfx
		// here.
		return new RsaUtil(applicationName).BJK_RsaDecrypt(m_apiEngine, InData, getIinitmodel(), getPassword(),
				getContainer(), getEncryptPfx());
	}

	public String signAll(ArrayList fileList, ArrayList stringList, long signMethod) throws RsaSignException,
			Base64Exception, NoSuchAlgorithmException {
		// The digest from the inherited hashAll is what gets signed, so verifySignAll must rebuild
		// an identical digest from the same inputs.
		byte[] hashbuf = hashAll(fileList, stringList, signMethod);
		// 与 java 引擎相同: 对摘要值再做 SHA1withRSA 签名
		try {
			return new RsaUtil(applicationName).BJK_RsaSign(m_apiEngine, hashbuf, signMethod, getIinitmodel(),
					getPassword(), getSignPfx(), getKeyType(), getContainer());
		} catch (HashException e) {
			// BJK_RsaSign declares HashException, which this method does not, so it is rethrown as
			// RsaSignException carrying only the message.
			throw new RsaSignException(e.getMessage());
		}
	}

	public boolean verifySignAll(ArrayList fileList, ArrayList stringList, String base64EncodeCert,
			String signValue, long signMethod) throws Base64Exception, GetCertInfoException,
			RsaVerifySignException, NoSuchAlgorithmException {
		byte[] hashbuf = hashAll(fileList, stringList, signMethod);
		try {
			// A malformed base64 certificate propagates as Base64Exception, since only
			// HashException is caught here.
			return new RsaUtil(applicationName).BJK_RsaVerify(m_apiEngine, hashbuf, signValue,
					new Base64Util(applicationName).BJS_DecodeBase64(base64EncodeCert), signMethod);
		} catch (HashException e) {
			throw new RsaVerifySignException(e.getMessage());
		}
	}

	public String signDataPkcs7(String inData, long signMethod) throws Pkcs7SignException {
		byte[] conbuf = inData.getBytes();
		try {
			// The content length is passed separately from the buffer, and the signer certificate
			// bytes from getSignCertBytes travel with the key material.
			return new Pkcs7Util(applicationName).BJE_Pkcs7Sign(m_apiEngine, conbuf, conbuf.length, signMethod,
					getIinitmodel(), getPassword(), getSignPfx(), getSignCertBytes(), getKeyType(), getContainer());
		} catch (Pkcs7EncodeException e) {
			throw new Pkcs7SignException(e.getMessage());
		} catch (Base64Exception e) {
			throw new Pkcs7SignException(e.getMessage());
		}
	}

	public boolean verifySignedDataPkcs7(String pkcs7SignData) throws Pkcs7VerifySignException {
		try {
			// Base64Exception raised by Pkcs7Util is folded into Pkcs7VerifySignException.
			return new Pkcs7Util(applicationName).BJE_Pkcs7Verify(m_apiEngine, pkcs7SignData);
		} catch (Base64Exception e) {
			throw new Pkcs7VerifySignException(e.getMessage());
		}
	}

	public String getP7SignDataInfo(String pkcs7SignData, int type) throws Pkcs7DecodeException {
		ArrayList infoList;
		try {
			infoList = new Pkcs7Util(applicationName).BJE_getP7SignDataInfo(m_apiEngine, pkcs7SignData);
		} catch (Base64Exception e) {
			throw new Pkcs7DecodeException(e.getMessage());
		}
		// Type 1..3 maps to index type - 1, e.g. type 3 returns infoList.get(2); any other type
		// returns null, though the signed data has already been decoded by then.
		if (type >= 1 && type < 4) {
			return (String) infoList.get(type - 1);
		} else {
			return null;
		}
	}

	public String encodeP7EnvelopedData(String base64EncodeCert, String inData, long encryptMethod)
			throws Base64Exception, Pkcs7EncodeEnvelopeException {
		// A malformed base64 certificate fails here as Base64Exception before any envelope work.
		byte[] certbuf = new Base64Util(applicationName).BJS_DecodeBase64(base64EncodeCert);
		try {
			return new Pkcs7Util(applicationName).BJE_Pkcs7EncodeEnvelope(m_apiEngine, inData, certbuf,
					encryptMethod);
		} catch (Pkcs7EncodeException e) {
			// Pkcs7EncodeException is rethrown as the envelope-specific exception, keeping only
			// its message.
			throw new Pkcs7EncodeEnvelopeException(e.getMessage());
		}
	}

	/**
	 * initP7Cert 也经此解开信任文件
	 */
	public String decodeP7EnvelopedData(String inData) throws Pkcs7DecodeEnvelopeException {
		try {
			// Opening the envelope uses the encryption PFX; Pkcs7Util takes getEncryptPfx before
			// getContainer here, the reverse of decodeP7SignAndEnvelopeData.
			return new Pkcs7Util(applicationName).BJE_Pkcs7DecodeEnvelope(m_apiEngine, inData, getIinitmodel(),
					getPassword(), getEncryptPfx(), getContainer());
		} catch (Base64Exception e) {
			throw new Pkcs7DecodeEnvelopeException(e.getMessage());
		} catch (Pkcs7DecodeException e) {
			throw new Pkcs7DecodeEnvelopeException(e.getMessage());
		}
	}

	public String encodeP7SignAndEnvelopData(String base64EncodeCert, String inData) throws Base64Exception,
			Pkcs7EncodeException {
		byte[] certbuf = new Base64Util(applicationName).BJS_DecodeBase64(base64EncodeCert);
		// The recipient certificate is decoded to DER while the local sign PFX and certificate
		// supply the signature.
		return new Pkcs7Util(applicationName).BJE_Pkcs7EncodeSignAndEnvelope(m_apiEngine, inData, certbuf,
				getIinitmodel(), getPassword(), getSignPfx(), getSignCertBytes(), getKeyType(), getContainer());
	}

	public String decodeP7SignAndEnvelopeData(String inData) throws Pkcs7DecodeException {
		// Opening uses the encryption PFX, with the container placed before it in the argument
		// list.
		return new Pkcs7Util(applicationName).BJE_Pkcs7DecodeSignAndEnvelope(m_apiEngine, inData, getIinitmodel(),
				getPassword(), getContainer(), getEncryptPfx());
	}
}
