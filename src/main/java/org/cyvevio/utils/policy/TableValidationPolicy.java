/*
 * Enum of two constants, NEVER and BY_BUNDLE_CHANGE, carrying no behaviour.
 */
package org.cyvevio.utils.policy;

public enum TableValidationPolicy {
    NEVER, BY_BUNDLE_CHANGE;
}
