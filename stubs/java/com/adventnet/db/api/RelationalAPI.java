/*
 * Stand-in for the server framework's RelationalAPI, which can't be had: JDBC connections from
 * server/default/conf/datasource-configuration.xml, and the CREATE TABLE and DROP TABLE that the
 * restore asks for.
 */
package com.adventnet.db.api;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RelationalAPI {

    private static RelationalAPI instance = null;

    private String url;
    private String user;
    private String password;

    private RelationalAPI() throws Exception {
        String sep = File.separator;
        String dsfile = SDDataManager.getInstance().getRootDir() + sep + "server" + sep + "default" + sep + "conf" + sep + "datasource-configuration.xml";
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dsfile));
        Element datasource = (Element) doc.getElementsByTagName("datasource").item(0);
        url = datasource.getAttribute("url");
        user = datasource.getAttribute("user");
        password = datasource.getAttribute("password");
    }

    public static synchronized RelationalAPI getInstance() throws Exception {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    /**
     * A new connection on every call; the caller closes it.
     */
    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }

    /**
     * Creates the table with its columns, primary key and foreign keys.
     */
    public void createTable(TableDefinition tableDef, Object options) throws SQLException {
        StringBuffer sql = new StringBuffer("CREATE TABLE " + tableDef.getTableName() + " (");
        List columns = tableDef.getColumnList();
        for (int i = 0; i < columns.size(); i++) {
            String[] column = (String[]) columns.get(i);
            sql.append(i > 0 ? ", " : "").append(column[0]).append(" ").append(column[1]);
        }
        if (tableDef.getPrimaryKey() != null) {
            sql.append(", PRIMARY KEY (").append(tableDef.getPrimaryKey()).append(")");
        }
        List foreignKeys = tableDef.getForeignKeyList();
        for (int i = 0; i < foreignKeys.size(); i++) {
            ForeignKeyDefinition fkd = (ForeignKeyDefinition) foreignKeys.get(i);
            sql.append(", FOREIGN KEY (").append(fkd.getColumns()).append(") REFERENCES ");
            sql.append(fkd.getMasterTableName()).append(" (").append(fkd.getMasterColumns()).append(")");
        }
        execute(sql.append(")").toString());
    }

    public void dropTable(String tableName, boolean cascade, Object options) throws SQLException {
        execute("DROP TABLE " + tableName + (cascade ? " CASCADE" : ""));
    }

    private void execute(String sql) throws SQLException {
        Connection con = getConnection();
        try {
            Statement stmt = con.createStatement();
            stmt.executeUpdate(sql);
            stmt.close();
        } finally {
            con.close();
        }
    }
}
