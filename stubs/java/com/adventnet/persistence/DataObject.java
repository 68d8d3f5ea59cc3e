/*
 * Stand-in for the server framework's DataObject: what DataAccess.get found, reduced to whether
 * any row came back.
 */
package com.adventnet.persistence;

public class DataObject {

    private boolean empty;

    public DataObject(boolean empty) {
        this.empty = empty;
    }

    public boolean isEmpty() {
        return empty;
    }
}
