package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * Install-wide facts for the tools: the install root and the product's name and build number
 * from server/default/conf/product.properties.
 */
public class SDDataManager {

    private static SDDataManager instance = null;
    private static boolean standAlone = false;

    private Properties product = null;

    private SDDataManager() {
    }

    public static synchronized SDDataManager getInstance() {
        if (instance == null) {
            instance = new SDDataManager();
        }
        return instance;
    }

    /**
     * Standalone means a tool started from bin while the server is down, the only mode written.
     */
    public static void setStandAlone(boolean isStandAlone) {
        standAlone = isStandAlone;
    }

    /**
     * The tools are started from <root>/bin, so the root is the parent of the working folder.
     */
    public String getRootDir() {
        return new File(System.getProperty("user.dir")).getAbsoluteFile().getParent();
    }

    public String getBuildNumber() throws Exception {
        return getProductProperties().getProperty("build.number");
    }

    public String getProductName() throws Exception {
        return getProductProperties().getProperty("product.name");
    }

    private synchronized Properties getProductProperties() throws Exception {
        if (product == null) {
            String sep = File.separator;
            InputStream in = new FileInputStream(getRootDir() + sep + "server" + sep + "default" + sep + "conf" + sep + "product.properties");
            try {
                Properties props = new Properties();
                props.load(in);
                product = props;
            } finally {
                in.close();
            }
        }
        return product;
    }
}
