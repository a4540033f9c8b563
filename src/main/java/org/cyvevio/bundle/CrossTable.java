/*
 * Describes one link table as a stored record: container class, attribute, content class,
 * generated table name and an optional mapKey. ContainerProvider lists these records in init to
 * rebuild its lookup map, saves a new record when a pair is first used, and reads the table name
 * to query link rows.
 */
package org.cyvevio.bundle;

import org.cyvevio.impl.Data;

public class CrossTable extends Data {

    private static final long serialVersionUID = -7930238450731597825L;
    /**
     * ContainerProvider compares this with getClass().getName() of containers, so it holds a
     * binary class name.
     */
    private String containerClass;
    private String containerAttribute;
    /**
     * Passed to the manager's firstById and to EntityMapper.getBundle to load content.
     */
    private String contentClass;
    /**
     * The link table's name, such as CROSS__ab12, used as its bundle's entity and table name.
     */
    private String tableName;
    /**
     * Left null by the four-argument constructor, which is the one ContainerProvider calls.
     */
    private String mapKey;

    public CrossTable() {
    }

    /**
     * Hands the id to the Data constructor.
     */
    public CrossTable(String id) {
	super(id);
    }

    public CrossTable(String containerClass, String containerAttribute, String contentClass, String tableName) {
        this(containerClass, containerAttribute, contentClass, tableName, null);
    }

    public CrossTable(String containerClass, String containerAttribute, String contentClass, String tableName, String mapKey) {
        this.containerClass = containerClass;
        this.containerAttribute = containerAttribute;
        this.contentClass = contentClass;
        this.tableName = tableName;
        this.mapKey = mapKey;
    }

    public String getContainerClass() {
        return containerClass;
    }

    public void setContainerClass(String containerClass) {
        this.containerClass = containerClass;
    }

    public String getContainerAttribute() {
        return containerAttribute;
    }

    public void setContainerAttribute(String containerAttribute) {
        this.containerAttribute = containerAttribute;
    }

    public String getContentClass() {
        return contentClass;
    }

    public void setContentClass(String contentClass) {
        this.contentClass = contentClass;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getMapKey() {
        return mapKey;
    }

    public void setMapKey(String mapKey) {
        this.mapKey = mapKey;
    }
}
