/*
 * Fills a new array of the requested length with random bytes from the native engine. It returns
 * the array only when the engine reports 0, and otherwise logs and throws RandomNumberException.
 */
package cn.org.bjca.jni.utils;

import bjcasafeapi.BjcaApiEngine;

import cn.org.bjca.exception.RandomNumberException;
import cn.org.bjca.framework.SuperUtil;

public class NumberUtil extends SuperUtil {
	public NumberUtil(String appName){
		super(appName);
	}
	
	/**
	 * 产生随机数运算
	 * @param apiengine
	 * @param len
	 * @return
	 * @throws RandomNumberException
	 */
	public byte[] BJK_GenRandomBytes(BjcaApiEngine apiengine,int len)throws RandomNumberException{
		byte[] random = null;
		int execflag = 0;
		try{
			// A negative len makes the allocation throw, and the catch below turns that into a
			// RandomNumberException.
			random = new byte[len];
			execflag = apiengine.BCA_GenRandom(len, random);
		}catch(Exception e){
			random = null;
			e.printStackTrace();
			errorlog("底层库出错，产生随机数时产生异常!");
			debuglog("底层库出错，产生随机数时产生异常!");
			throw new RandomNumberException("底层库出错，产生随机数时产生异常!");
		}
		if(execflag!=0){
			random = null;
			errorlog("产生随机数时产生异常!");
			debuglog("产生随机数时产生异常!");
			throw new RandomNumberException("产生随机数时产生异常!");
		}else{
			return random;
		}
	}
}
