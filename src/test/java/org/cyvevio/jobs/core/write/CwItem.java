/*
 * Entity mapped to CW_ITEM for the write tests. The id is assigned by the caller, and there is one
 * property for each value kind: String, primitive int, Long, BigDecimal, Date, Boolean and
 * Character. A saved item can therefore be read back and compared field by field.
 */
package org.cyvevio.jobs.core.write;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CW_ITEM")
public class CwItem {

    private Long id;
    private String name;
    /**
     * A primitive int, so an item whose qty is never set carries 0, never null.
     */
    private int qty;
    private Long total;
    private BigDecimal price;
    private Date made;
    private Boolean active;
    private Character mark;

    public CwItem() {
    }

    /**
     * Sets only id, name and qty; total, price, made, active and mark stay null.
     */
    public CwItem(Long id, String name, int qty) {
        this.id = id;
        this.name = name;
        this.qty = qty;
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

    public int getQty() {
        return qty;
    }

    public void setQty(int qty) {
        this.qty = qty;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public Date getMade() {
        return made;
    }

    public void setMade(Date made) {
        this.made = made;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    /**
     * The schema tests read Column.scale back as a column's length, so this maps mark to a column
     * one character long.
     */
    @Column(scale = 1)
    public Character getMark() {
        return mark;
    }

    public void setMark(Character mark) {
        this.mark = mark;
    }
}
