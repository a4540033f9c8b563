/*
 * Entity for REL_BOOK with a Long id and a title; Shelf holds Books in lists, a set, a map, an
 * array and a single favourite.
 */
package org.cyvevio.jobs.relations;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "REL_BOOK")
public class Book {

    private Long id;
    private String title;

    public Book() {
    }

    public Book(Long id, String title) {
        this.id = id;
        this.title = title;
    }

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
