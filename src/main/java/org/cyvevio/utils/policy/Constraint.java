/*
 * Maps each comparison constraint to its operator text through the static toString, such as
 * NOT_EQUAL to "<>".
 */
package org.cyvevio.utils.policy;

public enum Constraint {
    EQUAL, NOT_EQUAL, GREATER_THAN_OR_EQUAL, LESS_THAN_OR_EQUAL,
    GREATER_THAN, LESS_THAN, LIKE, NOT_LIKE, ASC, DESC;

    public static String toString(Constraint constraint) {
        // Null is handled as EQUAL and yields "=".
        if (constraint == null) {
            return "=";
        }
        switch (constraint) {
            case EQUAL:
                return "=";
            case NOT_EQUAL:
                return "<>";
            case GREATER_THAN_OR_EQUAL:
                return ">=";
            case LESS_THAN_OR_EQUAL:
                return "<=";
            case GREATER_THAN:
                return ">";
            case LESS_THAN:
                return "<";
            case LIKE:
                return "LIKE";
            case NOT_LIKE:
                return "NOT LIKE";
            // ASC and DESC have no case here, so they fall to this branch and yield "?".
            default:
                return "?";
        }
    }
}
