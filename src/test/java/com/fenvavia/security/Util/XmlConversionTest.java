/*
 * Checks that XmlConversion turns an old BJCA_SvrConfig file, in properties or XML form, into
 * BJCA_ServerConfig.xml inside an empty temporary root, both when that new file is absent and when
 * it already exists. ConversionUtil.isConversion is expected to be true only while an old file is
 * waiting. After conversion, the default application must carry the old providertype as its device
 * type, and the OldCert entry the old password and keytype. Each test switches GetPathUtil to its
 * own folder, and the After method reloads XmlConfig from the sample root.
 */
package com.fenvavia.security.Util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.utils.GetPathUtil;

public class XmlConversionTest {

	private static final String ROOT = System.getProperty("bjca.root");

	/**
	 * Key and value pairs written in either format; container names the certificate entry that is
	 * read back afterwards.
	 */
	private static final String[][] OLD = { { "container", "OldCert" }, { "password", "222222" },
			{ "keytype", "1" }, { "providertype", "4" }, { "debug", "false" },
			{ "verifytime", "true" }, { "policytype", "1" } };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File dir;

	@Before
	public void useAnEmptyRoot() throws Exception {
		dir = tmp.newFolder();
		GetPathUtil.setBJCAROOT_Path(dir.getPath());
	}

	@After
	public void backToTheSampleRoot() throws Exception {
		GetPathUtil.setBJCAROOT_Path(ROOT);
		XmlConfig.loadConfig();
	}

	@Test
	public void propertiesIntoAbsentNewFile() throws Exception {
		// An empty root has no old file, so no conversion is pending yet.
		assertFalse(ConversionUtil.isConversion());
		writeOld(false);
		convertAndCheck();
	}

	@Test
	public void propertiesIntoExistingNewFile() throws Exception {
		writeSampleWithoutTheApp();
		writeOld(false);
		convertAndCheck();
	}

	@Test
	public void xmlIntoAbsentNewFile() throws Exception {
		writeOld(true);
		convertAndCheck();
	}

	@Test
	public void xmlIntoExistingNewFile() throws Exception {
		writeSampleWithoutTheApp();
		writeOld(true);
		convertAndCheck();
	}

	private void writeOld(boolean xml) throws Exception {
		// For XML this builds "<config><container>OldCert</container>...</config>"; for
		// properties, one "key=value" line per pair.
		StringBuilder text = new StringBuilder(xml ? "<config>" : "");
		for (int i = 0; i < OLD.length; i++) {
			text.append(xml ? "<" + OLD[i][0] + ">" + OLD[i][1] + "</" + OLD[i][0] + ">"
					: OLD[i][0] + "=" + OLD[i][1] + "\n");
		}
		String name = xml ? "BJCA_SvrConfig.xml" : "BJCA_SvrConfig.properties";
		Files.write(new File(dir, name).toPath(), (text + (xml ? "</config>" : "")).getBytes("UTF-8"));
	}

	private void writeSampleWithoutTheApp() throws Exception {
		String text = new String(Files.readAllBytes(new File(ROOT, "BJCA_ServerConfig.xml").toPath()), "UTF-8");
		Files.write(new File(dir, "BJCA_ServerConfig.xml").toPath(),
				text.replace("name=\"BJCASecXV2Default\"", "name=\"Gone\"").getBytes("UTF-8"));
	}

	private void convertAndCheck() throws Exception {
		assertTrue(ConversionUtil.isConversion());
		new XmlConversion("test").conversionFile();
		XmlConfig.loadConfig();
		// "4" is the providertype in OLD.
		assertEquals("4", XmlConfig.getWebappsDeviceType("BJCASecXV2Default"));
		Properties cert = (Properties) XmlConfig.getListCerts().get("OldCert");
		assertEquals("222222", cert.getProperty("password"));
		assertEquals("1", cert.getProperty("keytype"));
		// No conversion is pending once it has run.
		assertFalse(ConversionUtil.isConversion());
	}
}
