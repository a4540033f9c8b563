/*
 * Twenty-one constants whose suffixes name Java types, boxed and primitive, plus none, bytes,
 * array and enum tags.
 */
package org.cyvevio.utils.policy;

public enum ParamClass {
    ds_none,
    ds_String,

    ds_Integer,
    ds_Long,
    ds_Character,
    ds_Boolean,

    ds_BigDecimal,
    ds_Date,
    ds_Double,
    ds_Float,
    ds_BigInteger,
    ds_Byte,

    ds_bytes,

    ds_int,
    ds_double,
    ds_float,
    ds_boolean,
    ds_long,
    ds_char,

    ds_array,
    ds_enum
}
