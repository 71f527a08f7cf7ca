/*
 * Wraps an XML string and its signature in a SignedXML envelope and reads such envelopes back.
 * Signing takes the signature and certificate from the passed engine and writes them beside the
 * original text. Verification and info lookup both go through parse, which rejects any document
 * whose root is not SignedXML. The child names Document, SignatureValue and Certificate are the
 * contract shared by the three public methods, and verification takes its public key from the
 * certificate carried inside the envelope.
 */
package cn.org.bjca.java.utils;

import cn.org.bjca.exception.GetXMLSignInfoException;
import cn.org.bjca.exception.XmlSignException;
import cn.org.bjca.exception.XmlVerifySignException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.java.security.SecurityEngine;
import cn.org.bjca.utils.Base64Util;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bjca.jce.interfaces.P11Interface;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * XML 签名工具类（SHA1withRSA，对整个文档签名）
 * <p>
 * 签名结果的格式：
 * <pre>
 * &lt;SignedXML&gt;
 *   &lt;Document&gt;被签名的 XML 文档（作为元素文本，已转义）&lt;/Document&gt;
 *   &lt;SignatureValue&gt;base64(对 Document 文本 getBytes() 的 SHA1withRSA 签名)&lt;/SignatureValue&gt;
 *   &lt;Certificate&gt;base64(签名证书 DER)&lt;/Certificate&gt;
 * &lt;/SignedXML&gt;
 * </pre>
 */
public class XMLSignUtil extends SuperUtil {

	public XMLSignUtil(String appName) {
		super(appName);
	}

	/**
	 * XML 签名，用引擎的签名密钥（模式 4、5）
	 * @return 签名结果 XML
	 */
	public String BJX_SignedDataXML_Sign(SecurityEngine engine, String xml, long signMethod, int model, String password,
			byte[] signPfx, String keyType, String container, KeyStore keyStore, P11Interface p11Impl)
			throws XmlSignException {
		try {
			Element root = new Element("SignedXML");
			// setText stores the XML as character data, so JDOM escapes its markup on output and
			// getChildText returns the original string after parsing, which is what the verifier
			// hashes.
			root.addContent(new Element("Document").setText(xml));
			// The signature covers the input string itself, not the serialized envelope, so the
			// envelope layout can change without affecting verification.
			root.addContent(new Element("SignatureValue").setText(engine.signDataPkcs1(xml, signMethod)));
			root.addContent(new Element("Certificate").setText(engine.getSignCertString()));
			// Raw format adds no indentation and does no trimming, keeping the Document text
			// exactly as it was signed; a pretty format trims text and could change the signed
			// content.
			return new XMLOutputter(Format.getRawFormat()).outputString(new Document(root));
		} catch (Exception e) {
			// Every failure, including those from the engine, is reported as XmlSignException with
			// a fixed message; the cause is only logged.
			errorlog("Exception in signing XML", e);
			debuglog("Exception in signing XML");
			throw new XmlSignException("Exception in signing XML");
		}
	}

	/**
	 * 验证 XML 签名（用内嵌的签名证书）
	 * @return 签名有效为 true
	 */
	public boolean BJX_SignedDataXML_Verify(String signedXml, long signMethod) throws XmlVerifySignException {
		try {
			Base64Util base64Util = new Base64Util(applicationName);
			Element root = parse(signedXml);
			// A missing Certificate, Document or SignatureValue child yields null text, which
			// fails in decoding or getBytes and ends in XmlVerifySignException through the catch
			// below.
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
					new ByteArrayInputStream(base64Util.BJS_DecodeBase64(root.getChildText("Certificate"))));
			Signature sign = Signature.getInstance("SHA1withRSA");
			sign.initVerify(cert);
			// The bytes checked are the Document text encoded with the platform default charset.
			sign.update(root.getChildText("Document").getBytes());
			// A well-formed signature that does not match returns false; a malformed signature
			// value or a bad certificate throws instead.
			return sign.verify(base64Util.BJS_DecodeBase64(root.getChildText("SignatureValue")));
		} catch (Exception e) {
			errorlog("Exception in verifying XML signature", e);
			debuglog("Exception in verifying XML signature");
			throw new XmlVerifySignException("Exception in verifying XML signature");
		}
	}

	/**
	 * 取 XML 签名信息
	 * @param type 1:被签名的文档 2:签名证书（base64） 3:签名值（base64）；其他类型返回 null
	 */
	public String BJX_getXMLSignatureInfo(String signedXml, int type) throws GetXMLSignInfoException, JDOMException {
		String[] names = { "Document", "Certificate", "SignatureValue" };
		Element root;
		try {
			root = parse(signedXml);
		} catch (JDOMException e) {
			// JDOMException, including the one parse raises for a wrong root element, reaches the
			// caller unchanged; only other failures are wrapped.
			throw e;
		} catch (Exception e) {
			errorlog("Exception in reading XML signature", e);
			debuglog("Exception in reading XML signature");
			throw new GetXMLSignInfoException("Exception in reading XML signature");
		}
		// names is ordered to match the documented type codes, e.g. type 2 reads names[1], the
		// Certificate text; types outside 1..3 give null, as does a missing child.
		return type >= 1 && type <= 3 ? root.getChildText(names[type - 1]) : null;
	}

	private Element parse(String signedXml) throws Exception {
		Element root = new SAXBuilder().build(new StringReader(signedXml)).getRootElement();
		// Raising JDOMException here lets BJX_getXMLSignatureInfo pass a wrong-root document
		// through as a parse error rather than wrapping it.
		if (!"SignedXML".equals(root.getName())) {
			throw new JDOMException("not a signed XML: " + root.getName());
		}
		return root;
	}
}
