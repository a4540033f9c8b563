/*
 * Exercises connection handling on live PostgreSQL and MySQL-type servers from Databases. The
 * first test checks that a manager keeps its transaction on the shared connection while snips
 * outside it take pooled connections and return them. The second checks that
 * MiniConnectionPoolManager waits out its timeout when empty and gives a closed connection to the
 * next caller. The third checks that a PostgreSQL URL without a port still connects. The first
 * test shrinks the global pool size and wait timeout in DSSettings and restores them in finally.
 * Its session counts come from pg_stat_activity, so it assumes no other client opens or closes
 * sessions on that database meanwhile.
 */
package org.cyvevio.jobs.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.cyvevio.cache.MiniConnectionPoolManager;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.inface.IDataSource;
import org.cyvevio.jobs.Databases;
import org.cyvevio.jobs.core.state.StateEntities.Item;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.SnipType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * PostgreSQL: the transaction keeps the shared connection, other statements take pooled ones;
 * the pool itself on PostgreSQL and MariaDB.
 */
class PoolTest {

    @Test
    void otherStatementsUsePoolWhileTransactionIsOpen() throws Exception {
        // Saved so the finally block can put the global settings back.
        int size = DSSettings.getConnectionPoolSize();
        int wait = DSSettings.getWaitConnectionTimeout();
        // With a pool of two and a one-second wait, the three calls below succeed only if each
        // call returns its connection.
        DSSettings.setConnectionPoolSize(2);
        DSSettings.setWaitConnectionTimeout(1);
        try {
            // Sessions before the manager opens, compared at the end to see that every connection
            // was given back.
            int before = sessions();
            IDataManager manager = Databases.open(Databases.POSTGRESQL);
            Databases.fresh(manager, Item.class);
            manager.beginTransaction("pool");
            // a null and a text value bound with parameter metadata (isCallParameterMetadata)
            manager.save(new Item(1L, null));
            manager.save(new Item(2L, "b"));
            // a snip without the transaction id runs outside it: more calls than the pool size, each returns its connection
            for (int i = 0; i < 3; i++) {
                // The two rows are not committed yet, so a statement outside the transaction
                // counts 0.
                assertEquals(0, ((Number) manager.retrieve(count("")).getData()[0][0]).intValue());
            }
            // a failing statement on a pooled connection leaves the transaction alone
            assertThrows(DataManagerException.class, () -> manager.retrieve(count(" WHERE id = 'x'")));
            manager.commit();
            // After commit both rows are visible.
            assertEquals(2, manager.count(Item.class));
            // The null bound at save reads back as null.
            assertNull(manager.<Item>firstById(Item.class, 1L).getName());
            // close gives back every connection of the manager, the shared one included
            manager.close();
            // Polls up to 50 × 100 ms = 5 s, since the server may still list closed sessions for a
            // short while.
            for (int i = 0; i < 50 && sessions() > before; i++) {
                Thread.sleep(100);
            }
            assertEquals(before, sessions());
        } finally {
            DSSettings.setConnectionPoolSize(size);
            DSSettings.setWaitConnectionTimeout(wait);
        }
    }

    @ParameterizedTest
    @ValueSource(strings = { Databases.POSTGRESQL, Databases.MYSQL })
    void poolWaitsThenFailsAndReusesClosedConnection(String context) throws Exception {
        IContextConnector connector = Databases.source(context).getConnector();
        // Only the PostgreSQL connector reports call parameter metadata.
        assertEquals(context.equals(Databases.POSTGRESQL), connector.isCallParameterMetadata());
        // A pool of two connections with a wait of one second, as the 0.9 s check below bears out.
        MiniConnectionPoolManager pool = new MiniConnectionPoolManager(connector.getSource(), 2, 1);
        Connection first = pool.getConnection();
        Connection second = pool.getConnection();
        int pid = backendPid(first);
        long start = System.nanoTime();
        // Both connections are out, so the third request waits and then throws; at least 0.9 s
        // must pass.
        assertThrows(SQLException.class, pool::getConnection);
        assertTrue(System.nanoTime() - start >= 900_000_000L);
        // Closing returns the connection to the pool, so the next request gets the same server
        // session with the same pid.
        first.close();
        Connection third = pool.getConnection();
        assertEquals(pid, backendPid(third));
        third.close();
        second.close();
    }

    @Test
    void urlWithoutPortTakesTheDriversDefaultPort() throws Exception {
        IDataSource source = Databases.source(Databases.POSTGRESQL);
        // Without ":5432" the driver falls back to its default port, which for PostgreSQL is 5432.
        ContextDataSource noPort = new ContextDataSource("noport", source.getURL().replace(":5432/", "/"),
                source.getUser(), source.getPassword(), Databases.POSTGRESQL, true);
        try (Connection connection = noPort.getConnector().getConnection()) {
            assertTrue(connection.isValid(1));
        }
    }

    private static Snip count(String where) {
        // The where text is appended as it stands, so it must begin with a space.
        return new Snip(SnipType.FUNCTION, "SELECT COUNT(*) FROM CORE_ITEM" + where, null);
    }

    /** Sessions of the test database other than the asking one. */
    private static int sessions() throws SQLException {
        IDataSource source = Databases.source(Databases.POSTGRESQL);
        // A direct DriverManager connection keeps this check outside the manager's pool; its own
        // session is excluded by pid.
        try (Connection connection = DriverManager.getConnection(source.getURL(), source.getUser(), source.getPassword());
                ResultSet rs = connection.createStatement().executeQuery("SELECT count(*) FROM pg_stat_activity"
                        + " WHERE datname = current_database() AND pid <> pg_backend_pid()")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static int backendPid(Connection connection) throws SQLException {
        // PostgreSQL and MySQL name their session id function differently.
        String sql = connection.getMetaData().getURL().startsWith("jdbc:postgresql") ? "SELECT pg_backend_pid()"
                : "SELECT CONNECTION_ID()";
        try (ResultSet rs = connection.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getInt(1);
        }
    }
}
