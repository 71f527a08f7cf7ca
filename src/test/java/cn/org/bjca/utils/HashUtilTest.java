/*
 * Checks the SHA-1 hashing of HashUtil (algorithm id 3) over bytes, a file and a mix of files and
 * strings, then FileUtil.writeFile and Base64Util's handling of whitespace, null and bad
 * characters, using files in a JUnit temporary folder.
 */
package cn.org.bjca.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.org.bjca.exception.Base64Exception;

public class HashUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final HashUtil hashUtil = new HashUtil("test");

	@Test
	public void hashesStringsFilesAndListsWithSha1() throws Exception {
		// SHA-1("abc") from FIPS 180
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", hashUtil.BJS_Hash(3, "abc".getBytes()));

		File file = tmp.newFile();
		Files.write(file.toPath(), "file part".getBytes());
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("file part".getBytes()),
				hashUtil.BJS_HashFile(3, file.getPath()));

		ArrayList files = new ArrayList();
		files.add(file.getPath());
		ArrayList strings = new ArrayList();
		strings.add("string part");
		// The expected digest covers the file contents first and then the strings, joined with no
		// separator.
		assertArrayEquals(MessageDigest.getInstance("SHA-1").digest("file partstring part".getBytes()),
				hashUtil.hashAll(files, strings, 3));
	}

	@Test
	public void writeFileMakesMissingDirectoriesAndReportsFailure() throws Exception {
		FileUtil fileUtil = new FileUtil("test");
		File deep = new File(tmp.getRoot(), "a/b/c.der");
		assertTrue(fileUtil.writeFile("der".getBytes(), deep.getPath()));
		assertArrayEquals("der".getBytes(), Files.readAllBytes(deep.toPath()));
		// The failure is expected as false rather than as an exception, since c.der is already a
		// file and cannot be a parent directory.
		assertFalse(fileUtil.writeFile("der".getBytes(), deep.getPath() + "/d.der"));
	}

	@Test
	public void base64RejectsNullAndBadInput() throws Exception {
		Base64Util base64Util = new Base64Util("test");
		// Spaces and the newline are expected to be skipped, leaving "aGk=", which decodes to
		// "hi".
		assertArrayEquals("hi".getBytes(), base64Util.BJS_DecodeBase64(" aG\nk= "));
		for (String bad : new String[] { null, "a$b=" }) {
			try {
				base64Util.BJS_DecodeBase64(bad);
				fail("decoded " + bad);
			} catch (Base64Exception expected) {
			}
		}
		try {
			base64Util.BJS_EncodeBase64(null);
			fail();
		} catch (Base64Exception expected) {
		}
	}
}
