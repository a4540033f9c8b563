package org.cyvevio.bundle.attribute;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.cyvevio.utils.LangUtils;

/**
 * Коллекция (или одиночный объект) связанных сущностей, читаемая геттером и записываемая сеттером.
 */
public class ContainerAttribute extends AbstractAttribute {

    /** сущность (класс) элементов; null - определить по первому элементу */
    private String entity;
    /** атрибут элемента - ключ карты; null - id */
    private String mapKeyAttribute;
    private PersistencePolicy policy;
    private boolean embedded;
    private boolean fetchLazy;
    private String orderBy;
    private String mappedBy;
    private String linkTable;
    private boolean optional = true;
    private final List<CascadePolicy> cascadeList = new ArrayList<CascadePolicy>();

    /**
     * An empty map key means none, as a null one.
     */
    public ContainerAttribute(String name, String entity, String mapKeyAttribute, PersistencePolicy policy,
            boolean embedded, boolean fetchLazy) {
        super(name, new Accessor.MethodAccess());
        this.entity = entity;
        setMapKeyAttribute(mapKeyAttribute);
        this.policy = policy;
        this.embedded = embedded;
        this.fetchLazy = fetchLazy;
    }

    public Method getGetter() {
        return ((Accessor.MethodAccess) accessor).getGetter();
    }

    public Method getSetter() {
        return ((Accessor.MethodAccess) accessor).getSetter();
    }

    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    public String getMapKeyAttribute() {
        return mapKeyAttribute;
    }

    public void setMapKeyAttribute(String mapKeyAttribute) {
        this.mapKeyAttribute = LangUtils.defaultIfEmpty(mapKeyAttribute, null);
    }

    /**
     * A null policy means ALL.
     */
    public PersistencePolicy getPolicy() {
        return policy == null ? PersistencePolicy.ALL : policy;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public boolean isFetchLazy() {
        return fetchLazy;
    }

    public void setFetchLazy(boolean fetchLazy) {
        this.fetchLazy = fetchLazy;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public String getMappedBy() {
        return mappedBy;
    }

    public void setMappedBy(String mappedBy) {
        this.mappedBy = mappedBy;
    }

    public String getLinkTable() {
        return linkTable;
    }

    public void setLinkTable(String linkTable) {
        this.linkTable = linkTable;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public void addCascade(CascadePolicy cascade) {
        cascadeList.add(cascade);
    }

    public List<CascadePolicy> getCascadeList() {
        return cascadeList;
    }

    /**
     * Whether the elements are deleted with the owner: a container mapped from JPA annotations has
     * cascades and needs one of REMOVE or ALL, any other follows its policy.
     */
    public boolean isCascadeDelete() {
        if (cascadeList.isEmpty()) {
            return getPolicy().equals(PersistencePolicy.DELETE) || getPolicy().equals(PersistencePolicy.ALL);
        }
        for (CascadePolicy cascade : cascadeList) {
            if (cascade.isCascade() && (cascade.getPolicy().equals(PersistencePolicy.DELETE) || cascade.getPolicy().equals(PersistencePolicy.ALL))) {
                return true;
            }
        }
        return false;
    }
}
