/*
 * Enum of three constants, ONLY_THIS, THIS_AND_CHILDREN and ONLY_CHILDREN, without methods.
 */
package org.cyvevio.utils.policy;

public enum ChildPolicy {
    ONLY_THIS, THIS_AND_CHILDREN, ONLY_CHILDREN;
}
