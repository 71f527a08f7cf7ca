/*
 * Declares the abstract engine API for certificates, signing, enveloping, symmetric ciphers,
 * hashing, time stamps and XML signatures, and hands out one cached implementation per application
 * name. getInstance first makes sure a config path is set. On a first call it prints and logs the
 * version, loads the XML configuration and starts three background threads, then reads the device
 * type configured for the current applicationName. A device type of "4" registers the Bouncy
 * Castle provider and builds the pure-Java subclass; any other configured type builds the JNI
 * subclass. Each result is stored in listApp, so later calls for that name return the same object.
 */
package com.fenvavia.security;

import org.jdom.JDOMException;
import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.exception.AppNotfoundException;
import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.InitException;
import cn.org.bjca.exception.RandomNumberException;
import cn.org.bjca.security.SuperEngine;
import cn.org.bjca.utils.CRLThread;
import cn.org.bjca.utils.GetPathUtil;
import cn.org.bjca.utils.P7Thread;
import cn.org.bjca.utils.XmlThread;

import com.fenvavia.security.exception.SecurityEngineException;
import com.fenvavia.security.exception.VerifyException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.security.cert.CertificateException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Every method except getInstance is abstract, so behaviour, return codes and null results all
 * come from whichever subclass getInstance constructs for the application's device type.
 */
public abstract class SecurityEngineDeal implements SuperEngine {

	/**
	 * Selects which configured application getInstance serves. It is a public mutable static
	 * shared by all callers, so it must be set before getInstance is called, and a change affects
	 * every later call; engines already built for other names stay in listApp.
	 */
	public static String applicationName = defalutAppV2;

	/**
	 * getInstance calls neither this hook nor initP7Cert below, so subclasses decide both their
	 * bodies and when they run.
	 */
	public abstract void initAppValue();

	public abstract void initP7Cert();
	
	public abstract String getApplicationName();

	public abstract void setDebug(boolean status) throws InitException;

	public abstract boolean finalizeBjapi();

	public abstract boolean SetContainer(String container);

	public abstract boolean ChangePin(String pin, String newPin);

	/**
	 * @Description: 获取加密证书
	 */
	public abstract String GetServerCertificate() throws Base64Exception;

	/**
	 * @Description: 获取加密证书
	 */
	public abstract byte[] GetServerCertificateBytes();

	/**
	 * @Description: 获取签名证书
	 */
	public abstract String GetSignCertificate() throws Base64Exception;

	/**
	 * @Description: 获取签名证书
	 */
	public abstract byte[] GetSignCertificateBytes();

	/**
	 * @Description: 得到随机数
	 */
	public abstract String GetRandom() throws RandomNumberException,
			Base64Exception;

	/**
	 * @Description: 得到随机数
	 * @parm length(随机数长度)
	 */
	public abstract String GetRandom(int length)
			throws RandomNumberException, Base64Exception;

	/**
	 * @Description: 得到随机数
	 * @parm length(随机数长度)
	 */
	public abstract byte[] GetRandomBytes(int length)
			throws RandomNumberException;

	public abstract boolean SymmEncrypt_SetAlg(String alg);

	/**
	 * @Description: 对称加密算法加密（16进制字符串接口）
	 */
	public abstract String SymmEncrypt_Encrypt(String iv, byte[] input);

	/**
	 * @Description: 对称加密算法加密文件
	 */
	public abstract boolean SymmEncrypt_File(String inFile, String outFile,
			String key, long fileLen);
	
	/**
	 * @Description: 对称加密算法加密文件
	 */
	public abstract boolean SymmEncrypt_File(String inFile, String outFile,
			byte[] key, long fileLen);

	/**
	 * @Description: 对称解密算法解密文件
	 */
	public abstract boolean SymmDecrypt_File(String inFile, String outFile,
			String key, long fileLen);

	/**
	 * @Description: 对称解密算法解密文件
	 */
	public abstract boolean SymmDecrypt_File(String inFile, String outFile,
			byte[] key, long fileLen);
	
	/**
	 * @Description: 按指定算法加密（16进制字符串接口）
	 */
	public abstract String SymmEncrypt_Encrypt(long algType, String iv,
			byte[] input);

	/**
	 * @Description: 用于以base64格式输入,返回hex格式的数据
	 */
	public abstract String SymmEncrypt_Encrypt(String iv, String base64Input);

	/**
	 * @Description: 对称算法解密
	 */
	public abstract byte[] SymmEncrypt_Decrypt(String iv, byte[] input);

	/**
	 * @Description: 按指定算法解密
	 */
	public abstract byte[] SymmEncrypt_Decrypt(long algType, String iv,
			byte[] input);

	/**
	 * @Description: 用于以16进制的hex输入,返回解密后的数据
	 */
	public abstract byte[] SymmEncrypt_Decrypt(String iv, String input16);

	/**
	 * @Description: EncryptedData 加密接口
	 * @parm cert(加密证书),inputData(源数据)
	 */
	public abstract String EncryptedData_Encrypt(String cert, String inputData);

	/**
	 * @Description: EncryptedData加密接口
	 * @parm cert(加密证书),byte[] inputData
	 */
	public abstract String EncryptedData_Encrypt(String cert, byte[] inputData);

	/**
	 * @Description: EncryptedData 解密接口
	 * @parm encrypedData(数字信封)
	 */
	public abstract String EncryptedData_Decrypt(String encrypedData);

	/**
	 * @Description: EnvelopedData 加密接口
	 * @parm cert(加密证书),data(将要加密的数据)
	 */
	public abstract String EnvelopedData_Encrypt(String cert, String data);

	/**
	 * @Description: EnvelopedData 加密接口
	 * @parm cert(加密证书),data(将要加密的数据)
	 */
	public abstract String EnvelopedData_Encrypt(String cert, byte[] data);

	/**
	 * @Description: 解密EnvelopedData
	 * @parm envelopedData(数字信封)
	 */
	public abstract String EnvelopedData_Decrypt(String envelopedData);

	/**	
	 * @Description: EnvelopedDataEx 加密接口
	 * @parm cert(加密证书),data(将要加密的数据)
	 */
	public abstract String EnvelopedDataEx_Encrypt(String cert, String data);

	/**
	 * @Description: EnvelopedDataEx 加密接口
	 * @parm cert(加密证书),data(将要加密的数据)
	 */
	public abstract String EnvelopedDataEx_Encrypt(String cert, byte[] data);

	/**
	 * @Description: 解密EnvelopedDataEx
	 * @parm envelopedDataEx(数字信封)
	 */
	public abstract String EnvelopedDataEx_Decrypt(String envelopedDataEx);

	/**
	 * @Description: SignedDataByP7 本证书签名,附带原文
	 * @parm inputData(准备签名的原文)
	 */
	public abstract String SignedDataByP7_Sign(String inputData);

	/**
	 * @Description: SignedDataByP7 他证书验证,带原文
	 * @parm signData(p7带原文)
	 */
	public abstract String SignedDataByP7_Verify(String signData,
			String inputData) throws SecurityEngineException, VerifyException;

	/**
	 * @Description: SignedData 本证书签名,不带原文
	 * @parm inputData(准备签名的原文)
	 */
	public abstract String SignedData_Sign(String inputData);

	/**
	 * @Description: SignedFile 本证书签名,不带原文
	 * @parm inputFile(准备签名的文件)
	 */
	public abstract String SignedFile_Sign(String inputFile);
	
	/**
	 * @Description: SignedFile 他证书验证,不带原文
	 * @parm inputFile(待验证原文路径) signFile(待验证签名路径) inSignCert(签名证书)
	 */
	public abstract boolean SignedFile_Verify(String inputFile, String signFile, String inSignCert)
	throws SecurityEngineException, VerifyException;

	/**
	 * @Description: SignedData 他证书验证,不带原文
	 * @parm signData(p7不带原文),inputData(原文),inSignCert(签名证书)
	 */
	public abstract boolean SignedData_Verify(String signData, String inputData,
			String inSignCert) throws SecurityEngineException, VerifyException;

	/**
	 * @Description: SignedData 他证书验证,不带原文
	 * @parm signData(p7不带原文),inputData(原文),inSignCert(签名证书)
	 */
	public abstract boolean SignedData_Verify(String signData,
			String inputData, byte[] inSignCert) throws SecurityEngineException,
			VerifyException;

	/**
	 * @Description: SignedData 他证书验证,不带原文
	 * @parm inputData(byte原文),signData(p7不带原文),inSignCert(签名证书)
	 */
	public abstract boolean SignedData_Verify(byte[] inputData, int inLen,
			String signData, String inSignCert) throws SecurityEngineException,
			VerifyException;

	/**
	 * @Description: 证书验证
	 */
	public abstract boolean Certificate_IsValid(String inputCert)
			throws SecurityEngineException, VerifyException;

	/**
	 * @Description: 证书有效性检查
	 */
	public abstract int Certificate_CheckValidaty(String inCert, String inCAId);

	/**
	 * @Description: 通过CAID获取唯一标识的OID
	 */
	public abstract String Certificate_GetUniqIdOidByCAId(String inCAId);

	/**
	 * @Description: 获取证书信息
	 * @parm inCert(证书)
	 */
	public abstract String Certificate_GetInfo(String inCert, long inType);

	/**
	 * @Description: 获取证书扩展信息
	 * @parm inCert(证书)
	 */
	public abstract String Certificate_GetExtInfo(String inCert, String inOID);
	
	/**
	 * @Description: 数据编码，base64编码
	 * @parm inData
	 */
	public abstract String EncodedData_EncodeBase64(byte[] inData);
	
	/**
	 * @Description: 数据编码，base64解码
	 * @parm inData
	 */
	public abstract byte[] EncodedData_DecodeBase64(String inData);

	/**
	 * @Description: 摘要算法
	 * @parm algType(算法类型), inData
	 */
	public abstract String HashData(long algType, byte[] inData);

	/**
	 * @Description: 请求时间戳
	 * @parm inData
	 */
	public abstract String TimeStamp_Request(byte[] inData, long inType);

	/**
	 * @Description: 获取时间戳响应
	 * @parm inData
	 */
	public abstract String TimeStamp_Response(String inData);

	/**
	 * @Description: 获取时间戳信息
	 * @parm inData
	 */
	public abstract String TimeStamp_GetInfo(String inData, int inType);

	/**
	 * @Description: 验证时间戳
	 * @parm inData
	 */
	public abstract String TimeStamp_Verify(String inData, String orgData)
			throws SecurityEngineException, VerifyException;

	/**
	 * @Description: 用证书签名xml
	 * @parm inData
	 */
	public abstract String SignedDataXML_Sign(String inData);

	/**
	 * @Description: 验证xml签名
	 * @parm inData
	 */
	public abstract boolean SignedDataXML_Verify(String inData);

	/**
	 * @Description: 获取xml签名信息
	 * @parm inData
	 */
	public abstract String getXMLSignatureInfo(String inData, int inType)
			throws JDOMException;

	public abstract String GetPlainInPut(String base64Src, String iv);

	public abstract String GetPlainInPut2(String base64Src, String base64Key);

	public abstract String SecertSegment(String inInfo, int inN, int inN2,
			int inLen);

	public abstract String SecertRecovery(String inQue);

	/**
	 * @Description: 获取实例对象
	 * 根据应用配置的设备类型，选择纯java或JNI实现
	 */
	public static synchronized SecurityEngineDeal getInstance()
			throws FileNotFoundException, JDOMException, IOException,
			InitException, KeyStoreException, NoSuchAlgorithmException,
			CertificateException, InitException, AppNotfoundException {
		// Sets the configuration path only when none is known yet, before any configuration is
		// read in this method; later calls skip it.
		if (GetPathUtil.getBJCAROOT_Path() == null) {
			GetPathUtil.setConfigPath();
		}
		/**************** 初始化SDK***********************/
		// 首次调用时输出版本号、加载配置并启动线程
		synchronized (cn.org.bjca.security.SecurityEngineDeal.class) {
		// A null XmlConfig.version is the only first-call test here, so the block runs again,
		// printing the version and starting three more threads, on any call where version is still
		// null. The inner lock is the cn.org.bjca.security.SecurityEngineDeal class, not this
		// class.
		if (XmlConfig.version == null) {
			System.out.println(version);
			LoggerUtil.systemlog("all", version);
			XmlConfig.loadConfig();
			// The three threads are started but never joined, so getInstance returns without
			// waiting for them.
			XmlThread xmlconfigThread = new XmlThread();
			xmlconfigThread.start();
			P7Thread p7Configthread = new P7Thread();
			p7Configthread.start();
			CRLThread crlConfigthread = new CRLThread();
			crlConfigthread.start();
		}
		}

		// Looked up on every call and before the cache, so a name the configuration no longer
		// lists raises AppNotfoundException even if an engine for it was cached earlier; the error
		// log and the debug log both get the same message.
		String deviceType = XmlConfig.getWebappsDeviceType(applicationName);
		if (deviceType == null) {
			LoggerUtil.errorlog(applicationName, "Not found that application name !");
			LoggerUtil.debuglog(applicationName, "Not found that application name !");
			throw new AppNotfoundException("Not found that application name !");
		}

		// On a cache hit the stored engine is returned as is, without comparing device types
		// again, so a changed device type in the configuration does not swap the implementation
		// for a name already built.
		if (listApp.containsKey(applicationName)) {
			return (SecurityEngineDeal) listApp.get(applicationName);
		} else {
			SecurityEngineDeal safeEngineDeal = null;
			// Only the exact string "4" picks the pure-Java path. deviceType cannot be null here,
			// and every other value, including unexpected ones, falls through to the JNI branch.
			if ("4".equals(deviceType)) {
				LoggerUtil.systemlog("all", applicationName
						+ " 应用进入old纯java入口！");
				// Security.addProvider returns -1 when a provider with the same name is already
				// installed, and otherwise the 1-based position it was added at. Only the second
				// call's result is checked: -1 continues to build the engine, and any other value
				// logs the failure and returns.
				Security.addProvider(new BouncyCastleProvider());
				int providerLoaded = Security
						.addProvider(new BouncyCastleProvider());
				if (providerLoaded != -1) {
					System.out
							.println(applicationName
									+ " Add provider failed when old application initialization !");
					LoggerUtil
							.errorlog(
									applicationName,
									applicationName
											+ " Add provider failed when old application initialization !");
					// Returns null and caches nothing, so the caller must handle a null engine,
					// and the next call for this name repeats the whole check.
					return safeEngineDeal;
				}
				safeEngineDeal = new SecurityEngineDeal_oldJava(
						applicationName);
				// Because the put happens inside this static synchronized method, getInstance
				// builds at most one engine per name, even with concurrent callers.
				listApp.put(applicationName, safeEngineDeal);
			} else {
				LoggerUtil.systemlog("all", applicationName
						+ " 应用进入old JNI入口！");
				safeEngineDeal = new SecurityEngineDeal_oldJni(
						applicationName);
				listApp.put(applicationName, safeEngineDeal);
			}
			return safeEngineDeal;
		}
	}

}
