package org.cyvevio.exception;

/**
 * Метод доступа к атрибуту не найден или не подходит.
 */
public class WrongMethodException extends Exception {

    private static final long serialVersionUID = 1L;

    public WrongMethodException(String message) {
        super(message);
    }

    public WrongMethodException(Throwable cause) {
        super(cause);
    }

    public WrongMethodException(String message, Throwable cause) {
        super(message, cause);
    }
}
