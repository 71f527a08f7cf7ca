/*
 * Wraps java.util.Base64 with the basic alphabet and reports null input or malformed text as
 * Base64Exception after logging.
 */
package cn.org.bjca.utils;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.framework.SuperUtil;

import java.util.Base64;

public class Base64Util extends SuperUtil {
	public Base64Util(String appName) {
		super(appName);
	}

	/*
	 * base64编码
	 * 
	 * @param byte[] data: 原文数据；
	 * 
	 * @return String: 编码后的字符串（不换行）；
	 */
	public String BJS_EncodeBase64(byte[] data) throws Base64Exception {
		if (data == null) {
			errorlog("Base64 encode,input is null");
			debuglog("Base64 encode,input is null");
			throw new Base64Exception("Base64 encode,input is null");
		}
		// The basic encoder adds no line breaks, so the output fits a single-line field or XML
		// text.
		return Base64.getEncoder().encodeToString(data);
	}

	/*
	 * base64解码，忽略换行等空白字符
	 * 
	 * @param String data: base64字符串；
	 * 
	 * @return byte[]: 解码后的数据；
	 */
	public byte[] BJS_DecodeBase64(String data) throws Base64Exception {
		try {
			// Whitespace is removed first because the basic decoder rejects it, e.g. "QUJD\r\n"
			// becomes "QUJD", three bytes. Null input fails in replaceAll and is reported the same
			// way.
			return Base64.getDecoder().decode(data.replaceAll("\\s", ""));
		} catch (Exception e) {
			errorlog("Exception in base64 decode", e);
			debuglog("Exception in base64 decode");
			throw new Base64Exception("Exception in base64 decode");
		}
	}
}
