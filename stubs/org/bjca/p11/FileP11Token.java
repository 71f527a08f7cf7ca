/*
 * Stand-in for a PKCS#11 token (the P11Interface implementation a type-5 device names as its
 * provider), which no registry serves. Its containers are the files under the profile path:
 * <path>/Cert/<container>/<container>-Signature.der|.key and -Encipherment.der|.key
 * (.der the certificate, .key the unencrypted PKCS#8 DER private key). keyType 1 signs with the
 * Encipherment key (one pair for both uses), 2 with the Signature key.
 */
package org.bjca.p11;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

import org.bjca.jce.exception.P11ConnectException;
import org.bjca.jce.interfaces.P11Interface;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;

/**
 * Serves every call from files read afresh from disk rather than from a hardware token, whose
 * private keys never leave it. exportUserCertificate ignores keyType, and decryption always uses
 * the Encipherment key. signByRsa wraps the digest in a SHA-1 DigestInfo before raw NONEwithRSA
 * signing. Any file or crypto failure becomes P11ConnectException.
 */
public class FileP11Token implements P11Interface {

	private String path;

	public void setProfilePath(String path) {
		this.path = path;
	}

	public byte[] exportUserCertificate(String container, int keyType) throws P11ConnectException {
		return read(container, "Encipherment.der");
	}

	public byte[] signByRsaSha1(byte[] data, String container, int keyType) throws P11ConnectException {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key(container, signUse(keyType)));
			signature.update(data);
			return signature.sign();
		} catch (P11ConnectException e) {
			throw e;
		} catch (Exception e) {
			throw new P11ConnectException("signByRsaSha1 failed in container " + container, e);
		}
	}

	public byte[] signByRsa(byte[] sha1Digest, String container, int keyType) throws P11ConnectException {
		try {
			DigestInfo info = new DigestInfo(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1, DERNull.INSTANCE),
					sha1Digest);
			Signature signature = Signature.getInstance("NONEwithRSA");
			signature.initSign(key(container, signUse(keyType)));
			signature.update(info.getEncoded(ASN1Encoding.DER));
			return signature.sign();
		} catch (P11ConnectException e) {
			throw e;
		} catch (Exception e) {
			throw new P11ConnectException("signByRsa failed in container " + container, e);
		}
	}

	public byte[] priKeyDecryptByRsa(String container, int keyType, byte[] data) throws P11ConnectException {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, key(container, "Encipherment"));
			return cipher.doFinal(data);
		} catch (P11ConnectException e) {
			throw e;
		} catch (Exception e) {
			throw new P11ConnectException("priKeyDecryptByRsa failed in container " + container, e);
		}
	}

	private static String signUse(int keyType) {
		return keyType == 2 ? "Signature" : "Encipherment";
	}

	private PrivateKey key(String container, String use) throws Exception {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(read(container, use + ".key")));
	}

	private byte[] read(String container, String suffix) throws P11ConnectException {
		File file = new File(path, "Cert" + File.separator + container + File.separator + container + "-" + suffix);
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			throw new P11ConnectException("no such object in the token: " + file, e);
		}
	}
}
