/*
 * Example entity: a bean with a no-argument constructor and getters and setters for id, name and
 * age.
 */
package org.cyvevio.example;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Простая сущность примера.
 */
@Entity
public class Person {

    private Long id;
    private String name;
    private int age;

    public Person() {
    }

    public Person(Long id, String name, int age) {
        this.id = id;
        this.name = name;
        this.age = age;
    }

    /**
     * The identifier is marked on its getter, not on the field.
     */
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

    public int getAge() {
        return age;
    }

    public void setAge(int age) {
        this.age = age;
    }

    @Override
    public String toString() {
        // For example, Person(1L, "Anna", 31) gives Person 1 Anna 31.
        return "Person " + id + " " + name + " " + age;
    }
}
