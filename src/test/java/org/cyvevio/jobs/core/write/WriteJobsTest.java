/*
 * Tests the write operations per database, on CwItem for entity-based writes and on CwTag for
 * row-array and Snip-based writes. Covered are save, batch, saveOrUpdate and saveIfNotExists,
 * updates and deletes in several forms, executeAs, null writes and millisecond dates. Each test
 * opens a manager into the field and resets its table with Databases.fresh; close() ends the
 * manager after each test.
 */
package org.cyvevio.jobs.core.write;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.utils.policy.SnipType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class WriteJobsTest {

    private IDataManager manager;

    @AfterEach
    void close() {
        manager.close();
    }

    private static CwItem item(long id, String name, int qty) {
        return new CwItem(id, name, qty);
    }

    /** A row of CW_TAG in the bundle's attribute order, as Snip data and saveSet expect. */
    private static Object[] tagRow(String id, Object grade, double weight) throws Exception {
        // Positions come from the bundle's attribute names, so each value lands at its attribute's
        // index whatever the mapping order. grade is typed Object so a test can pass a String for
        // an Integer column.
        List<String> names = Arrays.asList(EntityMapper.getBundle(CwTag.class).getAttrNameArray());
        Object[] row = new Object[names.size()];
        row[names.indexOf("id")] = id;
        row[names.indexOf("grade")] = grade;
        row[names.indexOf("weight")] = weight;
        return row;
    }

    private static Snip tagSnip(Object[]... rows) {
        // Uses type NONE with the given rows as data; executeAs or saveOrUpdate decide which
        // statement the rows are used for.
        return new Snip(CwTag.class.getName(), SnipType.NONE, null, rows, null, 0, 0, null, -1, null, null);
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void saveBatchSaveSaveOrUpdateAndSaveIfNotExists(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwItem.class);
        CwItem full = item(1L, "a", 5);
        // 9000000000 is above the int maximum of 2147483647, so reading it back shows total is
        // stored as a 64-bit value.
        full.setTotal(9000000000L);
        full.setPrice(new BigDecimal("12.34"));
        Date made = new Date(1700000000000L);
        full.setMade(made);
        full.setActive(Boolean.TRUE);
        full.setMark('Q');
        manager.save(full);
        CwItem read = manager.firstById(CwItem.class, 1L);
        assertEquals("a", read.getName());
        assertEquals(5, read.getQty());
        assertEquals(9000000000L, read.getTotal());
        // Compared with compareTo because BigDecimal.equals also compares scale, and a database
        // may return 12.34 with a different scale.
        assertEquals(0, new BigDecimal("12.34").compareTo(read.getPrice()));
        assertEquals(made.getTime(), read.getMade().getTime());
        assertEquals(Boolean.TRUE, read.getActive());
        assertEquals('Q', read.getMark());

        manager.batchSave(Arrays.asList(item(2L, "b", 2), item(3L, "c", 3)));
        // An empty batch writes nothing, so the count stays at 3.
        manager.batchSave(Collections.emptyList());
        assertEquals(3, manager.count(CwItem.class));
        assertEquals("c", manager.<CwItem>firstById(CwItem.class, 3L).getName());

        CwItem fourth = item(4L, "d", 4);
        manager.saveOrUpdate(fourth);
        fourth.setName("d2");
        // The first saveOrUpdate inserts id 4 and this one updates it, so the count is 4, not 5,
        // and the name is d2.
        manager.saveOrUpdate(fourth);
        assertEquals(4, manager.count(CwItem.class));
        assertEquals("d2", manager.<CwItem>firstById(CwItem.class, 4L).getName());

        // Id 1 exists, so nothing is written and its name stays "a"; only id 5 is added, giving 5
        // rows.
        manager.saveIfNotExists(item(1L, "other", 0));
        manager.saveIfNotExists(item(5L, "e", 5));
        assertEquals("a", manager.<CwItem>firstById(CwItem.class, 1L).getName());
        assertEquals(5, manager.count(CwItem.class));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void updatesByEntityAttributeAndDataSnip(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwItem.class);
        manager.batchSave(Arrays.asList(item(1L, "a", 1), item(2L, "b", 2), item(3L, "b", 3)));
        CwItem first = item(1L, "a1", 10);
        first.setPrice(new BigDecimal("1.50"));
        // Updating the whole entity writes all its values for id 1: name a1, qty 10 and price
        // 1.50.
        manager.update(first);
        // Only the name attribute changes, so id 2 keeps qty 2.
        manager.update(item(2L, "b", 2), "name", "b2");
        // Id 2 is already renamed to b2 at this point, so where name = "b" matches only id 3,
        // which gets qty 30.
        manager.update(DataSnip.update(CwItem.class.getName()).what("qty", 30).where("name", "b"));
        CwItem one = manager.firstById(CwItem.class, 1L);
        assertEquals("a1", one.getName());
        assertEquals(10, one.getQty());
        assertEquals(0, new BigDecimal("1.5").compareTo(one.getPrice()));
        CwItem two = manager.firstById(CwItem.class, 2L);
        assertEquals("b2", two.getName());
        assertEquals(2, two.getQty());
        assertEquals(30, manager.<CwItem>firstById(CwItem.class, 3L).getQty());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void deletesByEntityAttributeIdAndBatch(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwItem.class);
        manager.batchSave(Arrays.asList(item(1L, "a", 1), item(2L, "b", 2), item(3L, "c", 3), item(4L, "d", 4),
                item(5L, "e", 5), item(6L, "f", 6)));
        // Removes ids 1, 2 and 3 in three different ways, by entity, by name attribute and by id,
        // which leaves 3 rows.
        manager.delete(item(1L, "a", 1));
        manager.delete(CwItem.class, "name", "b");
        manager.deleteById(CwItem.class, 3L);
        manager.batchDelete(Collections.emptyList());
        assertEquals(3, manager.count(CwItem.class));
        // Removes 4 and 5, so only id 6 remains, and a read of id 1 returns null.
        manager.batchDelete(Arrays.asList(item(4L, "d", 4), item(5L, "e", 5)));
        List<CwItem> left = manager.list(CwItem.class);
        assertEquals(1, left.size());
        assertEquals(6L, left.get(0).getId());
        assertNull(manager.firstById(CwItem.class, 1L));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void saveSetSaveOrUpdateSnipAndExecuteAs(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwTag.class);
        // Inserts t1 from a raw row.
        manager.saveSet(CwTag.class.getName(), tagRow("t1", 1, 1.5));
        // saveOrUpdate with rows: t1 exists and is updated to 11 and 1.25, while t2 is new and is
        // inserted.
        manager.saveOrUpdate(tagSnip(tagRow("t1", 11, 1.25), tagRow("t2", 2, 2.5)));
        assertEquals(2, manager.count(CwTag.class));
        CwTag one = manager.firstById(CwTag.class, "t1");
        assertEquals(11, one.getGrade());
        assertEquals(1.25, one.getWeight(), 0.001);
        assertEquals(2.5, manager.<CwTag>firstById(CwTag.class, "t2").getWeight(), 0.001);

        // The int weights 3 and 4 widen to double through the tagRow parameter.
        manager.executeAs(tagSnip(tagRow("t3", 3, 3), tagRow("t4", 4, 4)), SnipType.INSERT);
        assertEquals(4, manager.count(CwTag.class));
        manager.executeAs(tagSnip(tagRow("t3", 33, 3)), SnipType.UPDATE);
        assertEquals(33, manager.<CwTag>firstById(CwTag.class, "t3").getGrade());
        // t3 and t4 are both deleted even though the rows carry 0 for grade and weight, not the
        // stored values.
        manager.executeAs(tagSnip(tagRow("t3", 0, 0), tagRow("t4", 0, 0)), SnipType.DELETE);
        assertEquals(2, manager.count(CwTag.class));
        // executeAs rejects SELECT with a DataManagerException, and the count stays at 2.
        assertThrows(DataManagerException.class, () -> manager.executeAs(tagSnip(tagRow("t1", 0, 0)), SnipType.SELECT));
        assertEquals(2, manager.count(CwTag.class));
        // a value that does not fit its column fails the rows, it does not take the row before's value
        assertThrows(DataManagerException.class,
                () -> manager.executeAs(tagSnip(tagRow("t5", 5, 5), tagRow("t6", "six", 6)), SnipType.INSERT));
        // Neither t5 nor t6 was written: the bad grade of t6 fails the whole call, so the count
        // stays at 2.
        assertEquals(2, manager.count(CwTag.class));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void updatesWriteNulls(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwItem.class);
        manager.batchSave(Arrays.asList(item(1L, "a", 1), item(2L, "b", 2)));
        // Both the attribute update and the DataSnip update write null, which clears the name of
        // ids 1 and 2.
        manager.update(item(1L, "a", 1), "name", null);
        manager.execute(DataSnip.update(CwItem.class).whereId(2L).what("name", null));
        assertNull(manager.<CwItem>firstById(CwItem.class, 1L).getName());
        assertNull(manager.<CwItem>firstById(CwItem.class, 2L).getName());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void executeAsUpdatesEveryRow(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwTag.class);
        manager.executeAs(tagSnip(tagRow("t1", 1, 1), tagRow("t2", 2, 2)), SnipType.INSERT);
        // Both rows of the UPDATE take effect, not only the first.
        manager.executeAs(tagSnip(tagRow("t1", 11, 1), tagRow("t2", 22, 2)), SnipType.UPDATE);
        assertEquals(11, manager.<CwTag>firstById(CwTag.class, "t1").getGrade());
        assertEquals(22, manager.<CwTag>firstById(CwTag.class, "t2").getGrade());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void dateKeepsItsMilliseconds(String context) throws Exception {
        manager = Databases.open(context);
        Databases.fresh(manager, CwItem.class);
        CwItem item = item(1L, "a", 1);
        // The last three digits, 123, are milliseconds, so the exact value read back shows they
        // were stored.
        item.setMade(new Date(1700000000123L));
        manager.save(item);
        assertEquals(1700000000123L, manager.<CwItem>firstById(CwItem.class, 1L).getMade().getTime());
    }
}
