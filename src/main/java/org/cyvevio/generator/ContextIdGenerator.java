/*
 * Builds a string id from an entity's attribute values: getId finds the entity's bundle, reads
 * each listed attribute in list order and joins their string forms with underscores. The list is
 * copied at construction, so later changes to the caller's list leave the generator unchanged.
 */
package org.cyvevio.generator;

import java.util.ArrayList;
import java.util.List;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.inface.IIdGenerator;

/**
 * The id is the values of the listed attributes of the entity, in list order, joined by "_".
 * A null value gives an empty piece.
 */
public class ContextIdGenerator implements IIdGenerator<String> {

    private static final String SEPARATOR = "_";

    private final List<String> attributes;

    public ContextIdGenerator(List<String> attributes) {
        this.attributes = new ArrayList<String>(attributes);
    }

    @Override
    public String getId(Object el) {
        try {
            EntityBundle bundle = EntityMapper.getBundle(el);
            StringBuilder sb = new StringBuilder();
            for (String name : attributes) {
                PersistAttribute attribute = bundle.getAttribute(name);
                if (attribute == null) {
                    throw new CyveVioException("***No attribute " + name + " in " + bundle.getEntity());
                }
                // The separator is written only once something is already in the builder;
                // attributes with values 7 and "x" give "7_x".
                if (sb.length() > 0) {
                    sb.append(SEPARATOR);
                }
                Object value = attribute.getValue(el);
                if (value != null) {
                    sb.append(value);
                }
            }
            return sb.toString();
        } catch (CyveVioException e) {
            throw e;
        } catch (Exception e) {
            throw new CyveVioException(e);
        }
    }

}
