/*
 * Runs the restore tool as a separate process, through its shell script or a small Java caller,
 * from the bin folder of a fresh copy of the install. Each test then checks the tool's exit code,
 * its merged output, the files left under the install root and rows read back over plain JDBC.
 * Every test starts with install(), which copies the install, points its datasource settings at
 * the database named by system properties and loads schema.sql. That call also sets dbUrl, which
 * connect(), value() and loadSchema() need. Backups are made by copying the sample folder with
 * sample(), editing the copy, then packing it with pack().
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the packaged tool (target/install) in its own process from the bin folder of a copy of
 * the install, on the sample backup under stubs/, against MariaDB and PostgreSQL.
 */
public class RestoreSDBackupIT {

    /**
     * Path of the configuration folder relative to the install root; every settings file the tests
     * write or edit lives there.
     */
    private static final String CONF = "server/default/conf/";

    /**
     * JUnit supplies a new folder for each test, holding the install copy, the sample, the packed
     * backups and the input and output files of every run.
     */
    @TempDir
    File tmp;

    /**
     * JDBC URL chosen by the last install() call; it is null until then, so connect() cannot work
     * before install().
     */
    private String dbUrl;

    @Test
    public void restoresSampleIntoMariaDB() throws Exception {
        File root = install("mysql");
        // With the shared address set to localhost, failover is on but the localhost replacement
        // changes nothing, and the tool still prints the peer node notice checked below.
        write(new File(root, CONF + "fos.properties"), "fos.shared.address=localhost\nfos.peer.node=helpdesk-node-2\n");
        // A dynamic table whose foreign key leads back to itself
        File dictionary = new File(root, CONF + "data-dictionary.xml");
        write(dictionary, read(dictionary).replace("<primary-key columns=\"LOGID\"/>",
                "<primary-key columns=\"LOGID\"/><foreign-key columns=\"LOGID\" master=\"Asset_Extra_Log\" master-columns=\"LOGID\"/>"));
        File sample = sample();
        // wrapper.conf is skipped or kept by each archive's own rule; the second is spelled with backslashes
        addArchive(sample, "extras1.zip", zip("server/default/conf/wrapper.conf", "wrapper.app.parameter.1=com.adventnet.start.ProductTrayIcon\n"));
        // Besides wrapper.conf, this archive holds ../outside.txt, which points out of the install
        // root, and custom/tools.jar, whose content is itself a zip.
        addArchive(sample, "extras2.zip", zip("../outside.txt", "outside", "custom/tools.jar", zip("readme.txt", "inside the jar"),
                "bin\\..\\server\\default\\conf\\wrapper.conf", "wrapper.java.maxmemory=512\n"));

        // maybe is not an accepted answer, so the production question is asked again and y answers
        // it; the ISPRODUCTION check below reads that answer back as true.
        Run run = run(new File(root, "bin"), "maybe\ny\n", "", "sh", "RestoreSDBackup.sh", pack(sample, new File(tmp, "backup")).getPath(), "C");
        // The tool's output is the message of each assertion, so a failing check shows what the
        // tool printed.
        assertEquals(0, run.code, run.out);
        assertSampleRestored(root);
        assertEquals("true", value("select PARAMVALUE from globalconfig where CATEGORY = 'BUILDTYPE' and PARAMETER = 'ISPRODUCTION'"));
        assertTrue(run.out.contains("restart the peer node helpdesk-node-2"), run.out);

        assertTrue(run.out.contains("Skipped entry outside the destination folder: ../outside.txt"), run.out);
        assertFalse(new File(tmp, "outside.txt").exists());
        // The nested zip is unpacked into a folder named custom/tools.jar rather than kept as one
        // file.
        assertEquals("inside the jar", read(new File(root, "custom/tools.jar/readme.txt")));
        // The notice shows that one copy was not restored, and the file holds the content of the
        // copy in extras2.
        assertTrue(run.out.contains("\"wrapper.conf\" is not restored"), run.out);
        assertEquals("wrapper.java.maxmemory=512\n", read(new File(root, CONF + "wrapper.conf")));
    }

    @Test
    public void restoresSampleIntoPostgreSQLKeepingStartScripts() throws Exception {
        File root = install("postgres");
        File bin = new File(root, "bin");
        // The installed startDB.sh only echoes a marker, so the output shows which copy the tool
        // runs.
        write(new File(bin, "startDB.sh"), "echo installed startDB.sh ran\n");
        write(new File(root, CONF + "wrapper.conf"), "installed\n");
        File sample = sample();
        // This archive carries its own startDB.sh, startDB.bat and wrapper.conf; the last checks
        // show that none of them replaces or adds to the installed files, and that the installed
        // startDB.sh is the one run.
        addArchive(sample, "extras.zip", zip("bin/startDB.sh", "echo backup startDB.sh ran\n", "bin/startDB.bat", "rem backup\r\n",
                "server/default/conf/wrapper.conf", "from the backup\n"));
        // Packing straight into bin puts backup.zip in the caller's working folder, so the bare
        // name passed below resolves there.
        pack(sample, bin);

        // A caller in its own process, started with a bare file name in the folder holding the backup
        String classPath = "../lib/*" + File.pathSeparator + new File(Caller.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // With this second argument and no input, the run goes through without the production
        // question, as the check below confirms.
        Run run = run(bin, "", "", "java", "-cp", classPath, Caller.class.getName(), "backup.zip", "X");
        assertEquals(0, run.code, run.out);
        // Caller prints this after main returns, so the line shows both that main returned and the
        // status it left.
        assertTrue(run.out.contains("restored=true code=0 Data restored successfully"), run.out);
        assertFalse(run.out.contains("Production build"), run.out);
        assertSampleRestored(root);

        assertTrue(run.out.contains("installed startDB.sh ran"), run.out);
        assertEquals("echo installed startDB.sh ran\n", read(new File(bin, "startDB.sh")));
        assertFalse(new File(bin, "startDB.bat").exists());
        assertEquals("installed\n", read(new File(root, CONF + "wrapper.conf")));
    }

    @Test
    public void refusesWhileServerRunsAtTheSharedAddress() throws Exception {
        File root = install("mysql");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        // The tool asks this path whether the server is up, and this body is the marker that makes
        // it refuse.
        server.createContext("/servlets/SDServerStatusServlet", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] body = "ServiceDeskServerRunning".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                // The body follows the headers a moment later
                try {
                    // The refusal checked below depends on the tool waiting for the whole
                    // announced body rather than taking only what arrives with the headers.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                }
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        try {
            // getWebServerPort reads the port from this file, here the free port the test server
            // took.
            write(new File(root, CONF + "sample-bindings.xml"), "<service-bindings><binding name=\"WebServer\" port=\""
                    + server.getAddress().getPort() + "\"/></service-bindings>");
            write(new File(root, CONF + "fos.properties"), "fos.shared.address=127.0.0.2\nfos.peer.node=helpdesk-node-2\n");
            Run run = run(new File(root, "bin"), "y\n", "", "sh", "RestoreSDBackup.sh", pack(sample(), new File(tmp, "backup")).getPath(), "C");
            // The tool exits with 1, and the refusal comes before the production question and
            // before filelist.txt is extracted.
            assertEquals(1, run.code, run.out);
            assertTrue(run.out.contains("SEVERE : Server is running"), run.out);
            assertFalse(run.out.contains("Production build"), run.out);
            assertFalse(new File(root, "filelist.txt").exists());
            assertUntouched();
        } finally {
            // Stopping in finally frees the address even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void quitsAtTheProductionPrompt() throws Exception {
        File root = install("mysql");
        // maybe makes the tool ask again and q quits, which still ends with exit code 0 and
        // nothing restored.
        Run run = run(new File(root, "bin"), "maybe\nq\n", "", "sh", "RestoreSDBackup.sh", pack(sample(), new File(tmp, "backup")).getPath(), "C");
        assertEquals(0, run.code, run.out);
        // split drops trailing empty pieces, so n occurrences give n + 1 pieces only when text
        // follows the last one; for example "a Production build b Production build c" splits into
        // 3 pieces, giving 2.
        assertEquals(2, run.out.split("Production build").length - 1, run.out);
        assertFalse(new File(root, "filelist.txt").exists());
        assertUntouched();
    }

    @Test
    public void refusesBackupOfAnotherBuild() throws Exception {
        File root = install("mysql");
        File sample = sample();
        // The sample keeps each archive as a folder of that name, so this edits backup_info.xml
        // inside backup-data.zip before packing.
        File info = new File(sample, "backup-data.zip/backup_info.xml");
        // Only the build number differs from the sample, changed from 9100 to 9000, so this is
        // what makes the tool refuse.
        write(info, read(info).replace("<build-number>9100<", "<build-number>9000<"));
        Run run = run(new File(root, "bin"), "n\n", "", "sh", "RestoreSDBackup.sh", pack(sample, new File(tmp, "backup")).getPath(), "C");
        assertEquals(1, run.code, run.out);
        assertTrue(run.out.contains("Backup build number not compatible with existing build"), run.out);
        // Neither a table dump nor the info file is left in the install root, and the seeded row
        // keeps its value.
        assertFalse(new File(root, "WorkOrder.sql").exists());
        assertFalse(new File(root, "backup_info.xml").exists());
        assertUntouched();
    }

    @Test
    public void stopsOnMissingOrBrokenInput() throws Exception {
        File root = install("mysql");
        File sample = sample();
        File backup = pack(sample, new File(tmp, "backup"));
        // backup-data.zip holds no filelist.txt, so the tool stops with a message and exit code 0
        // rather than an error code.
        Run run = run(new File(root, "bin"), "n\n", "", "sh", "RestoreSDBackup.sh", new File(backup.getParentFile(), "backup-data.zip").getPath(), "C");
        assertEquals(0, run.code, run.out);
        assertTrue(run.out.contains("filelist.txt does not exist in the selected backup file"), run.out);

        // A listed archive whose entry data is corrupt, then missing
        File broken = pack(sample, new File(tmp, "broken"));
        File data = new File(broken.getParentFile(), "backup-data.zip");
        byte[] bytes = Files.readAllBytes(data.toPath());
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset; the code takes the
        // first occurrence to be the name in the entry's local header.
        int name = new String(bytes, "ISO-8859-1").indexOf("globalconfig.sql");
        // the deflate data of its last entry, globalconfig.sql, begins with an invalid block type
        bytes[name + "globalconfig.sql".length() + (bytes[name - 2] & 0xff) + ((bytes[name - 1] & 0xff) << 8)] = (byte) 0xff;
        Files.write(data.toPath(), bytes);
        run = run(new File(root, "bin"), "n\n", "", "sh", "RestoreSDBackup.sh", broken.getPath(), "C");
        // The corrupt entry ends the restore with exit code 1.
        assertEquals(1, run.code, run.out);
        assertTrue(run.out.contains("Unable to restore database"), run.out);

        assertTrue(data.delete());
        run = run(new File(root, "bin"), "n\n", "", "sh", "RestoreSDBackup.sh", broken.getPath(), "C");
        // A missing listed archive cancels the restore with exit code 0, unlike the corrupt one.
        assertEquals(0, run.code, run.out);
        assertTrue(run.out.contains("backup-data.zip not found. Restoration cancelled."), run.out);
        // Neither broken backup changes the seeded WorkOrder row.
        assertUntouched();

        // A data dictionary without the CMDB module: the restore fails and stays marked unfinished
        File dictionary = new File(root, CONF + "data-dictionary.xml");
        // restorestatus.txt is the mark checked below; after a successful restore,
        // assertSampleRestored finds it gone.
        write(dictionary, read(dictionary).replace("\"CMDB\"", "\"Assets\""));
        run = run(new File(root, "bin"), "n\n", "", "sh", "RestoreSDBackup.sh", backup.getPath(), "C");
        assertEquals(1, run.code, run.out);
        assertTrue(run.out.contains("Unable to restore database"), run.out);
        assertTrue(new File(root, "server/restorestatus.txt").exists());
    }

    @Test
    public void batchSizeIgnoredAndEmptyTables() throws Exception {
        File root = install("mysql");
        File sample = sample();
        File globalconfig = new File(sample, "backup-data.zip/globalconfig.sql");
        // The appended row is the only change to the globalconfig dump and is the row whose insert
        // fails: the first run stops on it, and the second succeeds only when errors in
        // globalconfig are ignored.
        write(globalconfig, read(globalconfig) + "('BUILDTYPE', N'ISPRODUCTION', N'false')\n");
        // A table dump with its header line alone
        write(new File(sample, "backup-data.zip/Arc_WorkOrder_Fields.sql"), "INSERT INTO Arc_WorkOrder_Fields (WORKORDERID, UDF_CHAR1, UDF_LONG1) VALUES \n");
        File backup = pack(sample, new File(tmp, "backup"));

        // Batches of one row: the rows before the failing one are committed
        Run run = run(new File(root, "bin"), "", "-Dsdp.restore.buffersize_kb=0", "sh", "RestoreSDBackup.sh", backup.getPath(), "X");
        assertEquals(1, run.code, run.out);
        assertTrue(run.out.contains("Unable to restore database"), run.out);
        assertEquals("3", value("select count(*) from globalconfig"));

        loadSchema(root);
        // The ignored table's failing row is reported and left out while the rest of the backup
        // goes in, so globalconfig again holds three rows and the other tables load.
        run = run(new File(root, "bin"), "", "-Dsdp.restore.error.ignoretables=globalconfig", "sh", "RestoreSDBackup.sh", backup.getPath(), "X");
        assertEquals(0, run.code, run.out);
        assertTrue(run.out.contains("Error ignored = "), run.out);
        assertEquals("3", value("select count(*) from globalconfig"));
        assertEquals("Globex", value("select VENDOR from Asset_Extra where ASSETID = 11"));
        // A dump with only its INSERT header leaves the table empty without failing the restore.
        assertEquals("0", value("select count(*) from Arc_WorkOrder_Fields"));
    }

    /**
     * A caller of the tool that reads its outcome after main returns.
     */
    public static class Caller {
        public static void main(String[] args) throws Exception {
            // The next line prints only if main returns rather than ending the JVM, and it reads
            // the static status left by this run.
            RestoreSDBackup.main(args);
            System.out.println("restored=" + RestoreSDBackup.isDataRestored() + " code=" + RestoreSDBackup.getErrorCode() + " " + RestoreSDBackup.getErrorString());
        }
    }

    private void assertSampleRestored(File root) throws Exception {
        assertEquals("3", value("select count(*) from WorkOrder"));
        // The restored text keeps its CR LF line break.
        assertEquals("Paper stuck in tray 2\r\nSecond floor", value("select DESCRIPTION from WorkOrder where WORKORDERID = 1"));
        assertEquals("2024-01-15", value("select CREATEDDATE from WorkOrder where WORKORDERID = 1"));
        assertEquals("mail.example.com", value("select PARAMVALUE from globalconfig where PARAMETER = 'SMTPServer'"));
        // Dynamic tables dropped, re-created (the master of Asset_Extra_Log first) and reloaded
        assertEquals("Globex", value("select VENDOR from Asset_Extra where ASSETID = 11"));
        assertEquals("Repaired", value("select NOTE from Asset_Extra_Log where LOGID = 2"));
        assertEquals("14 inch", value("select LAPTOP_MODEL from ServiceForm_12 where FORMID = 1"));
        // The restore also brings back the TableDetails row that names the module of
        // ServiceForm_12.
        assertEquals("HelpDeskDynamic", value("select MODULE_NAME from TableDetails where TABLE_NAME = 'ServiceForm_12'"));
        // The *_Fields tables re-created from the dictionary, which adds UDF_LONG1, and reloaded
        assertEquals("42", value("select UDF_LONG1 from WorkOrder_Fields where WORKORDERID = 1"));
        assertEquals("1", value("select UDF_LONG1 from SWorkOrder_Fields where WORKORDERID = 3"));
        assertEquals("Archived", value("select UDF_CHAR1 from Arc_WorkOrder_Fields where WORKORDERID = 100"));

        assertEquals("Toner ordered for the second floor printer.\n", read(new File(root, "fileAttachments/Request/1/printer.txt")));
        assertTrue(new File(root, CONF + "SnmpConfigurations.xml").isFile());
        // The working files that a restore leaves in the install root, and its status mark, must
        // all be gone after success.
        String[] gone = {"filelist.txt", "backup_info.xml", "WorkOrder.sql", "FileAttachments1.zip", "FileAttachmentPath.properties", "server/restorestatus.txt"};
        for (int i = 0; i < gone.length; i++) {
            assertFalse(new File(root, gone[i]).exists(), gone[i]);
        }
    }

    private void assertUntouched() throws Exception {
        // This is WorkOrder 1 as schema.sql leaves it at install, the state that every refusing or
        // failing test expects to keep.
        assertEquals("Welcome", value("select TITLE from WorkOrder where WORKORDERID = 1"));
    }

    /**
     * A copy of the install whose settings point at the given database, loaded with the schema.
     */
    private File install(String adapter) throws Exception {
        // Every test copies into the same tmp/install path, which is fresh because the temporary
        // folder is per test.
        File root = new File(tmp, "install");
        // The copy comes from the install.dir system property; with a null folder, cp runs in the
        // test JVM's working folder.
        run(null, "", "", "cp", "-R", System.getProperty("install.dir"), root.getPath());
        // The adapter name picks the system property, for example mysql.url for the adapter mysql.
        dbUrl = System.getProperty(adapter + ".url");
        // The values go into the attributes unescaped, so they must hold no quote, < or &.
        write(new File(root, CONF + "datasource-configuration.xml"), "<datasource-configuration><adapter name=\"" + adapter + "\"/><datasource url=\""
                + dbUrl + "\" user=\"" + System.getProperty("db.user") + "\" password=\"" + System.getProperty("db.password") + "\"/></datasource-configuration>");
        loadSchema(root);
        return root;
    }

    private void loadSchema(File root) throws Exception {
        // Lines starting with -- are removed and the text is split at every semicolon, so
        // schema.sql must keep semicolons out of literals and out of comments that start mid-line.
        String[] statements = read(new File(root, CONF + "schema.sql")).replaceAll("(?m)^--.*$", "").split(";");
        Connection con = connect();
        try {
            Statement stmt = con.createStatement();
            for (int i = 0; i < statements.length; i++) {
                // Blank pieces, such as the one after the last semicolon, are skipped.
                if (statements[i].trim().length() > 0) {
                    stmt.execute(statements[i]);
                }
            }
        } finally {
            con.close();
        }
    }

    /**
     * A plain JDBC connection made by the test itself, separate from the tool's RelationalAPI;
     * each caller closes it.
     */
    private Connection connect() throws Exception {
        return DriverManager.getConnection(dbUrl, System.getProperty("db.user"), System.getProperty("db.password"));
    }

    private String value(String sql) throws Exception {
        Connection con = connect();
        try {
            ResultSet rs = con.createStatement().executeQuery(sql);
            // Returns the first column of the first row as text, or null when there are no rows;
            // count(*) comes back as digits such as "3".
            return rs.next() ? rs.getString(1) : null;
        } finally {
            con.close();
        }
    }

    private File sample() throws Exception {
        File sample = new File(tmp, "sample");
        // Copies the sample backup so each test edits its own copy; its folders are named after
        // the archives they become, such as backup.zip and backup-data.zip.
        run(null, "", "", "cp", "-R", "stubs/sample", sample.getPath());
        return sample;
    }

    /**
     * Packs the backup folder into its archives in dest, as the server's backup job would.
     */
    private File pack(File sample, File dest) throws Exception {
        // The script leaves backup.zip and the other archives side by side in dest, which is how
        // backup-data.zip is found next to it.
        Run run = run(null, "", "", "sh", "stubs/pack-backup.sh", sample.getPath(), dest.getPath());
        assertEquals(0, run.code, run.out);
        return new File(dest, "backup.zip");
    }

    /**
     * Adds a ready archive to the backup and lists it in filelist.txt.
     */
    private void addArchive(File sample, String name, byte[] archive) throws Exception {
        // The archive sits at the top of the sample folder, beside the archive folders, and its
        // name is added as a new line of filelist.txt, which must already end with a line break.
        Files.write(new File(sample, name).toPath(), archive);
        File filelist = new File(sample, "backup.zip/filelist.txt");
        write(filelist, read(filelist) + name + "\n");
    }

    /**
     * A zip of entry names each followed by its content, a String or a byte[].
     */
    private static byte[] zip(Object... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zos = new ZipOutputStream(bytes);
        // Arguments go in name and content pairs, so an odd count fails on the last name, and
        // content of another type fails the cast; for example zip("a.txt", "x", "b.zip", zip(...))
        // gives two entries, the second a nested zip.
        for (int i = 0; i < entries.length; i += 2) {
            zos.putNextEntry(new ZipEntry((String) entries[i]));
            zos.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
            zos.closeEntry();
        }
        // Closing writes the central directory, so the bytes form a complete zip only after this.
        zos.close();
        return bytes.toByteArray();
    }

    /**
     * Outcome of one process: its exit value, and its standard output and error merged into one
     * text.
     */
    private static class Run {
        int code;
        String out;
    }

    private Run run(File dir, String input, String javaOpts, String... command) throws Exception {
        // Input and output go through files in the test's folder, so the process never blocks on a
        // full pipe and all its output is there once it ends.
        File in = File.createTempFile("stdin", ".txt", tmp);
        File out = File.createTempFile("stdout", ".txt", tmp);
        write(in, input);
        ProcessBuilder pb = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        // JAVA_OPTS is always set, to the given options or an empty string, so a value from the
        // test JVM's environment is not passed on.
        pb.redirectInput(in).redirectOutput(out).environment().put("JAVA_OPTS", javaOpts);
        Process process = pb.start();
        // Each run gets 180 seconds; the failure message names the next-to-last argument, which
        // for the restore runs is the backup path.
        assertTrue(process.waitFor(180, TimeUnit.SECONDS), "timed out: " + command[command.length - 2]);
        Run run = new Run();
        run.code = process.exitValue();
        run.out = read(out);
        return run;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    private static void write(File file, String text) throws Exception {
        FileWriter writer = new FileWriter(file);
        writer.write(text);
        writer.close();
    }
}
