/*
 * Represents one condition made of an attribute, a constraint and a value, mapped for persistence
 * through javax.persistence annotations. setValue keeps the value together with its class name and
 * text form, dates formatted through DSSettings, so an object filled only with valueClass and
 * valueString gets its value rebuilt lazily by getValue. Hashing uses attribute and constraint,
 * equals adds the rebuilt value, and the hook stays out of both.
 */
package org.cyvevio.utils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Transient;

import org.cyvevio.exception.CyveVioException;
import org.cyvevio.impl.Data;
import org.cyvevio.utils.policy.Constraint;

public class LogicValue extends Data {

    private static final long serialVersionUID = 2823635037183311715L;

    private Object value;

    private Constraint constraint;

    private String attribute;

    private String conditionId;

    private String valueClass;

    private String valueString;

    /**
     * Java serialization skips this field, and equals, hashCode and toString ignore it.
     */
    private transient ValueHook hook;

    public LogicValue() {
    }

    /**
     * Looks the constraint up by name through Constraint.valueOf, then delegates to the typed
     * constructor.
     */
    public LogicValue(String attribute, String constraint, Object value) {
        this(attribute, Constraint.valueOf(constraint), value);
    }

    /**
     * Goes through setValue so valueClass and valueString are filled in on construction.
     */
    public LogicValue(String attribute, Constraint constraint, Object value) {
        this.attribute = attribute;
        this.constraint = constraint;
        setValue(value);
    }

    /**
     * Built from constraint and attribute as they are now, which equals compares too.
     */
    @Override
    public int hashCode() {
        return buildHash();
    }

    @Transient
    public int buildHash() {
        // With both fields null the result is 31*(31*1+0)+0 = 961. Changing attribute or
        // constraint while the object sits in a hash-based collection changes this result, so
        // lookups then search the wrong bucket.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((constraint == null) ? 0 : constraint.hashCode());
        result = prime * result
                + ((attribute == null) ? 0 : attribute.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        LogicValue other = (LogicValue) obj;
        // Equality compares constraint, attribute and value, so two instances that differ only
        // in conditionId or hook are equal.
        if (constraint != other.constraint)
            return false;
        if (attribute == null) {
            if (other.attribute != null)
                return false;
        } else if (!attribute.equals(other.attribute))
            return false;
        // Compares through getValue, so a stored-text object and one holding the live value
        // compare by the rebuilt value; Integer 5 and Long 5 are not equal.
        return Objects.equals(getValue(), other.getValue());
    }

    public String toString(){
        return attribute+" "+Constraint.toString(constraint)+" "+getValue()+"   ";
    }


    public String getConditionId() {
        return conditionId;
    }

    public void setConditionId(String conditionId) {
        this.conditionId = conditionId;
    }

    public String getValueClass() {
        return valueClass;
    }

    public void setValueClass(String valueClass) {
        this.valueClass = valueClass;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    public String getAttribute() {
        return attribute;
    }

    /**
     * CONSTRAINT is an SQL keyword, so the column has another name.
     */
    @Column(name = "CONSTRAINT_TYPE", scale = 32)
    public Constraint getConstraint() {
        return constraint;
    }

    public void setConstraint(Constraint constraint) {
        this.constraint = constraint;
    }

    public void setAttribute(String attribute) {
        this.attribute = attribute;
    }

    /**
     * Not a column: rebuilt from valueClass and valueString.
     */
    @Transient
    public Object getValue() {
        // Rebuilds the value lazily from valueString, and valueClass must then be non-null. A bad
        // number throws NumberFormatException, a date that fails to parse a CyveVioException.
        // Unknown classes keep the string.
        if(value == null && valueString != null){
            // Class names match ignoring case; valueClass java.lang.Integer with valueString 42
            // gives Integer 42, and java.lang.Boolean with yes gives false.
            if(valueClass.equalsIgnoreCase(String.class.getName())){
                value = valueString;
            }else if(valueClass.equalsIgnoreCase(Integer.class.getName())){
                value = new Integer(valueString);
            }else if(valueClass.equalsIgnoreCase(Long.class.getName())){
                value = new Long(valueString);
            }else if(valueClass.equalsIgnoreCase(Boolean.class.getName())){
                value = Boolean.valueOf(valueString);
            }else if(valueClass.equalsIgnoreCase(Date.class.getName())){
                try {
                    // Parses with the DSSettings pattern current at call time, so a pattern
                    // changed since the value was stored can fail here.
                    value = DSSettings.parseDate(valueString);
                } catch (ParseException e) {
                    throw new CyveVioException(e);
                }
            }else if(valueClass.equalsIgnoreCase(BigDecimal.class.getName())){
                value = new BigDecimal(valueString);
            }else if(valueClass.equalsIgnoreCase(Float.class.getName())){
                value = new Float(valueString);
            }else if(valueClass.equalsIgnoreCase(Double.class.getName())){
                value = new Double(valueString);
            }else{
                value = valueString;
            }
        }
        return value;
    }

    /**
     * A null value leaves valueClass and valueString as they were, so getValue then rebuilds the
     * earlier value. With the default pattern a Date's text drops milliseconds, so a date rebuilt
     * from text can differ from the original by up to 999 ms.
     */
    public void setValue(Object value) {
        this.value = value;
        if(this.value != null){
            setValueClass(this.value.getClass().getName());
            if(value instanceof Date){
                setValueString(DSSettings.formatDate((Date) value));
            }else{
                setValueString(""+this.value);
            }
        }
    }

    /**
     * The copy shares the same value object and hook. conditionId is not carried over.
     */
    @Transient
    public LogicValue copy() {
        LogicValue copy = new LogicValue(attribute,constraint,value);
        copy.setHook(hook);
        return copy;
    }

    public void setHook(String entity, String attribute, String order) {
        // Wraps the three strings in a new ValueHook.
        setHook(new ValueHook(entity,attribute,order));
    }
    @Transient
    public ValueHook getHook() {
        return hook;
    }

    public void setHook(ValueHook hook) {
        this.hook = hook;
    }

}
