/*
 * Restores a database and its files from a set of zip backups into the installation root, driven
 * from main with a backup path and a restore-type letter. restoreDatabase first checks over HTTP
 * that the web server does not answer, asks whether the target is production, pulls only
 * filelist.txt from the main archive, then extracts every archive that list names from the same
 * folder. With backup_info.xml read and the database started, a matching build number leads to
 * deleting all rows, replaying each table's .sql file, rebuilding dynamic and field tables, and
 * unpacking attachment archives. The con field is closed and reopened by several steps in turn,
 * and addedTableList and dynamicTableArrayList carry state from createDynamicTables into
 * createTables and the final data pass. Static fields hold the outcome that isDataRestored,
 * getErrorString and getErrorCode report.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.j2ee.deployment.service.internal.JarExtractor;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.SchemaBrowserUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.updatemgr.util.ConfUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * One instance serves one restore run: its fields hold the connection, the log and table lists
 * that later steps read after earlier steps fill them.
 */
public class RestoreSDBackup {

    /**
     * Opened by the constructor and closed in restoreDatabase's finally block, so every log write
     * must happen before that block runs.
     */
    private BufferedWriter logout = null;

    /**
     * Read through isDataRestored; restoreDatabase sets it false on each path it finishes, and
     * main sets it true only after restoreDatabase returns normally.
     */
    private static boolean dataRestoreState = false;
    private static String errString = "";
    /**
     * Stays -1 until setErrorCode stores 0 after a successful restore.
     */
    private static int errorCode = -1;
    /**
     * Markers in the dump files that replaceUnwantedChar turns back into LF and CR; they are used
     * as replaceAll patterns.
     */
    private static String newlinechar = "__#CRLF10#__"; 
    private static String crglinechar = "__#CRLF13#__"; 
    private static String newchar = "\n";
    private static String crgchar = "\r";

    /**
     * Counts failed status probes in isServerAlreadyRunning; reset to 0 whenever a non-empty
     * response arrives.
     */
    static int currentCount =0;
    /**
     * With a limit of 3, canCheckAgain allows a retry after the first and second IOException and
     * stops after the third, so at most three probes run.
     */
    private static final int MAX_COUNT=3;

    /**
     * Replaced several times in one run: updateSetupType closes and reopens it,
     * createDynamicTables and addDynamicColumnTables open fresh connections, and the row-by-row
     * path in restoreTableData reconnects after a failed statement.
     */
    private Connection con = null;

    private Properties p = new Properties();

    /**
     * Shared by dropDynamicTablesForMssql, where it records tables already dropped, and
     * createTables, where it records tables already handled; both callers reset it before use.
     */
    private ArrayList addedTableList = new ArrayList();
    /**
     * Filled by createTableTest with each table it actually creates, and read by
     * createDynamicTables to restore data into just those tables.
     */
    private ArrayList dynamicTableArrayList = new ArrayList();

    /**
     * Default only; restoreDatabase overwrites it with the name ConnectionUtil reports once
     * connected.
     */
    private static String dataBaseName="assetexplorer";
    /**
     * The db-server value from backup_info.xml; replaceBSChar dereferences it, so it must be set
     * before any batched table restore.
     */
    private String dataDB = null;
    private String separator = File.separator;
    private String dynamicTablesListSuffix ="DynamicTables.list";
    /**
     * Recomputed by extractBackupFile for each archive before its entries are streamed.
     */
    private static boolean skipWrapperConf = false;
    /**
     * True only during the first extraction, when extractFiles writes just entries ending in
     * filelist.txt.
     */
    private boolean isAllBackupFile = false;
    
    /**
     * The log file is created in the working directory and overwritten on each run; on failure the
     * trace is printed and logout stays null.
     */
    public RestoreSDBackup() {
        try {
            logout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream("SDPRestore.log"), "UTF8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the backup file path and a restore type ("C" for a console prompt, "D" for a dialog,
     * anything else skips the prompt); the not-found message shows a path only when exactly one
     * argument was given.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 2 && new File(args[0]).isFile()) {
            RestoreSDBackup rsdp = new RestoreSDBackup();
            rsdp.restoreDatabase(args[0], args[1]);
            RestoreSDBackup.dataRestoreState = true;
        } else {
            System.out.println("File not found : " + ((args.length == 1) ? args[0] : ""));
        }
    }

    /**
     * Exits with status 0 when filelist.txt is absent, a listed archive is missing or no tables
     * are reported; exits with status 1 after its finally block when the server is running, the
     * build numbers differ or any exception escapes; only a full restore reaches the post-restore
     * task.
     */
    private void restoreDatabase(String backup_file, String restoreType) throws Exception {

        String sep = File.separator;
        boolean closeDialog = false;
        boolean isProduction = Boolean.FALSE;
        
        try {
            SDDataManager.setStandAlone(true);
            String urlStr = "http://localhost:";
            // The web port is read from sample-bindings.xml under server/default/conf in the root
            // folder.
            String filePath = SDDataManager.getInstance().getRootDir() + sep + "server" + File.separator + "default" + File.separator + "conf" + File.separator + "sample-bindings.xml";

            int webPort = SDInstallUtil.getWebServerPort(filePath);
            // The port is appended to whatever base getCommonServerAccessURL returns, giving the
            // address that isServerAlreadyRunning probes.
            urlStr = FOSUtils.getInstance().getCommonServerAccessURL(urlStr);
            urlStr += webPort;
            // The whole restore runs only when the status servlet does not report the server as
            // running.
            if (!isServerAlreadyRunning(urlStr)) {
            	isProduction = getProductionConfirmation(restoreType);
            	
                System.out.println("Extracting backup file....\n");

                // For postgres the start scripts and wrapper.conf go on the doNotReplace list, so
                // extraction keeps the installed copies; this has to happen before the first
                // deCompressData call.
                String dbserver = getActiveDBServer();
                if (dbserver.equals("postgres")) {
                    doNotReplace.add("startDB.sh");
                    doNotReplace.add("startDB.bat");
                    doNotReplace.add("wrapper.conf");
                }

                // First pass: only filelist.txt is written into the root folder, so the list of
                // data archives can be read before anything else is unpacked.
                isAllBackupFile = true;
                deCompressData(backup_file);
                isAllBackupFile = false;

				// The listed archives lie in the folder of the main backup file.
				String backup_file_dir = new File(backup_file).getAbsoluteFile().getParent();

				String back_dir = SDDataManager.getInstance().getRootDir();

				if (new File(back_dir + separator + "filelist.txt").exists()) {

					BufferedReader buf;
					buf = new BufferedReader(new InputStreamReader(new FileInputStream(
							new File(back_dir + separator + "filelist.txt"))));

					// Each line of filelist.txt is a file name resolved against the backup's
					// folder; i counts the names found, and one missing file ends the program
					// before any listed archive is extracted.
					int i = 0;
					String backupFileNames[] = new String[100];
					while (buf.ready()) {
						backupFileNames[i] = backup_file_dir + separator + buf.readLine();
						if (new File(backupFileNames[i]).exists()) {
							i++;
						} else {
							System.out.println(
									"*********************************************************************************");
							System.out.println("Backup File " + backupFileNames[i] + " not found. Restoration cancelled.");
							System.out.println(
									"*********************************************************************************");
							System.exit(0);
						}
					}
					buf.close();

					// Archives are unpacked into the root folder in list order, so a later archive
					// overwrites a path written by an earlier one.
					for (int j = 0; j < i; j++) {
						deCompressData(backupFileNames[j]);
					}

				} else {
					System.out.println(
							"*********************************************************************************");
					System.out.println("filelist.txt does not exist in the selected backup file" + backup_file);
					System.out.println(
							"*********************************************************************************");
					System.exit(0);
				}
				copySnmpConfigurationsXML(back_dir);
				// Builds a map from backup_info.xml; dataDB is taken from it here so replaceBSChar
				// can compare source and target servers.
				Hashtable build_info = getBuildInfo(back_dir + separator + "backup_info.xml");
                dataDB = build_info.get("databaseServer").toString();

                // Outside postgres, startDB.bat is rewritten to name whichever mysqld binary is
                // installed; lines are rejoined with CRLF endings, and an IOException, such as a
                // missing script, is printed and ignored.
                if (!dbserver.equals("postgres")) {
                    try {
                        File startDB = new File(SDDataManager.getInstance().getRootDir() + sep + "bin" + sep + "startDB.bat");
                        BufferedReader reader = new BufferedReader(new FileReader(startDB));
                        String line = "";
                        String oldLines = "";
                        while ((line = reader.readLine()) != null) {
                            oldLines += line + "\r\n";
                        }
                        reader.close();

                        File mysql5File = new File(SDDataManager.getInstance().getRootDir() + sep + "mysql" + sep + "bin" + sep + "mysqld.exe");
                        File mysql4File = new File(SDDataManager.getInstance().getRootDir() + sep + "mysql" + sep + "bin" + sep + "mysqld-nt.exe");

                        // When mysqld.exe exists, every "mysqld-nt" becomes "mysqld"; the other
                        // branch turns "mysqld" into "mysqld-nt" only if the script holds no
                        // "mysqld-nt" yet, so existing "mysqld-nt" text is never doubled.
                        if (mysql5File.isFile()) {
                            String newLines = oldLines.replaceAll("mysqld-nt", "mysqld"); //5.1.50
                            System.out.println("Replacing for Mysql 5.1.50");
                            FileWriter writer = new FileWriter(startDB);
                            writer.write(newLines);
                            writer.close();
                        } else if (mysql4File.isFile()) {
                            if (oldLines.indexOf("mysqld-nt") >= 0) {
                                System.out.println("No replacement for Mysql 4.1.18");
                            } else {
                                String newLines = oldLines.replaceAll("mysqld", "mysqld-nt"); //4.1.18
                                System.out.println("Replacing for Mysql 4.1.18");
                                FileWriter writer = new FileWriter(startDB);
                                writer.write(newLines);
                                writer.close();
                            }
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }


                // The database is started and given a fixed five-second wait before the first
                // connection attempt.
                ConfUtils.startDB(p, null);
                Thread.sleep(5000);
                con = ConnectionUtil.getConnection(dbserver);

                dataBaseName = ConnectionUtil.getDataBase();

                List tables = ConnectionUtil.getTbLstFrTDetails();

                // An empty table list ends the program with status 0; System.exit here does not
                // run the finally block below.
                if (tables == null || tables.size() == 0) {
                    System.out.println("*********************************************************************************");
                    System.out.println("0 tables found...Please start and stop the server once and then try to restore the backup data...");
                    System.out.println("*********************************************************************************");
                    System.exit(0);
                }

                // Both build numbers are parsed as integers; a non-numeric value throws
                // NumberFormatException, which the outer catch turns into exit status 1.
                int build_number = Integer.parseInt(build_info.get("build_number").toString());
                int build_no = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());

                if (build_number == build_no) {
                    System.out.println("\n\nPlease wait ! Deleting table data in Progress..");
                    System.out.println("0-----------------------50------------------------100(%)");
                    // All existing rows are deleted before any data is loaded, so the restore
                    // replaces rather than merges.
                    deleteTableData(dbserver, tables);
                                        
                    // dynamicTablesList restores the DynamicTables table first and returns its
                    // names; the three field tables are added so the main pass skips them too.
                    HashMap dynamicTablesHM = dynamicTablesList(dbserver);
                    
                    dynamicTablesHM.put("WorkOrder_Fields", "Helpdesk");
                    dynamicTablesHM.put("SWorkOrder_Fields", "Helpdesk");
                    dynamicTablesHM.put("Arc_WorkOrder_Fields", "Helpdesk");
                    
                    List dynamicColumnTables = new ArrayList();
                    dynamicColumnTables.add("WorkOrder_Fields");
                    dynamicColumnTables.add("SWorkOrder_Fields");
                    dynamicColumnTables.add("Arc_WorkOrder_Fields");
                    
                    // restorestatus.txt is recreated before loading starts and deleted only after
                    // success, so it remains whenever a restore stops partway.
                    String strRestoreFileName = SDDataManager.getInstance().getRootDir() + File.separator + "server" + File.separator + "restorestatus.txt";
                    File restoreFile = new File(strRestoreFileName);
                    if (restoreFile.exists()) {
                        restoreFile.delete();
                    } 
                    FileWriter out = new FileWriter(restoreFile);
                    out.write("Restore Started\n");
                    out.write(System.getProperty("line.separator") + "Backup File:" + backup_file + "\n");
                    Date dt = new Date();
                    DateFormat df = new SimpleDateFormat("dd.MMM.yyyy hh:mm:ss a");
                    out.write(System.getProperty("line.separator") + "Date and Time of Restoring: " + df.format(dt));
                    out.write(System.getProperty("line.separator") +"Database Server: "+dbserver);
                    out.write(System.getProperty("line.separator") +"Database Name : "+dataBaseName);
                    out.flush();
                    out.close();
                    
                    System.out.println("\n\nPlease wait ! Restoring in Progress...................");
                    // Main data pass; tables in dynamicTablesHM are skipped here and loaded later
                    // once they have been rebuilt.
                    restoreTableData(dbserver, tables, dynamicTablesHM);
                    
                    System.out.println("\n\nPlease wait ! creating dynamic table in Progress...................");
                    // updateSetupType leaves con closed, and createDynamicTables opens a new one,
                    // so nothing may use con between these two calls.
                    updateSetupType(isProduction);
                    // The field tables are removed so createDynamicTables does not drop them;
                    // addDynamicColumnTables recreates them from the Helpdesk dictionary and loads
                    // their data instead.
                    dynamicTablesHM.remove("WorkOrder_Fields");
                    dynamicTablesHM.remove("SWorkOrder_Fields");
                    dynamicTablesHM.remove("Arc_WorkOrder_Fields");
                    
                    createDynamicTables(dbserver, dynamicTablesHM);
                    addDynamicColumnTables(dynamicColumnTables, dbserver);	
                    
                    // FileAttachmentPath.properties comes from the backup; AttachmentPath is the
                    // target folder and FileAttachmentsNumber the archive count.
                    FileInputStream fis = null;
                    try {
                        String defaultPath = SDDataManager.getInstance().getRootDir();
                        File attachmentPathFile = new File(defaultPath + sep + "FileAttachmentPath.properties");
                        if(attachmentPathFile.exists()){
                            fis = new FileInputStream(attachmentPathFile);
                            Properties prop = new Properties();
                            prop.load(fis);
                            String attachmentPath = prop.getProperty("AttachmentPath");
                            String fAnumStr = prop.getProperty("FileAttachmentsNumber");
                            Integer fAnum = Integer.parseInt(fAnumStr);
                            File networkPath = new File(attachmentPath);
                            File fileAttachmentZip = new File(defaultPath + separator + "FileAttachments1.zip");
                            // Archive k is FileAttachments<k>.zip in the root folder; with a count
                            // of 2, archives 1 and 2 are checked, the name for 3 is built and the
                            // loop ends; a missing archive is skipped.
                            int i=1;
                            while(i<=fAnum){
                                if(fileAttachmentZip.exists()){
                                    // Attachments go to the configured path when it is writable,
                                    // otherwise into the root folder.
                                    if(networkPath.canWrite()){
                                        extractBackupFile(fileAttachmentZip, networkPath);
                                    }
                                    else{
                                        extractBackupFile(fileAttachmentZip, new File(defaultPath));
                                    }
                                }
                                fileAttachmentZip = new File(defaultPath + sep + "FileAttachments" + (++i) + ".zip");
                            }
                        }
                    }
                    catch(Exception exp){
                        logout.write("Exception while extracting file attachments zip file - " + exp.getMessage());
                    }
                    finally{
                        if(fis!=null){
                            fis.close();
                        }
                    }
                    System.out.println("\n deleting temp files.....");
                    // Removes the extracted .sql, .list, .zip and .properties files and the two
                    // index files from the root folder.
                    deleteDir(new File(back_dir));
                    restoreFile.delete();
                    errString = "Data restored successfully";
                    setErrorCode(0, errString);
                    RestoreSDBackup.dataRestoreState = false;
                } else {
                    // On a build mismatch the extracted files are removed and the program exits
                    // with status 1 after the finally block.
                    System.out.println("Backup build number not compatible with existing build");
                    System.out.println("Backup build number not compatible with existing build\n");
                    deleteDir(new File(back_dir));
                    closeDialog = true;
                }
            } else {
                RestoreSDBackup.dataRestoreState = false;
                errString = "Cannot restore data when " + SDDataManager.getInstance().getProductName();
                errString += " server is running. \n Please try again after shutting down the server.\n";
                System.out.println("");
                System.out.println("****************************************************");
                System.out.println("SEVERE : Server is running...please stop the server");
                System.out.println("****************************************************");
                closeDialog = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            RestoreSDBackup.dataRestoreState = false;
            System.out.println("Unable to restore database : " + e.getMessage());
            System.out.println(e.getMessage() + "\n");
            closeDialog = true;
        } finally {
            if (logout != null) {
                logout.close();
            }
            if (con != null) {
                con.close();
            }
            ConfUtils.stopDB(p);

            if (closeDialog) {
                System.exit(1);
            }
        }
        FOSUtils.getInstance().fosPostRestoreTask();
    }

	/**
	 * The type letter is matched without case; any value other than "C" or "D" returns false
	 * without asking.
	 */
	private boolean getProductionConfirmation(String restoreType) throws Exception {
		boolean isProduction = Boolean.FALSE;
		if ("C".equalsIgnoreCase(restoreType)) {
			isProduction = getConfirmationFromConsole();
		}
		else if ("D".equalsIgnoreCase(restoreType)) {
			isProduction = getConfirmationFromDialog();
		}
		return isProduction;
	}

	/**
	 * Yes gives true and No gives false; an exception from the dialog is printed and false is
	 * returned.
	 */
	private boolean getConfirmationFromDialog() throws Exception {
		Boolean isProduction = Boolean.FALSE;
		try {
			int n = JOptionPane.showConfirmDialog(null,
					"Are you restoring this data in 'Production build' ?: click 'Yes' or 'No'. To cancel the restore operation click 'Cancel' ::",
					"Production Setup Confirmation", JOptionPane.YES_NO_CANCEL_OPTION);
			// Cancel and a closed dialog end the program with status 0.
			if (n == JOptionPane.CANCEL_OPTION || n == JOptionPane.CLOSED_OPTION) {
				System.exit(0);
			} else if (n == JOptionPane.NO_OPTION) {
				isProduction = Boolean.FALSE;
			} else if (n == JOptionPane.YES_OPTION) {
				isProduction = Boolean.TRUE;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isProduction;
	}

	/**
	 * Reprompts until it reads y, yes, n or no in any case; q or quiet exits with status 0.
	 */
	private boolean getConfirmationFromConsole() throws Exception {
		Boolean bolYN = true;
		Boolean isProduction = Boolean.FALSE;
		DataInputStream in = null;
		try {
			in = new DataInputStream(System.in);
			while (bolYN) {
				System.out.print(
						"Are you restoring this data in 'Production build' ?:  Type 'Y' (or) 'N'. To cancel the restore type 'Q' and Enter ::");
				// At end of input readLine returns null, trim throws, and the catch returns false;
				// closing the stream in finally also closes System.in.
				String strYN = in.readLine();
				if (strYN.trim().equalsIgnoreCase("y") || strYN.trim().equalsIgnoreCase("yes")) {
					bolYN = false;
					isProduction = Boolean.TRUE;
				} else if (strYN.trim().equalsIgnoreCase("n") || strYN.trim().equalsIgnoreCase("no")) {
					bolYN = false;
					isProduction = Boolean.FALSE;
				}else if (strYN.trim().equalsIgnoreCase("quiet") || strYN.trim().equalsIgnoreCase("q")) {
					System.exit(0);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally {
			if(in !=null){
				in.close();
			}
		}
		return isProduction;

	}

	/**
	 * Stores the string "true" or "false" as the ISPRODUCTION value in globalconfig; a failed
	 * update is only printed, and con is closed on return.
	 */
	private void updateSetupType(boolean isProduction) throws Exception {
		con.close();
		con = RelationalAPI.getInstance().getConnection();
		Statement stmt = null;
		try {
			stmt=con.createStatement();
			stmt.executeUpdate("update globalconfig set paramvalue='"+isProduction+"' where category='BUILDTYPE' and parameter='ISPRODUCTION';");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(stmt != null)
			{
				stmt.close();
			}
			if(con !=null){
				con.close();
			}
		}
	}
    
	/**
	 * When the backup placed SnmpConfigurations.xml in the root folder, it is copied into
	 * server/default/conf, after an existing copy there is saved as
	 * SnmpConfigurations_<millis>.xml.
	 */
	private void copySnmpConfigurationsXML(String rootDir) throws Exception {
		
		if(rootDir != null) {
			
			String sourceString = rootDir + separator+"SnmpConfigurations.xml";
			File sourceFile = new File(sourceString);
			
			if(sourceFile.exists()) {
			
				String destinationString = rootDir + separator+"server"+separator+"default"+separator+"conf"+separator+"SnmpConfigurations.xml";
				File destinationFile = new File(destinationString);
				
				if(destinationFile.exists()) {
						String newDestinationString = rootDir+separator+"server"+separator+"default"+separator+"conf"+separator+"SnmpConfigurations_"+System.currentTimeMillis()+".xml";
						ConfUtils.copyFile(destinationString, newDestinationString);
				}
	
				ConfUtils.copyFile(sourceString, destinationString);
				
			}
			
		}
	}

	/**
	 * Each table's .sql file has a header line that is prefixed to every following line to form
	 * one statement; tables in the error list run statement by statement with failures ignored,
	 * the rest run in size-limited batches, and any batch failure aborts the restore.
	 */
	private void restoreTableData(String dbserver, List tables, HashMap dynamicTablesHM) throws Exception {
        // Comma-separated table list from a system property; blank entries are dropped and the
        // rest kept untrimmed, and the row-by-row path is chosen when the list holds the table's
        // lowercased name.
        String tmp = System.getProperty("sdp.restore.error.ignoretables");
        Vector error_tables = null;
        if(tmp != null)
        {
            System.out.println("Error Tables : " + tmp);
            String[] tables_tmp = tmp.split(",");
            int size = tables_tmp.length;
            error_tables =  new Vector(size);
            for(int i = 0; i < size; i++)
            {
                if(!tables_tmp[i].trim().equals(""))
                    error_tables.add(tables_tmp[i]);
            }
        }

        // Batch limit counted in characters of data lines; the default is 10 * 1024 = 10240, and a
        // property value of 64 gives 65536; an unparsable value leaves the default.
        long MAX_BATCH_SIZE = 10 * 1024;
        String bsize = System.getProperty("sdp.restore.buffersize_kb");
        if(bsize != null && !bsize.trim().equals(""))
        {
            try
            {
                MAX_BATCH_SIZE = Long.parseLong(System.getProperty("sdp.restore.buffersize_kb")) * 1024;
            }
            catch(Exception e)
            {
            }
        }
        Statement stmt = null;
        try {

            // Auto-commit is off so each batch is committed explicitly once executed.
            con.setAutoCommit(false);
            stmt = con.createStatement();

            int size = tables.size();
            // Foreign key enforcement is switched off per server type so rows can load in list
            // order; per-table ALTER failures are ignored.
            if ("mysql".equals(dbserver)) {
                stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
            } else if ("mssql".equals(dbserver)) {
                for (int i = 0; i < size; i++) {
                    try {
                        stmt.executeUpdate("ALTER TABLE " + tables.get(i) + "  NOCHECK CONSTRAINT ALL");
                    }
                    catch(Exception ex) {
                        
                    }
                }
            } else if ("postgres".equals(dbserver)) {
                for (int i = 0; i < size; i++) {
                    try {
                        stmt.executeUpdate("ALTER TABLE " + tables.get(i) + "  DISABLE TRIGGER ALL");
                    }
                    catch(Exception ex) {
                        
                    }
                }
            }

            String path = SDDataManager.getInstance().getRootDir() + separator;

            System.out.println("0-----------------------50------------------------100(%)");
            // Drives a 50-mark progress bar: with 400 tables div is 8 and a mark prints after
            // every eighth; with fewer than 50 tables div is 0 and no marks print.
            int div = size / 50;
            String active_table = null;
            // Names are lowercased so the skip check ignores case; a null map means every table
            // given is loaded.
            ArrayList<String> dynamicTableList = new ArrayList<String>();
            if(dynamicTablesHM != null) {
                Iterator it = dynamicTablesHM.keySet().iterator();
                while(it.hasNext()) {
                    dynamicTableList.add(it.next().toString().toLowerCase());
                }
            }
            for (int i = 0; i < size; i++) {
                active_table = tables.get(i).toString();
                // Looks for <table>.sql first, then the lowercased name; a table with neither file
                // is skipped with no progress mark.
                String file = path + active_table + ".sql";
                if (!new File(file).isFile()) {
                    file = path + active_table.toLowerCase() + ".sql";
                }
                if (new File(file).exists()) {
                    if(dynamicTablesHM == null || !dynamicTableList.contains(active_table.toLowerCase())) {
                        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                        String line = null, header = null;
                        header = in.readLine();
                        // Outside postgres all double quotes are stripped from the header, so
                        // quoted identifiers become plain ones.
                        if (!"postgres".equals(dbserver) && (header != null)) {
                            header = header.replaceAll("\"", "");
                        }
                        if (header != null) {
                            line = in.readLine();
                            // The byte counter starts with the first data line's length and grows
                            // by each line read.
                            long size_bytes = (line != null) ? line.length() : 0;

                            try {
                                if (error_tables != null && error_tables.contains(active_table.toLowerCase())) {
                                    // Row-by-row mode runs each statement with auto-commit on, so
                                    // one bad row does not undo the others.
                                    con.setAutoCommit(true);
                                    if ("mssql".equals(dbserver)) {
                                        while (line != null) {
                                            // Markers become CR and LF, "--D--" is removed, and
                                            // replaceCRTF turns escaped CRLF and tab sequences
                                            // into real characters before the statement runs.
                                            line = replaceUnwantedChar(line);
                                            line = line.replaceAll("--D--", "");
                                            try {
                                                stmt.executeUpdate(header + replaceCRTF(line));
                                            }
                                            catch(Exception ex) {
                                                System.out.println("Error ignored = " + ex.getMessage());
                                                if(con != null)
                                                {
                                                    try
                                                    {
                                                        stmt.close();
                                                    }
                                                    catch(Exception e1)
                                                    {
                                                    }
                                                    try
                                                    {
                                                        con.close();
                                                    }
                                                    catch(Exception e1)
                                                    {
                                                    }
                                                    con = ConnectionUtil.getConnection(dbserver);
                                                    stmt = con.createStatement();
                                                }
                                            }
                                            line = in.readLine();
                                        }
                                    } else {
                                        while (line != null) {
                                            line = replaceUnwantedChar(line);
                                            try {
                                                // Outside mssql the ", N'" literal prefix is reduced
                                                // to ", '" before the statement runs.
                                                stmt.executeUpdate(header + ((line.replaceAll(", N'", ", '"))));
                                            }
                                            catch(Exception ex) {
                                                System.out.println("Error ignored = " + ex.getMessage());
                                                if(con != null)
                                                {
                                                    try
                                                    {
                                                        stmt.close();
                                                    }
                                                    catch(Exception e1)
                                                    {
                                                    }
                                                    try
                                                    {
                                                        con.close();
                                                    }
                                                    catch(Exception e1)
                                                    {
                                                    }
                                                    con = ConnectionUtil.getConnection(dbserver);
                                                    stmt = con.createStatement();
                                                    // A new mysql session has foreign key checks on
                                                    // again, so they are switched off for the
                                                    // replacement connection.
                                                    if ("mysql".equals(dbserver)) {
                                                        stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
                                                    } 
                                                }
                                            }
                                            line = in.readLine();
                                        }
                                    }
                                    // Back to manual commits for the batched tables that follow.
                                    con.setAutoCommit(false);
                                } else {
                                    if ("mssql".equals(dbserver)) {
                                        while (line != null) {
                                            line = replaceUnwantedChar(line);
                                            line = line.replaceAll("--D--", "");
                                            // replaceBSChar adjusts backslashes for the source and
                                            // target server pair; the row-by-row path does not
                                            // call it.
                                            line = replaceBSChar(line, active_table, dbserver);
                                            stmt.addBatch(header + replaceCRTF(line));
                                            // The batch is flushed after the line that pushes the
                                            // count past the limit: with a limit of 10240 and
                                            // 4000-character lines the counter reads 4000, 8000,
                                            // 12000, so the third add triggers execution and the
                                            // counter restarts at 0.
                                            if (size_bytes > MAX_BATCH_SIZE) {
                                                stmt.executeBatch();
                                                con.commit();
                                                size_bytes = 0;
                                            }
                                            line = in.readLine();
                                            size_bytes = (line != null) ? (size_bytes + line.length()) : size_bytes;
                                        }
                                    } else {
                                        while (line != null) {
                                            line = replaceUnwantedChar(line);
                                            line = replaceBSChar(line, active_table, dbserver);
                                            // Outside mssql "--D--" becomes "-", while the mssql
                                            // branch removes it entirely.
                                            line = line.replaceAll("--D--", "-");
                                            stmt.addBatch(header + ((line.replaceAll(", N'", ", '"))));
                                            if (size_bytes > MAX_BATCH_SIZE) {
                                                stmt.executeBatch();
                                                con.commit();
                                                size_bytes = 0;
                                            }
                                            line = in.readLine();
                                            size_bytes = (line != null) ? (size_bytes + line.length()) : size_bytes;
                                        }
                                    }
                                }
                            }
                            catch(Exception ex) {
                                System.out.println("QUERY = "+ header + line);
                                throw ex;
                            }

                            // Sends what is left in the batch; after a flush on the last line the
                            // counter is 0 and nothing more is sent.
                            if (error_tables == null || !error_tables.contains(active_table)) {
                                if (size_bytes > 0) {
                                    try {
                                        stmt.executeBatch();
                                        con.commit();
                                    }
                                    catch (Exception ex) {
                                        System.out.println("QUERY = "+ header + line);
                                        ex.printStackTrace();
                                        throw ex;
                                    }
                                }
                            } 
                            in.close();
                            if (div != 0 && (i + 1) % div == 0) {
                                System.out.print("=");
                            }
                        } else {
                            in.close();
                            if (div != 0 && (i + 1) % div == 0) {
                                System.out.print("=");
                            }
                        }
                    }
                }
            }
            // Constraint enforcement is switched back on with the same per-server statements,
            // again ignoring per-table failures.
            if ("mysql".equals(dbserver)) {
                stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
            } else if ("mssql".equals(dbserver)) {
                for (int i = 0; i < size; i++) {
                    try {
                        stmt.executeUpdate("ALTER TABLE " + tables.get(i) + " CHECK CONSTRAINT ALL");
                    }
                    catch(Exception ex) {
                        
                    }
                }
            } else if ("postgres".equals(dbserver)) {
                for (int i = 0; i < size; i++) {
                    try {
                        stmt.executeUpdate("ALTER TABLE " + tables.get(i) + "  ENABLE TRIGGER ALL");
                    }
                    catch(Exception ex) {
                        
                    }
                }
            }
            con.commit();

        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }

    /**
     * Turns literal backslash-r-backslash-n text into a real CRLF and literal backslash-t into a
     * tab, so the six characters of an escaped CRLF pair become two.
     */
    private String replaceCRTF(String data) {
        try {
            data = data.replaceAll("\\\\r\\\\n", "\r\n");
            data = data.replaceAll("\\\\t", "\t");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Non-recursive cleanup of the given folder: a name containing ".sql", ".list", ".zip" or
     * ".properties" after its first character is deleted, along with filelist.txt and
     * backup_info.xml, while subfolders stay.
     */
    private void deleteDir(File file) throws Exception {
        String fileName = null;
        File[] files = file.listFiles();
        for (int i = 0; i < files.length; i++) {
            fileName = files[i].getName();
            if ((fileName.indexOf(".sql") > 0) || (fileName.indexOf(".list") > 0)
                    || (fileName.indexOf(".zip") > 0) || (fileName.indexOf(".properties") > 0)) {
                files[i].delete();
            }
            if (fileName.equals("filelist.txt") || fileName.equals("backup_info.xml")) {
                files[i].delete();
            }
        }
    }

    /**
     * Walks the table list from the end with constraint enforcement off and deletes every row of
     * each table; a failed delete is printed and flagged rather than thrown, and all deletes are
     * committed together.
     */
    private void deleteTableData(String dbserver, List tables) throws Exception {
        String str = null;
        String tmp = null;
        Statement stmt = null;
        boolean flag = false;
        try {
            con.setAutoCommit(false);
            stmt = con.createStatement();
            int size = tables.size();

            if ("mysql".equals(dbserver)) {
                stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
            } else if ("mssql".equals(dbserver)) {
                // Unlike the postgres branch, these ALTER statements are not guarded, so one
                // failure ends the method with an exception.
                for (int i = size - 1; i >= 0; i--) {
                    stmt.executeUpdate("ALTER TABLE " + tables.get(i) + "  NOCHECK CONSTRAINT ALL");
                }
            } else if ("postgres".equals(dbserver)) {
                for (int i = size - 1; i >= 0; i--) {
                    try {
                        stmt.executeUpdate("ALTER TABLE " + tables.get(i) + "  DISABLE TRIGGER ALL");
                    }
                    catch(Exception ex) {
                        
                    }
                }
            }

            int divider = size / 50;
            String deleteStr = "delete from ";
            for (int i = size - 1; i >= 0; i--) {
                // Counting down, a mark prints whenever i is a multiple of divider, giving about
                // 50 marks.
                if (divider != 0 && i % divider == 0)
                {
                    System.out.print("=");
                }
                tmp = (String) tables.get(i);
                str = deleteStr + tmp;
                try {
                    stmt.executeUpdate(str);
                } catch (SQLException e) {
                    System.out.println(e.getMessage() + " : " + str + "\n");
                    flag = true;
                }
            }

            if ("mysql".equals(dbserver)) {
                stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
            } else if ("mssql".equals(dbserver)) {
                String alter = "ALTER TABLE ";
                String constraint = " CHECK CONSTRAINT ALL";
                for (int i = size - 1; i >= 0; i--) {
                    stmt.executeUpdate(alter + tables.get(i) + constraint);
                }
            } else if ("postgres".equals(dbserver)) {
                for (int i = size - 1; i >= 0; i--) {
                    try {
                        stmt.executeUpdate("ALTER TABLE " + tables.get(i) + "  ENABLE TRIGGER ALL");
                    }
                    catch(Exception ex) {
                        
                    }
                }
            }
            con.commit();
            System.out.println("");
            if (flag) {
                System.out.println("Error occured while deletion of all table");
                System.out.println(" data please see the error log");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (stmt != null) {
                stmt.close();
            }
        }

    }

    /**
     * Reads the text of the first backup-date, database, number-of-table, db-server and
     * build-number elements into a map; a missing element throws, and a missing file throws with a
     * message.
     */
    private Hashtable getBuildInfo(String backup_info) throws Exception{
        Hashtable hash = new Hashtable(4);
        if (new File(backup_info).isFile()) {
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            // The backup comes from outside; do not resolve external entities or DTDs
            docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            docFactory.setExpandEntityReferences(false);
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(backup_info);
            NodeList nodelist = doc.getElementsByTagName("backup-date");
            System.out.println("");
            System.out.println("*************************************************************" + backup_info);
            System.out.println("\t Backpup data    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("backup_date", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("database");
            System.out.println("\t Database name   : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("database", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("number-of-table");
            System.out.println("\t Total Tables    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("no_of_tables", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("db-server");
            System.out.println("\t Database Server : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("databaseServer", nodelist.item(0).getFirstChild().getNodeValue());
            nodelist = doc.getElementsByTagName("build-number");
            System.out.println("\t Build Number    : " + nodelist.item(0).getFirstChild().getNodeValue());
            hash.put("build_number", nodelist.item(0).getFirstChild().getNodeValue());
            System.out.println("*************************************************************");
            System.out.println("");
        } else {
            throw new Exception("backup-info.xml not found : " + backup_info);
        }
        return hash;
    }

    /**
     * Returns the name attribute of the first adapter element in datasource-configuration.xml, the
     * value compared against "mysql", "mssql" and "postgres" elsewhere.
     */
    private String getActiveDBServer() throws Exception {
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // Any external entity resolves to localhost.dtd in the working directory, created empty
        // when absent, so parsing never fetches a DTD from elsewhere.
        docBuilder.setEntityResolver(new EntityResolver() {

            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                try {
                    File ioFile = new File("localhost.dtd");
                    ioFile.createNewFile();
                    return new InputSource(new FileInputStream("localhost.dtd"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        });

        String dsfile = SDDataManager.getInstance().getRootDir() + separator + "server" + separator;
        dsfile += "default" + separator + "conf" + separator + "datasource-configuration.xml";
        Document doc = docBuilder.parse(dsfile);
        NodeList adapter = doc.getElementsByTagName("adapter");
        Element element = (Element) adapter.item(0);
        return element.getAttribute("name");
    }

    /**
     * Restores CR and LF from their markers, drops NUL characters and appends "\n";
     * "x__#CRLF13#____#CRLF10#__y" becomes "x", CR, LF, "y", LF.
     */
    private static String replaceUnwantedChar(String data) {
        StringBuffer buffer = new StringBuffer();
        try {
            data = data.replaceAll(crglinechar, crgchar);
            data = data.replaceAll(newlinechar, newchar);

            /* Strip NUL characters */
            StringCharacterIterator iterator = new StringCharacterIterator(data);
            char character = iterator.current();
            while (character != StringCharacterIterator.DONE) {
                if (character != 0) {
                    buffer.append(character);
                }
                character = iterator.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        buffer.append("\n");
        return buffer.toString();
    }

    /**
     * A mysql target needs backslashes doubled when the dump came from mssql or postgres, so
     * "C:\dir" becomes "C:\\dir"; an mssql target from a mysql dump gets doubled backslashes
     * halved; other pairs pass through unchanged.
     */
    private String replaceBSChar(String data, String activetable, String dbserver) {
        try {
            if (dbserver.equals("mysql") && (dataDB.equals("mssql"))) {
                data = data.replaceAll("\\\\", "\\\\\\\\");
            }
            if (dbserver.equals("mssql") && (dataDB.equals("mysql"))) {
                data = data.replaceAll("\\\\\\\\", "\\\\");
            }
            if (dbserver.equals("mysql") && (dataDB.equals("postgres"))) {
                data = data.replaceAll("\\\\", "\\\\\\\\");
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /**
     * Every archive unpacks into the root folder; mkdir creates only the last folder level when it
     * is missing.
     */
    private void deCompressData(String filename) throws Exception {
        String dest_dir = SDDataManager.getInstance().getRootDir();
        File backupFile = new File(filename);
        System.out.println("Please wait extracting backup file");

        new File(dest_dir).mkdir();
        extractBackupFile(backupFile, new File(dest_dir));
    }

    /**
     * The archive is opened once as a ZipFile to decide whether wrapper.conf is restored, closed,
     * then read again as a stream for extraction.
     */
    private void extractBackupFile(File bkupFile, File destDir) throws Exception{
        ZipFile zipFile = new ZipFile(bkupFile);
        try {
            skipWrapperConf = shouldWrapperConfBeSkipped(zipFile);
        } finally {
            zipFile.close();
        }
        FileInputStream fis = null;
        BufferedInputStream bis = null;
        try {
            fis = new FileInputStream(bkupFile);
            bis = new BufferedInputStream(fis);
            extractFiles(bis, destDir);
        } catch (Exception e) {
            // Extraction errors are logged and rethrown, so a bad archive stops the restore.
            logout.write("Exception when extracting backup file - " + e.getMessage());
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
            if (bis != null) {
                bis.close();
            }
        }
    }

	/**
	 * Matches on base name only, so a listed name is kept wherever in the archive it appears.
	 */
	private boolean canReplace(String fileName){
		if(doNotReplace.contains(fileName)){
			return false;
		}
		return true;
	}

    /**
     * Streams entries into destDir; an entry that JarExtractor.isJar accepts is unpacked
     * recursively from the same stream into a folder named after it.
     */
    private void extractFiles(InputStream is, File destDir) throws Exception{

        byte[] buffer = new byte[10000];
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;
        entry = zis.getNextEntry();
        while (entry != null) {
            String fileName = entry.getName();
            // During the first pass every entry except those ending in filelist.txt is passed
            // over.
            if(isAllBackupFile && ! fileName.endsWith("filelist.txt")) {
            	entry = zis.getNextEntry();
            	continue;
            }
            // A trailing slash and a leading slash are trimmed so the name resolves beneath
            // destDir.
            if (fileName.charAt(fileName.length() - 1) == '/') {
                fileName = fileName.substring(0, fileName.length() - 1);
            }
            if (fileName.charAt(0) == '/') {
                fileName = fileName.substring(1);
            }
            // Both slash styles are converted to the local separator, so archives made on either
            // platform unpack the same way.
            if (File.separatorChar == '/') {
                fileName = fileName.replace('\\', File.separatorChar);
            } else if (File.separatorChar == '\\') {
                fileName = fileName.replace('/', File.separatorChar);
            }
            File file = new File(destDir, fileName);
            // Entries whose canonical path falls outside destDir are reported and skipped.
            if (!isWithinDirectory(destDir, file)) {
                System.out.println("Skipped entry outside the destination folder: " + entry.getName());
                entry = zis.getNextEntry();
                continue;
            }
            // Any entry whose path contains wrapper.conf is passed over when the archive's check
            // said to skip it, and the user is told where the installed file lives.
            if (fileName.indexOf("wrapper.conf") != -1 && skipWrapperConf) {
                System.out.println("==============================================================================================================");
                System.out.println("NOTE:\"wrapper.conf\" is not restored.Please make the necessary performance tunings after the data restoration.");
                System.out.println("     The file can be found at the below location");
                System.out.println("    " + System.getProperty("user.dir") + separator + ".." + separator + "server" + separator + "default" + separator + "conf");
                System.out.println("==============================================================================================================");
                entry = zis.getNextEntry();
                continue;
            }
            if (entry.isDirectory()) {
                file.mkdirs();
                long time = entry.getTime();
                file.setLastModified(time);
            } else if (JarExtractor.isJar(fileName)) {
                extractFiles(zis, file);
            } else {

				File destin = new File(destDir, fileName);


				if(canReplace(destin.getName())){

					File parent = destin.getParentFile();

					if (!parent.exists()) {
						parent.mkdirs();
					}

					BufferedOutputStream out = null;

					try {
						// A write failure is logged and extraction continues with the next entry.
						out = new BufferedOutputStream(new FileOutputStream(file));
						int len = 0;
						while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
							out.write(buffer, 0, len);
						}
						out.flush();

					} catch (Exception e) {
						logout.write("Exception when writing output - " + e.getMessage());
					} finally {
						if (out != null) {
							out.close();
						}
					}
					// The entry's stored time is copied onto the file.
					long time = entry.getTime();
					destin.setLastModified(time);
				}else{
					System.out.println("Not Replaced File: "+ destin.getName());
				}
            }
            entry = zis.getNextEntry();
        }
    }

    /**
     * Compares canonical paths, which resolve ".." and links; the added separator keeps a folder
     * "/opt/app2" from counting as inside "/opt/app".
     */
    private boolean isWithinDirectory(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        String path = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Looks for wrapper.conf under four spellings; it is restored when the backup's copy has the
     * tray icon class as a value on an OS whose name contains "Windows", or lacks it on an OS
     * named exactly "Linux"; otherwise, and when no such entry exists, it is skipped.
     */
    private boolean shouldWrapperConfBeSkipped(ZipFile bkupFile) throws Exception {
        ZipEntry wrapperEntry = null;
        wrapperEntry = bkupFile.getEntry("bin/../server/default/conf/wrapper.conf");
        if (wrapperEntry == null) {
            wrapperEntry = bkupFile.getEntry("server/default/conf/wrapper.conf");
        }
        if (wrapperEntry == null) {
            wrapperEntry = bkupFile.getEntry("bin\\..\\server\\default\\conf\\wrapper.conf");
        }
        if (wrapperEntry == null) {
            wrapperEntry = bkupFile.getEntry("server\\default\\conf\\wrapper.conf");
        }
        if (wrapperEntry != null ) {
            InputStream wrapperStream = bkupFile.getInputStream(wrapperEntry);
            String trayIconClass = "com.adventnet.start.ProductTrayIcon";
            Properties wrapperProp = new Properties();
            wrapperProp.load(wrapperStream);
            if (wrapperProp.containsValue(trayIconClass) && (System.getProperty("os.name").indexOf("Windows") != -1)) {
                return false;
            }
            if (("Linux".equals(System.getProperty("os.name"))) && (!wrapperProp.containsValue(trayIconClass))) {
                return false;
            }
            return true;
        }
        return true;
    }

    public static boolean isDataRestored() {
        return RestoreSDBackup.dataRestoreState;
    }

    public static String getErrorString() {
        return RestoreSDBackup.errString;
    }

    public static int getErrorCode() {
        return RestoreSDBackup.errorCode;
    }

    /**
     * Stores both the code and the message; restoreDatabase calls it with 0 after success.
     */
    public static void setErrorCode(int ec, String es) {
        RestoreSDBackup.errorCode = ec;
        RestoreSDBackup.errString = es;
    }

    /**
     * Loads the DynamicTables table from its .sql file first so its rows can be read; each row
     * maps column 2 to column 3 in row order, and DynamicTables itself is added under "Asset" so
     * the main pass skips it.
     */
    private HashMap dynamicTablesList(String dbserver) throws Exception{
        ArrayList ar = new ArrayList();
        ar.add("DynamicTables");
        
        restoreTableData(dbserver, ar, null);

        HashMap hm = new LinkedHashMap();
        Statement stmt = null;
        // restoreTableData leaves auto-commit off on con, and this query runs on that same
        // connection.
        stmt = con.createStatement();
        ResultSet rs = stmt.executeQuery("Select * from DynamicTables");
        try
        {
            while (rs.next())
            {
                hm.put(rs.getString(2), rs.getString(3));
            }
            hm.put("DynamicTables", "Asset");
        }
        catch (Exception e)
        {
            System.out.println("e==="+e);
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            
            if (stmt != null) {
                stmt.close();
            }
        }
        return hm;
    }

    /**
     * For each mapped name except DynamicTables, finds a definition in the CMDB, Helpdesk or
     * HelpDeskDynamic dictionary, removes its TableDetails row and drops the table; then the
     * cached definitions are removed, the tables recreated and their data loaded.
     */
    private void createDynamicTables(String dbserver, HashMap dynamicTablesHM) throws Exception {

        ArrayList tdArray = new ArrayList();
        ArrayList tdModuleArray = new ArrayList();
        ArrayList tdNameArray = new ArrayList();

        SchemaBrowserUtil.loadAllModuleDD();
        Statement stmt = null;

        try
        {
            // A new connection replaces the one updateSetupType closed.
            con = RelationalAPI.getInstance().getConnection();
            DatabaseMetaData dbMetaData = con.getMetaData();
             String catalog = con.getCatalog();
            
            stmt=con.createStatement();
            
            DataDictionary assetDD=SchemaBrowserUtil.getDataDictionary("CMDB");
            DataDictionary helpdeskDD=SchemaBrowserUtil.getDataDictionary("Helpdesk");
            DataDictionary helpdeskDynamicDD=SchemaBrowserUtil.getDataDictionary("HelpDeskDynamic");
            if(dynamicTablesHM != null)
            {
                Set keySet = dynamicTablesHM.keySet();
                Iterator itr = keySet.iterator();
                while(itr.hasNext())
                {
                   
                    String tableName = (String)itr.next();
                    
                    if(!"DynamicTables".equals(tableName))
                    {
                        // The CMDB dictionary is tried first, then Helpdesk, then HelpDeskDynamic;
                        // a name found in none is stored as null and createTables passes over it.
                        TableDefinition dynamicTableDef =assetDD.getTableDefinitionByName(tableName);
                        if(dynamicTableDef == null)
                        {
                            dynamicTableDef=helpdeskDD.getTableDefinitionByName(tableName);
                        }
                        if(dynamicTableDef == null)
                        {
                            dynamicTableDef=helpdeskDynamicDD.getTableDefinitionByName(tableName);
                        }
                        tdArray.add(dynamicTableDef);
                        tdNameArray.add(tableName);
                        tdModuleArray.add(dynamicTablesHM.get(tableName));
                        
                        PreparedStatement deleteStmt = con.prepareStatement("delete from TableDetails where TABLE_NAME = ?");
                        try {
                            deleteStmt.setString(1, tableName);
                            deleteStmt.executeUpdate();
                        } finally {
                            deleteStmt.close();
                        }
                        if("mysql".equals(dbserver))
                        {
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 0");
                            try {
                                stmt.executeUpdate("DROP TABLE " + tableName);
                            }
                            catch(Exception ex1) {
                                
                            }
                        }
                        else if("mssql".equals(dbserver))
                        {
                            try {
                                // The dropped-table set is reset for each name, so dependents are
                                // tracked per drop.
                                addedTableList = new ArrayList();
                                dropDynamicTablesForMssql(dbMetaData, catalog, dataBaseName, tableName);
                            }
                            catch(Exception ex1) {
                            }
                        }
                        else if("postgres".equals(dbserver))
                        {
                            try{
                                stmt.executeUpdate("DROP TABLE IF EXISTS "+tableName+" cascade");
                            }
                            catch(Exception e)
                            {
                                System.out.println("its not present "+tableName+"=="+e.getMessage());
                            }
                        }
                        if("mysql".equals(dbserver))
                        {
                            stmt.execute("set SESSION FOREIGN_KEY_CHECKS = 1");
                        }
                        else if("mssql".equals(dbserver))
                        {
                            try {
                                String alter = "ALTER TABLE ";
                                String constraint = " CHECK CONSTRAINT ALL";
                                stmt.executeUpdate(alter + tableName + constraint);
                            }
                            catch(Exception ex1) {
                            }
                        }
                     }
                }
            }
            
        }catch(Exception e){
            throw e;
        } finally { 
            if (stmt!=null) {
                stmt.close();
            }
                    
        }

        // Cached definitions are removed after the drops and before the tables are recreated; a
        // failure for one name is ignored.
        for(int i = 0; i < tdNameArray.size(); i++) {
            try {
                MetaDataUtil.removeTableDefinition((String)tdNameArray.get(i));
            }
            catch(Exception ex) {
                //ignore
            }
        }
        addedTableList = new ArrayList();
        // Tables are created from the end of the map backward, each one's module name read from
        // the same index.
        for (int i = tdArray.size(); i >0; i--) {
            createTables(tdArray, tdNameArray, (String)tdModuleArray.get(i-1), (TableDefinition)tdArray.get(i-1));
        }
        
        // Only tables createTableTest actually created are loaded from their .sql files.
        restoreTableData(dbserver, dynamicTableArrayList, null);
    }
    
    /**
     * Creates master tables from the same list before the table that references them, e.g. A with
     * a foreign key to B gives B then A; masters named CI, CIRelationships or workorder are not
     * followed, and a table already seen neither recurses nor is created again, which ends cycles.
     * Masters get the caller's module name.
     */
    private void createTables(ArrayList tdArray, ArrayList tdNameArray, String tableModuleName, TableDefinition tableDef) throws Exception{
        if (tableDef != null) {
            List fkdList = tableDef.getForeignKeyList();
            String tableName = tableDef.getTableName();
            boolean isNew = !addedTableList.contains(tableName);
            addedTableList.add(tableName);
            try {
                for(int i = 0; i < fkdList.size(); i++) {
                    ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkdList.get(i);
                    String masterTabName = fkd.getMasterTableName();
                    if(!("CI".equalsIgnoreCase(masterTabName) || "CIRelationships".equalsIgnoreCase(masterTabName) || !isNew || "workorder".equalsIgnoreCase(masterTabName))) {
                        if(tdNameArray.contains(masterTabName)) {
                            int index = tdNameArray.indexOf(masterTabName);
                            createTables(tdArray, tdNameArray, tableModuleName, (TableDefinition)tdArray.get(index));
                        }
                    }
                }
            }
            catch(Exception ex) {
                ex.printStackTrace();
                throw ex;
            }
             
            if(isNew) {
                createTableTest(tableModuleName, tableDef, tableName);
            }
        }
    }
        
    /**
     * Looks up TableDetails rows for the name; a ServiceCatalog table whose text after the last
     * "_" parses as a long, such as "Foo_12", goes to HelpDeskDynamic, otherwise Helpdesk, and the
     * table is created only when no row exists.
     */
    private void createTableTest(String tableModuleName, TableDefinition tableDef, String tableName) throws Exception {// NO I18N
        
        Criteria crit = new Criteria(Column.getColumn("TableDetails", "table_name"), tableName, 2, false);
        DataObject dynamicTabledaob = DataAccess.get("TableDetails", crit);
        if(tableModuleName.equals("ServiceCatalog")) {
            try {
                    String dynamicID = tableName.substring(tableName.lastIndexOf("_") + 1);
                    Long.parseLong(dynamicID);
                    tableModuleName = "HelpDeskDynamic";
            }
            catch(Exception ex) {
                tableModuleName = "Helpdesk";
            }
        }
        
        if(dynamicTabledaob.isEmpty()) {
            DataAccess.createTable(tableModuleName, tableDef);
            dynamicTableArrayList.add(tableName);
        }
    }
    
    /**
     * Drops tables that reference tableName in schema dbo first, recursing through them, then
     * disables constraints on tableName and drops it; addedTableList stops a table being dropped
     * twice, and drop errors are ignored.
     */
    private void dropDynamicTablesForMssql(DatabaseMetaData dbMetaData, String catalog, String dataBaseName, String tableName) throws Exception{
                ResultSet rs = dbMetaData.getExportedKeys(catalog, "dbo", tableName);
                ArrayList ar = new ArrayList();
                while (rs.next()) {
                    ar.add(rs.getString("FKTABLE_NAME"));
                }
                rs.close();
                for(int i = 0; i < ar.size(); i++) {
                    String fkTableName = (String)ar.get(i);
                    try {
                        if (fkTableName != null && !"null".equalsIgnoreCase(fkTableName)) {
                                dropDynamicTablesForMssql(dbMetaData,catalog, dataBaseName, fkTableName);
                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                    }
                }
                 
                if(!addedTableList.contains(tableName)) {
                    addedTableList.add(tableName);
                    Statement stmt1 = null;
                    try {
                        stmt1 = con.createStatement();
                        try {
                            stmt1.executeUpdate("ALTER TABLE " + tableName + "  NOCHECK CONSTRAINT ALL");
                        }
                        catch(Exception ex) {
                        }
                        stmt1.executeUpdate("DROP TABLE "+ tableName);
                    } catch (Exception e1) {
                    } finally{
                        if (stmt1 != null) {
                            stmt1.close();
                        }
                    }
                }
    }

    /**
     * Check whether web server is running or not
     * @param url String
     * @return boolean
     */
    private boolean isServerAlreadyRunning(String url) {
            // True only when the body equals the exact marker "ServiceDeskServerRunning"; a
            // refused connection returns false at once, and other IO errors retry after 500 ms
            // while canCheckAgain allows.
            boolean toReturn = false;
            String servlet = "/servlets/SDServerStatusServlet"; // NO I18N
            BufferedInputStream is = null;
            HttpURLConnection connection = null;
            ByteArrayOutputStream bos = null;
            try {
                connection = openConnection(url + servlet);
                if (connection == null) {
                    return false;
                }
                connection.setRequestMethod("GET"); // NO I18N

                is = new BufferedInputStream(connection.getInputStream());
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length = -1;

                // A length of -1 (unknown) still reads the body; only a declared length of 0 skips
                // it.
                if (connection.getContentLength() != 0) {
                    while ((length = is.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, length);
                    }
                }
                   
                byte[] result = bos.toByteArray();
                String resultString = "";

                if (result.length > 0) {
                    // Decoded with the platform default charset before the exact comparison.
                    resultString = new String(result);
                    currentCount =0;
                    if(resultString.equals("ServiceDeskServerRunning")){
                        toReturn = true;
                    }
                }

            }catch(ConnectException ce){

            }
            catch(IOException ie){
                currentCount++;
                if(canCheckAgain()){
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    toReturn = isServerAlreadyRunning(url);
                }
            }
            catch(Exception e){
                e.printStackTrace();
            }finally {
                try {
                    if (is != null) {
                        is.close();
                    }

                    closeConnection(connection);

                    if (bos != null) {
                        bos.close();
                    }
                } catch (Exception exp) {

                }
            }
            return toReturn;
    }
        
    /**
     * Opens an HttpURLConnection with input and output enabled; the caller sets the method to GET
     * afterwards.
     */
    private HttpURLConnection openConnection(String urlStr) throws Exception{
            URL urlObj = new URL(urlStr);
            HttpURLConnection connection = (HttpURLConnection)urlObj.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            return connection;
    }
        
    private void closeConnection(HttpURLConnection connection){
            if (connection != null) {
                connection.disconnect();
                // Only the local reference is cleared; the caller's variable is unchanged.
                connection = null;
            }
    }

    private boolean canCheckAgain(){
        return currentCount < MAX_COUNT;
    }
    
    /**
     * Drops each listed table and creates it again from the Helpdesk dictionary's definition on a
     * fresh connection, then loads their data from the .sql files; a null dictionary leaves the
     * tables untouched, and a drop or create failure is logged and rethrown.
     */
    private void addDynamicColumnTables(List dynamicColumnTables, String dbserver) throws Exception
    {
    	logout.write("\n In addDynamicColumTables \n");
    	DataDictionary helpdeskDD=SchemaBrowserUtil.getDataDictionary("Helpdesk");
    	if(helpdeskDD != null)
    	{
    		TableDefinition dynamicTableDefn = null;
    		try
    		{
    			con.close();
    			con = RelationalAPI.getInstance().getConnection();
    			for(Iterator it = dynamicColumnTables.iterator(); it.hasNext(); )
    			{
    				String tableName = (String)it.next();
    				dynamicTableDefn =helpdeskDD.getTableDefinitionByName(tableName);

    				logout.write("\n \n Going to drop table " + tableName);
    				RelationalAPI.getInstance().dropTable(tableName, false, null);
    				logout.write("\n Going to create table " + tableName);
    				RelationalAPI.getInstance().createTable(dynamicTableDefn, null);
    			}
    		}
    		catch(Exception e1)
    		{
    			logout.write("Exception while deleting and adding column ");
    			e1.printStackTrace();
    			throw e1;
    		}

    		logout.write("\n \n Going to restore tables \n");
    		restoreTableData(dbserver, dynamicColumnTables, null);
    	}
    }
    
    /**
     * Base names that extraction keeps untouched; filled in restoreDatabase for postgres before
     * the first archive is unpacked.
     */
    private Vector doNotReplace = new Vector();
}
