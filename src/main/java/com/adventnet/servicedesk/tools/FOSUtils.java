package com.adventnet.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Failover of two server nodes behind one shared address. Its settings are in
 * server/default/conf/fos.properties, which is absent where there is no failover:
 * fos.shared.address is the address both nodes answer on, fos.peer.node the other node.
 */
public class FOSUtils {

    private static FOSUtils instance = null;

    private Properties fosProps = null;

    private FOSUtils() throws Exception {
        String sep = File.separator;
        File fosFile = new File(SDDataManager.getInstance().getRootDir() + sep + "server" + sep + "default" + sep + "conf" + sep + "fos.properties");
        if (fosFile.isFile()) {
            InputStream in = new FileInputStream(fosFile);
            try {
                fosProps = new Properties();
                fosProps.load(in);
            } finally {
                in.close();
            }
        }
    }

    public static synchronized FOSUtils getInstance() throws Exception {
        if (instance == null) {
            instance = new FOSUtils();
        }
        return instance;
    }

    /**
     * With failover on, the server is reached at the shared address instead of localhost.
     */
    public String getCommonServerAccessURL(String url) {
        if (fosProps == null) {
            return url;
        }
        return url.replace("localhost", fosProps.getProperty("fos.shared.address").trim());
    }

    /**
     * The restore went into this node's database only; the peer takes it over when restarted
     * after this node is up.
     */
    public void fosPostRestoreTask() {
        if (fosProps == null) {
            return;
        }
        System.out.println("*********************************************************************************");
        System.out.println("Failover: start this server first, then restart the peer node " + fosProps.getProperty("fos.peer.node").trim());
        System.out.println("so that it takes the restored data.");
        System.out.println("*********************************************************************************");
    }
}
