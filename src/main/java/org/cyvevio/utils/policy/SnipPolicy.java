/*
 * Enum of three constants, EXECUTE, EXECUTE_AND_LOG and ONLY_LOG, without methods.
 */
package org.cyvevio.utils.policy;

public enum SnipPolicy {
    EXECUTE, EXECUTE_AND_LOG, ONLY_LOG;
}
