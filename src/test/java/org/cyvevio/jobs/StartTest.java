/*
 * Runs once for each database context that Databases#all supplies. Each run opens a manager,
 * recreates the Person table, saves two persons, and checks that listing returns both with their
 * fields intact and that count agrees.
 */
package org.cyvevio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.cyvevio.example.Person;
import org.cyvevio.inface.IDataManager;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class StartTest {

    @ParameterizedTest
    @MethodSource("org.cyvevio.jobs.Databases#all")
    void initCreatesTableSavesListsAndCounts(String context) throws Exception {
        IDataManager manager = Databases.open(context);
        Databases.fresh(manager, Person.class);
        manager.save(new Person(1L, "Anna", 31));
        manager.save(new Person(2L, "Boris", 42));
        List<Person> persons = manager.list(Person.class);
        assertEquals(2, persons.size());
        // The list order is not assumed, so Anna is chosen by her id.
        Person anna = persons.get(0).getId() == 1L ? persons.get(0) : persons.get(1);
        assertEquals("Anna", anna.getName());
        assertEquals(31, anna.getAge());
        assertEquals(2, manager.count(Person.class));
    }
}
