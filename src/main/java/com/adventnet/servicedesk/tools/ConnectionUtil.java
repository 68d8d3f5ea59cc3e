package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Connections for the tools. They come from RelationalAPI, which reads the connection settings
 * from datasource-configuration.xml.
 */
public class ConnectionUtil {

    /**
     * The settings name one server, so dbserver only says which one the caller expects.
     */
    public static Connection getConnection(String dbserver) throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    /**
     * The name of the database that the settings point at.
     */
    public static String getDataBase() throws Exception {
        Connection con = RelationalAPI.getInstance().getConnection();
        try {
            return con.getCatalog();
        } finally {
            con.close();
        }
    }

    /**
     * The names of all tables in TableDetails, in TABLE_ID order, so masters come first.
     */
    public static List getTbLstFrTDetails() throws Exception {
        List tables = new ArrayList();
        Connection con = RelationalAPI.getInstance().getConnection();
        try {
            Statement stmt = con.createStatement();
            ResultSet rs = stmt.executeQuery("select TABLE_NAME from TableDetails order by TABLE_ID");
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
            rs.close();
            stmt.close();
        } finally {
            con.close();
        }
        return tables;
    }
}
