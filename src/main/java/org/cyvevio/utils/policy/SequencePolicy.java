/*
 * Enum of three constants, NO_SEQUENCES, GLOBAL and PER_TABLE, without methods.
 */
package org.cyvevio.utils.policy;

public enum SequencePolicy {
    NO_SEQUENCES, GLOBAL, PER_TABLE;
}
