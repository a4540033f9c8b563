/*
 * Covers DSSettings as shared static state. One test loads a properties file and sees its table
 * prefix, batch size and string length take effect on H2. Another formats and parses dates with
 * the set pattern from several threads at once. A third checks that classes which are not entities
 * are rejected, both by EntityMapper and by the manager. Each test that changes settings saves
 * them first and restores them in finally, so the next tests see the former values.
 */
package org.cyvevio.jobs.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.jobs.core.state.StateEntities.Prefixed;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.TableValidationPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class SettingsTest {

    /**
     * Builds a Prefixed entity with the given id and name.
     */
    private static Prefixed prefixed(long id, String name) {
        Prefixed entity = new Prefixed();
        entity.setId(id);
        entity.setName(name);
        return entity;
    }

    @Test
    void initReadsFileAndItsValuesTakeEffect() throws Exception {
        // init may overwrite any of these, so all are saved first and set back in finally.
        String file = DSSettings.getFilePath();
        String prefix = DSSettings.getTablePrefix();
        int batchSize = DSSettings.getBatchSize();
        int length = DSSettings.getDefaultStringLength();
        TableValidationPolicy validation = DSSettings.getTableValidationPolicy();
        SimpleDateFormat format = DSSettings.getFormat();
        boolean provider = DSSettings.isUseDefaultProvider();
        boolean flush = DSSettings.getAllowFlush();
        boolean verify = DSSettings.isVerifyTables();
        boolean logDDL = DSSettings.isLogDDL();
        boolean cache = DSSettings.isUseDataCache();
        try {
            // The test expects the file to set batch size 2, table prefix "CS_", and a string
            // length that allows 8 characters but not 9.
            DSSettings.init(Paths.get(getClass().getResource("/core/state.properties").toURI()).toString());
            assertEquals(2, DSSettings.getBatchSize());
            IDataManager manager = Databases.open(Databases.H2);
            Databases.fresh(manager, Prefixed.class);
            // The table name must carry the prefix from the file.
            assertTrue(manager.getSnipManager().isTableExists(null, "CS_CORE_PREFIXED"));
            List<Prefixed> rows = new ArrayList<>();
            for (long id = 1; id <= 5; id++) {
                rows.add(prefixed(id, "12345678"));
            }
            // five rows in batches of two
            manager.batchSave(rows);
            // All five rows must arrive, the last batch holding a single row.
            assertEquals(5, manager.count(Prefixed.class));
            // A nine-character name exceeds the column length, and the unchanged count shows the
            // failed save left no row.
            assertThrows(RuntimeException.class, () -> manager.save(prefixed(6, "123456789")));
            assertEquals(5, manager.count(Prefixed.class));
        } finally {
            DSSettings.setFilePath(file);
            DSSettings.setTablePrefix(prefix);
            DSSettings.setBatchSize(batchSize);
            DSSettings.setDefaultStringLength(length);
            DSSettings.setTableValidationPolicy(validation);
            DSSettings.setFormat(format);
            DSSettings.setUseDefaultProvider(provider);
            DSSettings.setAllowFlush(flush);
            DSSettings.setVerifyTables(verify);
            DSSettings.setLogDDL(logDDL);
            DSSettings.setUseDataCache(cache);
        }
    }

    @Test
    void datesTakeTheSetPatternInSeveralThreads() throws Exception {
        String pattern = DSSettings.getDateTimeFormat();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // With "dd.MM.yyyy", 2 January 2020 formats as "02.01.2020".
            DSSettings.setDateTimeFormat("dd.MM.yyyy");
            Date day = new SimpleDateFormat("dd.MM.yyyy").parse("02.01.2020");
            assertEquals("02.01.2020", DSSettings.formatDate(day));
            assertEquals(day, DSSettings.parseDate("02.01.2020"));
            List<Callable<Boolean>> tasks = new ArrayList<>();
            // Task t covers days t*5000 up to t*5000+4999 after the start date, so four tasks
            // check 20000 different dates at the same time.
            for (int t = 0; t < 4; t++) {
                long first = t * 5000L;
                tasks.add(() -> {
                    // Each task keeps its own reference formatter, since a SimpleDateFormat must
                    // not be shared between threads.
                    SimpleDateFormat own = new SimpleDateFormat("dd.MM.yyyy");
                    for (long d = first; d < first + 5000; d++) {
                        // 86_400_000 ms is one day.
                        Date date = new Date(day.getTime() + d * 86_400_000L);
                        String text = own.format(date);
                        if (!text.equals(DSSettings.formatDate(date)) || !own.parse(text).equals(DSSettings.parseDate(text))) {
                            return false;
                        }
                    }
                    return true;
                });
            }
            // invokeAll waits for every task; get rethrows an exception a task threw.
            for (Future<Boolean> done : pool.invokeAll(tasks)) {
                assertTrue(done.get());
            }
        } finally {
            pool.shutdown();
            DSSettings.setDateTimeFormat(pattern);
        }
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void primitiveClassesAreNotMapped(String context) throws Exception {
        // Neither int nor String is mapped as an entity, so getBundle throws.
        assertThrows(EntityNotMappedException.class, () -> EntityMapper.getBundle(int.class));
        assertThrows(EntityNotMappedException.class, () -> EntityMapper.getBundle(String.class));
        IDataManager manager = Databases.open(context);
        // Manager calls may wrap the exception, so assertNotMapped searches the causes.
        assertNotMapped(() -> manager.list(String.class));
        assertNotMapped(() -> manager.save(7));
    }

    private static void assertNotMapped(Executable call) {
        Throwable thrown = assertThrows(RuntimeException.class, call);
        // Walks the cause chain until it reaches EntityNotMappedException; running out leaves
        // null, which fails the assertion.
        while (thrown != null && !(thrown instanceof EntityNotMappedException)) {
            thrown = thrown.getCause();
        }
        assertTrue(thrown instanceof EntityNotMappedException);
    }
}
