/*
 * Reuses every pure-Java method but builds on a SecurityEngineDeal_jni, overriding finalization,
 * PKCS7 enveloping, the string custom envelope and its decoding, and hashing so they run through
 * the native BjcaApiEngine. The inherited string overload of EnvelopedData_Encrypt reaches the
 * native version here by dynamic dispatch.
 */
package com.fenvavia.security;

import bjca.org.multi.util.LoggerUtil;
import bjcasafeapi.BjcaApiEngine;

import cn.org.bjca.exception.InitException;
import cn.org.bjca.jni.security.SecurityEngine;
import cn.org.bjca.jni.security.SecurityEngineDeal_jni;
import cn.org.bjca.jni.utils.HashUtil;
import cn.org.bjca.jni.utils.Pkcs7Util;
import cn.org.bjca.security.SuperEngine;

import com.fenvavia.security.exception.SecurityEngineException;

/**
 * 老接口的JNI实现（设备类型4以外），与纯java实现只在底层库有自己调用的地方不同
 */
public class SecurityEngineDeal_oldJni extends SecurityEngineDeal_oldJava {

	public SecurityEngineDeal_oldJni(String appName) throws InitException {
		super(new SecurityEngineDeal_jni(appName));
	}

	/**
	 * Relies on the JNI deal exposing a JNI SecurityEngine; any other engine type would throw
	 * ClassCastException.
	 */
	private SecurityEngine jniEngine() {
		return (SecurityEngine) m_engine;
	}

	/**
	 * 释放底层库：引擎移出应用列表，下次 getInstance 时重新创建
	 */
	public boolean finalizeBjapi() {
		SuperEngine.listApp.remove(m_appName);
		return true;
	}

	/**
	 * 数据先经底层库编为PKCS7 Data，再做数字信封（3DES，同纯java实现）
	 */
	public String EnvelopedData_Encrypt(String cert, byte[] data) {
		try {
			BjcaApiEngine api = jniEngine().getApiEngine();
			byte[] p7data = new Pkcs7Util(m_appName).BJE_Pkcs7Encode(api, data, data.length);
			byte[] certBytes = m_deal.base64Decode(cert);
			byte[] outData = null;
			long[] outDataLen = new long[1];
			// The first call passes a null buffer to get the required length in outDataLen[0]. The
			// buffer is then allocated and the call repeated, and any nonzero code becomes a
			// SecurityEngineException, logged and returned as null.
			int execflag = api.BCA_Pkcs7_EncodeEnvelopedData(p7data, p7data.length, certBytes, certBytes.length, 102L,
					outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = api.BCA_Pkcs7_EncodeEnvelopedData(p7data, p7data.length, certBytes, certBytes.length, 102L,
						outData, outDataLen);
			}
			if (execflag != 0) {
				throw new SecurityEngineException(execflag);
			}
			return m_deal.base64Encode(outData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EnvelopedData_Encrypt", e);
			return null;
		}
	}

	/**
	 * 底层库的自定义信封只收文本；byte[] 数据走纯java实现（格式相同）
	 */
	public String EnvelopedDataEx_Encrypt(String cert, String data) {
		try {
			return new Pkcs7Util(m_appName).BJE_Pkcs7EncodeEnvelopeEx(jniEngine().getApiEngine(), data,
					m_deal.base64Decode(cert));
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EnvelopedDataEx_Encrypt", e);
			return null;
		}
	}

	public String EnvelopedDataEx_Decrypt(String envelopedDataEx) {
		// Not wrapped in a try, unlike the pure-Java version. The init model, password, container
		// and PFX let the native code find the private key.
		return new Pkcs7Util(m_appName).BJE_Pkcs7DecodeEnvelopeEx(jniEngine().getApiEngine(), envelopedDataEx,
				m_engine.getIinitmodel(), m_engine.getPassword(), m_engine.getContainer(), m_engine.getEncryptPfx());
	}

	public String HashData(long algType, byte[] inData) {
		try {
			// The whole array length is passed, so a null inData is caught and gives null.
			return new HashUtil(m_appName).BJS_Hash(jniEngine().getApiEngine(), algType, inData, inData.length);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in HashData", e);
			return null;
		}
	}
}
