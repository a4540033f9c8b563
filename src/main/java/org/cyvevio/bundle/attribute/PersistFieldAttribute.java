/*
 * Fixes the accessor of a plain column attribute to a new Accessor.FieldAccess; the other
 * arguments pass unchanged to PersistAttribute, which substitutes the name for an empty column.
 */
package org.cyvevio.bundle.attribute;

import org.cyvevio.utils.DBType;

/**
 * Колоночный атрибут, читаемый и записываемый через поле класса.
 */
public class PersistFieldAttribute extends PersistAttribute {

    public PersistFieldAttribute(String name, String column, DBType type, int scale, int precision,
            boolean insertable, boolean updatable, boolean nullable) {
        super(name, column, type, scale, precision, insertable, updatable, nullable, new Accessor.FieldAccess());
    }
}
