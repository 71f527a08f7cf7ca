/*
 * Round-trips data through CryptoUtil's 3DES ECB, 3DES CBC and DES ECB calls and files through
 * FileUtil's symmetric file calls, checking that a different key makes decryption give null or
 * false instead of the plaintext.
 */
package cn.org.bjca.java.utils;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SymmetricCryptoTest {

	/**
	 * 24-byte 3DES key; the DES case uses only its first 8 bytes.
	 */
	private static final byte[] KEY = "0123456789abcdefghijklmn".getBytes();
	private static final byte[] OTHER_KEY = "nmlkjihgfedcba9876543210".getBytes();
	/**
	 * 8-byte IV, the DES block size, for the CBC case.
	 */
	private static final byte[] IV = { 2, 3, 4, 5, 6, 7, 8, 9 };

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final CryptoUtil crypto = new CryptoUtil("test");

	@Test
	public void dataRoundTripsInEachModeAndAWrongKeyGivesNull() throws Exception {
		String ecb = crypto.encryptData_3des_ecb(KEY, "hello 3des ecb".getBytes());
		assertEquals("hello 3des ecb", new String(crypto.decryptData_3des_ecb(KEY, ecb)));
		assertNull(crypto.decryptData_3des_ecb(OTHER_KEY, ecb));

		byte[] cbc = crypto.encryptData_3des_cbc(1, KEY, IV, "hello 3des cbc");
		String cbcText = java.util.Base64.getEncoder().encodeToString(cbc);
		assertEquals("hello 3des cbc", new String(crypto.decryptData_3des_cbc(1, KEY, IV, cbcText)));

		byte[] desKey = Arrays.copyOf(KEY, 8);
		String des = crypto.encryptData_des_ecb(100, 0, desKey, null, "hello des".getBytes());
		assertEquals("hello des", new String(crypto.decryptData_des_ecb(100, 0, desKey, null, des)));
		assertNull(crypto.decryptData_des_ecb(100, 0, Arrays.copyOf(OTHER_KEY, 8), null, des));
	}

	@Test
	public void filesRoundTripAcrossAndOnBlockBoundaries() throws Exception {
		FileUtil fileUtil = new FileUtil("test");
		// 2*8192+100 = 16484 and 3*8192 = 24576 bytes: one leaves a partial 8 KB block at the end,
		// the other ends exactly on a boundary.
		for (int size : new int[] { 8 * 1024 * 2 + 100, 8 * 1024 * 3 }) {
			byte[] content = new byte[size];
			// Seeding Random with the size makes the content the same on every run.
			new java.util.Random(size).nextBytes(content);
			File src = tmp.newFile();
			Files.write(src.toPath(), content);
			File enc = tmp.newFile();
			File dec = tmp.newFile();
			assertTrue(fileUtil.BJS_SymmEncFile(src.getPath(), enc.getPath(), KEY, 102, 1));
			// Compares only the first size bytes, since the ciphertext may be longer than the
			// source.
			assertFalse(Arrays.equals(content, Arrays.copyOf(Files.readAllBytes(enc.toPath()), size)));
			assertTrue(fileUtil.BJS_SymmDecFile(enc.getPath(), dec.getPath(), KEY, 102, 1));
			assertArrayEquals(content, Files.readAllBytes(dec.toPath()));
			assertFalse(fileUtil.BJS_SymmDecFile(enc.getPath(), dec.getPath(), OTHER_KEY, 102, 1));
		}
	}
}
