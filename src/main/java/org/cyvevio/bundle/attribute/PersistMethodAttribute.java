/*
 * Fixes the accessor of a plain column attribute to a new Accessor.MethodAccess; the other
 * arguments pass unchanged to PersistAttribute, which substitutes the name for an empty column.
 */
package org.cyvevio.bundle.attribute;

import org.cyvevio.utils.DBType;

/**
 * Колоночный атрибут, читаемый геттером и записываемый сеттером.
 */
public class PersistMethodAttribute extends PersistAttribute {

    public PersistMethodAttribute(String name, String column, DBType type, int scale, int precision,
            boolean insertable, boolean updatable, boolean nullable) {
        super(name, column, type, scale, precision, insertable, updatable, nullable, new Accessor.MethodAccess());
    }
}
