/*
 * Holds the column mapping of an attribute: the bare column, a prefix, the DBType, scale,
 * precision and the insert, update, null, primary and index flags, while the accessor goes to
 * AbstractAttribute. getColumnName joins prefix and column for SQL, copyMod derives a copy with
 * another DBType, and equality rests only on attribute name and bare column.
 */
package org.cyvevio.bundle.attribute;

import org.cyvevio.utils.DBType;
import org.cyvevio.utils.LangUtils;

/**
 * Атрибут, хранимый в колонке таблицы.
 */
public abstract class PersistAttribute extends AbstractAttribute {

    /** имя колонки без префикса */
    private String column;
    /** префикс колонки, ставит EntityBundle */
    private String columnPrefix = "";
    private DBType type;
    /** длина */
    private int scale;
    /** точность */
    private int precision;
    private boolean insertable;
    private boolean updatable;
    private boolean nullable;
    /**
     * Primary and index stay false until their setters run; PersistReferenceAttribute sets index
     * to true in its own constructor.
     */
    private boolean primary;
    /** нужен отдельный индекс по колонке */
    private boolean index;

    /**
     * An empty column name gives the attribute name.
     */
    PersistAttribute(String name, String column, DBType type, int scale, int precision,
            boolean insertable, boolean updatable, boolean nullable, Accessor accessor) {
        super(name, accessor);
        this.column = LangUtils.defaultIfEmpty(column, name);
        this.type = type;
        this.scale = scale;
        this.precision = precision;
        this.insertable = insertable;
        this.updatable = updatable;
        this.nullable = nullable;
    }

    public PersistAttribute copy() {
        return (PersistAttribute) copyAttribute();
    }

    /**
     * A copy with another DBType.
     */
    public PersistAttribute copyMod(DBType dbType) {
        PersistAttribute result = copy();
        result.setType(dbType);
        return result;
    }

    /**
     * Prefix and column, the name used in SQL.
     */
    public String getColumnName() {
        // A null prefix, which setColumnPrefix accepts, yields the bare column rather than the
        // text null before it; prefix T_ with column NAME gives T_NAME.
        return columnPrefix == null ? column : columnPrefix + column;
    }

    public String getColumn() {
        return column;
    }

    /**
     * The column takes part in hashCode and equals, so changing it while the attribute sits in a
     * hash set or map makes it unreachable there.
     */
    public void setColumn(String column) {
        this.column = column;
    }

    public void setColumnPrefix(String columnPrefix) {
        this.columnPrefix = columnPrefix;
    }

    public DBType getType() {
        return type;
    }

    public void setType(DBType type) {
        this.type = type;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public int getPrecision() {
        return precision;
    }

    public boolean getInsertable() {
        return insertable;
    }

    public boolean getUpdatable() {
        return updatable;
    }

    public boolean getNullable() {
        return nullable;
    }

    public void setNullable(boolean nullable) {
        this.nullable = nullable;
    }

    public boolean getPrimary() {
        return primary;
    }

    public void setPrimary(boolean primary) {
        this.primary = primary;
    }

    public boolean getIndex() {
        return index;
    }

    public void setIndex(boolean index) {
        this.index = index;
    }

    /**
     * Equal by attribute name and bare column, so the id and a plain attribute mapped to the
     * same property are one attribute (EntityBundle.complete, addPersistAttribute).
     */
    @Override
    public int hashCode() {
        // Type, prefix, scale and flags are left out, so attributes that differ only in them, for
        // example after setType, hash and compare alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((column == null) ? 0 : column.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // An instanceof test rather than a class comparison lets a field-based and a method-based
        // attribute with the same name and column count as equal.
        if (!(obj instanceof PersistAttribute)) return false;
        PersistAttribute other = (PersistAttribute) obj;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (column == null) {
            return other.column == null;
        }
        return column.equals(other.column);
    }
}
