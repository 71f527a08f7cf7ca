package com.fenvavia.security.Util;

import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.security.SuperEngine;
import cn.org.bjca.utils.GetPathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Properties;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 老配置文件转换：把老配置（BJCA_SvrConfig.xml 或 BJCA_SvrConfig.properties）中应用
 * BJCASecXV2Default 的设置写入新配置 BJCA_ServerConfig.xml。
 * <p>
 * Both old formats hold the same keys: {@code container}, {@code password}, {@code keytype},
 * {@code providertype}, {@code provider}, {@code privatedll}, {@code debug}, {@code verifytime},
 * {@code policytype} (see ConversionOldPro and ConversionOldXml). They become, in the new file, a
 * {@code <device name=container providertype provider privatedll/>}, a
 * {@code <cert container password keytype devicename=container/>} and a
 * {@code <webapp name="BJCASecXV2Default" container debug verifytime policytype/>}; keys missing
 * from the old file give no attribute. A device, cert or webapp whose name the new file already
 * holds is kept as it is. An absent new file is created with empty devices, certs, trusts and
 * webapps sections.
 */
public abstract class ConversionUtil extends SuperUtil {

	/**
	 * The keys of the old configuration files
	 */
	protected static final String[] OLD_KEYS = { "container", "password", "keytype",
			"providertype", "provider", "privatedll", "debug", "verifytime", "policytype" };

	/**
	 * Written only into a newly created file; an existing file keeps its own version.
	 */
	private static final String NEW_XML_VERSION = "2.5.10";

	protected ConversionUtil() {
		// Log output goes under the default V2 application.
		super(SuperEngine.defalutAppV2);
	}

	/**
	 * 读取老配置文件的设置
	 */
	protected abstract Properties readOldConfig() throws JDOMException, IOException;

	/**
	 * 是否需要转换：存在老配置文件，且新配置文件不存在或其中没有 BJCASecXV2Default 应用
	 */
	public static boolean isConversion() throws JDOMException, IOException {
		// Either old file is enough to start a conversion.
		if (!checkIsOldXmlExists() && !new File(GetPathUtil.getOldPropertyDirectory()).exists()) {
			return false;
		}
		if (!checkIsNewXmlExists()) {
			return true;
		}
		Element webapps = new SAXBuilder().build(new File(GetPathUtil.getXMLConfigue()))
				.getRootElement().getChild("webapps");
		// A new file without a webapps section, or without the default webapp in it, still needs
		// conversion.
		return webapps == null
				|| findChild(webapps, "webapp", "name", SuperEngine.defalutAppV2) == null;
	}

	public static boolean checkIsOldXmlExists() {
		return new File(GetPathUtil.getOldXMLConfigue()).exists();
	}

	public static boolean checkIsNewXmlExists() {
		return new File(GetPathUtil.getXMLConfigue()).exists();
	}

	/**
	 * 把老配置写入新配置文件：newXmlExists 时在已有文件中添加，否则新建
	 */
	protected void convert(boolean newXmlExists) throws JDOMException, IOException {
		String path = GetPathUtil.getXMLConfigue();
		try {
			Properties old = readOldConfig();
			Document doc;
			if (newXmlExists) {
				doc = new SAXBuilder().build(new File(path));
			} else {
				// The four sections are created empty so the getChild calls below find them.
				Element root = new Element("config").setAttribute("version", NEW_XML_VERSION);
				String[] sections = { "devices", "certs", "trusts", "webapps" };
				for (int i = 0; i < sections.length; i++) {
					root.addContent(new Element(sections[i]));
				}
				doc = new Document(root);
			}
			Element root = doc.getRootElement();
			// The container name is also used as the device name and as the cert's devicename,
			// which links the three entries.
			String container = old.getProperty("container");

			Element device = new Element("device").setAttribute("name", container);
			copy(old, device, new String[] { "providertype", "provider", "privatedll" });
			// An entry whose name already exists is kept unchanged, so running the conversion
			// again adds nothing.
			add(root.getChild("devices"), device, "name");

			Element cert = new Element("cert");
			copy(old, cert, new String[] { "container", "password", "keytype" });
			add(root.getChild("certs"), cert.setAttribute("devicename", container), "container");

			Element webapp = new Element("webapp").setAttribute("name", SuperEngine.defalutAppV2);
			copy(old, webapp, new String[] { "container", "debug", "verifytime", "policytype" });
			add(root.getChild("webapps"), webapp, "name");

			// The whole document is rewritten, pretty-printed. This happens only after every
			// element is built, so a read or parse failure leaves the file untouched.
			OutputStream out = new FileOutputStream(path);
			try {
				new XMLOutputter(Format.getPrettyFormat()).output(doc, out);
			} finally {
				out.close();
			}
			debuglog("Old config converted into " + path);
		} catch (JDOMException | IOException e) {
			errorlog("Conversion of the old config failed !", e);
			debuglog("Conversion of the old config failed !");
			// Logged and rethrown, so the caller sees the failure.
			throw e;
		}
	}

	private static void copy(Properties old, Element element, String[] keys) {
		for (int i = 0; i < keys.length; i++) {
			if (old.getProperty(keys[i]) != null) {
				element.setAttribute(keys[i], old.getProperty(keys[i]));
			}
		}
	}

	private void add(Element section, Element child, String key) {
		// Entries match on the value of the given key attribute: name for devices and webapps,
		// container for certs.
		if (findChild(section, child.getName(), key, child.getAttributeValue(key)) != null) {
			debuglog(child.getName() + " " + child.getAttributeValue(key) + " exists, kept as it is");
			return;
		}
		section.addContent(child);
	}

	private static Element findChild(Element parent, String name, String key, String value) {
		Iterator iter = parent.getChildren(name).iterator();
		while (iter.hasNext()) {
			Element child = (Element) iter.next();
			// value must not be null; children without the attribute never match.
			if (value.equals(child.getAttributeValue(key))) {
				return child;
			}
		}
		return null;
	}
}
