/*
 * Group row of table CORE_RD_GROUP, keyed by id; ReadJobsTest saves groups 1 "first" and 2
 * "second" and joins items to them through the item's groupId.
 */
package org.cyvevio.jobs.core.read;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CORE_RD_GROUP")
public class ReadGroup {

    private Long id;
    private String title;

    public ReadGroup() {
    }

    public ReadGroup(Long id, String title) {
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
