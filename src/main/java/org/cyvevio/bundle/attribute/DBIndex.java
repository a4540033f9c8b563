package org.cyvevio.bundle.attribute;

import java.util.ArrayList;
import java.util.List;

/**
 * Описание индекса: имя, тип (например " UNIQUE " или null) и атрибуты в порядке колонок.
 */
public class DBIndex {

    public String name;
    public String type;

    private final List<PersistAttribute> attributeList = new ArrayList<PersistAttribute>();

    public DBIndex(String name, String type) {
        this.name = name;
        this.type = type;
    }

    public void addAttribute(PersistAttribute attribute) {
        attributeList.add(attribute);
    }

    public List<PersistAttribute> getAttributeList() {
        return attributeList;
    }
}
