/*
 * Background poller for BJCA_ServerConfig.xml in the config directory. Every 2 seconds it compares
 * the file's modification time with the last one seen. On a change it reloads XmlConfig first,
 * then calls initAppValue on each engine in SuperEngine.listApp, so the engines read the new
 * settings.
 */
package cn.org.bjca.utils;

import bjca.org.multi.util.LoggerUtil;

import cn.org.bjca.config.XmlConfig;
import cn.org.bjca.security.SuperEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

public class XmlThread extends Thread {
    /**
     *时间标志
     */
    private static long beforeTime = 0;

    public XmlThread() {
    }

    /**
     * 监控配置文件，修改后重新加载
     */
    public void run() {
        LoggerUtil.systemlog("all","xml Thread start!");
        String path = GetPathUtil.getConfigPath();
        while (true) {
            long thisTime = 0;
            try {
                File file = new File(path + "/BJCA_ServerConfig.xml");
                thisTime = file.lastModified();
                if (thisTime != beforeTime) {
                    LoggerUtil.systemlog("all","Xml file be modified ,start reload!");
                    // The config must load before the engine loop below, or engines would re-init
                    // from the old settings.
                    XmlConfig.loadConfig();
                    Hashtable secTable = SuperEngine.listApp;
                    Collection sedCol = new ArrayList(secTable.values());
                    Iterator iterSed = sedCol.iterator();
                    while (iterSed.hasNext()) {
                        SuperEngine sedObject = (SuperEngine) iterSed.next();
                        sedObject.initAppValue();
                    }
                    beforeTime = thisTime;
                }
                Thread.sleep(2000);

            } catch (Exception e) {
                // Recording the time on failure means a bad file is not reloaded again until it is
                // modified.
                beforeTime = thisTime;
                LoggerUtil.errorlog("all","Exception in xml thread !", e);
                LoggerUtil.systemlog("all","Exception in xml thread !");
                e.printStackTrace();
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e1) {
                    LoggerUtil.errorlog("all","InterruptedException in xml thread sleep !", e);
                    LoggerUtil.systemlog("all","InterruptedException in xml thread sleep !");
                }
            }
        }
    }

    public static void main(String[] str) {
        // Must run before start, because run reads getConfigPath only once, when it begins.
        GetPathUtil.setConfigPath();
        XmlThread xmlThread = new XmlThread();
        xmlThread.start();
    }
}
