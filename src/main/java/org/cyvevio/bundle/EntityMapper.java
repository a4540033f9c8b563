package org.cyvevio.bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.inface.IBundleChangeListener;
import org.cyvevio.inface.IBundleProvider;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.LangUtils;

/**
 * Static registry of bundles, keyed by entity name. It is static for all callers, so it does not
 * implement {@link org.cyvevio.inface.IEntityMapper}, whose methods are instance methods.
 */
public class EntityMapper
{
    /** bundles by entity name; the map allows the null key DefaultMappingProvider looks up */
    private static final Map<String, EntityBundle> bundleMap = Collections.synchronizedMap(new LinkedHashMap<String, EntityBundle>());
    /** bundles by class name, for bundles whose entity name is not their class name */
    private static final Map<String, EntityBundle> classMap = Collections.synchronizedMap(new HashMap<String, EntityBundle>());

    private static final List<IBundleChangeListener> listeners = new CopyOnWriteArrayList<IBundleChangeListener>();

    private static final Object LOCK = new Object();

    private EntityMapper()
    {
    }

    /**
     * Bundle for an entity name, a Class, a DataSnip or an instance. An unregistered class is
     * mapped by {@link DefaultMappingProvider} when DSSettings.isUseDefaultProvider(), otherwise
     * EntityNotMappedException. A name that is not registered and is no class gives null.
     */
    public static EntityBundle getBundle(Object entity) throws EntityNotMappedException
    {
        String name = LangUtils.entityName(entity);
        if (name == null) return null;
        EntityBundle bundle = find(name);
        if (bundle != null) return bundle;
        Class<?> clazz = classOf(entity);
        if (clazz == null) return null;
        bundle = classMap.get(clazz.getName());
        if (bundle != null) return bundle;
        if (!DSSettings.isUseDefaultProvider())
        {
            throw new EntityNotMappedException("***Entity not mapped:  " + name);
        }
        // Mapping registers nested bundles through this class, so the lock must be reentrant.
        synchronized (LOCK)
        {
            bundle = find(name);
            if (bundle == null) bundle = classMap.get(clazz.getName());
            if (bundle == null)
            {
                bundle = new DefaultMappingProvider().getBundle(clazz);
                addBundleInt(bundle);
            }
            return bundle;
        }
    }

    private static EntityBundle find(String name)
    {
        EntityBundle bundle = bundleMap.get(name);
        return bundle != null ? bundle : classMap.get(name);
    }

    /**
     * The class to map: a Class or the class of an instance; for a name or a DataSnip the class of
     * that name, null when there is none.
     */
    private static Class<?> classOf(Object entity)
    {
        try
        {
            return LangUtils.getClazz(entity);
        } catch (EntityNotMappedException e)
        {
            return null;
        }
    }

    /**
     * Registers the bundle under the given name (replacing an earlier one), completes it and tells
     * the listeners.
     */
    public static void addBundle(String entityName, EntityBundle bundle)
    {
        synchronized (LOCK)
        {
            bundle.complete();
            bundleMap.put(entityName, bundle);
            String klass = bundle.getKlass();
            if (klass != null && !klass.equals(bundle.getEntity()))
            {
                // the first bundle of a class keeps the class name unless it is the same entity
                EntityBundle old = classMap.get(klass);
                if (old == null || old.getEntity().equals(bundle.getEntity()))
                {
                    classMap.put(klass, bundle);
                }
            }
        }
        for (IBundleChangeListener listener : listeners)
        {
            try
            {
                listener.bundleChanged(bundle);
            } catch (RuntimeException e)
            {
                // one failing listener (e.g. a manager whose database is down) must not stop the others
                Logger.getLogger(EntityMapper.class.getName()).log(Level.WARNING,
                        "***Bundle listener failed for " + bundle.getEntity(), e);
            }
        }
    }

    /**
     * Registers the bundle under its entity name.
     */
    public static void addBundleInt(EntityBundle bundle)
    {
        addBundle(bundle.getEntity(), bundle);
    }

    /**
     * Explores the provider, then completes and registers each of its non volatile bundles.
     */
    public static void addBundleProvider(IBundleProvider provider) throws Exception
    {
        provider.explore();
        for (EntityBundle bundle : provider.provideNonVolatile())
        {
            addBundleInt(bundle);
        }
    }

    /**
     * The live map of bundles by name.
     */
    public static Map<String, EntityBundle> getBundleMap()
    {
        return bundleMap;
    }

    public static Object getIdValue(Object entity) throws EntityNotMappedException, WrongMethodException
    {
        EntityBundle bundle = getBundle(entity);
        if (bundle == null)
        {
            throw new EntityNotMappedException("***Entity not mapped:  " + LangUtils.entityName(entity));
        }
        return bundle.getId(entity);
    }

    /**
     * The listener hears every bundle added from now on.
     */
    public static void addBundleChangeListener(IBundleChangeListener listener)
    {
        listeners.add(listener);
    }

    /**
     * The listener hears no more bundles (a closed manager).
     */
    public static void removeBundleChangeListener(IBundleChangeListener listener)
    {
        listeners.remove(listener);
    }
}
