/*
 * main prints a time-plus-counter string, and printTokens shows how StringTokenizer splits on runs
 * of '#'.
 */
package test;

import java.security.Security;
import java.util.Date;
import java.util.StringTokenizer;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class test2
{
	static long index=0;
  public static void main(String[] args)
  {
      try
      {
   	// Post-increment puts the old counter value in the string, so the first run prints the millis
   	// followed by _0.
   	String ss = new Date().getTime() + "_" + index++;
   	System.out.println(ss);
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }
  
  public static void printTokens()
  {
	  Security.addProvider(new BouncyCastleProvider());
      String testStr = "12###34###56###789#";
      // The delimiter argument is a set of characters, so seven '#' act like one and runs
      // collapse: the input yields 12, 34, 56 and 789.
      StringTokenizer p7allOneSt = new StringTokenizer(testStr, "#######");
		while (p7allOneSt.hasMoreElements()) {
			String realp7 = p7allOneSt.nextElement().toString();
			System.out.println(realp7);
		}
  }
}
