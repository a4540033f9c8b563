/*
 * Unchecked data manager failure; a catch of CyveVioException also takes it, and IdManager throws
 * it when an entity has no id.
 */
package org.cyvevio.exception;

/**
 * Ошибка менеджера данных, непроверяемая.
 */
public class DataManagerException extends CyveVioException {

    private static final long serialVersionUID = 1L;

    public DataManagerException(String message) {
        super(message);
    }

    public DataManagerException(Throwable cause) {
        super(cause);
    }

    public DataManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
