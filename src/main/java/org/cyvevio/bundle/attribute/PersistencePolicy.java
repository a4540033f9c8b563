package org.cyvevio.bundle.attribute;

/**
 * Какие операции над владельцем распространяются на связанные объекты.
 * Имена читаются из XML через valueOf, поэтому их нельзя переименовывать.
 */
public enum PersistencePolicy {
    ALL, INSERT, UPDATE, DELETE, SELECT;
}
