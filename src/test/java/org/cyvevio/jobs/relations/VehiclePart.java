package org.cyvevio.jobs.relations;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;

/** A part of Vehicle kept in its own table, joined by the id. */
@Entity
@Table(name = "REL_VEHICLE_PART")
@PrimaryKeyJoinColumn(name = "id")
public class VehiclePart extends Vehicle {
}
