/*
 * Runs the same save, page, update and delete jobs through CyveVio managers whose query builders
 * speak Oracle or DB2, while the data sits in H2 in-memory databases set to the matching
 * compatibility mode; MSSQL is checked only through its jTDS data source. Each test gets its own
 * database through url(), and init() sets the table validation policy before the manager is built.
 * runJobs takes the paging call as a function, so each dialect supplies its own way of listing a
 * page and is still held to the same expected ids.
 */
package org.cyvevio.jobs.dialects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.cyvevio.CyveVio;
import org.cyvevio.bundle.DefaultMappingProvider;
import org.cyvevio.db.h2.H2Connector;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.exception.DataSourceException;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.DefaultContextProvider;
import org.cyvevio.impl.DefaultSnipBuilderProvider;
import org.cyvevio.impl.DummyConnectorProvider;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.SnipType;
import org.cyvevio.utils.policy.TableValidationPolicy;
import org.junit.jupiter.api.Test;

import net.sourceforge.jtds.jdbcx.JtdsDataSource;

/**
 * Oracle and DB2 on H2 in their compatibility modes; MSSQL only as far as its data source.
 */
class DialectsTest {

    /**
     * Shared by every test in the class; each url() call raises it before use, so no two calls
     * open the same in-memory database.
     */
    private static int counter;

    /**
     * For mode "DB2" after one earlier call this gives
     * jdbc:h2:mem:dialects2;MODE=DB2;DB_CLOSE_DELAY=-1; the delay of -1 keeps the database alive
     * after its last connection closes, so the DriverManager connections opened later see the
     * tables the manager made.
     */
    private static String url(String mode) {
        return "jdbc:h2:mem:dialects" + (++counter) + ";MODE=" + mode + ";DB_CLOSE_DELAY=-1";
    }

    /** Saves five rows, lists pages (offset 0, 2, 4 of size 2) through page, updates, counts, deletes. */
    private static void runJobs(IDataManager manager, BiFunction<Integer, Integer, List<Long>> page) {
        // Ids 1 to 5 get names n1 to n5 and numbers 10 to 50.
        for (long i = 1; i <= 5; i++) {
            manager.save(new DialectItem(i, "n" + i, (int) i * 10));
        }
        assertEquals(5, manager.count(DialectItem.class));
        // page(from, size) with size 2 splits the five rows into 2, 2 and 1, so the last call
        // checks that a short final page holds only id 5.
        assertEquals(List.of(1L, 2L), page.apply(0, 2));
        assertEquals(List.of(3L, 4L), page.apply(2, 2));
        assertEquals(List.of(5L), page.apply(4, 2));
        DialectItem item = manager.firstById(DialectItem.class, 3L);
        item.setName("changed");
        manager.update(item);
        assertEquals("changed", manager.<DialectItem>firstById(DialectItem.class, 3L).getName());
        manager.delete(item);
        assertEquals(4, manager.count(DialectItem.class));
        assertEquals(List.of(1L, 2L, 4L, 5L), ids(manager.list(DialectItem.class)));
    }

    /**
     * Sorted, so the checks do not depend on the order in which rows come back.
     */
    private static List<Long> ids(List<DialectItem> items) {
        return items.stream().map(DialectItem::getId).sorted().collect(Collectors.toList());
    }

    private static IDataManager init(ContextDataSource source) throws Exception {
        // Set before CyveVio.init, so the manager is built with table validation set to NEVER.
        DSSettings.setTableValidationPolicy(TableValidationPolicy.NEVER);
        return CyveVio.init(source);
    }

    @Test
    void oracleBuilderRunsTheJobsOnH2InOracleMode() throws Exception {
        String url = url("Oracle");
        IDataManager manager = init(new ContextDataSource("oracle", url, "sa", "", "oracle", true,
                new DefaultContextProvider(new DefaultSnipBuilderProvider(), new DummyConnectorProvider(new H2Connector()))));
        // The context id is the first constructor argument, "oracle".
        assertEquals("oracle", manager.getContextId());
        // H2 has no USING INDEX: the table is made, its primary key statement fails.
        Exception e = assertThrows(DataManagerException.class, () -> manager.create(DialectItem.class));
        // The cause's message carries the failing SQL, so this check pins the primary key
        // statement the Oracle builder wrote.
        assertTrue(e.getCause().getMessage().contains("PRIMARY KEY (id) USING INDEX"), e.getCause().getMessage());
        // The failed key statement leaves the table usable, so the jobs run through the manager's
        // own paged list(class, from, size).
        runJobs(manager, (from, size) -> ids(manager.list(DialectItem.class, from, size)));
    }

    @Test
    void db2ConnectorWithoutPooledSourceAndBuilderRunTheJobsOnH2InDb2Mode() throws Exception {
        String url = url("DB2");
        // No context provider is passed here, unlike in the Oracle test, so the source's own DB2
        // setup does the work.
        IDataManager manager = init(new ContextDataSource("db2", url, "sa", "", "db2", true));
        assertEquals("db2", manager.getContextId());
        manager.create(DialectItem.class);
        // A plain JDBC connection on the same URL checks that create made a primary key on column
        // ID.
        try (Connection c = DriverManager.getConnection(url, "sa", "");
                ResultSet rs = c.getMetaData().getPrimaryKeys(null, null, "DIAL_ITEM")) {
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
        }
        // The paging SQL of the builder, run through the connector, with DB2's rownumber() under
        // the standard name that H2 knows.
        runJobs(manager, (from, size) -> {
            DataSnip select = DataSnip.select(DialectItem.class);
            select.setFromRow(from);
            select.setFetchSize(size);
            Snip built = manager.getSnip(select);
            // The two spaces before OVER are part of the expected text, so a change in the
            // builder's spacing fails this check.
            assertTrue(built.query.contains("rownumber()  OVER(ORDER BY id)"), built.query);
            // The copy keeps the entity, type, data, fields, fromRow and fetchSize of the built
            // snip and changes only the query text; the remaining arguments are null and -1.
            Snip snip = new Snip(built.entity, built.type, built.query.replace("rownumber()", "row_number()"),
                    built.getData(), built.fields, built.fromRow, built.fetchSize, null, -1, null, null);
            // The first value of each returned row is read as the id, and the ids are sorted
            // before they are compared.
            return Arrays.stream(manager.retrieve(snip).getData()).map(row -> ((Number) row[0]).longValue())
                    .sorted().collect(Collectors.toList());
        });
    }

    @Test
    void db2PagingNumbersTheRowsBeforeTheFromOfTheSelectOnly() throws Exception {
        IDataManager manager = init(new ContextDataSource("db2", url("DB2"), "sa", "", "db2", true));
        // Filters on attribute validFrom, whose column VALID_FROM must then appear in the query.
        DataSnip select = DataSnip.select(DialectItem.class).where("validFrom", "x");
        select.setFetchSize(2);
        String query = manager.getSnip(select).query;
        // indexOf equal to lastIndexOf means "rownumber" occurs at most once in the query text.
        assertTrue(query.contains("VALID_FROM") && query.indexOf("rownumber") == query.lastIndexOf("rownumber"), query);
    }

    /** A CLOB column is added; a column of another type is changed to the mapped one and stays NOT NULL. */
    @Test
    void db2BuilderAddsClobColumnAndChangesColumnType() throws Exception {
        String url = url("DB2");
        IDataManager manager = init(new ContextDataSource("db2", url, "sa", "", "db2", true));
        // The table exists before the bundle is added, with id as INTEGER NOT NULL and no text
        // column.
        manager.execute(new Snip(SnipType.EXECUTE, "CREATE TABLE DIAL_NOTE (id INTEGER NOT NULL)", null));
        // Adding DialectNote's bundle with the flag true alters the existing table, as the column
        // check below shows.
        manager.addBundle(new DefaultMappingProvider().getBundle(DialectNote.class), true);
        try (Connection c = DriverManager.getConnection(url, "sa", "");
                ResultSet rs = c.getMetaData().getColumns(null, null, "DIAL_NOTE", null)) {
            List<String> columns = new ArrayList<>();
            while (rs.next()) {
                columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME") + " "
                        + rs.getString("IS_NULLABLE"));
            }
            // The Long id turns INTEGER into BIGINT and stays NO for nullable; text arrives as a
            // nullable CHARACTER LARGE OBJECT, H2's name for a CLOB.
            assertEquals(List.of("ID BIGINT NO", "TEXT CHARACTER LARGE OBJECT YES"), columns);
        }
    }

    @Test
    void mssqlConnectorTakesServerPortAndDatabaseFromUrl() throws Exception {
        // Building the source opens no connection; the jTDS data source only takes the server,
        // port and database parsed from the URL.
        ContextDataSource source = new ContextDataSource("mssql", "jdbc:jtds:sqlserver://dbhost:1433/sales", "u", "p",
                "mssql", true);
        JtdsDataSource jtds = (JtdsDataSource) source.getConnector().getSource();
        assertEquals("dbhost", jtds.getServerName());
        assertEquals(1433, jtds.getPortNumber());
        assertEquals("sales", jtds.getDatabaseName());
        // without port and database the driver's defaults hold
        JtdsDataSource defaults = new JtdsDataSource();
        jtds = (JtdsDataSource) new ContextDataSource("mssql", "jdbc:jtds:sqlserver://dbhost", "u", "p", "mssql", true)
                .getConnector().getSource();
        assertEquals("dbhost", jtds.getServerName());
        assertEquals(defaults.getPortNumber(), jtds.getPortNumber());
        assertEquals(defaults.getDatabaseName(), jtds.getDatabaseName());
        // No MSSQL query builder exists.
        assertThrows(DataSourceException.class, source::getBuilder);
    }
}
