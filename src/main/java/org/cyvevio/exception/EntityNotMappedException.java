/*
 * Checked exception for an entity that could not be mapped to a table; it extends Exception, not
 * CyveVioException, so callers must declare it.
 */
package org.cyvevio.exception;

/**
 * Сущность не удалось отобразить на таблицу.
 */
public class EntityNotMappedException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntityNotMappedException(String message) {
        super(message);
    }

    public EntityNotMappedException(Throwable cause) {
        super(cause);
    }

    public EntityNotMappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
