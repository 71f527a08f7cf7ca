/*
 * Wraps two native engine calls for threshold secret sharing: one splits a secret string using n,
 * d and MustNum, the other recovers a secret from segment text. Both convert the input with
 * getBytes and let the engine write into a 40960-byte buffer. Each builds a String from the
 * reported length, and failures are logged and rethrown as SecretSegmentException or
 * SecretRecoveryException.
 */
package cn.org.bjca.jni.utils;

import bjcasafeapi.BjcaApiEngine;

import cn.org.bjca.exception.SecretRecoveryException;
import cn.org.bjca.exception.SecretSegmentException;
import cn.org.bjca.framework.SuperUtil;

public class SecretUtil extends SuperUtil {
	public SecretUtil(String appName){
		super(appName);
	}
	
	/**
	 * 门限密钥拆分
	 */
	public String BJ_SecertSegment(BjcaApiEngine apiengine,String secert,int n,int d,
			int MustNum)throws SecretSegmentException{
		// getBytes without a charset uses the platform default, so the same secret can yield
		// different bytes on systems with different defaults.
		byte[] secbuf = secert.getBytes();
		byte[] retbuf = null;
		int retbuflen[] = new int[1];
		int rv = 1;
		try{			
			retbuf = new byte[40960];
			rv = apiengine.BCA_SecertSegment(secbuf, secbuf.length, n, d, MustNum, retbuf, retbuflen);
			if(rv != 0){
				errorlog("拆分秘密出错！");
				debuglog("拆分秘密出错！");
				throw new SecretSegmentException("拆分秘密出错！");
			}else{
				// Only the length reported in retbuflen becomes the string.
				return new String(retbuf, 0, retbuflen[0]);
			}
		}catch(Exception e){
			e.printStackTrace();
			errorlog("底层库出现错误,拆分秘密出错！");
			debuglog("底层库出现错误,拆分秘密出错！");
			throw new SecretSegmentException("底层库出现错误,拆分秘密出错！");
		}
	}

	/**
	 * 门限密钥恢复
	 */
	public String BJ_SecertRecovery(BjcaApiEngine apiengine,String secertbuf)throws SecretRecoveryException{
		byte[] secbuf = secertbuf.getBytes();
		byte[] retbuf = null;
		int retbuflen[] = new int[1];
		int rv = 1;
		try{			
			retbuf = new byte[40960];
			rv = apiengine.BCA_SecertRecovery(secbuf, secbuf.length, retbuf, retbuflen);
			if(rv != 0){
				errorlog("恢复秘密出错！");
				debuglog("恢复秘密出错！");
				throw new SecretRecoveryException("恢复秘密出错！");
			}else{
				// A recovered length below 8 is rejected, and the plain Exception thrown here is
				// caught below and reported with the library-error message.
				if(retbuflen[0] < 8) {
					throw new Exception("key len < 8");
				}
				System.out.println("BCA_SecertRecovery长度：" + retbuflen[0]);
				return new String(retbuf,0, retbuflen[0]);
			}
		}catch(Exception e){
			e.printStackTrace();
			errorlog("底层库出现错误,恢复秘密出错！");
			debuglog("底层库出现错误,恢复秘密出错！");
			throw new SecretRecoveryException("底层库出现错误,恢复秘密出错！");
		}
	}
}
