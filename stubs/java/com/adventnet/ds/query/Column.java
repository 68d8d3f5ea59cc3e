/*
 * Stand-in for the server framework's query Column: a column of a table.
 */
package com.adventnet.ds.query;

public class Column {

    private String columnName;

    private Column(String columnName) {
        this.columnName = columnName;
    }

    /**
     * The table is named where the column is used, as in DataAccess.get.
     */
    public static Column getColumn(String tableName, String columnName) {
        return new Column(columnName);
    }

    public String getColumnName() {
        return columnName;
    }
}
