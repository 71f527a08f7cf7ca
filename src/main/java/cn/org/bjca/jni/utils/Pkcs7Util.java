/*
 * Wraps a native crypto engine's PKCS#7 calls: plain data encoding and decoding, attached signing
 * and signed-data decoding, enveloping with a certificate, a custom envelope made of an encrypted
 * random key plus symmetric ciphertext, and combined sign-and-envelope. Most engine calls are made
 * twice. The first call passes a null output buffer so the engine writes the needed size into a
 * one-element long array, and the second call passes a buffer of that size. Higher operations call
 * BJE_Pkcs7Encode first to wrap input as PKCS#7 data and BJE_Pkcs7Decode last to unwrap it, so the
 * two must stay paired. Binary results leave as Base64 through Base64Util. Older methods throw
 * typed exceptions, while the Ex and SignAndEnvelope methods catch everything and return null.
 */
package cn.org.bjca.jni.utils;

import bjcasafeapi.BjcaApiEngine;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.Pkcs7DecodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7EncodeException;
import cn.org.bjca.exception.Pkcs7SignException;
import cn.org.bjca.exception.Pkcs7VerifySignException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.utils.Base64Util;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Declares no fields of its own; every method receives the engine as a parameter, so one instance
 * can serve calls made with different engines.
 */
public class Pkcs7Util extends SuperUtil{
	/**
	 * The name is passed to SuperUtil; the methods later build their Base64Util and NumberUtil
	 * helpers from the inherited applicationName.
	 */
	public Pkcs7Util(String appName){
		super(appName);
	}
	
	/**
	 * toBlen is handed to the engine as the input length, so it should match the part of
	 * toBeEncodedBlob meant to be encoded.
	 */
	public byte[] BJE_Pkcs7Encode(BjcaApiEngine apiengine, byte[] toBeEncodedBlob, long toBlen) throws Pkcs7EncodeException{
			byte[] dPkcs7 = null;
			
			byte[] btemp = null;
			long[] ltemp = new long[1];
			
			int execflag = 0;
			try {
				// First pass with btemp still null only asks for the output size, which the engine
				// writes into ltemp[0].
				execflag = apiengine.BCA_Pkcs7_EncodeData(toBeEncodedBlob, toBlen, btemp, ltemp);
				if (execflag == 0) {
					// The buffer is sized from the first call; the second call fills it and
					// rewrites ltemp[0] with the length actually produced.
					btemp = new byte[(int) ltemp[0]];
					execflag = apiengine.BCA_Pkcs7_EncodeData(toBeEncodedBlob, toBlen, btemp, ltemp);
				}
			} catch (Exception e) {
				dPkcs7 = null;
				e.printStackTrace();
				errorlog("底层库出错,PKCS7编码出错!");
				debuglog("底层库出错,PKCS7编码出错!");
				throw new Pkcs7EncodeException("底层库出错,PKCS7编码出错!");
			}
			
			// One check covers both passes: if the first pass fails, btemp stays null and this
			// throws before the copy below could touch it.
			if(execflag != 0){
				errorlog("PKCS7编码出错 ："+execflag);
				debuglog("PKCS7编码出错 ："+execflag);
				throw new Pkcs7EncodeException("PKCS7编码出错！");
			}
			
			// Copies only ltemp[0] bytes from the second call, so the returned array has exactly
			// the length the engine reported.
			dPkcs7 = new byte[(int) ltemp[0]];
			System.arraycopy(btemp, 0, dPkcs7, 0, (int) ltemp[0]);
			return dPkcs7;
	}
	
	/**
	 * getBytes uses the platform default charset; BJE_Pkcs7Decode also builds its String with the
	 * default charset, so a round trip matches only on the same platform setting.
	 */
	public byte[] BJE_Pkcs7Encode(BjcaApiEngine apiengine, String toBeEncodedBlob) throws Pkcs7EncodeException{
		byte[] dPkcs7 = null;
		
		byte[] btemp = null;
		long[] ltemp = new long[1];
		
		byte[] braw = toBeEncodedBlob.getBytes();
		int execflag = 0;
		try {
			execflag = apiengine.BCA_Pkcs7_EncodeData(braw, braw.length, btemp, ltemp);
			if (execflag == 0) {
				btemp = new byte[(int) ltemp[0]];
				execflag = apiengine.BCA_Pkcs7_EncodeData(braw, braw.length, btemp, ltemp);
			}
		} catch (Exception e) {
			dPkcs7 = null;
			e.printStackTrace();
			errorlog("底层库出现错误,PKCS7编码出错！");
			debuglog("底层库出现错误,PKCS7编码出错！");
			throw new Pkcs7EncodeException("底层库出现错误,PKCS7编码出错！");
		}
		
		if(execflag != 0){
			errorlog("PKCS7编码出错 ："+execflag);
			debuglog("PKCS7编码出错 ："+execflag);
			throw new Pkcs7EncodeException("PKCS7编码出错！");
		}
		
		dPkcs7 = new byte[(int) ltemp[0]];
		System.arraycopy(btemp, 0, dPkcs7, 0, (int) ltemp[0]);
		return dPkcs7;
	}
	
	/**
	 * A null blob returns null without touching the engine; any other failure throws
	 * Pkcs7DecodeException.
	 */
	public String BJE_Pkcs7Decode(BjcaApiEngine apiengine, byte[] BeEncodedBlob, long BeEncodedBlobLen) throws Pkcs7DecodeException{
		String sdata = null;
		if(BeEncodedBlob == null)
			return null;
		
		byte[] btemp = null;
		long[] ltemp = new long[1];
		
		int execflag = 0;
		try {
			execflag = apiengine.BCA_Pkcs7_DecodeData(BeEncodedBlob, BeEncodedBlobLen, btemp, ltemp);
			if (execflag == 0) {
				btemp = new byte[(int) ltemp[0]];
				execflag = apiengine.BCA_Pkcs7_DecodeData(BeEncodedBlob, BeEncodedBlobLen, btemp, ltemp);
			}
		} catch (Exception e) {
			sdata = null;
			e.printStackTrace();
			errorlog("底层库出现错误，PKCS7解码出错！");
			debuglog("底层库出现错误，PKCS7解码出错！");
			throw new Pkcs7DecodeException("底层库出现错误，PKCS7解码出错！");
		}
		if(execflag != 0){
			errorlog("PKCS7解码出错 ："+execflag);
			debuglog("PKCS7解码出错 ："+execflag);
			throw new Pkcs7DecodeException("PKCS7解码出错！");
		}
		// Builds the text from the reported length with the default charset, mirroring the String
		// overload of BJE_Pkcs7Encode.
		sdata = new String(btemp,0, (int) ltemp[0]);
		return sdata;
	}
	
	/**
	 * Signs the data as attached PKCS#7 and returns it as Base64; m_Iinitmodel 3 takes the key
	 * from the PFX bytes and password, any other value uses the named container and m_keyType.
	 */
	public String BJE_Pkcs7Sign(BjcaApiEngine apiengine, byte[] toBeSignedBlob, long toBlen, long signMethod, int m_Iinitmodel, String m_password, byte[] m_signPfx, byte[] m_signCertBytes, String m_keyType, String m_container) throws Pkcs7SignException, Pkcs7EncodeException, Base64Exception{
		Base64Util base64Util = new Base64Util(applicationName);
		
		String sdata = null;
		byte[] outData = null;
		byte[] bp7data;
		
		long[] outDataLen = new long[1];
		
		// The input is wrapped as PKCS#7 data before signing; a failure here propagates as
		// Pkcs7EncodeException before any signing call.
		bp7data = BJE_Pkcs7Encode(apiengine, toBeSignedBlob, toBlen);
		int execflag = 0;
		
		if (m_Iinitmodel == 3) {
			// This runs outside the try, so a null password or PFX raises NullPointerException
			// instead of Pkcs7SignException.
			byte[] pin = m_password.getBytes();
			byte[] bpix = m_signPfx;
			byte[] bder = m_signCertBytes;
			
			try {
				execflag = apiengine.BCA_Pkcs7_EncodeSignedDataByP12(bpix, bpix.length, pin, pin.length, signMethod, bder, bder.length, bp7data, bp7data.length, outData,
						outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_EncodeSignedDataByP12(bpix, bpix.length, pin, pin.length, signMethod, bder, bder.length, bp7data, bp7data.length, outData,
							outDataLen);
				}
			} catch (Exception e) {
				sdata = null;
				e.printStackTrace();
				errorlog("底层库出现错误,签名信封编码出错!");
				debuglog("底层库出现错误,签名信封编码出错!");
				throw new Pkcs7SignException("底层库出现错误,签名信封编码出错!");
			}
			
		} else {
			byte[] bder = m_signCertBytes;
			// "1" gives key usage 1 and any other integer text gives 2, e.g. "0" or "2" both give
			// 2; non-numeric text throws NumberFormatException here, outside the try.
			long keyUsage = Integer.parseInt(m_keyType) == 1?1:2;
			
			try {
				execflag = apiengine.BCA_Pkcs7_EncodeSignedData(m_container.getBytes(), m_container.getBytes().length, keyUsage, bder, bder.length, signMethod, bp7data, bp7data.length,
						outData,  outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_EncodeSignedData(m_container.getBytes(), m_container.getBytes().length, keyUsage, bder, bder.length, signMethod, bp7data, bp7data.length,
							outData, outDataLen);
				}
			} catch (Exception e) {
				sdata = null;
				e.printStackTrace();
				errorlog("底层库出现错误,签名信封编码出错!");
				debuglog("底层库出现错误,签名信封编码出错!");
				throw new Pkcs7SignException("底层库出现错误,签名信封编码出错!");
			}
			
		}			
		
		// execflag holds the result of whichever branch ran; only a zero result is Base64-encoded.
		if (execflag != 0) {
			errorlog("签名信封编码出错 ："+execflag);
			debuglog("签名信封编码出错 ："+execflag);
			throw new Pkcs7SignException("签名信封编码出错!");
		} else {
			sdata = base64Util.BJS_EncodeBase64(outData);
		}
		
		return sdata;
	}
	
	/**
	 * Returns true when the engine's decode of the Base64-decoded blob reports 0 and false
	 * otherwise; the call passes null output buffers, so only lengths are requested.
	 */
	public boolean BJE_Pkcs7Verify(BjcaApiEngine apiengine, String beSignedBlob) throws Base64Exception, Pkcs7VerifySignException{
		Base64Util base64Util = new Base64Util(applicationName);
		
		byte[] bdecodeBlob;
		byte[] signerCertificate = null;
		long[] signerCertificateLen = new long[1];
		byte[] p7data = null;
		long[] p7dataLen = new long[1];
		byte[] sign = null;
		long[] signLen = new long[1];
		long[] digestAlgorithms = new long[1];
		
		bdecodeBlob = base64Util.BJS_DecodeBase64(beSignedBlob);
		
		int execflag = 0;
		try {
			// Made once, with no second pass; the certificate, content and signature are never
			// read here.
			execflag = apiengine.BCA_Pkcs7_DecodeSignedData(bdecodeBlob, bdecodeBlob.length, signerCertificate, signerCertificateLen, digestAlgorithms, p7data, p7dataLen, sign, signLen);
		} catch (Exception e) {
			e.printStackTrace();
			errorlog("底层库出现错误,签名信封解码出错!");
			debuglog("底层库出现错误,签名信封解码出错!");
			throw new Pkcs7VerifySignException("底层库出现错误,签名信封解码出错!");
		}
		if(execflag == 0){
			return true;
		}
		return false;
		
	}
	
	/**
	 * Returns the signer certificate as Base64, or null when the first decode pass reports a
	 * nonzero code.
	 */
	public String BJE_Pkcs7Verify_Cert(BjcaApiEngine apiengine, String beSignedBlob) throws Base64Exception, Pkcs7VerifySignException{
		Base64Util base64Util = new Base64Util(applicationName);
		
		byte[] bdecodeBlob;
		byte[] signerCertificate = null;
		long[] signerCertificateLen = new long[1];
		byte[] p7data = null;
		long[] p7dataLen = new long[1];
		byte[] sign = null;
		long[] signLen = new long[1];
		long[] digestAlgorithms = new long[1];
		
		bdecodeBlob = base64Util.BJS_DecodeBase64(beSignedBlob);
		String sdata = null;
		
		int execflag = 0;
		try {
			execflag = apiengine.BCA_Pkcs7_DecodeSignedData(bdecodeBlob, bdecodeBlob.length, signerCertificate, signerCertificateLen, digestAlgorithms, p7data, p7dataLen, sign,
					signLen);
			// A nonzero code gives null rather than an exception; only exceptions thrown by the
			// engine become Pkcs7VerifySignException.
			if(execflag != 0){
				return  null;
			}
				
			// All three output buffers are sized from the first pass before the second call fills
			// them.
			signerCertificate = new byte[(int) signerCertificateLen[0]];
			p7data = new byte[(int) p7dataLen[0]];
			sign = new byte[(int) signLen[0]];
			execflag = apiengine.BCA_Pkcs7_DecodeSignedData(bdecodeBlob, bdecodeBlob.length, signerCertificate, signerCertificateLen, digestAlgorithms, p7data, p7dataLen, sign, signLen);
		} catch (Exception e) {
			e.printStackTrace();
			errorlog("底层库出现错误,签名信封解码出错!");
			debuglog("底层库出现错误,签名信封解码出错!");
			throw new Pkcs7VerifySignException("底层库出现错误,签名信封解码出错!");
		}
		
		sdata = base64Util.BJS_EncodeBase64(signerCertificate);
		return sdata;
		
	}
	
	/**
	 * Returns a list of three strings in fixed order: decoded content text, Base64 signer
	 * certificate, Base64 signature; callers read them by index.
	 */
	public ArrayList BJE_getP7SignDataInfo(BjcaApiEngine apiengine, String beSignedBlob)  throws Base64Exception, Pkcs7DecodeException{
		Base64Util base64Util = new Base64Util(applicationName);
		ArrayList infoList = new ArrayList();
		
		byte[] bdecodeBlob;
		byte[] signerCertificate = null;
		long[] signerCertificateLen = new long[1];
		byte[] p7data = null;
		long[] p7dataLen = new long[1];
		byte[] sign = null;
		long[] signLen = new long[1];
		long[] digestAlgorithms = new long[1];
		
		bdecodeBlob = base64Util.BJS_DecodeBase64(beSignedBlob);
		
		int execflag = 0;
		try {
			execflag = apiengine.BCA_Pkcs7_DecodeSignedData(bdecodeBlob, bdecodeBlob.length, signerCertificate, signerCertificateLen, digestAlgorithms, p7data, p7dataLen, sign, signLen);
			if(execflag == 0){
				signerCertificate = new byte[(int) signerCertificateLen[0]];
				p7data = new byte[(int) p7dataLen[0]];
				sign = new byte[(int) signLen[0]];
				execflag = apiengine.BCA_Pkcs7_DecodeSignedData(bdecodeBlob, bdecodeBlob.length, signerCertificate, signerCertificateLen, digestAlgorithms, p7data, p7dataLen, sign, signLen);
			}
				
		} catch (Exception e) {
			e.printStackTrace();
			errorlog("底层库出现错误,取签名信封信息出错!");
			debuglog("底层库出现错误,取签名信封信息出错!");
			throw new Pkcs7DecodeException("底层库出现错误,取签名信封信息出错!");
		}
		
		// Covers both passes; after a failed first pass the buffers are still null, so throwing
		// here keeps the steps below from using them.
		if(execflag != 0){
			errorlog("取签名信封信息出错!");
			debuglog("取签名信封信息出错!");
			throw new Pkcs7DecodeException("取签名信封信息出错!");
		}
		
		// The length passed is the buffer size from the first pass rather than the p7dataLen
		// returned by the second.
		String p7dataString = this.BJE_Pkcs7Decode(apiengine, p7data, p7data.length);
		String signerCertificateString = base64Util.BJS_EncodeBase64(signerCertificate);
		String signString = base64Util.BJS_EncodeBase64(sign);
		
		// The insertion order is the index contract described on the method.
		infoList.add(p7dataString);
		infoList.add(signerCertificateString);
		infoList.add(signString);
		
		return infoList;
	}
	
	/**
	 * Wraps the text as PKCS#7 data, envelopes it for the given certificate with encryptMethod,
	 * and returns the envelope as Base64.
	 */
	public String BJE_Pkcs7EncodeEnvelope(BjcaApiEngine apiengine, String toBeEncryptedBlob, byte[] cert, long encryptMethod) throws Base64Exception, Pkcs7EncodeException, Pkcs7EncodeEnvelopeException{
		Base64Util base64Util = new Base64Util(applicationName);
		
		String sdata = null;
		byte[] bp7data;
		
		byte[] outData = null;
		long[] outDataLen = new long[1];
		
		// The String overload is used, so the text is turned into bytes with the default charset
		// before enveloping.
		bp7data = BJE_Pkcs7Encode(apiengine, toBeEncryptedBlob);
		
		int execflag = 0;
		try {
			execflag = apiengine.BCA_Pkcs7_EncodeEnvelopedData(bp7data, bp7data.length, cert, cert.length, encryptMethod, outData, outDataLen);
			if (execflag == 0) {
				outData = new byte[(int) outDataLen[0]];
				execflag = apiengine.BCA_Pkcs7_EncodeEnvelopedData(bp7data, bp7data.length, cert, cert.length, encryptMethod, outData, outDataLen);
			}
		} catch (Exception e) {
			sdata = null;
			e.printStackTrace();
			errorlog("底层库出错,生成数字信封出错!");
			debuglog("底层库出错,生成数字信封出错!");
			throw new Pkcs7EncodeEnvelopeException("底层库出错,生成数字信封出错!");
		}
		
		// Success returns Base64; a nonzero code throws Pkcs7EncodeEnvelopeException, so this
		// method never returns null.
		if (execflag == 0) {
			sdata = base64Util.BJS_EncodeBase64(outData);
		} else {
			sdata = null;
			errorlog("生成数字信封出错!");
			debuglog("生成数字信封出错!");
			throw new Pkcs7EncodeEnvelopeException("生成数字信封出错!");
		}
		return sdata;
	}
	
	/**
	 * Opens an envelope made by BJE_Pkcs7EncodeEnvelope: mode 3 decrypts with the PFX and
	 * password, mode 2 uses the container with flag 0, any other mode uses the container with flag
	 * 1.
	 */
	public String BJE_Pkcs7DecodeEnvelope(BjcaApiEngine apiengine, String beEncryptedBlob, int m_Iinitmodel, String m_password, byte[] m_encryptPfx, String m_container) throws Base64Exception, Pkcs7DecodeEnvelopeException, Pkcs7DecodeException{
		Base64Util base64Util = new Base64Util(applicationName);
		
		String sdata = null;
		byte[] bdecodeBlob;
		byte[] outData = null;
		long[] outDataLen = new long[1];
		
		bdecodeBlob = base64Util.BJS_DecodeBase64(beEncryptedBlob);
		
		int execflag = 0;
		if (m_Iinitmodel == 3) {
			byte[] pin = m_password.getBytes();
			byte[] bpix = m_encryptPfx;
			
			try {
				execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedDataByP12(bpix, bpix.length, pin, pin.length, bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
				if (execflag == 0) {
					outData = new byte[(int) outDataLen[0]];
					execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedDataByP12(bpix, bpix.length, pin, pin.length, bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
				}
			} catch (Exception e) {
				sdata = null;
				e.printStackTrace();
				errorlog("底层库出错,解密数字信封出错！");
				debuglog("底层库出错,解密数字信封出错！");
				throw new Pkcs7DecodeEnvelopeException("底层库出错,解密数字信封出错！");
			}
		} else {
			// Modes 2 and others make the same call and differ only in the third argument, 0
			// versus 1.
			if (m_Iinitmodel == 2) {
				try {
					System.out.println("0000");
					execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedData(m_container.getBytes(), m_container.getBytes().length, 0, bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
					if (execflag == 0) {
						outData = new byte[(int) outDataLen[0]];
						execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedData(m_container.getBytes(), m_container.getBytes().length, 0, bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
					}
				} catch (Exception e) {
					sdata = null;
					e.printStackTrace();
					errorlog("底层库出错,解密数字信封出错！");
					debuglog("底层库出错,解密数字信封出错！");
					throw new Pkcs7DecodeEnvelopeException("底层库出错,解密数字信封出错！");
				}
			}else {
				try {
					execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedData(m_container.getBytes(), m_container.getBytes().length, 1, bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
					if (execflag == 0) {
						outData = new byte[(int) outDataLen[0]];
						execflag = apiengine.BCA_Pkcs7_DecodeEnvelopedData(m_container.getBytes(), m_container.getBytes().length, 1, bdecodeBlob, bdecodeBlob.length, outData, outDataLen);
					}
				} catch (Exception e) {
					sdata = null;
					e.printStackTrace();
					errorlog("底层库出错,解密数字信封出错！");
					debuglog("底层库出错,解密数字信封出错！");
					throw new Pkcs7DecodeEnvelopeException("底层库出错,解密数字信封出错！");
				}
			}
		}
		
		if (execflag != 0) {
			sdata = null;
			errorlog("解密数字信封出错！");
			debuglog("解密数字信封出错！");
			throw new Pkcs7DecodeEnvelopeException("解密数字信封出错！");
		} else {
			// The decrypted bytes are still PKCS#7 data, because the encoding side wraps before
			// enveloping; this removes that layer and yields the text.
			sdata = this.BJE_Pkcs7Decode(apiengine, outData, outDataLen[0]);
		}
		return sdata;
	}
	
	/**
	 * Builds a custom envelope: a random key encrypted through BCA_Pkcs1RsaPublicKeyEnc, followed
	 * by the text encrypted with that key. Every failure is caught and gives null instead of an
	 * exception.
	 */
	public String BJE_Pkcs7EncodeEnvelopeEx(BjcaApiEngine apiengine, String toBeEncryptedBlob, byte[] cert) {
		Base64Util base64Util = new Base64Util(applicationName);
		NumberUtil numberUtil = new NumberUtil(applicationName);
		
		String sdata = null;
		byte[] outData;
		long[] outDataLen;
		int tempint = 0;
		
		try {
			// The 8-byte random key is used for the symmetric encryption and is also the data
			// sealed under the certificate below.
			byte[] key = numberUtil.BJK_GenRandomBytes(apiengine, 8);
			
			byte[] binfo = null;
			long[] infoLen = new long[1];

			// Two-pass read of certificate item 20; the bytes returned become the key input to
			// BCA_Pkcs1RsaPublicKeyEnc.
			tempint = apiengine.BCA_GetCertificateInfo(cert, cert.length, 20, binfo, infoLen);
			if (tempint == 0) {
				binfo = new byte[(int) infoLen[0]];
				tempint = apiengine.BCA_GetCertificateInfo(cert, cert.length, 20, binfo, infoLen);
			}
			if (tempint != 0) {
				errorlog("生成自定义数字信封出错");
				debuglog("生成自定义数字信封出错");
				throw new Exception("生成自定义数字信封出错");
			}
			
			outData = null;
			outDataLen = new long[1];

			// infoLen[0] comes from the second pass, so only the filled part of binfo is passed
			// on.
			tempint = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo, infoLen[0], key, key.length, outData, outDataLen);
			if (tempint == 0) {
				outData = new byte[(int) outDataLen[0]];
				tempint = apiengine.BCA_Pkcs1RsaPublicKeyEnc(binfo, infoLen[0], key, key.length, outData, outDataLen);
			}

			if (tempint != 0) {
				errorlog("生成自定义数字信封出错");
				debuglog("生成自定义数字信封出错");
				throw new Exception("生成自定义数字信封出错");
			}

			long[] SymmKeyObj = new long[1];
			// BJE_Pkcs7DecodeEnvelopeEx builds the same eight-byte IV; changing it on one side
			// alone makes decryption fail.
			byte[] iv = new byte[8];

			for (int i = 0; i < 8; i++) {
				iv[i] = '1';
			}

			// The arguments 100, 1, 1 and the IV must match those in BJE_Pkcs7DecodeEnvelopeEx,
			// which rebuilds the key object the same way.
			tempint = apiengine.BCA_CreateSymmKeyObj(SymmKeyObj, 100, 1, 1, key, key.length, iv);
			
			if (tempint != 0) {
				errorlog("生成自定义数字信封出错");
				debuglog("生成自定义数字信封出错");
				throw new Exception("生成自定义数字信封出错");
			}

			byte[] symOutData = null;
			long[] symOutDataLen = new long[1];
			tempint = apiengine.BCA_SymmEncrypt(SymmKeyObj[0], toBeEncryptedBlob.getBytes(), toBeEncryptedBlob.getBytes().length, symOutData, symOutDataLen);
			if (tempint == 0) {
				symOutData = new byte[(int) symOutDataLen[0]];
				tempint = apiengine.BCA_SymmEncrypt(SymmKeyObj[0], toBeEncryptedBlob.getBytes(), toBeEncryptedBlob.getBytes().length, symOutData, symOutDataLen);
			}
			// The key object is released after both encrypt passes and before the result is
			// checked, so a failed encryption still frees it.
			apiengine.BCA_DestroySymmKeyObj(SymmKeyObj[0]);

			if (tempint != 0) {
				errorlog("生成自定义数字信封出错");
				debuglog("生成自定义数字信封出错");
				throw new Exception("生成自定义数字信封出错");
			}

			// layout: 4-byte ASCII length of the encrypted key, the encrypted key, then the symmetric ciphertext
			int p7outDataLen = (int) (4 + outDataLen[0] + symOutDataLen[0]);
			// Sizes the buffer to the three parts exactly, e.g. a 128-byte encrypted key and 24
			// bytes of ciphertext give 4 + 128 + 24 = 156.
			ByteBuffer buf = ByteBuffer.allocate(p7outDataLen);

			// The key length is stored as decimal text, e.g. "128" fills bytes 0 to 2 and byte 3
			// keeps the zero from allocate; the decoder trims it back. The layout only holds
			// lengths of up to four digits.
			String strKeyLen = String.valueOf((int) outDataLen[0]);
			buf.put(strKeyLen.getBytes());
			// Moves past the length field whether the text took one or four bytes, so the key
			// always starts at offset 4.
			buf.position(4);
			buf.put(outData, 0, (int) outDataLen[0]);

			buf.put(symOutData, 0, (int) symOutDataLen[0]);
			// The backing array is returned whole; because capacity equals the three parts, it
			// contains no unused tail.
			byte[] p7outData = buf.array();

			sdata = base64Util.BJS_EncodeBase64(p7outData);
		} catch (Exception e) {
			sdata = null;
			errorlog("生成自定义数字信封出错");
			debuglog("生成自定义数字信封出错");
			e.printStackTrace();
		}
		return sdata;
	}
	
	/**
	 * Reverses BJE_Pkcs7EncodeEnvelopeEx and returns the text, or null on any failure. The
	 * container comes before the PFX here, unlike the parameter order of BJE_Pkcs7DecodeEnvelope.
	 */
	public String BJE_Pkcs7DecodeEnvelopeEx(BjcaApiEngine apiengine, String beEncryptedBlob, int m_Iinitmodel, String m_password, String m_container, byte[] m_encryptPfx){
		Base64Util base64Util = new Base64Util(applicationName);
		String sdata = null;
		
		int tempint = 0;
		try {
			byte[] outData = null;
			long[] outDataLen = new long[1];
			byte[] bdecodeBlob = base64Util.BJS_DecodeBase64(beEncryptedBlob);
			ByteBuffer buf = ByteBuffer.wrap(bdecodeBlob);
			byte[] strKeyLen = new byte[4];
			buf.get(strKeyLen, 0, 4);
			// trim removes the zero padding, e.g. bytes "128" plus a zero byte parse to 128;
			// non-numeric text throws NumberFormatException and the method returns null.
			int keyLen = Integer.parseInt(new String(strKeyLen).trim());
			buf.position(4);
			byte[] key = new byte[keyLen];
			buf.get(key, 0, keyLen);
			// Everything after the key is ciphertext, e.g. 156 - 4 - 128 = 24 bytes.
			byte[] symData = new byte[bdecodeBlob.length - 4 - keyLen];
			buf.get(symData);

			if (m_Iinitmodel == 3) {
				byte[] bpix = m_encryptPfx;
				// Mode 3 decrypts the key with the private key inside the PFX, unlocked by the
				// password.
				tempint = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(m_password.getBytes(), m_password.getBytes().length, bpix, bpix.length, key, key.length, outData, outDataLen);
				if (tempint == 0) {
					outData = new byte[(int) outDataLen[0]];
					tempint = apiengine.BCA_Pkcs1RsaPrivateKeyDecByPkcs12(m_password.getBytes(), m_password.getBytes().length, bpix, bpix.length, key, key.length, outData, outDataLen);
				}
				if (tempint != 0) {
					errorlog("解密自定义数字信封,出错");
					debuglog("解密自定义数字信封,出错");
					throw new Exception("解密自定义数字信封,出错");
				}
			} else {
				// Other modes use the named container with flag 1 and still pass the password.
				tempint = apiengine.BCA_Pkcs1RsaPrivateKeyDec(m_container.getBytes(), m_container.getBytes().length, 1, m_password.getBytes(), m_password.getBytes().length, key, key.length, outData,
						outDataLen);
				if (tempint == 0) {
					outData = new byte[(int) outDataLen[0]];
					tempint = apiengine.BCA_Pkcs1RsaPrivateKeyDec(m_container.getBytes(), m_container.getBytes().length, 1, m_password.getBytes(), m_password.getBytes().length, key, key.length, outData,
							outDataLen);
				}

				if (tempint != 0) {
					errorlog("解密自定义数字信封,出错");
					debuglog("解密自定义数字信封,出错");
					throw new Exception("解密自定义数字信封,出错");
				}
			}

			// Trims the decrypted key to the length reported by the second pass before it is used
			// as the symmetric key.
			byte[] symkey = new byte[(int) outDataLen[0]];
			System.arraycopy(outData, 0, symkey, 0, (int) outDataLen[0]);
			byte[] iv = new byte[8];

			for (int i = 0; i < 8; i++) {
				iv[i] = '1';
			}

			long[] SymmKeyObj = new long[1];
			// Same algorithm arguments and IV as the encoder; both must change together.
			tempint = apiengine.BCA_CreateSymmKeyObj(SymmKeyObj, 100, 1, 1, symkey, symkey.length, iv);

			if (tempint != 0) {
				errorlog("解密自定义数字信封,出错");
				debuglog("解密自定义数字信封,出错");
				throw new Exception("解密自定义数字信封,出错");
			}

			byte[] symOutData = null;
			long[] symOutDataLen = new long[1];
			tempint = apiengine.BCA_SymmDecrypt(SymmKeyObj[0], symData, symData.length, symOutData, symOutDataLen);
			if (tempint == 0) {
				symOutData = new byte[(int) symOutDataLen[0]];
				tempint = apiengine.BCA_SymmDecrypt(SymmKeyObj[0], symData, symData.length, symOutData, symOutDataLen);
			}
			// Released before the result is checked, mirroring the encoding side.
			apiengine.BCA_DestroySymmKeyObj(SymmKeyObj[0]);

			if (tempint != 0) {
				errorlog("解密自定义数字信封,出错");
				debuglog("解密自定义数字信封,出错");
				throw new Exception("解密自定义数字信封,出错");
			}
			// Decoded with the default charset, matching the getBytes call used when encrypting.
			sdata = new String(symOutData, 0, (int) symOutDataLen[0]);
		} catch (Exception e) {
			// Failures print the message to standard error and give null; nothing is passed to
			// errorlog in this catch.
			sdata = null;
			System.err.println("错误原因是："+e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}
	
	/**
	 * Wraps the text as PKCS#7 data, signs and envelopes it in one engine call, and returns
	 * Base64, or null on any failure.
	 */
	public String BJE_Pkcs7EncodeSignAndEnvelope(BjcaApiEngine apiengine, String toBeEncodedBlob, byte[] cert, int m_Iinitmodel, String m_password, byte[] m_signPfx, byte[] m_signCertBytes, String m_keyType, String m_container) {
		Base64Util base64Util = new Base64Util(applicationName);
		
		String sdata = null;
		byte[] outData;
		byte[] bp7data;
		long[] outDataLen;
		int tempint = 0;

		try {
			outData = null;
			outDataLen = new long[1];

			// A Pkcs7EncodeException from wrapping is caught below like every other failure.
			bp7data = BJE_Pkcs7Encode(apiengine, toBeEncodedBlob);
			if (m_Iinitmodel == 3) {
				byte[] pin = m_password.getBytes();
				byte[] bpix = m_signPfx;
				byte[] bder = m_signCertBytes;

				// The arguments 3 and 100 are fixed here, whereas BJE_Pkcs7Sign takes its method
				// from the caller.
				tempint = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedDataByP12(bpix, bpix.length, pin, pin.length, 3, bder, bder.length, 100, cert, cert.length, bp7data, bp7data.length,
						outData, outDataLen);
				if (tempint == 0) {
					outData = new byte[(int) outDataLen[0]];
					tempint = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedDataByP12(bpix, bpix.length, pin, pin.length, 3, bder, bder.length, 100, cert, cert.length, bp7data, bp7data.length,
							outData, outDataLen);
				}
				if (tempint != 0) {
					errorlog("生成P7签名加密出错");
					debuglog("生成P7签名加密出错");
					throw new Exception("生成P7签名加密出错");
				}
			} else {
				byte[] bder = m_signCertBytes;

				// Parsed inside the try, so non-numeric m_keyType gives null rather than an
				// exception; "1" gives 1, anything else 2.
				long keyUsage = Integer.parseInt(m_keyType)== 1?1:2;

				tempint = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedData(m_container.getBytes(), m_container.getBytes().length, keyUsage, bder, bder.length, 3, 100, cert, cert.length, bp7data,
						bp7data.length, outData, outDataLen);
				if (tempint == 0) {
					outData = new byte[(int) outDataLen[0]];
					tempint = apiengine.BCA_Pkcs7_EncodeSignAndEnvelopedData(m_container.getBytes(), m_container.getBytes().length, keyUsage, bder, bder.length, 3, 100, cert, cert.length, bp7data,
							bp7data.length, outData, outDataLen);
				}
				if (tempint != 0) {
					errorlog("生成P7签名加密出错");
					debuglog("生成P7签名加密出错");
					throw new Exception("生成P7签名加密出错");
				}
			}

			// outData is the second-pass buffer; Base64 covers its whole allocated length.
			sdata = base64Util.BJS_EncodeBase64(outData);
		} catch (Exception e) {
			sdata = null;
			// Unlike the other catch blocks, this one also passes the exception to errorlog.
			errorlog("生成P7签名加密出错",e);
			debuglog("生成P7签名加密出错");
			e.printStackTrace();
		}
		return sdata;
	}

	/**
	 * Opens data made by BJE_Pkcs7EncodeSignAndEnvelope and returns only the content text; the
	 * signer certificate and signature are read but not returned. Any failure gives null.
	 */
	public String BJE_Pkcs7DecodeSignAndEnvelope(BjcaApiEngine apiengine, String beEncodedBlob, int m_Iinitmodel, String m_password, String m_container, byte[] m_encryptPfx) {
		Base64Util base64Util = new Base64Util(applicationName);
		String sdata = null;
		int tempint;

		try {
			byte[] signerCertificate = null;
			long[] signerCertificateLen = new long[1];
			byte[] p7data = null;
			long[] p7dataLen = new long[1];
			byte[] sign = null;
			long[] signLen = new long[1];
			long[] digestAlgorithms = new long[1];
			byte[] bdecodeBlob;

			bdecodeBlob = base64Util.BJS_DecodeBase64(beEncodedBlob);

			if (m_Iinitmodel == 3) {
				byte[] pin = m_password.getBytes();
				byte[] bpix = m_encryptPfx;

				// Here the signature buffers come before the content buffers, the reverse of
				// BCA_Pkcs7_DecodeSignedData, so the argument order must not be copied between the
				// two.
				tempint = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedDataByP12(bdecodeBlob, bdecodeBlob.length, bpix, bpix.length, pin, pin.length, signerCertificate, signerCertificateLen,
						digestAlgorithms, sign, signLen, p7data, p7dataLen);
				if (tempint == 0) {
					signerCertificate = new byte[(int) signerCertificateLen[0]];
					p7data = new byte[(int) p7dataLen[0]];
					sign = new byte[(int) signLen[0]];
					tempint = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedDataByP12(bdecodeBlob, bdecodeBlob.length, bpix, bpix.length, pin, pin.length, signerCertificate, signerCertificateLen,
							digestAlgorithms, sign, signLen, p7data, p7dataLen);
				}
				if (tempint != 0) {
					errorlog("解密P7签名加密出错");
					debuglog("解密P7签名加密出错");
					throw new Exception("解密P7签名加密出错");
				}
			} else {
				// The container branch passes flag 1, and no password is passed.
				tempint = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedData(bdecodeBlob, bdecodeBlob.length, m_container.getBytes(), m_container.getBytes().length, 1, signerCertificate,
						signerCertificateLen, digestAlgorithms, sign, signLen, p7data, p7dataLen);
				if (tempint == 0) {
					signerCertificate = new byte[(int) signerCertificateLen[0]];
					p7data = new byte[(int) p7dataLen[0]];
					sign = new byte[(int) signLen[0]];
					tempint = apiengine.BCA_Pkcs7_DecodeSignAndEnvelopedData(bdecodeBlob, bdecodeBlob.length, m_container.getBytes(), m_container.getBytes().length, 1, signerCertificate,
							signerCertificateLen, digestAlgorithms, sign, signLen, p7data, p7dataLen);
				}
				if (tempint != 0) {
					errorlog("解密P7签名加密出错");
					debuglog("解密P7签名加密出错");
					throw new Exception("解密P7签名加密出错");
				}
			}

			// Removes the PKCS#7 data layer added by the encoder, using the content length from
			// the second pass.
			sdata = this.BJE_Pkcs7Decode(apiengine, p7data, p7dataLen[0]);
		} catch (Exception e) {
			sdata = null;
			System.err.println("错误原因是："+e.getMessage());
			e.printStackTrace();
		}
		return sdata;
	}
}
