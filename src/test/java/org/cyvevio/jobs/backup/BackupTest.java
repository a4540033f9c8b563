/*
 * Each test first calls open, which rebuilds the two tables on the given database with two rows
 * each. Parent 2 has a NULL name and child 11 a NULL note. The tests then drive the manager's
 * backup, backupToSql and restore, and check the tables through separate plain JDBC connections
 * built from the snip manager's data source. Backup files go into the JUnit temporary directory
 * and are read back as a serialized BackupData to inspect table order, columns and rows. The rows
 * helper flattens each result row into one pipe-joined string, so whole tables compare as lists of
 * strings.
 */
package org.cyvevio.jobs.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.inface.IBackupManager;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.inface.IDataSource;
import org.cyvevio.jobs.Databases;
import org.cyvevio.meta.BackupData;
import org.cyvevio.meta.ColumnReplace;
import org.cyvevio.meta.MetaIndex;
import org.cyvevio.meta.MetaTable;
import org.cyvevio.meta.TableReplace;
import org.cyvevio.utils.policy.BackupPolicy;
import org.cyvevio.utils.policy.Constraint;
import org.cyvevio.utils.policy.RestorePolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Backup and restore of BKP_PARENT and BKP_CHILD (foreign key to the parent) on a real database.
 */
class BackupTest {

    /**
     * ORDER BY ID makes the compared lists independent of the order in which a database returns
     * rows.
     */
    private static final String PARENT_ROWS = "SELECT ID, NAME, AMOUNT FROM BKP_PARENT ORDER BY ID";
    private static final String CHILD_ROWS = "SELECT ID, PARENT_ID, NOTE FROM BKP_CHILD ORDER BY ID";

    /**
     * JUnit gives each test its own empty directory, so backup files of one test never meet those
     * of another.
     */
    @TempDir
    Path dir;

    /**
     * The child table is dropped before the parent, because its foreign key references the parent.
     * IF EXISTS lets a server database that still holds tables from an earlier run be reused.
     */
    private IDataManager open(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        sql(manager, "DROP TABLE IF EXISTS BKP_CHILD", "DROP TABLE IF EXISTS BKP_PARENT",
                "CREATE TABLE BKP_PARENT (ID INTEGER NOT NULL PRIMARY KEY, NAME VARCHAR(40), AMOUNT INTEGER)",
                "CREATE INDEX BKP_PARENT_NAME ON BKP_PARENT (NAME)",
                "CREATE TABLE BKP_CHILD (ID INTEGER NOT NULL PRIMARY KEY, PARENT_ID INTEGER NOT NULL, NOTE VARCHAR(40),"
                        + " FOREIGN KEY (PARENT_ID) REFERENCES BKP_PARENT (ID))",
                "INSERT INTO BKP_PARENT VALUES (1, 'a', 10)", "INSERT INTO BKP_PARENT VALUES (2, NULL, 20)",
                "INSERT INTO BKP_CHILD VALUES (10, 1, 'x')", "INSERT INTO BKP_CHILD VALUES (11, 2, NULL)");
        return manager;
    }

    /**
     * Each call opens a new connection, and callers close it with try-with-resources. A URL that
     * does not start with jdbc: gets jdbc:derby: put in front of it.
     */
    private static Connection connect(IDataManager manager) throws Exception {
        IDataSource source = manager.getSnipManager().getDataSource();
        String url = source.getURL();
        return DriverManager.getConnection(url.startsWith("jdbc:") ? url : "jdbc:derby:" + url, source.getUser(),
                source.getPassword());
    }

    /**
     * The commands run in order on one statement, and the first failure throws and skips the rest.
     * A new JDBC connection starts in auto-commit mode, so each change is committed before the
     * manager reads.
     */
    private static void sql(IDataManager manager, String... commands) throws Exception {
        try (Connection connection = connect(manager); Statement st = connection.createStatement()) {
            for (String command : commands) {
                st.execute(command);
            }
        }
    }

    /**
     * String.valueOf and StringBuilder.append both turn SQL NULL into the text null. For example,
     * parent row 2 becomes "2|null|20".
     */
    private static List<String> rows(IDataManager manager, String query) throws Exception {
        List<String> result = new ArrayList<String>();
        try (Connection connection = connect(manager); Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append('|').append(rs.getString(i));
                }
                result.add(row.toString());
            }
        }
        return result;
    }

    /**
     * The file is expected to hold exactly one serialized BackupData; any other class makes the
     * cast fail.
     */
    private BackupData read(String fileName) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(dir.resolve(fileName).toFile()))) {
            return (BackupData) in.readObject();
        }
    }

    /**
     * Names are upper-cased because PostgreSQL reports unquoted identifiers in lower case.
     */
    private static List<String> names(List<MetaTable> tables) {
        List<String> result = new ArrayList<String>();
        for (MetaTable table : tables) {
            result.add(table.getName().toUpperCase(Locale.ROOT));
        }
        return result;
    }

    /**
     * Returns null when no table matches, so a missing table surfaces as a NullPointerException in
     * the asserts that follow.
     */
    private static MetaTable find(List<MetaTable> tables, String name) {
        for (MetaTable table : tables) {
            if (table.getName().equalsIgnoreCase(name)) {
                return table;
            }
        }
        return null;
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.H2, Databases.POSTGRESQL })
    void backupClearRestoreGivesTheSameRowsParentsFirst(String context) throws Exception {
        IDataManager manager = open(context);
        List<String> parents = rows(manager, PARENT_ROWS);
        List<String> children = rows(manager, CHILD_ROWS);
        // The tables are named child first and in mixed case; the next check expects the backup to
        // sort parents first anyway.
        manager.getBackup().backup(dir.toString(), null, "all.bak", BackupPolicy.ALL_TABLES, false, "bkp_child",
                "BKP_PARENT");
        BackupData data = read("all.bak");
        assertEquals(List.of("BKP_PARENT", "BKP_CHILD"), names(data.getSorted()));
        // After sorting, index 1 is BKP_CHILD, with its 3 columns and 2 rows.
        assertEquals(3, data.getSorted().get(1).getColumns().size());
        assertEquals(2, data.getSorted().get(1).getData().size());
        // Children are deleted first so the foreign key never points at a missing parent.
        sql(manager, "DELETE FROM BKP_CHILD", "DELETE FROM BKP_PARENT");
        // Both tables still exist, only empty, so ONLY_EXISTS_TABLES restores into them.
        manager.getBackup().restore(dir.toString(), null, "all.bak", RestorePolicy.ONLY_EXISTS_TABLES, false);
        assertEquals(parents, rows(manager, PARENT_ROWS));
        assertEquals(children, rows(manager, CHILD_ROWS));
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.H2, Databases.POSTGRESQL })
    void snipManagerReadsColumnsKeysIndexesAndRows(String context) throws Exception {
        IDataManager manager = open(context);
        // Tables are looked up by name in the returned list, which may hold other tables too.
        List<MetaTable> tables = manager.getSnipManager().getTables(null);
        MetaTable parent = find(tables, "BKP_PARENT");
        MetaTable child = find(tables, "BKP_CHILD");
        assertEquals(List.of("ID", "NAME", "AMOUNT"),
                parent.getColumns().stream().map(c -> c.COLUMN_NAME.toUpperCase(Locale.ROOT)).toList());
        assertEquals("ID", parent.getPrimaryKeys().get(0).COLUMN_NAME.toUpperCase(Locale.ROOT));
        assertEquals("BKP_PARENT", child.getImportedKeys().get(0).PKTABLE_NAME.toUpperCase(Locale.ROOT));
        assertEquals("PARENT_ID", child.getImportedKeys().get(0).FKCOLUMN_NAME.toUpperCase(Locale.ROOT));
        assertEquals("BKP_CHILD", parent.getExportedKeys().get(0).FKTABLE_NAME.toUpperCase(Locale.ROOT));
        assertTrue(parent.getIndexList().stream().map((MetaIndex i) -> i.COLUMN_NAME.toUpperCase(Locale.ROOT))
                .toList().contains("NAME"));
        // a table given only by name, in another case: its structure is loaded with the rows
        MetaTable loaded = manager.getSnipManager().getTableData(new MetaTable(null, "bkp_child", null));
        assertEquals(3, loaded.getColumns().size());
        assertEquals(1, loaded.getImportedKeys().size());
        assertEquals(2, loaded.getData().size());
        assertEquals("x", loaded.getData().get(0)[2]);
    }

    @Test
    void noNamesMeansEveryTableAndNotEmptyLeavesOutEmptyOnes() throws Exception {
        IDataManager manager = open(Databases.H2);
        sql(manager, "CREATE TABLE BKP_EMPTY (ID INTEGER)");
        IBackupManager backup = manager.getBackup();
        // With no table names the backup takes every table. The exact list expected means the
        // database must hold no other tables.
        backup.backup(dir.toString(), null, "all.bak", BackupPolicy.ALL_TABLES, false);
        assertEquals(List.of("BKP_PARENT", "BKP_CHILD", "BKP_EMPTY"), names(read("all.bak").getSorted()));
        // An empty schema string is passed here and null above; both are expected to reach the
        // same tables.
        backup.backup(dir.toString(), "", "full.bak", BackupPolicy.NOT_EMPTY_TABLES, false);
        assertEquals(List.of("BKP_PARENT", "BKP_CHILD"), names(read("full.bak").getSorted()));
    }

    @Test
    void replacesAreWrittenOnlyWithUseReplacesAndByTheirConstraint() throws Exception {
        IDataManager manager = open(Databases.H2);
        IBackupManager backup = manager.getBackup();
        // Table and column names are given in mixed case. Parent names all become hidden, while
        // AMOUNT becomes 0 only where it is greater than 15: row 1 keeps 10 and row 2 turns 20
        // into 0. Child NOTE x becomes y, and the NULL note of row 11 stays NULL.
        backup.setDataReplace(new TableReplace("bkp_parent", new ColumnReplace("name", "hidden"),
                new ColumnReplace("AMOUNT", 15, 0, Constraint.GREATER_THAN)),
                new TableReplace("BKP_CHILD", new ColumnReplace("NOTE", "x", "y", null)));
        // Only this backup applies the replaces; the next one, with false, stores the real values.
        backup.backup(dir.toString(), null, "replaced.bak", BackupPolicy.ALL_TABLES, true, "BKP_PARENT", "BKP_CHILD");
        backup.backup(dir.toString(), null, "stored.bak", BackupPolicy.ALL_TABLES, false, "BKP_PARENT", "BKP_CHILD");
        sql(manager, "DELETE FROM BKP_CHILD", "DELETE FROM BKP_PARENT");
        backup.restore(dir.toString(), null, "replaced.bak", RestorePolicy.ONLY_EXISTS_TABLES, false);
        assertEquals(List.of("1|hidden|10", "2|hidden|0"), rows(manager, PARENT_ROWS));
        assertEquals(List.of("10|1|y", "11|2|null"), rows(manager, CHILD_ROWS));
        List<MetaTable> stored = read("stored.bak").getSorted();
        // Index 0 is BKP_PARENT and index 1 BKP_CHILD, the parents-first order checked in the
        // first test.
        assertEquals("a", stored.get(0).getData().get(0)[1]);
        assertEquals("x", stored.get(1).getData().get(0)[2]);
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.H2, Databases.POSTGRESQL })
    void sqlScriptRecreatesTheTablesOnAnEmptyDatabase(String context) throws Exception {
        IDataManager manager = open(context);
        List<String> parents = rows(manager, PARENT_ROWS);
        List<String> children = rows(manager, CHILD_ROWS);
        manager.getBackup().backupToSql(dir.toString(), null, "all.sql", BackupPolicy.ALL_TABLES, false, "BKP_CHILD",
                "BKP_PARENT");
        String script = Files.readString(dir.resolve("all.sql"));
        // The script is passed as the failure message so a wrong order can be read off directly.
        assertTrue(script.toUpperCase(Locale.ROOT).indexOf("CREATE TABLE BKP_PARENT") < script.toUpperCase(
                Locale.ROOT).indexOf("CREATE TABLE BKP_CHILD"), script);
        sql(manager, "DROP TABLE BKP_CHILD", "DROP TABLE BKP_PARENT");
        // Splitting on a semicolon followed by a newline relies on the generator ending each
        // statement that way. Trailing empty pieces are dropped by String.split.
        sql(manager, script.split(";\n"));
        assertEquals(parents, rows(manager, PARENT_ROWS));
        assertEquals(children, rows(manager, CHILD_ROWS));
        // The orphan insert must fail, which proves the script recreated the foreign key and not
        // just the tables.
        assertThrows(Exception.class, () -> sql(manager, "INSERT INTO BKP_CHILD VALUES (13, 99, 'orphan')"));
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.H2, Databases.POSTGRESQL })
    void restorePoliciesForMissingTables(String context) throws Exception {
        IDataManager manager = open(context);
        List<String> parents = rows(manager, PARENT_ROWS);
        List<String> children = rows(manager, CHILD_ROWS);
        IBackupManager backup = manager.getBackup();
        backup.backup(dir.toString(), null, "all.bak", BackupPolicy.ALL_TABLES, false, "BKP_PARENT", "BKP_CHILD");
        // Afterwards the parent table exists but is empty, while the child table is gone.
        sql(manager, "DROP TABLE BKP_CHILD", "DELETE FROM BKP_PARENT");
        SnipManagerException e = assertThrows(SnipManagerException.class, () -> backup.restore(dir.toString(), null,
                "all.bak", RestorePolicy.THROW_IF_NOT_TABLE, false));
        assertTrue(e.getMessage().toUpperCase(Locale.ROOT).contains("BKP_CHILD"), e.getMessage());
        // Restores the parent rows and skips the missing child table, which then still does not
        // exist.
        backup.restore(dir.toString(), null, "all.bak", RestorePolicy.ONLY_EXISTS_TABLES, false);
        assertEquals(parents, rows(manager, PARENT_ROWS));
        assertFalse(manager.getSnipManager().isTableExists(null, "BKP_CHILD"));
        sql(manager, "DROP TABLE BKP_PARENT");
        // With both tables dropped, TRY_TO_CREATE must create them in parent-first order and fill
        // them, as the rows and the rejected orphan show.
        backup.restore(dir.toString(), null, "all.bak", RestorePolicy.TRY_TO_CREATE, false);
        assertEquals(parents, rows(manager, PARENT_ROWS));
        assertEquals(children, rows(manager, CHILD_ROWS));
        assertThrows(Exception.class, () -> sql(manager, "INSERT INTO BKP_CHILD VALUES (13, 99, 'orphan')"));
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.H2, Databases.POSTGRESQL })
    void silentCreateGoesOnPastATableItCannotCreate(String context) throws Exception {
        IDataManager manager = open(context);
        // Either name may or may not be in use, so each drop is tried and its failure ignored.
        for (String drop : new String[] { "DROP VIEW BKP_ALT", "DROP TABLE BKP_ALT" }) {
            try {
                sql(manager, drop); // what a former run on the server left
            } catch (Exception absent) {
            }
        }
        sql(manager, "CREATE TABLE BKP_ALT (ID INTEGER)", "INSERT INTO BKP_ALT VALUES (1)");
        IBackupManager backup = manager.getBackup();
        backup.backup(dir.toString(), null, "all.bak", BackupPolicy.ALL_TABLES, false, "BKP_ALT", "BKP_PARENT",
                "BKP_CHILD");
        List<String> parents = rows(manager, PARENT_ROWS);
        // a view holds the name of the first table in the backup, so that table cannot be created
        sql(manager, "DROP TABLE BKP_CHILD", "DROP TABLE BKP_PARENT", "DROP TABLE BKP_ALT",
                "CREATE VIEW BKP_ALT AS SELECT 2 AS ID");
        // Without SILENT the failed create of BKP_ALT aborts the restore.
        assertThrows(SnipManagerException.class, () -> backup.restore(dir.toString(), null, "all.bak",
                RestorePolicy.TRY_TO_CREATE, false));
        backup.restore(dir.toString(), null, "all.bak", RestorePolicy.TRY_TO_CREATE_SILENT, false);
        // The view still answers 2, so the silent restore left it alone and went on to create and
        // fill the parent and child tables.
        assertEquals(List.of("2"), rows(manager, "SELECT ID FROM BKP_ALT"));
        assertEquals(parents, rows(manager, PARENT_ROWS));
        assertEquals(2, rows(manager, CHILD_ROWS).size());
    }

    @Test
    void scriptsAndCommandsRunAroundBackupAndRestore() throws Exception {
        IDataManager manager = open(Databases.H2);
        IBackupManager backup = manager.getBackup();
        // The before script is a test resource. The checks below show that the backup then holds a
        // third parent row and a third child row, so the script ran before the rows were read.
        backup.setExecuteBefore(new File(getClass().getResource("/backup/before.sql").toURI()));
        backup.setExecuteAfter("UPDATE BKP_PARENT SET AMOUNT = 0");
        backup.backup(dir.toString(), null, "all.bak", BackupPolicy.ALL_TABLES, false, "BKP_PARENT", "BKP_CHILD");
        List<MetaTable> tables = read("all.bak").getSorted();
        assertEquals("3|c;d|30", tables.get(0).getData().get(2)[0] + "|" + tables.get(0).getData().get(2)[1] + "|"
                + tables.get(0).getData().get(2)[2]);
        assertEquals(3, tables.get(1).getData().size());
        // The after command ran once the backup was written, so the live amounts are 0 while the
        // file keeps the originals.
        assertEquals(List.of("1|a|0", "2|null|0", "3|c;d|0"), rows(manager, PARENT_ROWS));
        sql(manager, "DELETE FROM BKP_CHILD", "DELETE FROM BKP_PARENT");
        // execute false: neither the script (it would add row 3 twice) nor the command runs
        backup.restore(dir.toString(), null, "all.bak", RestorePolicy.ONLY_EXISTS_TABLES, false);
        assertEquals(List.of("1|a|10", "2|null|20", "3|c;d|30"), rows(manager, PARENT_ROWS));
        // With execute true, the before commands empty both tables ahead of the restore, so no
        // manual delete is needed here. The final check expects each amount one above the
        // backed-up value.
        backup.setExecuteBefore(new File[0]);
        backup.setExecuteBefore("DELETE FROM BKP_CHILD", "DELETE FROM BKP_PARENT");
        backup.setExecuteAfter(new File(getClass().getResource("/backup/after.sql").toURI()));
        backup.setExecuteAfter(new String[0]);
        backup.restore(dir.toString(), null, "all.bak", RestorePolicy.ONLY_EXISTS_TABLES, true);
        assertEquals(List.of("1|a|11", "2|null|21", "3|c;d|31"), rows(manager, PARENT_ROWS));
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.H2, Databases.POSTGRESQL })
    void valuesOfEachKindComeBackFromFileAndScript(String context) throws Exception {
        IDataManager manager = open(context);
        // PostgreSQL needs BYTEA, TEXT and decode for the binary and long text columns; H2 uses
        // VARBINARY, CLOB and an X'' literal.
        boolean pg = Databases.POSTGRESQL.equals(context);
        // Ordering by K and then NOTE fixes the order of the three rows, including the two with a
        // NULL key.
        String select = "SELECT * FROM BKP_TYPES ORDER BY K, NOTE";
        // the first column is null in two rows, every column in one
        sql(manager, "DROP TABLE IF EXISTS BKP_TYPES", "CREATE TABLE BKP_TYPES (NOTE VARCHAR(20), K INTEGER, B BOOLEAN,"
                + " D DATE, T TIMESTAMP, N DECIMAL(10,2), C CHAR(3), BIN " + (pg ? "BYTEA" : "VARBINARY(8)") + ", TX "
                + (pg ? "TEXT" : "CLOB") + ", V VARCHAR)", "INSERT INTO BKP_TYPES VALUES ('a', 1, TRUE, DATE '2024-02-03', "
                + "TIMESTAMP '2024-02-03 04:05:06.5', 12.34, 'ab', " + (pg ? "decode('01ff', 'hex')" : "X'01ff'")
                + ", 'it''s long', 'any')", "INSERT INTO BKP_TYPES (K) VALUES (2)", "INSERT INTO BKP_TYPES (NOTE) VALUES (NULL)");
        List<String> stored = rows(manager, select);
        IBackupManager backup = manager.getBackup();
        backup.backup(dir.toString(), null, "types.bak", BackupPolicy.ALL_TABLES, false, "BKP_TYPES");
        backup.backupToSql(dir.toString(), null, "types.sql", BackupPolicy.ALL_TABLES, false, "BKP_TYPES");
        sql(manager, "DELETE FROM BKP_TYPES");
        backup.restore(dir.toString(), null, "types.bak", RestorePolicy.ONLY_EXISTS_TABLES, false);
        assertEquals(stored, rows(manager, select));
        sql(manager, "DROP TABLE BKP_TYPES");
        // Dropping the table first checks that the script alone recreates it with every column
        // type and value.
        sql(manager, Files.readString(dir.resolve("types.sql")).split(";\n"));
        assertEquals(stored, rows(manager, select));
    }

    @Test
    void restoreWritesToTheTablesOfTheGivenSchema() throws Exception {
        // No open call here: this test builds its own tables in schema BKP_S and passes that
        // schema to backup and restore.
        IDataManager manager = Databases.open(Databases.H2);
        sql(manager, "CREATE SCHEMA BKP_S", "CREATE TABLE BKP_S.BKP_PARENT (ID INTEGER PRIMARY KEY, NAME VARCHAR(9))",
                "CREATE TABLE BKP_S.BKP_CHILD (ID INTEGER PRIMARY KEY, PARENT_ID INTEGER REFERENCES BKP_S.BKP_PARENT)",
                "INSERT INTO BKP_S.BKP_PARENT VALUES (1, 'a')", "INSERT INTO BKP_S.BKP_CHILD VALUES (5, 1)");
        IBackupManager backup = manager.getBackup();
        backup.backup(dir.toString(), "BKP_S", "s.bak", BackupPolicy.ALL_TABLES, false);
        sql(manager, "DELETE FROM BKP_S.BKP_CHILD", "DELETE FROM BKP_S.BKP_PARENT");
        backup.restore(dir.toString(), "BKP_S", "s.bak", RestorePolicy.ONLY_EXISTS_TABLES, false);
        assertEquals(List.of("1|a"), rows(manager, "SELECT * FROM BKP_S.BKP_PARENT"));
        sql(manager, "DROP TABLE BKP_S.BKP_CHILD", "DROP TABLE BKP_S.BKP_PARENT");
        backup.restore(dir.toString(), "BKP_S", "s.bak", RestorePolicy.TRY_TO_CREATE, false);
        assertEquals(List.of("5|1"), rows(manager, "SELECT * FROM BKP_S.BKP_CHILD"));
        // Parent 9 does not exist, so the insert must fail on the foreign key the restore
        // recreated inside the schema.
        assertThrows(Exception.class, () -> sql(manager, "INSERT INTO BKP_S.BKP_CHILD VALUES (6, 9)"));
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.DERBY, Databases.MYSQL })
    void h2BackupIsRestoredIntoNewTablesOfAnotherDatabase(String context) throws Exception {
        IDataManager h2 = open(Databases.H2);
        h2.getBackup().backup(dir.toString(), null, "all.bak", BackupPolicy.ALL_TABLES, false, "BKP_PARENT", "BKP_CHILD");
        IDataManager other = Databases.open(context);
        // Only the MySQL database is cleared first, so TRY_TO_CREATE can create both tables.
        if (Databases.MYSQL.equals(context)) {
            sql(other, "DROP TABLE IF EXISTS BKP_CHILD", "DROP TABLE IF EXISTS BKP_PARENT");
        }
        other.getBackup().restore(dir.toString(), null, "all.bak", RestorePolicy.TRY_TO_CREATE, false);
        assertEquals(rows(h2, PARENT_ROWS), rows(other, PARENT_ROWS));
        assertEquals(rows(h2, CHILD_ROWS), rows(other, CHILD_ROWS));
    }

    @Test
    void derbyScriptRunsOnAnEmptyDerbyDatabase() throws Exception {
        IDataManager derby = Databases.open(Databases.DERBY);
        sql(derby, "CREATE TABLE BKP_T (ID INTEGER, T TIMESTAMP, B BLOB)",
                "INSERT INTO BKP_T VALUES (1, '2024-02-03 04:05:06.5', NULL)");
        derby.getBackup().backupToSql(dir.toString(), null, "t.sql", BackupPolicy.ALL_TABLES, false, "BKP_T");
        // A second open is expected to give a database without BKP_T, or the script's create would
        // fail.
        IDataManager empty = Databases.open(Databases.DERBY);
        // The pattern also accepts a blank line after each semicolon.
        sql(empty, Files.readString(dir.resolve("t.sql")).split(";\n\n?"));
        assertEquals(rows(derby, "SELECT * FROM BKP_T"), rows(empty, "SELECT * FROM BKP_T"));
    }
}
