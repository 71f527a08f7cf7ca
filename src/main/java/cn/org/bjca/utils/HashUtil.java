/*
 * Computes SHA-1 digests of byte arrays, files, and combined lists of files and strings, returning
 * either raw bytes or a Base64 string produced through Base64Util. Failures inside the try blocks
 * are logged through the inherited errorlog and debuglog and turned into a null result instead of
 * an exception. Two private helpers show that feeding data in one update or in several consecutive
 * updates gives the same digest.
 */
package cn.org.bjca.utils;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.framework.SuperUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

public class HashUtil extends SuperUtil {
	public HashUtil(String appName) {
		super(appName);
	}

	/*
	 * 摘要算法（SHA1）
	 * 
	 * @param long ALGID: 算法标识（未使用）；
	 * 
	 * @param byte[] data: 原文数据；
	 * 
	 * @return String: 摘要值（经过base64编码），出错时为null；
	 */
	public String BJS_Hash(long ALGID, byte[] data) throws HashException,Base64Exception {
		String ret;

		Base64Util base64Util = new Base64Util(applicationName);
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(data);

			byte[] digest = md.digest();
			// The 20-byte SHA-1 digest is encoded by Base64Util; any exception, including one from
			// the encoding, is logged and gives null.
			ret = base64Util.BJS_EncodeBase64(digest);
		} catch (Exception e) {
			errorlog("Exception in hash,hash string",e);
			debuglog("Exception in hash,hash string");
			e.printStackTrace();
			return null;
		}

		return ret;
	}

	public byte[] BJS_HashBytes(long ALGID, byte[] data) throws HashException {
		try {

			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(data);

			byte[] digest = md.digest();
			return digest;
		} catch (Exception e) {
			errorlog("Exception in hash,hash byte",e);
			debuglog("Exception in hash,hash byte");
			e.printStackTrace();
			return null;
		}

	}

	public byte[] BJS_HashFile(long ALGID, String sFilePath) throws HashException {
		try {
			
			MessageDigest md = MessageDigest.getInstance("SHA1");
			InputStream in = new FileInputStream(sFilePath);
			try {
				// The file is streamed in 128 KiB blocks, so large files need not fit in memory.
				// Each update hashes only the len bytes actually read, so if reads return 128, 128
				// and 44 KiB for a 300 KiB file, the stale tail of the buffer is never hashed.
				int blockSize = 128 * 1024;
				byte[] inBytes = new byte[blockSize];
				int len;
				while ((len = in.read(inBytes)) != -1) {
					md.update(inBytes, 0, len);
				}
				byte[] hashValue = md.digest();
				return hashValue;
			} finally {
				// Runs even after the digest is returned. Open or read failures reach the outer
				// catch and give null.
				in.close();
			}
		} catch (Exception e) {
			errorlog("Exception in hash,hash file",e);
			debuglog("Exception in hash,hash file");
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public byte[] hashAll(ArrayList fileList, ArrayList stringList, long signMethod)
			throws NoSuchAlgorithmException {

		FileUtil fileUtil = new FileUtil(applicationName);
		// Created outside the try, so an unavailable algorithm is thrown to the caller instead of
		// yielding null.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] hashbuf = null;

		try {

			// The digest covers all file contents in list order, then all strings as
			// platform-default-charset bytes, so reordering either list changes the result. A file
			// that readFile returns as null, such as an empty one, makes update throw, and the
			// method then returns null.
			for (int i = 0; i < fileList.size(); i++) {
				String filePath = fileList.get(i).toString();
				byte[] inbuf = fileUtil.readFile(filePath);
				md.update(inbuf);
			}
			for (int i = 0; i < stringList.size(); i++) {
				String str = stringList.get(i).toString();
				md.update(str.getBytes());
			}
			hashbuf = md.digest();

		} catch (Exception e) {
			errorlog("Exception in hash,hashAll",e);
			debuglog("Exception in hash,hashAll");
			e.printStackTrace();
			return null;
		}

		return hashbuf;
	}

	private void printHashInOneUpdate() {

		try {
			Base64Util base64 = new Base64Util(applicationName);

			String inData = "你好！,";
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(inData.getBytes());
			byte[] digest = md.digest();
			String outData = base64.BJS_EncodeBase64(digest);

			System.out.println("outData==  " + outData);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void printHashInTwoUpdates() {
		try {
			Base64Util base64 = new Base64Util(applicationName);

			String inData = "你好！";
			// The same text split across two update calls. The digest depends only on the
			// concatenated bytes, so this prints the same value as printHashInOneUpdate.
			String inData2 = ",";
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(inData.getBytes());
			md.update(inData2.getBytes());
			byte[] digest = md.digest();
			String outData = base64.BJS_EncodeBase64(digest);

			System.out.println("outData2==  " + outData);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		try {
			HashUtil hashUtil = new HashUtil("");

			System.out.println("开始hash。。。。。。");
			byte[] id = hashUtil.BJS_HashFile(0, "G:/movie2/双镖BD中英.rmvb");

			System.out.println("摘要值长度 == " + id.length);
			System.out.println("hash结束。。。。。。");

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
