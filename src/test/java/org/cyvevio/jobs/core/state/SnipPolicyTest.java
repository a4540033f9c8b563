/*
 * Runs each test once per database context from Databases#all. The first test checks that the snip
 * policy decides whether a save reaches the table, and whether registered listeners receive its
 * DataSnip. The second test checks the showSQL and showRetrieveSQL switches by reading messages
 * from the SnipManager logger.
 */
package org.cyvevio.jobs.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.cyvevio.impl.DataSnip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.inface.ISnipListener;
import org.cyvevio.jobs.Databases;
import org.cyvevio.jobs.core.state.StateEntities.Item;
import org.cyvevio.utils.policy.SnipPolicy;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class SnipPolicyTest {

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void policyDecidesWhatRunsAndWhoIsTold(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Databases.fresh(manager, Item.class);
        List<DataSnip> told = new ArrayList<>();
        // Collects every DataSnip the manager reports, so the test can count notifications
        // separately from rows.
        ISnipListener listener = told::add;
        manager.addSnipListener(listener);

        manager.setSnipPolicy(SnipPolicy.EXECUTE_AND_LOG);
        // Under EXECUTE_AND_LOG the insert runs and the listener is told once, with the entity's
        // full class name.
        manager.save(new Item(1L, "a"));
        assertEquals(1, manager.count(Item.class));
        assertEquals(1, told.size());
        assertEquals(Item.class.getName(), told.get(0).getEntityName());

        manager.setSnipPolicy(SnipPolicy.ONLY_LOG);
        // Under ONLY_LOG the row is not written, so the count stays at 1, but the listener still
        // receives a second snip.
        manager.save(new Item(2L, "b"));
        assertEquals(1, manager.count(Item.class));
        assertEquals(2, told.size());

        manager.removeSnipListener(listener);
        // The listener was removed, so this save adds nothing to told, which stays at 2.
        manager.save(new Item(3L, "c"));
        assertEquals(2, told.size());
        // Sets the manager back to EXECUTE, so statements run again if this manager is used
        // afterwards.
        manager.setSnipPolicy(SnipPolicy.EXECUTE);
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void showSqlLogsStatementsUntilSwitchedOff(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Databases.fresh(manager, Item.class);
        List<String> messages = new ArrayList<>();
        // Records only the message text of each log record; flush and close have nothing to
        // release.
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
        // This name must match the logger the manager writes statements to, or no messages would
        // arrive.
        Logger logger = Logger.getLogger("org.cyvevio.impl.SnipManager");
        logger.addHandler(handler);
        // The handler is removed in finally, so later tests do not keep adding to this list.
        try {
            manager.showSQL(true);
            manager.save(new Item(1L, "a"));
            // Only showSQL is on, so the single save yields exactly one message, an INSERT.
            assertEquals(1, messages.size());
            assertTrue(messages.get(0).toUpperCase().contains("INSERT"), messages.get(0));
            manager.showSQL(false);
            // showSQL is switched off before retrieve logging is switched on, so the list call
            // adds exactly one message.
            manager.showRetrieveSQL(true);
            manager.list(Item.class);
            assertEquals(2, messages.size());
            assertTrue(messages.get(1).toUpperCase().contains("SELECT"), messages.get(1));
            // Exactly one row was saved, so the SELECT message reports a result size of 1.
            assertTrue(messages.get(1).contains("Result size : 1"), messages.get(1));
            manager.showRetrieveSQL(false);
            manager.save(new Item(2L, "b"));
            manager.list(Item.class);
            // With both switches off, a further save and list log nothing, and the list stays at 2
            // messages.
            assertEquals(2, messages.size());
        } finally {
            logger.removeHandler(handler);
        }
    }
}
