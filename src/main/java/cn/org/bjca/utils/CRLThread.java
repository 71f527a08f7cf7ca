/*
 * Change detection compares one summed timestamp with the static beforeTime, which starts at zero,
 * so the first pass reloads whenever a .crl file exists. Reloading fills SuperEngine.listCrl
 * before any engine's verifyCRL runs, so engines see the new lists. A failure anywhere in a cycle
 * is logged and followed by the same two-second pause.
 */
package cn.org.bjca.utils;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.security.SuperEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Polls the Trust/crl directory every two seconds and, when the files change, loads each
 * <caName>.crl into SuperEngine.listCrl and has every registered engine verify the CRLs.
 */
public class CRLThread extends Thread {

    /**
     * 上次检查时crl文件修改时间之和
     */
    private static long beforeTime;

    public void run() {

        LoggerUtil.systemlog("all","crl thread start !");
        String path = GetPathUtil.getConfigPath();
        while (true) {
            long time = 0l;
            try {

                File allFile = new File(path + "/Trust/crl");
                // list() returns null when the directory is missing or unreadable; len then stays
                // 0 and the cycle sums nothing.
                String[] strList = allFile.list();
                int len = 0;
                if (strList != null) {
                    len = strList.length;
                }
                for (int i = 0; i < len; i++) {
                    String file = strList[i];
                    // Only <caName>.crl files are watched.
                    if (!file.endsWith(".crl"))
                        continue;
                    File singleFile = new File(path + "/Trust/crl/" + file);
                    // The change test uses the sum of modification times, as in P7Thread.
                    time += singleFile.lastModified();
                }
                // With no files the sum is 0, which matches the initial beforeTime, so an empty or
                // missing directory does not trigger a reload.
                if (time != beforeTime) {
                    LoggerUtil.systemlog("all","CRL file be modified ! start reload !");
                    CertificateFactory oCf = CertificateFactory.getInstance("X.509");
                    for (int i = 0; i < len; i++) {
                        String file = strList[i];
                        if (!file.endsWith(".crl"))
                            continue;
                        // The key is the file name minus its suffix, e.g. rootca.crl is stored
                        // under rootca, the name CertificateUtil.BJC_VerifyUsrCertificate looks up
                        // through caNames.
                        String caName = file.substring(0, file.length() - ".crl".length());
                        InputStream in = new FileInputStream(path + "/Trust/crl/" + file);
                        try {
                            // put replaces any earlier CRL stored under the same CA name.
                            SuperEngine.listCrl.put(caName, (X509CRL) oCf.generateCRL(in));
                        } finally {
                            in.close();
                        }
                    }
                    Hashtable secTable = SuperEngine.listApp;
                    // Copying the values first gives the loop a fixed list while other threads
                    // change listApp.
                    Collection sedCol = new ArrayList(secTable.values());
                    Iterator iterSed = sedCol.iterator();
                    while (iterSed.hasNext()) {
                        SuperEngine sedObject = (SuperEngine) iterSed.next();
                        sedObject.verifyCRL();
                    }
                    // beforeTime is updated only after all files and engines have been handled; a
                    // failure goes through the catch, which also records the time.
                    beforeTime = time;
                }

                Thread.sleep(2000);
            } catch (Exception e) {
                // Recording the time even on failure stops the same file from being reparsed every
                // two seconds; it is retried only after some .crl file changes again.
                beforeTime = time;
                LoggerUtil.errorlog("all","Exception in crl thread !", e);
                LoggerUtil.systemlog("all","Exception in crl thread !");
                e.printStackTrace();
                try {
                    // The same pause as the normal path keeps a repeating error from spinning the
                    // loop.
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    LoggerUtil.errorlog("all","InterruptedException in crl thread sleep !", e);
                    LoggerUtil.systemlog("all","InterruptedException in crl thread sleep !");
                }
            }
        }
    }
}
