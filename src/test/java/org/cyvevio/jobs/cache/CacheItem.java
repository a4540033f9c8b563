/*
 * JPA entity for table CACHE_ITEM, with a Long key and a name. @Id sits on the getter, so JPA maps
 * it through property access.
 */
package org.cyvevio.jobs.cache;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CACHE_ITEM")
public class CacheItem {

    private Long id;
    private String name;

    public CacheItem() {
    }

    public CacheItem(Long id, String name) {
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
