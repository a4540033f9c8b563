/*
 * Unchecked base exception of the library; ContextIdGenerator and the collection callbacks wrap
 * other failures in it, and DataManagerException extends it.
 */
package org.cyvevio.exception;

/**
 * Общее непроверяемое исключение библиотеки.
 */
public class CyveVioException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public CyveVioException(String message) {
        super(message);
    }

    public CyveVioException(Throwable cause) {
        super(cause);
    }

    public CyveVioException(String message, Throwable cause) {
        super(message, cause);
    }
}
