/*
 * Checks the static configuration read from the root's server config XML: its version, each app's
 * device type, certificate and device properties, trust entries and prohibit lists, and that
 * calling loadConfig again rereads an edited copy. The root path and the loaded values are global
 * state, so each test sets the path before loading, and the After method reloads the sample root
 * so later tests see it again.
 */
package cn.org.bjca.config;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.fenvavia.security.valuebean.TrustObject;

import cn.org.bjca.utils.GetPathUtil;

public class XmlConfigTest {

	/**
	 * Sample root passed as the bjca.root system property; null when the build does not set it.
	 */
	private static final String ROOT = System.getProperty("bjca.root");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void backToTheSampleRoot() throws Exception {
		GetPathUtil.setBJCAROOT_Path(ROOT);
		XmlConfig.loadConfig();
	}

	@Test
	public void readsTheSampleConfiguration() throws Exception {
		GetPathUtil.setBJCAROOT_Path(ROOT);
		XmlConfig.loadConfig();
		assertEquals("2.5.10", XmlConfig.version);
		assertEquals("5", XmlConfig.getWebappsDeviceType("SecXV3Default"));
		assertEquals("3", XmlConfig.getWebappsDeviceType("BJCASecXV2Default"));
		assertEquals("4", XmlConfig.getWebappsDeviceType("SecXJavaDefault"));
		// An app missing from the file gives null rather than an exception.
		assertNull(XmlConfig.getWebappsDeviceType("NoSuchApp"));

		Properties cert = (Properties) XmlConfig.getListCerts().get("SoftCert");
		assertEquals("111111", cert.getProperty("password"));
		assertEquals("2", cert.getProperty("keytype"));
		Properties device = (Properties) XmlConfig.getListDevices().get("SoftToken");
		assertEquals("5", device.getProperty("providertype"));
		assertEquals("org.bjca.p11.FileP11Token", device.getProperty("provider"));

		assertEquals("[SampleCA]", ValueProvider.getAllTrustName("SecXJavaDefault").toString());
		TrustObject trust = (TrustObject) ValueProvider.getAllTrust("SecXJavaDefault").get(0);
		assertEquals("1", trust.getId());
		assertEquals("1.2.86.11.7.1", trust.getUniqIdOid());
		assertEquals("SampleCA", ValueProvider.getTrustCert("1").getProperty("name"));

		// Each app's prohibit list is a Properties keyed by the barred value, and an app with no
		// entries gets an empty one rather than null.
		assertTrue(((Properties) XmlConfig.getListWebappsProhibits().get("SecXJavaDefault")).containsKey("U9999"));
		assertTrue(((Properties) XmlConfig.getListWebappsProhibits().get("SecXV3Default")).isEmpty());
	}

	@Test
	public void aSecondLoadReadsTheChangedFile() throws Exception {
		File dir = tmp.newFolder();
		File config = new File(dir, "BJCA_ServerConfig.xml");
		Files.copy(new File(ROOT, "BJCA_ServerConfig.xml").toPath(), config.toPath());
		GetPathUtil.setBJCAROOT_Path(dir.getPath());
		XmlConfig.loadConfig();
		assertEquals("4", XmlConfig.getWebappsDeviceType("SecXJavaDefault"));

		String text = new String(Files.readAllBytes(config.toPath()), "UTF-8");
		// Switching this app's container from JksCert to SoftCert moves its device type from 4 to
		// 3, which shows the second load rereads the file instead of keeping earlier values.
		Files.write(config.toPath(), text.replace("container=\"JksCert\" debug", "container=\"SoftCert\" debug")
				.getBytes("UTF-8"));
		XmlConfig.loadConfig();
		assertEquals("3", XmlConfig.getWebappsDeviceType("SecXJavaDefault"));
	}
}
