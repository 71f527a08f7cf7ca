/*
 * Round-trips the text hello through Triple DES. A generated key and a random IV encrypt it in CBC
 * mode with PKCS5 padding. The same cipher object is then reinitialised to decrypt, and the
 * recovered text is printed.
 */
package test;

import cn.org.bjca.java.utils.NumberUtil;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class test_2
{
  public static void main(String[] args)
  {
    
      try
      {
        KeyGenerator kg = KeyGenerator
                .getInstance("DESede");
    
            SecretKey key = kg.generateKey();
            // A DESede key encodes as 24 bytes, which is what gets printed.
            System.out.println(key.getEncoded().length);
            // The IV is 8 bytes because CBC needs one block and the DES block size is 8.
            byte[] iv = new byte[8];
            SecureRandom ivRandom = new SecureRandom();
            ivRandom.nextBytes(iv);
  
            NumberUtil numU = new NumberUtil("");
          
             // These random bytes only exercise DESedeKeySpec and the key factory; the generated
             // secret is thrown away and key does the encryption.
             byte[] bytekey = numU.BJK_GenRandomBytes(24);
            
             SecretKeyFactory keyfactory = SecretKeyFactory.getInstance("DESede");
          
             DESedeKeySpec keyspec = new DESedeKeySpec(bytekey);
          
             keyfactory.generateSecret(keyspec);
             
             Cipher cpher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
          
             IvParameterSpec ivPara = new IvParameterSpec(iv);
          
             cpher.init(Cipher.ENCRYPT_MODE, key, ivPara);
      
             // The 5 bytes of hello are padded to one 8-byte block, so data holds 8 bytes.
             byte[] data = cpher.doFinal("hello".getBytes());
      
             // Decryption must reuse the same key and IV; init also resets the cipher before the
             // next doFinal.
             cpher.init(Cipher.DECRYPT_MODE, key, ivPara);
          
             byte[] deData = cpher.doFinal(data);
      
             System.out.println("对成解密结果 == " + new String(deData));
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }

}
