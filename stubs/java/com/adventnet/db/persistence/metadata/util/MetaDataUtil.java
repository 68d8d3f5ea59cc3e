/*
 * Stand-in for the server framework's MetaDataUtil: forgets a table definition in the loaded
 * data dictionaries.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.persistence.SchemaBrowserUtil;

import java.util.Iterator;

public class MetaDataUtil {

    public static void removeTableDefinition(String tableName) throws Exception {
        boolean removed = false;
        Iterator it = SchemaBrowserUtil.getLoadedDataDictionaries().iterator();
        while (it.hasNext()) {
            removed = ((DataDictionary) it.next()).removeTableDefinition(tableName) || removed;
        }
        if (!removed) {
            throw new Exception("No loaded data dictionary holds the table " + tableName);
        }
    }
}
