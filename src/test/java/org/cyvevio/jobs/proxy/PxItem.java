/*
 * Entity for table PRX_ITEM with a Long id and a name; the proxy tests use it as PxOwner's main
 * item and as a member of its list, set and maps.
 */
package org.cyvevio.jobs.proxy;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "PRX_ITEM")
public class PxItem {

    private Long id;
    private String name;

    public PxItem() {
    }

    public PxItem(Long id, String name) {
        this.id = id;
        this.name = name;
    }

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
}
