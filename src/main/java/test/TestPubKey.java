/*
 * Adds the Bouncy Castle provider three times. addProvider returns the install position, or -1 if
 * a provider with that name is already installed, so the later two calls print -1. It then
 * compares the provider registered as BC with a new instance.
 */
package test;

import java.security.Provider;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class TestPubKey {
		
	public static void main(String[] args) {
		
		
		int addResult = Security.addProvider(new BouncyCastleProvider());
		System.out.println(addResult);
		
		int addResult2 = Security.addProvider(new BouncyCastleProvider());
		System.out.println(addResult2);
		
		int addResult3 = Security.addProvider(new BouncyCastleProvider());
		System.out.println(addResult3);
		
		Provider outData = Security.getProvider("BC");
		System.out.println(outData);
		
		if(outData.equals(new BouncyCastleProvider()))
		{
			System.out.println("成功");
		}else{
			System.out.println("失败");
		}

	}

}
