/*
 * Reads a whole file into a byte array and writes a byte array to a file, creating missing parent
 * directories first. Both methods report failure through the inherited errorlog and debuglog calls
 * and return null or false rather than throwing.
 */
package cn.org.bjca.utils;

import cn.org.bjca.framework.SuperUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class FileUtil extends SuperUtil {
	public FileUtil(String appName) {
		super(appName);
	}

	public byte[] readFile(String file_path) {
		BufferedInputStream bins = null;
		byte[] bfile = null;
		try {
			bins = new BufferedInputStream(new FileInputStream(file_path), 1024);
			// The buffer is sized from available() and filled by a single read, so an empty file
			// leaves bfile null and the method returns null, not an empty array.
			if (bins.available() > 0) {
				bfile = new byte[bins.available()];
				bins.read(bfile);
			}
			bins.close();
		} catch (Exception e) {
			bfile = null;
			e.printStackTrace();
			errorlog("Exception in reading file", e);
			debuglog("Exception in reading file");
		} finally {
			try {
				bins.close();
			} catch (Exception e1) {
				errorlog("Exception in closed read file IO", e1);
				debuglog("Exception in closed read file IO");
				e1.printStackTrace();
				return null;
			}
		}
		return bfile;
	}

	public boolean writeFile(byte[] bContent, String filePath) {
		BufferedOutputStream bouts = null;
		try {
			// Both separator styles are checked so that either kind of path gets its parent
			// created. For c:\BJCAROOT\Cert\test2\test2.der only index2 is found, and
			// c:\BJCAROOT\Cert\test2 is created.
			int index1 = filePath.lastIndexOf("/");
			int index2 = filePath.lastIndexOf("\\");

			if (index1 != -1) {
				String path1 = filePath.substring(0, index1);
				File dir1 = new File(path1);
				if (!dir1.exists()) {
					dir1.mkdirs();
				}
			}
			if (index2 != -1) {
				String path2 = filePath.substring(0, index2);
				File dir2 = new File(path2);
				if (!dir2.exists()) {
					dir2.mkdirs();
				}
			}
			bouts = new BufferedOutputStream(new FileOutputStream(filePath), 1024);
			bouts.write(bContent);
			bouts.close();
			// Returns true only after both the write and the close succeed; any exception on the
			// way yields false.
			return true;
		} catch (Exception e) {
			errorlog("Exception in writing file", e);
			debuglog("Exception in writing file");
			e.printStackTrace();
			return false;
		} finally {
			try {
				bouts.close();
			} catch (Exception e1) {
				errorlog("Exception in closing writing file IO", e1);
				debuglog("Exception in closing writing file IO");
				e1.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		FileUtil fu = new FileUtil("");
		byte[] bb = new byte[] { 0x31, 0x32 };
		fu.writeFile(bb, "c:\\BJCAROOT\\Cert\\test2\\test2.der");
	}
}
