/*
 * Finds the web server's port in a service-bindings XML file by scanning every binding element for
 * the one named WebServer. The first match wins, and a file without one raises an exception that
 * names the file.
 */
package com.adventnet.servicedesk.server.utils;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SDInstallUtil {

    /**
     * Reads the web server's port from sample-bindings.xml:
     * <binding name="WebServer" port="8080"/>.
     */
    public static int getWebServerPort(String file) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        NodeList bindings = doc.getElementsByTagName("binding");
        for (int i = 0; i < bindings.getLength(); i++) {
            Element binding = (Element) bindings.item(i);
            if ("WebServer".equals(binding.getAttribute("name"))) {
                // Spaces around the port value are allowed, but an empty or non-numeric value
                // throws NumberFormatException.
                return Integer.parseInt(binding.getAttribute("port").trim());
            }
        }
        throw new Exception("No WebServer binding in " + file);
    }
}
