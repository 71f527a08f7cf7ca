/*
 * Resolves an application's trusted CAs from the XmlConfig tables. The app's ordered list of CA
 * ids is mapped through the trust table into TrustObjects, and getAllTrustName takes their names
 * in the same order. An unknown application, or one looked up before any config is loaded, gives
 * an empty list.
 */
package cn.org.bjca.config;

import com.fenvavia.security.valuebean.TrustObject;

import java.util.ArrayList;
import java.util.Properties;

/**
 * 按应用取可信CA的配置
 */
public class ValueProvider {

	/**
	 * 应用信任的CA名称
	 */
	public static ArrayList getAllTrustName(String appName) {
		ArrayList names = new ArrayList();
		ArrayList trusts = getAllTrust(appName);
		for (int i = 0; i < trusts.size(); i++) {
			names.add(((TrustObject) trusts.get(i)).getName());
		}
		return names;
	}

	/**
	 * 应用信任的CA
	 */
	public static ArrayList getAllTrust(String appName) {
		ArrayList trusts = new ArrayList();
		ArrayList ids = (ArrayList) XmlConfig.getListWebappsTrusts().get(appName);
		if (ids == null) {
			return trusts;
		}
		for (int i = 0; i < ids.size(); i++) {
			Properties trust = getTrustCert((String) ids.get(i));
			// Ids that have no trust entry are skipped without notice. A missing uniqidoid
			// attribute becomes an empty string rather than null.
			if (trust != null) {
				trusts.add(new TrustObject(trust.getProperty("id"), trust.getProperty("name"),
						trust.getProperty("uniqidoid", "")));
			}
		}
		return trusts;
	}

	/**
	 * 可信CA的配置属性
	 */
	public static Properties getTrustCert(String caId) {
		return (Properties) XmlConfig.getListTrusts().get(caId);
	}
}
