/*
 * Enum of two constants, ALL_TABLES and NOT_EMPTY_TABLES, with no methods.
 */
package org.cyvevio.utils.policy;

public enum BackupPolicy {
    ALL_TABLES, NOT_EMPTY_TABLES;
}
