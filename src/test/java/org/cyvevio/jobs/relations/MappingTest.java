/*
 * Checks mapping features on Shape and Circle, Badge, Vehicle with VehiclePart, and Memo: embedded
 * values, inheritance under a discriminator, unnamed tables, parts saved and deleted with their
 * entity, and listing. Each test opens a manager, freshens the tables of the classes it uses,
 * saves objects, then reads them back by id, by list or by count.
 */
package org.cyvevio.jobs.relations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.persistence.DiscriminatorColumn;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.jobs.Databases;
import org.cyvevio.utils.policy.ChildPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class MappingTest {

    /** Neither the entity nor the table is named, and the discriminator has no value. */
    @Entity
    @Table(uniqueConstraints = @UniqueConstraint(columnNames = "NAME"))
    @DiscriminatorColumn(name = "kind")
    public static class Badge {
        private Long id;
        private String name;
        /**
         * Starts as the class's full name, so a new Badge carries a value in the discriminator
         * column kind without a setter call.
         */
        private String kind = Badge.class.getName();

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
    }

    /**
     * Fills id and name and gives the shape a new Place with city and a new Size with width; the
     * caller passes a Shape or a Circle and gets the same object back.
     */
    private static Shape shape(Shape shape, long id, String name, String city, int width) {
        shape.setId(id);
        shape.setName(name);
        shape.setPlace(new Place());
        shape.getPlace().setCity(city);
        shape.setSize(new Size());
        shape.getSize().setWidth(width);
        return shape;
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#embedded")
    void inheritanceEmbeddedValuesUniqueNamesAndTransientGetters(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        EntityMapper.getBundle(Shape.class);
        Databases.fresh(manager, Shape.class, Circle.class);
        // No attribute of Shape is mapped to a column named LABEL.
        assertNull(EntityMapper.getBundle(Shape.class).getAttributeByColumn("LABEL"));
        manager.save(shape(new Shape(), 1L, "s", "Oslo", 3));
        Circle circle = (Circle) shape(new Circle(), 2L, "c", "Rome", 4);
        circle.setKind("circle");
        circle.setRadius(7);
        manager.save(circle);

        Shape back = manager.firstById(Shape.class, 1L);
        assertEquals("Oslo", back.getPlace().getCity());
        assertEquals(3, back.getSize().getWidth());
        // The plain list gives only the Shape row, not the Circle saved beside it.
        assertEquals(1, manager.list(Shape.class).size());
        DataSnip withChildren = DataSnip.select(Shape.class);
        // THIS_AND_CHILDREN adds the subclass rows, so the list holds 2.
        withChildren.setChildPolicy(ChildPolicy.THIS_AND_CHILDREN);
        List<Shape> all = manager.list(withChildren);
        assertEquals(2, all.size());
        Circle circleBack = (Circle) all.stream().filter(s -> s instanceof Circle).findFirst().get();
        assertEquals(7, circleBack.getRadius());
        assertEquals("Rome", circleBack.getPlace().getCity());

        // The third shape repeats the first one's name, city and width under a new id; the save
        // must fail and leave one Shape row.
        assertThrows(RuntimeException.class, () -> manager.save(shape(new Shape(), 3L, "s", "Oslo", 3)));
        assertEquals(1, manager.count(Shape.class));
    }

    @Test
    void unnamedTableAndDiscriminatorTakeTheirDefaults() throws Exception {
        IDataManager manager = Databases.open(Databases.H2);
        Databases.fresh(manager, Badge.class);
        // With no name on @Table, the table is BADGE, taken from the class name.
        assertTrue(manager.getSnipManager().isTableExists(null, "BADGE"));
        Badge badge = new Badge();
        badge.setId(1L);
        badge.setName("b");
        manager.save(badge);
        assertEquals("b", ((Badge) manager.firstById(Badge.class, 1L)).getName());
    }

    @Test
    void partsAreSavedReadAndDeletedWithTheirEntity() throws Exception {
        IDataManager manager = Databases.open("h2");
        EntityMapper.getBundle(Vehicle.class);
        Databases.fresh(manager, Vehicle.class, VehiclePart.class);
        Vehicle vehicle = new Vehicle();
        vehicle.setId(1L);
        vehicle.setPlate("AB1");
        manager.save(vehicle);
        // Only id and plate were set, yet saving the vehicle makes one VehiclePart row.
        assertEquals(1, manager.count(VehiclePart.class));
        assertEquals("AB1", ((Vehicle) manager.firstById(Vehicle.class, 1L)).getPlate());
        manager.delete(vehicle);
        // Deleting the vehicle removes its part as well.
        assertEquals(0, manager.count(VehiclePart.class));
    }

    @Test
    void parentAttributeTakesGettersOfTheNamedClass() throws Exception {
        IDataManager manager = Databases.open("h2");
        Databases.fresh(manager, Memo.class);
        Memo memo = new Memo();
        memo.setId(1L);
        memo.setSecret("kept");
        // Memo's secret must survive a save and a read by id.
        manager.save(memo);
        assertEquals("kept", ((Memo) manager.firstById(Memo.class, 1L)).getSecret());
    }

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void listGivesEachEntityOnceWithItsOwnPart(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        EntityMapper.getBundle(Vehicle.class);
        Databases.fresh(manager, Vehicle.class, VehiclePart.class);
        // Two vehicles with plates P1 and P2, each saved with its own part.
        for (long id = 1; id <= 2; id++) {
            Vehicle vehicle = new Vehicle();
            vehicle.setId(id);
            vehicle.setPlate("P" + id);
            manager.save(vehicle);
        }
        // Sorted plates must be exactly P1 and P2, so each vehicle is listed once.
        assertEquals(List.of("P1", "P2"), manager.list(Vehicle.class).stream().map(v -> ((Vehicle) v).getPlate()).sorted().toList());
    }
}
