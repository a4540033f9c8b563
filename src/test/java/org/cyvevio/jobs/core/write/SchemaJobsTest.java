/*
 * Tests the schema operations of the manager per database. The tests cover create, exists and
 * drop; verifyTables adding missing tables, adding columns and widening a column, then doing
 * nothing on a second run; addBundle; clearAll and dropAll with an excluded class; a first read of
 * an entity whose bundle was removed; and the default string length. Each test opens a manager
 * into the shared field, and close() ends it after each test.
 */
package org.cyvevio.jobs.core.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.cyvevio.CyveVio;
import org.cyvevio.bundle.DefaultMappingProvider;
import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.jobs.core.write.schema.CwsKeep;
import org.cyvevio.jobs.core.write.schema.CwsMark;
import org.cyvevio.jobs.core.write.schema.CwsNote;
import org.cyvevio.meta.Column;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.SnipType;
import org.cyvevio.utils.policy.TableValidationPolicy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class SchemaJobsTest {

    /**
     * Package of the Cws entities, used as the scope for clearAll and dropAll.
     */
    private static final String SCHEMA = "org.cyvevio.jobs.core.write.schema";

    private IDataManager manager;

    @AfterEach
    void close() {
        // DDL logging is a static DSSettings switch that verifyTwice turns on, so it is reset here
        // before the next test.
        DSSettings.setLogDDL(false);
        manager.close();
    }

    /**
     * Checks tableExists first, so drop is only called for tables that are present.
     */
    private void dropIfExists(Class<?>... classes) {
        for (Class<?> clazz : classes) {
            if (manager.tableExists(clazz)) {
                manager.drop(clazz);
            }
        }
    }

    private Map<String, Column> columns(String table) throws Exception {
        // Returns the columns the database currently has for the table; the schema argument is
        // null.
        return manager.getSnipManager().getCurrentColumns(null, table);
    }

    /**
     * Looks up the name without regard to case, because databases may report column names in a
     * different case; returns null if the column is absent.
     */
    private static Column column(Map<String, Column> columns, String name) {
        for (Map.Entry<String, Column> entry : columns.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(name)) {
                return entry.getValue();
            }
        }
        return null;
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void createTableExistsAndDrop(String context) throws Exception {
        manager = Databases.open(context);
        dropIfExists(CwsMark.class);
        assertFalse(manager.tableExists(CwsMark.class));
        manager.create(CwsMark.class);
        assertTrue(manager.tableExists(CwsMark.class));
        manager.drop(CwsMark.class);
        assertFalse(manager.tableExists(CwsMark.class));
    }

    /**
     * verifyTables covers every bundle of the JVM-wide registry; other tests' entities are set
     * aside while it runs, so only the entities of this package are verified.
     */
    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void verifyTablesCreatesAddsAltersAndThenLeavesAlone(String context) throws Exception {
        manager = Databases.open(context);
        dropIfExists(CwsNote.class, CwsMark.class, CwItem.class, CwTag.class);
        Map<String, EntityBundle> registry = EntityMapper.getBundleMap();
        Map<String, EntityBundle> saved = new LinkedHashMap<>(registry);
        // removeIf on the values view deletes entries from the live registry. The prefix also
        // matches the schema subpackage, so the CwItem, CwTag and Cws bundles all stay.
        registry.values().removeIf(bundle -> !bundle.getEntity().startsWith(getClass().getPackage().getName()));
        try {
            verifyTwice();
        } finally {
            registry.clear();
            registry.putAll(saved);
        }
    }

    private void verifyTwice() throws Exception {
        // Creates CWS_NOTE by hand with a 10-wide TITLE and no SIZE column, so verifyTables has to
        // add SIZE and widen TITLE to the declared 40.
        manager.execute(new Snip(SnipType.EXECUTE, "CREATE TABLE CWS_NOTE (ID INTEGER NOT NULL, TITLE VARCHAR(10))", null));
        manager.verifyTables();
        assertTrue(manager.tableExists(CwsMark.class));
        assertTrue(manager.tableExists(CwItem.class));
        Map<String, Column> note = columns("CWS_NOTE");
        assertTrue(column(note, "SIZE") != null);
        assertEquals(40, column(note, "TITLE").scale);

        List<String> ddl = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Keeps only messages that mention a CW_ or CWS_ name; (?s) lets . match line
                // breaks in multi-line DDL.
                if (record.getMessage().toUpperCase().matches("(?s).*CWS?_.*")) {
                    ddl.add(record.getMessage());
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("org.cyvevio.impl.ClientTableManager");
        logger.addHandler(handler);
        try {
            // Logging is turned on only for the second pass, so any DDL this pass issues reaches
            // the handler.
            DSSettings.setLogDDL(true);
            manager.verifyTables();
        } finally {
            logger.removeHandler(handler);
        }
        // An empty list means the second verifyTables changed none of these tables.
        assertEquals(new ArrayList<String>(), ddl);
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void addBundleVerifiesItsTable(String context) throws Exception {
        manager = Databases.open(context);
        dropIfExists(CwsMark.class);
        // The true argument leads to the bundle's table being created, as the next assertion
        // checks.
        manager.addBundle(new DefaultMappingProvider().getBundle(CwsMark.class), true);
        assertTrue(manager.tableExists(CwsMark.class));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void clearAllAndDropAllSkipTheGivenClass(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwsNote.class, CwsMark.class, CwsKeep.class);
        CwsNote note = new CwsNote();
        note.setId(1);
        manager.save(note);
        CwsMark mark = new CwsMark();
        mark.setId(1L);
        manager.save(mark);
        CwsKeep keep = new CwsKeep();
        keep.setId("k");
        manager.save(keep);
        // Excludes CwsKeep by its simple name; dropAll below excludes it by its full class name,
        // and both forms keep its table and row.
        manager.clearAll(SCHEMA, false, "CwsKeep");
        assertEquals(0, manager.count(CwsNote.class));
        assertEquals(0, manager.count(CwsMark.class));
        assertEquals(1, manager.count(CwsKeep.class));
        manager.dropAll(SCHEMA, false, CwsKeep.class.getName());
        assertFalse(manager.tableExists(CwsNote.class));
        assertFalse(manager.tableExists(CwsMark.class));
        assertTrue(manager.tableExists(CwsKeep.class));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void firstReadOfAnUnmappedEntityAnswers(String context) throws Exception {
        manager = Databases.open(context);
        dropIfExists(CwsMark.class);
        manager.close();
        // Closes the manager and removes CwsMark's bundle from the registry, so the new manager
        // meets the entity unmapped.
        EntityMapper.getBundleMap().remove(CwsMark.class.getName());
        // The validation policy is set on the static DSSettings and applies to the manager
        // initialised next.
        DSSettings.setTableValidationPolicy(TableValidationPolicy.BY_BUNDLE_CHANGE);
        manager = CyveVio.init(Databases.source(context));
        // The table was dropped and the bundle removed, yet the first count returns 0 instead of
        // failing.
        assertEquals(0, manager.count(CwsMark.class));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void columnWithoutSizeGetsTheDefaultSize(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwsKeep.class);
        // P_CODE declares no length, so its length must equal the configured default string
        // length.
        assertEquals(DSSettings.getDefaultStringLength(), column(columns("CWS_KEEP"), "P_CODE").scale);
    }
}
