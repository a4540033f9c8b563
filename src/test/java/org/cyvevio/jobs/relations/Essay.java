/*
 * Entity for REL_ESSAY with a Long id and a list of authors, the reverse side of Author's essays;
 * its container carries PersistencePolicy.SELECT, while Author's has a plain AContainerAttribute,
 * and ContainersTest saves and deletes only from the Author side.
 */
package org.cyvevio.jobs.relations;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.cyvevio.annotations.AContainerAttribute;
import org.cyvevio.bundle.attribute.PersistencePolicy;

@Entity
@Table(name = "REL_ESSAY")
public class Essay {

    private Long id;
    private List<Author> authors;

    public Essay() {
    }

    public Essay(Long id) {
        this.id = id;
    }

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @AContainerAttribute(policy = PersistencePolicy.SELECT)
    public List<Author> getAuthors() {
        return authors;
    }

    public void setAuthors(List<Author> authors) {
        this.authors = authors;
    }
}
