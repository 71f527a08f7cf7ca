/*
 * Exercises a security engine obtained by name: main signs a file and checks that signature
 * against the same file, while two timing helpers measure file decryption and signed-file
 * verification in milliseconds. Each method fetches its own engine through getInstance with the
 * same name before making any call on it.
 */
package test;

import org.jdom.JDOMException;

import cn.org.bjca.exception.AppNotfoundException;
import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.DecryptDataException;
import cn.org.bjca.exception.EncryptDataException;
import cn.org.bjca.exception.GetCertInfoException;
import cn.org.bjca.exception.HashException;
import cn.org.bjca.exception.InitException;
import cn.org.bjca.exception.RsaSignException;
import cn.org.bjca.exception.RsaVerifySignException;
import cn.org.bjca.security.SecurityEngineDeal;

import java.io.IOException;

public class TestFile {
	public static void main(String[] args) {
		try {
			SecurityEngineDeal sed2 = SecurityEngineDeal.getInstance("SecXV3Default");
			// The signature comes back as a string; main prints it and then hands it straight to
			// verifySignedFile.
			String value = sed2.signFile("C:/BJCAROOT/组织好党员评选投票通知.doc");
			System.out.println(value);
			// Verification takes the certificate from getServerCertificate, the same file path and
			// the signature produced above, then prints the boolean result.
			boolean is = sed2.verifySignedFile(sed2.getServerCertificate(), "C:/BJCAROOT/组织好党员评选投票通知.doc", value);
			System.out.println(is);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static void timeDecryptFile() throws JDOMException, IOException, InitException, AppNotfoundException, HashException, RsaSignException, Base64Exception, GetCertInfoException, RsaVerifySignException, EncryptDataException, DecryptDataException
	{
		SecurityEngineDeal sed2 = SecurityEngineDeal.getInstance("SecXV3Default");
		   // The key goes to decryptFile as a string, exactly as written here.
		   String key = "NjM5NzU3Mzc4MTI1NTYyNDgxMTE1OTky";
		   String path1 = "C:/111/testfile/1M.rar"; 
		   String path2 = "C:/111/testfile/10M.rar";
		   String path3 = "C:/111/testfile/100M.rar";
		   String path4 = "C:/111/testfile/500M.rar";
		   String path5 = "C:/111/testfile/1G.rar";
		   String patho1 = "C:/111/testfile/1M";
		   String patho2 = "C:/111/testfile/10M"; 
		   String patho3 = "C:/111/testfile/100M";
		   String patho4 = "C:/111/testfile/500M";
		   String patho5 = "C:/111/testfile/1G";
		   String pathr1 = "C:/111/testfile/1M_r.rar";
		   String pathr2 = "C:/111/testfile/10M_r.rar";
		   String pathr3 = "C:/111/testfile/100M_r.rar";
		   String pathr4 = "C:/111/testfile/500M_r.rar";
		   String pathr5 = "C:/111/testfile/1G_r.rar";
		   System.out.println("开始解密。。。。。。");
		   // Only the decryptFile call lies between the two timestamps, so the printed difference
		   // is the decryption time in milliseconds.
		   long starTime=System.currentTimeMillis();
		   // Decrypts the file at patho5 into pathr5 and reports success as a boolean.
		   boolean isSuccess = sed2.decryptFile(key, patho5, pathr5);
		   long endtime=System.currentTimeMillis();
		   System.out.println(isSuccess);
		   System.out.println("解密结束。。。。。。");
		   System.out.println("时间 == " + (endtime - starTime));
	}
	public static void timeVerifySignedFile() throws JDOMException, IOException, InitException, AppNotfoundException, HashException, RsaSignException, Base64Exception, GetCertInfoException, RsaVerifySignException
	{
		SecurityEngineDeal sed2 = SecurityEngineDeal.getInstance("SecXV3Default");
		String path1 = "C:/111/testfile/1M.rar";
		   String path2 = "C:/111/testfile/10M.rar";
		   String path3 = "C:/111/testfile/100M.rar";
		   String path4 = "C:/111/testfile/500M.rar";
		   String path5 = "C:/111/testfile/1G.rar";
		   System.out.println("开始验证签名。。。。。。");
		   long starTime=System.currentTimeMillis();
		   // A fixed signature string is checked against the file at path5 using the server
		   // certificate.
		   String signValueTest ="lkXopurs15hJNT16Ty49Z4TeSfOo9KjUOZdadzF48XYPxtIqPnV58ua7/rstkGROW3qXzr7fDDwYzqyRPVJtPutEgBnQtjYW6KhK8GdYDPPpFb+JU4NR+T47eKaV76dKTMg0CVWEyTqN1dBtVFM5A/Go6J5y4BKAr4HnmBCC2P8=";
		   boolean isSuccess = sed2.verifySignedFile(sed2.getServerCertificate(), path5, signValueTest);
		   System.out.println("验证签名结束。。。。。。");
		   System.out.println(isSuccess);
		   // The end time is read after the two prints, so they fall inside the measured interval.
		   long endtime=System.currentTimeMillis();
		   System.out.println("时间 == " + (endtime - starTime));
	}
}
