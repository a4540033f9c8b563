package org.cyvevio.bundle;

import java.lang.reflect.Method;

import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistencePolicy;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.LangUtils;

/**
 * Дочерняя сущность, которая сохраняется вместе с родителем. The parent class reaches the child
 * through the getter and setter; the key is either a reference on the parent (isParent) or the
 * join attribute of the child.
 */
public class PersistableChildBundle
{
    /** политика сохранения, null или пустая строка дают ALL */
    public final PersistencePolicy policy;

    private final EntityBundle     parent;
    private final String           entity;
    private String                 joinAttribute;
    private final boolean          joinFromChild;
    private String                 mapKeyAttribute;

    private Method                 getter;
    private Method                 setter;

    /** атрибут, который хранит ключ связи */
    private PersistAttribute       reference;
    /** ключ хранится у родителя */
    private boolean                parentSide;
    private boolean                resolved   = false;
    private int                    arrayIndex = -1;

    private DataSnip               query;
    private Condition              condition;
    private DataSnip               resolvedQuery;

    /**
     * getter and setter are method or attribute names on the parent class; a missing setter is
     * taken from the getter's attribute. The entity falls back to className when empty.
     */
    public PersistableChildBundle(EntityBundle parent, String getter, String setter, String className,
            String entityName, String policy, String joinAttribute, boolean joinFromChild)
            throws EntityNotMappedException, SecurityException, NoSuchMethodException
    {
        this.parent = parent;
        this.entity = LangUtils.defaultIfEmpty(entityName, className);
        this.policy = (policy == null || policy.trim().length() == 0) ? PersistencePolicy.ALL
                : PersistencePolicy.valueOf(policy.trim().toUpperCase());
        this.joinAttribute = joinAttribute;
        this.joinFromChild = joinFromChild;
        Class<?> clazz = parent.getClazz();
        if (clazz != null)
        {
            this.getter = findGetter(clazz, getter != null ? getter : LangUtils.prepareName(setter));
            this.setter = findSetter(clazz, setter != null ? setter : LangUtils.prepareName(getter),
                    this.getter.getReturnType());
        }
    }

    private static String capitalize(String name)
    {
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static Method findGetter(Class<?> clazz, String name) throws NoSuchMethodException
    {
        String attr = LangUtils.prepareName(name);
        for (String candidate : new String[] { name, "get" + capitalize(attr), "is" + capitalize(attr) })
        {
            try
            {
                Method method = clazz.getMethod(candidate);
                if (!method.getReturnType().equals(void.class)) return method;
            } catch (NoSuchMethodException e)
            {
                // next candidate
            }
        }
        throw new NoSuchMethodException("***Getter not found " + clazz.getName() + "." + name);
    }

    /**
     * A one-argument method; one whose parameter accepts the getter's type is preferred.
     */
    private static Method findSetter(Class<?> clazz, String name, Class<?> type) throws NoSuchMethodException
    {
        Method found = null;
        for (String candidate : new String[] { name, "set" + capitalize(LangUtils.prepareName(name)) })
        {
            for (Method method : clazz.getMethods())
            {
                if (method.getName().equals(candidate) && method.getParameterTypes().length == 1)
                {
                    if (method.getParameterTypes()[0].isAssignableFrom(type)) return method;
                    if (found == null) found = method;
                }
            }
        }
        if (found == null)
        {
            throw new NoSuchMethodException("***Setter not found " + clazz.getName() + "." + name);
        }
        return found;
    }

    /**
     * Finds the attribute that holds the key. An explicit join attribute belongs to the child when
     * joinFromChild, otherwise to the parent. Without one, the child's reference to the parent is
     * taken first, then the parent's reference to the child; the join attribute becomes its name.
     */
    public void resolveReferences() throws EntityNotMappedException
    {
        EntityBundle child = EntityMapper.getBundle(entity);
        if (child == null)
        {
            throw new EntityNotMappedException("***Not found mapping for persistable child " + entity);
        }
        if (joinAttribute != null)
        {
            parentSide = !joinFromChild;
            reference = parentSide ? parent.getAttribute(joinAttribute) : child.getAttribute(joinAttribute);
        } else
        {
            reference = child.getEntityReference(parent.getEntity());
            parentSide = reference == null;
            if (parentSide)
            {
                reference = parent.getEntityReference(child.getEntity());
            }
            if (reference == null)
            {
                throw new EntityNotMappedException("***No reference between " + parent.getEntity() + " and " + entity);
            }
            joinAttribute = reference.getName();
        }
        arrayIndex = -1;
        resolved = true;
    }

    public boolean isResolved()
    {
        return resolved;
    }

    public PersistAttribute getReference()
    {
        return reference;
    }

    /**
     * true when the parent holds the key (a reference to the child's id), false when the child
     * holds the parent's id in the join attribute.
     */
    public boolean isParent()
    {
        return parentSide;
    }

    /**
     * Index in the parent's row of the value that selects the children: the reference column when
     * the parent holds the key, otherwise the parent's id.
     */
    public int getArrayIndex() throws EntityNotMappedException
    {
        if (!resolved) resolveReferences();
        if (arrayIndex < 0)
        {
            arrayIndex = parent.getColumnIndex(parentSide ? reference.getColumnName() : parent.getId().getColumnName());
        }
        return arrayIndex;
    }

    /**
     * The snip that selects the children with one parameter, the value at getArrayIndex(): the set
     * query, or a select of the child by id (key on the parent) or by join attribute. The
     * condition is added to its where.
     */
    public DataSnip resolveQuery() throws EntityNotMappedException
    {
        if (!resolved) resolveReferences();
        if (resolvedQuery == null)
        {
            DataSnip snip = query;
            if (snip == null)
            {
                // the value is replaced by the parent's key when the snip runs
                snip = parentSide ? DataSnip.select(entity).whereId("") : DataSnip.select(entity).where(joinAttribute, "");
            }
            if (condition != null)
            {
                snip.where(condition);
            }
            resolvedQuery = snip;
        }
        return resolvedQuery;
    }

    public void setQuery(DataSnip query)
    {
        this.query = query;
        resolvedQuery = null;
    }

    public void setCondition(Condition condition)
    {
        this.condition = condition;
        resolvedQuery = null;
    }

    public Object executeGetter(Object parentObject) throws WrongMethodException
    {
        try
        {
            return getter.invoke(parentObject);
        } catch (Exception e)
        {
            throw new WrongMethodException("***Getter " + getter.getName() + " of " + parent.getEntity(), e);
        }
    }

    public void executeSetter(Object parentObject, Object value) throws WrongMethodException
    {
        try
        {
            setter.invoke(parentObject, value);
        } catch (Exception e)
        {
            throw new WrongMethodException("***Setter " + setter.getName() + " of " + parent.getEntity(), e);
        }
    }

    public Method getGetter()
    {
        return getter;
    }

    public Method getSetter()
    {
        return setter;
    }

    public String getEntity()
    {
        return entity;
    }

    public String getJoinAttribute()
    {
        return joinAttribute;
    }

    public String getMapKeyAttribute()
    {
        return mapKeyAttribute;
    }

    public void setMapKeyAttribute(String mapKeyAttribute)
    {
        this.mapKeyAttribute = mapKeyAttribute;
    }
}
