/*
 * Parses two distinguished-name strings holding the same four attributes, one in reverse order
 * with spaces after the commas, and prints whether the resulting X509Name objects compare equal.
 */
package test;

import org.bouncycastle.asn1.x509.X509Name;

public class test11
{
  public static void main(String[] args)
  {
      try
      {
         String dirName1 = "C=CN,O=BJCA,OU=Public Trust CA,CN=Public Trust CA-1";
         String dirName2 = "CN=Public Trust CA-1, OU=Public Trust CA, O=BJCA, C=CN";
         X509Name x1 = new X509Name(dirName1);
         X509Name x2 = new X509Name(dirName2);
         boolean is = x1.equals(x2);
         System.out.println(is);
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }

}
