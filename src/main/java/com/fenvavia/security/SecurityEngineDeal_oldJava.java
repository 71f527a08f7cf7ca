/*
 * Implements the old interface on top of a SecurityEngineDeal_java and the SecurityEngine it
 * exposes, which the constructor captures together with the application name and a freshly drawn
 * 24-byte symmetric key. Most methods forward to m_deal or m_engine, catch any exception, log it
 * under the application name and return null or false. The verify methods instead throw
 * SecurityEngineException with a numeric code when the check itself fails to run, and
 * VerifyException when it runs and rejects. The symmetric methods share m_symmKey and m_symmAlg,
 * so SymmEncrypt_SetAlg changes the algorithm for every later call on the same instance.
 * SetContainer rewrites this application's entry in the shared XmlConfig webapp list before
 * reloading the engine.
 */
package com.fenvavia.security;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.config.ValueProvider;
import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.InitException;
import cn.org.bjca.exception.RandomNumberException;
import cn.org.bjca.java.security.SecurityEngine;
import cn.org.bjca.java.security.SecurityEngineDeal_java;
import cn.org.bjca.java.utils.FileUtil;
import cn.org.bjca.java.utils.RsaUtil;
import cn.org.bjca.java.utils.TsUtil;
import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.GetPathUtil;
import cn.org.bjca.utils.HashUtil;

import com.fenvavia.security.exception.SecurityEngineException;
import com.fenvavia.security.exception.VerifyException;
import com.fenvavia.security.valuebean.TrustObject;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bjca.jce.PKCS7EnvelopedData;
import org.bouncycastle.util.encoders.Hex;
import org.jdom.JDOMException;

/**
 * 老接口的纯java实现（设备类型4），各方法交给新接口的 SecurityEngineDeal_java 及其 SecurityEngine
 */
public class SecurityEngineDeal_oldJava extends SecurityEngineDeal {

	/**
	 * Protected so the JNI subclass can call the same deal, engine and name directly.
	 */
	protected SecurityEngineDeal_java m_deal;

	/**
	 * Taken from the deal in the constructor; the JNI subclass casts it to its own engine type.
	 */
	protected SecurityEngine m_engine;

	protected String m_appName;

	/**
	 * 对称算法：100 DES，102 3DES
	 */
	private long m_symmAlg = 102L;

	/**
	 * 引擎创建时生成的对称密钥（24字节，DES 取前8字节）
	 */
	private byte[] m_symmKey;

	/**
	 * Any InitException raised while building the pure-Java deal for the application propagates to
	 * the caller.
	 */
	public SecurityEngineDeal_oldJava(String appName) throws InitException {
		this(new SecurityEngineDeal_java(appName));
	}

	/**
	 * The subclass passes a JNI deal here. The key drawn below exists only in this instance, so
	 * data encrypted with the engine key decrypts only through the same object.
	 */
	protected SecurityEngineDeal_oldJava(SecurityEngineDeal_java deal) {
		m_deal = deal;
		m_engine = deal.getEngine();
		m_appName = deal.getApplicationName();
		// 24 bytes is a full 3DES key; the DES mode uses only the first 8.
		m_symmKey = m_engine.getRandomByte(24);
	}

	public void initAppValue() {
		m_deal.initAppValue();
	}

	public void initP7Cert() {
		m_deal.initP7Cert();
	}

	public void verifyCRL() {
		m_deal.verifyCRL();
	}

	public String getApplicationName() {
		return m_appName;
	}

	public void setDebug(boolean status) throws InitException {
		m_deal.setDebug(status);
	}

	/**
	 * 纯java实现没有底层库需要释放
	 */
	public boolean finalizeBjapi() {
		return true;
	}

	/**
	 * 切换到另一个已配置的容器，并重新加载其证书和密钥；容器所在设备的类型由 getInstance 交给另一个老引擎
	 * （类型4纯java，其余JNI），或加载失败时，返回 false 并保留当前容器
	 */
	public boolean SetContainer(String container) {
		// A null or unknown container is rejected before any configuration is changed.
		if (container == null || !XmlConfig.getListCerts().containsKey(container)) {
			LoggerUtil.errorlog(m_appName, "Container not configured: " + container);
			return false;
		}
		String device = ((Properties) XmlConfig.getListCerts().get(container)).getProperty("devicename");
		String type = ((Properties) XmlConfig.getListDevices().get(device)).getProperty("providertype");
		// The comparison is true when exactly one side is type 4. For example, providertype "4"
		// with engine model 3 gives true != false, so the container is refused here.
		if ("4".equals(type) != (m_engine.getIinitmodel() == 4)) {
			LoggerUtil.errorlog(m_appName, "Container " + container + " is on a device of type " + type
					+ ", which the other engine serves");
			return false;
		}
		// The original Properties object is cloned, so it stays unchanged and can be put back if
		// loading fails.
		Properties current = (Properties) XmlConfig.getListWebapps().get(m_appName);
		Properties webapp = (Properties) current.clone();
		webapp.setProperty("container", container);
		XmlConfig.getListWebapps().put(m_appName, webapp);
		if (initialApp(container)) {
			return true;
		}
		// Restores the original entry and reloads the old container; the result of that reload is
		// not checked, and false is returned either way.
		XmlConfig.getListWebapps().put(m_appName, current);
		initialApp(current.getProperty("container"));
		return false;
	}

	/**
	 * Both a false result and an exception become false after logging; the container argument is
	 * used only in the log messages.
	 */
	private boolean initialApp(String container) {
		try {
			if (m_engine.initialApp(m_appName)) {
				return true;
			}
			LoggerUtil.errorlog(m_appName, "Cannot load container " + container);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in switching container to " + container, e);
		}
		return false;
	}

	/**
	 * 修改容器密钥库（JKS，或PFX）的口令
	 */
	public boolean ChangePin(String pin, String newPin) {
		GetPathUtil pathUtil = new GetPathUtil(m_appName);
		String container = m_engine.getContainer();
		String[] paths;
		String type;
		// The engine's init model chooses the files: 4 means a single JKS encipherment store, 3
		// means two PKCS12 files (sign and exchange), and anything else has no store.
		if (m_engine.getIinitmodel() == 4) {
			paths = new String[] { pathUtil.getEnciphermentJksPath(container) };
			type = "JKS";
		} else if (m_engine.getIinitmodel() == 3) {
			paths = new String[] { pathUtil.getDiskSignPfx(container), pathUtil.getDiskExchPfx(container) };
			type = "PKCS12";
		} else {
			LoggerUtil.errorlog(m_appName, "No key store to change the pin of");
			return false;
		}
		try {
			// Every store is loaded with the old pin before any is written, so a wrong pin fails
			// before a file changes. A failure while writing the second PKCS12 file, however,
			// leaves the first already rewritten.
			KeyStore[] stores = new KeyStore[paths.length];
			for (int i = 0; i < paths.length; i++) {
				stores[i] = KeyStore.getInstance(type);
				FileInputStream in = new FileInputStream(paths[i]);
				try {
					stores[i].load(in, pin.toCharArray());
				} finally {
					in.close();
				}
			}
			for (int i = 0; i < paths.length; i++) {
				Enumeration aliases = stores[i].aliases();
				while (aliases.hasMoreElements()) {
					String alias = (String) aliases.nextElement();
					// Only key entries are re-protected. Each key must have the store pin as its
					// own password, because getKey uses the pin.
					if (stores[i].isKeyEntry(alias)) {
						Key key = stores[i].getKey(alias, pin.toCharArray());
						stores[i].setKeyEntry(alias, key, newPin.toCharArray(), stores[i].getCertificateChain(alias));
					}
				}
				FileOutputStream out = new FileOutputStream(paths[i]);
				try {
					// Saving with the new pin also means the whole store now opens with it.
					stores[i].store(out, newPin.toCharArray());
				} finally {
					out.close();
				}
			}
			return true;
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in changing pin", e);
			return false;
		}
	}

	public String GetServerCertificate() throws Base64Exception {
		return m_deal.getServerCertificate(2);
	}

	public byte[] GetServerCertificateBytes() {
		return m_engine.getEncryptCertBytes();
	}

	public String GetSignCertificate() throws Base64Exception {
		return m_deal.getServerCertificate(1);
	}

	public byte[] GetSignCertificateBytes() {
		return m_engine.getSignCertBytes();
	}

	public String GetRandom() throws RandomNumberException, Base64Exception {
		return m_deal.genRandom();
	}

	public String GetRandom(int length) throws RandomNumberException, Base64Exception {
		return m_deal.genRandom(length);
	}

	public byte[] GetRandomBytes(int length) throws RandomNumberException {
		try {
			// The base64 random string from the deal is decoded to raw bytes; a decode failure is
			// rethrown as RandomNumberException with the same message.
			return m_deal.base64Decode(m_deal.genRandom(length));
		} catch (Base64Exception e) {
			throw new RandomNumberException(e.getMessage());
		}
	}

	/**
	 * @param alg "DES" 或 "3DES"
	 */
	public boolean SymmEncrypt_SetAlg(String alg) {
		// The match is case-sensitive. Any other string leaves the current algorithm unchanged and
		// returns false.
		if ("DES".equals(alg)) {
			m_symmAlg = 100L;
		} else if ("3DES".equals(alg)) {
			m_symmAlg = 102L;
		} else {
			return false;
		}
		return true;
	}

	/**
	 * 用引擎的对称密钥做CBC加解密
	 */
	private byte[] symmCipher(int mode, long algType, String iv, byte[] input) throws Exception {
		// Only 100 selects DES. Every other value, not just 102, selects 3DES with the whole
		// 24-byte key.
		boolean des = algType == 100L;
		Cipher cipher = Cipher.getInstance(des ? "DES/CBC/PKCS5Padding" : "DESede/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(des ? Arrays.copyOf(m_symmKey, 8) : m_symmKey, des ? "DES" : "DESede"),
				new IvParameterSpec(Hex.decode(iv)));
		// PKCS5 padding rounds up to the next multiple of 8. For example, 10 input bytes encrypt
		// to 16 bytes, which is 32 hex characters.
		return cipher.doFinal(input);
	}

	public String SymmEncrypt_Encrypt(String iv, byte[] input) {
		// Uses the algorithm last set by SymmEncrypt_SetAlg, 3DES by default.
		return SymmEncrypt_Encrypt(m_symmAlg, iv, input);
	}

	public String SymmEncrypt_Encrypt(long algType, String iv, byte[] input) {
		try {
			return Hex.toHexString(symmCipher(Cipher.ENCRYPT_MODE, algType, iv, input));
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in symmetric encryption", e);
			return null;
		}
	}

	public String SymmEncrypt_Encrypt(String iv, String base64Input) {
		try {
			// The base64 input is decoded, encrypted with the current algorithm, and returned as
			// hex, not base64.
			return SymmEncrypt_Encrypt(iv, m_deal.base64Decode(base64Input));
		} catch (Base64Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SymmEncrypt_Encrypt", e);
			return null;
		}
	}

	public byte[] SymmEncrypt_Decrypt(String iv, byte[] input) {
		return SymmEncrypt_Decrypt(m_symmAlg, iv, input);
	}

	public byte[] SymmEncrypt_Decrypt(long algType, String iv, byte[] input) {
		try {
			return symmCipher(Cipher.DECRYPT_MODE, algType, iv, input);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in symmetric decryption", e);
			return null;
		}
	}

	public byte[] SymmEncrypt_Decrypt(String iv, String input16) {
		try {
			// Takes the hex text produced by the encrypt methods; a malformed hex string is caught
			// and gives null.
			return SymmEncrypt_Decrypt(iv, Hex.decode(input16));
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SymmEncrypt_Decrypt", e);
			return null;
		}
	}

	public boolean SymmEncrypt_File(String inFile, String outFile, String key, long fileLen) {
		try {
			return SymmEncrypt_File(inFile, outFile, m_deal.base64Decode(key), fileLen);
		} catch (Base64Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SymmEncrypt_File", e);
			return false;
		}
	}

	public boolean SymmEncrypt_File(String inFile, String outFile, byte[] key, long fileLen) {
		// Uses the caller's key, not m_symmKey, and always algorithm code 102 whatever
		// SymmEncrypt_SetAlg chose.
		return new FileUtil(m_appName).BJS_SymmEncFile(inFile, outFile, key, 102L, 1L);
	}

	public boolean SymmDecrypt_File(String inFile, String outFile, String key, long fileLen) {
		try {
			return SymmDecrypt_File(inFile, outFile, m_deal.base64Decode(key), fileLen);
		} catch (Base64Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SymmDecrypt_File", e);
			return false;
		}
	}

	public boolean SymmDecrypt_File(String inFile, String outFile, byte[] key, long fileLen) {
		try {
			// Mirrors the file encryption: the same fixed 102 code and the caller's key.
			return new FileUtil(m_appName).BJS_SymmDecFile(inFile, outFile, key, 102L, 1L);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SymmDecrypt_File", e);
			return false;
		}
	}

	public String EncryptedData_Encrypt(String cert, String inputData) {
		// getBytes uses the JVM default charset, so the encrypted bytes of non-ASCII text depend
		// on the platform.
		return EncryptedData_Encrypt(cert, inputData.getBytes());
	}

	public String EncryptedData_Encrypt(String cert, byte[] inputData) {
		try {
			// The base64 certificate is decoded to DER, and RsaUtil returns the ciphertext as a
			// string, passed back unchanged.
			return new RsaUtil(m_appName).BJK_RsaEncrypt(inputData, m_deal.base64Decode(cert));
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EncryptedData_Encrypt", e);
			return null;
		}
	}

	public String EncryptedData_Decrypt(String encrypedData) {
		try {
			return m_deal.priKeyDecrypt(encrypedData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EncryptedData_Decrypt", e);
			return null;
		}
	}

	public String EnvelopedData_Encrypt(String cert, String data) {
		return EnvelopedData_Encrypt(cert, data.getBytes());
	}

	public String EnvelopedData_Encrypt(String cert, byte[] data) {
		try {
			// The decoded certificate is parsed as X.509. Its public key is the single recipient
			// key, with 3DES through the BC provider, and the envelope is returned as base64.
			X509Certificate x509 = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(m_deal.base64Decode(cert)));
			return m_deal.base64Encode(new PKCS7EnvelopedData().encrypt(data, x509, "3DES", "BC", x509.getPublicKey()));
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EnvelopedData_Encrypt", e);
			return null;
		}
	}

	public String EnvelopedData_Decrypt(String envelopedData) {
		try {
			return m_deal.decodeP7EnvelopedData(envelopedData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EnvelopedData_Decrypt", e);
			return null;
		}
	}

	/**
	 * 自定义数字信封，格式同 jni Pkcs7Util.BJE_Pkcs7EncodeEnvelopeEx：4字节ASCII的密钥密文长度、
	 * RSA加密的DES密钥、DES-CBC（iv 为8个'1'）加密的数据
	 */
	public String EnvelopedDataEx_Encrypt(String cert, byte[] data) {
		try {
			// A new random 8-byte DES key is drawn for each envelope.
			byte[] key = m_engine.getRandomByte(8);
			// RsaUtil returns base64, so it is decoded back to raw bytes to measure and store
			// their length.
			byte[] encKey = m_deal.base64Decode(new RsaUtil(m_appName).BJK_RsaEncrypt(key, m_deal.base64Decode(cert)));
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec("11111111".getBytes()));
			byte[] encData = cipher.doFinal(data);
			ByteBuffer buf = ByteBuffer.allocate(4 + encKey.length + encData.length);
			// The length is written as decimal ASCII digits. For a 2048-bit key, 256 ciphertext
			// bytes write "256" into the first three bytes and leave the fourth byte zero.
			buf.put(String.valueOf(encKey.length).getBytes());
			// Skips to the fixed 4-byte header end regardless of how many digits were written.
			buf.position(4);
			buf.put(encKey).put(encData);
			return m_deal.base64Encode(buf.array());
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EnvelopedDataEx_Encrypt", e);
			return null;
		}
	}

	public String EnvelopedDataEx_Encrypt(String cert, String data) {
		return EnvelopedDataEx_Encrypt(cert, data.getBytes());
	}

	public String EnvelopedDataEx_Decrypt(String envelopedDataEx) {
		try {
			ByteBuffer buf = ByteBuffer.wrap(m_deal.base64Decode(envelopedDataEx));
			byte[] keyLen = new byte[4];
			buf.get(keyLen);
			// trim removes the trailing zero bytes, since it drops characters up to U+0020, so
			// "256\0" parses as 256.
			byte[] encKey = new byte[Integer.parseInt(new String(keyLen).trim())];
			buf.get(encKey);
			byte[] encData = new byte[buf.remaining()];
			buf.get(encData);

			// The private key always comes from the encipherment JKS, whatever the engine's init
			// model, under the container name as alias and with the engine password for both the
			// store and the key.
			String container = m_engine.getContainer();
			char[] password = m_engine.getPassword().toCharArray();
			KeyStore keyStore = KeyStore.getInstance("JKS");
			FileInputStream in = new FileInputStream(new GetPathUtil(m_appName).getEnciphermentJksPath(container));
			try {
				keyStore.load(in, password);
			} finally {
				in.close();
			}
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, (PrivateKey) keyStore.getKey(container, password));
			byte[] key = rsa.doFinal(encKey);
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"), new IvParameterSpec("11111111".getBytes()));
			// The plaintext is decoded with the default charset.
			return new String(cipher.doFinal(encData));
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EnvelopedDataEx_Decrypt", e);
			return null;
		}
	}

	public String SignedDataByP7_Sign(String inputData) {
		try {
			return m_deal.signDataPkcs7(inputData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedDataByP7_Sign", e);
			return null;
		}
	}

	/**
	 * 验证带原文的P7签名，并核对原文
	 * @return 签名证书
	 */
	public String SignedDataByP7_Verify(String signData, String inputData) throws SecurityEngineException,
			VerifyException {
		boolean verified;
		String content;
		try {
			// The signature check and the content extraction (type 1) share one try block, so an
			// exception from either maps to -323.
			verified = m_deal.verifySignedDataPkcs7(signData);
			content = m_deal.getP7SignDataInfo(signData, 1);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedDataByP7_Verify", e);
			throw new SecurityEngineException(-323);
		}
		// The embedded content must equal inputData exactly as a String; a valid signature over
		// other text still fails.
		if (!verified || !inputData.equals(content)) {
			throw new VerifyException("P7 signature does not verify !");
		}
		try {
			// Type 2 yields the certificate returned to the caller; an extraction failure maps to
			// -509.
			return m_deal.getP7SignDataInfo(signData, 2);
		} catch (Exception e) {
			throw new SecurityEngineException(-509);
		}
	}

	public String SignedData_Sign(String inputData) {
		try {
			return m_deal.signData(inputData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedData_Sign", e);
			return null;
		}
	}

	public String SignedFile_Sign(String inputFile) {
		try {
			return m_deal.signFile(inputFile);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedFile_Sign", e);
			return null;
		}
	}

	/**
	 * @param signFile 存放base64签名值的文件
	 */
	public boolean SignedFile_Verify(String inputFile, String signFile, String inSignCert)
			throws SecurityEngineException, VerifyException {
		boolean verified;
		try {
			// The whole signature file is read and trimmed, so a trailing newline after the base64
			// value does not matter.
			byte[] sign = new FileUtil(m_appName).readFile(signFile);
			verified = m_deal.verifySignedFile(inSignCert, inputFile, new String(sign).trim());
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedFile_Verify", e);
			throw new SecurityEngineException(-323);
		}
		if (!verified) {
			throw new VerifyException("File signature does not verify !");
		}
		return true;
	}

	public boolean SignedData_Verify(String signData, String inputData, String inSignCert)
			throws SecurityEngineException, VerifyException {
		boolean verified;
		try {
			// Returns true or throws; false is never returned.
			verified = m_deal.verifySignedData(inSignCert, inputData, signData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedData_Verify", e);
			throw new SecurityEngineException(-323);
		}
		if (!verified) {
			throw new VerifyException("Signature does not verify !");
		}
		return true;
	}

	public boolean SignedData_Verify(String signData, String inputData, byte[] inSignCert)
			throws SecurityEngineException, VerifyException {
		String cert;
		try {
			// The raw certificate is base64-encoded so that the string overload does the check; an
			// encode failure maps to -500.
			cert = m_deal.base64Encode(inSignCert);
		} catch (Base64Exception e) {
			throw new SecurityEngineException(-500);
		}
		return SignedData_Verify(signData, inputData, cert);
	}

	public boolean SignedData_Verify(byte[] inputData, int inLen, String signData, String inSignCert)
			throws SecurityEngineException, VerifyException {
		// Only the first inLen bytes are used, decoded with the default charset.
		return SignedData_Verify(signData, new String(inputData, 0, inLen), inSignCert);
	}

	/**
	 * 验证证书，验证结果见 validateCert 的返回值
	 */
	public boolean Certificate_IsValid(String inputCert) throws SecurityEngineException, VerifyException {
		int code;
		try {
			code = m_deal.validateCert(inputCert);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in Certificate_IsValid", e);
			throw new SecurityEngineException(-317);
		}
		// Only code 1 passes. Any other code is put into the VerifyException message, and an
		// exception maps to -317.
		if (code != 1) {
			throw new VerifyException("Certificate is invalid: " + code);
		}
		return true;
	}

	/**
	 * 用应用信任的CA inCAId 检查证书，返回 validateCert 的结果；应用不信任该CA时为 -1
	 */
	public int Certificate_CheckValidaty(String inCert, String inCAId) {
		// The loop ORs each comparison, so it scans the whole list. An empty list or no matching
		// id gives -1, the same value returned when validation throws.
		ArrayList trusts = ValueProvider.getAllTrust(m_appName);
		boolean trusted = false;
		for (int i = 0; i < trusts.size(); i++) {
			trusted |= ((TrustObject) trusts.get(i)).getId().equals(inCAId);
		}
		if (!trusted) {
			return -1;
		}
		try {
			return m_deal.validateCert(inCert);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in Certificate_CheckValidaty", e);
			return -1;
		}
	}

	public String Certificate_GetUniqIdOidByCAId(String inCAId) {
		try {
			return m_engine.BJC_GetUniqIdOidByCAId(inCAId);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in Certificate_GetUniqIdOidByCAId", e);
			return null;
		}
	}

	public String Certificate_GetInfo(String inCert, long inType) {
		try {
			// The cast keeps only the low 32 bits. For example, 4294967297L becomes 1.
			return m_deal.getCertInfo(inCert, (int) inType);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in Certificate_GetInfo", e);
			return null;
		}
	}

	public String Certificate_GetExtInfo(String inCert, String inOID) {
		try {
			return m_deal.getCertInfoByOid(inCert, inOID);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in Certificate_GetExtInfo", e);
			return null;
		}
	}

	public String EncodedData_EncodeBase64(byte[] inData) {
		try {
			return m_deal.base64Encode(inData);
		} catch (Base64Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EncodedData_EncodeBase64", e);
			return null;
		}
	}

	public byte[] EncodedData_DecodeBase64(String inData) {
		try {
			return m_deal.base64Decode(inData);
		} catch (Base64Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in EncodedData_DecodeBase64", e);
			return null;
		}
	}

	public String HashData(long algType, byte[] inData) {
		try {
			return new HashUtil(m_appName).BJS_Hash(algType, inData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in HashData", e);
			return null;
		}
	}

	public String TimeStamp_Request(byte[] inData, long inType) {
		try {
			// The data is hashed with inType as the algorithm, and that same inType goes with the
			// hash and its length into the request.
			byte[] hash = new HashUtil(m_appName).BJS_HashBytes(inType, inData);
			return new TsUtil(m_appName).BJT_TSRequest(hash, hash.length, inType);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in TimeStamp_Request", e);
			return null;
		}
	}

	public String TimeStamp_Response(String inData) {
		try {
			return m_deal.createTimeStampResponse(inData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in TimeStamp_Response", e);
			return null;
		}
	}

	public String TimeStamp_GetInfo(String inData, int inType) {
		try {
			return m_deal.getTimeStampInfo(inData, inType);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in TimeStamp_GetInfo", e);
			return null;
		}
	}

	/**
	 * @return 时间戳的时间
	 */
	public String TimeStamp_Verify(String inData, String orgData) throws SecurityEngineException, VerifyException {
		boolean verified;
		try {
			verified = m_deal.verifyTimeStamp(inData, orgData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in TimeStamp_Verify", e);
			// Only a failure to run maps to -603. After a successful check, the info lookup
			// returns null instead of throwing on error.
			throw new SecurityEngineException(-603);
		}
		if (!verified) {
			throw new VerifyException("Time stamp does not verify !");
		}
		// Type 1 is the time-stamp time, as the method's javadoc states.
		return TimeStamp_GetInfo(inData, 1);
	}

	public String SignedDataXML_Sign(String inData) {
		try {
			return m_deal.signDataXML(inData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedDataXML_Sign", e);
			return null;
		}
	}

	public boolean SignedDataXML_Verify(String inData) {
		try {
			return m_deal.verifySignedDataXML(inData);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SignedDataXML_Verify", e);
			return false;
		}
	}

	public String getXMLSignatureInfo(String inData, int inType) throws JDOMException {
		try {
			return m_deal.getXMLSignatureInfo(inData, inType);
		} catch (JDOMException e) {
			// JDOMException is passed on to the caller; any other exception is logged and gives
			// null.
			throw e;
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in getXMLSignatureInfo", e);
			return null;
		}
	}

	/**
	 * 用引擎的对称密钥和 iv 解密 base64 输入
	 */
	public String GetPlainInPut(String base64Src, String iv) {
		try {
			// Decrypts with the engine key and the current algorithm. A failed decryption returns
			// null there, which makes new String throw, and the catch also turns that into null.
			return new String(SymmEncrypt_Decrypt(iv, m_deal.base64Decode(base64Src)));
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in GetPlainInPut", e);
			return null;
		}
	}

	public String GetPlainInPut2(String base64Src, String base64Key) {
		try {
			// The key is passed first, the reverse of this method's parameter order.
			return m_deal.decryptData(base64Key, base64Src);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in GetPlainInPut2", e);
			return null;
		}
	}

	/**
	 * @param inN 份额总数
	 * @param inN2 恢复所需的最少份额数
	 * @param inLen 秘密长度
	 */
	public String SecertSegment(String inInfo, int inN, int inN2, int inLen) {
		try {
			// Parameters are reordered for the deal: length, then the minimum share count, then
			// the total.
			return m_deal.secretSegment(inInfo, inLen, inN2, inN);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SecertSegment", e);
			return null;
		}
	}

	public String SecertRecovery(String inQue) {
		try {
			return m_deal.secretRecovery(inQue);
		} catch (Exception e) {
			LoggerUtil.errorlog(m_appName, "Exception in SecertRecovery", e);
			return null;
		}
	}
}
