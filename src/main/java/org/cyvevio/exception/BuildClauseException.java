/*
 * Checked exception for a failed SQL expression build; callers must catch or declare it, and every
 * constructor passes its arguments straight to Exception.
 */
package org.cyvevio.exception;

/**
 * Ошибка построения SQL выражения.
 */
public class BuildClauseException extends Exception {

    private static final long serialVersionUID = 1L;

    public BuildClauseException(String message) {
        super(message);
    }

    public BuildClauseException(Throwable cause) {
        super(cause);
    }

    public BuildClauseException(String message, Throwable cause) {
        super(message, cause);
    }
}
