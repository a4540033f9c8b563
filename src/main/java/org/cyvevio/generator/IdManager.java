package org.cyvevio.generator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.impl.DataManager;
import org.cyvevio.inface.IBundleChangeListener;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.policy.Function;
import org.cyvevio.utils.policy.SequencePolicy;

/**
 * Ids of entities that use sequences (EntityBundle.flush). GLOBAL keeps one counter for all
 * entities, PER_TABLE one counter per entity. A counter starts above the max id already stored in
 * the entity's table, so an id in use is never handed out again after a restart. The increment
 * generators used without sequences are moved past the stored ids the same way.
 */
public class IdManager implements IBundleChangeListener {

    private final DataManager dataManager;

    /** last id handed out or found in the table, per entity (PER_TABLE) */
    private final Map<String, Long> lastIdMap = new HashMap<String, Long>();
    /** last id handed out or found in any table (GLOBAL) */
    private long globalLastId = 0;
    /** entities whose stored max id has been read */
    private final Set<String> seeded = new HashSet<String>();

    public IdManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    /**
     * Reads the max ids of the registered bundles and listens for bundles registered later. Runs
     * after the tables are verified.
     */
    public synchronized void init() {
        Map<String, EntityBundle> bundleMap = EntityMapper.getBundleMap();
        List<EntityBundle> bundles;
        synchronized (bundleMap) {
            bundles = new ArrayList<EntityBundle>(bundleMap.values());
        }
        for (EntityBundle bundle : bundles) {
            if (!seeded.contains(bundle.getEntity())) {
                prepare(bundle);
            }
        }
        EntityMapper.addBundleChangeListener(this);
    }

    @Override
    public synchronized void bundleChanged(EntityBundle bundle) {
        prepare(bundle);
    }

    /**
     * The next id for the entity, of its id type (Long for LONG, Integer for INT, BigDecimal for
     * BIGDECIMAL, String otherwise).
     */
    public Object getId(String entity) {
        EntityBundle bundle;
        try {
            bundle = EntityMapper.getBundle(entity);
        } catch (Exception e) {
            throw new DataManagerException(dataManager.getName(), e);
        }
        if (bundle == null || bundle.getId() == null) {
            throw new DataManagerException("***No id for entity " + entity);
        }
        synchronized (this) {
            if (!seeded.contains(bundle.getEntity())) {
                prepare(bundle);
            }
            DBType type = bundle.getId().getType();
            Object id = toIdType(next(bundle.getEntity()), type);
            if (!isNumeric(type)) {
                // The max of a text column says nothing of the numbers in it.
                while (dataManager.count(bundle.getEntity(), bundle.getId().getName(), id) > 0) {
                    id = toIdType(next(bundle.getEntity()), type);
                }
            }
            return id;
        }
    }

    private long next(String entity) {
        if (DSSettings.getSequencePolicy() == SequencePolicy.PER_TABLE) {
            Long last = lastIdMap.get(entity);
            long id = (last == null ? 0 : last) + 1;
            lastIdMap.put(entity, id);
            return id;
        }
        return ++globalLastId;
    }

    /**
     * Reads the max id stored for the bundle and raises the counters (or the bundle's increment
     * generator) above it.
     */
    private void prepare(EntityBundle bundle) {
        if (bundle.getId() == null || bundle.getTable() == null || bundle.getClazz() == null
                || !isNumeric(bundle.getId().getType())) {
            return;
        }
        String entity = bundle.getEntity();
        long max;
        try {
            if (!dataManager.tableExists(entity)) {
                return;
            }
            BigDecimal value = dataManager.function(entity, bundle.getId().getName(), Function.MAX);
            max = value == null ? 0 : value.longValue();
        } catch (Exception e) {
            return;
        }
        seeded.add(entity);
        Object generator = bundle.getIdGenerator();
        if (generator instanceof LongIncrementIdGenerator) {
            ((LongIncrementIdGenerator) generator).skipTo(max);
        } else if (generator instanceof IntIncrementIdGenerator) {
            ((IntIncrementIdGenerator) generator).skipTo(max);
        }
        if (usesSequence(bundle)) {
            Long last = lastIdMap.get(entity);
            if (last == null || last < max) {
                lastIdMap.put(entity, max);
            }
            if (globalLastId < max) {
                globalLastId = max;
            }
        }
    }

    /** the same rule as EntityBundle.setIdGenerator */
    private boolean usesSequence(EntityBundle bundle) {
        Object generator = bundle.getIdGenerator();
        return DSSettings.useSequence()
                && !(generator instanceof UUIDGenerator || generator instanceof ContextIdGenerator);
    }

    private static boolean isNumeric(DBType type) {
        return type == DBType.LONG || type == DBType.INT || type == DBType.BIGDECIMAL;
    }

    private static Object toIdType(long value, DBType type) {
        switch (type) {
            case LONG:
                return value;
            case INT:
                return (int) value;
            case BIGDECIMAL:
                return BigDecimal.valueOf(value);
            default:
                return String.valueOf(value);
        }
    }

}
