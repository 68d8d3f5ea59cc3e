/*
 * Stand-in for the server framework's ConfUtils: copies files, and starts or stops the database
 * with the install's bin/startDB and bin/stopDB scripts (.bat on Windows, .sh elsewhere). Without
 * a script the database server is left as it is, as where it runs as a service.
 */
package com.adventnet.updatemgr.util;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class ConfUtils {

    public static void copyFile(String source, String destination) throws Exception {
        Files.copy(new File(source).toPath(), new File(destination).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static void startDB(Properties props, Object options) throws Exception {
        runScript("startDB");
    }

    public static void stopDB(Properties props) throws Exception {
        runScript("stopDB");
    }

    private static void runScript(String name) throws Exception {
        boolean windows = System.getProperty("os.name").startsWith("Windows");
        File bin = new File(SDDataManager.getInstance().getRootDir(), "bin");
        File script = new File(bin, name + (windows ? ".bat" : ".sh"));
        if (!script.isFile()) {
            return;
        }
        ProcessBuilder pb = windows ? new ProcessBuilder("cmd", "/c", script.getName()) : new ProcessBuilder("sh", script.getName());
        pb.directory(bin).inheritIO().start().waitFor();
    }
}
