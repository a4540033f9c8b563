package org.cyvevio.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.cyvevio.CyveVio;
import org.cyvevio.example.Person;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.TableValidationPolicy;
import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void initCreatesTableSavesListsAndCounts() throws Exception {
        DSSettings.setTableValidationPolicy(TableValidationPolicy.NEVER);
        IDataManager manager = CyveVio.init(new ContextDataSource("start",
                "jdbc:h2:mem:start;DB_CLOSE_DELAY=-1", "sa", "", "h2", true));
        manager.create(Person.class);
        manager.save(new Person(1L, "Anna", 31));
        manager.save(new Person(2L, "Boris", 42));
        List<Person> persons = manager.list(Person.class);
        assertEquals(2, persons.size());
        Person anna = persons.get(0).getId() == 1L ? persons.get(0) : persons.get(1);
        assertEquals("Anna", anna.getName());
        assertEquals(31, anna.getAge());
        assertEquals(2, manager.count(Person.class));
    }
}
