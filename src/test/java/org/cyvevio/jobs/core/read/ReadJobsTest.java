/*
 * Runs the read side of IDataManager against each database that Databases.all supplies. Each test
 * calls open, which seeds the item and group tables, then reads them through list, first,
 * firstById, retrieve, getSnip, aggregates and DataSnip queries with conditions, joins, ordering,
 * paging, distinct and chosen attributes. The manager lives in a shared field that close releases
 * after each test, so a test must set it before reading. Unordered results are compared as sorted
 * id lists through the ids helpers, while ordered and paged checks compare the order as returned.
 */
package org.cyvevio.jobs.core.read;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.LogicValue;
import org.cyvevio.utils.policy.Composer;
import org.cyvevio.utils.policy.Constraint;
import org.cyvevio.utils.policy.Function;
import org.cyvevio.utils.policy.SnipType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ReadJobsTest {

    /**
     * DataSnip.select takes the entity as a class name string.
     */
    private static final String ITEM = ReadItem.class.getName();

    /**
     * Set by open, or directly in lobsReadBack; released by close after each test.
     */
    private IDataManager manager;

    @AfterEach
    void close() {
        // Null when a test failed before a manager was opened.
        if (manager != null) {
            manager.close();
        }
    }

    /**
     * Items 1..7: names a..g, qty 10..70, note null on even ids, group 1 for ids 1..4 and 2 for
     * 5..7; item 8 is of another kind and never read.
     */
    private void open(String context) throws Exception {
        manager = Databases.open(context);
        // The exact counts asserted in the tests, such as seven items, assume both tables hold
        // only the rows saved below.
        Databases.fresh(manager, ReadItem.class, ReadGroup.class);
        for (long id = 1; id <= 7; id++) {
            // For id 3: name 'a'+2 = "c", qty 30, note "n3" since 3 is odd, group 1 since 3 <= 4;
            // for id 6: name "f", qty 60, note null, group 2.
            manager.save(new ReadItem(id, String.valueOf((char) ('a' + id - 1)), (int) id * 10,
                    id % 2 == 0 ? null : "n" + id, id <= 4 ? 1L : 2L));
        }
        // Row 8 is in group 1 with qty 5, so reading it would make group 1 hold five rows, the
        // minimum 5 and the sum 285.
        ReadItem other = new ReadItem(8L, "h", 5, null, 1L);
        other.setKind("other");
        manager.save(other);
        manager.save(new ReadGroup(1L, "first"));
        manager.save(new ReadGroup(2L, "second"));
    }

    /**
     * Casts each element to ReadItem and sorts the ids ascending, so checks do not depend on the
     * order the database returns.
     */
    private static List<Long> ids(List<?> items) {
        return items.stream().map(i -> ((ReadItem) i).getId()).sorted().collect(Collectors.toList());
    }

    private static List<Long> ids(IDataManager manager, DataSnip snip) {
        return ids(manager.list(snip));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void listInFourFormsWithPages(String context) throws Exception {
        open(context);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L), ids(manager.list(ReadItem.class)));
        assertEquals(Arrays.asList(5L, 6L, 7L), ids(manager.list(ReadItem.class, "groupId", 2L)));
        List<Long> pages = new ArrayList<>();
        // Offsets 0, 3 and 6 with page size 3: the last page holds only one of the seven items,
        // hence 1 rather than 3.
        for (int offset = 0; offset < 9; offset += 3) {
            List<ReadItem> page = manager.list(ReadItem.class, offset, 3);
            assertEquals(offset < 6 ? 3 : 1, page.size());
            pages.addAll(ids(page));
        }
        // Unordered pages are sorted before comparing; the sorted list equal to 1..7 proves each
        // item came in exactly one page.
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 5L, 6L, 7L), pages.stream().sorted().collect(Collectors.toList()));
        // Group 1 holds items 1..4: from offset 1 a page of 2 is full, from offset 3 only one row
        // is left.
        assertEquals(2, manager.list(ReadItem.class, "groupId", 1L, 1, 2).size());
        assertEquals(1, manager.list(ReadItem.class, "groupId", 1L, 3, 2).size());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void orderedPagesHoldTheRightRows(String context) throws Exception {
        open(context);
        List<Long> rows = new ArrayList<>();
        for (int offset = 0; offset < 9; offset += 3) {
            // qty <= 70 matches all seven items.
            DataSnip page = DataSnip.select(ITEM).where("qty", 70, Constraint.LESS_THAN_OR_EQUAL);
            page.setOrderBy(true);
            page.setExtraAttribute("qty");
            // Ordered by qty descending, offsets 0, 3 and 6 give 7,6,5 then 4,3,2 then 1, so the
            // ids are compared unsorted.
            page.setOrderConstr(Constraint.DESC);
            page.setFromRow(offset);
            page.setFetchSize(3);
            rows.addAll(manager.<ReadItem>list(page).stream().map(ReadItem::getId).collect(Collectors.toList()));
        }
        assertEquals(Arrays.asList(7L, 6L, 5L, 4L, 3L, 2L, 1L), rows);
        // a snip listed again is taken from the snip cache and gets its parameters anew
        DataSnip joined = DataSnip.select(ITEM).where("qty", 10, Constraint.GREATER_THAN);
        // title = "first" keeps items 1..4 and qty > 10 drops item 1; ordered by qty ascending,
        // from row 1 with 2 rows gives items 3 and 4.
        joined.join("groupId", ReadGroup.class.getName(), false).where("title", "first");
        joined.setOrderBy(true);
        joined.setExtraAttribute("qty");
        joined.setFromRow(1);
        joined.setFetchSize(2);
        // Both runs must return the same page.
        for (int run = 0; run < 2; run++) {
            assertEquals(Arrays.asList(3L, 4L), manager.<ReadItem>list(joined).stream().map(ReadItem::getId).collect(Collectors.toList()));
        }
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void firstInItsFormsAndById(String context) throws Exception {
        open(context);
        // Whatever row first returns, its kind must be "item", so row 8 is never that row.
        assertEquals("item", manager.<ReadItem>first(ReadItem.class).getKind());
        ReadItem c = manager.first(ReadItem.class, "name", "c");
        assertEquals(3L, c.getId());
        assertEquals(30, c.getQty());
        assertEquals("n3", c.getNote());
        ReadItem d = manager.firstById(ReadItem.class, 4L);
        assertEquals("d", d.getName());
        // Item 4 has an even id, so its note was saved as null.
        assertNull(d.getNote());
        // An id with no row gives null, not an exception.
        assertNull(manager.firstById(ReadItem.class, 99L));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void retrieveGetSnipAndRetrieveData(String context) throws Exception {
        open(context);
        // getSnip returns the snip with its SQL in query and the rows in getData; the test expects
        // the column name GROUP_ID for attribute groupId.
        Snip snip = manager.getSnip(DataSnip.select(ITEM).where("groupId", 2L));
        assertTrue(snip.query.contains("GROUP_ID"), snip.query);
        assertEquals(2L, ((Number) snip.getData()[0][0]).longValue());
        // One data row for each of items 5, 6 and 7.
        assertEquals(3, manager.retrieve(DataSnip.select(ITEM).where("groupId", 2L)).getData().length);
        // retrieveData gives a single ReadItem when one row matches, a List when several match and
        // null when none, as the next lines check.
        assertEquals("e", ((ReadItem) manager.retrieveData(DataSnip.select(ITEM).where("id", 5L))).getName());
        assertEquals(3, ((List<?>) manager.retrieveData(DataSnip.select(ITEM).where("groupId", 2L))).size());
        assertNull(manager.retrieveData(DataSnip.select(ITEM).where("id", 99L)));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void whereWithEachConstraint(String context) throws Exception {
        open(context);
        // qty <> 30 leaves out only item 3.
        assertEquals(Arrays.asList(1L, 2L, 4L, 5L, 6L, 7L), ids(manager, DataSnip.select(ITEM).where("qty", 30, Constraint.NOT_EQUAL)));
        assertEquals(Arrays.asList(6L, 7L), ids(manager, DataSnip.select(ITEM).where("qty", 60, Constraint.GREATER_THAN_OR_EQUAL)));
        assertEquals(Arrays.asList(7L), ids(manager, DataSnip.select(ITEM).where("qty", 60, Constraint.GREATER_THAN)));
        assertEquals(Arrays.asList(1L, 2L), ids(manager, DataSnip.select(ITEM).where("qty", 20, Constraint.LESS_THAN_OR_EQUAL)));
        assertEquals(Arrays.asList(1L), ids(manager, DataSnip.select(ITEM).where("qty", 20, Constraint.LESS_THAN)));
        // The where calls are ANDed: note LIKE "n%" drops the even ids with null notes, and 20 <
        // qty < 70 then drops items 1 and 7.
        assertEquals(Arrays.asList(3L, 5L), ids(manager, DataSnip.select(ITEM).where("note", "n%", Constraint.LIKE).where("qty", 20, Constraint.GREATER_THAN).where("qty", 70, Constraint.LESS_THAN)));
        // A null value with NOT_EQUAL picks rows whose note is not null; with the default
        // constraint, in the next line, rows whose note is null.
        assertEquals(Arrays.asList(1L, 3L, 5L, 7L), ids(manager, DataSnip.select(ITEM).where("note", null, Constraint.NOT_EQUAL)));
        assertEquals(Arrays.asList(2L, 4L, 6L), ids(manager, DataSnip.select(ITEM).where("note", null)));
        // NOT LIKE "%7" drops item 7, and the null notes of even items do not satisfy NOT LIKE
        // either, leaving 1, 3 and 5.
        assertEquals(Arrays.asList(1L, 3L, 5L), ids(manager, DataSnip.select(ITEM).where("note", "%7", Constraint.NOT_LIKE)));
        // Both conditions on qty must hold, dropping items 2 and 3.
        assertEquals(Arrays.asList(1L, 4L, 5L, 6L, 7L), ids(manager, DataSnip.select(ITEM).where("qty", 30, Constraint.NOT_EQUAL).where("qty", 20, Constraint.NOT_EQUAL)));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void nestedConditionsWithAndOr(String context) throws Exception {
        open(context);
        // qty < 20 OR qty > 60 matches item 1 (10) and item 7 (70).
        Condition low = new Condition(Composer.OR, "qty", Constraint.LESS_THAN, 20);
        low.addValue(new LogicValue("qty", Constraint.GREATER_THAN, 60));
        assertEquals(Arrays.asList(1L, 7L), ids(manager, DataSnip.select(ITEM).where(low)));
        Condition names = new Condition(Composer.OR, "name", Constraint.EQUAL, "a");
        names.addValue(new LogicValue("name", Constraint.LIKE, "f%"));
        // Separate where calls are ANDed: names matches items 1 and 6, and only item 1 is also in
        // low.
        assertEquals(Arrays.asList(1L), ids(manager, DataSnip.select(ITEM).where(low).where(names)));
        // Group 2 holds 5..7, and only 7 is in low.
        assertEquals(Arrays.asList(7L), ids(manager, DataSnip.select(ITEM).where("groupId", 2L).where(low)));
        // values made by the setters, as when read from their table, are told apart by attribute
        Condition both = new Condition(Composer.AND, new ArrayList<>(), new ArrayList<>());
        for (Object[] pair : new Object[][] { { "groupId", 2L }, { "name", "f" } }) {
            LogicValue value = new LogicValue();
            value.setAttribute((String) pair[0]);
            value.setConstraint(Constraint.EQUAL);
            value.setValue(pair[1]);
            both.addValue(value);
        }
        assertEquals(Arrays.asList(6L), ids(manager, DataSnip.select(ITEM).where(both)));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void joinOrderDistinctAndSelectedAttributes(String context) throws Exception {
        open(context);
        DataSnip joined = DataSnip.select(ITEM);
        // The where after join applies to the group's title, so "second" selects the items of
        // group 2.
        joined.join("groupId", ReadGroup.class.getName(), false).where("title", "second");
        assertEquals(Arrays.asList(5L, 6L, 7L), ids(manager, joined));
        DataSnip ordered = DataSnip.select(ITEM);
        ordered.setOrderBy(true);
        ordered.setExtraAttribute("qty");
        ordered.setOrderConstr(Constraint.DESC);
        assertEquals(Arrays.asList(7L, 6L, 5L, 4L, 3L, 2L, 1L), manager.<ReadItem>list(ordered).stream().map(ReadItem::getId).collect(Collectors.toList()));
        DataSnip distinct = DataSnip.select(ITEM);
        distinct.setDistinct(true);
        // Distinct over the single attribute groupId gives one row per group, two in all.
        distinct.setExtraList(Arrays.asList("groupId"));
        assertEquals(2, manager.retrieve(distinct).getData().length);
        DataSnip some = DataSnip.select(ITEM).where("id", 3L);
        // Only name and qty are read, so note stays null although item 3 holds "n3".
        some.setExtraList(Arrays.asList("name", "qty"));
        ReadItem c = manager.first(some);
        assertEquals("c", c.getName());
        assertEquals(30, c.getQty());
        assertNull(c.getNote());
        // With the list excluded, every other attribute is read: name is null and note is filled.
        some.setExcludeExtraList(true);
        c = manager.first(some);
        assertNull(c.getName());
        assertEquals("n3", c.getNote());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void orConditionOfAJoinedEntityKeepsTheJoin(String context) throws Exception {
        open(context);
        DataSnip joined = DataSnip.select(ITEM);
        // The join's condition becomes title = "first" OR id = 1; rows still come only through the
        // join to group 1, giving 1..4.
        joined.join("groupId", ReadGroup.class.getName(), false).where("title", "first").where("id", 1L)
                .getWhere().setOperation(Composer.OR);
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L), ids(manager, joined));
    }

    /** The kind row is fetched for the item row by the code the item holds, with a condition of its own. */
    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void fetchByResultTakesTheRowWhoseIdTheParentRowHolds(String context) throws Exception {
        open(context);
        // Only this test uses ReadKind, so its table is set up here and not in open.
        Databases.fresh(manager, ReadKind.class);
        manager.save(new ReadKind("item", "plain"));
        DataSnip select = DataSnip.select(ITEM).where("id", 3L);
        select.fetchByResult("kind", ReadKind.class.getName(), false).where("label", "plain");
        Object[][] kinds = manager.retrieve(select).getFetch()[0].getData();
        assertEquals(1, kinds.length);
        // The test expects the label in the second column of the fetched row.
        assertEquals("plain", kinds[0][1]);
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void aggregates(String context) throws Exception {
        open(context);
        // None of these include row 8: seven items, three in group 2, qty sum 10+20+...+70 = 280,
        // average 280/7 = 40, maximum 70, minimum 10.
        assertEquals(7, manager.count(ReadItem.class));
        assertEquals(3, manager.count(ReadItem.class, "groupId", 2L));
        assertEquals(280.0, manager.sum(ReadItem.class, "qty"), 1e-9);
        assertEquals(40.0, manager.avg(ReadItem.class, "qty"), 1e-9);
        assertEquals(70.0, manager.max(ReadItem.class, "qty"), 1e-9);
        assertEquals(10.0, manager.min(ReadItem.class, "qty"), 1e-9);
        // function returns a BigDecimal; compareTo ignores scale, so 280 and 280.00 both give 0.
        assertEquals(0, new BigDecimal(280).compareTo(manager.function(ReadItem.class, "qty", Function.SUM)));
        // Passing the item 3 instance limits the sum to that item's qty, 30.
        assertEquals(30.0, manager.sum(manager.firstById(ReadItem.class, 3L), "qty"), 1e-9);
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void whereOnUnknownAttributeNamesIt(String context) throws Exception {
        open(context);
        // colour is no attribute of ReadItem; the messages of the whole cause chain are joined, so
        // the name may appear at any level.
        Exception e = assertThrows(Exception.class, () -> manager.list(ReadItem.class, "colour", "red"));
        String all = "";
        for (Throwable t = e; t != null; t = t.getCause()) {
            all += t.getMessage();
        }
        assertTrue(all.contains("colour"), all);
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void orOfTwoValuesOnOneAttribute(String context) throws Exception {
        open(context);
        Condition names = new Condition(Composer.OR, "name", Constraint.EQUAL, "a");
        names.addValue(new LogicValue("name", Constraint.EQUAL, "g"));
        assertEquals(Arrays.asList(1L, 7L), ids(manager, DataSnip.select(ITEM).where(names)));
    }

    /** Table by hand: a String attribute maps to VARCHAR, here it is a CLOB. */
    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#embedded")
    void lobsReadBack(String context) throws Exception {
        manager = Databases.open(context);
        // DATA is a BLOB for the byte array, NOTE a CLOB for the long string.
        manager.execute(new Snip(SnipType.EXECUTE, "CREATE TABLE CORE_RD_LOB (ID BIGINT, DATA BLOB, NOTE CLOB)", null));
        ReadLob lob = new ReadLob();
        lob.setId(1L);
        lob.setData("b".repeat(300).getBytes());
        lob.setNote("c".repeat(5000));
        manager.save(lob);
        ReadLob read = manager.firstById(ReadLob.class, 1L);
        // Both values must come back from the LOB columns unchanged.
        assertArrayEquals(lob.getData(), read.getData());
        assertEquals(lob.getNote(), read.getNote());
    }
}
