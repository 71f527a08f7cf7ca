/*
 * Offers stand-alone crypto helpers that need no configured application, backed by the Java
 * utility classes and the Bouncy Castle provider. getInstance registers the provider and hands out
 * a shared instance. Each operation then builds fresh helper objects with an empty name, so that
 * instance is the only state kept between calls. Every method taking a Base64 certificate or key
 * decodes it here except verifySignedFile. The byte-array methods for certificate validity, CRLs
 * and P7 certificates pass raw bytes straight through.
 */
package cn.org.bjca.security;

import org.jdom.JDOMException;
import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.DecryptDataException;
import cn.org.bjca.exception.EncryptDataException;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.GetXMLSignInfoException;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7VerifySignException;
import cn.org.bjca.exception.RsaEncryptException;
import cn.org.bjca.exception.RsaVerifySignException;
import cn.org.bjca.exception.SecretRecoveryException;
import cn.org.bjca.exception.SecretSegmentException;
import cn.org.bjca.exception.XmlVerifySignException;
import cn.org.bjca.java.utils.CryptoUtil;
import cn.org.bjca.java.utils.FileUtil;
import cn.org.bjca.java.utils.NumberUtil;
import cn.org.bjca.java.utils.Pkcs7Util;
import cn.org.bjca.java.utils.RsaUtil;
import cn.org.bjca.java.utils.XMLSignUtil;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.CertificateUtil;
import cn.org.bjca.utils.HashUtil;

import java.io.IOException;
import java.security.Security;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import org.bouncycastle.crypto.CryptoException;
import org.bouncycastle.jce.provider.BouncyCastleProvider;


public class SecurityUtil {

	/**
	 * Set only after the provider check succeeds; it stays null when the check fails, so the next
	 * getInstance call tries again.
	 */
	private static SecurityUtil secUtil = null;

	private SecurityUtil() {

	}

	/**
	 * Returns the shared instance, or null when the Bouncy Castle provider cannot be confirmed
	 * installed; once the instance is set, later calls skip the lock.
	 */
	public static SecurityUtil getInstance() {
		if (secUtil == null) {
			synchronized (SecurityUtil.class) {
				Security.addProvider(new BouncyCastleProvider());
				// A second add returns -1 when the provider is already installed
				int retProviderCode = Security.addProvider(new BouncyCastleProvider());
				// -1 means the provider is present after the first add, so the instance is built;
				// any other value returns null and leaves secUtil unset.
				if (retProviderCode == -1) {
					secUtil = new SecurityUtil();
				} else {
					System.out.println("Add provider failed when SecurityUtil initialization !");
					LoggerUtil.errorlog("", "Add provider failed when SecurityUtil initialization !");
					return null;
				}
			}
		}
		return secUtil;
	}
	
	/**
	 * Same as genRandom(10).
	 */
	public String genRandom() throws Base64Exception {
		String sRandomString = null;
		Base64Util base64Util = new Base64Util("");
		NumberUtil numberUtil = new NumberUtil("");
		byte[] random = numberUtil.BJK_GenRandomBytes(10);
		sRandomString = base64Util.BJS_EncodeBase64(random);
		return sRandomString;
	}

	/**
	 * iLength counts random bytes, not characters of the Base64 result.
	 */
	public String genRandom(int iLength) throws Base64Exception {
		String sRandomString = null;
		Base64Util base64Util = new Base64Util("");
		NumberUtil numberUtil = new NumberUtil("");
		byte[] random = numberUtil.BJK_GenRandomBytes(iLength);
		sRandomString = base64Util.BJS_EncodeBase64(random);
		return sRandomString;
	}

	/**
	 * infoType is passed unchanged to CertificateUtil, which decides which field it selects.
	 */
	public String getCertInfo(String base64EncodeCert, int infoType) throws Base64Exception,
			GetCertInfoException {
		String sInfo = null;
		Base64Util base64Util = new Base64Util("");
		CertificateUtil certificatUtil = new CertificateUtil("");
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		sInfo = certificatUtil.BJC_GetBasicCertInfo(certbuf, infoType);
		return sInfo;
	}
	
	public String getCertInfoByOid(String base64EncodeCert, String sOid) throws Base64Exception,
			GetCertInfoException {
		String sInfo = null;
		Base64Util base64Util = new Base64Util("");
		CertificateUtil certificatUtil = new CertificateUtil("");
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		sInfo = certificatUtil.BJC_GetExtCertInfo(certbuf, sOid);
		return sInfo;
	}

	/**
	 * Takes raw certificate bytes with no Base64 step; checkTime is forwarded unchanged and the
	 * int result comes straight from CertificateUtil.
	 */
	public int checkCertValidity(byte[] userCert, String checkTime) {
		int validityDay = 0;
		CertificateUtil certificatUtil = new CertificateUtil("");
		validityDay = certificatUtil.BJC_CheckCertValidity(userCert, checkTime);
		return validityDay;
	}

	public String getCRLInfo(byte[] crl, int infoType) {
		CertificateUtil certificatUtil = new CertificateUtil("");
		return certificatUtil.getCRLInfo(crl, infoType);
	}

	public boolean isCRLValid(byte[] crlByte, byte[] p7Byte) throws CertificateException,CRLException,CryptoException{
		CertificateUtil certificatUtil = new CertificateUtil("");
		return certificatUtil.isCRLValid(crlByte, p7Byte);
	}

	public int validateP7Cert(byte[] p7MergeCert) throws CryptoException, CertificateException{
		CertificateUtil certificatUtil = new CertificateUtil("");
		return certificatUtil.validateP7Cert(p7MergeCert);
	}

	/**
	 * The certificate is Base64-decoded here, but the signature stays Base64 for RsaUtil;
	 * sourceData becomes bytes in the platform default charset, so the signer must have used the
	 * same encoding for the check to pass.
	 */
	public boolean verifySignedData(String base64EncodeCert, String sourceData, String base64SignDate)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException	{
		RsaUtil rsaUtil = new RsaUtil("");
		Base64Util base64Util = new Base64Util("");
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		boolean ret = rsaUtil.BJK_RsaVerify(sourceData.getBytes(), base64SignDate, certbuf,
				3L);
		return ret;
	}
	
	/**
	 * Unlike verifySignedData, the certificate reaches RsaUtil still Base64-encoded, and RsaUtil
	 * receives the file path rather than the file's contents.
	 */
	public boolean verifySignedFile(String base64EncodeCert, String dataFilePath,
			String base64SignData) throws Base64Exception, HashException, GetCertInfoException,
			RsaVerifySignException {
		boolean ret = false;
		RsaUtil rsaUtil = new RsaUtil("");
		ret = rsaUtil.BJK_RsaVerify_File(dataFilePath, base64SignData, base64EncodeCert,
				3L);
		return ret;
	}

	public String secretSegment(String secretType, int dataLen, int minShares, int maxShares)
			throws SecretSegmentException {
		return null;
	}

	public String secretRecovery(String shareStr) throws SecretRecoveryException {
		return null;
	}
	
	/**
	 * The key is decoded with the JDK MIME decoder, which skips line breaks and other characters
	 * outside the Base64 alphabet, instead of Base64Util; sourceData bytes use the platform
	 * default charset.
	 */
	public String encryptData(String symmKeyBase64, String sourceData) throws EncryptDataException,
			IOException, Base64Exception {
		String sdata = null;
		CryptoUtil cryptoUtil = new CryptoUtil("");
		byte[] sKey = null;
		byte[] iv = new byte[8];
		for (int i = 0; i < 8; i++){
			iv[i] = (byte) (2+i);
		}		
		sKey = java.util.Base64.getMimeDecoder().decode(symmKeyBase64);
		sdata = cryptoUtil.encryptData_3des_ecb(sKey, sourceData.getBytes());
		return sdata;
	}

	/**
	 * Mirrors encryptData with the same key decoding; a null result from CryptoUtil becomes
	 * DecryptDataException, and the plaintext is rebuilt with the platform default charset,
	 * matching how encryptData produced its bytes.
	 */
	public String decryptData(String symmKeyBase64, String encryptData) throws DecryptDataException,
			Base64Exception, IOException {
		String outData = null;
		CryptoUtil cryptoUtil = new CryptoUtil("");
		byte[] sKey = null;
		byte[] iv = new byte[8];
		for (int i = 0; i < 8; i++){
			iv[i] = (byte) (2+i);
		}
		sKey = java.util.Base64.getMimeDecoder().decode(symmKeyBase64);		
		byte[] sdata = cryptoUtil.decryptData_3des_ecb(sKey, encryptData);
		if (sdata == null) {
			throw new DecryptDataException("Exception in symmetric decryption,3des_ecb");
		}
		outData = new String(sdata);
		return outData;
	}
	
	/**
	 * The key goes through Base64Util, not the MIME decoder used by encryptData; the two numeric
	 * codes are passed to FileUtil unchanged, and decryptFile passes the same pair.
	 */
	public boolean encryptFile(String symmKeyBase64, String srcFile, String objFile)
			throws Base64Exception, EncryptDataException {
		boolean rv = false;
		Base64Util base64Util = new Base64Util("");
		FileUtil fileUtil = new FileUtil("");
		byte[] keybuf = base64Util.BJS_DecodeBase64(symmKeyBase64);
		rv = fileUtil.BJS_SymmEncFile(srcFile, objFile, keybuf, 102L,
				1L);
		return rv;
	}

	public boolean decryptFile(String symmKeyBase64, String srcFile, String objFile)
			throws Base64Exception, DecryptDataException {
		boolean rv = true;
		Base64Util base64Util = new Base64Util("");
		FileUtil fileUtil = new FileUtil("");
		byte[] keybuf = base64Util.BJS_DecodeBase64(symmKeyBase64);
		rv = fileUtil.BJS_SymmDecFile(srcFile, objFile, keybuf, 102L,
				1L);
		return rv;
	}

	/**
	 * Plaintext bytes use the platform default charset, so the decrypting side must decode with
	 * the same charset to recover the text.
	 */
	public String pubKeyEncrypt(String base64EncodeCert, String sourceData) throws Base64Exception,
			GetCertInfoException, RsaEncryptException {
		String sdata = null;
		Base64Util base64Util = new Base64Util("");
		RsaUtil rsaUtil = new RsaUtil("");
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		sdata = rsaUtil.BJK_RsaEncrypt(sourceData.getBytes(), certbuf);
		return sdata;
	}

	public boolean verifySignedDataPkcs7(String pkcs7SignData) throws Pkcs7VerifySignException {
		Pkcs7Util pkcs7Util = new Pkcs7Util("");
		boolean isSuccess = pkcs7Util.BJE_Pkcs7Verify(pkcs7SignData);
		return isSuccess;
	}

	/**
	 * infoType 1 to 3 selects infoList entries 0 to 2, e.g. 2 returns infoList.get(1), and any
	 * other value gives null; the P7 data is parsed before this range check in every case.
	 */
	public String getP7SignDataInfo(String p7SignData, int infoType) throws Pkcs7DecodeException {
		Pkcs7Util pkcs7Util = new Pkcs7Util("");
		ArrayList infoList = pkcs7Util.BJE_getP7SignDataInfo(p7SignData);
		if (infoType >= 1 && infoType < 4) {
			return (String) infoList.get(infoType - 1);
		} else {
			return null;
		}
	}

	public String encodeP7EnvelopedData(String base64EncodeCert, String sourceData)
			throws Pkcs7EncodeEnvelopeException, Base64Exception {
		String p7envdata = null;
		Pkcs7Util pkcs7Util = new Pkcs7Util("");
		Base64Util base64Util = new Base64Util("");
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		p7envdata = pkcs7Util.BJE_Pkcs7EncodeEnvelope(sourceData, certbuf,
				102L);
		return p7envdata;
	}
	
	/**
	 * XMLSignUtil verifies the whole signed document with the same fixed code that
	 * verifySignedData passes to RsaUtil.
	 */
	public boolean verifySignedDataXML(String xmlSignedData) throws XmlVerifySignException{
		XMLSignUtil xs=new XMLSignUtil("");
		boolean ret = xs.BJX_SignedDataXML_Verify(xmlSignedData,3L);
		return ret;
	}
	
	public String getXMLSignatureInfo(String XMLSignedData, int type) throws GetXMLSignInfoException, JDOMException{
		XMLSignUtil xs=new XMLSignUtil("");
		String ret = xs.BJX_getXMLSignatureInfo(XMLSignedData,type);
		return ret;
	}

	public String base64Encode(byte[] bData) throws Base64Exception {
		Base64Util base64Util = new Base64Util("");
		return base64Util.BJS_EncodeBase64(bData);
	}

	public byte[] base64Decode(String sEncBase64) throws Base64Exception {
		Base64Util base64Util = new Base64Util("");
		return base64Util.BJS_DecodeBase64(sEncBase64);
	}

	/**
	 * Hashes the platform-default bytes of sourceData, passing HashUtil a fixed code of 0, and
	 * returns its string result.
	 */
	public String hash_string(String sourceData) throws HashException, Base64Exception {
		HashUtil hashUtil = new HashUtil("");
		return hashUtil.BJS_Hash(0L, sourceData.getBytes());
	}
}
