/*
 * Checks how save assigns ids under each SequencePolicy, using the StateEntities types. The tests
 * call CyveVio.init again on the same ContextDataSource to show that new ids continue above rows
 * already stored, not from a counter held by one manager. The sequence policy is a global
 * DSSettings value: the field captures it when JUnit creates the instance, and restore puts it
 * back after each test.
 */
package org.cyvevio.jobs.core.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.cyvevio.CyveVio;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.jobs.core.state.StateEntities.Counter;
import org.cyvevio.jobs.core.state.StateEntities.Inc;
import org.cyvevio.jobs.core.state.StateEntities.Item;
import org.cyvevio.jobs.core.state.StateEntities.Seq;
import org.cyvevio.jobs.core.state.StateEntities.Token;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.SequencePolicy;
import org.cyvevio.utils.policy.TableValidationPolicy;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class IdTest {

    /**
     * Read when the test instance is created, before any test changes the policy.
     */
    private final SequencePolicy policy = DSSettings.getSequencePolicy();

    @AfterEach
    void restore() {
        DSSettings.setSequencePolicy(policy);
    }

    /** a new CyveVio.init on the same database */
    private static IDataManager init(ContextDataSource source) throws Exception {
        // NEVER is set before init, so the new manager is made with table validation off.
        DSSettings.setTableValidationPolicy(TableValidationPolicy.NEVER);
        return CyveVio.init(source);
    }

    private static Counter counter(Integer id) {
        Counter counter = new Counter();
        counter.setId(id);
        return counter;
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void sequencesSkipStoredIdsGlobalOrPerTable(String context) throws Exception {
        DSSettings.setSequencePolicy(SequencePolicy.GLOBAL);
        ContextDataSource source = Databases.source(context);
        IDataManager manager = init(source);
        Databases.fresh(manager, Item.class, Counter.class);
        // Ids 5 and 7 are stored by hand; generated ids must go above them.
        manager.save(new Item(5L, "stored"));
        manager.save(counter(7));
        Item a = new Item(null, "a");
        Counter b = counter(null);
        Item c = new Item(null, "c");
        manager.save(a);
        manager.save(b);
        manager.save(c);
        assertTrue(a.getId() > 5 && b.getId() > 7, a.getId() + " " + b.getId() + " " + c.getId());
        // one counter for both tables
        assertTrue(c.getId() > b.getId());

        Item d = new Item(null, "d");
        // A new manager must not restart the counter, so d comes after c.
        init(source).save(d);
        assertTrue(d.getId() > c.getId());

        // Under PER_TABLE each table counts on from its own last id: e follows b among counters
        // and f follows d among items.
        DSSettings.setSequencePolicy(SequencePolicy.PER_TABLE);
        manager = init(source);
        Counter e = counter(null);
        Item f = new Item(null, "f");
        manager.save(e);
        manager.save(f);
        assertEquals(b.getId() + 1, e.getId());
        assertEquals(d.getId() + 1, f.getId());
        // Items 5, a, c, d and f make five; counters 7, b and e make three.
        assertEquals(5, manager.count(Item.class));
        assertEquals(3, manager.count(Counter.class));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void generatorsMakeUuidsAndIncrementsFromSequenceStart(String context) throws Exception {
        // Sequences are off here, so the ids below are not made by the sequence counters checked
        // above.
        DSSettings.setSequencePolicy(SequencePolicy.NO_SEQUENCES);
        ContextDataSource source = Databases.source(context);
        IDataManager manager = init(source);
        Databases.fresh(manager, Token.class, Seq.class, Inc.class);
        Token t1 = new Token();
        Token t2 = new Token();
        manager.save(t1);
        manager.save(t2);
        // Parsing and printing again returns the same text only for a canonical UUID string.
        assertEquals(t1.getId(), UUID.fromString(t1.getId()).toString());
        assertNotEquals(t1.getId(), t2.getId());
        assertEquals(2, manager.count(Token.class));

        Seq s = new Seq();
        manager.save(s);
        // The test expects the Seq id to start at 1000 or above.
        assertTrue(s.getId() >= 1000, "" + s.getId());

        Inc stored = new Inc();
        stored.setId(500);
        manager.save(stored);
        Inc next = new Inc();
        // Inc continues above the stored 500 even through a new manager.
        init(source).save(next);
        assertTrue(next.getId() > 500, "" + next.getId());
        assertEquals(2, manager.count(Inc.class));
    }
}
