/*
 * Subclass of Shape stored in REL_CIRCLE with the value circle in discriminator column kind,
 * adding a radius; MappingTest lists it only when children are asked for.
 */
package org.cyvevio.jobs.relations;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Table(name = "REL_CIRCLE")
@DiscriminatorColumn(name = "kind")
@DiscriminatorValue("circle")
public class Circle extends Shape {

    private int radius;

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }
}
