/*
 * Stand-in for the server framework's DataAccess: a parameterised select on one table, and the
 * creation of a table that is then listed in TableDetails.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.Criteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

public class DataAccess {

    public static DataObject get(String tableName, Criteria criteria) throws Exception {
        Connection con = RelationalAPI.getInstance().getConnection();
        try {
            PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE " + criteria.getWhereClause());
            ps.setObject(1, criteria.getValue());
            ResultSet rs = ps.executeQuery();
            DataObject found = new DataObject(!rs.next());
            rs.close();
            ps.close();
            return found;
        } finally {
            con.close();
        }
    }

    /**
     * Creates the table and adds its TableDetails row under the next TABLE_ID.
     */
    public static void createTable(String moduleName, TableDefinition tableDef) throws Exception {
        RelationalAPI.getInstance().createTable(tableDef, null);
        Connection con = RelationalAPI.getInstance().getConnection();
        try {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("SELECT MAX(TABLE_ID) FROM TableDetails");
            long tableId = rs.next() ? rs.getLong(1) + 1 : 1;
            rs.close();
            stmt.close();
            PreparedStatement ps = con.prepareStatement("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME, MODULE_NAME) VALUES (?, ?, ?)");
            ps.setLong(1, tableId);
            ps.setString(2, tableDef.getTableName());
            ps.setString(3, moduleName);
            ps.executeUpdate();
            ps.close();
        } finally {
            con.close();
        }
    }
}
