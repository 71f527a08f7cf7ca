/*
 * Reads fields of DER certificates and CRLs and checks certificates and p7b chains, using the JDK
 * X.509 factory and Bouncy Castle extension parsing. Parsing goes through toCert and toCRL, and
 * certificate signature checks go through isSignedBy, which turns a non-matching key into false
 * and other security errors into CryptoException. BJC_VerifyUsrCertificate combines these with the
 * CRLs in SuperEngine.listCrl, which CRLThread fills, and with BJC_GetExtCertInfo for the
 * identifier check. Times are reported as yyyyMMddHHmmss in the default time zone.
 */
package cn.org.bjca.utils;

import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.ValidateCertException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.security.SuperEngine;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.Set;

import org.bjca.util.P7bUtil;
import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.ASN1UniversalString;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.CryptoException;

/**
 * 证书工具类: 证书信息, 证书验证, CRL
 */
public class CertificateUtil extends SuperUtil {

	/**
	 * Milliseconds in a day, 86,400,000, used to turn a time difference into whole days.
	 */
	private static final long DAY = 24L * 60 * 60 * 1000;

	public CertificateUtil(String appName) {
		super(appName);
	}

	/**
	 * 证书基本信息
	 * @param der DER证书
	 * @param type 1 版本, 2 序列号(十六进制), 3 签名算法, 4 颁发者, 5 起始时间, 6 截止时间, 7 主题, 8 公钥(base64)
	 * @return 信息
	 * @throws GetCertInfoException
	 */
	public String BJC_GetBasicCertInfo(byte[] der, int type) throws GetCertInfoException {
		try {
			// Parsing happens inside the try, so malformed DER and the unknown-type exception
			// below both leave as the generic GetCertInfoException.
			X509Certificate cert = toCert(der);
			switch (type) {
			case 1:
				// getVersion gives the version number itself, e.g. 3 for an X.509 v3 certificate.
				return String.valueOf(cert.getVersion());
			case 2:
				// Hex without leading zeros or separators, e.g. serial 255 gives ff.
				return cert.getSerialNumber().toString(16);
			case 3:
				return cert.getSigAlgName();
			case 4:
				// Distinguished names use the RFC 2253 form that getName() returns.
				return cert.getIssuerX500Principal().getName();
			case 5:
				return formatTime(cert.getNotBefore());
			case 6:
				return formatTime(cert.getNotAfter());
			case 7:
				return cert.getSubjectX500Principal().getName();
			case 8:
				// The whole SubjectPublicKeyInfo encoding, not just the key bits, is base64
				// encoded.
				return new Base64Util(applicationName).BJS_EncodeBase64(cert.getPublicKey().getEncoded());
			default:
				throw new GetCertInfoException("Unknown certificate infomation type == " + type);
			}
		} catch (Exception e) {
			errorlog("Exception in getting certificate infomation, type == " + type, e);
			debuglog("Exception in getting certificate infomation, type == " + type);
			throw new GetCertInfoException("Exception in getting certificate infomation !");
		}
	}

	/**
	 * 证书扩展项信息: 字符串类型取文本, 否则取DER的base64; 无此扩展项返回null
	 */
	public String BJC_GetExtCertInfo(byte[] der, String oid) throws GetCertInfoException {
		try {
			// getExtensionValue returns the extension's OCTET STRING wrapper, which
			// parseExtensionValue strips.
			byte[] extValue = toCert(der).getExtensionValue(oid);
			if (extValue == null) {
				return null;
			}
			ASN1Primitive value = JcaX509ExtensionUtils.parseExtensionValue(extValue);
			// ASN1BitString 与 ASN1UniversalString 也实现 ASN1String, 但其 getString() 为十六进制编码
			if (value instanceof ASN1String && !(value instanceof ASN1BitString || value instanceof ASN1UniversalString)) {
				return ((ASN1String) value).getString();
			}
			// Values that are not text, such as sequences or integers, come back as base64 of
			// their DER encoding.
			return new Base64Util(applicationName).BJS_EncodeBase64(value.getEncoded());
		} catch (Exception e) {
			errorlog("Exception in getting certificate extension " + oid, e);
			debuglog("Exception in getting certificate extension " + oid);
			throw new GetCertInfoException("Exception in getting certificate extension !");
		}
	}

	/**
	 * 验证用户证书
	 * @return 1 有效, -1 非信任CA签发, -2 不在有效期内, -3 已注销, -4 唯一标识被禁止
	 */
	public int BJC_VerifyUsrCertificate(byte[] der, ArrayList p7List, String verifyTime, String policyType,
			ArrayList caNames, Properties prohibits, String uniqIdOid) throws ValidateCertException,
			GetCertInfoException {
		// Checks run in a fixed order and the first failure decides the code: trust, then
		// validity, then revocation, then the prohibited identifier.
		X509Certificate cert;
		boolean trusted = false;
		try {
			cert = toCert(der);
			// Tries each trusted certificate's key until one verifies the signature; an empty
			// p7List leaves trusted false and gives -1.
			for (int i = 0; i < p7List.size() && !trusted; i++) {
				trusted = isSignedBy(cert, ((Certificate) p7List.get(i)).getPublicKey());
			}
		} catch (Exception e) {
			errorlog("Exception in validating certificate !", e);
			debuglog("Exception in validating certificate !");
			throw new ValidateCertException("Exception in validating certificate !");
		}
		if (!trusted) {
			debuglog("Certificate is not issued by a trusted CA !");
			return -1;
		}
		// Validity against the current time is checked only when verifyTime is exactly "true".
		if ("true".equals(verifyTime)) {
			try {
				cert.checkValidity();
			} catch (CertificateException e) {
				debuglog("Certificate is out of its validity !");
				return -2;
			}
		}
		// Revocation is checked only for policyType "1"; a CA's CRL is used only if its issuer
		// equals the certificate's issuer, and names with no loaded CRL are skipped.
		if ("1".equals(policyType)) {
			for (int i = 0; i < caNames.size(); i++) {
				X509CRL crl = (X509CRL) SuperEngine.listCrl.get(caNames.get(i));
				if (crl != null && crl.getIssuerX500Principal().equals(cert.getIssuerX500Principal())
						&& crl.isRevoked(cert)) {
					debuglog("Certificate is revoked in the crl of " + caNames.get(i));
					return -3;
				}
			}
		}
		if (uniqIdOid != null) {
			// A failure reading the extension propagates as GetCertInfoException instead of a
			// result code.
			String uniqId = BJC_GetExtCertInfo(der, uniqIdOid);
			// Only the presence of the identifier as a key in prohibits matters; the values are
			// never read.
			if (uniqId != null && prohibits.containsKey(uniqId)) {
				debuglog("Certificate uniq id is prohibited == " + uniqId);
				return -4;
			}
		}
		return 1;
	}

	/**
	 * 检查证书有效期
	 * @param checkTime yyyyMMddHHmmss, null为当前时间
	 * @return checkTime超过截止时间的天数: 有效期内为负数, 过期后为正数
	 */
	public int BJC_CheckCertValidity(byte[] der, String checkTime) {
		try {
			// A new SimpleDateFormat per call avoids sharing one across threads; the string is
			// read in the default time zone.
			Date time = checkTime == null ? new Date() : new SimpleDateFormat("yyyyMMddHHmmss").parse(checkTime);
			long past = time.getTime() - toCert(der).getNotAfter().getTime();
			// floorDiv rounds toward negative infinity, e.g. 36 hours before expiry gives -2 and
			// 12 hours after gives 0.
			return (int) Math.floorDiv(past, DAY);
		} catch (Exception e) {
			errorlog("Exception in checking certificate validity !", e);
			debuglog("Exception in checking certificate validity !");
			// A parse or certificate error also returns 0, the same value as the first day after
			// expiry.
			return 0;
		}
	}

	/**
	 * 证书公钥
	 */
	public PublicKey getCertPublicKey(byte[] der) throws CertificateException {
		return toCert(der).getPublicKey();
	}

	/**
	 * CRL信息
	 * @param type 1 颁发者, 2 本次更新时间, 3 下次更新时间, 4 注销证书数
	 * @return 信息, 出错返回null
	 */
	public String getCRLInfo(byte[] crl, int type) {
		try {
			X509CRL crlObj = toCRL(crl);
			switch (type) {
			case 1:
				return crlObj.getIssuerX500Principal().getName();
			case 2:
				return formatTime(crlObj.getThisUpdate());
			case 3:
				// A CRL without nextUpdate makes formatTime fail on null, which the catch turns
				// into null.
				return formatTime(crlObj.getNextUpdate());
			case 4:
				Set revoked = crlObj.getRevokedCertificates();
				// getRevokedCertificates returns null for a CRL with no entries, counted here as
				// 0.
				return String.valueOf(revoked == null ? 0 : revoked.size());
			}
			// Reached only for a type outside 1..4, which then returns null.
			debuglog("Unknown crl infomation type == " + type);
		} catch (Exception e) {
			errorlog("Exception in getting crl infomation !", e);
			debuglog("Exception in getting crl infomation !");
		}
		return null;
	}

	/**
	 * CRL是否由p7b中的证书签发
	 */
	public boolean isCRLValid(byte[] crl, byte[] p7b) throws CertificateException, CRLException, CryptoException {
		X509CRL crlObj = toCRL(crl);
		// Each chain certificate is tried in turn and the first whose key verifies the CRL
		// signature decides; an empty chain returns false.
		Certificate[] certs = P7bUtil.getCertChain(p7b);
		for (int i = 0; i < certs.length; i++) {
			try {
				// InvalidKeyException or SignatureException only means this key did not sign the
				// CRL; other security errors abort with CryptoException.
				crlObj.verify(certs[i].getPublicKey());
				return true;
			} catch (InvalidKeyException | SignatureException e) {
				debuglog("Crl is not signed by p7 certificate " + i);
			} catch (GeneralSecurityException e) {
				errorlog("Exception in verifying crl !", e);
				throw new CryptoException("Exception in verifying crl !", e);
			}
		}
		return false;
	}

	/**
	 * 验证p7b证书链: 每张证书由下一张签发, 最后一张自签, 且都在有效期内
	 * @return 1 有效, -1 签名不符, -2 不在有效期内
	 */
	public int validateP7Cert(byte[] p7b) throws CryptoException, CertificateException {
		Certificate[] certs = P7bUtil.getCertChain(p7b);
		for (int i = 0; i < certs.length; i++) {
			X509Certificate cert = (X509Certificate) certs[i];
			// Each certificate is checked against the next and the last against itself, e.g. with
			// three certificates 0 by 1, 1 by 2 and 2 by 2, so the chain must run from leaf toward
			// root.
			Certificate issuer = certs[Math.min(i + 1, certs.length - 1)];
			if (!isSignedBy(cert, issuer.getPublicKey())) {
				debuglog("P7 certificate " + i + " is not signed by its issuer !");
				return -1;
			}
			try {
				// Every certificate in the chain is checked against the current time.
				cert.checkValidity();
			} catch (CertificateException e) {
				debuglog("P7 certificate " + i + " is out of its validity !");
				return -2;
			}
		}
		// An empty chain skips the loop and reports -1.
		return certs.length > 0 ? 1 : -1;
	}

	private boolean isSignedBy(X509Certificate cert, PublicKey key) throws CryptoException {
		try {
			// verify throws rather than returning false, so the exception type is what separates a
			// wrong key from a real failure.
			cert.verify(key);
			return true;
		} catch (InvalidKeyException | SignatureException e) {
			return false;
		} catch (GeneralSecurityException e) {
			// Other GeneralSecurityException subclasses, such as an unsupported algorithm or
			// provider or an encoding error, are not a mismatch and are raised as CryptoException.
			errorlog("Exception in verifying certificate signature !", e);
			throw new CryptoException("Exception in verifying certificate signature !", e);
		}
	}

	private X509Certificate toCert(byte[] der) throws CertificateException {
		// A new factory per call keeps the helper free of shared state.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
	}

	private X509CRL toCRL(byte[] crl) throws CertificateException, CRLException {
		return (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(crl));
	}

	private String formatTime(Date date) {
		// A new SimpleDateFormat per call avoids sharing one across threads; the output uses the
		// JVM default time zone.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
	}
}
