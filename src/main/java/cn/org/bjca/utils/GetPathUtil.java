/*
 * Builds file-system paths under a BJCA root directory. The root is computed when the class loads
 * and kept in a static field, and each path getter joins that field with fixed subdirectories and
 * file names at call time. The root can be replaced through setBJCAROOT_Path or recomputed with
 * setConfigPath, and later getter calls then use the new value.
 */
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
		// Runs at class load, so the static path getters see a root without any explicit setup
		// call.
		setConfigPath();
	}

	public static boolean setConfigPath() {
		String path = null;

		String fileSep = System.getProperty("file.separator");

		// A "/" separator selects the fixed Unix root. Otherwise the first two characters of
		// user.home give the drive, so C:\Users\me becomes C:\BJCAROOT.
		if (fileSep.equals("/")) {
			path = BJCAROOT_PATH_UNIX;
		} else {
			String sUserDir = System.getProperty("user.home");
			String sDir = sUserDir.substring(0, 2);

			path = sDir + File.separator + BJCAROOT_PATH_WIN;

		}

		BJCAROOT_Path = path;

		// Both branches assign a non-null string, so this returns true.
		if (BJCAROOT_Path == null) {
			return false;
		} else {
			return true;
		}

	}

	public static String getConfigPath() {

		// Unlike setConfigPath, the fallback below computes the same default without storing it in
		// the field.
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

			path = sDir + File.separator + BJCAROOT_PATH_WIN;

		}

		return path;

	}

	/**
	 * For root /usr/BJCAROOT and container c1 this gives
	 * /usr/BJCAROOT/Cert/c1/c1-Encipherment.der. The sibling getters differ only in the suffix, or
	 * use Trust/p7b or Trust/crl with caType.
	 */
	public String getDiskExchCert(String Container) {
		return BJCAROOT_Path + File.separator + "Cert" + File.separator + Container + File.separator
				+ Container + "-Encipherment.der";
	}

	public String getDiskSignCert(String Container) {
		return BJCAROOT_Path + File.separator + "Cert" + File.separator + Container + File.separator
				+ Container + "-Signature.der";
	}

	public String getDiskExchPfx(String Container) {
		return BJCAROOT_Path + File.separator + "Cert" + File.separator + Container + File.separator
				+ Container + "-Encipherment.pfx";
	}

	public String getDiskSignPfx(String Container) {
		return BJCAROOT_Path + File.separator + "Cert" + File.separator + Container + File.separator
				+ Container + "-Signature.pfx";
	}

	public String getEnciphermentJksPath(String Container) {
		return BJCAROOT_Path + File.separator + "Cert" + File.separator + Container + File.separator
				+ Container + "-Encipherment.jks";
	}

	public String getTrustP7b(String caType) {
		return BJCAROOT_Path + File.separator + "Trust" + File.separator + "p7b" + File.separator
				+ caType + ".p7b";
	}

	public String getTrustCrl(String caType) {
		return BJCAROOT_Path + File.separator + "Trust" + File.separator + "crl" + File.separator
				+ caType + ".crl";
	}

	public static String getXMLConfigue() {
		LoggerUtil.systemlog("all", "getXMLConfigue method get root path == " + BJCAROOT_Path);
		return BJCAROOT_Path + File.separator + "BJCA_ServerConfig.xml";
	}

	public static String getOldXMLConfigue() {
		return BJCAROOT_Path + File.separator + "BJCA_SvrConfig.xml";
	}

	public static String getOldPropertyDirectory() {
		return BJCAROOT_Path + File.separator + "BJCA_SvrConfig.properties";
	}

	public static String getOsFileSeparator() {

		String fileSep = System.getProperty("file.separator");

		return fileSep;

	}

	/**
	 * Gives the root followed by Cert, licence and licence.der, joined with the platform
	 * separator, for example /usr/BJCAROOT/Cert/licence/licence.der on Unix.
	 */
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

		/**
		 * Replaces the computed root without checking it, and takes effect for all later path
		 * calls, including the static ones.
		 */
		public static void setBJCAROOT_Path(
				String path) {
			BJCAROOT_Path = path;
		}

}
