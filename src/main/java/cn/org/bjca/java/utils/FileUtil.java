package cn.org.bjca.java.utils;

import cn.org.bjca.exception.DecryptDataException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.utils.Base64Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

public class FileUtil extends SuperUtil
{		
		/** 
         * the constructor
         * @param  {String} appName
         */
        public FileUtil(String appName)
        {
                super(appName);
        }
        /**
         * symmetric file encryption, 3DES in ECB mode with PKCS5 padding
	     * @param  srcfile file name
	     * @param  destfile encrypted file name
	     * @param  key  a 3des key
         * @param  EncAlg   not used
         * @param  mode     not used
         * @return true if encrypted successfully, false otherwise
         */
        public boolean BJS_SymmEncFile(String srcfile, String destfile,
                                               byte []key, long EncAlg, long mode)
        {
                try
				{
					// The key is built before any file is opened, so a key shorter than 24 bytes
					// returns false without creating or truncating destfile.
					SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
					DESedeKeySpec keyspec = new DESedeKeySpec(key);
					SecretKey deskey = keyfactory.generateSecret(keyspec);
	
					InputStream in = new FileInputStream(srcfile);
					// FileOutputStream creates destfile or truncates an existing one.
					OutputStream out = new FileOutputStream(destfile);
					BufferedInputStream bufIn = new BufferedInputStream(in, 128*1024);
					BufferedOutputStream bufOut = new BufferedOutputStream(out, 128*1024);
	
					Cipher cipher=Cipher.getInstance("DESede/ECB/PKCS5Padding");
					cipher.init(Cipher.ENCRYPT_MODE, deskey);
					
					doEncryptAndDecrypt(bufIn, bufOut, cipher);
					
					bufIn.close();
					// Closing bufOut flushes its buffer into out. The later in.close and out.close
					// act on streams their wrappers have already closed.
					bufOut.close();
					in.close();
					out.close();
					
					return true;				
				}
				catch(Exception e)
				{
				        errorlog("Exception in using symmetric encryption to encrypt files!",e);
				        debuglog("Exception in using symmetric encryption to encrypt files!");
					return false;
				}		
     }
        
       /** try to decrypt data, 3DES in ECB mode with PKCS5 padding
         * 
	     * @param srcfile file name which will go to decrypted
	     * @param destfile file name which will hold the decrypt data
	     * @param key      3des key used to decrypt
         * @param EncAlg   not used
         * @param mode     not used
         * @return true,if  decrypt successfully, false otherwise.
         * @exception DecryptDataException    
        */
        public boolean BJS_SymmDecFile(String srcfile,String destfile,
                        byte []key, long EncAlg, long mode)
        throws DecryptDataException
        {
              
        	  try
				{
					byte[] iv=new byte[8];
					
					SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
					DESedeKeySpec keyspec = new DESedeKeySpec(key);
					
					SecretKey deskey = keyfactory.generateSecret(keyspec);
					Cipher cpher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
					
					
					// The cipher is set up before the files are opened, so key errors leave
					// destfile untouched. A wrong key or damaged input usually fails in doFinal
					// after earlier chunks were written, so destfile may hold partial output when
					// false is returned.
					cpher.init(Cipher.DECRYPT_MODE, deskey);
					
					InputStream in = new FileInputStream(srcfile);
					OutputStream out = new FileOutputStream(destfile);
					BufferedInputStream bufIn = new BufferedInputStream(in, 128*1024);
					BufferedOutputStream bufOut = new BufferedOutputStream(out, 128*1024);
					
					doEncryptAndDecrypt(bufIn, bufOut, cpher);
					
					bufIn.close();
					bufOut.close();
					in.close();
					out.close();
					
					return true;
					
					
				}catch (Exception e)
				{
				        errorlog("Exception in using symmetric decryption to decrypt files!",e);
				        debuglog("Exception in Using symmetric decryption to decrypt files!");
					return false;
				}
        		
        }
        
        /**
         * to get data from a stream and write the data to another stream after crypto
         * using a buffer which length is 8*1024 bytes
         * @param in    input stream to read plain text or ciphertext
         * @param out   outputstream to write ciphertext or plain text
         * @param cipher a cipher object used to crypt data
         * @throws IOException    stream can't be read or can't be written
         * @throws IllegalBlockSizeException
         * @throws BadPaddingException
         * @throws ShortBufferException
        */
        public static void doEncryptAndDecrypt(java.io.InputStream in,
                                       java.io.OutputStream out,
                                       javax.crypto.Cipher cipher)
        throws java.io.IOException, javax.crypto.IllegalBlockSizeException,
                javax.crypto.BadPaddingException,javax.crypto.ShortBufferException
        {
              // When encrypting with padding, getOutputSize(8192) can exceed 8192, e.g. 8200.
              // Sizing outBytes from the cipher keeps every update output within the array.
              int blockSize = 8*1024; 
              int outputSize = cipher.getOutputSize(blockSize);

            byte[] inBytes = new byte[blockSize];
            byte[] outBytes = new byte[outputSize];
            int inLength = 0;
            boolean more = true;
            
            while (more) 
            {

              // read returns -1 at end of stream. The first read shorter than 8192 bytes ends the
              // loop, and its bytes are handed to doFinal rather than update.
              inLength = in.read(inBytes);
    
              if (inLength == blockSize) 
              {
                int outLength = cipher.update(inBytes, 0, blockSize, outBytes);
                out.write(outBytes, 0, outLength);
              }
              else
                 more = false;
              
         }
         // Example: a 20000-byte file gives two full updates, then 3616 bytes to doFinal, for
         // 20008 bytes out. A file of exactly 16384 bytes ends with read returning -1, so
         // doFinal() alone emits one full pad block, giving 16392 bytes.
         if (inLength > 0)
         {
        	 outBytes = cipher.doFinal(inBytes, 0, inLength);
         }
         else
         {
        	 outBytes = cipher.doFinal();
         }
      
         // outBytes now holds only the doFinal result, which is written in full.
         out.write(outBytes);

        }     
        

          /**
	     * read files
	     * @param  file_path which is readed
	     * @return a byte[] includes all the bytes readed from a file, or null if the file is empty or can't be read
	     */
	    public byte[] readFile(String file_path)
	    {
	    	BufferedInputStream bins = null;
			byte[] bfile = null;
			
				try
				{
					//读写操作文件
					bins = new BufferedInputStream(new FileInputStream(file_path),1024);
					//setting the temp store data array
					//分配数组
					if(bins.available() > 0)
					{
						// For a file stream, available() gives the remaining byte count. An empty
						// file skips this and leaves bfile null, and the whole file is taken in a
						// single read call.
						bfile = new byte[bins.available()];
						bins.read(bfile);
					}
					bins.close();				
				} catch (IOException e)
				{
				        errorlog("IOException in reading files !",e);
				        debuglog("IOException in reading files !");
					bfile = null;
					e.printStackTrace();
				}
				finally
				{
					
					try
					{
						if (bins != null)
						{
							bins.close();
						}
					} 
					catch (IOException e)
					{
					        errorlog("IOException in closing read file IO stream,error",e);
					        debuglog("IOException in closing read file IO stream,error");
						e.printStackTrace();
						// A failure while closing returns null even if the bytes were already
						// read.
						return null;
					}
				}
			
			return bfile;
	    }
	    /**
	     * write some data to a file
	     * @param bContent  the data will be write to a file
	     * @param filePath  a path represent which file the data will be write out
	    */
	    public void writeFile(byte[] bContent, String filePath)
		 {
	    	 BufferedOutputStream bouts = null;
	    		try
	    		{
	    			//写的操作需要创建新文件
					bouts = new BufferedOutputStream(new FileOutputStream(filePath),1024);
					// Errors here and on close are logged, not thrown, so the caller cannot tell
					// whether the write succeeded.
					bouts.write(bContent);
					bouts.close();
					
				} catch (IOException e)
				{
				        errorlog("IOException in writing files",e);
				        debuglog("IOException in writing files");
					e.printStackTrace();
				}
				finally
				{
					try
					{
						if (bouts != null)
						{
							bouts.close();
						}
					} catch (IOException e)
					{
					        errorlog("IOException in closing writing file IO stream",e);
					        debuglog("IOException in closing writing file IO stream");
						e.printStackTrace();
					}
				}
		 }

		 public static void main(String []arg)
	    {
	        try
	        {
			
	         FileUtil fileU = new FileUtil("");
	         Base64Util base64Util = new Base64Util("");
	         String keyStr = "NzczMTQ2MTIyNzc3MjA4MzQ0MjI5NDY5";
	         // The decoded key must be at least 24 bytes for BJS_SymmEncFile to accept it.
	         byte[] key = base64Util.BJS_DecodeBase64(keyStr);
	         System.out.println(keyStr);
	         System.out.println("加密开始。。。。。。。");
	         fileU.BJS_SymmEncFile("f:/movie/007-大破量子危机.avi", "c:/111/1234", key, 0, 0);
	         System.out.println("加密结束。。。。。。。");
	                                        
	         Date date = new Date();
	                                        
	         System.out.println(date.getMinutes());
	         }
	         catch(Exception e)
	         {
	                e.printStackTrace();
	         }
    }
}
