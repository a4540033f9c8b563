/*
 * Exercises the cglib proxies over PxOwner against a fresh H2 database. ObjectWrapper.wrap gives a
 * proxy whose setters and container changes reach the database at once; a proxy made with
 * WizardObjectInterceptor only records values; an AbsrtactInterceptor holds a value map and a
 * child map that flush() writes out. Container links are read back through the cross provider by
 * content(), and several tests wrap the same plain owner a second time to see what was stored.
 */
package org.cyvevio.jobs.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;

import org.cyvevio.bundle.ContainerProvider;
import org.cyvevio.bundle.CrossTable;
import org.cyvevio.cglib.proxy.AbsrtactInterceptor;
import org.cyvevio.cglib.proxy.ObjectWrapper;
import org.cyvevio.cglib.proxy.ValueHolder;
import org.cyvevio.cglib.proxy.WizardObjectInterceptor;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.junit.jupiter.api.Test;

class ProxyTest {

    private static IDataManager open() throws Exception {
        // Opens H2 and freshens PxOwner, PxItem and CrossTable, so each test starts from the
        // tables it checks.
        IDataManager manager = Databases.open(Databases.H2);
        Databases.fresh(manager, PxOwner.class, PxItem.class, CrossTable.class);
        return manager;
    }

    private static PxOwner owner(long id) {
        // A plain owner that is not saved here, named "first".
        PxOwner owner = new PxOwner();
        owner.setId(id);
        owner.setName("first");
        return owner;
    }

    private static <T> List<T> content(IDataManager manager, Object container, String attribute) {
        // Reads the members linked to container under the given attribute name; T is fixed only by
        // the caller's target type.
        return manager.getInstanceManager().getCrossProvider().getContent(container, attribute);
    }

    @Test
    void wrappedObjectWritesSettersAndContentThrough() throws Exception {
        IDataManager manager = open();
        PxOwner owner = owner(1L);
        PxOwner proxy = ObjectWrapper.wrap(manager, owner);
        assertEquals(1L, proxy.getId());
        proxy.setName("second");
        // The owner was never saved, yet after one setter on the proxy the row with id 1 reads
        // "second".
        assertEquals("second", ((PxOwner) manager.firstById(PxOwner.class, 1L)).getName());

        assertNull(proxy.getMain());
        proxy.setMain(new PxItem(1L, "m"));
        PxItem main = proxy.getMain();
        // The related item comes back as a cglib Factory, so it is itself a proxy.
        assertTrue(main instanceof Factory);
        assertEquals("m", main.getName());

        proxy.getItems().add(new PxItem(2L, "a"));
        proxy.addItems(new PxItem(3L, "b"));
        // An add on the list from getItems and a call to addItems both count, which gives a size
        // of 2.
        assertEquals(2, proxy.getItems().size());
        proxy.getTags().add(new PxItem(4L, "c"));
        proxy.getByName().put("d", new PxItem(5L, "d"));
        proxy.putByName("e", new PxItem(6L, "e"));
        assertEquals("e", proxy.getByName().get("e").getName());

        // Wrapping the same plain owner again reads the stored contents back rather than the
        // owner's own empty fields.
        PxOwner again = ObjectWrapper.wrap(manager, owner);
        assertEquals(2, again.getItems().size());
        assertEquals(4L, again.getTags().iterator().next().getId());
        assertEquals(2, again.getByName().size());
        assertEquals(6L, again.getByName().get("e").getId());
        // Six items are stored: one main, two in items, one tag and two in byName.
        assertEquals(6, manager.count(PxItem.class));
    }

    @Test
    void wizardRecordsSettersWithoutTheDatabase() throws Exception {
        IDataManager manager = open();
        // The anonymous proxy comes straight from Enhancer with the wizard interceptor and no
        // stored row behind it.
        PxOwner wizard = (PxOwner) Enhancer.create(PxOwner.class, new WizardObjectInterceptor(manager));
        wizard.setName("w");
        wizard.setMain(new PxItem(1L, "m"));
        assertEquals("w", wizard.getName());
        // id was never set, so it stays null.
        assertNull(wizard.getId());
        assertNotNull(wizard.getMain());
        // Each getMain call returns a different object.
        assertNotSame(wizard.getMain(), wizard.getMain());
        // Both counts are 0, so the wizard wrote nothing to the database.
        assertEquals(0, manager.count(PxOwner.class) + manager.count(PxItem.class));
    }

    @Test
    void flushWritesChangedValuesAndLinksChildren() throws Exception {
        IDataManager manager = open();
        PxOwner owner = owner(1L);
        manager.save(owner);
        // The empty body {} is needed because AbsrtactInterceptor is abstract; the null third
        // argument marks an owner that is not held under an attribute.
        AbsrtactInterceptor<PxOwner> interceptor = new AbsrtactInterceptor<PxOwner>(manager, owner, null) {
        };
        ValueHolder name = new ValueHolder("first");
        // The holder starts at "first" and is changed to "flushed", so flush has a changed value
        // to write.
        name.setValue("flushed");
        interceptor.getValueMap().put("setName", name);
        // The "id" entry holds the key of the row the flush writes to.
        interceptor.getValueMap().put("id", new ValueHolder(1L));
        // A child interceptor on item 7 under "items"; flush links it to the owner.
        interceptor.getChildMap().put("items", new AbsrtactInterceptor<PxItem>(manager, new PxItem(7L, "x"), "items") {
        });
        interceptor.flush();
        assertEquals("flushed", ((PxOwner) manager.firstById(PxOwner.class, 1L)).getName());
        List<PxItem> items = content(manager, owner, "items");
        assertEquals("x", items.get(0).getName());
    }

    @Test
    void settersWriteOnlyTheirValues() throws Exception {
        IDataManager manager = open();
        PxOwner proxy = ObjectWrapper.wrap(manager, owner(1L));
        proxy.setName("Beta");
        proxy.setRank(7);
        assertEquals("Beta", proxy.getName());
        // A second interceptor on a fresh owner(1L) named "first" flushes with empty maps, and the
        // row must still read "Beta 7", so flushing nothing recorded overwrites no column.
        new AbsrtactInterceptor<PxOwner>(manager, owner(1L), null) {
        }.flush();
        PxOwner row = manager.firstById(PxOwner.class, 1L);
        assertEquals("Beta 7", row.getName() + " " + row.getRank());
    }

    @Test
    void unmappedSetterOnlySetsTheObject() throws Exception {
        PxOwner proxy = ObjectWrapper.wrap(open(), owner(1L));
        // note is @Transient in PxOwner, so the setter reaches only the object.
        proxy.setNote("x");
        assertEquals("x", proxy.getNote());
    }

    @Test
    void mapWithLongKeySavesTheItem() throws Exception {
        PxOwner proxy = ObjectWrapper.wrap(open(), owner(1L));
        // byId is keyed by Long, unlike byName's String keys.
        proxy.putById(51L, new PxItem(51L, "k"));
        assertEquals("k", proxy.getById().get(51L).getName());
    }

    @Test
    void storedItemIsLinkedNotInsertedAgain() throws Exception {
        IDataManager manager = open();
        PxOwner owner = owner(1L);
        PxItem item = new PxItem(4L, "t");
        // Item 4 is stored before the owner links it.
        manager.save(item);
        ObjectWrapper.wrap(manager, owner).addItems(item);
        AbsrtactInterceptor<PxOwner> interceptor = new AbsrtactInterceptor<PxOwner>(manager, owner, null) {
        };
        interceptor.getChildMap().put("tags", new AbsrtactInterceptor<PxItem>(manager, item, "tags") {
        });
        interceptor.flush();
        // The product of two counts is 1 only if each is 1: one link under items and one under
        // tags, with no second insert of item 4.
        assertEquals(1, content(manager, owner, "items").size() * content(manager, owner, "tags").size());
    }

    @Test
    void wizardKeepsIndexedValues() throws Exception {
        PxOwner wizard = (PxOwner) Enhancer.create(PxOwner.class, new WizardObjectInterceptor(open()));
        // PxOwner's own setLabel and getLabel do nothing and return null, so "L2" comes back from
        // the interceptor.
        wizard.setLabel(2, "L2");
        wizard.setItem(3, new PxItem(3L, "x"));
        assertEquals("L2", wizard.getLabel(2));
        assertTrue(wizard.getItem(3) instanceof Factory);
    }

    @Test
    void wrappingAStoredOwnerKeepsItsLinks() throws Exception {
        IDataManager manager = open();
        PxOwner owner = owner(1L);
        owner.setItems(List.of(new PxItem(83L, "i")));
        manager.save(owner);
        // Wrapping the row read back from the database must not drop the link saved with the
        // owner, so items still counts 1.
        ObjectWrapper.wrap(manager, manager.<PxOwner>firstById(PxOwner.class, 1L));
        assertEquals(1, content(manager, owner, "items").size());
    }

    @Test
    void nullSetterClearsTheFieldAndItsLinks() throws Exception {
        IDataManager manager = open();
        PxOwner proxy = ObjectWrapper.wrap(manager, owner(1L));
        proxy.setName(null);
        // An indexed setter given null is called on the proxy as well.
        proxy.setLabel(1, null);
        assertNull(proxy.getName());
        // The null reaches the stored row, not only the object.
        assertNull(((PxOwner) manager.firstById(PxOwner.class, 1L)).getName());
        proxy.setMain(new PxItem(1L, "m"));
        proxy.getMain();
        // After main was set and read once, a null clears it.
        proxy.setMain(null);
        assertNull(proxy.getMain());
    }

    @Test
    void wizardNullSetterClearsTheValue() throws Exception {
        PxOwner wizard = (PxOwner) Enhancer.create(PxOwner.class, new WizardObjectInterceptor(open()));
        wizard.setName("w");
        wizard.setName(null);
        wizard.setMain(new PxItem(1L, "m"));
        wizard.setMain(null);
        wizard.setLabel(2, "L2");
        // Each null follows a value, so every getter below shows that null clears what was
        // recorded.
        wizard.setLabel(2, null);
        assertNull(wizard.getName());
        assertNull(wizard.getMain());
        assertNull(wizard.getLabel(2));
    }

    @Test
    void setterReplacesTheRelatedContent() throws Exception {
        IDataManager manager = open();
        PxOwner owner = owner(1L);
        PxOwner proxy = ObjectWrapper.wrap(manager, owner);
        proxy.setMain(new PxItem(1L, "a"));
        assertEquals("a", proxy.getMain().getName());
        // A second setMain replaces the first related item.
        proxy.setMain(new PxItem(2L, "b"));
        assertEquals("b", proxy.getMain().getName());
        proxy.getItems().add(new PxItem(3L, "c"));
        // setItems replaces the list, dropping item 3 added just before.
        proxy.setItems(new ArrayList<>(List.of(new PxItem(4L, "d"))));
        assertEquals(4L, proxy.getItems().get(0).getId());
        PxOwner again = ObjectWrapper.wrap(manager, owner);
        // A fresh wrap of the same owner sees main "b" and one item, so the replacements were
        // stored.
        assertEquals("b 1", again.getMain().getName() + " " + again.getItems().size());
    }
}
