/*
 * Stand-in for the server framework's SchemaBrowserUtil: loads the modules' data dictionaries
 * from server/default/conf/data-dictionary.xml.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SchemaBrowserUtil {

    private static Map dataDictionaries = new HashMap();

    public static void loadAllModuleDD() throws Exception {
        String sep = File.separator;
        String ddfile = SDDataManager.getInstance().getRootDir() + sep + "server" + sep + "default" + sep + "conf" + sep + "data-dictionary.xml";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ddfile));
        NodeList modules = doc.getElementsByTagName("data-dictionary");
        Map loaded = new HashMap();
        for (int i = 0; i < modules.getLength(); i++) {
            Element module = (Element) modules.item(i);
            loaded.put(module.getAttribute("name"), new DataDictionary(module));
        }
        dataDictionaries = loaded;
    }

    /**
     * Null when no such module is loaded.
     */
    public static DataDictionary getDataDictionary(String moduleName) {
        return (DataDictionary) dataDictionaries.get(moduleName);
    }

    public static Collection getLoadedDataDictionaries() {
        return dataDictionaries.values();
    }
}
