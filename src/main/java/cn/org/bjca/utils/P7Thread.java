/*
 * Background poller that reloads trusted certificate bundles. Every 2 seconds it adds up the
 * modification times of the dotless entries in <config>/Trust/p7b. When the sum differs from the
 * one last seen, it calls initP7Cert on every engine registered in SuperEngine.listApp.
 */
package cn.org.bjca.utils;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.security.SuperEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class P7Thread extends Thread {

    /**
     * 上次检查时p7b文件修改时间之和
     */
    private static long beforeTime;

    public void run() {

        LoggerUtil.systemlog("all","p7 thread start !");
        // The config path is read once, so it must be set before the thread starts.
        String path = GetPathUtil.getConfigPath();
        while (true) {
            long time = 0l;
            try {

                File allFile = new File(path + "/Trust/p7b");
                String[] strList = allFile.list();
                int len = 0;
                if (strList != null) {
                    len = strList.length;
                }
                for (int i = 0; i < len; i++) {
                    String file = strList[i];
                    // Names containing a dot are skipped; only dotless entries count toward the
                    // sum.
                    if (file.indexOf(".") != -1)
                        continue;
                    File singleFile = new File(path + "/Trust/p7b/" + file);
                    // lastModified returns 0 for an entry that vanished between listing and this
                    // call, which still changes the sum.
                    time += singleFile.lastModified();
                }
                if (time != beforeTime) {
                    LoggerUtil.systemlog("all","P7 file be modified ! start reload !");
                    Hashtable secTable = SuperEngine.listApp;
                    // Copying into a list iterates over a snapshot of the engines, not the live
                    // Hashtable.
                    Collection sedCol = new ArrayList(secTable.values());
                    Iterator iterSed = sedCol.iterator();
                    while (iterSed.hasNext()) {
                        SuperEngine sedObject = (SuperEngine) iterSed.next();
                        sedObject.initP7Cert();
                    }
                    beforeTime = time;
                }

                Thread.sleep(2000);
            } catch (Exception e) {
                // Recording the sum even on failure stops a failed reload from being retried every
                // 2 seconds; it is retried only when the files change again.
                beforeTime = time;
                LoggerUtil.errorlog("all","Exception in p7 thread !", e);
                LoggerUtil.systemlog("all","Exception in p7 thread !");
                e.printStackTrace();
                // The loop keeps running after an interrupt; only the log shows it.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    LoggerUtil.errorlog("all","InterruptedException in p7 thread sleep !", e);
                    LoggerUtil.systemlog("all","InterruptedException in p7 thread sleep !");
                }
            }
        }
    }
}
