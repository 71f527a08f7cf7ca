package cn.org.bjca.utils;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.framework.SuperUtil;

import java.io.File;

public class GetPathUtil extends SuperUtil {
	public GetPathUtil(String appName) {
		super(appName);
	}

	private static String BJCAROOT_PATH_UNIX = "/usr/BJCAROOT";
	// On Windows this directory is placed on the drive of user.home
	private static String BJCAROOT_PATH_WIN = "BJCAROOT";
	// Set by the static initializer
	private static String BJCAROOT_Path = null; // BJCA root directory

	static {
		setConfigPath();
	}

	public static boolean setConfigPath() {
		String path = null;

		String fileSep = System.getProperty("file.separator");

		if (fileSep.equals("/")) {
			path = BJCAROOT_PATH_UNIX;
		} else {
			String sUserDir = System.getProperty("user.home");
			String sDir = sUserDir.substring(0, 2);
			StringBuffer spath = new StringBuffer();

			path = spath.append(sDir).append(File.separator)
					.append(BJCAROOT_PATH_WIN).toString();

		}

		BJCAROOT_Path = path;

		if (BJCAROOT_Path == null) {
			return false;
		} else {
			return true;
		}

	}

	public static String getConfigPath() {

		if (BJCAROOT_Path != null) {
			return BJCAROOT_Path;
		}

		String path = null;

		String fileSep = System.getProperty("file.separator");

		if (fileSep.equals("/")) {
			path = BJCAROOT_PATH_UNIX;
		} else {
			String sUserDir = System.getProperty("user.home");
			String sDir = sUserDir.substring(0, 2);
			StringBuffer spath = new StringBuffer();

			path = spath.append(sDir).append(File.separator).append(BJCAROOT_PATH_WIN)
					.toString();

		}

		return path;

	}

	public String getDiskExchCert(String Container) {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Cert")
				.append(File.separator).append(Container).append(File.separator)
				.append(Container).append("-Encipherment.der").toString();
		return path;
	}

	public String getDiskSignCert(String Container) {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Cert")
				.append(File.separator).append(Container).append(File.separator)
				.append(Container).append("-Signature.der").toString();
		return path;
	}

	public String getDiskExchPfx(String Container) {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Cert")
				.append(File.separator).append(Container).append(File.separator)
				.append(Container).append("-Encipherment.pfx").toString();
		return path;
	}

	public String getDiskSignPfx(String Container) {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Cert")
				.append(File.separator).append(Container).append(File.separator)
				.append(Container).append("-Signature.pfx").toString();
		return path;
	}

	public String getEnciphermentJksPath(String Container) {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Cert")
				.append(File.separator).append(Container).append(File.separator)
				.append(Container).append("-Encipherment.jks").toString();
		return path;
	}

	public String getTrustP7b(String caType) {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Trust")
				.append(File.separator).append("p7b").append(File.separator)
				.append(caType).append(".p7b").toString();
		return path;
	}

	public String getTrustCrl(String caType) {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Trust")
				.append(File.separator).append("crl").append(File.separator)
				.append(caType).append(".crl").toString();
		return path;
	}

	public static String getXMLConfigue() {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();
		LoggerUtil.systemlog("all",new StringBuffer("getXMLConfigue method get root path == ").append(BJCAROOT_Path).toString());
		path = spath.append(BJCAROOT_Path).append(File.separator)
				.append("BJCA_ServerConfig.xml").toString();
		return path;
	}

	public static String getOldXMLConfigue() {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator)
				.append("BJCA_SvrConfig.xml").toString();
		return path;
	}

	public static String getOldPropertyDirectory() {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator)
				.append("BJCA_SvrConfig.properties").toString();

		return path;
	}

	public static String getOsFileSeparator() {

		String fileSep = System.getProperty("file.separator");

		return fileSep;

	}

	public static String getLicencePath() {
		String path = null;
		StringBuffer spath = null;
		spath = new StringBuffer();

		path = spath.append(BJCAROOT_Path).append(File.separator).append("Cert")
				.append(File.separator).append("licence").append(File.separator)
				.append("licence.der").toString();
		return path;
	}

	public static void main(String[] arg) {
		GetPathUtil.setConfigPath();
		System.out.println(GetPathUtil.getLicencePath());
	}

	
		public static String getBJCAROOT_Path() {
			return BJCAROOT_Path;
		}

		public static void setBJCAROOT_Path(
				String path) {
			BJCAROOT_Path = path;
		}

}
