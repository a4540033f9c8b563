/*
 * Turns an Aggregate constant and a field into a clause fragment through the static toString,
 * inserting the field text exactly as given.
 */
package org.cyvevio.utils.policy;

public enum Aggregate {
    GROUP_BY, HAVING, IN, NOT_IN;

    public static String toString(Aggregate function, String field) {
        // Null gives an empty string; IN with "a, b" yields "IN( a, b )", and a null field appears
        // as the text null.
        if (function == null) {
            return "";
        }
        switch (function) {
            case GROUP_BY:
                return new StringBuilder("GROUP BY ").append(field).toString();
            case HAVING:
                return new StringBuilder("HAVING ").append(field).toString();
            case IN:
                return new StringBuilder("IN( ").append(field).append(" )").toString();
            case NOT_IN:
                return new StringBuilder("NOT IN( ").append(field).append(" )").toString();
            default:
                return "";
        }
    }
}
