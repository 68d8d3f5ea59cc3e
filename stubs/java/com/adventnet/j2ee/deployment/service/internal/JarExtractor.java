/*
 * Stand-in for the server framework's JarExtractor: which archive entries are jars to unpack.
 */
package com.adventnet.j2ee.deployment.service.internal;

public class JarExtractor {

    /**
     * Only .jar names; a .zip entry such as FileAttachments1.zip stays a file.
     */
    public static boolean isJar(String fileName) {
        return fileName.toLowerCase().endsWith(".jar");
    }
}
