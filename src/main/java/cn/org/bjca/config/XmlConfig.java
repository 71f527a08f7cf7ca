/*
 * Loads the server XML config into static lookup tables that the rest of the code reads through
 * getters. loadConfig parses the file with JDOM and fills devices, certs, trusts and webapps
 * through readList. It gathers each webapp's trust ids and prohibited ids into two more tables.
 * The new tables are stored in the static fields only after the whole file has been read. Lookups
 * such as getWebappsDeviceType chain the tables together, so loadConfig must have run first or
 * every lookup misses.
 */
package cn.org.bjca.config;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.utils.GetPathUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * 读取 BJCA_ServerConfig.xml：设备、证书容器、可信CA和应用的配置
 */
public class XmlConfig {

	/**
	 * 配置文件版本，loadConfig 之前为 null
	 */
	public static String version = null;

	/**
	 * Each of these tables maps a key attribute's value to a Properties of all that element's
	 * attributes: devices by name, certs by container, trusts by id and webapps by name.
	 */
	private static Hashtable listDevices = new Hashtable();

	private static Hashtable listCerts = new Hashtable();

	private static Hashtable listTrusts = new Hashtable();

	private static Hashtable listWebapps = new Hashtable();

	private static Hashtable listWebappsTrusts = new Hashtable();

	private static Hashtable listWebappsProhibits = new Hashtable();

	/**
	 * 加载配置文件，加载完成后整体替换各列表
	 */
	public static synchronized void loadConfig() throws JDOMException, IOException {
		// A parse or IO error escapes before any assignment below, so the previous tables and
		// version stay in place.
		String path = GetPathUtil.getXMLConfigue();
		Document doc = new SAXBuilder().build(new File(path));
		Element root = doc.getRootElement();

		Hashtable devices = readList(root.getChild("devices"), "device", "name");
		Hashtable certs = readList(root.getChild("certs"), "cert", "container");
		Hashtable trusts = readList(root.getChild("trusts"), "trust", "id");
		Hashtable webapps = readList(root.getChild("webapps"), "webapp", "name");
		Hashtable webappsTrusts = new Hashtable();
		Hashtable webappsProhibits = new Hashtable();
		// readList already returns an empty table when webapps is missing; this guard gives the
		// same result for the trust and prohibit maps.
		if (root.getChild("webapps") != null) {
			Iterator iter = root.getChild("webapps").getChildren("webapp").iterator();
			while (iter.hasNext()) {
				Element webapp = (Element) iter.next();
				ArrayList trustIds = new ArrayList();
				Iterator trustIter = webapp.getChildren("trust").iterator();
				while (trustIter.hasNext()) {
					trustIds.add(((Element) trustIter.next()).getAttributeValue("id"));
				}
				Properties prohibits = new Properties();
				Iterator prohibitIter = webapp.getChildren("prohibit").iterator();
				while (prohibitIter.hasNext()) {
					String uniqid = ((Element) prohibitIter.next()).getAttributeValue("uniqid");
					// Each prohibited id is stored as both key and value, so containsKey or
					// getProperty can test membership.
					prohibits.setProperty(uniqid, uniqid);
				}
				String name = webapp.getAttributeValue("name");
				// A second webapp with the same name replaces the first one's lists.
				webappsTrusts.put(name, trustIds);
				webappsProhibits.put(name, prohibits);
			}
		}

		// The fields are replaced only after every table is built, so a failure partway through
		// the file never leaves a half-filled table in a field.
		listDevices = devices;
		listCerts = certs;
		listTrusts = trusts;
		listWebapps = webapps;
		listWebappsTrusts = webappsTrusts;
		listWebappsProhibits = webappsProhibits;
		// If the root has no version attribute, version becomes an empty string, not null.
		version = root.getAttributeValue("version", "");
		LoggerUtil.systemlog("all", "Config loaded, version == " + version);
	}

	/**
	 * parent 下各 name 元素的属性，以 key 属性的值为键
	 */
	private static Hashtable readList(Element parent, String name, String key) {
		Hashtable list = new Hashtable();
		if (parent == null) {
			return list;
		}
		Iterator iter = parent.getChildren(name).iterator();
		while (iter.hasNext()) {
			Element element = (Element) iter.next();
			Properties prop = new Properties();
			Iterator attrIter = element.getAttributes().iterator();
			while (attrIter.hasNext()) {
				Attribute attr = (Attribute) attrIter.next();
				prop.setProperty(attr.getName(), attr.getValue());
			}
			// Elements without the key attribute are dropped, and a repeated key keeps the last
			// element's attributes.
			String keyValue = element.getAttributeValue(key);
			if (keyValue != null) {
				list.put(keyValue, prop);
			}
		}
		return list;
	}

	/**
	 * 应用所用容器所在设备的类型，未配置的应用为 null
	 */
	public static String getWebappsDeviceType(String appName) {
		Properties webapp = (Properties) listWebapps.get(appName);
		if (webapp == null) {
			return null;
		}
		// Follows the webapp's container to its cert, the cert's devicename to its device, then
		// reads providertype. A webapp, cert or device that is not found gives null.
		Properties cert = (Properties) listCerts.get(webapp.getProperty("container", ""));
		if (cert == null) {
			return null;
		}
		Properties device = (Properties) listDevices.get(cert.getProperty("devicename", ""));
		if (device == null) {
			return null;
		}
		return device.getProperty("providertype");
	}

	public static Hashtable getListDevices() {
		// The getters return the live tables, not copies. A later loadConfig replaces the field
		// but not a table a caller already holds.
		return listDevices;
	}

	public static Hashtable getListCerts() {
		return listCerts;
	}

	public static Hashtable getListTrusts() {
		return listTrusts;
	}

	public static Hashtable getListWebapps() {
		return listWebapps;
	}

	/**
	 * 应用名 -> 该应用信任的CA的 id 列表（配置中的顺序）
	 */
	public static Hashtable getListWebappsTrusts() {
		return listWebappsTrusts;
	}

	/**
	 * 应用名 -> 以禁用的唯一标识为键的 Properties（无禁用时为空）
	 */
	public static Hashtable getListWebappsProhibits() {
		return listWebappsProhibits;
	}
}
