/*
 * Entity mapped to CW_TAG, with a caller-assigned String id, an Integer grade and a Double weight.
 * WriteJobsTest builds raw rows for it in the bundle's attribute order, for saveSet and for snips.
 */
package org.cyvevio.jobs.core.write;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "CW_TAG")
public class CwTag {

    private String id;
    private Integer grade;
    private Double weight;

    public CwTag() {
    }

    /**
     * Sets all three properties, so a tag can be built in one call.
     */
    public CwTag(String id, Integer grade, Double weight) {
        this.id = id;
        this.grade = grade;
        this.weight = weight;
    }

    @Id
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getGrade() {
        return grade;
    }

    public void setGrade(Integer grade) {
        this.grade = grade;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }
}
