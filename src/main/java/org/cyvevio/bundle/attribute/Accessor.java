/*
 * Reads and writes one attribute of an entity object, either through a field found by exact name
 * or through a getter and optional setter matched by name regardless of case. resolve must succeed
 * before get or set; until then both throw WrongMethodException. Every set first passes the value
 * through convert, so a JDBC value such as a Clob, a Blob, a boxed number or an enum name reaches
 * the member in its declared type. copy returns an accessor holding the same members, so a copied
 * attribute can be resolved on another class without changing the original.
 */
package org.cyvevio.bundle.attribute;

import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Clob;

import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.utils.TypeUtils;

/**
 * Доступ к значению атрибута объекта: через поле или через геттер и сеттер.
 * The one place where attributes read and write entity objects; the field and method forms of
 * every attribute class use these two implementations.
 */
abstract class Accessor {

    /**
     * Finds the member for the attribute name in the class and its superclasses. False when there
     * is none; the previous member is kept then.
     */
    abstract boolean resolve(Class<?> clazz, String name);

    abstract Object get(Object bean) throws WrongMethodException;

    abstract void set(Object bean, Object value) throws WrongMethodException;

    /** A new accessor of the same kind holding the same members. */
    abstract Accessor copy();

    /**
     * Brings a value read from JDBC to the type of the member: LOBs are read out, enums are
     * found by name, other mismatches go through TypeUtils.getTypeInstance.
     */
    static Object convert(Class<?> type, Object value) throws WrongMethodException {
        // A null value passes through unchanged; for a primitive member, the reflective write then
        // throws, and set reports that as WrongMethodException.
        if (value == null) {
            return null;
        }
        try {
            // A LOB is read out only when the target type cannot hold it as it is; the int cast
            // limits the read to lengths that fit in an int.
            if (value instanceof Clob && !type.isInstance(value)) {
                Clob clob = (Clob) value;
                // JDBC LOB positions start at 1, so this reads the whole value.
                value = clob.getSubString(1, (int) clob.length());
            } else if (value instanceof Blob && !type.isInstance(value)) {
                Blob blob = (Blob) value;
                value = blob.getBytes(1, (int) blob.length());
            }
            // wrap() maps a primitive type to its box, so an Integer read for an int member passes
            // unchanged; a reference type stays as it is.
            Class<?> boxed = MethodType.methodType(type).wrap().returnType();
            if (boxed.isInstance(value)) {
                return value;
            }
            // Enums are looked up by constant name; an unknown name makes valueOf throw, and the
            // catch below reports it as WrongMethodException.
            if (type.isEnum()) {
                return toEnum(type, value.toString());
            }
            // Any other mismatch, such as a Long for an Integer member, is handed to TypeUtils
            // with the class that getParamClass gives for the member type.
            return TypeUtils.getTypeInstance(TypeUtils.getParamClass(type), value);
        } catch (Exception e) {
            // The message names the class of the value at the point of failure, which is String or
            // byte[] once a LOB has been read out.
            throw new WrongMethodException("***Cannot convert " + value.getClass().getName() + " to " + type.getName(), e);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object toEnum(Class<?> type, String name) {
        return Enum.valueOf((Class) type, name);
    }

    /**
     * An empty name is returned as it is instead of failing on charAt(0).
     */
    private static String capitalize(String name) {
        return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * Атрибут-поле.
     */
    static final class FieldAccess extends Accessor {

        private Field field;

        @Override
        boolean resolve(Class<?> clazz, String name) {
            // Walks from the class up to, but not including, Object, so a subclass field hides a
            // superclass field of the same name.
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.getName().equals(name)) {
                        // If access cannot be granted, get and set later fail with
                        // WrongMethodException instead of failing here.
                        f.trySetAccessible();
                        field = f;
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        Object get(Object bean) throws WrongMethodException {
            if (field == null) {
                throw new WrongMethodException("***Field is not resolved");
            }
            try {
                return field.get(bean);
            } catch (Exception e) {
                throw new WrongMethodException("***Cannot read field " + field.getName(), e);
            }
        }

        @Override
        void set(Object bean, Object value) throws WrongMethodException {
            if (field == null) {
                throw new WrongMethodException("***Field is not resolved");
            }
            try {
                field.set(bean, convert(field.getType(), value));
            } catch (WrongMethodException e) {
                throw e;
            } catch (Exception e) {
                throw new WrongMethodException("***Cannot write field " + field.getName(), e);
            }
        }

        @Override
        Accessor copy() {
            // The copy shares the same Field object; resolving the copy again changes only its own
            // reference.
            FieldAccess result = new FieldAccess();
            result.field = field;
            return result;
        }
    }

    /**
     * Атрибут через геттер (get/is или само имя) и сеттер set; сеттера может не быть.
     */
    static final class MethodAccess extends Accessor {

        private Method getter;
        private Method setter;

        @Override
        boolean resolve(Class<?> clazz, String name) {
            // Candidates are tried in order: getX, then isX, then the bare name; for example,
            // active tries getActive, isActive and active.
            String cap = capitalize(name);
            Method get = findGetter(clazz, "get" + cap, "is" + cap, name);
            // On failure the previous getter and setter stay, as resolve's contract says.
            if (get == null) {
                return false;
            }
            getter = get;
            // A missing setter still counts as resolved, so a read-only attribute can be read,
            // while set throws.
            setter = findSetter(clazz, "set" + cap, get.getReturnType());
            return true;
        }

        private static Method findGetter(Class<?> clazz, String... names) {
            for (String n : names) {
                // Each name is searched through the whole superclass chain before the next name is
                // tried, so getX in a superclass wins over isX in the subclass.
                for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Method m : c.getDeclaredMethods()) {
                        if (m.getParameterCount() == 0 && !m.isBridge() && !m.getReturnType().equals(void.class)
                                && m.getName().equalsIgnoreCase(n)) {
                            m.trySetAccessible();
                            return m;
                        }
                    }
                }
            }
            return null;
        }

        /**
         * A setter whose parameter is the getter's type wins over other overloads.
         */
        private static Method findSetter(Class<?> clazz, String name, Class<?> type) {
            // The first one-argument overload found, nearest class first, is kept as a fallback;
            // for example, an int getter with only setX(Integer) gets setX(Integer), since the
            // types are not equal.
            Method other = null;
            for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getParameterCount() == 1 && !m.isBridge() && m.getName().equalsIgnoreCase(name)) {
                        if (m.getParameterTypes()[0].equals(type)) {
                            m.trySetAccessible();
                            return m;
                        }
                        if (other == null) {
                            other = m;
                        }
                    }
                }
            }
            if (other != null) {
                other.trySetAccessible();
            }
            return other;
        }

        @Override
        Object get(Object bean) throws WrongMethodException {
            if (getter == null) {
                throw new WrongMethodException("***Getter is not resolved");
            }
            try {
                return getter.invoke(bean);
            } catch (Exception e) {
                throw new WrongMethodException("***Cannot call " + getter.getName(), e);
            }
        }

        @Override
        void set(Object bean, Object value) throws WrongMethodException {
            if (setter == null) {
                throw new WrongMethodException("***No setter for "
                        + (getter == null ? "unresolved attribute" : getter.getName()));
            }
            try {
                // The value is converted to the setter's own parameter type, which differs from
                // the getter's return type when the fallback overload was chosen.
                setter.invoke(bean, convert(setter.getParameterTypes()[0], value));
            } catch (WrongMethodException e) {
                throw e;
            } catch (Exception e) {
                throw new WrongMethodException("***Cannot call " + setter.getName(), e);
            }
        }

        @Override
        Accessor copy() {
            // The copy shares both Method objects but keeps its own references, so re-resolving it
            // leaves this accessor unchanged.
            MethodAccess result = new MethodAccess();
            result.getter = getter;
            result.setter = setter;
            return result;
        }

        Method getGetter() {
            return getter;
        }

        Method getSetter() {
            return setter;
        }
    }
}
