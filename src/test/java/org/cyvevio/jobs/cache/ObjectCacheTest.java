/*
 * Checks the object cache switched on through DSSettings. A manager created after the flag is set
 * answers reads from memory, so a change made through plain JDBC stays unseen until the manager's
 * own write drops the entity's cached objects or reloadCache reloads them. The flag is static, so
 * restore turns it off after each test.
 */
package org.cyvevio.jobs.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.List;

import org.cyvevio.CyveVio;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.SnipType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ObjectCacheTest {

    @AfterEach
    void restore() {
        DSSettings.setUseDataCache(false);
    }

    private static void jdbc(ContextDataSource source, String sql) throws Exception {
        // Connects as sa with an empty password and opens a new connection for each statement.
        try (Connection connection = DriverManager.getConnection(source.getURL(), "sa", "")) {
            connection.createStatement().executeUpdate(sql);
        }
    }

    private static String name(IDataManager manager, long id) {
        CacheItem item = manager.firstById(CacheItem.class, id);
        return item.getName();
    }

    @Test
    void cachedManagerAnswersFromMemoryAndFollowsItsOwnWrites() throws Exception {
        ContextDataSource source = Databases.source(Databases.H2);
        // This manager is created before caching is switched on and only fills the table.
        IDataManager plain = CyveVio.init(source);
        Databases.fresh(plain, CacheItem.class);
        plain.save(new CacheItem(1L, "one"));
        plain.save(new CacheItem(2L, "two"));

        DSSettings.setUseDataCache(true);
        IDataManager manager = CyveVio.init(source);
        // changed behind the manager's back: only a read from memory still gives the old name
        jdbc(source, "UPDATE CACHE_ITEM SET NAME = 'changed' WHERE ID = 1");
        assertEquals("one", name(manager, 1L));
        assertEquals(2, manager.list(CacheItem.class).size());
        assertEquals(2L, ((CacheItem) manager.first(CacheItem.class, "name", "two")).getId());
        // An id with no row gives null rather than an exception.
        assertNull(manager.firstById(CacheItem.class, 3L));

        // a write drops the cached objects of its entity
        manager.update(new CacheItem(2L, "second"));
        assertEquals("changed", name(manager, 1L));
        assertEquals("second", name(manager, 2L));

        manager.reloadCache();
        jdbc(source, "UPDATE CACHE_ITEM SET NAME = 'again' WHERE ID = 1");
        // reloadCache read the row as changed, so the later JDBC update to again stays unseen.
        assertEquals("changed", name(manager, 1L));
        manager.batchSave(Arrays.asList(new CacheItem(3L, "three"), new CacheItem(4L, "four")));
        List<CacheItem> items = manager.list(CacheItem.class);
        assertEquals(4, items.size());
        // so does a write of built rows
        manager.reloadCache();
        // The delete is built from the rows selected by name, so exactly item four is removed,
        // leaving 3.
        manager.executeAs(manager.retrieve(DataSnip.select(CacheItem.class).where("name", "four")), SnipType.DELETE);
        assertEquals(3, manager.list(CacheItem.class).size());
    }
}
