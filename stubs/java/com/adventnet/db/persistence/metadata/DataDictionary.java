/*
 * Stand-in for the server framework's DataDictionary: one module's table definitions, read from a
 * <data-dictionary name=".."> element of server/default/conf/data-dictionary.xml.
 */
package com.adventnet.db.persistence.metadata;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DataDictionary {

    private Map tableDefinitions = new HashMap();

    public DataDictionary(Element dataDictionary) {
        NodeList tables = dataDictionary.getElementsByTagName("table");
        for (int i = 0; i < tables.getLength(); i++) {
            TableDefinition tableDef = new TableDefinition((Element) tables.item(i));
            tableDefinitions.put(tableDef.getTableName(), tableDef);
        }
    }

    /**
     * Null when this module has no such table.
     */
    public TableDefinition getTableDefinitionByName(String tableName) {
        return (TableDefinition) tableDefinitions.get(tableName);
    }

    /**
     * Tells whether this module held the table.
     */
    public boolean removeTableDefinition(String tableName) {
        return tableDefinitions.remove(tableName) != null;
    }
}
