package org.cyvevio.bundle.attribute;

import org.cyvevio.exception.WrongMethodException;

/**
 * Атрибут сущности: имя и доступ к значению в объекте.
 */
public abstract class AbstractAttribute implements Cloneable {

    /** имя атрибута */
    protected String name;
    /** чтение и запись значения; разный для полей и методов */
    Accessor accessor;

    AbstractAttribute(String name, Accessor accessor) {
        this.name = name;
        this.accessor = accessor;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The key of the attribute in EntityBundle.refMethodNameMap: the attribute name.
     */
    public String getActorName() {
        return name;
    }

    /**
     * Resolves the accessor by name in the class and its superclasses.
     */
    public void explore(Class<?> clazz) throws WrongMethodException {
        if (!accessor.resolve(clazz, name)) {
            throw new WrongMethodException("***No accessor for attribute " + name + " in " + clazz.getName());
        }
    }

    public Object getValue(Object bean) throws WrongMethodException {
        return accessor.get(bean);
    }

    public void setValue(Object bean, Object value) throws WrongMethodException {
        accessor.set(bean, value);
    }

    /**
     * A shallow copy of the same class with its own accessor, so exploring the copy on another
     * class leaves this attribute as it is.
     */
    protected AbstractAttribute copyAttribute() {
        try {
            AbstractAttribute result = (AbstractAttribute) super.clone();
            result.accessor = accessor.copy();
            return result;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
