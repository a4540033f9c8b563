/*
 * Entity for table REL_NO_ID whose only property, name, has no @Id getter.
 */
package org.cyvevio.jobs.relations;

import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "REL_NO_ID")
public class NoId {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
