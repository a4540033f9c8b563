/*
 * Enum of three constants, AND, OR and NOT, with no methods.
 */
package org.cyvevio.utils.policy;

public enum Composer {
    AND, OR, NOT;
}
