/*
 * Wraps a field in an aggregate call, so SUM with "price" renders as "SUM( price )".
 */
package org.cyvevio.utils.policy;

public enum Function {
    NONE,

    AVG, COUNT, SUM, MAX, MIN;

    public static String toString(Function function, String field) {
        // A null function gives an empty string before the field is examined.
        if (function == null) {
            return "";
        }
        // A null or empty field becomes "*", so COUNT with null gives "COUNT( * )".
        if (field == null || field.equals("")) {
            field = "*";
        }
        switch (function) {
            case AVG:
                return new StringBuilder("AVG( ").append(field).append(" )").toString();
            case COUNT:
                return new StringBuilder("COUNT( ").append(field).append(" )").toString();
            case SUM:
                return new StringBuilder("SUM( ").append(field).append(" )").toString();
            case MAX:
                return new StringBuilder("MAX( ").append(field).append(" )").toString();
            case MIN:
                return new StringBuilder("MIN( ").append(field).append(" )").toString();
            // NONE reaches this branch and yields an empty string, the same as a null function.
            default:
                return "";
        }
    }
}
