/*
 * Stand-in for the server framework's TableDefinition, read from a data dictionary's
 * <table name=".."> element: <column name=".." type=".."/>, <primary-key columns=".."/> and
 * <foreign-key columns=".." master=".." master-columns=".."/>.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TableDefinition {

    private String tableName;
    private List columnList = new ArrayList();
    private String primaryKey = null;
    private List foreignKeyList = new ArrayList();

    public TableDefinition(Element table) {
        tableName = table.getAttribute("name");
        NodeList columns = table.getElementsByTagName("column");
        for (int i = 0; i < columns.getLength(); i++) {
            Element column = (Element) columns.item(i);
            columnList.add(new String[] {column.getAttribute("name"), column.getAttribute("type")});
        }
        NodeList primaryKeys = table.getElementsByTagName("primary-key");
        if (primaryKeys.getLength() > 0) {
            primaryKey = ((Element) primaryKeys.item(0)).getAttribute("columns");
        }
        NodeList foreignKeys = table.getElementsByTagName("foreign-key");
        for (int i = 0; i < foreignKeys.getLength(); i++) {
            foreignKeyList.add(new ForeignKeyDefinition((Element) foreignKeys.item(i)));
        }
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Each column as {name, SQL type}.
     */
    public List getColumnList() {
        return columnList;
    }

    /**
     * The primary key's columns, comma separated, or null.
     */
    public String getPrimaryKey() {
        return primaryKey;
    }

    public List getForeignKeyList() {
        return foreignKeyList;
    }
}
