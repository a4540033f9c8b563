/*
 * Checks how Shelf, Author and Essay store related entities: lists, sets, maps, arrays and single
 * members are saved with the owner, read back, relinked on update and removed or kept on delete,
 * and the cross provider saves, counts, reads and removes content directly. Most tests start from
 * Databases.open and Databases.fresh on the entity classes plus CrossTable, and the parameterized
 * ones repeat over the contexts that Databases names embedded or all. One test opens its own named
 * H2 database twice, so that a second init has to find the cross tables again.
 */
package org.cyvevio.jobs.relations;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Id;

import org.cyvevio.CyveVio;
import org.cyvevio.bundle.ContainerProvider;
import org.cyvevio.bundle.CrossTable;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.jobs.Databases;
import org.cyvevio.inface.IDataManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class ContainersTest {

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#embedded")
    void shelfIsSavedListedAndDeletedWithItsContainers(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Databases.fresh(manager, Shelf.class, Book.class, CrossTable.class);
        Shelf shelf = new Shelf();
        shelf.setId(1L);
        shelf.setName("main");
        // Seven books over five containers: 2 in books, 1 in tagged, 2 in byTitle, 1 in extras and
        // 1 in later.
        shelf.setBooks(Arrays.asList(new Book(1L, "a"), new Book(2L, "b")));
        shelf.setTagged(new HashSet<>(Arrays.asList(new Book(3L, "c"))));
        shelf.setByTitle(Map.of("d", new Book(4L, "d"), "e", new Book(5L, "e")));
        shelf.setExtras(new Book[] {new Book(6L, "f")});
        shelf.setLater(Arrays.asList(new Book(7L, "g")));
        manager.save(shelf);
        assertEquals(7, manager.count(Book.class));

        Shelf back = manager.firstById(Shelf.class, 1L);
        assertEquals("main", back.getName());
        assertEquals(Arrays.asList(1L, 2L), back.getBooks().stream().map(Book::getId).sorted().toList());
        assertEquals(3L, back.getTagged().iterator().next().getId());
        assertEquals(4L, back.getByTitle().get("d").getId());
        assertEquals(2, back.getByTitle().size());
        assertArrayEquals(new Object[] {"f"}, Arrays.stream(back.getExtras()).map(Book::getTitle).toArray());
        // later is not filled when the shelf is read; its content is reached through the instance
        // manager below.
        assertNull(back.getLater());
        List<Book> later = manager.getInstanceManager().getContent(back, "later");
        assertEquals("g", later.get(0).getTitle());

        manager.delete(back);
        assertEquals(0, manager.count(Shelf.class));
        // Deleting the shelf removes six of the seven books and keeps only "g", the member of
        // later.
        assertEquals(List.of("g"), manager.list(Book.class).stream().map(b -> ((Book) b).getTitle()).toList());
        // Counted against the original shelf object; no books links are left for id 1.
        assertEquals(0, manager.getInstanceManager().getCrossProvider().getCountContent(shelf, "books"));
    }

    @Test
    void crossTablesAreFoundAgainAfterANewInit() throws Exception {
        // A named in-memory H2 database with DB_CLOSE_DELAY=-1 survives between the two inits
        // below.
        ContextDataSource source = new ContextDataSource("relcross", "jdbc:h2:mem:relcross;DB_CLOSE_DELAY=-1", "sa", "", "h2", true);
        IDataManager manager = CyveVio.init(source);
        Databases.fresh(manager, Shelf.class, Book.class, CrossTable.class);
        Shelf shelf = new Shelf();
        shelf.setId(5L);
        manager.save(shelf);
        ContainerProvider provider = manager.getInstanceManager().getCrossProvider();
        // Content is saved through the provider alone, with no save of the shelf's fields.
        provider.saveContent(shelf, "books", new Book(11L, "x"), new Book(12L, "y"));
        provider.saveContent(shelf, "later", new Book(13L, "z"));
        assertEquals(2, provider.getCountContent(shelf, "books"));

        // A second init on the same URL must rebuild its cross list from the database.
        manager = CyveVio.init(new ContextDataSource("relcross", "jdbc:h2:mem:relcross;DB_CLOSE_DELAY=-1", "sa", "", "h2", true));
        provider = manager.getInstanceManager().getCrossProvider();
        // The two attributes given content, books and later, match the two entries.
        assertEquals(2, provider.getCrossList().size());
        List<Book> books = provider.getContent(shelf, "books");
        assertEquals(Arrays.asList("x", "y"), books.stream().map(Book::getTitle).sorted().toList());
        assertEquals(2, ((Shelf) manager.firstById(Shelf.class, 5L)).getBooks().size());
        // Three books were saved; after one is removed from books, two Book rows remain.
        provider.removeContent(shelf, "books", books.get(0));
        assertEquals(1, provider.getCountContent(shelf, "books"));
        assertEquals(2, manager.count(Book.class));
        // tagged was never given content, so it counts 0.
        assertEquals(0, provider.getCountContent(shelf, "tagged"));
    }

    @Test
    void containersThatPointAtEachOtherAreMappedOnce() throws Exception {
        IDataManager manager = Databases.open("h2");
        Databases.fresh(manager, Author.class, Essay.class, CrossTable.class);
        Author author = new Author();
        author.setId(1L);
        author.setEssays(Arrays.asList(new Essay(1L), new Essay(2L)));
        // Author's essays hold Essays that in turn hold Authors, and the save still completes.
        manager.save(author);
        assertEquals(2, ((Author) manager.firstById(Author.class, 1L)).getEssays().size());
        manager.delete(author);
        // Deleting the author leaves no essays.
        assertEquals(0, manager.count(Essay.class));
    }

    /** Nested classes carry a '$' in their name. */
    public static class Loose {
        /**
         * The id starts at 1, so a new Loose carries an id without a setter call.
         */
        private Long id = 1L;

        @Id
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

    @Test
    void nestedClassesAndEntitiesWithoutIdFail() throws Exception {
        IDataManager manager = Databases.open("h2");
        Databases.fresh(manager, Shelf.class, Book.class, CrossTable.class);
        Shelf shelf = new Shelf();
        shelf.setId(1L);
        ContainerProvider provider = manager.getInstanceManager().getCrossProvider();
        // Loose as content and Loose as container fail with different messages.
        assertTrue(assertThrows(CyveVioException.class, () -> provider.saveContent(shelf, "books", new Loose()))
                .getMessage().contains("Inner class try to save as content"));
        assertTrue(assertThrows(CyveVioException.class, () -> provider.saveContent(new Loose(), "books", new Book(1L, "a")))
                .getMessage().contains("Inner class try to save as container"));
        Throwable e = assertThrows(RuntimeException.class, () -> manager.save(new NoId()));
        // The message may sit on a wrapped cause, so the loop walks down until it finds the text
        // or runs out of causes.
        while (e.getCause() != null && !e.getMessage().contains("Entity without Id")) {
            e = e.getCause();
        }
        assertTrue(e.getMessage().contains("Entity without Id"), e.getMessage());
    }

    /**
     * Freshens the tables and builds shelf 1 with the given favourite and books; it is not saved
     * here.
     */
    private static Shelf shelf(IDataManager manager, Book favourite, Book... books) {
        Databases.fresh(manager, Shelf.class, Book.class, CrossTable.class);
        Shelf shelf = new Shelf();
        shelf.setId(1L);
        shelf.setFavourite(favourite);
        shelf.setBooks(Arrays.asList(books));
        return shelf;
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void updatingAnOwnerLinksExactlyItsCurrentMembers(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        // First state: favourite 3, books 1 and 2.
        Shelf shelf = shelf(manager, new Book(3L, "c"), new Book(1L, "a"), new Book(2L, "b"));
        manager.save(shelf);
        // New state: books 2 and 4, and favourite 1, which was a member of books.
        shelf.setBooks(Arrays.asList(new Book(2L, "b"), new Book(4L, "d")));
        shelf.setFavourite(new Book(1L, "a"));
        manager.saveOrUpdate(shelf);
        // saveOrUpdate followed by update writes the shelf twice; the links must still be exactly
        // books 2 and 4, count 2.
        manager.update(shelf);
        Shelf back = manager.firstById(Shelf.class, 1L);
        assertEquals(List.of(2L, 4L), back.getBooks().stream().map(Book::getId).sorted().toList());
        assertEquals(2, manager.getInstanceManager().getCrossProvider().getCountContent(shelf, "books"));
        assertEquals("a", back.getFavourite().getTitle());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void aStoredMemberIsLinkedNotInsertedAgain(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Shelf shelf = shelf(manager, new Book(1L, "new"));
        // Book 1 is stored as "old" before the shelf names it as favourite with title "new".
        manager.save(new Book(1L, "old"));
        manager.save(shelf);
        assertEquals("new", ((Shelf) manager.firstById(Shelf.class, 1L)).getFavourite().getTitle());
        // After the shelf is saved the favourite reads "new" and there is still only one Book row.
        assertEquals(1, manager.count(Book.class));
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void jpaRelationsDeleteTheirMembersOnlyByCascade(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Shelf shelf = shelf(manager, new Book(1L, "kept"));
        // Book 2 sits in tagged, book 1 is the favourite.
        shelf.setTagged(Set.of(new Book(2L, "gone")));
        manager.save(shelf);
        manager.delete(shelf);
        // After the delete only the favourite "kept" is left; the tagged book "gone" is removed.
        assertEquals(List.of("kept"), manager.list(Book.class).stream().map(b -> ((Book) b).getTitle()).toList());
        // No favourite link is left for the deleted shelf.
        assertEquals(0, manager.getInstanceManager().getCrossProvider().getCountContent(shelf, "favourite"));
    }
}
