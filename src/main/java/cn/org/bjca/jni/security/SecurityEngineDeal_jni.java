/*
 * Replaces the java random and hash routines with native ones. The constructor hands a JNI
 * SecurityEngine to the parent, and the methods below reach its BjcaApiEngine by casting m_engine
 * back to that type, so they rely on m_engine holding that object.
 */
package cn.org.bjca.jni.security;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.InitException;
import cn.org.bjca.exception.RandomNumberException;
import cn.org.bjca.java.security.SecurityEngineDeal_java;
import cn.org.bjca.jni.utils.HashUtil;
import cn.org.bjca.jni.utils.NumberUtil;
import cn.org.bjca.utils.Base64Util;

/**
 * JNI 实现的应用（设备类型4、5以外），密钥运算由 cn.org.bjca.jni.security.SecurityEngine 经底层库完成
 */
public class SecurityEngineDeal_jni extends SecurityEngineDeal_java {

	public SecurityEngineDeal_jni(String appName) throws InitException {
		super(appName, new SecurityEngine(appName));
	}

	public String genRandom() throws RandomNumberException, Base64Exception {
		// Ten random bytes encode to a 16-character base64 string whose last two characters are
		// padding.
		return genRandom(10);
	}

	public String genRandom(int iLength) throws RandomNumberException, Base64Exception {
		byte[] random = new NumberUtil(getApplicationName()).BJK_GenRandomBytes(
				((SecurityEngine) m_engine).getApiEngine(), iLength);
		return new Base64Util(getApplicationName()).BJS_EncodeBase64(random);
	}

	public String hash_string(String sourceData) throws HashException, Base64Exception {
		byte[] data = sourceData.getBytes();
		// The whole default-charset byte array is hashed with algorithm code 3L passed to
		// HashUtil, and its length is given explicitly.
		return new HashUtil(getApplicationName()).BJS_Hash(((SecurityEngine) m_engine).getApiEngine(), 3L, data,
				data.length);
	}
}
