/*
 * Stand-in for the server framework's ForeignKeyDefinition, read from a data dictionary's
 * <foreign-key columns=".." master=".." master-columns=".."/> element.
 */
package com.adventnet.db.persistence.metadata;

import org.w3c.dom.Element;

public class ForeignKeyDefinition {

    private String columns;
    private String masterTableName;
    private String masterColumns;

    public ForeignKeyDefinition(Element foreignKey) {
        columns = foreignKey.getAttribute("columns");
        masterTableName = foreignKey.getAttribute("master");
        masterColumns = foreignKey.getAttribute("master-columns");
    }

    public String getColumns() {
        return columns;
    }

    public String getMasterTableName() {
        return masterTableName;
    }

    public String getMasterColumns() {
        return masterColumns;
    }
}
