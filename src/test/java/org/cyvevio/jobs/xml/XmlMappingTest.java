/*
 * Integration tests for classes mapped only through XML. A one-time setup registers the main
 * mapping and context with EntityMapper. Each test then opens a database through a helper that
 * drops and recreates the tables it names, and checks save, list, delete, named queries, reference
 * lookups and updates through IDataManager. Some tests register further mapping files before
 * creating extra tables, and tests that use named queries call explore before getItem. Two tests
 * run on PostgreSQL, one of them also on H2.
 */
package org.cyvevio.jobs.xml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.cyvevio.bundle.CrossTable;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.jobs.Databases;
import org.cyvevio.jobs.xml.XEntities.*;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.parser.DSMappingProvider;
import org.cyvevio.parser.DSQueryProvider;
import org.cyvevio.parser.XMLReader;
import org.cyvevio.utils.ReferenceInvoker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class XmlMappingTest {

    private static final String DIR = "src/test/resources/xml/";

    /**
     * Runs once before all tests. context.xml is resolved relative to mapping.xml, both readers
     * feed one DSMappingProvider, and the assertion checks that the context's namespace identifier
     * is schema. The X classes reach the tests only through this registration.
     */
    @BeforeAll
    static void map() throws Exception {
        XMLReader mapping = new XMLReader(DIR + "mapping.xml");
        XMLReader context = new XMLReader(mapping.resolvePath("context.xml"));
        EntityMapper.addBundleProvider(new DSMappingProvider(mapping, context));
        assertEquals("schema", context.getNamespaceIdentifier());
    }

    /**
     * Entity names, not class names: XAuthorBio and XAuthorSite have no Java class. Tables are
     * created in this array's order.
     */
    private static final String[] ENTITIES = { "XAuthor", "XAuthorBio", "XAuthorSite", "XBook", "XTag", "XAuthorTag",
            "XNote", "XProfile", "XPlace" };

    private static IDataManager open() throws Exception {
        return open(Databases.H2, ENTITIES);
    }

    /**
     * First refreshes the CrossTable table through Databases.fresh. Then, for each named entity in
     * argument order, it drops the table if it exists and creates it again, so every test starts
     * on empty tables for those entities.
     */
    private static IDataManager open(String context, String... entities) throws Exception {
        IDataManager manager = Databases.open(context);
        Databases.fresh(manager, CrossTable.class);
        for (String entity : entities) {
            if (manager.tableExists(entity)) {
                manager.drop(entity);
            }
            manager.create(entity);
        }
        return manager;
    }

    private static XAuthor author(String name) {
        XAuthor author = new XAuthor();
        author.setName(name);
        return author;
    }

    /**
     * Generic, so the caller gets back the XNovel or XPoem it passed in. authorId is copied at
     * call time, so an author that was never saved gives a null key. The test expecting a
     * RuntimeException relies on this with author("").
     */
    private static <T extends XBook> T book(T book, XAuthor author, String title, String kind, int pages) {
        book.setTitle(title);
        book.setKind(kind);
        book.setPages(pages);
        book.setAuthorId(author.getId());
        return book;
    }

    @Test
    void xmlMappedEntitiesAreCreatedSavedListedAndDeleted() throws Exception {
        IDataManager manager = open();
        XAuthor author = author("Tolstoy");
        author.setBio("Count");
        author.setSite("tolstoy.example");
        XNote note = new XNote();
        note.setText("war");
        author.setNotes(Arrays.asList(note));
        XProfile profile = new XProfile();
        profile.setMotto("peace");
        author.setProfile(profile);
        // The save fills the generated id into the same instance. Later books and links read it
        // from there.
        manager.save(author);
        assertNotNull(author.getId());

        List<XAuthor> authors = manager.list(XAuthor.class);
        assertEquals(1, authors.size());
        XAuthor read = authors.get(0);
        assertEquals("Tolstoy", read.getName());
        assertEquals("Count", read.getBio());
        assertEquals("tolstoy.example", read.getSite());
        assertEquals("war", read.getNotes().get(0).getText());
        assertEquals("peace", read.getProfile().getMotto());

        XPlace place = new XPlace();
        place.setRegion("north");
        place.setNum(7);
        manager.save(place);
        // Only region and num were set, yet code reads back as north_7.
        assertEquals("north_7", ((XPlace) manager.first(XPlace.class)).getCode());

        // reference_attribute nullable="false": the column is NOT NULL
        assertThrows(RuntimeException.class, () -> manager.save(book(new XBook(), author(""), "x", "novel", 1)));

        // Deleting the author that was read back also leaves no profile rows. The place is deleted
        // through its own object.
        manager.delete(read);
        assertEquals(0, manager.count(XAuthor.class));
        assertEquals(0, manager.count(XProfile.class));
        manager.delete(place);
        assertEquals(0, manager.list(XPlace.class).size());
    }

    @Test
    void discriminatedEntityListsOnlyItsRows() throws Exception {
        IDataManager manager = open();
        XAuthor author = author("Pushkin");
        manager.save(author);
        manager.save(book(new XNovel(), author, "Onegin", "novel", 300));
        manager.save(book(new XPoem(), author, "Ruslan", "poem", 80));
        manager.save(book(new XPoem(), author, "Poltava", "poem", 60));
        List<XNovel> novels = manager.list(XNovel.class);
        assertEquals(1, novels.size());
        assertEquals("Onegin", novels.get(0).getTitle());
        assertEquals(2, manager.list(XPoem.class).size());
    }

    @Test
    void namedQueriesRunThroughListFirstAndExecute() throws Exception {
        IDataManager manager = open();
        XAuthor tolstoy = author("Tolstoy");
        XAuthor pushkin = author("Pushkin");
        manager.save(tolstoy);
        manager.save(pushkin);
        manager.save(book(new XNovel(), tolstoy, "Anna", "novel", 800));
        manager.save(book(new XNovel(), pushkin, "Dubrovsky", "novel", 200));
        manager.save(book(new XPoem(), pushkin, "Ruslan", "poem", 80));
        // Both files load into one provider, and explore runs before any getItem.
        DSQueryProvider queries = new DSQueryProvider(new XMLReader(DIR + "novels.xml"),
                new XMLReader(DIR + "rename.xml"));
        queries.explore();

        // the result holds the rows of the fetches too: the author fetched by result, no tag
        List<Object> rows = manager.list(queries.getItem("novelsOfTolstoy"));
        assertEquals(2, rows.size());
        assertEquals("Anna", ((XBook) rows.get(0)).getTitle());
        assertEquals("Tolstoy", ((XAuthor) rows.get(1)).getName());
        assertEquals("Anna", ((XBook) manager.first(queries.getItem("novelsOfTolstoy"))).getTitle());

        // renamePoems sets the one poem's title to Ode. Tolstoy's novel, looked up by authorId,
        // still reads Anna, so the update touched only poems.
        manager.execute(queries.getItem("renamePoems"));
        assertEquals("Ode", ((XPoem) manager.first(XPoem.class)).getTitle());
        assertEquals("Anna", ((XNovel) manager.first(XNovel.class, "authorId", tolstoy.getId())).getTitle());
        // A name the files do not define gives null rather than an exception.
        assertNull(queries.getItem("unknown"));
    }

    /** On PostgreSQL the XML values (pages > 100) are bound with the parameter's type. */
    @ParameterizedTest
    @ValueSource(strings = { Databases.H2, Databases.POSTGRESQL })
    void referenceInvokerResolvesXmlReferences(String context) throws Exception {
        // Tolstoy has one novel, Anna, and a classic tag through one link row. Pushkin has one
        // poem, Ruslan, and no tag.
        IDataManager manager = open(context, ENTITIES);
        XAuthor tolstoy = author("Tolstoy");
        XAuthor pushkin = author("Pushkin");
        manager.save(tolstoy);
        manager.save(pushkin);
        XBook anna = book(new XNovel(), tolstoy, "Anna", "novel", 800);
        manager.save(anna);
        manager.save(book(new XPoem(), pushkin, "Ruslan", "poem", 80));
        XTag classic = new XTag();
        classic.setLabel("classic");
        manager.save(classic);
        XAuthorTag link = new XAuthorTag();
        link.setAuthorId(tolstoy.getId());
        link.setTagId(classic.getId());
        manager.save(link);

        // The book's author reference resolves through its authorId to the saved XAuthor.
        assertEquals("Tolstoy", ((XAuthor) ReferenceInvoker.invoke(anna, "author")).getName());
        List<?> books = (List<?>) ReferenceInvoker.invokeCollection(tolstoy, "books");
        assertEquals(1, books.size());
        assertEquals("Anna", ((XBook) books.get(0)).getTitle());
        // tags go through the XAuthorTag link row, so Pushkin, who has no link, gets an empty
        // list.
        List<?> tags = (List<?>) ReferenceInvoker.invokeCollection(tolstoy, "tags");
        assertEquals(1, tags.size());
        assertEquals("classic", ((XTag) tags.get(0)).getLabel());
        assertEquals(0, ReferenceInvoker.invokeCollection(pushkin, "tags").size());
        // Anna, with 800 pages, is Tolstoy's only long book.
        assertEquals(1, ReferenceInvoker.invokeCollection(tolstoy, "longBooks").size());
        // bookSet yields 2 for Tolstoy although he wrote one book, and byTitle holds Pushkin's
        // Ruslan too. So these two references are not limited to the owner's books.
        assertEquals(2, ReferenceInvoker.invokeCollection(tolstoy, "bookSet").size());
        Map<?, ?> byTitle = ReferenceInvoker.invokeMap(tolstoy, "byTitle");
        assertEquals(80, ((XBook) byTitle.get("Ruslan")).getPages());
        assertTrue(byTitle.containsKey("Anna"));

        // listCross and firstCross read tags through the XAuthorTag entity for the given owner;
        // firstCross gives null when no link exists. listReferences finds the books whose
        // reference points to Pushkin.
        assertEquals("classic", manager.<XTag>listCross(XTag.class, "XAuthorTag", tolstoy).get(0).getLabel());
        assertEquals(1, manager.listCross(XTag.class, "XAuthorTag", tolstoy).size());
        assertEquals("classic", manager.firstCross(XTag.class, "XAuthorTag", tolstoy).getLabel());
        assertNull(manager.firstCross(XTag.class, "XAuthorTag", pushkin));
        List<XBook> byAuthor = manager.listReferences(XBook.class, pushkin);
        assertEquals(1, byAuthor.size());
        assertEquals("Ruslan", byAuthor.get(0).getTitle());
    }

    @Test
    void unknownTypeOrPolicyFailsWithTheName(@TempDir Path dir) throws Exception {
        for (String body : new String[] { "<standart_attributes><id name=\"id\" type=\"LONGER\"/></standart_attributes>",
                "<entity name=\"XBad\" table=\"BAD\"><container_attribute name=\"x\" policy=\"EVERY\"/></entity>" }) {
            Path file = Files.writeString(dir.resolve("bad.xml"), "<schema name=\"bad\">" + body + "</schema>");
            Exception e = assertThrows(IllegalArgumentException.class,
                    () -> EntityMapper.addBundleProvider(new DSMappingProvider(new XMLReader(file.toString()))));
            assertTrue(e.getMessage().contains(body.contains("LONGER") ? "LONGER" : "EVERY"), e.getMessage());
        }
    }

    @Test
    void namedQueryKeepsBothValuesOfAnOr() throws Exception {
        IDataManager manager = open();
        XAuthor author = author("Gogol");
        manager.save(author);
        manager.save(book(new XNovel(), author, "Souls", "novel", 400));
        manager.save(book(new XPoem(), author, "Hanz", "poem", 60));
        DSQueryProvider queries = new DSQueryProvider(new XMLReader(DIR + "kinds.xml"));
        queries.explore();
        assertEquals(2, manager.list(queries.getItem("novelsOrPoems")).size());
    }

    @Test
    void embeddableColumnsAreTheOwnersColumns() throws Exception {
        IDataManager manager = open();
        EntityMapper.addBundleProvider(new DSMappingProvider(new XMLReader(DIR + "embed.xml")));
        manager.create("XOwner");
        for (String city : new String[] { "Oslo", "Rome" }) {
            XOwner owner = new XOwner();
            owner.setName(city);
            owner.setAddress(new XAddress());
            owner.getAddress().setCity(city);
            manager.save(owner);
        }
        List<XOwner> owners = manager.list(XOwner.class);
        assertEquals(2, owners.size());
        for (XOwner owner : owners) {
            assertEquals(owner.getName(), owner.getAddress().getCity());
        }
    }

    @Test
    void embeddableNamedByClassTakesTheEntityMappedForIt() throws Exception {
        IDataManager manager = open();
        EntityMapper.addBundleProvider(new DSMappingProvider(new XMLReader(DIR + "embedclass.xml")));
        manager.create("XOwner");
        XOwner owner = new XOwner();
        owner.setName("Ola");
        owner.setAddress(new XAddress());
        owner.getAddress().setCity("Oslo");
        manager.save(owner);
        assertTrue(manager.getSnipManager().getCurrentColumns(null, "BY_OWNER_C").containsKey("AD_CITY"));
        assertEquals("Oslo", manager.<XOwner>list(XOwner.class).get(0).getAddress().getCity());
    }

    /** bytea and text take no size on PostgreSQL, and a second start's verifyTable accepts them. */
    @Test
    void lobColumnsOnPostgresql() throws Exception {
        // Only XDoc is recreated. Three bytes and 5000 characters must come back equal, then
        // verifyTable checks the existing table against the XDoc bundle.
        IDataManager manager = open(Databases.POSTGRESQL, "XDoc");
        XDoc doc = new XDoc();
        doc.setData(new byte[] { 1, 2, 3 });
        doc.setText("t".repeat(5000));
        manager.save(doc);
        XDoc read = manager.first(XDoc.class);
        assertArrayEquals(doc.getData(), read.getData());
        assertEquals(doc.getText(), read.getText());
        manager.verifyTable(EntityMapper.getBundle("XDoc"));
    }

    @Test
    void valueHookTakesTheOwnersValue() throws Exception {
        IDataManager manager = open();
        XAuthor tolstoy = author("Tolstoy");
        XAuthor pushkin = author("Pushkin");
        manager.save(tolstoy);
        manager.save(pushkin);
        manager.save(book(new XNovel(), tolstoy, "Anna", "novel", 800));
        manager.save(book(new XPoem(), pushkin, "Ruslan", "poem", 80));
        for (XAuthor author : new XAuthor[] { tolstoy, pushkin }) {
            List<?> books = (List<?>) ReferenceInvoker.invokeCollection(author, "ownBooks");
            assertEquals(1, books.size());
            assertEquals(author.getId(), ((XBook) books.get(0)).getAuthorId());
        }
    }

    @Test
    void eachOfAListGetsItsOwnPartAndUpdateChangesThePartRow() throws Exception {
        IDataManager manager = open();
        for (String bio : new String[] { "painter", "sculptor", "poet" }) {
            XAuthor author = author(bio);
            author.setBio(bio);
            manager.save(author);
        }
        XAuthor anna = manager.first(XAuthor.class, "name", "poet");
        anna.setBio("novelist");
        manager.update(anna);
        assertEquals(List.of("novelist", "painter", "sculptor"),
                manager.<XAuthor>list(XAuthor.class).stream().map(XAuthor::getBio).sorted().toList());
        assertEquals(3, manager.count("XAuthorBio"));
    }

    @Test
    void partKeyedByItsReferenceAndChildKeyHeldOnTheParent() throws Exception {
        // Only the ship, its XShipLog part and XNote are recreated. After the save, the ship read
        // by id has noteId equal to the note's id.
        IDataManager manager = open(Databases.H2, "XShip", "XShipLog", "XNote");
        XShip ship = new XShip();
        ship.setLog("sailed");
        ship.setNote(new XNote());
        ship.getNote().setText("crew");
        manager.save(ship);
        XShip read = manager.firstById(XShip.class, ship.getId());
        assertEquals(ship.getNote().getId(), read.getNoteId());
        assertEquals("crew", read.getNote().getText());
        assertEquals("sailed", read.getLog());
        read.setLog("docked");
        manager.update(read);
        assertEquals("docked", manager.<XShip>firstById(XShip.class, ship.getId()).getLog());
        // Deleting the ship leaves no XShipLog row.
        manager.delete(read);
        assertEquals(0, manager.count("XShipLog"));
    }

    /** An UPDATE node cascades the embedded value (policy UPDATE) into its owner's row. */
    @Test
    void updateCascadeWritesTheEmbeddedValueIntoTheOwnersRow() throws Exception {
        IDataManager manager = open();
        XAuthor author = author("Ibsen");
        manager.save(author);
        author.setAddress(new XAddress());
        author.getAddress().setCity("Oslo");
        // The UPDATE snip for XAuthor gets child nodes shaped like the author, and only the first
        // fetch node is executed. A raw select then finds the CITY column by its name in the
        // returned fields and reads row zero.
        DataSnip update = DataSnip.update("XAuthor");
        manager.getInstanceManager().provideChildrenLikeParent(update, author);
        manager.execute(update.getFetchList().get(0));
        Snip row = manager.retrieve(DataSnip.select("XAuthor"));
        assertEquals("Oslo", row.getData()[0][Arrays.asList(row.fields).indexOf("CITY")]);
    }
}
