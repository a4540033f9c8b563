/*
 * Runs the library end to end against an in-memory H2 database. Settings are loaded, a data
 * manager is opened on a new source, and the Person table is created. Two persons are saved, then
 * listed, printed and counted before the manager is closed.
 */
package org.cyvevio.example;

import java.util.List;

import org.cyvevio.CyveVio;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.DSSettings;

/**
 * Пример: таблица сущности в H2 в памяти, два объекта, список и счётчик.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        DSSettings.init("src/test/resources/example.properties");
        // DB_CLOSE_DELAY=-1 keeps the H2 in-memory database alive while the JVM runs, so it is not
        // lost when a connection closes.
        IDataManager manager = CyveVio.init(new ContextDataSource("example",
                "jdbc:h2:mem:example;DB_CLOSE_DELAY=-1", "sa", "", "h2", true));
        manager.create(Person.class);
        manager.save(new Person(1L, "Anna", 31));
        manager.save(new Person(2L, "Boris", 42));
        List<Person> persons = manager.list(Person.class);
        for (Person person : persons) {
            System.out.println(person);
        }
        System.out.println("count: " + manager.count(Person.class));
        manager.close();
    }
}
