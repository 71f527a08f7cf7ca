package com.fenvavia.security.Util;

import cn.org.bjca.utils.GetPathUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.jdom.JDOMException;

/**
 * 老配置文件 BJCA_SvrConfig.properties 的转换（见 ConversionUtil）。
 * <p>
 * The old properties file is a Java properties file of the settings of application
 * BJCASecXV2Default:
 * <pre>
 * container=SoftCert
 * password=111111
 * keytype=2
 * providertype=3
 * debug=false
 * verifytime=true
 * policytype=1
 * </pre>
 * {@code provider} (the P11 class of device type 5) and {@code privatedll} are given only for the
 * devices that need them.
 */
public class ConversionOldPro extends ConversionUtil {

	/**
	 * 新配置文件已存在：在其中添加老配置
	 */
	public void addNewXmlFromPro() throws JDOMException, IOException {
		// true adds to the existing BJCA_ServerConfig.xml instead of creating it.
		convert(true);
	}

	/**
	 * 没有新配置文件：由老配置新建
	 */
	public void convOldPro_noNew() throws JDOMException, IOException {
		convert(false);
	}

	protected Properties readOldConfig() throws IOException {
		Properties old = new Properties();
		// The path is opened as a file.
		InputStream in = new FileInputStream(GetPathUtil.getOldPropertyDirectory());
		try {
			old.load(in);
		} finally {
			in.close();
		}
		return old;
	}
}
