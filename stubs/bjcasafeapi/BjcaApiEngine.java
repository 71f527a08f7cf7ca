/*
 * Stand-in for the maker's native crypto library (bjcasafeapi.BjcaApiEngine, a JNI binding that no
 * registry serves), written in Java on the JDK and Bouncy Castle. It has the BCA_* calls that
 * cn.org.bjca.jni.utils use, with their argument lists. Each returns 0 on success, else a negative
 * code of com.fenvavia.security.exception.SecurityEngineException's table. Two-pass calls: with a
 * null output buffer only the length is set, with a buffer it is filled.
 * Keys: "ByP12" calls open the PFX bytes with the pin; container calls read
 * <root>/Cert/<container>/<container>-Signature.der|.key (key usage 2) or -Encipherment.der|.key
 * (any other usage), .key being an unencrypted PKCS#8 DER private key; the container pin is not
 * checked. PKCS#7 is standard CMS: SignedData (SHA-1 with RSA, signer certificate, content
 * attached), EnvelopedData (key transport, DES-CBC for 100, 3DES-CBC for 102); signed-and-enveloped
 * data is an EnvelopedData whose content is the DER of such a SignedData. The sign and envelope
 * calls take a PKCS#7 Data ContentInfo and the decode calls give one back.
 */
package bjcasafeapi;

import cn.org.bjca.java.utils.SecretUtil;

import java.io.File;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class BjcaApiEngine {

	// codes of SecurityEngineException's table
	private static final int RV_AlgoTypeErr = -7, RV_ObjErr = -12, RV_PinErr = -14, RV_MemoryErr = -100,
			RV_IndataLenErr = -200, RV_IndataErr = -201, RV_GenRandErr = -300, RV_HashErr = -302,
			RV_RsaEncErr = -306, RV_RsaDecErr = -307, RV_KeyNotFountErr = -309, RV_SignErr = -319,
			RV_EncErr = -321, RV_DecErr = -322, RV_VerifyErr = -323, RV_KeyInfoTypeErr = -402,
			RV_CertEncodeErr = -500, RV_PfxEncodeErr = -507, RV_P7EncodeErr = -509;

	static {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	private static final SecureRandom random = new SecureRandom();

	private final String rootPath;

	/** hash objects (MessageDigest) and symmetric key objects (SymmKey) by handle */
	private final Map<Long, Object> objects = new ConcurrentHashMap<Long, Object>();

	private final AtomicLong lastHandle = new AtomicLong();

	/** @param rootPath the BJCAROOT, whose Cert folder holds the containers */
	public BjcaApiEngine(String rootPath) {
		this.rootPath = rootPath;
	}

	/** a failure carrying its return code */
	private static class Rv extends Exception {
		final int code;

		Rv(int code) {
			this.code = code;
		}
	}

	private interface Job {
		void run() throws Exception;
	}

	/** runs a call: 0, the code of an Rv, or failCode for any other exception */
	private static int call(int failCode, Job job) {
		try {
			job.run();
			return 0;
		} catch (Rv e) {
			return e.code;
		} catch (Exception e) {
			return failCode;
		}
	}

	/** the first len bytes of an input */
	private static byte[] in(byte[] data, long len) throws Rv {
		if (data == null || len < 0 || len > data.length) {
			throw new Rv(RV_IndataLenErr);
		}
		return len == data.length ? data : Arrays.copyOf(data, (int) len);
	}

	/** sets the length; copies the data when a buffer is given */
	private static void put(byte[] data, byte[] out, long[] outLen) throws Rv {
		if (out != null) {
			if (out.length < data.length) {
				throw new Rv(RV_MemoryErr);
			}
			System.arraycopy(data, 0, out, 0, data.length);
		}
		outLen[0] = data.length;
	}

	private static void sha1(long alg) throws Rv {
		if (alg != 3 && alg != 0x0401) {
			throw new Rv(RV_AlgoTypeErr);
		}
	}

	/** the digest of a hash call: SHA-1 (3, 0x0401) or SM3 (0x0400) */
	private static MessageDigest digest(long alg) throws Exception {
		if (alg == 0x0400) {
			return MessageDigest.getInstance("SM3", "BC");
		}
		sha1(alg);
		return MessageDigest.getInstance("SHA-1");
	}

	private static X509Certificate cert(byte[] der) throws Rv {
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
		} catch (Exception e) {
			throw new Rv(RV_CertEncodeErr);
		}
	}

	private static PublicKey publicKey(byte[] info, long infoLen) throws Rv {
		try {
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(in(info, infoLen)));
		} catch (Rv e) {
			throw e;
		} catch (Exception e) {
			throw new Rv(RV_IndataErr);
		}
	}

	/** the key and certificate of a PFX; a wrong pin gives RV_PinErr */
	private static Object[] pfx(byte[] pfx, long pfxLen, byte[] pin, long pinLen) throws Rv {
		char[] pass = new String(in(pin, Math.min(pinLen, pin.length))).toCharArray();
		KeyStore store;
		try {
			store = KeyStore.getInstance("PKCS12");
			store.load(new ByteArrayInputStream(in(pfx, pfxLen)), pass);
		} catch (Rv e) {
			throw e;
		} catch (Exception e) {
			throw new Rv(e.getCause() instanceof UnrecoverableKeyException ? RV_PinErr : RV_PfxEncodeErr);
		}
		try {
			for (Enumeration<String> aliases = store.aliases(); aliases.hasMoreElements();) {
				String alias = aliases.nextElement();
				if (store.isKeyEntry(alias)) {
					return new Object[] { store.getKey(alias, pass), store.getCertificate(alias) };
				}
			}
		} catch (Exception e) {
			throw new Rv(RV_PinErr);
		}
		throw new Rv(RV_KeyNotFountErr);
	}

	/** the key and certificate of a container: usage 2 the Signature pair, else the Encipherment pair */
	private Object[] container(byte[] name, long nameLen, long usage) throws Rv {
		String c = new String(in(name, nameLen));
		File base = new File(new File(new File(rootPath, "Cert"), c), c + (usage == 2 ? "-Signature" : "-Encipherment"));
		try {
			byte[] key = Files.readAllBytes(new File(base.getPath() + ".key").toPath());
			byte[] der = Files.readAllBytes(new File(base.getPath() + ".der").toPath());
			return new Object[] { KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key)), cert(der) };
		} catch (IOException e) {
			throw new Rv(RV_KeyNotFountErr);
		} catch (Rv e) {
			throw e;
		} catch (Exception e) {
			throw new Rv(RV_IndataErr);
		}
	}

	// ---- hashing and random numbers

	public int BCA_Hash(long algId, byte[] data, int dataLen, byte[] out, long[] outLen) {
		return call(RV_HashErr, () -> {
			put(digest(algId).digest(in(data, dataLen)), out, outLen);
		});
	}

	public int BCA_CreateHashObj(long[] handle, long algId) {
		return call(RV_HashErr, () -> {
			MessageDigest md = digest(algId);
			handle[0] = lastHandle.incrementAndGet();
			objects.put(handle[0], md);
		});
	}

	private MessageDigest hashObj(long handle) throws Rv {
		Object o = objects.get(handle);
		if (!(o instanceof MessageDigest)) {
			throw new Rv(RV_ObjErr);
		}
		return (MessageDigest) o;
	}

	public int BCA_HashUpdate(long handle, byte[] data, long dataLen) {
		return call(RV_HashErr, () -> hashObj(handle).update(in(data, dataLen)));
	}

	public int BCA_HashFinal(long handle, byte[] out, long[] outLen) {
		return call(RV_HashErr, () -> {
			MessageDigest md = hashObj(handle);
			put(out == null ? new byte[md.getDigestLength()] : md.digest(), out, outLen);
		});
	}

	public int BCA_DestroyHashObj(long handle) {
		return call(RV_ObjErr, () -> {
			hashObj(handle);
			objects.remove(handle);
		});
	}

	public int BCA_GenRandom(long len, byte[] out) {
		return call(RV_GenRandErr, () -> {
			byte[] r = new byte[(int) len];
			random.nextBytes(r);
			System.arraycopy(r, 0, out, 0, r.length);
		});
	}

	// ---- threshold secret sharing (the share text of cn.org.bjca.java.utils.SecretUtil)

	/** n shares of the d-byte secret, any MustNum of which recover it */
	public int BCA_SecertSegment(byte[] secret, int secretLen, int n, int d, int MustNum, byte[] out, int[] outLen) {
		return call(RV_IndataErr, () -> {
			String shares = new SecretUtil("BjcaApiEngine").BJ_SecertSegment(new String(in(secret, secretLen)), d, MustNum, n);
			long[] len = new long[1];
			put(shares.getBytes(), out, len);
			outLen[0] = (int) len[0];
		});
	}

	public int BCA_SecertRecovery(byte[] shares, int sharesLen, byte[] out, int[] outLen) {
		return call(RV_IndataErr, () -> {
			String secret = new SecretUtil("BjcaApiEngine").BJ_SecertRecovery(new String(in(shares, sharesLen)));
			long[] len = new long[1];
			put(secret.getBytes(), out, len);
			outLen[0] = (int) len[0];
		});
	}

	// ---- PKCS#7 Data

	private static byte[] encodeData(byte[] content) throws IOException {
		return new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString(content)).getEncoded(ASN1Encoding.DER);
	}

	/** the content of a Data ContentInfo */
	private static byte[] decodeData(byte[] data, long len) throws Rv {
		try {
			ContentInfo ci = ContentInfo.getInstance(in(data, len));
			if (!CMSObjectIdentifiers.data.equals(ci.getContentType())) {
				throw new Rv(RV_IndataErr);
			}
			return ASN1OctetString.getInstance(ci.getContent()).getOctets();
		} catch (Rv e) {
			throw e;
		} catch (Exception e) {
			throw new Rv(RV_IndataErr);
		}
	}

	public int BCA_Pkcs7_EncodeData(byte[] data, long dataLen, byte[] out, long[] outLen) {
		return call(RV_P7EncodeErr, () -> put(encodeData(in(data, dataLen)), out, outLen));
	}

	public int BCA_Pkcs7_DecodeData(byte[] data, long dataLen, byte[] out, long[] outLen) {
		return call(RV_IndataErr, () -> put(decodeData(data, dataLen), out, outLen));
	}

	// ---- signed data

	private static byte[] signedData(Object[] key, byte[] cert, long certLen, long signAlg, byte[] data, long dataLen) throws Exception {
		sha1(signAlg);
		byte[] content = decodeData(data, dataLen);
		X509CertificateHolder holder = new JcaX509CertificateHolder(cert(in(cert, certLen)));
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider("BC").build())
				.build(new JcaContentSignerBuilder("SHA1withRSA").setProvider("BC").build((PrivateKey) key[0]), holder));
		gen.addCertificate(holder);
		return gen.generate(new CMSProcessableByteArray(content), true).toASN1Structure().getEncoded(ASN1Encoding.DER);
	}

	public int BCA_Pkcs7_EncodeSignedDataByP12(byte[] pfx, long pfxLen, byte[] pin, long pinLen, long signAlg, byte[] cert,
			long certLen, byte[] data, long dataLen, byte[] out, long[] outLen) {
		return call(RV_SignErr, () -> put(signedData(pfx(pfx, pfxLen, pin, pinLen), cert, certLen, signAlg, data, dataLen), out, outLen));
	}

	public int BCA_Pkcs7_EncodeSignedData(byte[] container, long containerLen, long keyUsage, byte[] cert, long certLen,
			long signAlg, byte[] data, long dataLen, byte[] out, long[] outLen) {
		return call(RV_SignErr, () -> put(signedData(container(container, containerLen, keyUsage), cert, certLen, signAlg, data, dataLen),
				out, outLen));
	}

	/** verifies a SignedData and gives its signer certificate, digest algorithm id, content (as Data) and signature */
	private static void decodeSigned(byte[] p7, byte[] cert, long[] certLen, long[] digestAlg, byte[] data, long[] dataLen,
			byte[] sign, long[] signLen) throws Rv {
		SignerInformation signer;
		X509CertificateHolder holder;
		CMSSignedData signed;
		try {
			signed = new CMSSignedData(p7);
			signer = signed.getSignerInfos().getSigners().iterator().next();
			Iterator<X509CertificateHolder> certs = signed.getCertificates().getMatches(signer.getSID()).iterator();
			holder = certs.next();
		} catch (Exception e) {
			throw new Rv(RV_IndataErr);
		}
		if (!OIWObjectIdentifiers.idSHA1.getId().equals(signer.getDigestAlgOID())) {
			throw new Rv(RV_AlgoTypeErr);
		}
		try {
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(holder))) {
				throw new Rv(RV_VerifyErr);
			}
			put(holder.getEncoded(), cert, certLen);
			put(encodeData((byte[]) signed.getSignedContent().getContent()), data, dataLen);
		} catch (Rv e) {
			throw e;
		} catch (Exception e) {
			throw new Rv(RV_VerifyErr);
		}
		digestAlg[0] = 3;
		put(signer.getSignature(), sign, signLen);
	}

	public int BCA_Pkcs7_DecodeSignedData(byte[] p7, long p7Len, byte[] cert, long[] certLen, long[] digestAlg, byte[] data,
			long[] dataLen, byte[] sign, long[] signLen) {
		return call(RV_IndataErr, () -> decodeSigned(in(p7, p7Len), cert, certLen, digestAlg, data, dataLen, sign, signLen));
	}

	// ---- enveloped data

	private static byte[] envelope(byte[] content, byte[] cert, long certLen, long alg) throws Exception {
		if (alg != 100 && alg != 102) {
			throw new Rv(RV_AlgoTypeErr);
		}
		CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
		gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert(in(cert, certLen))).setProvider("BC"));
		return gen.generate(new CMSProcessableByteArray(content),
				new JceCMSContentEncryptorBuilder(alg == 100 ? CMSAlgorithm.DES_CBC : CMSAlgorithm.DES_EDE3_CBC).setProvider("BC").build())
				.toASN1Structure().getEncoded(ASN1Encoding.DER);
	}

	/** the content of an EnvelopedData, decrypted with the private key */
	private static byte[] open(byte[] env, long envLen, Object[] key) throws Rv {
		CMSEnvelopedData data;
		try {
			data = new CMSEnvelopedData(in(env, envLen));
		} catch (Rv e) {
			throw e;
		} catch (Exception e) {
			throw new Rv(RV_IndataErr);
		}
		for (RecipientInformation r : data.getRecipientInfos().getRecipients()) {
			try {
				return r.getContent(new JceKeyTransEnvelopedRecipient((PrivateKey) key[0]).setProvider("BC"));
			} catch (Exception e) {
				// another recipient's key
			}
		}
		throw new Rv(RV_DecErr);
	}

	public int BCA_Pkcs7_EncodeEnvelopedData(byte[] data, long dataLen, byte[] cert, long certLen, long alg, byte[] out, long[] outLen) {
		return call(RV_EncErr, () -> put(envelope(decodeData(data, dataLen), cert, certLen, alg), out, outLen));
	}

	public int BCA_Pkcs7_DecodeEnvelopedDataByP12(byte[] pfx, long pfxLen, byte[] pin, long pinLen, byte[] env, long envLen,
			byte[] out, long[] outLen) {
		return call(RV_DecErr, () -> put(encodeData(open(env, envLen, pfx(pfx, pfxLen, pin, pinLen))), out, outLen));
	}

	public int BCA_Pkcs7_DecodeEnvelopedData(byte[] container, long containerLen, long keyUsage, byte[] env, long envLen,
			byte[] out, long[] outLen) {
		return call(RV_DecErr, () -> put(encodeData(open(env, envLen, container(container, containerLen, keyUsage))), out, outLen));
	}

	// ---- signed and enveloped data

	public int BCA_Pkcs7_EncodeSignAndEnvelopedDataByP12(byte[] pfx, long pfxLen, byte[] pin, long pinLen, long signAlg,
			byte[] signCert, long signCertLen, long encAlg, byte[] encCert, long encCertLen, byte[] data, long dataLen, byte[] out,
			long[] outLen) {
		return call(RV_EncErr, () -> put(envelope(signedData(pfx(pfx, pfxLen, pin, pinLen), signCert, signCertLen, signAlg, data, dataLen),
				encCert, encCertLen, encAlg), out, outLen));
	}

	public int BCA_Pkcs7_EncodeSignAndEnvelopedData(byte[] container, long containerLen, long keyUsage, byte[] signCert,
			long signCertLen, long signAlg, long encAlg, byte[] encCert, long encCertLen, byte[] data, long dataLen, byte[] out,
			long[] outLen) {
		return call(RV_EncErr, () -> put(envelope(signedData(container(container, containerLen, keyUsage), signCert, signCertLen, signAlg,
				data, dataLen), encCert, encCertLen, encAlg), out, outLen));
	}

	public int BCA_Pkcs7_DecodeSignAndEnvelopedDataByP12(byte[] env, long envLen, byte[] pfx, long pfxLen, byte[] pin, long pinLen,
			byte[] cert, long[] certLen, long[] digestAlg, byte[] sign, long[] signLen, byte[] data, long[] dataLen) {
		return call(RV_DecErr, () -> decodeSigned(open(env, envLen, pfx(pfx, pfxLen, pin, pinLen)), cert, certLen, digestAlg, data,
				dataLen, sign, signLen));
	}

	public int BCA_Pkcs7_DecodeSignAndEnvelopedData(byte[] env, long envLen, byte[] container, long containerLen, long keyUsage,
			byte[] cert, long[] certLen, long[] digestAlg, byte[] sign, long[] signLen, byte[] data, long[] dataLen) {
		return call(RV_DecErr, () -> decodeSigned(open(env, envLen, container(container, containerLen, keyUsage)), cert, certLen,
				digestAlg, data, dataLen, sign, signLen));
	}

	// ---- certificates and RSA

	/** type 20: the certificate's SubjectPublicKeyInfo DER, the key form of the RSA calls */
	public int BCA_GetCertificateInfo(byte[] cert, long certLen, long type, byte[] out, long[] outLen) {
		return call(RV_CertEncodeErr, () -> {
			if (type != 20) {
				throw new Rv(RV_KeyInfoTypeErr);
			}
			put(cert(in(cert, certLen)).getPublicKey().getEncoded(), out, outLen);
		});
	}

	public int BCA_Pkcs1RsaPublicKeyEnc(byte[] info, long infoLen, byte[] data, long dataLen, byte[] out, long[] outLen) {
		return call(RV_RsaEncErr, () -> {
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.ENCRYPT_MODE, publicKey(info, infoLen));
			put(c.doFinal(in(data, dataLen)), out, outLen);
		});
	}

	private static byte[] rsaDecrypt(Object[] key, byte[] data, long dataLen) throws Exception {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		c.init(Cipher.DECRYPT_MODE, (Key) key[0]);
		return c.doFinal(in(data, dataLen));
	}

	public int BCA_Pkcs1RsaPrivateKeyDecByPkcs12(byte[] pin, long pinLen, byte[] pfx, long pfxLen, byte[] data, long dataLen,
			byte[] out, long[] outLen) {
		return call(RV_RsaDecErr, () -> put(rsaDecrypt(pfx(pfx, pfxLen, pin, pinLen), data, dataLen), out, outLen));
	}

	public int BCA_Pkcs1RsaPrivateKeyDec(byte[] container, long containerLen, long keyUsage, byte[] pin, long pinLen, byte[] data,
			long dataLen, byte[] out, long[] outLen) {
		return call(RV_RsaDecErr, () -> put(rsaDecrypt(container(container, containerLen, keyUsage), data, dataLen), out, outLen));
	}

	/** the PKCS#1 DigestInfo of a SHA-1 digest */
	private static byte[] digestInfo(long alg, byte[] digest, long digestLen) throws Exception {
		sha1(alg);
		if (digestLen != 20) {
			throw new Rv(RV_IndataLenErr);
		}
		return new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE), in(digest, digestLen))
				.getEncoded(ASN1Encoding.DER);
	}

	private static byte[] rsaSign(Object[] key, long alg, byte[] digest, long digestLen) throws Exception {
		Signature s = Signature.getInstance("NONEwithRSA");
		s.initSign((PrivateKey) key[0]);
		s.update(digestInfo(alg, digest, digestLen));
		return s.sign();
	}

	/** RSA PKCS#1 v1.5 signature over an already computed SHA-1 digest */
	public int BCA_RsaSignByPkcs12(byte[] pin, long pinLen, byte[] pfx, long pfxLen, long hashAlg, byte[] digest, long digestLen,
			byte[] out, long[] outLen) {
		return call(RV_SignErr, () -> put(rsaSign(pfx(pfx, pfxLen, pin, pinLen), hashAlg, digest, digestLen), out, outLen));
	}

	public int BCA_RsaSign(byte[] container, long containerLen, long keyUsage, byte[] pin, long pinLen, long hashAlg, byte[] digest,
			long digestLen, byte[] out, long[] outLen) {
		return call(RV_SignErr, () -> put(rsaSign(container(container, containerLen, keyUsage), hashAlg, digest, digestLen), out, outLen));
	}

	/** checks a signature made by the sign calls over the SHA-1 digest given */
	public int BCA_RsaVerifySign(long hashAlg, byte[] digest, long digestLen, byte[] info, long infoLen, byte[] sign, long signLen) {
		return call(RV_VerifyErr, () -> {
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initVerify(publicKey(info, infoLen));
			s.update(digestInfo(hashAlg, digest, digestLen));
			if (!s.verify(in(sign, signLen))) {
				throw new Rv(RV_VerifyErr);
			}
		});
	}

	// ---- symmetric key objects

	private static class SymmKey {
		final String transformation;
		final SecretKeySpec key;
		final IvParameterSpec iv;

		SymmKey(String transformation, SecretKeySpec key, IvParameterSpec iv) {
			this.transformation = transformation;
			this.key = key;
			this.iv = iv;
		}
	}

	/** alg 100 DES or 102 3DES, mode 1 CBC, padding 1 PKCS#5 */
	public int BCA_CreateSymmKeyObj(long[] handle, long alg, long mode, long padding, byte[] key, long keyLen, byte[] iv) {
		return call(RV_IndataErr, () -> {
			if ((alg != 100 && alg != 102) || mode != 1 || padding != 1) {
				throw new Rv(RV_AlgoTypeErr);
			}
			String name = alg == 100 ? "DES" : "DESede";
			byte[] k = in(key, keyLen);
			if (k.length != (alg == 100 ? 8 : 24) || iv == null || iv.length < 8) {
				throw new Rv(RV_IndataLenErr);
			}
			handle[0] = lastHandle.incrementAndGet();
			objects.put(handle[0], new SymmKey(name + "/CBC/PKCS5Padding", new SecretKeySpec(k, name),
					new IvParameterSpec(Arrays.copyOf(iv, 8))));
		});
	}

	private int symm(int cipherMode, int failCode, long handle, byte[] data, long dataLen, byte[] out, long[] outLen) {
		return call(failCode, () -> {
			Object o = objects.get(handle);
			if (!(o instanceof SymmKey)) {
				throw new Rv(RV_ObjErr);
			}
			SymmKey k = (SymmKey) o;
			Cipher c = Cipher.getInstance(k.transformation);
			c.init(cipherMode, k.key, k.iv);
			put(c.doFinal(in(data, dataLen)), out, outLen);
		});
	}

	public int BCA_SymmEncrypt(long handle, byte[] data, long dataLen, byte[] out, long[] outLen) {
		return symm(Cipher.ENCRYPT_MODE, RV_EncErr, handle, data, dataLen, out, outLen);
	}

	public int BCA_SymmDecrypt(long handle, byte[] data, long dataLen, byte[] out, long[] outLen) {
		return symm(Cipher.DECRYPT_MODE, RV_DecErr, handle, data, dataLen, out, outLen);
	}

	public int BCA_DestroySymmKeyObj(long handle) {
		return call(RV_ObjErr, () -> {
			if (!(objects.get(handle) instanceof SymmKey)) {
				throw new Rv(RV_ObjErr);
			}
			objects.remove(handle);
		});
	}
}
