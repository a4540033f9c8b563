/*
 * Entity for table REL_VEHICLE with an annotated id and a plate. VehiclePart extends it, adding a
 * @PrimaryKeyJoinColumn named id.
 */
package org.cyvevio.jobs.relations;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(name = "REL_VEHICLE")
public class Vehicle {

    private Long id;
    private String plate;

    @Id
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }
}
