package org.cyvevio.utils;

/**
 * Says which value of the owner object fills a hooked condition value (see DataSnip.hookValue).
 */
public class ValueHook {

    /** entity of the owner object */
    private final String entity;
    /** attribute of the owner whose value is taken */
    private final String attribute;
    /** order of the hooked value, as given in the mapping */
    private final String order;

    public ValueHook(String entity, String attribute, String order) {
        this.entity = entity;
        this.attribute = attribute;
        this.order = order;
    }

    public String getEntity() {
        return entity;
    }

    public String getAttribute() {
        return attribute;
    }

    public String getOrder() {
        return order;
    }
}
