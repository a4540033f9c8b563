/*
 * Tests transaction handling per database context. The tests check that rollback discards rows and
 * commit keeps them, and that reads inside a transaction see its own uncommitted rows. They also
 * check that requestCommit takes effect once a later statement runs. Each transaction is opened
 * with beginTransaction and ended with commit or rollback before the next one starts.
 */
package org.cyvevio.jobs.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.jobs.core.state.StateEntities.Item;
import org.cyvevio.utils.policy.SnipType;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class TransactionTest {

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void rollbackDropsCommitKeepsRequestCommitCommitsAtNextStatement(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Databases.fresh(manager, Item.class);

        manager.beginTransaction("t1");
        manager.save(new Item(1L, "a"));
        manager.save(new Item(2L, "b"));
        // the statements of the transaction share its connection, so it sees its own rows
        assertEquals(2, manager.<Item>list(Item.class).size());
        manager.rollback();
        // Both saves of t1 are discarded, so the table is empty again.
        assertEquals(0, manager.count(Item.class));

        manager.beginTransaction("t2");
        manager.save(new Item(3L, "c"));
        manager.save(new Item(4L, "d"));
        manager.commit();
        // Rows 3 and 4 survive the commit.
        assertEquals(2, manager.count(Item.class));

        manager.beginTransaction("t3");
        manager.save(new Item(5L, "e"));
        manager.requestCommit();
        manager.save(new Item(6L, "f"));
        // The requested commit makes row 5 permanent before row 6 is saved, so this rollback
        // removes only row 6, leaving rows 3, 4 and 5.
        manager.rollback();
        List<Item> items = manager.list(Item.class);
        assertEquals(3, items.size());
        assertEquals(1, manager.count(Item.class, "id", 5L));
        assertEquals(0, manager.count(Item.class, "id", 6L));

        manager.beginTransaction("t4");
        manager.save(new Item(7L, "g"));
        manager.requestCommit();
        // the next statement is one without the transaction id: the commit runs before it
        Snip count = new Snip(SnipType.FUNCTION, "SELECT COUNT(*) FROM CORE_ITEM", null);
        // Reads the first cell of the first result row, cast to Number because the Java type of
        // COUNT(*) differs between databases.
        int counted = ((Number) manager.retrieve(count).getData()[0][0]).intValue();
        manager.rollback();
        // Rows 3, 4, 5 and 7 give 4, which shows row 7 was already committed when the count ran;
        // the rollback does not remove it.
        assertEquals(4, counted);
        assertEquals(1, manager.count(Item.class, "id", 7L));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void countAndSaveOrUpdateSeeTheTransactionsRows(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Databases.fresh(manager, Item.class);
        manager.beginTransaction("t1");
        manager.save(new Item(1L, "a"));
        manager.save(new Item(2L, "b"));
        // Count, max and the id-filtered count all run inside t1 and see its two uncommitted rows,
        // so max(id) is 2.
        assertEquals(2, manager.count(Item.class));
        assertEquals(1, manager.count(Item.class, "id", 2L));
        assertEquals(2, manager.max(Item.class, "id"));
        // Id 2 already exists in the transaction, so this is an update rather than a second
        // insert, and after commit the name reads "c".
        manager.saveOrUpdate(new Item(2L, "c"));
        manager.commit();
        assertEquals("c", manager.<Item>firstById(Item.class, 2L).getName());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void commitAndRollbackBeforeAnyStatementEndTheTransaction(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        // Commit and rollback with no statement in between still end the transaction, so the id is
        // null afterwards and later saves run normally.
        manager.beginTransaction("t1");
        manager.commit();
        manager.beginTransaction("t2");
        manager.rollback();
        assertNull(manager.getTransactionId());
        Databases.fresh(manager, Item.class);
        manager.save(new Item(1L, "a"));
        assertEquals(1, manager.count(Item.class));
    }
}
