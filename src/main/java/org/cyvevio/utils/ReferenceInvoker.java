/*
 * Resolves a named reference on an entity object into the related entity, a collection or a map.
 * It looks up the object's EntityBundle by class name and fetches the data through an
 * IDataManager. The three methods without a data manager pass CyveVio.getDefault() to their
 * Context counterparts. Each Context method first tries the bundle's reference attributes and then
 * falls back to container attributes, whose content comes from the data manager's instance
 * manager. Exceptions are wrapped in CyveVioException; when nothing matches, invokeContext returns
 * null and the other two return new empty instances.
 */
package org.cyvevio.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvevio.CyveVio;
import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.AbstractAttribute;
import org.cyvevio.bundle.attribute.ContainerAttribute;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.bundle.attribute.PersistReferenceAttribute;
import org.cyvevio.bundle.attribute.Reference;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.inface.IDataManager;

/**
 * Resolves references, collections and maps of an entity through a data manager
 */
public class ReferenceInvoker {


    public static <T> T invoke(Object obj, String referenceName) {
        return invokeContext(obj, referenceName, CyveVio.getDefault());
    }

    public static Collection invokeCollection(Object obj, String referenceName) {
        return invokeCollectionContext(obj, referenceName, CyveVio.getDefault());
    }

    public static Map invokeMap(Object obj, String referenceName) {
        return invokeMapContext(obj, referenceName, CyveVio.getDefault());
    }

    /**
     * Tries four sources in order: an id attribute named referenceName + "Id", the same name after
     * LangUtils.prepareName, a Reference attribute named referenceName, and finally the first
     * element of a container. For example, for "owner" with attribute "ownerId" holding 7, the
     * result is firstById(entity, 7). A null id does not return; it falls through to the later
     * steps.
     */
    public static <T> T invokeContext(Object obj, String referenceName, IDataManager dataManager) {
        try {
            EntityBundle bundle = EntityMapper.getBundle(obj.getClass().getName());
            Object id = null;

            // The attribute found under the id name is cast to PersistReferenceAttribute, so an
            // attribute of another kind under that name throws ClassCastException, which the catch
            // block wraps.
            AbstractAttribute attr = bundle.getAttributeReference(referenceName + "Id");
            if (attr != null) {
                id = ((PersistReferenceAttribute) attr).getValue(obj);
                if (id != null)
                    return (T) dataManager.firstById(((PersistReferenceAttribute) attr).getEntity(), id);
            } else {
                // check for getless constructions
                attr = bundle.getAttributeReference(LangUtils.prepareName(referenceName) + "Id");
                if (attr != null) {
                    id = ((PersistReferenceAttribute) attr).getValue(obj);
                    if (id != null)
                        return (T) dataManager.firstById(((PersistReferenceAttribute) attr).getEntity(), id);
                }
            }

            //SEARCH STANDARD ATTR
            attr = bundle.getAttributeReference(referenceName);
            if (attr != null) {
                Reference ref = (Reference) attr;
                // The data snip is hooked with obj before casheSnip(false) produces the snip
                // passed to first.
                ref.getDataSnip().hookValue(obj);
                return (T) dataManager.first(ref.getDataSnip().casheSnip(false));
            } else {
                // CHECK COLLECTIONS
                if (bundle.hasContainers()) {
                    // The name is normalized once, and the same normalized name is used both for
                    // the container lookup and for getContent.
                    referenceName = LangUtils.prepareName(referenceName);
                    ContainerAttribute ca = bundle.getContainerAttribute(referenceName);
                    if (ca != null) {
                        List list = dataManager.getInstanceManager().getContent(obj, referenceName);
                        // An empty container does not return here; it reaches the final null
                        // return, the same as having no match.
                        if (list.size() > 0) {
                            return (T) list.get(0);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new CyveVioException(e);
        }
        return null;
    }

    /**
     * Only LIST and SET reference types return here: LIST returns the fetched list as is, and SET
     * copies it into a new HashSet, which drops equal elements. Any other type falls through to
     * the container check. Unlike invokeContext, hookValue is called on the Reference itself
     * rather than on its data snip.
     */
    public static Collection invokeCollectionContext(Object obj, String referenceName, IDataManager dataManager) {
        try {
            EntityBundle bundle = EntityMapper.getBundle(obj.getClass().getName());

            //SEARCH STANDARD ATTR
            AbstractAttribute attr = bundle.getAttributeReference(referenceName);
            if (attr != null) {
                Reference ref = (Reference) attr;
                ref.hookValue(obj);
                switch (ref.getType()) {
                    case LIST:
                        return dataManager.list(ref.getDataSnip().casheSnip(false));
                    case SET:
                        Set result = new HashSet();
                        result.addAll(dataManager.list(ref.getDataSnip().casheSnip(false)));
                        return result;
                }
            }
            // CHECK COLLECTIONS
            if (bundle.hasContainers()) {
                referenceName = LangUtils.prepareName(referenceName);
                ContainerAttribute ca = bundle.getContainerAttribute(referenceName);
                if (ca != null) {
                    List list = dataManager.getInstanceManager().getContent(obj, referenceName);
                    return list;
                }
            }
        } catch (Exception e) {
            // The stack trace is printed before the exception is wrapped.
            e.printStackTrace();
            throw new CyveVioException(e);
        }

        // Returned when neither a LIST or SET reference nor a container matched.
        return new ArrayList();
    }

    /**
     * Builds a map keyed by a key attribute read from each fetched entity: ref.getKeyAttribute()
     * for a MAP reference, or ca.getMapKeyAttribute() for a container. Entries with the same key
     * overwrite earlier ones. For example, items keyed a, b, a give two entries, with the third
     * item stored under a.
     */
    public static Map invokeMapContext(Object obj, String referenceName, IDataManager dataManager) {
        try {
            EntityBundle bundle = EntityMapper.getBundle(obj.getClass().getName());

            //SEARCH STANDARD ATTR
            AbstractAttribute attr = bundle.getAttributeReference(referenceName);
            // The instanceof check sends non-Reference attributes to the container path instead of
            // failing on the cast.
            if (attr != null && attr instanceof Reference) {
                Reference ref = (Reference) attr;
                ref.hookValue(obj);
                switch (ref.getType()) {
                    case MAP:
                        List list = dataManager.list(ref.getDataSnip().casheSnip(false));
                        Map result = new HashMap();
                        if (list.size() > 0) {
                            Object first = list.get(0);
                            // The key attribute is resolved on the bundle of the first element's
                            // class and then applied to every element of the list.
                            EntityBundle entityBundle = EntityMapper.getBundle(first.getClass().getName());
                            PersistAttribute persistAttr = entityBundle.getAttribute(ref.getKeyAttribute());
                            for (Object o : list) {
                                result.put(persistAttr.getValue(o), o);
                            }
                            return result;
                        }
                        // An empty fetched list returns an empty map here without trying
                        // containers.
                        return result;
                }
            }
            // CHECK COLLECTIONS
            if (bundle.hasContainers()) {
                referenceName = LangUtils.prepareName(referenceName);
                ContainerAttribute ca = bundle.getContainerAttribute(referenceName);
                if (ca != null) {
                    List list = dataManager.getInstanceManager().getContent(obj, referenceName);
                    if (list.size() > 0) {
                        Map result = new HashMap();
                        EntityBundle entityBundle = null;
                        PersistAttribute persistAttr = null;
                        // The bundle is resolved once from element 0, while the key attribute is
                        // looked up again on each pass under the same name.
                        for (int i = 0, sz = list.size(); i < sz; i++) {
                            if (entityBundle == null)
                                entityBundle = EntityMapper.getBundle(list.get(0).getClass().getName());
                            persistAttr = entityBundle.getAttribute(ca.getMapKeyAttribute());
                            result.put(persistAttr.getValue(list.get(i)), list.get(i));
                        }
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new CyveVioException(e);
        }

        // Reached when no MAP reference and no non-empty container matched.
        return new HashMap();
    }
}
