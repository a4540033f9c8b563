/*
 * Checked exception for a data source that cannot give a builder or connector; its constructors
 * only forward message and cause to Exception.
 */
package org.cyvevio.exception;

/**
 * Источник данных не может дать построитель или коннектор.
 */
public class DataSourceException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataSourceException(String message) {
        super(message);
    }

    public DataSourceException(Throwable cause) {
        super(cause);
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
