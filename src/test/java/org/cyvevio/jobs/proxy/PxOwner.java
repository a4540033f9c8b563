/*
 * Entity for table PRX_OWNER whose getters and setters are plain field access, while ProxyTest
 * calls them through cglib proxies that store values and links. Its collections start null, so
 * addItems, putByName and putById need the collection set first or a proxy in front.
 */
package org.cyvevio.jobs.proxy;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.cyvevio.annotations.AContainerAttribute;

/**
 * A named owner with a related item, and items in a List, a Set and Maps keyed by name and by id;
 * note is not mapped, label and item are indexed accessors without state.
 */
@Entity
@Table(name = "PRX_OWNER")
public class PxOwner {

    private Long id;
    private String name;
    private Integer rank;
    private String note;
    private PxItem main;
    private List<PxItem> items;
    private Set<PxItem> tags;
    private Map<String, PxItem> byName;
    private Map<Long, PxItem> byId;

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
        // Calls add on items, which is null on a new plain object; the tests reach it only through
        // a proxy.
        items.add(item);
    }

    public Set<PxItem> getTags() {
        return tags;
    }

    public void setTags(Set<PxItem> tags) {
        this.tags = tags;
    }

    /**
     * In the tests each key equals the name of the item put under it, "d" for item d and "e" for
     * item e.
     */
    @AContainerAttribute(mapKeyAttribute = "name")
    public Map<String, PxItem> getByName() {
        return byName;
    }

    public void setByName(Map<String, PxItem> byName) {
        this.byName = byName;
    }

    public void putByName(String key, PxItem item) {
        // byName is null until it is set, like items above.
        byName.put(key, item);
    }

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    /**
     * Keeps note out of the mapping, so a proxy's setter only sets the object.
     */
    @Transient
    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Unlike byName, this map has no container annotation and is keyed by Long.
     */
    public Map<Long, PxItem> getById() {
        return byId;
    }

    public void setById(Map<Long, PxItem> byId) {
        this.byId = byId;
    }

    public void putById(Long key, PxItem item) {
        byId.put(key, item);
    }

    public String getLabel(int index) {
        // Returns null in every case, so any value read back through a proxy comes from its
        // interceptor.
        return null;
    }

    /**
     * The value is discarded here; only an interceptor can keep it.
     */
    public void setLabel(int index, String label) {
    }

    public PxItem getItem(int index) {
        // Returns null in every case, so the Factory item seen in the wizard test is made by the
        // interceptor.
        return null;
    }

    public void setItem(int index, PxItem item) {
    }
}
