package cn.org.bjca.java.utils;

import cn.org.bjca.exception.Base64Exception;
import cn.org.bjca.exception.DecryptDataException;
import cn.org.bjca.exception.EncryptDataException;
import cn.org.bjca.framework.SuperUtil;
import cn.org.bjca.utils.Base64Util;

import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * symmetric crypto 
 */
public class CryptoUtil extends SuperUtil 
{

        /** 
         * the constructor
         * @param  {String} appName
         */
        public CryptoUtil(String appName)
        {
                super(appName);
        }
        
		/**
		 * DES Encryption in ECB mode, PKCS5 padding
		 * @param ALGID             not used
		 * @param cryptoMode        not used
		 * @param key  			    DES key
		 * @param iv                not used in ECB mode
		 * @param toBeEncryptedBlob data to be encrypted
		 * @return 				    result  A string after BASE64 encoding, or null if encryption failed
		 * @throws Base64Exception       
		 * @throws EncryptDataException     
		 * @see DecryptDataException  
       	 * @see Base64Exception  
		 */
        public String encryptData_des_ecb(long ALGID, long cryptoMode,  
				byte []key, byte []iv, byte[] toBeEncryptedBlob) 
		throws Base64Exception,EncryptDataException
        {
        	Base64Util base64Util = new Base64Util(applicationName);
        	
        	try
			{
				
				//create a DES  secretkeyfactore
				SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
				//use the key to create a deskeyspec
				DESKeySpec keyspec = new DESKeySpec(key);
				//use the deskeyspec to create a SecretKey
				SecretKey deskey = keyfactory.generateSecret(keyspec);
				//Get a specified transductive cryption provider who can give the DES/ECB/PKCS#5 crypt mode
				Cipher cpher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				
				//init cpher
				cpher.init(Cipher.ENCRYPT_MODE, deskey);
				//finish the cryption 
				byte[] data = cpher.doFinal(toBeEncryptedBlob);
				//change the data to string Base64 encode
				String outData = base64Util.BJS_EncodeBase64(data);
				return outData;
				
			}catch (Exception e)
			{
				// Every failure in the try, including the Base64 encoding, ends here. Callers get
				// null rather than an exception and must check for it.
				errorlog("Exception in symmetric encryption ,des_ecb",e);	
				debuglog("Exception in symmetric encryption ,des_ecb");	
				e.printStackTrace();
				return null;
			}
        }
        /** 
         * DES Decrytion in ECB mode decrypt a data set, PKCS5 padding
         * @param ALGID            not used
         * @param cryptoMode       not used
         * @param key              DES key
         * @param iv               not used in ECB mode
         * @param beDecryptedBlob  data to be decrypted after Base64 encoding   
         * @return                 outdata a byte[] after decrypted, or null if decryption failed
         * @throws Base64Exception         if can't base64 decode as need
         * @throws DecryptDataException    
         * @see Base64Exception
         * @see DecryptDataException
         */
        
        public byte[] decryptData_des_ecb(long ALGID, long cryptoMode, byte[] key, 
						byte []iv,String beDecryptedBlob)
	   	   throws DecryptDataException,Base64Exception
        {
        	Base64Util base64Util=new Base64Util(applicationName);
        	// Decoding runs outside the try, so malformed Base64 reaches the caller as
        	// Base64Exception. Only key, cipher and padding failures below are turned into a null
        	// return.
        	byte[] inDataByte=base64Util.BJS_DecodeBase64(beDecryptedBlob);
        	
        	try
			{
				
				//use the deskey to create a secretkeyfactory
				SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DES");
				// DESKeySpec reads only the first 8 bytes of key. A shorter key throws inside the
				// try, and the method returns null.
				DESKeySpec keyspec = new DESKeySpec(key);
				SecretKey deskey = keyfactory.generateSecret(keyspec);
				Cipher cpher = Cipher.getInstance("DES/ECB/PKCS5Padding");
				//init cpher
				cpher.init(Cipher.DECRYPT_MODE, deskey);
				// The decoded input must be a whole number of 8-byte blocks ending in valid PKCS5
				// padding. A wrong key usually fails here with a padding error, which also yields
				// null.
				byte[] data = cpher.doFinal(inDataByte);
				
				return data;
				
			}catch (Exception e)
			{
				errorlog("Exception in symmetric decryption,des_ecb",e);	
				debuglog("Exception in symmetric decryption,des_ecb");	
				e.printStackTrace();
				return null;
			}
        }
		
		/** 
	     * 3DES Encryption in CBC mode encrypt a data set, PKCS5 padding
	     * @param ALGID            not used
	     * @param key              3DES key
	     * @param iv               init vector, 8 bytes
	     * @param inData           data to be encrypted   
	     * @return                 outdata a byte[] after encrypted, or null if encryption failed
	     * @throws Base64Exception                     
	     * @see Base64Exception
	     */
		public byte[] encryptData_3des_cbc(long ALGID,
				byte [] key, byte [] iv,String inData)
			throws Base64Exception
        {
        	try
			{
				SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
				// DESedeKeySpec reads the first 24 bytes of key. A shorter key throws, and the
				// method returns null.
				DESedeKeySpec keyspec = new DESedeKeySpec(key);
				SecretKey deskey = keyfactory.generateSecret(keyspec);
				Cipher cpher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
				// The iv must be 8 bytes, the DESede block size, or init throws and null is
				// returned. The same iv must be given to decryptData_3des_cbc to recover the text.
				IvParameterSpec ivPara = new IvParameterSpec(iv);
				
				//init cpher
				cpher.init(Cipher.ENCRYPT_MODE, deskey,ivPara);
				// getBytes uses the platform default charset, so the decrypting side must use the
				// same charset to rebuild the string. PKCS5 rounds up to the next multiple of 8:
				// "hello" (5 bytes) becomes 8 bytes of ciphertext.
				byte[] data = cpher.doFinal(inData.getBytes());
				
				// This returns raw ciphertext, not Base64, unlike the other encrypt methods.
				// decryptData_3des_cbc expects Base64, so callers must encode the result first.
				return data;
				
			}
			catch (Exception e)
			{
				errorlog("Exception in symmetric encryption,3des_cbc",e);	
				debuglog("Exception in symmetric encryption,3des_cbc");	
				e.printStackTrace();
				return null;
			}
        	
        	
        }
		/** 
        * 3DES decryption in CBC mode ,PKCS5 padding
        * @param ALGID                       not used
        * @param key                         3DES key, 24 bytes
        * @param iv                          init vector, 8 bytes
        * @param inData a                    string after Base64 encoding       
        * @return                            byte[] format data, or null if decryption failed
        * @throws IOException                
        * @throws Base64Exception            if cant base64 decode as need
        * @see    Base64Exception
      */
     public byte[] decryptData_3des_cbc(long ALGID,
				byte []key, byte []iv,String inData)
				throws IOException,Base64Exception 
     {
        	Base64Util base64Util=new Base64Util(applicationName);
        	// As in the DES decrypt, Base64 errors propagate and are not turned into null.
        	byte[] inDataByte = base64Util.BJS_DecodeBase64(inData);
        	
        	try
			{
				//create a 3des secretkeyfactory
				SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
				DESedeKeySpec keyspec = new DESedeKeySpec(key);
				SecretKey deskey = keyfactory.generateSecret(keyspec);
				Cipher cpher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
				IvParameterSpec ivpara = new IvParameterSpec(iv);
				//init cpher
				cpher.init(Cipher.DECRYPT_MODE, deskey,ivpara);
				byte[] data = cpher.doFinal(inDataByte);
				return data;
			}
			catch (Exception e)
			{
				
				errorlog("Exception symmetric decryption,3des_cbc",e);
				debuglog("Exception symmetric decryption,3des_cbc");
				e.printStackTrace();
				return null;
			}
        }
	   
	   /** 
	     * 3DES encryption in ECB mode, only PKCS5 padding
	     * @param key               3DES key, 24 bytes
	     * @param inData            data to be encrypted in a byte[]   
	     * @return                  after encryption and convertion use base64 to encode,and return a string, or null if encryption failed
	     * @throws Base64Exception                      
	     * @see Base64Exception
	    */
	   public String encryptData_3des_ecb(
			   byte [] key,byte []inData)
			   throws Base64Exception
       {
       	   Base64Util base64Util=new Base64Util(applicationName);
       	   
       	   try
			{
				SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
				DESedeKeySpec keyspec = new DESedeKeySpec(key);
				SecretKey deskey = keyfactory.generateSecret(keyspec);
				Cipher cpher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
				//init cpher
				cpher.init(Cipher.ENCRYPT_MODE, deskey);
				// Padding always adds at least one byte, so a 16-byte input gives 24 bytes and an
				// empty input gives 8.
				byte[] data = cpher.doFinal(inData);
				
				String outData = base64Util.BJS_EncodeBase64(data);
				
				return outData;
				
				
			}catch (Exception e)
			{
				errorlog("Exception in symmetric encryption,3des_ecb",e);	
				debuglog("Exception in symmetric encryption,3des_ecb");	
				e.printStackTrace();
				return null;
			}
       }
  
      
      /** 
       * 3DES decryption in ECB mode, only PKCS5 padding
       * @param key                   3DES key, 24 bytes
       * @param inData                data to be decrypted,it is a string after base64
       * @return                      return a byte[] format data, or null if decryption failed
       * @throws IOException          
       * @throws Base64Exception      if can't base64 decode as need
       * @see   Base64Exception
      */
      public byte[] decryptData_3des_ecb(byte []key, String inData)
     throws IOException,Base64Exception
     {
     
     	Base64Util base64Util=new Base64Util(applicationName);
     	// Base64 errors propagate. Key and cipher errors below return null.
     	byte[] inDataByte=base64Util.BJS_DecodeBase64(inData);
     	
     	try
			{
				SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
				DESedeKeySpec keyspec = new DESedeKeySpec(key);
				SecretKey deskey = keyfactory.generateSecret(keyspec);
				Cipher cpher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
				//init cpher
				cpher.init(Cipher.DECRYPT_MODE, deskey);
				byte[] data = cpher.doFinal(inDataByte);
				
				return data;
				
			}catch (Exception e)
			{
				errorlog("Exception in symmetric decryption,3des_ecb",e);	
				debuglog("Exception in symmetric decryption,3des_ecb");	
				e.printStackTrace();
				return null;
			}
     }
      public static void main(String []arg)
      {
        String version = System.getProperty("java.version");
        System.out.println("java版本 == " + version);
    	
         try
         {
         
         CryptoUtil cryU = new CryptoUtil("");
    	 NumberUtil numU = new NumberUtil("");
    	 // 24 bytes is the length DESedeKeySpec reads for a 3DES key.
    	 byte[] bytekey = numU.BJK_GenRandomBytes(24);
         //生成3DES加密密钥，存在bytekey中
         
         Base64Util base64 = new Base64Util("");
         
         //现在进行cbc加密
         //现拼一个iv
         byte[] iv = new byte[8];
         for(int i = 0; i < 8; i++)
         {
    	    // This gives the IV {2, 3, 4, 5, 6, 7, 8, 9}, and the same array is reused for
    	    // decryption.
    	    iv[i] = (byte)(i + 2);
     	    
         }
     	 //加密，3des，cbc，pkcs5padding
     	 byte[] enData = cryU.encryptData_3des_cbc(1, bytekey, iv, "hello");
     	 // The encrypt method returns raw bytes while the decrypt method takes Base64, so the
     	 // ciphertext is encoded in between.
     	 String enDataStr = base64.BJS_EncodeBase64(enData);
     	 
     	 //解密，3des，cbc，pkcs5padding
     	 byte[] outData = cryU.decryptData_3des_cbc(1, bytekey, iv, enDataStr);
     	 // The default charset here matches the getBytes call in encryptData_3des_cbc when both
     	 // run on the same JVM.
     	 String outDataStr = new String(outData);
     	 System.out.println(outDataStr);
         
         }
         catch(Exception e)
         {
             e.printStackTrace();
         }
         
      }
}
