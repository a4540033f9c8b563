package org.cyvevio.jobs.proxy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.cyvevio.annotations.AContainerAttribute;

/** A named owner with a related item, and items in a List, a Set and a Map keyed by name. */
@Entity
@Table(name = "PRX_OWNER")
public class PxOwner {

    private Long id;
    private String name;
    private PxItem main;
    private List<PxItem> items;
    private Set<PxItem> tags;
    private Map<String, PxItem> byName;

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

    public PxItem getMain() {
        return main;
    }

    public void setMain(PxItem main) {
        this.main = main;
    }

    public List<PxItem> getItems() {
        return items;
    }

    public void setItems(List<PxItem> items) {
        this.items = items;
    }

    public void addItems(PxItem item) {
        items.add(item);
    }

    public Set<PxItem> getTags() {
        return tags;
    }

    public void setTags(Set<PxItem> tags) {
        this.tags = tags;
    }

    @AContainerAttribute(mapKeyAttribute = "name")
    public Map<String, PxItem> getByName() {
        return byName;
    }

    public void setByName(Map<String, PxItem> byName) {
        this.byName = byName;
    }

    public void putByName(String key, PxItem item) {
        byName.put(key, item);
    }
}
