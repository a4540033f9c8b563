/*
 * Test entity with an id, a name and six properties typed on Book. Each getter returns its stored
 * field and each setter replaces it, with no copying and no null checks.
 */
package org.cyvevio.jobs.relations;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.cyvevio.annotations.AContainerAttribute;

/**
 * Containers of books in each form: an unannotated List, a JPA Set, a keyed Map, an array, a
 * lazy list and a JPA single book without cascade.
 */
@Entity
@Table(name = "REL_SHELF")
public class Shelf {

    private Long id;
    private String name;
    private List<Book> books;
    private Set<Book> tagged;
    private Map<String, Book> byTitle;
    private Book[] extras;
    private List<Book> later;
    private Book favourite;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Book> getBooks() {
        return books;
    }

    public void setBooks(List<Book> books) {
        this.books = books;
    }

    /**
     * Only this property sets cascade ALL and EAGER fetch. favourite also uses a JPA annotation
     * but sets neither.
     */
    @ManyToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    public Set<Book> getTagged() {
        return tagged;
    }

    public void setTagged(Set<Book> tagged) {
        this.tagged = tagged;
    }

    /**
     * The annotation names title as the attribute behind the String keys. Nothing in this class
     * fills those keys or checks them against the books.
     */
    @AContainerAttribute(mapKeyAttribute = "title")
    public Map<String, Book> getByTitle() {
        return byTitle;
    }

    public void setByTitle(Map<String, Book> byTitle) {
        this.byTitle = byTitle;
    }

    /**
     * Array form of the Book container. The getter hands back the stored array itself, so element
     * changes made by a caller show on the shelf.
     */
    public Book[] getExtras() {
        return extras;
    }

    public void setExtras(Book[] extras) {
        this.extras = extras;
    }

    /**
     * Same List<Book> type as books; only the fetchLazy flag tells the two apart.
     */
    @AContainerAttribute(fetchLazy = true)
    public List<Book> getLater() {
        return later;
    }

    public void setLater(List<Book> later) {
        this.later = later;
    }

    @ManyToOne
    public Book getFavourite() {
        return favourite;
    }

    public void setFavourite(Book favourite) {
        this.favourite = favourite;
    }
}
