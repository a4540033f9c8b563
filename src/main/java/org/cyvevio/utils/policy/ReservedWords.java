/*
 * Holds eight reserved words and tests membership ignoring case.
 */
package org.cyvevio.utils.policy;

public enum ReservedWords {
    id, version, created, updated, enabled, disabled, entityName, login;

    public static boolean contains(String word) {
        for (ReservedWords reservedWord : values()) {
            // A null word never matches, because equalsIgnoreCase returns false for null.
            if (reservedWord.name().equalsIgnoreCase(word)) {
                return true;
            }
        }
        return false;
    }
}
