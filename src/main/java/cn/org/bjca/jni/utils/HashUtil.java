/*
 * Computes message digests through a native engine passed in on each call, logging failures with
 * the inherited log methods and rethrowing them as HashException. The two one-shot methods call
 * BCA_Hash twice: first to learn the digest length, then to fill a buffer of that size. One
 * returns Base64 text and the other returns raw bytes. The streaming methods share the hashObj
 * handle, which must be used in the order create, update, finalize. The file method runs the same
 * cycle with its own local handle over 1024-byte reads.
 */
package cn.org.bjca.jni.utils;

import bjcasafeapi.BjcaApiEngine;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.utils.Base64Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class HashUtil extends SuperUtil {
	public HashUtil(String appName){
		super(appName);
	}
	/**
	 * 对消息数据进行哈希运算,返回base64的哈希摘要
	 * @param apiengine
	 * @param ALGID
	 * 0x0401,SGD_SHA1:SHA-1算法;
     * 0x0400,SGD_SM3:SM3算法
	 * @param data		待进行哈希运算的数据
	 * @param dataLen	散列数据的实际长度
	 * @return	整体数据摘要，并将结果做base64运算
	 */
	public String BJS_Hash(BjcaApiEngine apiengine,long ALGID, byte[] data, int dataLen)throws HashException,Base64Exception{
		Base64Util base64Util = new Base64Util(applicationName);
		//对消息数据进行哈希运算
		//	输入参数：
//			ALGID		要使用的算法ID
//			pbData		待进行哈希运算的数据
//			ulDataLen	散列数据的实际长度
		//  输出参数：
//			pbHashData  散列的消息摘要，空间需要外部申请；
//			pulHashLen	摘要的长度
		String strdata = null;
		int execflag = 0;
		byte[] dhash = null;
		// Single-element array used as an out parameter: the engine writes the digest length into
		// outLen[0].
		long[] outLen = new long[1];
		try{
			//第一次调用BCA_Hash，获取摘要长度并写入outLen
			execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash, outLen);
			if(execflag == 0){
				// Sizes the buffer from the length reported by the first call; for example, a
				// reported 32 gives a 32-byte array for the second call to fill.
				dhash = new byte[(int) outLen[0]];
				execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash, outLen);
			}
		}catch(Exception e){
			strdata = null;
			errorlog("Exception in dynamic link libraries,BCA_Hash",e);
			debuglog("Exception in dynamic link libraries,BCA_Hash");
			throw new HashException("Exception in dynamic link libraries,BCA_Hash");
		}
		// Encoding runs before the status check, so a result is returned only when the second call
		// returned 0 and the encoding produced a value; in every other case a HashException is
		// thrown.
		strdata = base64Util.BJS_EncodeBase64(dhash);
		if(execflag==0 && strdata!=null)
			return strdata;
		else{
			strdata = null;
			errorlog("Failed to hash,BCA_Hash");
			debuglog("Failed to hash,BCA_Hash");
			throw new HashException("Failed to hash,BCA_Hash");
		}
	}
	
	/**
	 * Hash摘要运算，返回字节数组
	 * @param apiengine
	 * @param ALGID
	 * 0x0401,SGD_SHA1:SHA-1算法;
     * 0x0400,SGD_SM3:SM3算法
	 * @param data 待运算数据
	 * @param dataLen 待运算数据长度
	 * @return
	 */
	public byte[] BJS_HashBytes(BjcaApiEngine apiengine,long ALGID, byte[] data, int dataLen)throws HashException{
		byte[] bdata = null;
		byte[] dhash = null;
		long[] outLen = new long[1];
		int execflag = 0;
		try{
			//第一次调用BCA_Hash，获取摘要长度并写入outLen
			execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash, outLen);
			// If the length query fails, bdata stays null and the nonzero execflag leads to the
			// exception below.
			if(execflag == 0){
				dhash = new byte[(int) outLen[0]];
				execflag = apiengine.BCA_Hash(ALGID, data, dataLen, dhash, outLen);
				// Copies into a new array sized by outLen[0] as written by the second call, so the
				// result holds only the reported digest bytes.
				bdata = new byte[(int) outLen[0]];
				System.arraycopy(dhash, 0, bdata, 0, (int) outLen[0]);
			}
		}catch(Exception e){
			bdata = null;
			errorlog("Exception in dynamic link libraries,BCA_Hash",e);
			debuglog("Exception in dynamic link libraries,BCA_Hash");
			throw new HashException("Exception in dynamic link libraries,BCA_Hash");
		}
		if(execflag!=0){
			bdata = null;	//BCA_Hash返回值不是0认为错误，清空摘要数据。
			errorlog("Failed to hash,BCA_Hash");
			debuglog("Failed to hash,BCA_Hash");
			throw new HashException("Failed to hash,BCA_Hash");
		}else{
			return bdata;
		}
	}
	
	
	
	/**
	 * Native hash handle shared by BJS_HashInit, BJS_HashUpdate and BJS_HashFinal, where 0 means
	 * no streaming hash is open. One instance therefore carries one streaming hash at a time:
	 * Init, then any number of Updates, then Final.
	 */
	private long[] hashObj = new long[1];
	/**
	 * hash 初始化方法
	 * @param apiengine
	 * @param hashAlg
	 * @return
	 * @throws HashException
	 */
	public boolean BJS_HashInit(BjcaApiEngine apiengine,long hashAlg) throws HashException {
		//BCA_API_RV BCA_CALL BCA_CreateHashObj(IN BCA_ALGO uiId, OUT BCA_OBJHANDLE *phObject);
		int rv = 0 ;
		try {
			// The engine writes the new handle into hashObj[0], and calling Init again overwrites
			// the stored handle.
			rv = apiengine.BCA_CreateHashObj(hashObj,hashAlg);
		} catch (Exception see) {
			see.printStackTrace();
			errorlog("Exception in dynamic link libraries,BCA_CreateHashObj",see);
			debuglog("Exception in dynamic link libraries,BCA_CreateHashObj");
			throw new HashException("Exception in dynamic link libraries,BCA_CreateHashObj");
		} 
		if(rv==0){
			return true;
		}
		else{
			errorlog("Failed to hash,BCA_CreateHashObj");
			debuglog("Failed to hash,BCA_CreateHashObj");
			throw new HashException("Failed to hash,BCA_CreateHashObj");
		}
	}
	
	/**
	 * update 更新算法数据
	 * @param inData
	 * @param inDataLen
	 * @return
	 * @throws HashException
	 */
	public int BJS_HashUpdate(BjcaApiEngine apiengine,byte[] inData,long inDataLen) throws HashException {
		//BCA_API_RV BCA_CALL  BCA_HashUpdate(IN BCA_OBJHANDLE hObject,IN BCA_BYTE *in,IN unsigned  long inLen);
		int rv = 0;
		// A zero handle means Init has not succeeded yet or Final has already released it.
		if(hashObj[0]==0){
			errorlog("Failed to initialize,BJS_HashUpdate");
			debuglog("Failed to initialize,BJS_HashUpdate");
			throw new HashException("Failed to initialize,BJS_HashUpdate");
		}
		try {
			rv = apiengine.BCA_HashUpdate(hashObj[0],inData,inDataLen);
		} catch (Exception see) {
			errorlog("Exception in dynamic link libraries,BCA_HashUpdate",see);
			debuglog("Exception in dynamic link libraries,BCA_HashUpdate");
			throw new HashException("Exception in dynamic link libraries,BCA_HashUpdate");
		} 
		if(rv==0){
			return 0 ;
		}else{
			errorlog("Failed to hash,BCA_HashUpdate");
			debuglog("Failed to hash,BCA_HashUpdate");
			throw new HashException("Failed to hash,BCA_HashUpdate");
		}
	}
	
	/**
	 * hash 运算结束
	 * @return
	 * @throws HashException
	 */
	public byte[] BJS_HashFinal(BjcaApiEngine apiengine) throws HashException{
		//BCA_API_RV BCA_CALL  BCA_HashFinal(IN BCA_OBJHANDLE hObject, OUT BCA_BYTE *out, INOUT unsigned  long *outLen);
		byte[] outData = new byte[50];
		// outData is a fixed 50-byte buffer, and the engine reports in outlen[0] how many of those
		// bytes hold the digest.
		long[] outlen  = new long[1];
		int rv = 0;
		if(hashObj[0]==0){
			errorlog("Failed to initialize,BJS_HashFinal");
			debuglog("Failed to initialize,BJS_HashFinal");
			throw new HashException("Failed to initialize,BJS_HashFinal");
		}
		try {
			rv = apiengine.BCA_HashFinal(hashObj[0],outData, outlen);
		} catch (Exception see) {
			errorlog("Exception in dynamic link libraries,BCA_HashFinal",see);
			debuglog("Exception in dynamic link libraries,BCA_HashFinal");
			throw new HashException("Exception in dynamic link libraries,BCA_HashFinal");
		} finally{
			// Runs whether the final call succeeds, fails or throws, so the handle is released and
			// then zeroed; a later Update or Final throws until Init is called again.
			apiengine.BCA_DestroyHashObj(hashObj[0]);
			hashObj[0]=0;
		}
		if (rv == 0) {
			//调用成功时只返回实际长度的摘要值
			byte[] rvbuf = new byte[(int)outlen[0]];
			System.arraycopy(outData, 0, rvbuf, 0, (int)outlen[0]);
			return rvbuf ;
		}else{
			errorlog("Failed to hash,BCA_HashFinal");
			debuglog("Failed to hash,BCA_HashFinal");
			throw new HashException("Failed to hash,BCA_HashFinal");
		}
	}
	
	
	/**
	 * 文件hash摘要运算，分块读取文件并进行摘要运算
	 * 
	 * @param apiengine
	 * @param ALGID
	 * 0x0401,SGD_SHA1:SHA-1算法;
     * 0x0400,SGD_SM3:SM3算法
	 * @param sFilePath	文件路径
	 * @throws HashException 
	 */
	public byte[] BJS_HashFile(BjcaApiEngine apiengine,long ALGID, String sFilePath) throws HashException{
		byte[] bdata = null;
		FileInputStream fis = null;
		// Output buffer is 32 bytes, the SM3 digest size; a SHA-1 digest fills its first 20.
		byte[] dhash = new byte[32];//预先分配摘要输出空间
		long[] outLen = new long[1];
		// Local handle, so hashing a file does not touch the shared hashObj handle.
		long[] hash = new long[1];
		BufferedInputStream bins = null;
		try{
			File file = new File(sFilePath);
			
			byte[] data = new byte[1024];
			fis = new FileInputStream(file);
			bins = new BufferedInputStream(fis, 1024);
			long filelen = file.length();
			int rv = apiengine.BCA_CreateHashObj(hash, ALGID);
			if (rv!=0) {
				errorlog("Failed to initialize,BJS_HashFile");
				debuglog("Failed to initialize,BJS_HashFile");
				throw new HashException("Failed to initialize,BJS_HashFile");
			}
			
			// Runs at most filelen/1024 + 1 rounds; a 2500-byte file needs up to 3, with reads
			// such as 1024, 1024 and 452 bytes. The available() check stops early, and for an
			// empty file no data is fed before Final.
			for (long i = 0; i < filelen / 1024 + 1; i++) {
				if(bins.available()<=0) {
					break;
				}
				int datalen = bins.read(data);
				// datalen passes the count read in this round, so a short last block is hashed
				// without the stale tail of data.
				rv = apiengine.BCA_HashUpdate(hash[0], data, datalen);
				if (rv!=0) {
					errorlog("Failed to hash,BCA_HashUpdate");
					debuglog("Failed to hash,BCA_HashUpdate");
					throw new HashException("Failed to hash,BCA_HashUpdate");
				}
			}
			// The handle is destroyed in the finally block, whether final succeeds or fails.
			rv = apiengine.BCA_HashFinal(hash[0], dhash, outLen);
			if (rv!=0) {
				errorlog("Failed to hash,BCA_HashFinal");
				debuglog("Failed to hash,BCA_HashFinal");
				throw new HashException("Failed to hash,BCA_HashFinal");
			} else {
				// Copies only outLen[0] bytes out of dhash into a right-sized array.
				bdata = new byte[(int) outLen[0]];
				System.arraycopy(dhash, 0, bdata, 0, (int) outLen[0]);
				return bdata;
			}
		}catch(IOException e){
			bdata = null;
			e.printStackTrace();
			errorlog("IOException,BJS_HashFile");
			debuglog("IOException,BJS_HashFile");
			throw new HashException("IOException,BJS_HashFile");
		}finally{
			// Destroys the handle only if creation wrote a nonzero one, on both the success path
			// and the exception path.
			if(hash[0]!=0){
				apiengine.BCA_DestroyHashObj(hash[0]);
			}
			try {
				if(fis!=null){
					fis.close();
				}
				if(bins!=null){
					bins.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
