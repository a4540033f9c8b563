/*
 * Checked exception for a snip that failed on the database side; it carries message and cause
 * unchanged and has no fields of its own.
 */
package org.cyvevio.exception;

/**
 * Ошибка выполнения снипа на стороне базы данных.
 */
public class SnipManagerException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnipManagerException(String message) {
        super(message);
    }

    public SnipManagerException(Throwable cause) {
        super(cause);
    }

    public SnipManagerException(String message, Throwable cause) {
        super(message, cause);
    }
}
