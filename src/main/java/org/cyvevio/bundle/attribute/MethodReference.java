/*
 * Fixes the accessor of a reference column attribute to a new Accessor.MethodAccess; the other
 * arguments pass unchanged to PersistReferenceAttribute, which also marks the column indexed.
 */
package org.cyvevio.bundle.attribute;

import org.cyvevio.utils.DBType;

/**
 * Ссылочный атрибут через геттер и сеттер.
 */
public class MethodReference extends PersistReferenceAttribute {

    public MethodReference(String name, String entity, String column, DBType type, int scale, int precision,
            boolean insertable, boolean updatable, boolean nullable) {
        super(name, entity, column, type, scale, precision, insertable, updatable, nullable, new Accessor.MethodAccess());
    }
}
