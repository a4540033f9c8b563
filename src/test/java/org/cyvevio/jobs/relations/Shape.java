/*
 * Root test entity whose getters carry all the mapping. It has an id key, name and kind as plain
 * columns, and a transient label built from both. It also holds a Place embedded through JPA and a
 * Size marked embedded only through the framework's container annotation. Because the mapping sits
 * on the getters, moving an annotation onto a field changes which getter the mapper sees.
 */
package org.cyvevio.jobs.relations;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;

import org.cyvevio.annotations.AContainerAttribute;

/** Root of an inheritance with a discriminator, a unique name and two embedded values. */
@Entity
@Table(name = "REL_SHAPE", uniqueConstraints = @UniqueConstraint(columnNames = "NAME"))
@Inheritance(strategy = InheritanceType.TABLE_PER_CLASS)
@DiscriminatorColumn(name = "kind")
@DiscriminatorValue("shape")
public class Shape {

    private Long id;
    private String name;
    /**
     * Starts as "shape", the same text as the discriminator value, so a new instance already
     * carries it. setKind may overwrite it.
     */
    private String kind = "shape";
    private Place place;
    private Size size;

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

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * Transient, so no column backs it. For name "a" and the default kind it returns "a/shape"; a
     * null name gives "null/shape".
     */
    @Transient
    public String getLabel() {
        return name + "/" + kind;
    }

    @Embedded
    public Place getPlace() {
        return place;
    }

    public void setPlace(Place place) {
        this.place = place;
    }

    /**
     * Size carries no annotations of its own, so this flag is the only mark that makes it
     * embedded.
     */
    @AContainerAttribute(embedded = true)
    public Size getSize() {
        return size;
    }

    public void setSize(Size size) {
        this.size = size;
    }
}
