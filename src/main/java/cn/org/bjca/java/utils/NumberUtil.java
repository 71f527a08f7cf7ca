package cn.org.bjca.java.utils;

import cn.org.bjca.framework.SuperUtil;

import java.security.SecureRandom;

/**
 * random numbers
 */
public class NumberUtil extends SuperUtil {

	private static final SecureRandom random = new SecureRandom();

	public NumberUtil(String appName) {
		super(appName);
	}

	/**
	 * @param len number of random bytes
	 * @return len bytes from SecureRandom
	 */
	public byte[] BJK_GenRandomBytes(int len) {
		// One SecureRandom is shared by all instances. A len of zero gives an empty array; a
		// negative len throws NegativeArraySizeException.
		byte[] bytes = new byte[len];
		random.nextBytes(bytes);
		return bytes;
	}
}
