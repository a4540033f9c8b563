/*
 * A persisted tree of logic: each Condition joins its LogicValues and child Conditions with one
 * Composer operation. The tree is stored flat, with children pointing up by parentId, values by
 * conditionId and the root at its snip by snipId. addValue and addChild link each new item to the
 * current id, so rebuildId must run to relink after ids change. match evaluates the tree in memory
 * against a row of named arguments, and setValue rewrites the first value for an attribute.
 */
package org.cyvevio.utils;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Table;
import javax.persistence.Transient;

import org.cyvevio.impl.Data;
import org.cyvevio.utils.policy.Composer;
import org.cyvevio.utils.policy.Constraint;

// CONDITION is an SQL keyword (MariaDB), so the table has another name.
@Table(name = "LOGIC_CONDITION")
public class Condition extends Data {
    private static final long serialVersionUID = 6613758915424151951L;

    public Condition() {

    }

    /**
     * An operation name that LangUtils reports as empty means AND; any other name must be a
     * Composer constant, or valueOf throws IllegalArgumentException.
     */
    public Condition(String operation, List<Condition> children,
            List<LogicValue> valueList) {
        this(LangUtils.isEmptyString(operation) ? Composer.AND : Composer
                .valueOf(operation), children, valueList);
    }

    /**
     * The operation is set before any value is added so that addValue's duplicate rule sees it.
     * Each child and value is added as its copy(), not as the given object, and linked to this
     * condition's id.
     */
    public Condition(Composer operation, List<Condition> children,
            List<LogicValue> valueList) {
        super();
        this.operation = operation;
        for (Condition condition : children) {
            addChild(condition.copy());
        }
        for (LogicValue logicValue : valueList) {
            addValue(logicValue.copy());
        }
    }

    public Condition(LogicValue logicValue) {
        super();
        this.operation = Composer.AND;
        // The value is added as given, without the duplicate check or conditionId link that
        // addValue applies.
        valueList.add(logicValue);
    }

    public Condition(String name, Constraint constraint, Object value) {
        super();
        addValue(new LogicValue(name, constraint, value));
        this.operation = Composer.AND;
    }

    public Condition(Composer operation, String name, Constraint constraint,
            Object value) {
        super();
        addValue(new LogicValue(name, constraint, value));
        this.operation = operation;
    }

    public Condition(String name, Object value) {
        super();
        addValue(new LogicValue(name, Constraint.EQUAL, value));
        this.operation = Composer.AND;
    }

    private Composer operation;

    public Composer getOperation() {
        return operation;
    }

    private List<Condition> childList = new ArrayList<Condition>();

    private List<LogicValue> valueList = new ArrayList<LogicValue>();

    /**
     * Stored by the children's parentId, not as a column.
     */
    @Transient
    public List<Condition> getChildList() {
        return childList;
    }

    /**
     * Stored by the values' conditionId, not as a column.
     */
    @Transient
    public List<LogicValue> getValueList() {
        return valueList;
    }

    public void addValue(String attribute, Object value) {
        addValue(new LogicValue(attribute, Constraint.EQUAL, value));
    }

    /**
     * A value equal to one already there (same attribute, constraint and value) is left out,
     * except in an OR, where each value widens the result and is kept.
     */
    public void addValue(LogicValue logicValue) {
        // In an AND already holding a EQUAL 1, adding another equal a EQUAL 1 changes nothing,
        // while an OR keeps both; equality is LogicValue.equals.
        if (Composer.OR.equals(operation) || !valueList.contains(logicValue)) {
            valueList.add(logicValue);
            logicValue.setConditionId(getId());
        }
    }

    public void addChild(Condition child) {
        childList.add(child);
        child.setParentId(getId());
    }

    /**
     * Built from child list, operation and value list only; equals also requires super.equals to
     * hold.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((childList == null) ? 0 : childList.hashCode());
        result = prime * result
                + ((operation == null) ? 0 : operation.hashCode());
        result = prime * result
                + ((valueList == null) ? 0 : valueList.hashCode());
        return result;
    }

    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        Condition other = (Condition) obj;
        if (childList == null) {
            if (other.childList != null)
                return false;
        } else if (!childList.equals(other.childList))
            return false;
        if (operation == null) {
            if (other.operation != null)
                return false;
        } else if (!operation.equals(other.operation))
            return false;
        if (valueList == null) {
            if (other.valueList != null)
                return false;
        } else if (!valueList.equals(other.valueList))
            return false;
        return true;
    }

    /**
     * Values come first, each after the first prefixed by the operation. Children follow, each
     * after the first prefixed by the operation and wrapped in parentheses. The first child is
     * appended straight after the last value.
     */
    public String toString() {
        StringBuilder str = new StringBuilder("");
        for (int i = 0; i < valueList.size(); i++) {
            LogicValue logic = valueList.get(i);
            if (i == 0) {
                str.append(logic);
            } else {
                str.append(operation + "  " + logic);
            }
        }
        for (int i = 0; i < childList.size(); i++) {
            Condition child = childList.get(i);
            if (i == 0) {
                str.append(child);
            } else {
                str.append(operation + " ( " + child + " ) ");
            }
        }
        return str.toString();
    }

    /**
     * Values and child conditions are joined by the operation, as in the built where clause: an
     * OR matches when one of them does, any other operation when all do; an empty one matches.
     * A NULL column matches neither EQUAL nor NOT_EQUAL a value, as in SQL.
     */
    public boolean match(List<String> names, Object[] args) {
        boolean or = Composer.OR.equals(operation);
        for (LogicValue logicValue : valueList) {
            // An attribute missing from names gives index -1, and args[-1] throws
            // ArrayIndexOutOfBoundsException.
            int index = names.indexOf(logicValue.getAttribute());
            Object arg = args[index];
            boolean hit = true;
            // Only EQUAL and NOT_EQUAL are tested; any other constraint leaves hit true, so it
            // counts as a match.
            switch (logicValue.getConstraint()) {
            case EQUAL:
                hit = arg == null ? logicValue.getValue() == null : arg.equals(logicValue.getValue());
                break;
            case NOT_EQUAL:
                hit = arg != null && !arg.equals(logicValue.getValue());
                break;
            }
            // A hit equal to or decides at once. Example: names [a, b], args [1, null], values a
            // EQUAL 1 and b NOT_EQUAL 2. An AND passes a and stops at b with false, while an OR
            // stops at a with true.
            if (hit == or) {
                return or;
            }
        }
        for (Condition child : childList) {
            if (child.match(names, args) == or) {
                return or;
            }
        }
        // Reached with nothing deciding: an AND matched everything and gives true, and an OR gives
        // true only when it holds nothing at all.
        return !or || valueList.isEmpty() && childList.isEmpty();
    }

    private String snipId;

    private String parentId;

    /**
     * Null is read as false by getIsWhere, so ChangeAssistant rebuilds such values as what values.
     */
    private Boolean isWhere;

    public String getSnipId() {
        return snipId;
    }

    public void setSnipId(String snipId) {
        this.snipId = snipId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public Boolean getIsWhere() {
        return isWhere == null ? Boolean.FALSE : isWhere;
    }

    public void setIsWhere(Boolean isWhere) {
        this.isWhere = isWhere;
    }

    public void setChildList(List<Condition> childList) {
        this.childList = childList;
    }

    public void setValueList(List<LogicValue> valueList) {
        this.valueList = valueList;
    }

    public void setOperation(Composer operation) {
        this.operation = operation;
    }

    @Transient
    public Condition copy() {
        // The constructor copies every child recursively and every value, so the result shares no
        // Condition with this one.
        return new Condition(operation, childList, valueList);
    }

    /**
     * Searches this condition's values before its children, depth first, and sets only the first
     * match; returns false and changes nothing when no attribute matches.
     */
    public boolean setValue(String attribute, Object value) {
        for (LogicValue val : valueList) {
            if (val.getAttribute().equals(attribute)) {
                val.setValue(value);
                return true;
            }
        }
        for (Condition child : childList) {
            if (child.setValue(attribute, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * After this id is rebuilt, each child and value rebuilds its own id and is relinked to the
     * new one, keeping parentId and conditionId consistent through the tree.
     */
    public void rebuildId() {
        super.rebuildId();
        for (Condition child : childList) {
            child.rebuildId();
            child.setParentId(getId());
        }
        for (LogicValue val : valueList) {
            val.rebuildId();
            val.setConditionId(getId());
        }
    }
}
