/*
 * Runs the sample flow once: points the engine at the root given as the first argument, signs and
 * verifies a string, then seals an enveloped message to the engine's own certificate and opens it
 * again.
 */
package example;

import cn.org.bjca.security.SecurityEngineDeal;

/**
 * README 示例：在样例根目录上签名、验签并做一次 PKCS#7 数字信封
 * <p>
 * 用法：Example &lt;BJCAROOT&gt;
 */
public class Example {

	public static void main(String[] args) throws Exception {
		SecurityEngineDeal.setRootPath(args[0]);
		SecurityEngineDeal sed = SecurityEngineDeal.getInstance("SecXV3Default");
		// Reused below both to verify the signature and as the envelope's recipient.
		String cert = sed.getServerCertificate();

		String signature = sed.signData("hello");
		System.out.println("signature: " + signature);
		System.out.println("verified: " + sed.verifySignedData(cert, "hello", signature));

		String envelope = sed.encodeP7EnvelopedData(cert, "hello envelope");
		System.out.println("envelope: " + envelope);
		System.out.println("decoded: " + sed.decodeP7EnvelopedData(envelope));

		// the engines' threads do not end by themselves
		System.exit(0);
	}
}
