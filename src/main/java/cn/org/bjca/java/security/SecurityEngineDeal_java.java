/*
 * Adapts one application's calls to a SecurityEngine. The constructor throws InitException unless
 * initialApp succeeds, so every instance holds an initialised engine. The chosen sign and encrypt
 * methods are kept as numeric ids, translated from names through two pairs of parallel tables. The
 * current id is passed into each engine call that takes one, so setSignMethod or setEncryptMethod
 * affects every later call. Paths and strings queued with addSignFile and addSignString stay in
 * two lists until clearAllSignData, and signAll, verifySignAll and getTotalTsReq all read those
 * same lists. Base64 and hashing go to fresh utility objects instead of the engine.
 */
package cn.org.bjca.java.security;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.exception.AlgorithmNotFoundException;
import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.DecryptDataException;
import cn.org.bjca.exception.EncryptDataException;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.GetXMLSignInfoException;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.InitException;
import cn.org.bjca.exception.Pkcs7DecodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7EncodeException;
import cn.org.bjca.exception.Pkcs7SignException;
import cn.org.bjca.exception.Pkcs7VerifySignException;
import cn.org.bjca.exception.RandomNumberException;
import cn.org.bjca.exception.RsaDecryptException;
import cn.org.bjca.exception.RsaEncryptException;
import cn.org.bjca.exception.RsaSignException;
import cn.org.bjca.exception.RsaVerifySignException;
import cn.org.bjca.exception.SecretRecoveryException;
import cn.org.bjca.exception.SecretSegmentException;
import cn.org.bjca.exception.TsException;
import cn.org.bjca.exception.ValidateCertException;
import cn.org.bjca.exception.XmlSignException;
import cn.org.bjca.exception.XmlVerifySignException;
import cn.org.bjca.security.SecurityEngineDeal;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.HashUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.text.ParseException;
import java.util.ArrayList;

import org.jdom.JDOMException;

/**
 * 纯java实现的应用（设备类型4、5），各方法交给 SecurityEngine 完成
 */
public class SecurityEngineDeal_java extends SecurityEngineDeal {

	/**
	 * Parallel to SIGN_METHOD_IDS: the name at index i maps to the id at the same index, so the
	 * two arrays must keep equal length and order.
	 */
	private static final String[] SIGN_METHODS = { "SHA1withRSA" };

	private static final long[] SIGN_METHOD_IDS = { 3L };

	/**
	 * Parallel to ENCRYPT_METHOD_IDS by index. For example, "3DES" sits at index 1 and maps to
	 * 102.
	 */
	private static final String[] ENCRYPT_METHODS = { "DES", "3DES" };

	private static final long[] ENCRYPT_METHOD_IDS = { 100L, 102L };

	/**
	 * Set only in the constructor; getEngine returns this same object.
	 */
	protected SecurityEngine m_engine;

	private String m_appName;

	/**
	 * The default name and id must match one table entry: SHA1withRSA and 3 match index 0.
	 */
	private String m_signMethod = "SHA1withRSA";

	private long m_signMethodId = 3L;

	/**
	 * Defaults to 3DES with id 102, which matches index 1 of the encrypt tables.
	 */
	private String m_encryptMethod = "3DES";

	private long m_encryptMethodId = 102L;

	/**
	 * Queued file paths for the batch calls. They are kept across any number of signAll calls
	 * until clearAllSignData.
	 */
	private ArrayList m_fileList = new ArrayList();

	private ArrayList m_stringList = new ArrayList();

	/**
	 * Builds a new engine for the application, then runs the same initialisation as the
	 * two-argument constructor.
	 */
	public SecurityEngineDeal_java(String appName) throws InitException {
		this(appName, new SecurityEngine(appName));
	}

	/**
	 * 用给定的引擎初始化应用
	 */
	protected SecurityEngineDeal_java(String appName, SecurityEngine engine) throws InitException {
		m_appName = appName;
		m_engine = engine;
		boolean isSuccess = false;
		try {
			// Config read errors from initialApp are only logged here. They leave isSuccess false,
			// so they end in the same InitException as a false return.
			isSuccess = engine.initialApp(appName);
		} catch (JDOMException e) {
			LoggerUtil.errorlog(appName, "Exception in reading config when application initialization !", e);
		} catch (IOException e) {
			LoggerUtil.errorlog(appName, "Exception in reading config when application initialization !", e);
		}
		if (!isSuccess) {
			LoggerUtil.errorlog(appName, appName + " application initialization failed !");
			throw new InitException(appName + " application initialization failed !");
		}
	}

	/**
	 * 应用所用的引擎
	 */
	public SecurityEngine getEngine() {
		return m_engine;
	}

	public void initAppValue() {
		// Passes the current name, which setApplicationName may have changed since construction.
		m_engine.setAppValue(m_appName);
	}

	public void initP7Cert() {
		m_engine.initP7Cert();
	}

	public void verifyCRL() {
		m_engine.verifyCRL();
	}

	public String getApplicationName() {
		return m_appName;
	}

	public void setApplicationName(String applicationName) {
		// Changes only the name used for logging, the utility objects and initAppValue. It does
		// not run initialApp again on the engine.
		m_appName = applicationName;
	}

	public void setDebug(boolean bDebug) throws InitException {
		// The flag goes to the logger as the text "true" or "false", under the current application
		// name.
		LoggerUtil.setDebug(m_appName, String.valueOf(bDebug));
	}

	public void setSignMethod(String signMethod) throws AlgorithmNotFoundException {
		// The id is looked up first, so an unknown name throws before either field changes and the
		// previous method stays in force.
		m_signMethodId = methodId(SIGN_METHODS, SIGN_METHOD_IDS, signMethod);
		m_signMethod = signMethod;
	}

	public String getSignMethod() {
		return m_signMethod;
	}

	public void setEncryptMethod(String encryptMethod) throws AlgorithmNotFoundException {
		m_encryptMethodId = methodId(ENCRYPT_METHODS, ENCRYPT_METHOD_IDS, encryptMethod);
		m_encryptMethod = encryptMethod;
	}

	public String getEncryptMethod() {
		return m_encryptMethod;
	}

	/**
	 * Linear, case-sensitive search, so "sha1withrsa" is not found. Example: ENCRYPT_METHODS with
	 * "DES" matches index 0 and returns 100.
	 */
	private long methodId(String[] names, long[] ids, String name) throws AlgorithmNotFoundException {
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				return ids[i];
			}
		}
		LoggerUtil.errorlog(m_appName, "Algorithm not found: " + name);
		throw new AlgorithmNotFoundException("Algorithm not found: " + name);
	}

	public String getServerCertificate() throws Base64Exception {
		// Same result as getServerCertificate(1).
		return m_engine.getSignCertString();
	}

	/**
	 * @param getCertType 1 签名证书，2 加密证书
	 */
	public String getServerCertificate(int getCertType) throws Base64Exception {
		// 1 gives the signing certificate and 2 the encryption certificate. Any other value
		// returns null without calling the engine.
		if (getCertType == 1) {
			return m_engine.getSignCertString();
		} else if (getCertType == 2) {
			return m_engine.getEncryptCertString();
		}
		return null;
	}

	public String genRandom() throws RandomNumberException, Base64Exception {
		return m_engine.getRandomString();
	}

	public String genRandom(int iLength) throws RandomNumberException, Base64Exception {
		return m_engine.getRandomString(iLength);
	}

	public String getCertInfo(String base64EncodeCert, int infoType) throws Base64Exception, GetCertInfoException {
		return m_engine.getCertInfo(base64EncodeCert, infoType);
	}

	public String getCertInfoByOid(String base64EncodeCert, String oid) throws Base64Exception, GetCertInfoException {
		return m_engine.getCertInfoByOid(base64EncodeCert, oid);
	}

	public int validateCert(String base64EncodeCert) throws CertificateException, Base64Exception,
			ValidateCertException, GetCertInfoException {
		return m_engine.validateCert(base64EncodeCert);
	}

	public String signData(String sourceData) throws Base64Exception, HashException, RsaSignException {
		// Every signing and verifying call passes the current sign method id, which is 3 unless
		// setSignMethod changed it.
		return m_engine.signDataPkcs1(sourceData, m_signMethodId);
	}

	public boolean verifySignedData(String base64EncodeCert, String sourceData, String base64SignDate)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException {
		// The engine takes data, then signature, then certificate, which is a different order from
		// this method's parameters.
		return m_engine.verifySignedDataPkcs1(sourceData, base64SignDate, base64EncodeCert, m_signMethodId);
	}

	public String signFile(String sourceFile) throws HashException, RsaSignException, Base64Exception {
		return m_engine.signFile(sourceFile, m_signMethodId);
	}

	public boolean verifySignedFile(String base64EncodeCert, String dataFilePath, String base64SignData)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException {
		return m_engine.verifySignedFile(base64EncodeCert, dataFilePath, base64SignData, m_signMethodId);
	}

	public String secretSegment(String secretType, int dataLen, int minShares, int maxShares)
			throws SecretSegmentException {
		return m_engine.secretSegment(secretType, dataLen, minShares, maxShares);
	}

	public String secretRecovery(String shareStr) throws SecretRecoveryException {
		return m_engine.secretRecovery(shareStr);
	}

	public String encryptData(String symmKeyBase64, String sourceData) throws EncryptDataException, IOException,
			Base64Exception {
		// The symmetric calls pass the current encrypt method id, 102 by default, as it stands at
		// the time of each call. Encrypting and decrypting therefore use whatever setting is
		// current when each one runs.
		return m_engine.encryptDataStringKey(symmKeyBase64, sourceData, m_encryptMethodId);
	}

	public String decryptData(String symmKeyBase64, String encryptData) throws DecryptDataException,
			Base64Exception, IOException {
		return m_engine.decryptData(symmKeyBase64, encryptData, m_encryptMethodId);
	}

	public boolean encryptFile(String symmKeyBase64, String srcFile, String objFile) throws Base64Exception,
			EncryptDataException {
		return m_engine.encryptFile(symmKeyBase64, srcFile, objFile, m_encryptMethodId);
	}

	public boolean decryptFile(String symmKeyBase64, String srcFile, String objFile) throws Base64Exception,
			DecryptDataException {
		return m_engine.decryptFile(symmKeyBase64, srcFile, objFile, m_encryptMethodId);
	}

	public String pubKeyEncrypt(String base64EncodeCert, String sourceData) throws Base64Exception,
			GetCertInfoException, RsaEncryptException {
		// The public-key calls pass no method id, so setEncryptMethod has no effect on them.
		return m_engine.pubKeyEncrypt(base64EncodeCert, sourceData);
	}

	public String priKeyDecrypt(String encryptData) throws Base64Exception, RsaDecryptException {
		return m_engine.priKeyDecrypt(encryptData);
	}

	public boolean addSignFile(String strFilePath) {
		// Returns ArrayList.add's result, which is true. Duplicates and nulls are kept as entries.
		return m_fileList.add(strFilePath);
	}

	public boolean addSignString(String strData) {
		return m_stringList.add(strData);
	}

	public void clearAllSignData() {
		// Empties both lists together; nothing in this class removes a single entry.
		m_fileList.clear();
		m_stringList.clear();
	}

	public String signAll() throws RsaSignException, Base64Exception, NoSuchAlgorithmException {
		// Signs whatever is queued in both lists at call time. The lists are not cleared
		// afterwards, so a following verifySignAll sees the same data.
		return m_engine.signAll(m_fileList, m_stringList, m_signMethodId);
	}

	public boolean verifySignAll(String base64EncodeSignDate, String base64EncodeCert) throws Base64Exception,
			GetCertInfoException, RsaVerifySignException, NoSuchAlgorithmException {
		// The engine receives the certificate before the signature, the reverse of this method's
		// parameters.
		return m_engine.verifySignAll(m_fileList, m_stringList, base64EncodeCert, base64EncodeSignDate,
				m_signMethodId);
	}

	public String getTotalTsReq() throws TsException, Base64Exception, NoSuchAlgorithmException {
		// Builds the request from the same queued lists that signAll reads.
		return m_engine.getTotalTsReq(m_fileList, m_stringList, m_signMethodId);
	}

	public String signDataPkcs7(String pkcs7SourceData) throws Pkcs7SignException, Pkcs7EncodeException,
			Base64Exception {
		return m_engine.signDataPkcs7(pkcs7SourceData, m_signMethodId);
	}

	public boolean verifySignedDataPkcs7(String pkcs7SignData) throws Base64Exception, Pkcs7VerifySignException {
		return m_engine.verifySignedDataPkcs7(pkcs7SignData);
	}

	public String getP7SignDataInfo(String base64P7SignData, int infoType) throws Pkcs7DecodeException,
			Base64Exception {
		return m_engine.getP7SignDataInfo(base64P7SignData, infoType);
	}

	public String encodeP7EnvelopedData(String base64EncodeCert, String sourceData) throws Base64Exception,
			Pkcs7EncodeEnvelopeException, Pkcs7EncodeException {
		// Only the plain envelope passes the encrypt method id; the sign-and-envelope variant
		// below passes none.
		return m_engine.encodeP7EnvelopedData(base64EncodeCert, sourceData, m_encryptMethodId);
	}

	public String decodeP7EnvelopedData(String base64EnvelopedData) throws Base64Exception,
			Pkcs7DecodeEnvelopeException, Pkcs7DecodeException {
		return m_engine.decodeP7EnvelopedData(base64EnvelopedData);
	}

	public String encodeP7SignAndEnvelopData(String base64EncodeCert, String sourceData) throws Base64Exception,
			Pkcs7EncodeEnvelopeException, Pkcs7EncodeException {
		return m_engine.encodeP7SignAndEnvelopData(base64EncodeCert, sourceData);
	}

	public String decodeP7SignAndEnvelopData(String base64P7EnvelopedData) throws Base64Exception,
			Pkcs7DecodeEnvelopeException, Pkcs7DecodeException {
		return m_engine.decodeP7SignAndEnvelopeData(base64P7EnvelopedData);
	}

	public String signDataXML(String xmlSourceData) throws XmlSignException {
		return m_engine.signDataXML(xmlSourceData, m_signMethodId);
	}

	public boolean verifySignedDataXML(String xmlSignedData) throws XmlVerifySignException {
		return m_engine.verifySignedDataXML(xmlSignedData, m_signMethodId);
	}

	public String getXMLSignatureInfo(String xmlSignedData, int infoType) throws GetXMLSignInfoException,
			JDOMException {
		return m_engine.getXMLSignatureInfo(xmlSignedData, infoType);
	}

	public String createTimeStampRequest(String sourceData) throws HashException, TsException, Base64Exception {
		// The sign method id also serves as the hash selector for time-stamp requests and
		// verification.
		return m_engine.createTimeStampRequest(sourceData, m_signMethodId);
	}

	public String createTimeStampResponse(String timeStampRequest) throws Base64Exception, TsException {
		return m_engine.createTimeStampResponse(timeStampRequest);
	}

	public boolean verifyTimeStamp(String timeStampResp, String sourceData) throws Base64Exception, TsException,
			HashException {
		// The engine takes the source data before the response, the reverse of this method's
		// parameters.
		return m_engine.verifyTimeStamp(sourceData, timeStampResp, m_signMethodId);
	}

	public String getTimeStampInfo(String timeStampResp, int infoType) throws Base64Exception, TsException,
			ParseException {
		return m_engine.getTimeStampInfo(timeStampResp, infoType);
	}

	public String base64Encode(byte[] bData) throws Base64Exception {
		// A new Base64Util is made on each call and logs under the current application name.
		return new Base64Util(m_appName).BJS_EncodeBase64(bData);
	}

	public byte[] base64Decode(String sEncBase64) throws Base64Exception {
		return new Base64Util(m_appName).BJS_DecodeBase64(sEncBase64);
	}

	public String hash_string(String sourceData) throws HashException, Base64Exception {
		// Uses the sign method id as the hash selector. getBytes uses the platform default
		// charset, so non-ASCII text can hash differently between platforms.
		return new HashUtil(m_appName).BJS_Hash(m_signMethodId, sourceData.getBytes());
	}
}
