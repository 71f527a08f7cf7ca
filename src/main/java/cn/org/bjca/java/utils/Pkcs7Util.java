/*
 * Wraps the org.bjca.jce PKCS#7 classes to create and read base64-encoded signed data, enveloped
 * (encrypted) data and signed-and-enveloped data. Operations that need a private key branch on
 * m_Iinitmodel: 4 loads the key from the caller's KeyStore under the m_container alias with
 * m_password, and 5 hands the work to the P11Interface with m_keyType and m_container. Public-key
 * operations need only certificate bytes. No state is kept between calls; each method builds its
 * own Base64Util or CertificateUtil from the inherited applicationName. Any failure is logged
 * through errorlog and debuglog and rethrown as a method-specific exception that carries only a
 * message.
 */
package cn.org.bjca.java.utils;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.Pkcs7DecodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7EncodeException;
import cn.org.bjca.exception.Pkcs7SignException;
import cn.org.bjca.exception.Pkcs7VerifySignException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.CertificateUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.bjca.jce.PKCS7EnvelopedData;
import org.bjca.jce.PKCS7SignedAndEnvelopedData;
import org.bjca.jce.PKCS7SignedData;
import org.bjca.jce.exception.P11ConnectException;
import org.bjca.jce.interfaces.P11Interface;

/**
 *PKCS7 签名及数字信封工具类
 */
public class Pkcs7Util extends  SuperUtil {

	/**
	 * The name goes to SuperUtil, and every method below reads it back as applicationName when it
	 * builds its helper utilities.
	 */
	public Pkcs7Util(String applicationName) {
		super(applicationName);
		
	}


	/**
	 * P7签名
	 * @param toBeSignedBlob 签名原文
	 * @param signMethod 签名算法
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_signPfx 签名私钥
	 * @param m_signCertBytes 签名证书
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param keyStore
	 * @param p11Impl
	 * @return 签名后base64字符串
	 * @throws Pkcs7SignException 
	 */
	public String BJE_Pkcs7Sign(byte[] toBeSignedBlob,long signMethod,int m_Iinitmodel,String m_password,byte[] m_signPfx,
			byte[] m_signCertBytes,String m_keyType,String m_container,KeyStore keyStore,P11Interface p11Impl) throws Pkcs7SignException{
		try{
			Base64Util base64Util = new Base64Util(applicationName);
			// CertificateFactory for X.509 accepts DER or PEM bytes, and a parse failure here ends
			// in Pkcs7SignException through the outer catch.
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(m_signCertBytes);
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			// The chain holds only the signer's own certificate, so that one certificate is all
			// that is embedded in the signature.
			Certificate[] certs=new Certificate[1];     //公钥链   CA
			certs[0]=oCert;
			String base64P7Sign = null;
			if(m_Iinitmodel==4){
				// m_password must be non-null, because toCharArray is called on it, and the alias
				// entry must be a private key for the cast on the next line to succeed.
				Key oKey =  keyStore.getKey(m_container, m_password.toCharArray());
				PKCS7SignedData p7sign = new PKCS7SignedData((PrivateKey)oKey, certs, "SHA1"); //私钥  shaWithRSA
				p7sign.update(toBeSignedBlob, 0, toBeSignedBlob.length);
				byte[] p7SignData = p7sign.getEncoded(toBeSignedBlob);			
				base64P7Sign = base64Util.BJS_EncodeBase64(p7SignData);
			}
			else if(m_Iinitmodel == 5){
				// No private key object exists in this branch; the device locates the key from
				// m_keyType and m_container when getEncoded runs, and the same "SHA1" digest name
				// is used as in the soft-key branch.
				PKCS7SignedData p7sign = new PKCS7SignedData(certs, null, "SHA1", "");
				try {
					byte[] p7SignData=p7sign.getEncoded(p11Impl, toBeSignedBlob, m_keyType, m_container);
					base64P7Sign = base64Util.BJS_EncodeBase64(p7SignData);
				} catch (P11ConnectException e) {
					System.out.println("Exception in p11 connection !");
					errorlog("Exception in p11 connection !", e);
					debuglog("Exception in p11 connection !");
					// The rethrown exception is caught again by the outer catch, so the caller
					// receives Pkcs7SignException and the connection error is logged twice.
					throw e;
				}
				
			}

			// This is null when m_Iinitmodel is neither 4 nor 5, because neither branch assigned
			// it.
			return base64P7Sign;
			
		}catch(Exception e){
			// Every exception from the try block, including base64, certificate and keystore
			// errors, lands here; the cause is only logged and is not attached to the new
			// exception.
			errorlog("Exception in signing data by pkcs7!", e);
			debuglog("Exception in signing data by pkcs7!");
			throw new Pkcs7SignException("Exception in signing data by pkcs7!");
		}
	}
	
	/**
	 * The caller passes in no certificate or trust anchor, so verify() checks the signature only
	 * against what PKCS7SignedData parsed from the blob. A bad signature returns false, while
	 * undecodable input throws Pkcs7VerifySignException.
	 */
	public boolean BJE_Pkcs7Verify(String beSignedBlob) throws Pkcs7VerifySignException{
		try{
			Base64Util base64Util = new Base64Util(applicationName);
			
			byte[] signData=base64Util.BJS_DecodeBase64(beSignedBlob);
			PKCS7SignedData pkcs7=new PKCS7SignedData(signData);
			boolean verified=pkcs7.verify();
			return verified;
		}catch(Exception e){
			errorlog("Exception in verify sign data by pkcs7!", e);
			debuglog("Exception in verify sign data by pkcs7!");
			throw new Pkcs7VerifySignException("Exception in verify sign data by pkcs7!");
		}

	}
	/**
	 * P7 解码出证书
	 * 先解签,再验证签名
	 * @param beSignedBlob 被签名数据
	 * @return base64字符串
	 * @throws InvalidKeyException 
	 * @throws SecurityException 
	 * @throws Pkcs7VerifySignException 
	 * @throws Base64Exception 
	 * @throws CertificateException 
	 * @throws SignatureException 
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchProviderException 
	 * @throws CRLException 
	 */
	 public String BJE_Pkcs7Verify_reCert(String beSignedBlob) throws Base64Exception, Pkcs7VerifySignException, InvalidKeyException, SecurityException, CRLException, NoSuchProviderException, NoSuchAlgorithmException, SignatureException, CertificateException {
		try{
			Base64Util base64Util = new Base64Util(applicationName);
			
			byte[] signData=base64Util.BJS_DecodeBase64(beSignedBlob);
			PKCS7SignedData pkcs7=new PKCS7SignedData(signData);
			// The signer certificate is read only after the signature verifies, so a failed check
			// returns null instead of a certificate; callers must treat null and an exception as
			// two different outcomes.
			boolean verified=pkcs7.verify();
			String certStr = null;
			if(verified){
				// getEncoded gives the certificate's DER bytes, and these are base64-encoded for
				// the return value.
				byte[] signCert = pkcs7.getSigningCertificate().getEncoded();
				certStr = base64Util.BJS_EncodeBase64(signCert);
			}
			return certStr;
		}catch(Exception e){
			errorlog("Exception in verify sign data by pkcs7!", e);
			debuglog("Exception in verify sign data by pkcs7!");
			throw new Pkcs7VerifySignException("Exception in verify sign data by pkcs7!");
		}
		
	}


	/**
	 * 获取p7签名中的信息
	 * @param beSignedBlob p7签名数据
	 * @return 签名原文、签名证书、签名值组成的列表
	 * @throws Pkcs7DecodeException
	 */
	public ArrayList BJE_getP7SignDataInfo(String beSignedBlob) throws Pkcs7DecodeException{
		try{
			Base64Util base64Util = new Base64Util(applicationName);
			// The list always holds three strings in a fixed order: index 0 is the signed content,
			// index 1 is the base64 signer certificate and index 2 is the base64 signature value.
			// Callers index into it by position.
			ArrayList infoList = new ArrayList();
			byte[] p7signData = base64Util.BJS_DecodeBase64(beSignedBlob);
			PKCS7SignedData p7sign = new PKCS7SignedData(p7signData);
			
			//获取签名原文
			byte[] inData = p7sign.getContentData();
			// The content bytes are turned into text with the platform default charset, so
			// non-text or differently encoded content may not survive.
			String origialData = new String(inData);
			infoList.add(origialData);

			//获取签名证书
			X509Certificate cert = p7sign.getSigningCertificate();
			byte[] certCode = cert.getEncoded();
			String base64Cert = base64Util.BJS_EncodeBase64(certCode);
			infoList.add(base64Cert);

			//获取签名值
			byte[] signValue = p7sign.getSignValue();
			String base64SignValue = base64Util.BJS_EncodeBase64(signValue);
			infoList.add(base64SignValue);
			
			return infoList;
			
		}catch(Exception e){
			errorlog("Exception in decoding sign data by pkcs7!", e);
			debuglog("Exception in decoding sign data by pkcs7!");
			throw new Pkcs7DecodeException("Exception in decoding sign data by pkcs7!");
		}
	}
	
	/**
	 * 数据信封加密方法
	 * @param toBeEncryptedBlob 待加密原文
	 * @param cert 接收方证书
	 * @param encryptMethod 密钥算法
	 * @return 数字信封
	 * @throws Pkcs7EncodeEnvelopeException
	 */
	public String BJE_Pkcs7EncodeEnvelope(String toBeEncryptedBlob, byte[] cert, long encryptMethod) throws Pkcs7EncodeEnvelopeException{
		try{
			Base64Util base64Util = new Base64Util(applicationName);
			CertificateUtil certUtil = new CertificateUtil(applicationName);
			PKCS7EnvelopedData pkcs7Envelope=new PKCS7EnvelopedData();
			// The recipient's public key and X509Certificate both come from the same cert bytes;
			// encrypt takes both, the certificate for the recipient entry and the key for
			// wrapping.
			PublicKey pubKey = certUtil.getCertPublicKey(cert);
			
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(cert);
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			// The plaintext becomes bytes through the default charset. The content is encrypted
			// with "3DES" under the "BC" provider name, which must be registered or encrypt fails
			// into Pkcs7EncodeEnvelopeException.
			byte[] p7Envelop=pkcs7Envelope.encrypt(toBeEncryptedBlob.getBytes(), oCert,"3DES", "BC",pubKey);
			String p7EnvelopBase=base64Util.BJS_EncodeBase64(p7Envelop);
			
			return p7EnvelopBase;
		}
		catch(Exception e){
			errorlog("Exception in envelope data encode by pkcs7!", e);
			debuglog("Exception in envelope data encode by pkcs7!");
			throw new Pkcs7EncodeEnvelopeException("Exception in envelope data encode by pkcs7!");
		}
	}
	
	/**
	 * 数据信封解密方法
	 * @param beEncryptedBlob 数字信封base64字符串
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_encryptPfx 加密私钥
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param keyStore
	 * @param p11Impl
	 * @param cert 接收方证书
	 * @return 解密后原文
	 * @throws Pkcs7DecodeEnvelopeException
	 */
	public String BJE_Pkcs7DecodeEnvelope(String beEncryptedBlob, int m_Iinitmodel,String m_password,byte[]
			m_encryptPfx,String m_keyType,String m_container,KeyStore keyStore,P11Interface p11Impl,byte[] cert) throws Pkcs7DecodeEnvelopeException{
		try{
			Base64Util base64Util = new Base64Util(applicationName);
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(cert);
			// The receiver's certificate is passed to decrypt alongside the private key or device
			// handle in both branches, so cert must belong to the same key pair that m_container
			// names.
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			PKCS7EnvelopedData  pkcs7Envelope = new PKCS7EnvelopedData ();
			byte[] encryptedData = base64Util.BJS_DecodeBase64(beEncryptedBlob);
			String outStr = null;
			
			if(m_Iinitmodel==4){
				// As in signing, m_password must be non-null, and the alias must hold a private
				// key for the cast.
				Key oKey = keyStore.getKey(m_container, m_password.toCharArray());
				byte[] outData = pkcs7Envelope.decrypt(encryptedData, oCert, (PrivateKey)oKey);
				// The decrypted bytes become a String through the platform default charset, the
				// same charset BJE_Pkcs7EncodeEnvelope used to produce them.
				outStr = new String(outData);
			}
			else if(m_Iinitmodel==5){
				try {
					byte[] outData = pkcs7Envelope.decrypt(encryptedData, oCert,p11Impl,m_keyType,m_container);
					outStr = new String(outData);
				} catch (P11ConnectException e) {
					System.out.println("Exception in p11 connection !");
					errorlog("Exception in p11 connection !", e);
					debuglog("Exception in p11 connection !");
					throw e;
				}
				
			}
			// This is null when m_Iinitmodel is neither 4 nor 5.
			return outStr;
		}
		catch(Exception e){
			errorlog("Exception in decoding envelope data by pkcs7!", e);
			debuglog("Exception in decoding envelope data by pkcs7!");
			throw new Pkcs7DecodeEnvelopeException("Exception in decoding envelope data by pkcs7!");
		}
	}
	

	/**
	 * 数据签名数字信封打包方法
	 * @param inData 待签名数据
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_signCertBytes 签名证书
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param keyStore
	 * @param p11Impl
	 * @param receiveCertByte 接收方证书
	 * @return
	 * @throws Pkcs7EncodeException
	 */
	public String BJE_Pkcs7EncodeSignAndEnvelope(String inData,int m_Iinitmodel,String m_password,byte[]
			m_signCertBytes,String m_keyType,String m_container,KeyStore keyStore,P11Interface p11Impl,byte[] 
					receiveCertByte) throws Pkcs7EncodeException{
		try{
			CertificateUtil certUtil = new CertificateUtil(applicationName);
			Base64Util base64Util = new Base64Util(applicationName);
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(m_signCertBytes);
			// The signer certificate becomes a one-element chain, as in BJE_Pkcs7Sign; the same
			// factory, oCf, parses the receiver certificate below.
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			Certificate[] certs=new Certificate[1];     //公钥链   CA
			certs[0]=oCert;
			
			// The receiver's public key and certificate both come from receiveCertByte, and
			// encrypt uses them to wrap the content for that receiver while the signing key signs
			// it.
			PublicKey pubKey = certUtil.getCertPublicKey(receiveCertByte);
			InputStream receiveOis = new ByteArrayInputStream(receiveCertByte);
			X509Certificate receiveCert = (X509Certificate)oCf.generateCertificate(receiveOis);
			
			PKCS7SignedAndEnvelopedData signedAndEnvelop = new PKCS7SignedAndEnvelopedData();
			String base64P7Sign = null;
			if(m_Iinitmodel==4){
				Key oKey = keyStore.getKey(m_container, m_password.toCharArray());
				// inData is converted with the platform default charset before signing and
				// enveloping.
				byte[] p7SignAndEnvelopData=signedAndEnvelop.encrypt((PrivateKey)oKey, certs, null,inData.getBytes(),receiveCert,pubKey);
				base64P7Sign = base64Util.BJS_EncodeBase64(p7SignAndEnvelopData);
			}
			else if(m_Iinitmodel==5){
				try {
					// In P11 mode the signing key stays on the device and is addressed by
					// m_keyType and m_container, in place of a PrivateKey.
					byte[] p7SignAndEnvelopData=signedAndEnvelop.encrypt(p11Impl,m_keyType,m_container, certs, null,inData.getBytes(),receiveCert,pubKey);
					base64P7Sign = base64Util.BJS_EncodeBase64(p7SignAndEnvelopData);
				} catch (P11ConnectException e) {
					System.out.println("Exception in p11 connection !");
					errorlog("Exception in p11 connection !", e);
					debuglog("Exception in p11 connection !");
					// The rethrown connection error is caught by the outer catch and surfaces as
					// Pkcs7EncodeException.
					throw e;
				}
				
			}
			// This is null when m_Iinitmodel is neither 4 nor 5.
			return base64P7Sign;
		}catch(Exception e){
			errorlog("Exception in encode sign and envelope data by pkcs7!", e);
			debuglog("Exception in encode sign and envelope data by pkcs7!");
			throw new Pkcs7EncodeException("Exception in encode sign and envelope data by pkcs7!");
		}
	}

	/**
	 * 数据签名数字信封解包方法
	 * @param beEncryptedBlob 签名数字信封base64字符串
	 * @param m_Iinitmodel 密钥初始化方式 软key或p11 4:软key 5:p11
	 * @param m_password 密钥密码
	 * @param m_keyType 密钥类型
	 * @param m_container 容器名称
	 * @param keyStore
	 * @param p11Impl
	 * @param cert 接收方证书
	 * @return 解包后原文
	 * @throws Pkcs7DecodeException
	 */
	public String BJE_Pkcs7DecodeSignAndEnvelope(String beEncryptedBlob,int m_Iinitmodel,String m_password,
			String m_keyType,String m_container,KeyStore keyStore,P11Interface p11Impl,byte[] cert) throws Pkcs7DecodeException{
		try{
			Base64Util base64Util = new Base64Util(applicationName);
			CertificateFactory oCf = CertificateFactory.getInstance("X.509");
			InputStream ois = new ByteArrayInputStream(cert);
			// cert is the receiver's own certificate, the one paired with the decrypting key, and
			// not the sender's.
			X509Certificate oCert = (X509Certificate)oCf.generateCertificate(ois);
			PKCS7SignedAndEnvelopedData  pkcs7Envelope = new PKCS7SignedAndEnvelopedData ();
			String outStr = null;
			byte[] encryptedData = base64Util.BJS_DecodeBase64(beEncryptedBlob);
			
			if(m_Iinitmodel==4){
				Key oKey = keyStore.getKey(m_container, m_password.toCharArray());
				// Only the recovered content is returned; the signer's certificate in the
				// structure is not handed back to the caller.
				byte[] outData = pkcs7Envelope.decrypt(encryptedData, oCert, (PrivateKey)oKey);
				outStr = new String(outData);
				
			}
			else if(m_Iinitmodel==5){
				try {
					byte[] outData = pkcs7Envelope.decrypt(encryptedData, oCert,p11Impl,m_keyType,m_container);
					// The P11 branch decrypts with the device key named by m_keyType and
					// m_container, and the result is decoded with the default charset just like
					// the soft-key branch.
					outStr = new String(outData);
				} catch (P11ConnectException e) {
					System.out.println("Exception in p11 connection !");
					errorlog("Exception in p11 connection !", e);
					debuglog("Exception in p11 connection !");
					throw e;
				}
				
			}
			// This is null when m_Iinitmodel is neither 4 nor 5.
			return outStr;
		}catch(Exception e){
			// Connection, base64, certificate and decryption failures all arrive here and leave as
			// Pkcs7DecodeException.
			errorlog("Exception in decoding sign and envelope data by pkcs7!", e);
			debuglog("Exception in decoding sign and envelope data by pkcs7!");
			throw new Pkcs7DecodeException("Exception in decoding sign and envelope data by pkcs7!");
		}
	}

}
