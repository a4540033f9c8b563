/*
 * Lists the database value types, from text and numbers to large objects.
 */
package org.cyvevio.utils;

public enum DBType {
    STRING, LONG, BIGDECIMAL, TIMESTAMP, BOOLEAN, BLOB, CLOB, INT, CHAR;

}
