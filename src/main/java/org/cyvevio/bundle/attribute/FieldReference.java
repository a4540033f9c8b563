/*
 * Fixes the accessor of a reference column attribute to a new Accessor.FieldAccess;
 * PersistReferenceAttribute stores the target entity and marks the column indexed.
 */
package org.cyvevio.bundle.attribute;

import org.cyvevio.utils.DBType;

/**
 * Ссылочный атрибут через поле класса.
 */
public class FieldReference extends PersistReferenceAttribute {

    public FieldReference(String name, String entity, String column, DBType type, int scale, int precision,
            boolean insertable, boolean updatable, boolean nullable) {
        super(name, entity, column, type, scale, precision, insertable, updatable, nullable, new Accessor.FieldAccess());
    }
}
