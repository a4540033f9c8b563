/*
 * Entity mapped to DIAL_ITEM, with a caller-assigned Long id, a name, an Integer rank and a String
 * validFrom. Every property is a plain getter and setter pair, and the mapping sits on the id
 * getter.
 */
package org.cyvevio.jobs.dialects;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "DIAL_ITEM")
public class DialectItem {

    private Long id;
    private String name;
    private Integer rank;
    private String validFrom;

    public DialectItem() {
    }

    /**
     * Sets id, name and rank; validFrom is left null until it is set.
     */
    public DialectItem(Long id, String name, Integer rank) {
        this.id = id;
        this.name = name;
        this.rank = rank;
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

    public Integer getRank() {
        return rank;
    }

    public void setRank(Integer rank) {
        this.rank = rank;
    }

    public String getValidFrom() {
        return validFrom;
    }

    public void setValidFrom(String validFrom) {
        this.validFrom = validFrom;
    }
}
