/*
 * Creates, issues, verifies and reads RFC 3161 time stamps with SHA-1 imprints through Bouncy
 * Castle. A request carries a random 64-bit nonce and asks for the TSA certificate. A response is
 * signed from one of four key sources, embeds the signing certificate and uses a random serial. A
 * response without a token, such as a rejected request, becomes TsException. Verification and info
 * reads share two helpers: getToken turns an undecodable response into TsException, and getCert
 * finds the embedded certificate by signer id. Other failures are logged and rethrown as
 * TsException, while base64 errors pass through as Base64Exception.
 */
package cn.org.bjca.java.utils;

import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.TsException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.jni.utils.RsaUtil;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.FileUtil;
import cn.org.bjca.utils.GetPathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import bjcasafeapi.BjcaApiEngine;

import org.bjca.jce.interfaces.P11Interface;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * 时间戳工具类（RFC 3161，SHA-1）
 * <p>
 * 时间戳响应由服务器自己的签名密钥签发：模式 3 为 PFX，模式 4 为容器的 JKS，模式 5 为配置中容器设备的 P11 实现，
 * 其他模式（硬件设备）经底层库以容器的签名密钥签名。
 */
public class TsUtil extends SuperUtil {

	/** 本 SDK 签发的时间戳所用的 TSA 策略 OID */
	public static final String TSA_POLICY_OID = "1.2.86.11.7.2";

	/**
	 * One generator shared by all instances, used for request nonces and response serial numbers.
	 */
	private static final SecureRandom random = new SecureRandom();

	public TsUtil(String appName) {
		super(appName);
	}

	/**
	 * 生成时间戳请求
	 * @param hash 原文的 SHA-1 摘要
	 * @param len 摘要长度
	 * @param hashMethod 摘要算法（3 或 0x0401：SHA-1）
	 * @return base64 编码的 DER TimeStampReq（带随机数，certReq 为 true）
	 */
	public String BJT_TSRequest(byte[] hash, int len, long hashMethod) throws TsException, Base64Exception {
		// Checked before any work, so an unsupported id throws TsException without building a
		// request.
		checkHashMethod(hashMethod);
		byte[] req;
		try {
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			gen.setCertReq(true);
			// copyOf trims or zero-pads the hash to len; len 20 with a 20-byte SHA-1 digest copies
			// it unchanged. The nonce is a nonnegative value below 2^64.
			req = gen.generate(TSPAlgorithms.SHA1, Arrays.copyOf(hash, len), new BigInteger(64, random)).getEncoded();
		} catch (Exception e) {
			errorlog("Exception in creating time stamp request", e);
			debuglog("Exception in creating time stamp request");
			throw new TsException("Exception in creating time stamp request");
		}
		// Encoding happens outside the try, so its Base64Exception propagates unchanged.
		return new Base64Util(applicationName).BJS_EncodeBase64(req);
	}

	/**
	 * 签发时间戳响应
	 * @param base64Req base64 编码的时间戳请求
	 * @param model 密钥初始化方式 3:PFX 4:JKS 5:P11 其他:硬件设备
	 * @param password 密钥密码
	 * @param signPfx 签名 PFX（模式 3）
	 * @param keyType 密钥类型
	 * @param container 容器名称
	 * @return base64 编码的 DER TimeStampResp
	 */
	public String BJT_TSResponse(String base64Req, final int model, final String password, final byte[] signPfx,
			final String keyType, final String container) throws Base64Exception, TsException {
		// Declared final because the anonymous hardware signer below uses it.
		final Base64Util base64Util = new Base64Util(applicationName);
		// Decoding happens before the try, so a malformed input throws Base64Exception, not
		// TsException.
		byte[] reqBytes = base64Util.BJS_DecodeBase64(base64Req);
		TimeStampResponse resp;
		try {
			TimeStampRequest req = new TimeStampRequest(reqBytes);
			X509Certificate cert;
			ContentSigner signer;
			// Models 3 and 4 load a key store, take the certificate and private key under one
			// alias, and sign with the JCA SHA1withRSA signer.
			if (model == 3 || model == 4) {
				KeyStore ks;
				// For the JKS key store, the container name is used as the alias.
				String alias = container;
				if (model == 3) {
					ks = KeyStore.getInstance("PKCS12");
					ks.load(new ByteArrayInputStream(signPfx), password.toCharArray());
					// Takes the first alias that holds a key. If none does, the alias left is the
					// last one enumerated.
					for (Enumeration en = ks.aliases(); en.hasMoreElements();) {
						alias = (String) en.nextElement();
						if (ks.isKeyEntry(alias)) {
							break;
						}
					}
				} else {
					ks = KeyStore.getInstance("JKS");
					FileInputStream in = new FileInputStream(new GetPathUtil(applicationName).getEnciphermentJksPath(container));
					ks.load(in, password.toCharArray());
					in.close();
				}
				cert = (X509Certificate) ks.getCertificate(alias);
				// The key password is the same as the key store password.
				signer = new JcaContentSignerBuilder("SHA1withRSA").build((PrivateKey) ks.getKey(alias, password.toCharArray()));
			} else if (model == 5) {
				// Looks the container up in the XmlConfig certs, then its devicename in the
				// devices. A missing entry throws inside the try and ends as TsException, so
				// loadConfig must have run first.
				Properties certProp = (Properties) XmlConfig.getListCerts().get(container);
				Properties device = (Properties) XmlConfig.getListDevices().get(certProp.getProperty("devicename"));
				// The device's provider attribute names a class that must implement P11Interface
				// and have a no-argument constructor.
				final P11Interface p11 = (P11Interface) Class.forName(device.getProperty("provider")).newInstance();
				p11.setProfilePath(GetPathUtil.getBJCAROOT_Path());
				// keyType must parse as an int; non-numeric text ends as TsException.
				final int type = Integer.parseInt(keyType);
				cert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(p11.exportUserCertificate(container, type)));
				signer = new Sha1RsaSigner() {
					byte[] sign(byte[] data) throws Exception {
						return p11.signByRsaSha1(data, container, type);
					}
				};
			} else {
				// 硬件设备: 与 jni 引擎的签名相同（jni RsaUtil.BJK_RsaSign），证书为容器的签名证书
				final BjcaApiEngine apiEngine = new BjcaApiEngine(GetPathUtil.getBJCAROOT_Path());
				GetPathUtil getPathUtil = new GetPathUtil(applicationName);
				// keyType "1" selects the exchange certificate and any other value the signing
				// certificate. The same keyType also goes to the signer.
				String derpath = "1".equals(keyType) ? getPathUtil.getDiskExchCert(container)
						: getPathUtil.getDiskSignCert(container);
				cert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(new ByteArrayInputStream(new FileUtil(applicationName).readFile(derpath)));
				signer = new Sha1RsaSigner() {
					byte[] sign(byte[] data) throws Exception {
						// Passes hash method 3 to RsaUtil, and decodes RsaUtil's base64 signature
						// to the raw bytes that the CMS signer needs.
						return base64Util.BJS_DecodeBase64(new RsaUtil(applicationName).BJK_RsaSign(apiEngine, data, 3,
								model, password, signPfx, keyType, container));
					}
				};
			}
			DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
			// The token's signer info comes from the chosen signer and certificate. SHA-1 is used
			// for the certificate identifier digest, and the policy OID is set to the one given
			// above.
			TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(
					new JcaSignerInfoGeneratorBuilder(digests).build(signer, cert),
					digests.get(new AlgorithmIdentifier(TSPAlgorithms.SHA1)), new ASN1ObjectIdentifier(TSA_POLICY_OID));
			// Embeds the signing certificate so that getCert can find it by signer id during
			// verification.
			tokenGen.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			// A request that fails validation comes back as a response without a token rather than
			// as an exception; the check below catches that case.
			resp = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED).generate(req,
					new BigInteger(64, random), new Date());
		} catch (Exception e) {
			errorlog("Exception in creating time stamp response", e);
			debuglog("Exception in creating time stamp response");
			throw new TsException("Exception in creating time stamp response");
		}
		// A missing token is reported with the response's status string.
		if (resp.getTimeStampToken() == null) {
			errorlog("Time stamp request rejected: " + resp.getStatusString());
			debuglog("Time stamp request rejected: " + resp.getStatusString());
			throw new TsException("Time stamp request rejected: " + resp.getStatusString());
		}
		try {
			return base64Util.BJS_EncodeBase64(resp.getEncoded());
		} catch (Exception e) {
			errorlog("Exception in encoding time stamp response", e);
			throw new TsException("Exception in encoding time stamp response");
		}
	}

	/**
	 * 验证时间戳：时间戳中证书对签名的验证，以及消息印记与原文 SHA-1 摘要一致
	 * @param content 原文
	 * @param base64Resp base64 编码的时间戳响应
	 * @param hashMethod 摘要算法（3 或 0x0401：SHA-1）
	 * @return 两者皆通过为 true
	 */
	public boolean BJT_TSVerify(String content, String base64Resp, long hashMethod)
			throws Base64Exception, TsException, HashException {
		checkHashMethod(hashMethod);
		// Decoding and token extraction run before the try, so their errors reach the caller as
		// Base64Exception or TsException.
		TimeStampToken token = getToken(new Base64Util(applicationName).BJS_DecodeBase64(base64Resp));
		try {
			X509CertificateHolder cert = getCert(token);
			// A token with no matching certificate counts as not verified rather than as an error.
			if (cert == null) {
				debuglog("No TSA certificate in time stamp");
				return false;
			}
			// An invalid signature or a certificate mismatch gives false. Any other failure
			// becomes TsException.
			token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(cert));
		} catch (TSPValidationException e) {
			debuglog("Time stamp signature invalid: " + e.getMessage());
			return false;
		} catch (Exception e) {
			errorlog("Exception in verifying time stamp", e);
			debuglog("Exception in verifying time stamp");
			throw new TsException("Exception in verifying time stamp");
		}
		byte[] hash;
		try {
			// Uses the platform default charset, so the content must be the same text, encoded the
			// same way, as when the request was made.
			hash = MessageDigest.getInstance("SHA1").digest(content.getBytes());
		} catch (Exception e) {
			throw new HashException("Exception in hash");
		}
		// The imprint algorithm must also be SHA-1, so a token over another digest gives false
		// even if the bytes were equal.
		return TSPAlgorithms.SHA1.equals(token.getTimeStampInfo().getMessageImprintAlgOID())
				&& Arrays.equals(hash, token.getTimeStampInfo().getMessageImprintDigest());
	}

	/**
	 * 取时间戳信息
	 * @param resp DER 时间戳响应
	 * @param type 1:时间 yyyyMMddHHmmss 2:TSA 证书（base64） 3:序列号（十六进制）；其他类型返回 null
	 */
	public String BJT_TS_GetInfo(byte[] resp, int type) throws TsException {
		// getToken runs outside the try, so a bad response throws TsException from getToken
		// itself.
		TimeStampToken token = getToken(resp);
		try {
			if (type == 1) {
				// Fourteen digits, formatted in the JVM's default time zone.
				return new SimpleDateFormat("yyyyMMddHHmmss").format(token.getTimeStampInfo().getGenTime());
			} else if (type == 2) {
				X509CertificateHolder cert = getCert(token);
				return cert == null ? null : new Base64Util(applicationName).BJS_EncodeBase64(cert.getEncoded());
			} else if (type == 3) {
				// Lowercase hex without leading zeros; a serial of 255 gives "ff".
				return token.getTimeStampInfo().getSerialNumber().toString(16);
			}
		} catch (Exception e) {
			errorlog("Exception in getting time stamp info", e);
			debuglog("Exception in getting time stamp info");
			throw new TsException("Exception in getting time stamp info");
		}
		return null;
	}

	private void checkHashMethod(long hashMethod) throws TsException {
		// 3 and 0x0401 (1025) pass; any other id throws.
		if (hashMethod != 3 && hashMethod != 0x0401) {
			errorlog("Unsupported hash algorithm " + hashMethod);
			throw new TsException("Unsupported hash algorithm " + hashMethod);
		}
	}

	private TimeStampToken getToken(byte[] resp) throws TsException {
		TimeStampToken token = null;
		try {
			// A decoding error is only logged, then reported by the same TsException as a response
			// that has no token.
			token = new TimeStampResponse(resp).getTimeStampToken();
		} catch (Exception e) {
			errorlog("Exception in decoding time stamp response", e);
		}
		if (token == null) {
			debuglog("No time stamp token in response");
			throw new TsException("No time stamp token in response");
		}
		return token;
	}

	private X509CertificateHolder getCert(TimeStampToken token) {
		// Collects the embedded certificates that match the signer identifier and returns the
		// first one.
		Collection certs = token.getCertificates().getMatches(token.getSID());
		return certs.isEmpty() ? null : (X509CertificateHolder) certs.iterator().next();
	}

	/** 以 SHA1withRSA 签名（P11 接口或底层库） */
	private abstract static class Sha1RsaSigner implements ContentSigner {
		/**
		 * Collects every byte the CMS generator writes, then signs them in one call in
		 * getSignature. The buffer is never reset, so one instance is meant for one signature.
		 */
		private final ByteArrayOutputStream data = new ByteArrayOutputStream();

		abstract byte[] sign(byte[] data) throws Exception;

		public AlgorithmIdentifier getAlgorithmIdentifier() {
			// Must name the same algorithm that sign produces, SHA1withRSA.
			return new DefaultSignatureAlgorithmIdentifierFinder().find("SHA1withRSA");
		}

		public OutputStream getOutputStream() {
			return data;
		}

		public byte[] getSignature() {
			try {
				return sign(data.toByteArray());
			} catch (Exception e) {
				// getSignature cannot throw checked exceptions, so the failure is wrapped. It
				// reaches the outer catch and becomes TsException.
				throw new IllegalStateException("signature failed", e);
			}
		}
	}
}
