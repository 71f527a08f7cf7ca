/*
 * Checks at class load whether this machine may run the code. A hash of JVM and OS system
 * properties is compared with a value stored in a certificate extension of the file at
 * GetPathUtil.getLicencePath(), and that certificate's signature is checked against the embedded
 * Base64 root. The three static steps run once, in order, and fill the static fields that the
 * getters return. Each step catches and logs its own failure, so a failed step leaves its field at
 * its initial value and the later steps still run. getLicence reports only the hash match;
 * remainDate is read separately through getRemainDate.
 */
package cn.org.bjca.utils;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.framework.SuperUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 授权文件类
 */
public class LicenceUtil extends SuperUtil {
    /**
     * 构造方法
     */
    public LicenceUtil(String appName) {
        super(appName);
    }
    /**
     * These initializers sit above the static block on purpose: Java runs static initializers in
     * textual order, so moving the block above them would reset the computed values to null or 0.
     */
    private static String info = null;
    private static String licenceInfo = null;
    /**
     * Stays 0 if setValidate fails before assigning it; -1 marks a licence certificate whose
     * signature fails against the root key.
     */
    private static int remainDate = 0;
    /**
     * 校验授权文件签发者所用的CA证书
     */
    private static final String root = "MIIEiDCCA3CgAwIBAgIKEAAAAAAAAAIAAjANBgkqhkiG9w0BAQUFADBaMQswCQYDVQQGEwJDTjENMAsGA1UECgwEQkpDQTEdMBsGA1UECwwUUHVibGljIFRydXN0IFJvb3QgQ0ExHTAbBgNVBAMMFFB1YmxpYyBUcnVzdCBSb290IENBMB4XDTA1MDEwMTA4MDAwMFoXDTI0MTIzMTA4MDAwMFowUjELMAkGA1UEBhMCQ04xDTALBgNVBAoMBEJKQ0ExGDAWBgNVBAsMD1B1YmxpYyBUcnVzdCBDQTEaMBgGA1UEAwwRUHVibGljIFRydXN0IENBLTEwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC8HFQIaqUVTNX9mSB7Ymn7bKz6pjckK/N4iLaC2wDvL/OcAAnctU8BZ6Ootv2TiS7mtdIT636eN23kvGy4mWrL3a2kCS+NQwk6Xh7gW1VB9lvNDu1KpjxZ7KKncpfyHgedxSWQAQQewixNVgLNU3S60waxFQ4ppjixYJXhSacqxvDVeR79vYX/FxAi0pWJ+tmbvBpDsr4A4k89LdeE8AafErGL8GM/Kji+rSTVoMSrG04JrzXXDxEYPeAEemcOn4WqwfDFkg/wcIvLmdUbackBRmfR5Sbge5yKUEt/JBOfv5BmHu34zFrU8BUXMz1uQcfc37VyIYEMQGGl1R5obOTnAgMBAAGjggFWMIIBUjAfBgNVHSMEGDAWgBRgV2OcMBtwogEDmdLaNvRpCMA8pTAdBgNVHQ4EFgQUrDvsrwyjUA7vr6+0T2w729FX0okwDAYDVR0PBAUDAwcGADA/BgNVHSAEODA2MDQGADAwMC4GCCsGAQUFBwIBFiJodHRwOi8vd3d3LmJqY2Eub2cuY24vY3BzL2Nwcy5odG1sMA8GA1UdEwQIMAYBAf8CAQIwga8GA1UdHwSBpzCBpDBzoHGgb6RtMGsxCzAJBgNVBAYTAkNOMQ0wCwYDVQQKDARCSkNBMR0wGwYDVQQLDBRQdWJsaWMgVHJ1c3QgUm9vdCBDQTEdMBsGA1UEAwwUUHVibGljIFRydXN0IFJvb3QgQ0ExDzANBgNVBAMTBnB0cm9vdDAtoCugKYYnaHR0cDovL2xkYXAuYmpjYS5vcmcuY24vYXJsL3B0cm9vdC5jcmwgMA0GCSqGSIb3DQEBBQUAA4IBAQBzt6iN086M2tHqf86Iz9moALhCWgtY3LD0INjedUahaOXwl0lg2Q4iKes7D+UDee9A/DFM1AmVH2WVkZYlouG8zkILtSpBJVTQVVWct3gtGMw0pqUrBE+cNrMXT3GdHlwF64FjyDG8xgSwzLxzkMnv+EMpHqGxGvik2kx/47Sb6KTTSwC4O0vqhesJwQpfHh4eqkl8/caTzae8N3uEPiI++PEGu8iskmU//2LIuxvRITdi0yaYZ3xIe1gYYW38XsiupjCePf8MGX6Ltow5oAPe9xhisujFWWdk5pUkpyQCSQFlYjIE0ZZEkwTc6KEXY5C0rMAORiY0bt5ZoZAgjT9k";

    static {
        // Runs once, when the class first loads, for example when main or any getter is first
        // called. The order matters only for logging, since each step reads the file or properties
        // on its own.
        LicenceUtil.generateNativeInfo();
        LicenceUtil.setLicenceInfo();
        LicenceUtil.setValidate();
    }

    private static void generateNativeInfo() {
        try {
            HashUtil hashU = new HashUtil("all");
            String version = System.getProperty("java.version");
            String home = System.getProperty("java.home");
            String specialVersion = System.getProperty("java.vm.specification.version");
            String specialVendor = System.getProperty("java.vm.specification.vendor");
            String specialName = System.getProperty("java.vm.specification.name");
            String classVersion = System.getProperty("java.class.version");
            String osName = System.getProperty("os.name");
            String osArch = System.getProperty("os.arch");
            String osVersion = System.getProperty("os.version");
            // The values are joined with no separator, and a missing property adds the text
            // "null". Any change to JDK version, install path or OS version therefore changes the
            // hash and breaks the match with the licence.
            String nativeInfomation = version + home + specialVersion + specialVendor + specialName + classVersion + osName + osArch + osVersion;
            // getBytes uses the platform default charset, and the result is upper-cased so that it
            // compares with the upper-cased extension value in getLicence.
            info = hashU.BJS_Hash(1L, nativeInfomation.getBytes()).toUpperCase();
        } catch (Exception e) {
            LoggerUtil.errorlog("all", "Exception in getting native infomation !", e);
            LoggerUtil.systemlog("all", "Exception in getting native infomation !");
        }
    }

    private static void setLicenceInfo() {
        try {
            FileUtil fileU = new FileUtil("all");
            CertificateUtil certU = new CertificateUtil("all");
            String licencePath = GetPathUtil.getLicencePath();
            byte[] licenceCert = fileU.readFile(licencePath);
            // Reads the extension with this OID from the licence certificate. If the read or the
            // extraction throws, licenceInfo stays null, and getLicence then reports a mismatch
            // instead of throwing.
            licenceInfo = certU.BJC_GetExtCertInfo(licenceCert, "2.16.156.1.101.1.14").toUpperCase();
        } catch (Exception e) {
            LoggerUtil.errorlog("all", "Exception in getting licence infomation !", e);
            LoggerUtil.systemlog("all", "Exception in getting licence infomation !");
        }
    }

    private static void setValidate() {
        try {
            FileUtil fileU = new FileUtil("all");
            Base64Util base64U = new Base64Util("all");
            CertificateUtil certU = new CertificateUtil("all");
            String licencePath = GetPathUtil.getLicencePath();
            // The file is read again here rather than shared with setLicenceInfo, so each static
            // step stands alone.
            byte[] licenceCert = fileU.readFile(licencePath);
            CertificateFactory oCf = CertificateFactory.getInstance("X.509");
            InputStream ois = new ByteArrayInputStream(licenceCert);
            X509Certificate oCert = (X509Certificate) oCf.generateCertificate(ois);
            byte[] rootByte = base64U.BJS_DecodeBase64(root);
            InputStream rootInS = new ByteArrayInputStream(rootByte);
            X509Certificate rootCert = (X509Certificate) oCf.generateCertificate(rootInS);
            PublicKey rootPubKey = rootCert.getPublicKey();

            try {
                // Only checks that the root key signed the licence certificate; the root
                // certificate's own validity is not checked here.
                oCert.verify(rootPubKey);
            } catch (Exception e) {
                LoggerUtil.errorlog("all", "licence issuer error!", e);
                LoggerUtil.systemlog("all", "licence issuer error!");
                remainDate = -1;
                return;
            }
            // Stores the negated result of the validity check. The value is only logged and
            // returned by getRemainDate; getLicence never reads it.
            remainDate = -certU.BJC_CheckCertValidity(licenceCert, null);

            LoggerUtil.systemlog("all", "Checking licence validity == " + remainDate);
        } catch (Exception e) {
            LoggerUtil.errorlog("all", "Exception in checking licence validity !", e);
            LoggerUtil.systemlog("all", "Exception in checking licence validity !");
        }
    }

    /**
     * 本地硬件信息
     * 
     * @return String
     */
    public static String getInfo() {
        return info;
    }

    /**
     * 授权文件中的唯一标识
     *
     * @return String
     */
    public static String getLicenceInfo() {
        return licenceInfo;
    }

    /**
     * licence过期时间
     *
     * @return int
     */
    public static int getRemainDate() {
        return remainDate;
    }

    /**
     * 验证授权信息
     *
     * @return boolean
     */
    public static boolean getLicence() {
        // A null info means generateNativeInfo failed. Without this guard the equals call below
        // would throw NullPointerException.
        if(LicenceUtil.getInfo() == null){
            LoggerUtil.errorlog("all", "Get native infomation error!");
            LoggerUtil.systemlog("all", "Get native infomation error!");
            return false;
        }
        // A null licenceInfo makes equals return false, so it falls into the mismatch branch.
        if (LicenceUtil.getInfo().equals(LicenceUtil.getLicenceInfo())) {
            return true;
        } else {
            LoggerUtil.systemlog("all", "Native info == " + LicenceUtil.getInfo());
            LoggerUtil.systemlog("all", "Cert info == " + LicenceUtil.getLicenceInfo());
            LoggerUtil.systemlog("all", "Licence error, infomation not match！");
            return false;
        }
    }

    public static void main(String[] arg) {
        try {
            // Calling getLicence loads the class first, which runs the static checks before the
            // comparison.
            boolean isR = LicenceUtil.getLicence();
            System.out.println(isR);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
