/*
 * Binds one configured application to its key container, then serves signing, verification,
 * encryption, hashing, time-stamp and certificate requests by passing the key material kept in its
 * fields to helper utilities. initialApp loads the XML configuration if needed. It then calls
 * setAppValue, which reads the app, certificate and device properties, then initSvrCert, which
 * loads certificates and a key store or PKCS#11 handle by provider type, then initP7Cert, which
 * decrypts and parses the trusted chain file. Methods that sign or decrypt pass the provider type,
 * password, PFX bytes, key type, container, keyStore and p11Impl, while verify and encrypt methods
 * use certificates the caller supplies. That order matters, because each step reads fields set by
 * the one before it.
 */
package cn.org.bjca.java.security;

import org.jdom.JDOMException;
import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.config.ValueProvider;
import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.DecryptDataException;
import cn.org.bjca.exception.EncryptDataException;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.GetXMLSignInfoException;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.InitException;
import cn.org.bjca.exception.Pkcs7DecodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7DecodeException;
import cn.org.bjca.exception.Pkcs7EncodeEnvelopeException;
import cn.org.bjca.exception.Pkcs7EncodeException;
import cn.org.bjca.exception.Pkcs7SignException;
import cn.org.bjca.exception.Pkcs7VerifySignException;
import cn.org.bjca.exception.RsaDecryptException;
import cn.org.bjca.exception.RsaEncryptException;
import cn.org.bjca.exception.RsaSignException;
import cn.org.bjca.exception.RsaVerifySignException;
import cn.org.bjca.exception.SecretRecoveryException;
import cn.org.bjca.exception.SecretSegmentException;
import cn.org.bjca.exception.TsException;
import cn.org.bjca.exception.ValidateCertException;
import cn.org.bjca.exception.XmlSignException;
import cn.org.bjca.exception.XmlVerifySignException;
import cn.org.bjca.framework.Log;
import cn.org.bjca.java.utils.CryptoUtil;
import cn.org.bjca.java.utils.FileUtil;
import cn.org.bjca.java.utils.NumberUtil;
import cn.org.bjca.java.utils.Pkcs7Util;
import cn.org.bjca.java.utils.RsaUtil;
import cn.org.bjca.java.utils.SecretUtil;
import cn.org.bjca.java.utils.TsUtil;
import cn.org.bjca.java.utils.XMLSignUtil;
import cn.org.bjca.security.SuperEngine;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.CertificateUtil;
import cn.org.bjca.utils.GetPathUtil;
import cn.org.bjca.utils.HashUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.bjca.jce.interfaces.P11Interface;
import org.bjca.util.P7bUtil;


/**
 * Each instance serves one application: almost every call builds fresh helper objects from
 * applicationName, and the only state between calls is the fields filled during initialisation.
 */
public class SecurityEngine extends Log {

	/**
	 * Provider type, parsed from the device's providertype property in setAppValue. initSvrCert
	 * treats 3 as PFX files on disk, 4 as a JKS key store and 5 as a PKCS#11 class loaded by name;
	 * any other value reads only certificate files from disk. It stays 3 until setAppValue
	 * overwrites it.
	 */
	public int m_Iinitmodel = 3;

	/**
	 * Holds the app's debug property; only the exact strings "true" and "false" change the logger,
	 * so any other value or null leaves it as it was.
	 */
	private String debug = "false";


	private String m_container = null;


	private String m_appName = null;


	private String m_devType = null;


	private String m_password = null;


	private String m_keyType = null;


	private String m_provider = null;


	private String m_privateDll = null;


	private String m_policytype = null;


	/**
	 * Trust names for this app; verifyCRL uses each one as a key into the shared CRL table, and
	 * validateCert passes the list on.
	 */
	private ArrayList m_catypeList = null;


	private ArrayList trustObjectList = null;


	/**
	 * A clone of the app's prohibits table, so entries added to or removed from this copy leave
	 * the shared configuration map unchanged.
	 */
	private Properties m_appProhibitsList = null;


	private String m_verifyTime = null;


	private String m_uniqidoid = null;


	/**
	 * When the key type is 1, this and m_signPfx point to the same arrays as the encryption fields
	 * instead of holding separate copies.
	 */
	private byte[] m_signCertBytes = null;


	private byte[] m_encryptCertBytes = null;


	private byte[] m_encryptPfx = null;


	private byte[] m_signPfx = null;

	/**
	 * Loaded only for provider type 4 and null otherwise, yet still passed to every signing and
	 * decrypting helper.
	 */
	private KeyStore keyStore;


	/**
	 * Created only for provider type 5 and null for the other types.
	 */
	private P11Interface p11Impl;


	/**
	 * Holds the first certificate of each trusted chain, built by initP7Cert. It stays null until
	 * that call succeeds, so verifyCRL and validateCert depend on it.
	 */
	private ArrayList p7List;

	public SecurityEngine(String appName) {
		super(appName);
	}

	/**
	 * Returns true only when both certificate steps succeed. initSvrCert signals failure by
	 * throwing InitException rather than returning false, while initP7Cert catches everything and
	 * returns false. The server certificate has to come first because the trusted chain file is
	 * decrypted with the server's encryption key.
	 */
	public boolean initialApp(String appName) throws JDOMException, IOException, InitException {
		boolean isCertSuccess = false;
		boolean isP7Success = false;
		// A null version is taken to mean the configuration has not been loaded yet, so it is read
		// once and reused by later instances.
		if (XmlConfig.version == null) {
			XmlConfig.loadConfig();
		}
		setAppValue(appName);
		isCertSuccess = initSvrCert();
		isP7Success = initP7Cert();
		if (isCertSuccess == true && isP7Success == true) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Copies the app, certificate and device settings into fields. The chain runs from app to
	 * container, container to device name, and device name to provider settings. A missing app,
	 * container or device entry makes get return null and the following getProperty call throw
	 * NullPointerException. A non-numeric providertype makes parseInt throw NumberFormatException.
	 */
	public void setAppValue(String appName) {
		Properties webApp = (Properties) XmlConfig.getListWebapps().get(appName);
		m_appName = appName;
		debug = webApp.getProperty("debug");
		if ("false".equals(debug)) {
			LoggerUtil.setDebug(m_appName, "false");
			debuglog("debug log closed!");
		} else if ("true".equals(debug)) {
			LoggerUtil.setDebug(m_appName, "true");
			debuglog("debug log opened!");
		}

		m_container = webApp.getProperty("container");

		// The three lookups fetch the same container entry each time; password and keytype both
		// come from the certificate section of the configuration.
		m_password = ((Properties) XmlConfig.getListCerts().get(m_container)).getProperty("password");

		m_keyType = ((Properties) XmlConfig.getListCerts().get(m_container)).getProperty("keytype");

		String devicename = ((Properties) XmlConfig.getListCerts().get(m_container)).getProperty("devicename");
		m_devType = ((Properties) XmlConfig.getListDevices().get(devicename)).getProperty("providertype");
		// From here m_Iinitmodel selects the key source for initSvrCert and for every signing and
		// decrypting call.
		m_Iinitmodel = Integer.parseInt(m_devType);

		m_provider = ((Properties) XmlConfig.getListDevices().get(devicename)).getProperty("provider");

		m_privateDll = ((Properties) XmlConfig.getListDevices().get(devicename)).getProperty("privatedll");

		m_verifyTime = webApp.getProperty("verifytime");

		m_policytype = webApp.getProperty("policytype");

		m_catypeList = ValueProvider.getAllTrustName(appName);

		trustObjectList = ValueProvider.getAllTrust(appName);

		m_appProhibitsList = (Properties) ((Properties) XmlConfig.getListWebappsProhibits().get(appName)).clone();

		m_uniqidoid = webApp.getProperty("uniqidoid");

	}

	/**
	 * Reads Trust/p7b/<applicationName> under the configuration path and decrypts it as a PKCS#7
	 * envelope with this engine's own key. It then splits it into Base64 chains and keeps the
	 * first certificate of each. Any exception, including a bad envelope, bad Base64 or an empty
	 * chain array, returns false and leaves p7List unchanged.
	 */
	public boolean initP7Cert() {
		String p7allOne;
		String realP7All;
		StringTokenizer p7allOneSt;
		Certificate[] p7certList;
		String realp7;
		byte[] p7Byte;
		int i;
		byte[] allP7file;
		try {

			FileUtil fileU = new FileUtil(applicationName);
			Base64Util base64Util = new Base64Util(applicationName);
			String path = GetPathUtil.getConfigPath();

			String realPath = path + "/Trust/p7b/" + applicationName;
			allP7file = fileU.readFile(realPath);
			p7allOne = new String(allP7file);
			// The file is stored encrypted to the server's exchange certificate, so initSvrCert
			// must already have filled the encryption key fields.
			realP7All = decodeP7EnvelopedData(p7allOne);

			// StringTokenizer treats every '#' character as a delimiter, not the three-character
			// string. For example, "AAA###BBB" yields "AAA" and "BBB", a single "#" also splits,
			// and empty pieces between runs are skipped.
			p7allOneSt = new StringTokenizer(realP7All, "###");
			ArrayList appP7List = new ArrayList();

			while (p7allOneSt.hasMoreElements()) {

				realp7 = p7allOneSt.nextElement().toString();
				p7Byte = base64Util.BJS_DecodeBase64(realp7);
				p7certList = P7bUtil.getCertChain(p7Byte);
				int p7Len = p7certList.length;
				// Scans the chain for a null entry. On the first one it writes the Base64 chain
				// followed by the separator to Trust/errorp7, logs it and stops scanning this
				// chain.
				for (i = 0; i < p7Len; i++) {
					if (p7certList[i] == null) {
						fileU.writeFile((realp7 + "###").getBytes(), GetPathUtil.getConfigPath() + "/Trust/errorp7");
						System.out.println("FIND ONE P7 CERT IS NULL!!!, MAYBE THE P7 CERT IS ERROR!!!");
						debuglog("FIND ONE P7 CERT IS NULL!!!, MAYBE THE P7 CERT IS ERROR!!!");
						errorlog("FIND ONE P7 CERT IS NULL!!!, MAYBE THE P7 CERT IS ERROR!!!");
						break;
					}
				}
				// Only element 0 of each chain is kept, and it is skipped if null, so a chain
				// whose first entry failed to parse adds nothing.
				if (p7certList[0] != null) {
					appP7List.add(p7certList[0]);
				}
			}
			// The field is replaced only after every chain has been parsed, so a failure part way
			// through keeps the previous list.
			p7List = appP7List;
			return true;
		} catch (Exception e) {
			errorlog("Exception in initializing P7 certificate", e);
			debuglog("Exception in initializing P7 certificate");
			return false;
		}
	}

	/**
	 * Checks, for each trust name, that the CRL held in the shared table was signed by one of the
	 * stored chain certificates, and only logs the outcome. For example, with names A and B: if
	 * A's CRL verifies with the third stored certificate, A passes; if B has no CRL in the table,
	 * B is logged as null and still counted as passing.
	 */
	public void verifyCRL() {

		boolean isSuccess = false;

		// Shallow copies are used so the loops read a fixed snapshot even if the shared list or
		// CRL table is changed while they run.
		ArrayList cloneP7List = (ArrayList) p7List.clone();

		Hashtable listCrl = (Hashtable) SuperEngine.listCrl.clone();

		for (int i = 0; i < m_catypeList.size(); i++) {
			String caName = (String) m_catypeList.get(i);
			X509CRL crlObj = null;
			try {
				crlObj = (X509CRL) listCrl.get(caName);

			} catch (Exception e) {
				crlObj = null;
				errorlog("Exception in getting crl object from list", e);
				debuglog("Exception in getting crl object from list");
			}

			if (crlObj != null) {

				int p7Length = cloneP7List.size();
				for (int j = 0; j < p7Length; j++) {
					Certificate p7Obj = (Certificate) cloneP7List.get(j);
					debuglog("P7 content in verifying CRL == " + p7Obj.hashCode());
					PublicKey oPbKey = p7Obj.getPublicKey();
					// verify throws if the signature does not match this key, so the loop moves on
					// to the next certificate and stops at the first key that verifies.
					try {
						crlObj.verify(oPbKey);
						isSuccess = true;
						break;
					} catch (Exception ex) {
						isSuccess = false;
					}
				}
			} else {
				debuglog(caName + " CRL in memory is null !!!");
				System.out.println(caName + " CRL IS NULL !");
				isSuccess = true;
			}
			debuglog(caName + " CRL verification result == " + isSuccess);
			if (!isSuccess) {
				errorlog(caName + " crl is invalid !!!, need to update crl again!!!");
				System.out.println(caName + " CRL IS INVALID!!! MUST UPDATE THE CRL AGAIN!!!");
			}
		}
	}

	/**
	 * Loads the server certificates, and for file-based types the PFX bytes, according to the
	 * provider type. A key type of 1 means one key pair serves both signing and encryption, so the
	 * sign fields alias the encryption ones. A key type of 2 reads a separate signing certificate
	 * where the branch supports it. parseInt throws NumberFormatException when keytype is not
	 * numeric.
	 */
	private boolean initSvrCert() throws InitException {
		GetPathUtil getPathUtil = new GetPathUtil(applicationName);
		FileUtil fileUtil = new FileUtil(applicationName);
		String pixpath;
		String derpath;

		boolean succ = true;
		int keyUsage = Integer.parseInt(m_keyType);

		// PFX on disk: the exchange certificate and PFX are always read, and the signing pair is
		// either shared or read from its own paths.
		if (m_Iinitmodel == 3) {
			pixpath = getPathUtil.getDiskExchPfx(m_container);
			derpath = getPathUtil.getDiskExchCert(m_container);
			m_encryptCertBytes = fileUtil.readFile(derpath);
			m_encryptPfx = fileUtil.readFile(pixpath);
			if (keyUsage == 1) {
				m_signCertBytes = m_encryptCertBytes;
				m_signPfx = m_encryptPfx;
			} else if (keyUsage == 2) {

				pixpath = getPathUtil.getDiskSignPfx(m_container);
				derpath = getPathUtil.getDiskSignCert(m_container);
				m_signCertBytes = fileUtil.readFile(derpath);
				m_signPfx = fileUtil.readFile(pixpath);
			}

		} else if (m_Iinitmodel == 4) {
			derpath = getPathUtil.getDiskExchCert(m_container);
			m_encryptCertBytes = fileUtil.readFile(derpath);
			if (keyUsage == 1) {
				m_signCertBytes = m_encryptCertBytes;
			}

			try {
				keyStore = KeyStore.getInstance("JKS");

				String jksPath = getPathUtil.getEnciphermentJksPath(m_container);

				FileInputStream oFis = new FileInputStream(jksPath);
				// The finally block closes the stream even when load fails on a wrong password or
				// a corrupt file; that failure is then turned into InitException.
				try {
					keyStore.load(oFis, m_password.toCharArray());
				} finally {
					oFis.close();
				}
				if (keyUsage == 2) {
					// JKS 中容器只有一个密钥，签名证书为该密钥的证书
					m_signCertBytes = keyStore.getCertificate(m_container).getEncoded();
				}
			} catch (Exception e) {
				errorlog("Exception in initialized server certificate!", e);
				debuglog("Exception in initialized server certificate!");
				throw new InitException("Exception in initialized server certificate!");
			}

		} else if (m_Iinitmodel == 5) {
			// The provider property names a class that is instantiated reflectively and must
			// implement P11Interface, otherwise the cast throws and InitException follows. If the
			// name is null, p11Impl stays null and the export below fails, which is also reported
			// as InitException.
			try {
				if (m_provider != null) {
					debuglog("The p11 Class == " + m_provider);
					p11Impl = (P11Interface) Class.forName(m_provider).newInstance();
					p11Impl.setProfilePath(GetPathUtil.getBJCAROOT_Path());
				} else {
					debuglog("The p11 Class is null !!!");
				}
			} catch (Exception e) {
				errorlog("Exception in initialized p11 interface by java!", e);
				debuglog("Exception in initialized p11 interface by java!");
				throw new InitException("Exception in initialized p11 interface by java!");
			}
			try {
				// The key type is passed through to the PKCS#11 export. The result is stored as
				// the encryption certificate and reused as the signing certificate for key type 1.
				m_encryptCertBytes = p11Impl.exportUserCertificate(m_container, keyUsage);
				if (keyUsage == 1) {
					m_signCertBytes = m_encryptCertBytes;
				}
			} catch (Exception e) {
				errorlog("Exception in initialized server certificate by p11!", e);
				debuglog("Exception in initialized server certificate by p11!");
				throw new InitException("Exception in initialized server certificate by p11!");
			}
		} else {
			// 硬件设备(JNI 引擎): 容器证书
			derpath = getPathUtil.getDiskExchCert(m_container);
			// No private key bytes are loaded for these types; only certificates are read from
			// disk.
			m_encryptCertBytes = fileUtil.readFile(derpath);
			if (keyUsage == 1) {
				m_signCertBytes = m_encryptCertBytes;
			} else if (keyUsage == 2) {
				derpath = getPathUtil.getDiskSignCert(m_container);
				m_signCertBytes = fileUtil.readFile(derpath);
			}
		}
		// succ is never set to false, so this method returns true whenever it returns at all;
		// every failure surfaces as an exception.
		return succ;
	}

	/**
	 * Returns 10 random bytes encoded as Base64; the overload below takes the byte count from the
	 * caller.
	 */
	public String getRandomString() throws Base64Exception {
		String randomString = null;
		Base64Util base64Util = new Base64Util(applicationName);
		NumberUtil numberUtil = new NumberUtil(applicationName);
		byte[] random = numberUtil.BJK_GenRandomBytes(10);
		randomString = base64Util.BJS_EncodeBase64(random);
		return randomString;
	}

	public byte[] getRandomByte() {
		byte[] random = null;
		NumberUtil numberUtil = new NumberUtil(applicationName);
		random = numberUtil.BJK_GenRandomBytes(10);
		return random;
	}

	public String getRandomString(int len) throws Base64Exception {
		String randomString = null;
		NumberUtil numberUtil = new NumberUtil(applicationName);
		Base64Util base64Util = new Base64Util(applicationName);
		byte[] random = numberUtil.BJK_GenRandomBytes(len);
		randomString = base64Util.BJS_EncodeBase64(random);
		return randomString;
	}

	public byte[] getRandomByte(int len) {
		byte[] random = null;
		NumberUtil numberUtil = new NumberUtil(applicationName);
		random = numberUtil.BJK_GenRandomBytes(len);
		return random;
	}

	/**
	 * Reads the uniqidoid property from the trust entry for the given CA id, independently of this
	 * engine's own m_uniqidoid.
	 */
	public String BJC_GetUniqIdOidByCAId(String caId) {

		Properties trustCert = ValueProvider.getTrustCert(caId);

		String uniqidoid = trustCert.getProperty("uniqidoid");

		return uniqidoid;

	}

	/**
	 * Decodes the Base64 certificate and returns the basic field selected by the type code from
	 * the certificate helper.
	 */
	public String getCertInfo(String base64Cert, int type) throws Base64Exception, GetCertInfoException {
		Base64Util base64Util = new Base64Util(applicationName);
		CertificateUtil certificatUtil = new CertificateUtil(applicationName);
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64Cert);
		String certInfo = certificatUtil.BJC_GetBasicCertInfo(certbuf, type);
		return certInfo;
	}

	public String getCertInfoByOid(String base64Cert, String oid) throws Base64Exception, GetCertInfoException {
		Base64Util base64Util = new Base64Util(applicationName);
		CertificateUtil certificatUtil = new CertificateUtil(applicationName);
		String info = null;
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64Cert);
		info = certificatUtil.BJC_GetExtCertInfo(certbuf, oid);
		return info;
	}

	/**
	 * Checks a user certificate against this app's trusted chain certificates, verify time,
	 * policy, trust names, prohibits and uniqidoid. It therefore requires a successful initialApp
	 * first.
	 */
	public int validateCert(String base64EncodeCert)
			throws Base64Exception, CertificateException, ValidateCertException, GetCertInfoException {
		Base64Util base64Util = new Base64Util(applicationName);
		CertificateUtil certificatUtil = new CertificateUtil(applicationName);
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		return certificatUtil.BJC_VerifyUsrCertificate(certbuf, p7List, m_verifyTime, m_policytype, m_catypeList,
				m_appProhibitsList, m_uniqidoid);
	}

	/**
	 * Signs the text's bytes in the platform default charset, so the verifier must produce the
	 * same bytes. The provider type and key fields let the helper pick the PFX, key store or
	 * PKCS#11 key.
	 */
	public String signDataPkcs1(String Content, long signMethod)
			throws Base64Exception, HashException, RsaSignException {
		String signdata = null;
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		signdata = rsaUtil.BJK_RsaSign(Content.getBytes(), signMethod, m_Iinitmodel, m_password, m_signPfx, m_keyType,
				m_container, keyStore, p11Impl);

		return signdata;
	}

	/**
	 * Uses only the caller's certificate and no local key material, so it works even when the
	 * engine has no private key.
	 */
	public boolean verifySignedDataPkcs1(String Content, String signature, String cert, long signMethod)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException {
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		Base64Util base64Util = new Base64Util(applicationName);
		byte[] certbuf = base64Util.BJS_DecodeBase64(cert);
		boolean ret = rsaUtil.BJK_RsaVerify(Content.getBytes(), signature, certbuf, signMethod);
		return ret;
	}

	public String signFile(String inFile, long signMethod) throws HashException, RsaSignException, Base64Exception {
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		String signdata = rsaUtil.BJK_RsaSign_File(inFile, signMethod, m_Iinitmodel, m_password, m_signPfx, m_keyType,
				m_container, keyStore, p11Impl);
		return signdata;
	}

	/**
	 * Unlike verifySignedDataPkcs1, the certificate is passed on still Base64-encoded and decoding
	 * is left to the helper.
	 */
	public boolean verifySignedFile(String base64EncodeCert, String inFile, String signValue, long signMethod)
			throws Base64Exception, HashException, GetCertInfoException, RsaVerifySignException {
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		boolean ret = rsaUtil.BJK_RsaVerify_File(inFile, signValue, base64EncodeCert, signMethod);
		return ret;
	}

	/**
	 * Passes the secret and the three share parameters straight to the secret-sharing helper.
	 */
	public String secretSegment(String secert, int m, int n, int k) throws SecretSegmentException {
		SecretUtil secretUtil = new SecretUtil(applicationName);
		return secretUtil.BJ_SecertSegment(secert, m, n, k);
	}

	public String secretRecovery(String seg) throws SecretRecoveryException {
		SecretUtil secretUtil = new SecretUtil(applicationName);
		return secretUtil.BJ_SecertRecovery(seg);
	}

	/**
	 * The key is decoded with the JDK MIME decoder, which skips line breaks and other characters
	 * outside the Base64 alphabet. The data is always encrypted with 3DES in ECB mode using the
	 * platform default charset bytes.
	 */
	public String encryptDataStringKey(String key, String inData, long encryptMethod)
			throws EncryptDataException, IOException, Base64Exception {

		CryptoUtil cryptoUtil = new CryptoUtil(applicationName);
		byte[] sKey = null;
		byte iv[] = new byte[8];
		for (int i = 0; i < 8; i++) {
			iv[i] = (byte) (i + 2);
		}

		sKey = java.util.Base64.getMimeDecoder().decode(key);

		String sdata = cryptoUtil.encryptData_3des_ecb(sKey, inData.getBytes());

		return sdata;

	}

	public String encryptDataByteKey(byte[] key, String inData, long encryptMethod)
			throws EncryptDataException, IOException, Base64Exception {

		CryptoUtil cryptoUtil = new CryptoUtil(applicationName);
		byte iv[] = new byte[8];
		for (int i = 0; i < 8; i++) {
			iv[i] = (byte) (i + 2);
		}

		String sdata = cryptoUtil.encryptData_3des_ecb(key, inData.getBytes());

		return sdata;

	}

	/**
	 * Reverses encryptDataStringKey with the same MIME key decoding and 3DES ECB. A null result
	 * from the helper is turned into DecryptDataException, and the plaintext is built with the
	 * platform default charset.
	 */
	public String decryptData(String key, String inData, long decryptMethod)
			throws DecryptDataException, Base64Exception, IOException {
		CryptoUtil cryptoUtil = new CryptoUtil(applicationName);
		byte[] sKey = null;
		byte iv[] = new byte[8];
		for (int i = 0; i < 8; i++) {
			iv[i] = (byte) (i + 2);
		}
		sKey = java.util.Base64.getMimeDecoder().decode(key);
		byte[] sdata = cryptoUtil.decryptData_3des_ecb(sKey, inData);
		if (sdata == null) {
			throw new DecryptDataException("Exception in symmetric decryption,3des_ecb");
		}
		String outData = new String(sdata);
		return outData;
	}

	public boolean encryptFile(String key, String inFile, String outFile, long encryptMethod)
			throws Base64Exception, EncryptDataException {
		boolean rv = false;
		Base64Util base64Util = new Base64Util(applicationName);
		FileUtil fileUtil = new FileUtil(applicationName);
		// Here the key goes through Base64Util rather than the JDK MIME decoder used by the string
		// methods.
		byte[] keybuf = base64Util.BJS_DecodeBase64(key);
		rv = fileUtil.BJS_SymmEncFile(inFile, outFile, keybuf, encryptMethod, 1);
		return rv;
	}

	public boolean decryptFile(String key, String inFile, String outFile, long encryptMethod)
			throws Base64Exception, DecryptDataException {
		boolean rv = false;
		Base64Util base64Util = new Base64Util(applicationName);
		FileUtil fileUtil = new FileUtil(applicationName);
		byte[] keybuf = base64Util.BJS_DecodeBase64(key);
		rv = fileUtil.BJS_SymmDecFile(inFile, outFile, keybuf, encryptMethod, 1);
		return rv;
	}

	public String pubKeyEncrypt(String base64EncodeCert, String inData)
			throws Base64Exception, GetCertInfoException, RsaEncryptException {
		Base64Util base64Util = new Base64Util(applicationName);
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		String sdata = rsaUtil.BJK_RsaEncrypt(inData.getBytes(), certbuf);
		return sdata;
	}

	/**
	 * Decrypts with the encryption key pair, so it uses m_encryptPfx rather than the signing PFX.
	 */
	public String priKeyDecrypt(String InData) throws Base64Exception, RsaDecryptException {
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		String sdata = rsaUtil.BJK_RsaDecrypt(InData, m_Iinitmodel, m_password, m_keyType, m_container, m_encryptPfx,
				keyStore, p11Impl);
		return sdata;
	}

	public byte[] hashAll(ArrayList fileList, ArrayList stringList, long signMethod) throws NoSuchAlgorithmException {
		HashUtil hu = new HashUtil(applicationName);
		byte[] hashValue = hu.hashAll(fileList, stringList, signMethod);
		return hashValue;
	}

	/**
	 * Hashes all files and strings once, then signs that digest without hashing again.
	 * verifySignAll must therefore be given the same lists and method to rebuild an equal digest.
	 */
	public String signAll(ArrayList fileList, ArrayList stringList, long signMethod)
			throws RsaSignException, Base64Exception, NoSuchAlgorithmException {
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		Base64Util base64Util = new Base64Util(applicationName);
		byte[] hashbuf = hashAll(fileList, stringList, signMethod);
		byte[] signData = rsaUtil.BJK_RsaSignNoHash(hashbuf, signMethod, m_Iinitmodel, m_password, m_signPfx, m_keyType,
				m_container, keyStore, p11Impl);
		String signString = base64Util.BJS_EncodeBase64(signData);
		return signString;
	}

	/**
	 * Rebuilds the digest from the same inputs and checks the Base64 signature against it using
	 * the caller's certificate.
	 */
	public boolean verifySignAll(ArrayList fileList, ArrayList stringList, String base64EncodeCert, String signValue,
			long signMethod) throws Base64Exception, GetCertInfoException, RsaVerifySignException,
					NoSuchAlgorithmException {

		Base64Util base64Util = new Base64Util(applicationName);
		RsaUtil rsaUtil = new RsaUtil(applicationName);
		byte[] hashbuf = hashAll(fileList, stringList, signMethod);
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		byte[] sginbuf = base64Util.BJS_DecodeBase64(signValue);
		boolean isSuccess = rsaUtil.BJK_RsaVerifyNoHash(hashbuf, sginbuf, certbuf, signMethod);
		return isSuccess;
	}

	/**
	 * Builds a time-stamp request over the combined digest of the listed files and strings.
	 */
	public String getTotalTsReq(ArrayList fileList, ArrayList stringList, long signMethod)
			throws TsException, Base64Exception, NoSuchAlgorithmException {
		TsUtil tsUtil = new TsUtil(applicationName);
		byte[] hashbuf = hashAll(fileList, stringList, signMethod);
		String sdata = tsUtil.BJT_TSRequest(hashbuf, hashbuf.length, signMethod);
		return sdata;
	}

	public String signDataPkcs7(String inData, long signMethod) throws Pkcs7SignException {
		String p7signdata = null;
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);
		byte[] conbuf = inData.getBytes();
		p7signdata = pkcs7Util.BJE_Pkcs7Sign(conbuf, signMethod, m_Iinitmodel, m_password, m_signPfx, m_signCertBytes,
				m_keyType, m_container, keyStore, p11Impl);
		return p7signdata;
	}

	/**
	 * Signs the bytes decoded from Base64 input rather than the text itself, so binary content can
	 * be signed.
	 */
	public String signDataPkcs7Base64(String inData, long signMethod) throws Base64Exception, Pkcs7SignException {
		String p7signdata = null;
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);
		Base64Util base64Util = new Base64Util(applicationName);
		byte[] conbuf = base64Util.BJS_DecodeBase64(inData);
		p7signdata = pkcs7Util.BJE_Pkcs7Sign(conbuf, signMethod, m_Iinitmodel, m_password, m_signPfx, m_signCertBytes,
				m_keyType, m_container, keyStore, p11Impl);
		return p7signdata;
	}

	public boolean verifySignedDataPkcs7(String pkcs7SignData) throws Pkcs7VerifySignException {
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);
		boolean isSuccess = pkcs7Util.BJE_Pkcs7Verify(pkcs7SignData);
		return isSuccess;
	}

	public String encodeP7EnvelopedData(String base64EncodeCert, String inData, long encryptMethod)
			throws Base64Exception, Pkcs7EncodeEnvelopeException {
		String p7envdata = null;
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);
		Base64Util base64Util = new Base64Util(applicationName);
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);
		p7envdata = pkcs7Util.BJE_Pkcs7EncodeEnvelope(inData, certbuf, encryptMethod);
		return p7envdata;
	}

	/**
	 * Also used by initP7Cert to open the trusted chain file, so the encryption key fields must
	 * already be loaded.
	 */
	public String decodeP7EnvelopedData(String inData) throws Pkcs7DecodeEnvelopeException {
		String p7envdata = null;
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);

		p7envdata = pkcs7Util.BJE_Pkcs7DecodeEnvelope(inData, m_Iinitmodel, m_password, m_encryptPfx, m_keyType,
				m_container, keyStore, p11Impl, m_encryptCertBytes);
		return p7envdata;
	}

	/**
	 * Signs with this engine's signing certificate and key, then encrypts to the recipient
	 * certificate the caller supplies.
	 */
	public String encodeP7SignAndEnvelopData(String base64EncodeCert, String inData)
			throws Base64Exception, Pkcs7EncodeException {
		String p7SignAndEnvData = null;
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);
		Base64Util base64Util = new Base64Util(applicationName);
		byte[] certbuf = base64Util.BJS_DecodeBase64(base64EncodeCert);

		p7SignAndEnvData = pkcs7Util.BJE_Pkcs7EncodeSignAndEnvelope(inData, m_Iinitmodel, m_password, m_signCertBytes,
				m_keyType, m_container, keyStore, p11Impl, certbuf);
		return p7SignAndEnvData;
	}

	public String decodeP7SignAndEnvelopeData(String inData) throws Pkcs7DecodeException {
		String p7SignAndEnvData = null;
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);

		p7SignAndEnvData = pkcs7Util.BJE_Pkcs7DecodeSignAndEnvelope(inData, m_Iinitmodel, m_password, m_keyType,
				m_container, keyStore, p11Impl, m_encryptCertBytes);
		return p7SignAndEnvData;
	}

	/**
	 * Passes the engine itself so the XML helper can reach its getters in addition to the explicit
	 * key fields.
	 */
	public String signDataXML(String inData, long signMethod) throws XmlSignException {
		String ret = null;
		XMLSignUtil xs = new XMLSignUtil(applicationName);
		ret = xs.BJX_SignedDataXML_Sign(this, inData, signMethod, m_Iinitmodel, m_password, m_signPfx, m_keyType,
				m_container, keyStore, p11Impl);
		return ret;
	}

	public boolean verifySignedDataXML(String inData, long signMethod) throws XmlVerifySignException {
		boolean ret = false;
		XMLSignUtil xs = new XMLSignUtil(applicationName);
		ret = xs.BJX_SignedDataXML_Verify(inData, signMethod);
		return ret;
	}

	public String getXMLSignatureInfo(String XMLSignedData, int type) throws GetXMLSignInfoException, JDOMException {
		XMLSignUtil xs = new XMLSignUtil(applicationName);
		String ret = null;
		ret = xs.BJX_getXMLSignatureInfo(XMLSignedData, type);
		return ret;
	}

	/**
	 * Hashes the text's default-charset bytes with the given method and sends the digest and its
	 * length to build the request.
	 */
	public String createTimeStampRequest(String inData, long hashMethod)
			throws HashException, TsException, Base64Exception {
		HashUtil hashUtil = new HashUtil(applicationName);
		TsUtil tsUtil = new TsUtil(applicationName);
		String sdata = null;
		byte[] hashBytes = hashUtil.BJS_HashBytes(hashMethod, inData.getBytes());

		sdata = tsUtil.BJT_TSRequest(hashBytes, hashBytes.length, hashMethod);


		return sdata;
	}

	/**
	 * Signs the response with the server's signing key. keyStore and p11Impl are not passed to
	 * this helper.
	 */
	public String createTimeStampResponse(String inData) throws Base64Exception, TsException {
		String p7tsdata = null;
		TsUtil tsUtil = new TsUtil(applicationName);
		p7tsdata = tsUtil.BJT_TSResponse(inData, m_Iinitmodel, m_password, m_signPfx, m_keyType, m_container);
		return p7tsdata;
	}

	public boolean verifyTimeStamp(String content, String tsResponseData, long hashMethod)
			throws Base64Exception, TsException, HashException {
		boolean isSuccess = false;
		TsUtil tsUtil = new TsUtil(applicationName);
		isSuccess = tsUtil.BJT_TSVerify(content, tsResponseData, hashMethod);
		return isSuccess;
	}

	public String getTimeStampInfo(String tsResponseData, int type) throws Base64Exception, TsException, ParseException {
		Base64Util base64Util = new Base64Util(applicationName);
		TsUtil tsUtil = new TsUtil(applicationName);
		byte[] timebuf = base64Util.BJS_DecodeBase64(tsResponseData);
		return tsUtil.BJT_TS_GetInfo(timebuf, type);
	}

	/**
	 * Type codes 1 to 3 map to list indexes 0 to 2, so type 2 returns infoList.get(1), and any
	 * other type returns null.
	 */
	public String getP7SignDataInfo(String pkcs7SignData, int type) throws Pkcs7DecodeException {
		Pkcs7Util pkcs7Util = new Pkcs7Util(applicationName);
		ArrayList infoList = pkcs7Util.BJE_getP7SignDataInfo(pkcs7SignData);

		if (type >= 1 && type < 4) {
			return (String) infoList.get(type - 1);
		} else {
			return null;
		}
	}

	public int getIinitmodel() {
		return m_Iinitmodel;
	}

	public String getProvider() {
		return m_provider;
	}

	public String getPrivateDll() {
		return m_privateDll;
	}

	public String getPassword() {
		return m_password;
	}

	/**
	 * Returns the internal array itself, so a caller that writes into it changes the key material
	 * this engine uses.
	 */
	public byte[] getSignPfx() {
		return m_signPfx;
	}

	public byte[] getSignCertBytes() {
		return m_signCertBytes;
	}

	/**
	 * Base64 form of the signing certificate; for key type 1 it equals the encryption certificate
	 * string.
	 */
	public String getSignCertString() throws Base64Exception {
		Base64Util base64Util = new Base64Util(applicationName);
		String cert = base64Util.BJS_EncodeBase64(m_signCertBytes);
		return cert;
	}

	public byte[] getEncryptCertBytes() {
		return m_encryptCertBytes;
	}

	public String getEncryptCertString() throws Base64Exception {
		Base64Util base64Util = new Base64Util(applicationName);
		String cert = base64Util.BJS_EncodeBase64(m_encryptCertBytes);
		return cert;
	}

	public String getKeyType() {
		return m_keyType;
	}

	public String getContainer() {
		return m_container;
	}

	public byte[] getEncryptPfx() {
		return m_encryptPfx;
	}
}
