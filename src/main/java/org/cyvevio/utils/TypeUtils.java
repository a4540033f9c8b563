/*
 * Translates between Java types, an internal DBType enum, a ParamClass enum and SQL column
 * metadata. A runtime value or a Class goes through getTypeByValue to a DBType, and the DBType
 * then feeds the scale, precision, column type name and java.sql.Types lookups. Separately,
 * getParamClass maps a Class to a ParamClass, and getTypeInstance uses it to rebuild a value of
 * that type from any object's string form. Every member is static and the only field is a
 * constant, so no call order is needed; some defaults come from DSSettings.
 */
package org.cyvevio.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Types;
import java.text.ParseException;
import java.util.Date;

import org.cyvevio.bundle.CrossData;
import org.cyvevio.utils.policy.ParamClass;

public class TypeUtils {

    /**
     * Pattern in java.text date format syntax: four-digit year, month and day, then hours on a
     * 24-hour clock, minutes and seconds.
     */
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Maps a DBType to the Java class that holds its values; STRING, CLOB, CHAR and any unlisted
     * constant all map to String, so the mapping cannot be inverted uniquely.
     */
    public static Class<?> getTypeClass(DBType type) {
        switch (type) {
            case STRING:
                return String.class;
            case LONG:
                return Long.class;
            case BIGDECIMAL:
                return BigDecimal.class;
            case TIMESTAMP:
                return java.util.Date.class;
            case BOOLEAN:
                return Boolean.class;
            case BLOB:
                return byte[].class;
            case CLOB:
                return String.class;
            case INT:
                return Integer.class;
            case CHAR:
                return String.class;
            default:
                return String.class;
        }
    }

    /**
     * Accepts either a value or a Class object and returns the closest DBType; null and any
     * unmatched class fall back to STRING.
     */
    public static DBType getTypeByValue(Object value) {
        if (value != null) {
            // A Class argument is used as-is, which is what lets getDefaultScale(Class) reuse this
            // method; for a Class the length test below sees only its short toString text and so
            // always yields STRING.
            Class<?> klass = (value instanceof Class ? (Class) value : value.getClass());
            if (klass.equals(String.class)) {
                // Only real string values can become CLOB: a 4001-character string gives CLOB,
                // while a 4000-character one stays STRING.
                if (value.toString().length() > 4000)
                    return DBType.CLOB;
                return DBType.STRING;
            }
            if (klass.equals(Integer.class)) {
                return DBType.INT;
            }
            if (klass.equals(Long.class)) {
                return DBType.LONG;
            }
            if (klass.equals(Character.class))
                return DBType.CHAR;
            if (klass.equals(Boolean.class))
                return DBType.BOOLEAN;
            if (klass.equals(BigDecimal.class))
                return DBType.BIGDECIMAL;
            // Exact class comparison, so Date subclasses such as java.sql.Timestamp match nothing
            // here and end up as STRING.
            if (klass.equals(Date.class))
                return DBType.TIMESTAMP;

            // Floating-point wrappers share BIGDECIMAL, and BigInteger below shares LONG.
            if (klass.equals(Double.class))
                return DBType.BIGDECIMAL;
            if (klass.equals(Float.class))
                return DBType.BIGDECIMAL;
            if (klass.equals(BigInteger.class))
                return DBType.LONG;
            if (klass.equals(Byte.class))
                return DBType.BLOB;


            // These primitive checks can only match when a primitive Class object such as
            // int.class is passed, because boxed values report their wrapper class.
            if (klass.equals(int.class)) {
                return DBType.INT;
            }
            if (klass.equals(double.class)) {
                return DBType.BIGDECIMAL;
            }
            if (klass.equals(float.class)) {
                return DBType.BIGDECIMAL;
            }
            if (klass.equals(boolean.class)) {
                return DBType.BOOLEAN;
            }
            if (klass.equals(long.class)) {
                return DBType.LONG;
            }
            if (klass.equals(char.class))
                return DBType.CHAR;
            if (klass.equals(byte.class)) {
                return DBType.BOOLEAN;
            }

            if (klass.equals(byte[].class)) {
                return DBType.BLOB;
            }
            if (klass.equals(char[].class))
                return DBType.CLOB;

            // Enum constants and enum classes are stored under their string type.
            if (klass.isEnum()) {
                return DBType.STRING;
            }
        }
        return DBType.STRING;
    }

    /**
     * Rebuilds a value of the type named by dsType from o.toString(), so for every listed case o
     * must be non-null. Malformed numbers throw NumberFormatException, and ParseException is the
     * only checked exception declared.
     */
    public static Object getTypeInstance(ParamClass dsType, Object o) throws ParseException {
        switch (dsType) {
            case ds_String:
                return o.toString();
            case ds_Integer:
                return Integer.valueOf(o.toString());
            case ds_Long:
                return Long.valueOf(o.toString());
            case ds_Character:
                // An empty string has no first character, so both character cases throw
                // StringIndexOutOfBoundsException on "".
                return o.toString().charAt(0);
            case ds_Boolean:
                return toBoolean(o.toString());
            case ds_BigDecimal:
                return new BigDecimal(o.toString());
            case ds_Date:
                return DSSettings.parseDate(o.toString());
            case ds_Double:
                return Double.valueOf(o.toString());
            case ds_Float:
                return Float.valueOf(o.toString());
            case ds_BigInteger:
                return new BigInteger(o.toString());
            case ds_Byte:
                // getBytes uses the platform default charset, so the resulting bytes can differ
                // between machines.
                return o.toString().getBytes();
            case ds_bytes:
                return o.toString().getBytes();
            case ds_int:
                // The primitive cases unwrap and then autobox again because the return type is
                // Object, so callers receive Integer, Double and so on either way.
                return Integer.valueOf(o.toString()).intValue();
            case ds_double:
                return Double.valueOf(o.toString()).doubleValue();
            case ds_float:
                return Float.valueOf(o.toString()).floatValue();
            case ds_boolean:
                return toBoolean(o.toString()).booleanValue();
            case ds_long:
                return Long.valueOf(o.toString()).longValue();
            case ds_char:
                return o.toString().charAt(0);
            case ds_array:
                return o.toString().getBytes();
            // Constants not listed, such as ds_enum and ds_none from getParamClass, return o
            // unchanged instead of converting it.
            default:
                break;
        }
        return o;
    }


    /**
     * Reverse of getTypeInstance's switch: picks the ParamClass for a class by exact comparison,
     * checking wrappers first, then primitives, then arrays and enums; klass must be non-null.
     */
    public static ParamClass getParamClass(Class<?> klass) {
        if (klass.equals(String.class)) {
            return ParamClass.ds_String;
        }
        if (klass.equals(Integer.class)) {
            return ParamClass.ds_Integer;
        }
        if (klass.equals(Long.class)) {
            return ParamClass.ds_Long;
        }

        if (klass.equals(Character.class))
            return ParamClass.ds_Character;
        if (klass.equals(Boolean.class))
            return ParamClass.ds_Boolean;
        if (klass.equals(BigDecimal.class))
            return ParamClass.ds_BigDecimal;
        if (klass.equals(Date.class))
            return ParamClass.ds_Date;

        if (klass.equals(Double.class))
            return ParamClass.ds_Double;
        if (klass.equals(Float.class))
            return ParamClass.ds_Float;
        if (klass.equals(BigInteger.class))
            return ParamClass.ds_BigInteger;
        if (klass.equals(Byte.class))
            return ParamClass.ds_Byte;


        if (klass.equals(int.class)) {
            return ParamClass.ds_int;
        }
        if (klass.equals(double.class)) {
            return ParamClass.ds_double;
        }
        if (klass.equals(float.class)) {
            return ParamClass.ds_float;
        }
        if (klass.equals(boolean.class)) {
            return ParamClass.ds_boolean;
        }
        if (klass.equals(long.class)) {
            return ParamClass.ds_long;
        }
        if (klass.equals(char.class))
            return ParamClass.ds_char;
        if (klass.equals(byte.class)) {
            return ParamClass.ds_bytes;
        }
        // Catches every array type, including byte[] and char[], so all arrays convert through the
        // ds_array branch.
        if (klass.isArray()) {
            return ParamClass.ds_array;
        }
        if (klass.isEnum()) {
            return ParamClass.ds_enum;
        }
        // Unmatched classes get ds_none, which getTypeInstance passes through unconverted.
        return ParamClass.ds_none;
    }

    // Accepts "1"/"0" in addition to the usual "true"/"false"
    private static Boolean toBoolean(String o) {
        if (o.equalsIgnoreCase("1"))
            return true;
        if (o.equalsIgnoreCase("0"))
            return false;
        // Boolean.valueOf is true only for "true" in any case, so "yes" or "2" becomes false
        // rather than an error.
        return Boolean.valueOf(o);
    }


    /**
     * Broader than Java primitives: true for String, the wrappers, Object, BigDecimal, BigInteger,
     * Date, byte[], char[], void, any enum and CrossData, and false for null.
     */
    public static boolean isPrimitive(Class<?> klass) {
        if (klass != null) {
            if (klass.equals(String.class)) {
                return true;
            }
            if (klass.equals(Integer.class)) {
                return true;
            }
            if (klass.equals(Long.class)) {
                return true;
            }
            if (klass.equals(Character.class))
                return true;
            if (klass.equals(Boolean.class))
                return true;
            if (klass.equals(Object.class))
                return true;
            if (klass.equals(BigDecimal.class))
                return true;
            // Exact match, so a Date subclass returns false here.
            if (klass.equals(Date.class))
                return true;
            if (klass.equals(Double.class))
                return true;
            if (klass.equals(Float.class))
                return true;
            if (klass.equals(BigInteger.class))
                return true;
            if (klass.equals(Byte.class))
                return true;


            if (klass.equals(int.class)) {
                return true;
            }
            if (klass.equals(double.class)) {
                return true;
            }
            if (klass.equals(float.class)) {
                return true;
            }
            if (klass.equals(boolean.class)) {
                return true;
            }
            if (klass.equals(long.class)) {
                return true;
            }
            if (klass.equals(char.class))
                return true;
            if (klass.equals(byte.class)) {
                return true;
            }
            if (klass.equals(byte[].class)) {
                return true;
            }
            if (klass.equals(char[].class))
                return true;
            if (klass.equals(void.class)) {
                return true;
            }
            if (klass.isEnum()) {
                return true;
            }
            if (klass.equals(CrossData.class)) {
                return true;
            }
        }
        return false;
    }


    //----------------------DB------------------------------------------------------


    public static int getDefaultScale(DBType type) {
        // Returns a size for each DBType: digit counts for numeric types, fractional-second digits
        // for TIMESTAMP, and DSSettings lengths for the text and binary types; a null type throws
        // NullPointerException.
        switch (type) {
            case STRING:
                // STRING and CHAR share the same configured default length.
                return DSSettings.getDefaultStringLength();
            case LONG:
                return 22;
            case BIGDECIMAL:
                return 22;
            case BOOLEAN:
                return 1;
            case BLOB:
                return DSSettings.getDefaultBlobLength();
            case CLOB:
                return DSSettings.getDefaultClobLength();
            case INT:
                return 14;
            case CHAR:
                return DSSettings.getDefaultStringLength();
            case TIMESTAMP:
                // Milliseconds, as a java.util.Date holds them.
                return 3;
            default:
                break;
        }
        // Any DBType without a case gets a scale of 0.
        return 0;
    }

    /**
     * Only BIGDECIMAL has a nonzero value, giving numeric columns two fractional digits by
     * default.
     */
    public static int getDefaultPrecision(DBType type) {
        switch (type) {
            case STRING:
                return 0;
            case LONG:
                return 0;
            case BIGDECIMAL:
                return 2;
            case TIMESTAMP:
                return 0;
            case BOOLEAN:
                return 0;
            case BLOB:
                return 0;
            case CLOB:
                return 0;
            case INT:
                return 0;
            case CHAR:
                return 0;
            default:
                break;
        }
        return 0;
    }

    /**
     * Names the column type used for a DBType; LONG, BIGDECIMAL, INT and BOOLEAN all share the
     * NUMBER name, with BOOLEAN getting a scale of 1 from getDefaultScale.
     */
    public static String getDbTypeString(DBType type) {
        switch (type) {
            case STRING:
                return SnipUtils.VARCHAR;
            case LONG:
                return SnipUtils.NUMBER;
            case BIGDECIMAL:
                return SnipUtils.NUMBER;
            case TIMESTAMP:
                return SnipUtils.TIMESTAMP;
            case BOOLEAN:
                return SnipUtils.NUMBER;
            case BLOB:
                return SnipUtils.BLOB;
            case CLOB:
                return SnipUtils.CLOB;
            case INT:
                return SnipUtils.NUMBER;
            case CHAR:
                return SnipUtils.CHAR;
            default:
                // Unlike getSqlType, an unlisted type yields null here rather than a string
                // default.
                return null;
        }
    }


    /**
     * Integer.class resolves to INT and a scale of 14, and String.class to STRING and the
     * configured string length.
     */
    public static int getDefaultScale(Class<?> clazz) {
        return getDefaultScale(getTypeByValue(clazz));
    }

    /**
     * Checks wrapper classes only, so Double.class gives 6 but double.class gives 0;
     * getDefaultPrecision(getTypeByValue(double.class)) would give 2 via BIGDECIMAL.
     */
    public static int getDefaultPrecision(Class<?> clazz) {
        if (clazz.equals(Double.class))
            return 6;
        if (clazz.equals(Float.class))
            return 3;

        if (clazz.equals(BigDecimal.class))
            return 2;
        return 0;
    }

    /**
     * Maps a DBType to its java.sql.Types code; BIGDECIMAL maps to Types.DOUBLE, and anything
     * unlisted falls back to VARCHAR.
     */
    public static int getSqlType(DBType type) {
        switch (type) {
            case STRING:
                return Types.VARCHAR;
            case LONG:
                return Types.BIGINT;
            case BIGDECIMAL:
                return Types.DOUBLE;
            case TIMESTAMP:
                return Types.TIMESTAMP;
            case BOOLEAN:
                return Types.BOOLEAN;
            case BLOB:
                return Types.BLOB;
            case CLOB:
                return Types.CLOB;
            case INT:
                return Types.INTEGER;
            case CHAR:
                return Types.CHAR;
            default:
                return Types.VARCHAR;
        }
    }

    /**
     * Case-insensitive match against a fixed set of numeric type names, including the short int,
     * int4 and int8 forms; the literal is the receiver, so null or any other name returns false.
     */
    public static boolean isDBTypeNumeric(String dataTypeName) {
        if ("DECIMAL".equalsIgnoreCase(dataTypeName))
            return true;
        if ("BIGINT".equalsIgnoreCase(dataTypeName))
            return true;
        if ("SMALLINT".equalsIgnoreCase(dataTypeName))
            return true;
        if ("TINYINT".equalsIgnoreCase(dataTypeName))
            return true;
        if ("INTEGER".equalsIgnoreCase(dataTypeName))
            return true;
        if ("FLOAT".equalsIgnoreCase(dataTypeName))
            return true;
        if ("REAL".equalsIgnoreCase(dataTypeName))
            return true;
        if ("DOUBLE".equalsIgnoreCase(dataTypeName))
            return true;
        if ("NUMERIC".equalsIgnoreCase(dataTypeName))
            return true;
        if ("int8".equalsIgnoreCase(dataTypeName))
            return true;
        if ("int4".equalsIgnoreCase(dataTypeName))
            return true;
        if ("int".equalsIgnoreCase(dataTypeName))
            return true;

        return false;
    }
}
