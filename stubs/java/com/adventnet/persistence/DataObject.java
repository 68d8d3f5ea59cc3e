/*
 * Stand-in for the server framework's DataObject: what DataAccess.get found, reduced to whether
 * any row came back.
 */
package com.adventnet.persistence;

public class DataObject {

    private int rowCount;

    public DataObject(int rowCount) {
        this.rowCount = rowCount;
    }

    public boolean isEmpty() {
        return rowCount == 0;
    }
}
