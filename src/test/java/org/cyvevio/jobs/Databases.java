package org.cyvevio.jobs;

import java.util.stream.Stream;

import org.cyvevio.CyveVio;
import org.cyvevio.impl.ContextDataSource;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.TableValidationPolicy;

/**
 * Data sources of the tests: H2 and Derby embedded, PostgreSQL and MariaDB on localhost (system
 * properties cyvevio.pg.url, cyvevio.mysql.url, cyvevio.db.user, cyvevio.db.password).
 */
public final class Databases {

    public static final String H2 = "h2";
    public static final String DERBY = "derby";
    public static final String POSTGRESQL = "postgresql";
    public static final String MYSQL = "mysql";

    private static int counter;

    private Databases() {
    }

    public static Stream<String> embedded() {
        return Stream.of(H2, DERBY);
    }

    public static Stream<String> all() {
        return Stream.of(H2, DERBY, POSTGRESQL, MYSQL);
    }

    /**
     * A new data source: a fresh embedded database, or the shared server database.
     */
    public static ContextDataSource source(String context) {
        String user = System.getProperty("cyvevio.db.user", "cyvevio");
        String password = System.getProperty("cyvevio.db.password", "cyvevio");
        String name = "db" + (++counter);
        switch (context) {
            case H2:
                return new ContextDataSource(name, "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1", "sa", "", H2, true);
            case DERBY:
                return new ContextDataSource(name, "memory:" + name + ";create=true", "", "", DERBY, true);
            case POSTGRESQL:
                return new ContextDataSource(name, System.getProperty("cyvevio.pg.url",
                        "jdbc:postgresql://localhost:5432/cyvevio"), user, password, POSTGRESQL, true);
            case MYSQL:
                return new ContextDataSource(name, System.getProperty("cyvevio.mysql.url",
                        "jdbc:mariadb://localhost:3306/cyvevio"), user, password, MYSQL, true);
            default:
                throw new IllegalArgumentException(context);
        }
    }

    /**
     * CyveVio.init on a new source of that context, tables made by the test itself.
     */
    public static IDataManager open(String context) throws Exception {
        DSSettings.setTableValidationPolicy(TableValidationPolicy.NEVER);
        return CyveVio.init(source(context));
    }

    /**
     * Drops the tables of these entity classes when they exist and creates them again.
     */
    public static void fresh(IDataManager manager, Class<?>... classes) {
        for (Class<?> clazz : classes) {
            if (manager.tableExists(clazz)) {
                manager.drop(clazz);
            }
            manager.create(clazz);
        }
    }
}
