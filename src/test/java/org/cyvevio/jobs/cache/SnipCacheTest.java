/*
 * Checks two size-limited caches: built snips kept for each DataSnip, and prepared statements kept
 * for each snip by ServerCacheManager. Both limits are static DSSettings values, read when the
 * test instance is created and written back after each test.
 */
package org.cyvevio.jobs.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;

import org.cyvevio.cache.ServerCacheManager;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.SnipType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SnipCacheTest {

    private final int snipCacheSize = DSSettings.getDataSnipCasheSize();
    private final int statementCacheSize = DSSettings.getStatementCasheSize();

    @AfterEach
    void restore() {
        DSSettings.setDataSnipCasheSize(snipCacheSize);
        DSSettings.setStatementCasheSize(statementCacheSize);
    }

    @Test
    void reusedDataSnipGetsRowsOfItsOwnValuesAndOldestBuiltSnipIsDropped() throws Exception {
        // A limit of 2 means building a third distinct snip drops one of the kept ones.
        DSSettings.setDataSnipCasheSize(2);
        IDataManager manager = Databases.open(Databases.H2);
        Databases.fresh(manager, CacheItem.class);
        manager.save(new CacheItem(1L, "one"));
        manager.save(new CacheItem(2L, "two"));

        DataSnip byName = DataSnip.select(CacheItem.class).where("name", "one");
        List<CacheItem> first = manager.list(byName);
        byName.getWhere().setValue("name", "two");
        // The same DataSnip object now carries another value, and must return rows for it, not the
        // cached rows for one.
        List<CacheItem> second = manager.list(byName);
        assertEquals(1L, first.get(0).getId());
        assertEquals(1, second.size());
        assertEquals(2L, second.get(0).getId());

        // a kept Snip is handed out as a copy sharing the built column array
        DataSnip a = DataSnip.select(CacheItem.class);
        DataSnip b = DataSnip.select(CacheItem.class).where("id", 1L);
        String[] fields = manager.getSnip(a).fields;
        // The same array again shows that the second request for a was served from the cache.
        assertSame(fields, manager.getSnip(a).fields);
        manager.getSnip(b);
        manager.getSnip(byName);
        // With a limit of 2, a and then b were kept; building byName drops a as the oldest, so a
        // is rebuilt with a new array.
        assertNotSame(fields, manager.getSnip(a).fields);
    }

    @Test
    void queriesWithTheSameHashCodeRunTheirOwnStatements() throws Exception {
        IDataManager manager = Databases.open(Databases.H2);
        Databases.fresh(manager, CacheItem.class);
        manager.save(new CacheItem(1L, "Aa"));
        // "Aa" and "BB" have the same hash code, and so have the two queries
        for (String query : new String[] { "SELECT COUNT(*) FROM CACHE_ITEM WHERE NAME = 'Aa'",
                "SELECT COUNT(*) FROM CACHE_ITEM WHERE NAME = 'BB'" }) {
            Snip count = new Snip(SnipType.FUNCTION, query, null);
            // The count is read through Number because the JDBC driver picks the integer type.
            assertEquals(query.endsWith("'Aa'") ? 1 : 0, ((Number) manager.retrieve(count).getData()[0][0]).intValue());
        }
    }

    @Test
    void statementIsReusedPerSnipAndLeastRecentlyUsedIsClosed() throws Exception {
        // A limit of 2 means a third statement closes one of the kept ones.
        DSSettings.setStatementCasheSize(2);
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:statements", "sa", "")) {
            ServerCacheManager cache = new ServerCacheManager(connection);
            Snip one = new Snip(SnipType.SELECT, "SELECT 1", null);
            PreparedStatement first = cache.getStatement(one);
            // A copy of the snip gets the same statement, so the cache matches snips by value, not
            // identity.
            assertSame(first, cache.getStatement(one.copy()));
            PreparedStatement second = cache.getStatement(new Snip(SnipType.SELECT, "SELECT 2", null));
            cache.getStatement(one);
            cache.getStatement(new Snip(SnipType.SELECT, "SELECT 3", null));
            // Order of use: one, two, one, three. When three arrives, two is the least recently
            // used and is closed, while one stays open and is still handed out.
            assertTrue(second.isClosed());
            assertFalse(first.isClosed());
            assertSame(first, cache.getStatement(one));
        }
    }
}
