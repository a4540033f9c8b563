/*
 * Entity for REL_AUTHOR with a Long id and a list of essays marked as a container; in
 * ContainersTest, saving and deleting an author carries its essays with it.
 */
package org.cyvevio.jobs.relations;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.cyvevio.annotations.AContainerAttribute;

/** Author and Essay hold containers of each other. */
@Entity
@Table(name = "REL_AUTHOR")
public class Author {

    private Long id;
    private List<Essay> essays;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @AContainerAttribute
    public List<Essay> getEssays() {
        return essays;
    }

    public void setEssays(List<Essay> essays) {
        this.essays = essays;
    }
}
