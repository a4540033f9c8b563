/*
 * Enum of ten constants, beginning with NONE, with no methods.
 */
package org.cyvevio.utils.policy;

public enum SnipType {
    NONE,
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    CREATE,
    DROP,
    EXECUTE,
    GROUP,
    FUNCTION;
}
