/*
 * Wraps a native BjcaApiEngine with RSA operations: public-key encryption from a certificate,
 * private-key decryption, signing with or without a prior digest, and verification of data or a
 * file. Each method receives the engine per call and keeps no state of its own beyond the
 * inherited application name, which seeds the Base64Util and HashUtil helpers it creates. Most
 * engine calls use two passes: a first call with a null output buffer fills a one-element length
 * array, the buffer is allocated to that size, and the call repeats. An init-mode value of 3
 * selects a supplied PKCS#12 key file, and any other value selects a named container with a
 * password. Engine exceptions and non-zero return codes are logged and turned into checked
 * exceptions, except that a failed verification returns false.
 */
package cn.org.bjca.jni.utils;

import bjcasafeapi.BjcaApiEngine;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.RsaDecryptException;
import cn.org.bjca.exception.RsaEncryptException;
import cn.org.bjca.exception.RsaSignException;
import cn.org.bjca.exception.RsaVerifySignException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.utils.Base64Util;

/**
 * 提供RSA工具
 */

public class RsaUtil extends SuperUtil {

        /**
         * Initialization of operable object.
         *
         * @param appName The application name.
         */
        public RsaUtil(String appName) {
                // Hands appName to the superclass. The applicationName field, which every method
                // here uses to build its helpers, is not declared in this class and so is
                // inherited.
                super(appName);
        }
       
        
        /**
    	 * RSA加密
    	 * 
    	 * @param apiengine
    	 *            底层实例
    	 * @param toBeEncryptedBlob
    	 *            需要加密的数据
    	 * @param cert
    	 *            加密证书
    	 * @return String 加密结果
    	 * @throws GetCertInfoException
    	 *             取证书信息出错
    	 * @throws RsaEncryptException
    	 *             RSA加密出错
    	 * @throws Base64Exception
    	 *             base64编码错误
    	 */
    	public String BJK_RsaEncrypt(BjcaApiEngine apiengine,
    			byte[] toBeEncryptedBlob, byte[] cert)
    			throws GetCertInfoException, RsaEncryptException,
    			Base64Exception {

    		// A new helper is created on each call rather than shared between methods.
    		Base64Util base64Util = new Base64Util(applicationName);

    		String sdata = null;
    		int execflag;
    		byte[] binfo = null;
    		long[] infoLen = new long[1];
    		execflag = 0;

    		// 根据证书取xml格式证书信息
    		try {
    			// First pass with binfo still null. The code then takes infoLen[0] as the size to
    			// allocate. A null cert fails at cert.length inside this try and ends up as
    			// GetCertInfoException. The 20L selector is the same in every certificate-info
    			// call in this class.
    			execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length,
    					20L, binfo, infoLen);
    			// Only a zero return counts as success. If the first pass fails, the second is
    			// skipped and the non-zero code falls through to the check below.
    			if (execflag == 0) {
    				// The reported long length is narrowed to int to size the Java array.
    				binfo = new byte[(int) infoLen[0]];
    				execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length,
    						20L, binfo, infoLen);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			errorlog("底层库出错,取证书信息出错！");
    			debuglog("底层库出错,取证书信息出错！");
    			// Any exception from the engine is rethrown as GetCertInfoException. The original
    			// is only printed, not attached as the cause.
    			throw new GetCertInfoException("底层库出错,取证书信息出错！");
    		}

    		// Reached with a non-zero code from either pass.
    		if (execflag != 0) {
    			errorlog("取证书信息出错！");
    			debuglog("取证书信息出错！");
    			throw new GetCertInfoException("取证书信息出错！");
    		}
    		// 根据证书RSA公钥加密
    		byte[] outData = null;
    		long[] outDataLen = new long[1];
    		execflag = 0;
    		try {
    			// Encryption is given the certificate-information buffer from the step above, with
    			// its reported length, rather than the raw cert bytes. The same two-pass sizing is
    			// then applied through outDataLen[0].
    			execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo,
    					infoLen[0], toBeEncryptedBlob, toBeEncryptedBlob.length,
    					outData, outDataLen);
    			if (execflag == 0) {
    				outData = new byte[(int) outDataLen[0]];
    				execflag = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo,
    						infoLen[0], toBeEncryptedBlob,
    						toBeEncryptedBlob.length, outData, outDataLen);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			errorlog("底层库出错,RSA公钥加密出错！");
    			debuglog("底层库出错,RSA公钥加密出错！");
    			throw new RsaEncryptException("底层库出错,RSA公钥加密出错！");
    		}
    		if (execflag != 0) {
    			errorlog("RSA公钥加密出错！");
    			debuglog("RSA公钥加密出错！");
    			throw new RsaEncryptException("RSA公钥加密出错！");
    		}
    		// The whole outData buffer, sized from the first pass, is Base64 encoded. No copy
    		// trimmed to the second-pass length is made here, unlike in BJK_RsaSignNoHash.
    		sdata = base64Util.BJS_EncodeBase64(outData);
    		return sdata;
    	}
        
        /**
    	 * RSA解密
    	 * 
    	 * @param apiengine
    	 *            底层实例
    	 * @param encryptedBlob
    	 *            需要解密的数据
    	 * @param m_Iinitmodel
    	 *            解密模式（3为P12解密，其他为P11解密）
    	 * @param m_password
    	 *            密码
    	 * @param m_container
    	 *            容器名
    	 * @param m_encryptPfx
    	 *            存储证书
    	 * @return String 解密结果
    	 * @throws Base64Exception
    	 *             base64编码错误
    	 * @throws RsaDecryptException
    	 *             RSA私钥解密出错
    	 */
    	public String BJK_RsaDecrypt(BjcaApiEngine apiengine,
    			String encryptedBlob, int m_Iinitmodel, String m_password,
    			String m_container, byte m_encryptPfx[]) throws Base64Exception,
    			RsaDecryptException 
    	{
    		Base64Util base64Util = new Base64Util(applicationName);
    		String sdata = null;

    		// Decoding runs before the mode is checked, so malformed input fails with
    		// Base64Exception from the helper in either mode.
    		byte[] encblob = base64Util.BJS_DecodeBase64(encryptedBlob);

    		byte[] outData = null;
    		long[] outDataLen = new long[1];
    		int execflag = 0;

    		try {
    			// Only the exact value 3 selects this branch. Every other value, including 0 and
    			// negative numbers, goes to the container branch.
    			if (m_Iinitmodel == 3) { // P12证书私钥解密

    				debuglog("私钥解密进入P12模式——BJK_RsaDecrypt");
    				debuglog("m_password == ******");
    				debuglog("m_container == " + m_container);
    				// bpix refers to the same array as m_encryptPfx. A null array fails at
    				// bpix.length inside the try and becomes RsaDecryptException.
    				byte[] bpix = m_encryptPfx;
    				// Password length is passed as the byte count from getBytes(), not the character
    				// count of the String; the two differ for non-ASCII passwords under multibyte
    				// charsets.
    				execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(
    						m_password.getBytes(),
    						m_password.getBytes().length, bpix, bpix.length, encblob,
    						encblob.length, outData, outDataLen);
    				// Second pass runs only after the first returns zero, with outData now sized
    				// to the reported length.
    				if (execflag == 0) {
    					outData = new byte[(int) outDataLen[0]];
    					execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(
    							m_password.getBytes(),
    							m_password.getBytes().length, bpix, bpix.length, encblob,
    							encblob.length, outData, outDataLen);
    				}

    			} else {
    				// 密钥用途暂时只支持签名

    				debuglog("私钥解密进入P11模式——BJK_RsaDecrypt");
    				// In this mode the Base64 input is written to the debug log in full; the
    				// decrypted bytes below are masked like the password.
    				debuglog("需要解密的数据 == " + encryptedBlob);
    				debuglog("m_password == ******");
    				debuglog("m_container == " + m_container);
    				debuglog("encblob length == " + encblob.length);

    				// This branch does not size the buffer from a first pass: it allocates 256
    				// bytes and calls once. The length later reported in outDataLen[0] must not
    				// exceed 256 for the String built at the end to succeed.
    				outData = new byte[256];
    				// Usage is fixed at 1L here, whereas the signing methods derive it from the
    				// key-type string.
    				execflag = apiengine.BCA_Pkcs1RsaPrivateKeyDec(
    						m_container.getBytes(),
    						m_container.getBytes().length, 1L,
    						m_password.getBytes(),
    						m_password.getBytes().length, encblob, encblob.length,
    						outData, outDataLen);

    				 // These lines record the engine result before the shared check below decides
    				 // whether to throw.
    				 debuglog("第一次解密完 outDataLen == " +
							 outDataLen[0]);
    				 debuglog("第一次解密执行结果execflag == " +
							 execflag);
    				 debuglog("第一次解密outData == ******");
    			}

    		} catch (Exception e) {
    			e.printStackTrace();
    			errorlog("底层库出错,RSA私钥解密出错！");
    			debuglog("底层库出错,RSA私钥解密出错！");
    			throw new RsaDecryptException("底层库出错,RSA私钥解密出错！");
    		}

    		// One check serves both branches, so a non-zero code from either path raises the same
    		// exception.
    		if (execflag != 0) {
    			errorlog("RSA私钥解密出错！");
    			debuglog("RSA私钥解密出错！");
    			throw new RsaDecryptException("RSA私钥解密出错！");
    		}
    		// Only the first outDataLen[0] bytes are decoded, using the platform default charset.
    		// For example, a 16-byte result in the 256-byte buffer yields a String built from
    		// bytes 0 to 15.
    		sdata = new String(outData, 0, (int) outDataLen[0]);
    		return sdata;
    	}

    	/**
    	 * RSA签名，不经过摘要
    	 * 
    	 * @param apiengine
    	 *            底层实例
    	 * @param hashAlgorithmType
    	 *            摘要算法类型
    	 * @param toBeSignedBlob
    	 *            待签名的数据
    	 * @param m_Iinitmodel
    	 *            初始化模式
    	 * @param m_password
    	 *            签名密码
    	 * @param m_signPfx
    	 *            pfx签名证书
    	 * @param m_keyType
    	 *            证书类型
    	 * @param m_container
    	 *            签名容器名
    	 * @return byte[] 返回签名结果
    	 * @throws RsaSignException
    	 *             RSA签名出错
    	 */
    	public byte[] BJK_RsaSignNoHash(BjcaApiEngine apiengine,
    			byte[] toBeSignedBlob, long hashAlgorithmType, int m_Iinitmodel,
    			String m_password, byte[] m_signPfx, String m_keyType,
    			String m_container) throws RsaSignException {
    		byte[] sdata=null;
    		byte[] outData=null;
    		long[] outDataLen = new long[1];
    		int execflag=0;


    		//数字证书，软证书数字签名
    		if (m_Iinitmodel == 3)
    		{
    			byte[] bpix = m_signPfx;
    			// An empty key file is rejected before any engine call. A null array instead
    			// throws NullPointerException here, because this check sits outside the try.
    			if(bpix.length == 0)
    			{
    				errorlog("签名证书有误！");
    				debuglog("签名证书有误！");
    				throw new RsaSignException("签名证书有误！");
    			}
    			
                try
                {
    		    	// toBeSignedBlob goes to the engine as given, and hashAlgorithmType is still
    		    	// passed along. No digest is computed in this method.
    		    	execflag = apiengine.BCA_RsaSignByPkcs12(m_password.getBytes(), m_password.getBytes().length, bpix, bpix.length,
    		    			hashAlgorithmType, toBeSignedBlob, toBeSignedBlob.length, outData, outDataLen);
    		    	if (execflag == 0)
    		    	{
    		    		outData = new byte[(int) outDataLen[0]];
    		    		execflag = apiengine.BCA_RsaSignByPkcs12(m_password.getBytes(), m_password.getBytes().length, bpix, bpix.length,
    		    				hashAlgorithmType, toBeSignedBlob, toBeSignedBlob.length, outData, outDataLen);
    		    	}

                }
                catch (Exception e)
                {
                        e.printStackTrace();
                        errorlog("底层库出错,RSA签名出错！");
                        debuglog("底层库出错,RSA签名出错！");
                        throw new RsaSignException("底层库出错,RSA签名出错！");
                }
    		}
    		// 硬证书签名
    		else
    		{
    			try
    			{

    				// Only a key type that parses to 1 gives usage 1L, and any other number gives
    				// 2L. For example, "1" gives 1L, while "2" or "0" give 2L. A non-numeric or
    				// null string throws NumberFormatException, which the catch below turns into
    				// RsaSignException.
    				long usage=(Integer.parseInt(m_keyType) == 1) ?
    					1L : 2L;

    				execflag =apiengine.BCA_RsaSign(m_container.getBytes(),m_container.getBytes().length,
    						usage,m_password.getBytes(),m_password.getBytes().length,
    						hashAlgorithmType,toBeSignedBlob,toBeSignedBlob.length,
    						outData,outDataLen);
    		    	if (execflag == 0)
    		    	{
    		    		outData = new byte[(int) outDataLen[0]];
    		    		execflag = apiengine.BCA_RsaSign(m_container.getBytes(),m_container.getBytes().length, usage, m_password.getBytes(), m_password.getBytes().length, hashAlgorithmType, toBeSignedBlob,
    		    				toBeSignedBlob.length, outData, outDataLen);
    		    	}

    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				errorlog("底层库出错,RSA签名出错！");
    				debuglog("底层库出错,RSA签名出错！");
    				throw new RsaSignException("底层库出错,RSA签名出错！");
    			}

    		}
    		// Shared check for both key sources, covering a non-zero code from either pass.
    		if(execflag!=0)
    		{
    			errorlog("RSA签名出错！");
    			debuglog("RSA签名出错！");
    			throw new RsaSignException("RSA签名出错！");
    		}
    		// Exactly outDataLen[0] bytes are copied into a fresh array, so the returned length
    		// follows the value reported by the second pass. For example, a 128-byte buffer with a
    		// reported length of 128 gives 128 bytes.
    		sdata = new byte[(int) outDataLen[0]];
    		System.arraycopy(outData,0,sdata,0,(int)outDataLen[0]);
    		return sdata;
    	}
    	/**
    	 * RSA签名，先对数据计算摘要
    	 * 
    	 * @param apiengine
    	 *            底层实例
    	 * @param hashAlgorithmType
    	 *            摘要算法类型
    	 * @param toBeSignedBlob
    	 *            待签名的数据
    	 * @param m_Iinitmodel
    	 *            初始化模式
    	 * @param m_password
    	 *            签名密码
    	 * @param m_signPfx
    	 *            pfx签名证书
    	 * @param m_keyType
    	 *            证书类型
    	 * @param m_container
    	 *            签名容器名
    	 * @return String 返回签名结果Base64
    	 * @throws Base64Exception
    	 *             base64编码错误
    	 * @throws HashException
    	 *             对签名数据摘要时出错
    	 * @throws RsaSignException
    	 *             RSA签名出错
    	 */
    	public String BJK_RsaSign(BjcaApiEngine apiengine,
    			byte[] toBeSignedBlob, long hashAlgorithmType, int m_Iinitmodel,
    			String m_password, byte[] m_signPfx, String m_keyType,
    			String m_container) throws Base64Exception, HashException,
    			RsaSignException {
    		Base64Util base64Util = new Base64Util(applicationName);
    		HashUtil hashUtil = new HashUtil(applicationName);
    		String sdata = null;
                    
    		byte[] outData = null;
    		long[] outDataLen = new long[1];

    		// The digest is computed before the mode is checked, so a HashException or a null
    		// toBeSignedBlob surfaces before the key file is examined. Both branches then sign
    		// hashData, not the original data.
    		byte[] hashData = hashUtil.BJS_HashBytes(apiengine, hashAlgorithmType,
    				toBeSignedBlob, toBeSignedBlob.length);
    		int execflag = 0;

    		//数字证书，软证书数字签名

    		if (m_Iinitmodel == 3){
    			byte[] bpix = m_signPfx;
    			// The empty key file check comes after hashing, so a hash failure takes
    			// precedence.
    			if(bpix.length == 0){
    				errorlog("error:length of cert is 0,签名证书有误！");
    				debuglog("error:length of cert is 0,签名证书有误！");
    				throw new RsaSignException("签名证书有误！");
    			}
    			
                try{
    		    	// The same hashAlgorithmType that produced the digest is passed again to the
    		    	// signing call.
    		    	execflag = apiengine.BCA_RsaSignByPkcs12(m_password.getBytes(), m_password.getBytes().length, bpix, bpix.length,
    		    			hashAlgorithmType, hashData, hashData.length, outData, outDataLen);
    		    	if (execflag == 0)
    		    	{
    		    		outData = new byte[(int) outDataLen[0]];
    		    		execflag = apiengine.BCA_RsaSignByPkcs12(m_password.getBytes(), m_password.getBytes().length, bpix, bpix.length,
    		    				hashAlgorithmType, hashData, hashData.length, outData, outDataLen);
    		    	}

                }catch (Exception e){
                        e.printStackTrace();
                        errorlog("底层库出错,RSA签名出错！");
                        debuglog("底层库出错,RSA签名出错！");
                        throw new RsaSignException("底层库出错,RSA签名出错！");
                }
    		}
    		// 硬证书签名
    		else{
    			try
    			{
    				// Same mapping as in BJK_RsaSignNoHash: 1 gives 1L, any other number gives 2L,
    				// and unparseable text becomes RsaSignException.
    				long usage=(Integer.parseInt(m_keyType) == 1) ?
    						1L : 2L;

    				execflag =apiengine.BCA_RsaSign(m_container.getBytes(),m_container.getBytes().length,
    						usage,m_password.getBytes(),m_password.getBytes().length,
    						hashAlgorithmType,hashData,hashData.length,
    						outData,outDataLen);
    		    	if (execflag == 0)
    		    	{
    		    		outData = new byte[(int) outDataLen[0]];
    		    		execflag = apiengine.BCA_RsaSign(m_container.getBytes(),m_container.getBytes().length, usage, m_password.getBytes(), m_password.getBytes().length, hashAlgorithmType, hashData,
    		    				hashData.length, outData, outDataLen);
    		    	}

    			}
    			catch (Exception e)
    			{
    				e.printStackTrace();
    				errorlog("底层库出错,RSA签名出错！");
    				debuglog("底层库出错,RSA签名出错！");
    				throw new RsaSignException("底层库出错,RSA签名出错！");
    			}

    		}
    		if(execflag!=0)
    		{
    			errorlog("RSA签名出错！");
    			debuglog("RSA签名出错！");
    			throw new RsaSignException("RSA签名出错！");
    		}
    		// Encodes the entire buffer sized by the first pass.
    		sdata = base64Util.BJS_EncodeBase64(outData);
    		return sdata;
    	}

    	/**
    	 * 对文件计算摘要后RSA签名
    	 */
    	public String BJK_RsaSign_File(BjcaApiEngine apiengine,
    			String toBeSignedFileName, long signMethod, int m_Iinitmodel,
    			String m_password, byte[] m_signPfx, String m_keyType,
    			String m_container) throws HashException, RsaSignException,
    			Base64Exception {
    		Base64Util base64Util = new Base64Util(applicationName);
    		String sdata = null;
    		byte[] outData = null;
    		long[] outDataLen = new long[1];
    		int execflag;

    		HashUtil hashUtil = new HashUtil(applicationName);

    		// signMethod is narrowed to int for the file digest but passed as a long to the
    		// signing calls, so one value serves both.
    		byte[] hashData = hashUtil.BJS_HashFile(apiengine,
    				(int) signMethod, toBeSignedFileName);

    		execflag = 0;

    		// Mode 3 signs with the supplied key file; every other value uses the container and
    		// key type.
    		if (m_Iinitmodel == 3) {
    			byte[] bpix = m_signPfx;
    			if (bpix.length == 0) {
    				errorlog("签名证书有误！");
    				debuglog("签名证书有误！");
    				throw new RsaSignException("签名证书有误！");
    			}

    			try {
    				execflag = apiengine.BCA_RsaSignByPkcs12(
    						m_password.getBytes(), m_password.getBytes().length, bpix,
    						bpix.length, signMethod, hashData, hashData.length,
    						outData, outDataLen);
    				if (execflag == 0) {
    					outData = new byte[(int) outDataLen[0]];
    					execflag = apiengine.BCA_RsaSignByPkcs12(
    							m_password.getBytes(), m_password.getBytes().length, bpix,
    							bpix.length, signMethod, hashData,
    							hashData.length, outData, outDataLen);
    				}
    			} catch (Exception e) {
    				e.printStackTrace();
    				errorlog("底层库出错,RSA签名出错！");
    				debuglog("底层库出错,RSA签名出错！");
    				throw new RsaSignException("底层库出错,RSA签名出错！");
    			}

    		} else {
    			try {
    				// Key-type to usage mapping as in the other signing methods.
    				long usage=(Integer.parseInt(m_keyType) == 1) ?
    						1L : 2L;
    				execflag = apiengine.BCA_RsaSign(m_container.getBytes(),
    						m_container.getBytes().length, usage,
    						m_password.getBytes(), m_password.getBytes().length,
    						signMethod, hashData, hashData.length, outData,
    						outDataLen);
    				if (execflag == 0) {
    					outData = new byte[(int) outDataLen[0]];
    					execflag = apiengine.BCA_RsaSign(m_container.getBytes(),
    							m_container.getBytes().length, usage,
    							m_password.getBytes(), m_password.getBytes().length,
    							signMethod, hashData, hashData.length, outData,
    							outDataLen);
    				}

    			} catch (Exception e) {
    				e.printStackTrace();
    				errorlog("底层库出错,RSA签名出错！");
    				debuglog("底层库出错,RSA签名出错！");
    				throw new RsaSignException("底层库出错,RSA签名出错！");
    			}

    		}
    		if (execflag != 0) {
    			errorlog("RSA签名出错！");
    			debuglog("RSA签名出错！");
    			throw new RsaSignException("RSA签名出错！");
    		}
    		// The signature bytes are returned Base64 encoded.
    		sdata = base64Util.BJS_EncodeBase64(outData);
    		return sdata;
    	}

    	/**
    	 * RSA验证签名时计算文件的摘要
    	 * 
    	 * @param apiengine
    	 *            底层实例
    	 * @param toBeSignedFile
    	 *            原文文件名
    	 * @param beSignedBlob
    	 *            经BASE64编码签名结果数据
    	 * @param cert
    	 *            经BASE64编码签名证书
    	 * @param signMethod
    	 *            摘要算法类型
    	 * @return boolean
    	 * @throws Base64Exception
    	 *             将数据解码时出错
    	 * @throws HashException
    	 *             计算数据摘要时出错
    	 * @throws RsaVerifySignException
    	 *             RSA验证出错
    	 * @throws GetCertInfoException
    	 *             取证书信息出错
    	 */

    	public boolean BJK_RsaVerify_File(BjcaApiEngine apiengine, String toBeSignedFile,
    			String beSignedBlob, String cert,
    			long signMethod)
                throws
                Base64Exception, HashException,
                GetCertInfoException, RsaVerifySignException  
        {
    		Base64Util base64Util = new Base64Util(applicationName);
    		boolean succ = true;

    		HashUtil hashUtil = new HashUtil(applicationName);

    		// Failures surface in this order: the signature is decoded first, then the file is
    		// hashed, then the certificate is decoded. So a bad Base64 signature is reported
    		// before a problem with the file.
    		byte[] bdecodeBlob = base64Util.BJS_DecodeBase64(beSignedBlob);
    		byte[] hashData = hashUtil.BJS_HashFile(apiengine, (int) signMethod,
    				toBeSignedFile);

    		byte[] bcert = base64Util.BJS_DecodeBase64(cert);

    		byte[] binfo = null;
    		long[] infoLen = new long[1];
    		int execflag = 0;
    		try {
    			// Same two-pass certificate-info lookup as in BJK_RsaEncrypt, fed with the decoded
    			// certificate bytes.
    			execflag = apiengine.BCA_GetCertificateInfo(bcert, bcert.length,
    					20L, binfo, infoLen);
    			if (execflag == 0) {
    				binfo = new byte[(int) infoLen[0]];
    				execflag = apiengine.BCA_GetCertificateInfo(bcert,
    						bcert.length, 20L, binfo,
    						infoLen);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			errorlog("底层库出错,取证书信息出错！");
    			debuglog("底层库出错,取证书信息出错！");
    			throw new GetCertInfoException("底层库出错,取证书信息出错！");
    		}

    		if (execflag != 0) {
    			errorlog("取证书信息出错！");
    			debuglog("取证书信息出错！");
    			throw new GetCertInfoException("取证书信息出错！");
    		}

    		try {
    			// A single call with no sizing pass. It receives the file digest, the certificate
    			// information and its length, and the decoded signature.
    			execflag = apiengine.BCA_RsaVerifySign(signMethod,
    					hashData, hashData.length, binfo, infoLen[0],
    					bdecodeBlob, bdecodeBlob.length);
    		} catch (Exception e) {
    			e.printStackTrace();
    			errorlog("底层库出错,RSA验签名出错！");
    			debuglog("底层库出错,RSA验签名出错！");
    			throw new RsaVerifySignException("底层库出错,RSA验签名出错！");
    		}

    		// A non-zero result returns false instead of throwing. Only an exception thrown by the
    		// engine becomes RsaVerifySignException.
    		if (execflag != 0) {
    			errorlog("RSA验签名出错！");
    			debuglog("RSA验签名出错！");
    			return false;
    		}

    		// succ is never changed, so reaching this line returns true.
    		return succ;
    	}

        /**
         * RSA验证签名不计算摘要
         * 
         * @param apiengine
         *            底层实例
         * @param toBeSignedBlob
         *            原文数据
         * @param beSignedBlob
         *            签名结果数据
         * @param cert
         *            作为验证签名的证书
         * @param signMethod
         *            验证签名摘要算法类型
         * @return boolean true or false
         * @throws RsaVerifySignException
         *             RSA验证出错
         * @throws GetCertInfoException
         *             取证书信息出错
         */
              
        public boolean BJK_RsaVerifyNoHash(BjcaApiEngine apiengine,
                                        byte[] toBeSignedBlob, byte[] beSignedBlob,
                                        byte[] cert, long signMethod)
                throws
                GetCertInfoException, RsaVerifySignException {
        	
            // Unlike BJK_RsaVerify_File, all inputs arrive as raw bytes, so no Base64 decoding or
            // hashing happens here.
            boolean succ = true;


            byte[] binfo = null;
            long[] infoLen = new long[1];
            int execflag = 0;
            
            try{
                // Two-pass lookup on the raw certificate bytes. A null cert fails inside the try
                // and becomes GetCertInfoException.
                execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length, 20L, binfo, infoLen);
                if (execflag == 0){
                    binfo = new byte[(int) infoLen[0]];
                    execflag =apiengine.BCA_GetCertificateInfo(cert, cert.length, 20L, binfo, infoLen);
                }
            }catch (Exception e){
                e.printStackTrace();
                errorlog("底层库出错,取证书信息出错！");
                debuglog("底层库出错,取证书信息出错！");
                throw new GetCertInfoException("底层库出错,取证书信息出错！");
            }

            if(execflag!=0)
            {
            	errorlog("取证书信息出错！");
            	debuglog("取证书信息出错！");
            	throw new GetCertInfoException("取证书信息出错！");
            }
            
            
            try{
                // toBeSignedBlob is passed without hashing, while signMethod still names the
                // algorithm for the engine.
                execflag = apiengine.BCA_RsaVerifySign(signMethod,
                                                toBeSignedBlob,
                                                toBeSignedBlob.length,
                                                binfo,
                                                infoLen[0], beSignedBlob,
                                                beSignedBlob.length);
            }catch (Exception e){
                e.printStackTrace();
                errorlog("底层库出错,RSA验签名出错！");
                debuglog("底层库出错,RSA验签名出错！");
                throw new RsaVerifySignException("底层库出错,RSA验签名出错！");
            }

            // A failed verification returns false. Only an engine exception throws.
            if (execflag != 0) {
            	errorlog("RSA验签名出错！");
            	debuglog("RSA验签名出错！");
            	
                return false;
            }

            return succ;
        } 
    	/**
    	 * 
    	 * RSA验证签名计算摘要
    	 * 
    	 * @param apiengine
    	 *            底层实例
    	 * @param toBeSignedBlob
    	 *            原文数据
    	 * @param beSignedBlob
    	 *            经BASE64编码的签名结果数据
    	 * @param cert
    	 *            作为验证签名的证书
    	 * @param hashAlgorithmType
    	 *            验证签名摘要算法类型
    	 * @return boolean true or false
    	 * @throws Base64Exception
    	 *             将数据解码时出错
    	 * @throws HashException
    	 *             计算数据摘要时出错
    	 * @throws RsaVerifySignException
    	 *             RSA验证出错
    	 * @throws GetCertInfoException
    	 *             取证书信息出错
    	 */
    	public boolean BJK_RsaVerify(BjcaApiEngine apiengine,
    			byte[] toBeSignedBlob, String beSignedBlob, byte[] cert,
    			long hashAlgorithmType) throws
    			HashException, GetCertInfoException,
    			Base64Exception, RsaVerifySignException 
    	{
    		Base64Util base64Util = new Base64Util(applicationName);
    		HashUtil hashUtil = new HashUtil(applicationName);
    		boolean succ = true;
    		// The data is hashed before the certificate is examined, so a HashException comes
    		// before any certificate error.
    		byte[] hashData = hashUtil.BJS_HashBytes(apiengine,
    				hashAlgorithmType, toBeSignedBlob, toBeSignedBlob.length);

    		byte[] binfo = null;
    		long[] infoLen = new long[1];
    		int execflag = 0;
    		try {
    			execflag = apiengine.BCA_GetCertificateInfo(cert, cert.length,
    					20L, binfo, infoLen);
    			if (execflag == 0) {
    				// Second pass with binfo sized from infoLen[0].
    				binfo = new byte[(int) infoLen[0]];
    				execflag = apiengine.BCA_GetCertificateInfo(cert,
    						cert.length, 20L, binfo,
    						infoLen);
    			}
    		} catch (Exception e) {
    			e.printStackTrace();
    			errorlog("底层库出错,取证书信息出错！");
    			debuglog("底层库出错,取证书信息出错！");
    			throw new GetCertInfoException("底层库出错,取证书信息出错！");
    		}

    		if (execflag != 0) {
    			errorlog("取证书信息出错！");
    			debuglog("取证书信息出错！");
    			throw new GetCertInfoException("取证书信息出错！");
    		}
    		// The signature is decoded only after the certificate info succeeds. So when both the
    		// certificate and the Base64 are bad, GetCertInfoException is raised first.
    		byte[] beSignBuf = base64Util.BJS_DecodeBase64(beSignedBlob);
    		try {
    			execflag = apiengine.BCA_RsaVerifySign(hashAlgorithmType,
    					hashData, hashData.length, binfo, infoLen[0],
    					beSignBuf, beSignBuf.length);
    		} catch (Exception e) {
    			e.printStackTrace();
    			errorlog("底层库出错,RSA验签名出错！");
    			debuglog("底层库出错,RSA验签名出错！");
    			throw new RsaVerifySignException("底层库出错,RSA验签名出错！");
    		}

    		if (execflag != 0) {
    			// Only this verify method writes the engine's return code into the error log.
    			errorlog("RSA验签名出错！,错误码 == " + execflag);
    			debuglog("RSA验签名出错！");
    			return false;
    		}

    		return succ;
    	}        
        
 



}
