/*
 * Item row of table CORE_RD_ITEM whose kind column is its discriminator. ReadJobsTest seeds seven
 * items and one row of another kind, then reads the items through every list, first, join and
 * aggregate form, joining groupId to the group table.
 */
package org.cyvevio.jobs.core.read;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Rows of another kind share the table and are left out of every read.
 */
@Entity
@DiscriminatorColumn(name = "kind")
@DiscriminatorValue("item")
@Table(name = "CORE_RD_ITEM")
public class ReadItem {

    private Long id;
    private String name;
    private Integer qty;
    private String note;
    private Long groupId;
    /**
     * Defaults to the discriminator value "item", so items built by either constructor are saved
     * as readable items; open sets it to "other" for row 8 only.
     */
    private String kind = "item";

    public ReadItem() {
    }

    public ReadItem(Long id, String name, Integer qty, String note, Long groupId) {
        this.id = id;
        this.name = name;
        this.qty = qty;
        this.note = note;
        this.groupId = groupId;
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

    public Integer getQty() {
        return qty;
    }

    public void setQty(Integer qty) {
        this.qty = qty;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Long getGroupId() {
        return groupId;
    }

    public void setGroupId(Long groupId) {
        this.groupId = groupId;
    }
}
