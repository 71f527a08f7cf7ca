package cn.org.bjca.java.utils;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.RsaDecryptException;
import cn.org.bjca.exception.RsaEncryptException;
import cn.org.bjca.exception.RsaSignException;
import cn.org.bjca.exception.RsaVerifySignException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.HashUtil;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;

import org.bjca.jce.exception.P11ConnectException;
import org.bjca.jce.interfaces.P11Interface;

/**
 *RSA工具类
 */
public class RsaUtil extends SuperUtil {

	public RsaUtil(String applicationName) {
		super(applicationName);
		
	}
 
	/**
	 * RSA非对称加密
	 * @param cert 加密用公钥证书
	 * @param toBeEncryptedBlob 加密原文
	 * @return base64字符串
	 * @throws Base64Exception 
	 * @throws GetCertInfoException
	 * @throws RsaEncryptException
	 */
	public  String BJK_RsaEncrypt(byte[] toBeEncryptedBlob,byte[] cert) throws GetCertInfoException, RsaEncryptException, Base64Exception{
		// Base64Util is built outside the try, so only the steps inside it are converted to
		// RsaEncryptException.
		Base64Util base64Util = new Base64Util(applicationName);
		try { 
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(cert);
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			PublicKey   publickey   = oCert.getPublicKey();  
			// PKCS#1 v1.5 padding caps the plaintext at the key size in bytes minus 11. A 2048-bit
			// key takes at most 256 - 11 = 245 bytes; longer input fails and ends as
			// RsaEncryptException.
			Cipher cpher=Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC"); 
			cpher.init(Cipher.ENCRYPT_MODE,publickey);     
			byte[] rand= cpher.doFinal(toBeEncryptedBlob);
			return base64Util.BJS_EncodeBase64(rand);
		} catch (Exception e) {
			errorlog("Exception in asymmetric encryption of RSA", e);
			debuglog("Exception in asymmetric encryption of RSA");
			e.printStackTrace();
		} 
		// Reached only through the catch, because the success path returns inside the try.
		throw new RsaEncryptException("Exception in asymmetric encryption of RSA");
	}
	
	/**
	 * 非对称解密(RSA)
	 * @param encryptedBlob  密文
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param m_encryptPfx 加密私钥
	 * @param keyStore
	 * @param p11Impl
	 * @return 解密后字符串
	 * @throws Base64Exception
	 * @throws RsaDecryptException
	 */
	public String BJK_RsaDecrypt(String encryptedBlob,int m_Iinitmodel,String m_password,
			String m_keyType,String m_container,byte[] m_encryptPfx,KeyStore keyStore,P11Interface p11Impl) throws Base64Exception, RsaDecryptException{
		// Decrypts a Base64 ciphertext and returns it as text in the platform default charset.
		// Mode 4 uses Cipher with the keyStore key and mode 5 uses p11Impl; any other mode returns
		// null.
		Base64Util base64Util = new Base64Util(applicationName);
		debuglog("start RSA decrypt ...");
		try {
			byte[] indataByte = base64Util.BJS_DecodeBase64(encryptedBlob);
			String randString = null;
			if(m_Iinitmodel==4){
				Key oKey = keyStore.getKey(m_container, m_password.toCharArray());
				Cipher cpher=Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC"); 
				cpher.init(Cipher.DECRYPT_MODE,oKey);
				byte[] rand=cpher.doFinal(indataByte);
				 randString=new String(rand);
			}
			else if(m_Iinitmodel==5){
				try {
					// m_keyType must be a decimal integer string. Anything else throws
					// NumberFormatException, which ends as RsaDecryptException.
					byte[] rand = p11Impl.priKeyDecryptByRsa(m_container,
							Integer.parseInt(m_keyType), indataByte);
					randString=new String(rand);
				} catch (P11ConnectException e) {
					System.out.println("Exception in p11 connection !");
					errorlog("Exception in p11 connection !", e);
					debuglog("Exception in p11 connection !");
					throw e;
				}
				
			}
			debuglog("RSA decrypt end...");
			return randString;
		}
		catch (Exception e) {
			errorlog("Exception in asymmetric decryption of RSA", e);
			debuglog("Exception in asymmetric decryption of RSA");
			e.printStackTrace();
		} 
		throw new RsaDecryptException("Exception in asymmetric decryption of RSA");
	}
	
	/**
	 * RSA直接签名数据
	 * @param toBeSignedBlob 签名原文
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_signPfx 签名私钥
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param keyStore
	 * @param p11Impl
	 * @return 签名值
	 * @throws RsaSignException 
	 */
	public byte[] BJK_RsaSignNoHash(byte[] toBeSignedBlob,long hashAlgorithmType,int m_Iinitmodel,
				  String m_password,byte[] m_signPfx,String m_keyType,String m_container,
				   KeyStore keyStore,P11Interface p11Impl) throws RsaSignException{
		// Returns the raw signature bytes, which stay null if m_Iinitmodel is neither 4 nor 5.
		byte[] signedBuf=null;

		try{
			
			if(m_Iinitmodel==4){
				Key oKey = keyStore.getKey(m_container, m_password.toCharArray());
				// SHA1withRSA hashes the input itself, so callers pass the original data, not a
				// digest.
				Signature oSign = Signature.getInstance("SHA1withRSA");
					oSign.initSign((PrivateKey)oKey);

					oSign.update(toBeSignedBlob);
					signedBuf = oSign.sign();
			}else if(m_Iinitmodel==5){
				try {
					signedBuf = p11Impl.signByRsaSha1(toBeSignedBlob,m_container,Integer.parseInt(m_keyType));
				} catch (P11ConnectException e) {
					System.out.println("Exception in p11 connection !");
					errorlog("Exception in p11 connection !", e);
					debuglog("Exception in p11 connection !");
					throw e;
				}
				
			}
		}catch(Exception ex){
			errorlog("Exception in RsaSignNoHash!", ex);
			debuglog("Exception in RsaSignNoHash!");
			throw new RsaSignException("Exception in RsaSignNoHash!");
		}
		return signedBuf;
	}
		
	/**
	 * RSA直接验签数据
	 * @param toBeSignedBlob 签名原文
	 * @param beSignedBlob 签名串
	 * @param cert 签名证书
	 * @param signMethod 签名算法类型
	 * @return 验签成功标志
	 * @throws GetCertInfoException  
	 * @throws RsaVerifySignException
	 */
	public boolean BJK_RsaVerifyNoHash(byte[] toBeSignedBlob,byte[] beSignedBlob,byte[] cert,long signMethod)throws GetCertInfoException,RsaVerifySignException{
		// Any exception, including an unparsable certificate, yields false instead of being
		// thrown.
		boolean verifyRet = true;
		try {
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(cert);
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			Signature oSign = Signature.getInstance("SHA1withRSA");
			oSign.initVerify(oCert);
			oSign.update(toBeSignedBlob);
			verifyRet = oSign.verify(beSignedBlob);
			ois.close();

		} catch (Exception e) {
			verifyRet = false;
			debuglog( "Exception in verifying signature,RsaVerifyNoHash");
			errorlog("Exception in verifying signature,RsaVerifyNoHash", e);

		}
		return verifyRet;
	}
	
	
	/**
	 * 数字签名
	 * @param toBeSignedBlob  签名数据原文
	 * @param hashAlgorithmType  摘要算法
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_signPfx 签名私钥
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param keyStore
	 * @param p11Impl
	 * @return  签名值base64字符串
	 * @throws Base64Exception
	 * @throws HashException
	 * @throws RsaSignException
	 */
	public String BJK_RsaSign(byte[] toBeSignedBlob,long hashAlgorithmType,int m_Iinitmodel,
			  String m_password,byte[] m_signPfx,String m_keyType,String m_container,
			   KeyStore keyStore,P11Interface p11Impl) throws Base64Exception, HashException, RsaSignException{
		// Gives the same signature as BJK_RsaSignNoHash, Base64-encoded; signing failures pass
		// through as RsaSignException.
		Base64Util base64Util = new Base64Util(applicationName);
		String sdata = null;

		byte[] signValue = BJK_RsaSignNoHash(toBeSignedBlob, hashAlgorithmType,m_Iinitmodel,
				m_password, m_signPfx,m_keyType,m_container,
				keyStore,p11Impl);
		sdata = base64Util.BJS_EncodeBase64(signValue);
		return sdata;
	}
	
	/**
	 * 验签方法
	 * @param toBeSignedBlob 待验签数据
	 * @param beSignedBlob 待验签数据base64串
	 * @param cert 证书
	 * @param hashAlgorithmType 算法类型标识
	 * @return true or false
	 * @throws HashException
	 * @throws GetCertInfoException
	 * @throws RsaVerifySignException 
	 */
	public boolean BJK_RsaVerify(byte[] toBeSignedBlob,String beSignedBlob,byte[] cert,long hashAlgorithmType)throws HashException, GetCertInfoException, Base64Exception, RsaVerifySignException {
		Base64Util base64Util = new Base64Util(applicationName);
		// Decoding happens outside any try, so its Base64Exception reaches the caller, while a
		// signature that fails to verify only yields false.
		byte[] deBase64SignData = base64Util.BJS_DecodeBase64(beSignedBlob);

		boolean verifyRet = BJK_RsaVerifyNoHash(toBeSignedBlob, deBase64SignData, cert, hashAlgorithmType);
		
		return verifyRet;
	}
	
	/**
	 * 对文件摘要签名(RSA)
	 * @param sFilePath   文件路径
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param m_signPfx 签名私钥
	 * @param keyStore
	 * @param p11Impl
	 * @return 签名后 base64字符串
	 * @throws HashException
	 * @throws RsaSignException
	 * @throws Base64Exception
	 */
	public String BJK_RsaSign_File(String sFilePath,long signMethod,int m_Iinitmodel,String m_password,byte[] m_signPfx,
			String m_keyType,String m_container,KeyStore keyStore,P11Interface p11Impl) throws HashException, RsaSignException, Base64Exception{
		Base64Util base64Util = new Base64Util(applicationName);
		HashUtil hashUtil = new HashUtil(applicationName);
		String sdata = null;
		byte[] signResult = null;
		try {
			if(m_Iinitmodel==4){
				Key oKey = keyStore.getKey(m_container, m_password.toCharArray());
				Signature oSign   =   Signature.getInstance(  "SHA1withRSA"  );   
				oSign.initSign((PrivateKey)oKey);   
				  
				InputStream in = new FileInputStream(sFilePath);
				// The file is read in 128 * 1024 = 131072-byte blocks, so a large file never has
				// to fit in memory at once.
				int blockSize = 128 * 1024;
				byte[] inBytes = new byte[blockSize];
				while (true) {
					int len = 0;
					len = in.read(inBytes);
					if (len == -1) { 
						break;
					}
					// Only the first len bytes come from this read; the rest of the buffer may
					// still hold data from an earlier block.
					oSign.update(inBytes,0,len);
				}
				signResult=oSign.sign();	
				in.close();

			}
			else if(m_Iinitmodel==5){
				// In mode 5 the file is hashed first, and only the digest goes to the P11
				// interface.
				byte[] hashValue = hashUtil.BJS_HashFile(0L, sFilePath);
				try {
					signResult = p11Impl.signByRsa(hashValue,
							m_container, Integer.parseInt(m_keyType));
					
				} catch (P11ConnectException e) {
					System.out.println("Exception in p11 connection !");
					errorlog("Exception in p11 connection !", e);
					debuglog("Exception in p11 connection !");
					throw e;
				}
				
			}
			sdata = base64Util.BJS_EncodeBase64(signResult);
			return sdata;
		}catch (Exception e) {
			errorlog("Exception in BJK_RsaSign_File!", e);
			debuglog("Exception in BJK_RsaSign_File!");
		} 
		// Every failure, including a missing file, ends here as RsaSignException.
		throw new RsaSignException("Exception in BJK_RsaSign_File!");
	}
	
	/**
	 * 验证文件摘要签名(RSA)
	 * @param sFilePath   文件路径
	 * @param beSignedBlob 签名值base64字符串
	 * @param cert 证书base64字符串
	 * @param signMethod 摘要算法
	 * @return true or false
	 * @throws Base64Exception
	 * @throws HashException
	 * @throws GetCertInfoException
	 * @throws RsaVerifySignException
	 */
	public boolean BJK_RsaVerify_File(String sFilePath,String beSignedBlob,String cert,long signMethod) throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException{
		// Here cert is Base64 text, unlike the byte[] certificates taken elsewhere. Any failure,
		// including a missing file or bad Base64, returns false rather than throwing.
		try {
			Base64Util base64Util = new Base64Util(applicationName);
			byte[] bedecodeBlob = base64Util.BJS_DecodeBase64(beSignedBlob);
			byte[] bcert = base64Util.BJS_DecodeBase64(cert);
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(bcert);
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			Signature oSign   =   Signature.getInstance(  "SHA1withRSA"  );   
			oSign.initVerify(oCert);   
			
			InputStream in = new FileInputStream(sFilePath);
			int blockSize = 128 * 1024;
			byte[] inBytes = new byte[blockSize];
			while (true) {
				int len = 0;
				len = in.read(inBytes);

				if (len == -1) {
					break;
				}
				
				oSign.update(inBytes,0,len);
			}
			boolean isSuccess = oSign.verify(bedecodeBlob);
			in.close();
			ois.close();
			return isSuccess;
		}
		catch (Exception e) {
			errorlog("Exception in BJK_RsaSign_File!", e);
			debuglog("Exception in BJK_RsaSign_File!");
		} 
		return false;
	}
	
}
