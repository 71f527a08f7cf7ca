/*
 * Creates and caches one crypto engine per configured application name, and declares the
 * operations every engine offers. getInstance resolves the base path, then, while
 * XmlConfig.version is null, loads the XML configuration and starts the XML, P7 and CRL background
 * threads. It then reads the application's device type. Types "4" and "5" get a
 * SecurityEngineDeal_java after the Bouncy Castle provider is registered, and any other type gets
 * a SecurityEngineDeal_jni. New engines are stored in the listApp table inherited from SuperEngine
 * and have verifyCRL run before they are returned.
 */
package cn.org.bjca.security;

import org.jdom.JDOMException;
import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.exception.AlgorithmNotFoundException;
import cn.org.bjca.exception.AppNotfoundException;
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
import cn.org.bjca.java.security.SecurityEngineDeal_java;
import cn.org.bjca.jni.security.SecurityEngineDeal_jni;
import cn.org.bjca.utils.CRLThread;
import cn.org.bjca.utils.GetPathUtil;
import cn.org.bjca.utils.P7Thread;
import cn.org.bjca.utils.XmlThread;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.text.ParseException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Abstract base of both engine variants built in getInstance; callers program against the abstract
 * operations below, which each concrete subclass implements.
 */
public abstract class SecurityEngineDeal implements SuperEngine{

	/**
	 * Sets the base directory and points logging at its logs subfolder, e.g. "/opt/secx" gives a
	 * log path of "/opt/secx/logs/"; it locks the class like the initialization blocks in
	 * getInstance.
	 */
	public static synchronized void setRootPath(String rootpath){
			GetPathUtil.setBJCAROOT_Path(rootpath);
			LoggerUtil.setLogPath(rootpath+"/logs/");
	}
	/**
	 * Returns the cached or newly built engine for secxAppName, throws AppNotfoundException when
	 * the configuration has no device type for the name, and returns null if the Bouncy Castle
	 * check fails on the Java path.
	 */
	public static SecurityEngineDeal getInstance(String secxAppName) throws JDOMException, IOException, InitException, AppNotfoundException {
		SecurityEngineDeal safeEngDeal = null;
		// Fallback base path lookup, skipped when setRootPath has already supplied one, so
		// setRootPath must come first for its path to be used; this step runs outside the lock.
		if (GetPathUtil.getBJCAROOT_Path() == null) GetPathUtil.setConfigPath();
		synchronized(SecurityEngineDeal.class) {
		// Runs under the class lock, so concurrent first callers enter it one at a time; it runs
		// again on any later call that still finds XmlConfig.version null.
		if (XmlConfig.version == null) {
			System.out.println(version);
			LoggerUtil.systemlog("all",version);
			XmlConfig.loadConfig();
			XmlThread xmlThread = new XmlThread();
			xmlThread.start();
			P7Thread p7Thread = new P7Thread();
			p7Thread.start();
			CRLThread crlThread = new CRLThread();
			crlThread.start();
		}
		}
		// Depends on the configuration loaded above; a null result means the name is absent from
		// it.
		String deviceType =XmlConfig.getWebappsDeviceType(secxAppName);
		if(deviceType == null){
			LoggerUtil.errorlog(secxAppName, "Not found that application name !");
			LoggerUtil.debuglog(secxAppName, "Not found that application name !");
			throw new AppNotfoundException("Not found that application name !");
		}
		// Unlocked fast path; listApp is a Hashtable, so the lookup itself is synchronized, and
		// because the device type check runs first an unconfigured name throws even if an entry
		// exists.
		if (listApp.containsKey(secxAppName)) {
			return (SecurityEngineDeal) listApp.get(secxAppName);
		} else if( !"4".equals(deviceType) && !"5".equals(deviceType)){
			synchronized(SecurityEngineDeal.class) {
			// Second check under the lock: another thread may have stored an engine between the
			// unlocked lookup and acquiring the lock, and this stops a second construction for the
			// same name.
			if (listApp.containsKey(secxAppName)) {
				return (SecurityEngineDeal) listApp.get(secxAppName);
			}
			LoggerUtil.systemlog("all",secxAppName+" application enter jni entrance!");
			safeEngDeal = new SecurityEngineDeal_jni(secxAppName);
			// The engine is registered before verifyCRL is called, and both happen while the class
			// lock is held.
			listApp.put(secxAppName,safeEngDeal);
			safeEngDeal.verifyCRL();
			return safeEngDeal;
			}
		} else {				
			synchronized(SecurityEngineDeal.class) {
			if (listApp.containsKey(secxAppName)) {
				return (SecurityEngineDeal) listApp.get(secxAppName);
			}
			LoggerUtil.systemlog("all",secxAppName+" application enter java entrance!");
			Security.addProvider(new BouncyCastleProvider());
			// A second add returns -1 when the provider is already installed
			int retProviderCode = Security.addProvider(new BouncyCastleProvider());
			// -1 confirms the provider is installed; any other value means the first add did not
			// leave it registered, so no engine is created or cached, null is returned and a later
			// call can retry.
			if (retProviderCode != -1) {
				System.out.println(secxAppName+" Add provider failed when application initialization !");
				LoggerUtil.errorlog(secxAppName, secxAppName+" Add provider failed when application initialization !");
				return null;
			}
			// Java-backed engine for device types "4" and "5"; it is cached and CRL-checked the
			// same way as on the native path.
			safeEngDeal = new SecurityEngineDeal_java(secxAppName);
			listApp.put(secxAppName,safeEngDeal);
			safeEngDeal.verifyCRL();
			return safeEngDeal;
			}
		}
	}

	/**
	 * Lifecycle hooks also declared by SuperEngine; getInstance itself calls neither of them.
	 */
	public abstract void initAppValue();

	public abstract void initP7Cert();

	public abstract String getApplicationName();

	public abstract void setApplicationName(String applicationName);

	public abstract void setDebug(boolean bDebug) throws InitException;

	public abstract void setSignMethod(String signMethod) throws AlgorithmNotFoundException;

	public abstract String getSignMethod();

	public abstract void setEncryptMethod(String encryptMethod) throws AlgorithmNotFoundException;

	public abstract String getEncryptMethod();

	public abstract String getServerCertificate() throws Base64Exception;
	
	public abstract String getServerCertificate(int getCertType) throws Base64Exception;
	
	public abstract String genRandom() throws RandomNumberException, Base64Exception;

	public abstract String genRandom(int iLength) throws RandomNumberException, Base64Exception;
	
	public abstract String getCertInfo(String base64EncodeCert, int infoType) throws Base64Exception, GetCertInfoException;
	
	public abstract String getCertInfoByOid(String base64EncodeCert, String oid) throws Base64Exception, GetCertInfoException;
	
	public abstract int validateCert(String base64EncodeCert) throws CertificateException, Base64Exception,
			ValidateCertException, GetCertInfoException;
	
	public abstract String signData(String sourceData) throws Base64Exception, HashException, RsaSignException;
	
	public abstract boolean verifySignedData(String base64EncodeCert, String sourceData, String base64SignDate)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException;

	public abstract String signFile(String sourceFile) throws HashException, RsaSignException, Base64Exception;

	public abstract boolean verifySignedFile(String base64EncodeCert, String dataFilePath,
			String base64SignData) throws Base64Exception, HashException, GetCertInfoException,
			RsaVerifySignException;

	
	public abstract String secretSegment(String secretType, int dataLen, int minShares, int maxShares)
			throws SecretSegmentException;

	
	public abstract String secretRecovery(String shareStr) throws SecretRecoveryException;
	
	public abstract String encryptData(String symmKeyBase64, String sourceData) throws EncryptDataException,
			IOException, Base64Exception;

	
	public abstract String decryptData(String symmKeyBase64, String encryptData) throws DecryptDataException,
			Base64Exception, IOException;
	
	public abstract boolean encryptFile(String symmKeyBase64, String srcFile, String objFile)
			throws Base64Exception, EncryptDataException;

	public abstract boolean decryptFile(String symmKeyBase64, String srcFile, String objFile)
			throws Base64Exception, DecryptDataException;
	
	public abstract String pubKeyEncrypt(String base64EncodeCert, String sourceData) throws Base64Exception,
			GetCertInfoException, RsaEncryptException;

	public abstract String priKeyDecrypt(String encryptData) throws Base64Exception, RsaDecryptException;
	
	public abstract boolean addSignFile(String strFilePath);

	public abstract boolean addSignString(String strData);

	public abstract void clearAllSignData();

	public abstract String signAll() throws RsaSignException, Base64Exception, NoSuchAlgorithmException;

	public abstract boolean verifySignAll(String base64EncodeSignDate, String base64EncodeCert)
			throws Base64Exception, GetCertInfoException, RsaVerifySignException, NoSuchAlgorithmException;
	
	public abstract String getTotalTsReq() throws TsException, Base64Exception, NoSuchAlgorithmException;
	
	public abstract String signDataPkcs7(String pkcs7SourceData) throws Pkcs7SignException,
			Pkcs7EncodeException, Base64Exception;

	public abstract boolean verifySignedDataPkcs7(String pkcs7SignData) throws Base64Exception,
			Pkcs7VerifySignException;

	public abstract String getP7SignDataInfo(String base64P7SignData, int infoType)
			throws Pkcs7DecodeException, Base64Exception;

	public abstract String encodeP7EnvelopedData(String base64EncodeCert, String sourceData)
			throws Base64Exception, Pkcs7EncodeEnvelopeException, Pkcs7EncodeException;

	public abstract String decodeP7EnvelopedData(String base64EnvelopedData) throws Base64Exception,
			Pkcs7DecodeEnvelopeException, Pkcs7DecodeException;
	
	public abstract String encodeP7SignAndEnvelopData(String base64EncodeCert, String sourceData)
			throws Base64Exception, Pkcs7EncodeEnvelopeException, Pkcs7EncodeException;

	public abstract String decodeP7SignAndEnvelopData(String base64P7EnvelopedData)
			throws Base64Exception, Pkcs7DecodeEnvelopeException, Pkcs7DecodeException;

	public abstract String signDataXML(String xmlSourceData) throws XmlSignException;

	public abstract boolean verifySignedDataXML(String xmlSignedData) throws XmlVerifySignException;

	public abstract String getXMLSignatureInfo(String xmlSignedData, int infoType)
			throws GetXMLSignInfoException, JDOMException;

	public abstract String createTimeStampRequest(String sourceData) throws HashException, TsException,
			Base64Exception;
	public abstract String createTimeStampResponse(String timeStampRequest) throws Base64Exception,
			TsException;
	public abstract boolean verifyTimeStamp(String timeStampResp, String sourceData) throws Base64Exception,
			TsException, HashException;

	public abstract String getTimeStampInfo(String timeStampResp, int infoType) throws Base64Exception,
			TsException, ParseException;

	/**
	 * Base64 helpers are part of the engine contract; SecurityUtil has instance methods with the
	 * same signatures that need no application name.
	 */
	public abstract String base64Encode(byte[] bData)  throws Base64Exception; 
	
	public abstract byte[] base64Decode(String sEncBase64) throws Base64Exception;

	
	public abstract String hash_string(String sourceData) throws HashException, Base64Exception;

}
