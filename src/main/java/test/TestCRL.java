/*
 * Reads a CRL file and prints its byte length, then turns a Base64 certificate literal into an
 * X.509 certificate structure and prints its issuer name. Any failure along the way lands in the
 * single catch, which prints the stack trace.
 */
package test;

import cn.org.bjca.utils.Base64Util;
import cn.org.bjca.utils.FileUtil;

import java.io.ByteArrayInputStream;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class TestCRL {
	public static void main(String[] args) {
		try {
			FileUtil fileU = new FileUtil("");
			Base64Util baseU = new Base64Util("");
			
			// Only the length of the CRL bytes is used; the file is not parsed.
			byte[] crlByte = fileU.readFile("C:/zhengshu/PTA01.crl");
			String cert = "MIIFEDCCA/igAwIBAgIKMAAAAAAAAFIDkjANBgkqhkiG9w0BAQUFADBSMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTEYMBYGA1UECwwPUHVibGljIFRydXN0IENBMRowGAYDVQQDDBFQdWJsaWMgVHJ1c3QgQ0EtMTAeFw0wODEwMjgxNjAwMDBaFw0xMDEwMjcxNjAwMDBaMH4xCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARCSkNBMRQwEgYDVQQKDAtQVENBLVBFUlNPTjEYMBYGA1UECgwP6LSo6YeP566h55CG6YOoMRgwFgYDVQQLDA/otKjph4/nrqHnkIbpg6gxFjAUBgNVBAMMDea1i+ivleeUqOaItzEwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAM7g+uZ+0/oQ8Z0Y4BFeqcSe1Hr6c0KphNfBFpRRLdbvoqD5jXZUvv3QNOTML+4o410EY3HteRMaQpELNLWuE63u6DWfT1ugHYisc48vkB11jkCeWRG7gxm3iEZ7aBSKfXQslLP3GgqdhFlr/bFwINo5MSdRm2thK+NyY3JmuSsTAgMBAAGjggI+MIICOjAfBgNVHSMEGDAWgBSsO+yvDKNQDu+vr7RPbDvb0VfSiTAdBgNVHQ4EFgQU2jmj7l5rSw0yVb/vlWAYkK/YBwkwDAYDVR0PBAUDAwc4ADAJBgNVHRMEAjAAMIGxBgNVHR8EgakwgaYwbqBsoGqkaDBmMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTEYMBYGA1UECwwPUHVibGljIFRydXN0IENBMRowGAYDVQQDDBFQdWJsaWMgVHJ1c3QgQ0EtMTESMBAGA1UEAxMJY2EzY3JsMTA2MDSgMqAwhi5odHRwOi8vbGRhcC5iamNhLm9yZy5jbi9jcmwvcHRjYS9jYTNjcmwxMDYuY3JsMGIGCCsGAQUFBwEBBFYwVDAoBggrBgEFBQcwAYYcT0NTUDovL29jc3AuYmpjYS5vcmcuY246OTAxMjAoBggrBgEFBQcwAoYcaHR0cDovL2NybC5iamNhLm9yZy9jYWlzc3VlcjARBglghkgBhvhCAQEEBAMCAP8wGgYFKlYLBwEEEVNGMTEwMTAxMTAxMDExMDEwMBoGBSpWCwcIBBFTRjExMDEwMTEwMTAxMTAxMDAdBghghkgBhvhEAgQRU0YxMTAxMDExMDEwMTEwMTAwGwYIKlaGSAGBMAEEDzAxMTAwMDEwMDAwNjQ1NzBABgNVHSAEOTA3MDUGCSqBHAHFOIEVATAoMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmJqY2Eub3JnLmNuL2NwczANBgkqhkiG9w0BAQUFAAOCAQEAkb8zgmIORlDsuEZzt2O6ghiFSHio7kOHHpLrvhrT8Oi9Qrc+cCcIbl6dhvymQXdwMcv22VZj0DjDkCHG9EI0IydBQpzd9xwYhwmlX01RKfPN0xAJ9qJw5xZhQOzmHzn16OmEZVL542CBlXw+Q/mDgyEK3MHzGFcFg64A290ABV4GAAGAt5e5kghuZyDrox3ZDFhIKq8RAXaSvMRPqloGd/t2NWR/VOwQdYlsY8+d850rqJM32HZjAvdEUq0YI2N6g0NFU95NNvk/bEODhweKstBfN7vsEAswVat3fPLugzT/xsXAeZx+rS+6PKEQ1bmsiDapJywghz8FrP+7UP71OQ==";
			// Base64 text is decoded into the DER bytes that the ASN.1 reader parses below.
			byte[] certByte = baseU.BJS_DecodeBase64(cert);
			System.out.println(crlByte.length);
			// The decoded bytes are wrapped in an in-memory stream so that the ASN.1 reader can
			// parse them.
			ByteArrayInputStream bIn = new ByteArrayInputStream(certByte);
			ASN1InputStream aIn = new ASN1InputStream(bIn);
			// Only the first top-level object is read. The cast holds only if the DER starts with
			// a SEQUENCE, as an X.509 certificate does; otherwise a ClassCastException reaches the
			// catch.
			ASN1Sequence seq = (ASN1Sequence) aIn.readObject();
			X509CertificateStructure x509certStr = new X509CertificateStructure(
					seq);
			
			// The issuer is printed in the string form that its toString produces.
			System.out.println(x509certStr.getIssuer().toString());

		} catch (Exception e) {

			e.printStackTrace();
		}

	}
}
