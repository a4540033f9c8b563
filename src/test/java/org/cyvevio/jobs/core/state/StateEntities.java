/*
 * Holds the entity classes for the core state tests. Each class maps its own table and generates
 * its id with @GeneratedValue, with id types Long, Integer or String. Named supplies the shared
 * name property through plain getter and setter methods.
 */
package org.cyvevio.jobs.core.state;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

/**
 * Entities of the core state tests: one per id kind; Seq and Inc are mapped only under NO_SEQUENCES.
 */
public final class StateEntities {

    /**
     * The private constructor means only the nested classes are used.
     */
    private StateEntities() {
    }

    /** the name column shared by all of them */
    public abstract static class Named {
        private String name;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    @Entity
    @Table(name = "CORE_ITEM")
    public static class Item extends Named {
        private Long id;

        public Item() {
        }

        public Item(Long id, String name) {
            this.id = id;
            setName(name);
        }

        /**
         * The annotations sit on the getter, so under JPA's access rules the mapping follows
         * properties rather than fields.
         */
        @Id @GeneratedValue
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

    @Entity
    @Table(name = "CORE_COUNTER")
    public static class Counter extends Named {
        private Integer id;

        @Id @GeneratedValue
        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }
    }

    @Entity
    @Table(name = "CORE_TOKEN")
    public static class Token extends Named {
        private String id;

        @Id @GeneratedValue
        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }

    @Entity
    @Table(name = "CORE_SEQ")
    public static class Seq extends Named {
        private Long id;

        /**
         * Declares a sequence generator named CORE_SEQ whose first value is 1000.
         */
        @Id @GeneratedValue @SequenceGenerator(name = "CORE_SEQ", initialValue = 1000)
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

    @Entity
    @Table(name = "CORE_INC")
    public static class Inc extends Named {
        private Integer id;

        @Id @GeneratedValue
        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }
    }

    @Entity
    @Table(name = "CORE_PREFIXED")
    public static class Prefixed extends Named {
        private Long id;

        @Id @GeneratedValue
        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }
    }

}
