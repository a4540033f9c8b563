package org.cyvevio.bundle.attribute;

import org.cyvevio.inface.IReferenceAttribute;
import org.cyvevio.utils.DBType;

/**
 * Колонка со ссылкой (id) на другую сущность.
 */
public abstract class PersistReferenceAttribute extends PersistAttribute implements IReferenceAttribute {

    /** имя сущности, на которую ссылается колонка */
    private final String entity;

    /**
     * The column is indexed: rows are looked up by it.
     */
    PersistReferenceAttribute(String name, String entity, String column, DBType type, int scale, int precision,
            boolean insertable, boolean updatable, boolean nullable, Accessor accessor) {
        super(name, column, type, scale, precision, insertable, updatable, nullable, accessor);
        this.entity = entity;
        setIndex(true);
    }

    @Override
    public String getEntity() {
        return entity;
    }
}
