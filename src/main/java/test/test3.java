/*
 * Signs the string abc with an engine set up after a root directory is configured, then prints the
 * server certificate and the signature. A separate helper parses XML bytes into a JDOM Document.
 */
package test;

import org.jdom.Document;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import cn.org.bjca.security.SecurityEngineDeal;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class test3
{
  public static void main(String[] args)
  {
      try
      {
    	  SecurityEngineDeal.setRootPath("d:/BJCAROOT");
    	  SecurityEngineDeal sed = SecurityEngineDeal.getInstance("SecXV3Default");
    	  String signData = sed.signData("abc");
    	  System.out.println(sed.getServerCertificate());
    	  System.out.println(signData);
      }
      catch(Exception e)
      {
          e.printStackTrace();
      }
  }
  public static Document getDocumentFromString(byte[] xml) throws JDOMException, IOException
  {
  	ByteArrayInputStream bips = new ByteArrayInputStream(xml);
      // Parsing goes through the named Xerces SAX parser class, which must be on the classpath, or
      // building fails.
      SAXBuilder builder = new SAXBuilder("org.apache.xerces.parsers.SAXParser");
      // do not resolve external entities or DTDs
      builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      // Malformed XML makes build throw JDOMException, and read errors throw IOException; both
      // pass to the caller.
      Document doc = builder.build(bips); 

      return doc;
  }
}
