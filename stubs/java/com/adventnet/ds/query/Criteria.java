/*
 * Stand-in for the server framework's query Criteria: a column equal to a value, compared with or
 * without case. Equality is the only comparator the tool asks for, so it is the only one written.
 */
package com.adventnet.ds.query;

public class Criteria {

    private Column column;
    private Object value;
    private boolean caseSensitive;

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.caseSensitive = caseSensitive;
    }

    /**
     * The condition with one parameter, for getValue().
     */
    public String getWhereClause() {
        if (caseSensitive) {
            return column.getColumnName() + " = ?";
        }
        return "UPPER(" + column.getColumnName() + ") = UPPER(?)";
    }

    public Object getValue() {
        return value;
    }
}
