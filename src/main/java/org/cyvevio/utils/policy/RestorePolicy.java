/*
 * Enum of four constants chosen by name, holding no methods.
 */
package org.cyvevio.utils.policy;

public enum RestorePolicy {
    ONLY_EXISTS_TABLES, THROW_IF_NOT_TABLE, TRY_TO_CREATE, TRY_TO_CREATE_SILENT;
}
