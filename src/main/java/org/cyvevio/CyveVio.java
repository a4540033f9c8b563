/*
 * Builds one data manager from a data source's connector and builder and keeps it in a static
 * field as the default. init replaces that default on each call, and getDefault throws
 * CyveVioException until an init call has succeeded.
 */
package org.cyvevio;

import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.DataSourceException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.impl.DataManager;
import org.cyvevio.impl.SnipManager;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.inface.IDataSource;

/**
 * Точка входа: создаёт менеджер данных для источника и хранит его как менеджер по умолчанию.
 */
public class CyveVio {

    private static IDataManager defaultManager;

    public static synchronized IDataManager init(IDataSource source) throws DataSourceException, EntityNotMappedException {
        // The field is assigned only after both constructors return, so if either throws, the
        // earlier default stays in place.
        defaultManager = new DataManager(new SnipManager(source.getConnector()), source.getBuilder());
        return defaultManager;
    }

    public static IDataManager getDefault() {
        if (defaultManager == null) {
            throw new CyveVioException("***CyveVio is not initialized, call init first");
        }
        return defaultManager;
    }
}
