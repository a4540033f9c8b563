package org.cyvevio.bundle;

/**
 * A part of an entity stored in another table (many to one). The join attribute belongs to the
 * child when joinFromChild is true, otherwise to the parent; a null join attribute means the part
 * shares the parent's id.
 */
public class EntityPart
{
    private final String  entity;
    private final String  joinAttribute;
    private final boolean joinFromChild;

    public EntityPart(String entity, String joinAttribute, boolean joinFromChild)
    {
        this.entity = entity;
        this.joinAttribute = joinAttribute;
        this.joinFromChild = joinFromChild;
    }

    public String getEntity()
    {
        return entity;
    }

    public String getJoinAttribute()
    {
        return joinAttribute;
    }

    public boolean isJoinFromChild()
    {
        return joinFromChild;
    }
}
