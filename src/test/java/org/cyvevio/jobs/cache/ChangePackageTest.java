/*
 * A source H2 manager logs each write as snips into a log database, which runs on every context
 * from Databases#all. ChangeAssistant then packs the snips logged since a moment into a file or
 * byte array and replays them on a second H2 database. Other tests check that decoding refuses a
 * serialized object of another class, and that the default snip listener logs without writing
 * under ONLY_LOG.
 */
package org.cyvevio.jobs.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InvalidClassException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.utils.ChangeAssistant;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.LogicValue;
import org.cyvevio.utils.policy.SnipPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ChangePackageTest {

    /**
     * Keeps each executed snip in the log database: the DataSnip row, its conditions and their
     * values.
     */
    private static void log(IDataManager log, DataSnip snip) {
        // The snip's own row is written by executing what the instance manager's flush builds from
        // it. Its where and what conditions are saved separately, each followed by its values.
        log.execute(log.getInstanceManager().flush(snip));
        for (Condition condition : new Condition[] { snip.getWhere(), snip.getWhat() }) {
            if (condition != null) {
                log.save(condition);
                for (LogicValue value : condition.getValueList()) {
                    log.save(value);
                }
            }
        }
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void loggedSnipsArePackedAndReplayedInAnotherDatabase(String logContext, @TempDir Path dir) throws Exception {
        IDataManager log = Databases.open(logContext);
        Databases.fresh(log, DataSnip.class, Condition.class, LogicValue.class);
        IDataManager source = Databases.open(Databases.H2);
        IDataManager target = Databases.open(Databases.H2);
        Databases.fresh(source, CacheItem.class);
        Databases.fresh(target, CacheItem.class);
        source.save(new CacheItem(2L, "old"));
        // The target starts with the same row 2, so the replayed update has a row to change.
        target.save(new CacheItem(2L, "old"));

        // The moment is taken before logging starts, so the package holds only the writes that
        // follow.
        Date since = new Date();
        source.setSnipPolicy(SnipPolicy.EXECUTE_AND_LOG);
        source.addSnipListener(snip -> log(log, snip));
        source.save(new CacheItem(1L, "one"));
        source.update(new CacheItem(2L, "new"));
        for (long i = 3; i < 9; i++) {
            source.save(new CacheItem(i, "a"));
            source.update(new CacheItem(i, "b"));
        }
        // One save, one update, then six saves and six updates: 1 + 1 + 12 = 14 snips.
        assertEquals(14, log.count(DataSnip.class));

        ChangeAssistant assistant = new ChangeAssistant();
        String path = dir.resolve("changes.pkg").toString();
        assistant.flushChanges(path, since, log, target);
        // flushChanges writes the package to the file, and restoreChanges replays it on the
        // target.
        assistant.restoreChanges(path, target);
        assertEquals("one", ((CacheItem) target.firstById(CacheItem.class, 1L)).getName());
        assertEquals("new", ((CacheItem) target.firstById(CacheItem.class, 2L)).getName());
        // Items 3 to 8 were saved as a and then updated to b, giving 6 rows.
        assertEquals(6, target.count(CacheItem.class, "name", "b"));

        Snip pkg = assistant.buildChangePackage(since, log, target);
        // An encode and decode round trip must keep every fetch with its query and data, not just
        // an equal package.
        Snip decoded = (Snip) assistant.decodePackage(assistant.encodePackage(pkg));
        assertEquals(pkg, decoded);
        assertEquals(pkg.getFetch().length, decoded.getFetch().length);
        for (int i = 0; i < pkg.getFetch().length; i++) {
            assertEquals(pkg.getFetch()[i].query, decoded.getFetch()[i].query);
            assertArrayEquals(pkg.getFetch()[i].getData(), decoded.getFetch()[i].getData());
        }
    }

    @Test
    void packageOfOtherClassesIsRefused() throws Exception {
        ChangeAssistant assistant = new ChangeAssistant();
        byte[] other = assistant.encodePackage(new ArrayList<>(List.of("one")));
        RuntimeException refused = assertThrows(RuntimeException.class, () -> assistant.decodePackage(other));
        // The check expects decodePackage to wrap the InvalidClassException in a RuntimeException.
        assertTrue(refused.getCause() instanceof InvalidClassException, "" + refused.getCause());
    }

    @Test
    void defaultListenerLogsEachSnipAndWritesNothing() throws Exception {
        IDataManager manager = Databases.open(Databases.H2);
        Databases.fresh(manager, CacheItem.class);
        List<String> messages = new ArrayList<>();
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger("org.cyvevio.impl.DefaultSnipListener");
        // The handler collects the logger's messages and is removed in finally so it does not stay
        // on the shared logger.
        logger.addHandler(handler);
        try {
            manager.setSnipPolicy(SnipPolicy.ONLY_LOG);
            manager.save(new CacheItem(1L, "one"));
            manager.setSnipPolicy(SnipPolicy.EXECUTE_AND_LOG);
            manager.save(new CacheItem(2L, "two"));
        } finally {
            logger.removeHandler(handler);
        }
        // Only the EXECUTE_AND_LOG save reached the table, yet both saves were logged.
        assertEquals(1, manager.count(CacheItem.class));
        assertEquals(2, messages.size());
        assertTrue(messages.get(0).contains("INSERT INTO CACHE_ITEM"), messages.get(0));
    }
}
