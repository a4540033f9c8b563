/*
 * Builds named DataSnip query trees from XML readers and hands them out by name. processQuery
 * turns each root element into a new snip registered in snipMap under its name attribute. It then
 * applies that element's where, what, join, fetch and fetch_by_result children in that order.
 * Nested query elements recurse with the current snip as parent, so they attach through fetch, or
 * through fetchByResult when a fetch attribute is given. Joins recurse through processJoin and
 * conditions through processConditionLogic, and getItem reads back root snips only.
 */
package org.cyvevio.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.inface.IXMLReader;
import org.cyvevio.utils.Condition;
import org.cyvevio.utils.LogicValue;
import org.cyvevio.utils.policy.SnipType;

public class DSQueryProvider extends AbstractProvider<DataSnip> {

    /**
     * Root snips keyed by the query's name attribute; a second root with the same name replaces
     * the first, and nested snips are never entered here.
     */
    private Map<String, DataSnip> snipMap = new HashMap<String, DataSnip>();

    public DSQueryProvider(IXMLReader... readerArray) {
        super(readerArray);
    }

    @Override
    protected void processRoot(IXMLReader reader) throws Exception {
        processQuery(reader, null, null, null);
    }

    /**
     * With no parent, a new root snip is built from entity_name and type, and SnipType.valueOf
     * throws for an unknown type name. With a parent, the element's entity is attached to it, by
     * fetchByResult when fetchAttribute is set and by plain fetch otherwise; isOnWhere is passed
     * on only in the first case. Returns the snip that the element's own children were applied to.
     */
    public DataSnip processQuery(IXMLReader reader, DataSnip parent,
            String fetchAttribute, Boolean isOnWhere)
            throws EntityNotMappedException {
        DataSnip parentSnip = null;
        if (parent != null) {
            if (fetchAttribute != null) {
                parentSnip = parent.fetchByResult(fetchAttribute,
                        reader.getAttribute("entity_name"), isOnWhere);
            } else {
                parentSnip = parent.fetch(reader.getAttribute("entity_name"));
            }
        } else {
            parentSnip = new DataSnip(reader.getAttribute("entity_name"),
                    SnipType.valueOf(reader.getAttribute("type")));
            snipMap.put(reader.getAttribute("name"), parentSnip);
        }
        processWhere(parentSnip, reader.getChildren("where"));
        processWhat(parentSnip, reader.getChildren("what"));
        processJoin(parentSnip, reader.getChildren("join"));
        processFetch(parentSnip, reader.getChildren("fetch"));
        processFetchByResult(parentSnip, reader.getChildren("fetch_by_result"));

        // Direct query children are fetched from this snip, the same path processFetch takes.
        for (IXMLReader childReader : reader.getChildren("query")) {
            processQuery(childReader, parentSnip, null, null);
        }
        return parentSnip;
    }

    /**
     * Each fetch_by_result element hands its fetch_attribute and join flag to processQuery for
     * every nested query, so all of them attach to the same parent by result.
     */
    public void processFetchByResult(DataSnip parent, IXMLReader[] fetches)
            throws EntityNotMappedException {
        if (fetches.length > 0) {
            for (IXMLReader reader : fetches) {
                String fetchAttribute = reader.getAttribute("fetch_attribute");
                String onWhereS = reader.getAttribute("join_from_child");
                Boolean isOnWhere = null;
                // Only a case-insensitive "true" sets the flag; an absent or any other value gives
                // FALSE, never null.
                if (onWhereS != null && onWhereS.equalsIgnoreCase("true")) {
                    isOnWhere = Boolean.TRUE;
                } else {
                    isOnWhere = Boolean.FALSE;
                }
                for (IXMLReader childReader : reader.getChildren("query")) {
                    processQuery(childReader, parent, fetchAttribute, isOnWhere);
                }
            }
        }
    }

    /**
     * Each logic_condition under each where element becomes a separate where call on the snip.
     */
    public void processWhere(DataSnip snip, IXMLReader[] wheres) {
        if (wheres.length > 0) {
            for (IXMLReader reader : wheres) {
                for (IXMLReader childReader : reader
                        .getChildren("logic_condition")) {
                    snip.where(processConditionLogic(childReader));
                }
            }
        }
    }

    /**
     * Builds one Condition recursively: nested logic_condition elements become children and
     * attribute_value elements become LogicValues, joined by the operation attribute. The
     * constructor stores copies of both lists and drops a duplicate value unless the operation is
     * OR.
     */
    public Condition processConditionLogic(IXMLReader reader) {
        List<Condition> children = new ArrayList<Condition>();
        for (IXMLReader childReader : reader.getChildren("logic_condition")) {
            children.add(processConditionLogic(childReader));
        }
        List<LogicValue> values = new ArrayList<LogicValue>();
        for (IXMLReader childReader : reader.getChildren("attribute_value")) {
            LogicValue value = new LogicValue(childReader.getAttribute("attribute"), childReader.getAttribute("constraint"),
                    childReader.getAttribute("value"));
            values.add(value);
            // as in DSMappingProvider.processLogic: every value_hook of the condition, in order
            for (IXMLReader hook : reader.getChildren("value_hook")) {
                value.setHook(hook.getAttribute("entity"), hook.getAttribute("attribute"), hook.getAttribute("order"));
            }
        }
        return new Condition(reader.getAttribute("operation"), children, values);
    }

    public void processWhat(DataSnip snip, IXMLReader[] whats) {
        if (whats.length > 0) {
            for (IXMLReader reader : whats) {
                for (IXMLReader childReader : reader
                        .getChildren("attribute_value")) {
                    snip.what(childReader.getAttribute("name"),
                            childReader.getAttribute("value"));
                }
            }
        }
    }

    /**
     * Joins a snip to the parent for each join element, by join_attribute with the join_from_child
     * flag when that attribute is set, and by entity alone otherwise. It then applies that
     * element's where, join and fetch children to the joined snip; what and fetch_by_result
     * children of a join are not read.
     */
    public void processJoin(DataSnip parent, IXMLReader[] joins)
            throws EntityNotMappedException {
        if (joins.length > 0) {
            for (IXMLReader reader : joins) {
                String joinAttribute = reader.getAttribute("join_attribute");
                String onWhereS = reader.getAttribute("join_from_child");
                Boolean isOnWhere = null;
                if (onWhereS != null && onWhereS.equalsIgnoreCase("true")) {
                    isOnWhere = Boolean.TRUE;
                } else {
                    isOnWhere = Boolean.FALSE;
                }
                DataSnip snip = null;
                if (joinAttribute != null) {
                    snip = parent.join(joinAttribute,
                            reader.getAttribute("entity_name"), isOnWhere);
                } else {
                    snip = parent.join(reader.getAttribute("entity_name"));
                }
                processWhere(snip, reader.getChildren("where"));
                processJoin(snip, reader.getChildren("join"));
                processFetch(snip, reader.getChildren("fetch"));
            }
        }
    }

    /**
     * Every query under each fetch element is fetched from the parent through processQuery with no
     * fetch attribute.
     */
    public void processFetch(DataSnip parent, IXMLReader[] fetches)
            throws EntityNotMappedException {
        if (fetches.length > 0) {
            for (IXMLReader reader : fetches)
                for (IXMLReader childReader : reader.getChildren("query")) {
                    processQuery(childReader, parent, null, null);
                }
        }
    }

    /**
     * A name that was never registered as a root query gives null.
     */
    @Override
    public DataSnip getItem(String queryName) {
        return snipMap.get(queryName);
    }

}
