package org.cyvevio.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.Map;
import java.util.Random;

import javax.persistence.Entity;

import net.sf.cglib.proxy.Factory;

import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.utils.policy.SnipType;

/**
 * String, naming and reflection helpers.
 */
public class LangUtils {

    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String LETTERS_DIGITS = LETTERS + "0123456789";
    private static final String[] ACCESSOR_PREFIXES = {"get", "set", "is", "add", "put"};

    private static final Random RANDOM = new SecureRandom();

    private LangUtils() {
    }

    /**
     * A DataSnip is reused with the given type (its conditions are kept); any other argument
     * starts a new snip for its entity.
     */
    public static DataSnip startSnip(Object objectOrClassOrDataSnip, SnipType type) {
        if (objectOrClassOrDataSnip instanceof DataSnip) {
            DataSnip snip = (DataSnip) objectOrClassOrDataSnip;
            snip.setSnipType(type);
            return snip;
        }
        return new DataSnip(entityName(objectOrClassOrDataSnip), type);
    }

    /**
     * The entity name bundles are registered by: a String is the name itself, a DataSnip gives
     * its entity name, a Class gives its @Entity name (class name when none), an instance the
     * name of its class (cglib proxies count as their superclass).
     */
    public static String entityName(Object entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof String) {
            return (String) entity;
        }
        if (entity instanceof DataSnip) {
            return ((DataSnip) entity).getEntityName();
        }
        Class<?> clazz = entity instanceof Class ? (Class<?>) entity : entity.getClass();
        return classEntityName(unproxy(clazz));
    }

    private static String classEntityName(Class<?> clazz) {
        Entity annotation = clazz.getAnnotation(Entity.class);
        return (annotation == null || isEmptyString(annotation.name())) ? clazz.getName() : annotation.name();
    }

    private static Class<?> unproxy(Class<?> clazz) {
        while (Factory.class.isAssignableFrom(clazz) && clazz.getSuperclass() != null
                && !Object.class.equals(clazz.getSuperclass())) {
            clazz = clazz.getSuperclass();
        }
        return clazz;
    }

    /**
     * The class of an entity: a Class itself, a class name, the entity of a DataSnip or the class
     * of an instance.
     */
    public static Class<? extends Object> getClazz(Object entity) throws EntityNotMappedException {
        if (entity == null) {
            throw new EntityNotMappedException("***Null entity");
        }
        if (entity instanceof Class) {
            return (Class<?>) entity;
        }
        if (entity instanceof DataSnip) {
            return getClazz(((DataSnip) entity).getEntityName());
        }
        if (entity instanceof String) {
            try {
                return Class.forName((String) entity);
            } catch (ClassNotFoundException e) {
                throw new EntityNotMappedException("***Class not found  " + entity, e);
            }
        }
        return unproxy(entity.getClass());
    }

    /**
     * Element type of a collection, value type of a map, component type of an array; any other
     * type (and byte[], char[] and other arrays of primitives) is returned as is.
     */
    public static Class<?> resolveClass(Method method, Class<?> type) {
        return resolveClass(method.getGenericReturnType(), type);
    }

    public static Class<?> resolveClass(Field field, Class<?> type) {
        return resolveClass(field.getGenericType(), type);
    }

    private static Class<?> resolveClass(Type genericType, Class<?> type) {
        if (type.isArray()) {
            return type.getComponentType().isPrimitive() ? type : type.getComponentType();
        }
        if (Collection.class.isAssignableFrom(type)) {
            return typeArgument(genericType, 0);
        }
        if (Map.class.isAssignableFrom(type)) {
            return typeArgument(genericType, 1);
        }
        return type;
    }

    private static Class<?> typeArgument(Type genericType, int index) {
        if (genericType instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) genericType).getActualTypeArguments();
            if (args.length > index) {
                return rawClass(args[index]);
            }
        }
        return Object.class;
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) {
            return (Class<?>) type;
        }
        if (type instanceof ParameterizedType) {
            return rawClass(((ParameterizedType) type).getRawType());
        }
        if (type instanceof WildcardType) {
            Type[] upper = ((WildcardType) type).getUpperBounds();
            return upper.length > 0 ? rawClass(upper[0]) : Object.class;
        }
        if (type instanceof GenericArrayType) {
            Class<?> component = rawClass(((GenericArrayType) type).getGenericComponentType());
            return java.lang.reflect.Array.newInstance(component, 0).getClass();
        }
        return Object.class;
    }

    /**
     * Accessor name to attribute name: getName, setName, isFlag, addItem, putItem give name,
     * flag, item. A name without such a prefix only gets its first letter lowered.
     */
    public static String prepareName(String methodName) {
        if (isEmptyString(methodName)) {
            return methodName;
        }
        String name = methodName;
        for (String prefix : ACCESSOR_PREFIXES) {
            if (methodName.length() > prefix.length() && methodName.startsWith(prefix)
                    && Character.isUpperCase(methodName.charAt(prefix.length()))) {
                name = methodName.substring(prefix.length());
                break;
            }
        }
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /**
     * camelCase to lower case words joined by underscores: OrderItem gives order_item,
     * HTTPServer gives http_server.
     */
    public static String underlineName(String name) {
        if (isEmptyString(name)) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.length() + 8);
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c) && i > 0 && name.charAt(i - 1) != '_') {
                char prev = name.charAt(i - 1);
                boolean nextLower = i + 1 < name.length() && Character.isLowerCase(name.charAt(i + 1));
                if (Character.isLowerCase(prev) || Character.isDigit(prev)
                        || (Character.isUpperCase(prev) && nextLower)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toLowerCase(c));
        }
        return sb.toString();
    }

    /**
     * Shortens a name to at most maxParts parts of at most partLength characters, joined by
     * separator. Characters that cannot stand in an identifier split parts. For example
     * ("ORDER_ITEM_LINE", 2, "_", 2) gives "OR_IT".
     */
    public static String abbreviate(String name, int partLength, String separator, int maxParts) {
        if (isEmptyString(name)) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int parts = 0;
        for (String part : name.split("[^A-Za-z0-9]+")) {
            if (part.length() == 0) {
                continue;
            }
            if (parts >= maxParts) {
                break;
            }
            if (parts > 0) {
                sb.append(separator);
            }
            sb.append(part.length() > partLength ? part.substring(0, partLength) : part);
            parts++;
        }
        return sb.toString();
    }

    public static boolean isEmptyString(String str) {
        return str == null || str.length() == 0;
    }

    /** An empty string for null. */
    public static String defaultIfEmpty(String str) {
        return defaultIfEmpty(str, "");
    }

    public static String defaultIfEmpty(String str, String defaultStr) {
        return isEmptyString(str) ? defaultStr : str;
    }

    /**
     * "true", "yes", "1" give true and "false", "no", "0" false, in any letter case; anything
     * else (null or empty too) gives the default.
     */
    public static boolean isBooleanString(String str, boolean defaultValue) {
        if (isEmptyString(str)) {
            return defaultValue;
        }
        String value = str.trim();
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equals("1")) {
            return true;
        }
        if (value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no") || value.equals("0")) {
            return false;
        }
        return defaultValue;
    }

    /** Random upper-case letters, usable as a table name piece. */
    public static String getRandStr(int length) {
        return random(LETTERS, length);
    }

    /** Random upper-case letters and digits, usable as an index or constraint name piece. */
    public static String getRandomIndexString(int length) {
        return random(LETTERS_DIGITS, length);
    }

    private static String random(String chars, int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    public static String repeat(String str, int count) {
        return str == null || count <= 0 ? "" : str.repeat(count);
    }

    /**
     * A new line, then the throwable with its stack trace and causes, as printed by printStackTrace.
     */
    public static String buildErrorTrace(Throwable ex) {
        if (ex == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        writer.append('\n');
        ex.printStackTrace(new PrintWriter(writer, true));
        return writer.toString();
    }
}
