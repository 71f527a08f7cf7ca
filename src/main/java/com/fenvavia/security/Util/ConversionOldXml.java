package com.fenvavia.security.Util;

import cn.org.bjca.utils.GetPathUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 老配置文件 BJCA_SvrConfig.xml 的转换（见 ConversionUtil）。
 * <p>
 * The old XML file holds the settings of application BJCASecXV2Default as the text of child
 * elements of {@code <config>}, with the keys of the old properties file as names:
 * <pre>
 * &lt;config&gt;
 *   &lt;container&gt;SoftCert&lt;/container&gt;
 *   &lt;password&gt;111111&lt;/password&gt;
 *   &lt;keytype&gt;2&lt;/keytype&gt;
 *   &lt;providertype&gt;3&lt;/providertype&gt;
 *   &lt;debug&gt;false&lt;/debug&gt;
 *   &lt;verifytime&gt;true&lt;/verifytime&gt;
 *   &lt;policytype&gt;1&lt;/policytype&gt;
 * &lt;/config&gt;
 * </pre>
 * {@code <provider>} and {@code <privatedll>} are given only for the devices that need them.
 */
public class ConversionOldXml extends ConversionUtil {

	/**
	 * 新配置文件已存在：在其中添加老配置
	 */
	public void addNewXmlFromXml() throws JDOMException, IOException {
		convert(true);
	}

	/**
	 * 没有新配置文件：由老配置新建
	 */
	public void convOldXml_noNew() throws JDOMException, IOException {
		convert(false);
	}

	protected Properties readOldConfig() throws JDOMException, IOException {
		// Only direct children of the root element whose names are in OLD_KEYS are read.
		Element root = new SAXBuilder().build(new File(GetPathUtil.getOldXMLConfigue()))
				.getRootElement();
		Properties old = new Properties();
		for (int i = 0; i < OLD_KEYS.length; i++) {
			// A missing element leaves the key out, so no attribute is written. An empty element
			// gives "", which is kept as an empty attribute.
			if (root.getChildTextTrim(OLD_KEYS[i]) != null) {
				old.setProperty(OLD_KEYS[i], root.getChildTextTrim(OLD_KEYS[i]));
			}
		}
		return old;
	}
}
