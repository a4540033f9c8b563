/*
 * Turns entity-level calls (save, update, delete, list, count, aggregates) into DataSnip
 * descriptions. Each DataSnip is built into an executable Snip by cacheManager.getValue, together
 * with the current transactionId, and then run by snipManager; instanceManager turns retrieved
 * Snips back into objects. beginTransaction sets transactionId and commit or rollback clear it, so
 * every snip built in between carries it. snipPolicy decides whether execute(DataSnip) runs a
 * snip, reports it to the snip listeners, or both. When useObjectCache is on, reads ask
 * cacheManager.getData before querying. Failures are rethrown wrapped with the manager's name.
 */
package org.cyvevio.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.cyvevio.bundle.ContainerProvider;
import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.cache.ClientCacheManager;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.generator.IdManager;
import org.cyvevio.inface.IBackupManager;
import org.cyvevio.inface.IBundleChangeListener;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.inface.ISnipListener;
import org.cyvevio.inface.ISnipManager;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.InstanceManager;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.policy.Function;
import org.cyvevio.utils.policy.SnipPolicy;
import org.cyvevio.utils.policy.SnipType;
import org.cyvevio.utils.policy.TableValidationPolicy;

/**
 * Serves as the data API and also as a bundle change listener, which the constructor registers
 * with EntityMapper unless the validation policy is NEVER.
 */
public final class DataManager implements IDataManager, IBundleChangeListener {

    private static final long serialVersionUID = 2128771527400180452L;

    /**
     * Runs and retrieves built Snips. It also supplies the manager name, the current date, the
     * context id and transaction control.
     */
    private ISnipManager snipManager;
    /**
     * Replaced in the constructor by the DSSettings value. Only execute(DataSnip) reads it; batch
     * calls, executeAs, execute(Snip) and saveOrUpdate(Snip) hand snips to snipManager directly.
     */
    private SnipPolicy snipPolicy = SnipPolicy.EXECUTE;
    /**
     * Starts with one DefaultSnipListener; logSnip notifies the listeners in insertion order.
     */
    private ArrayList<ISnipListener> listeners = new ArrayList<>();
    private TableValidationPolicy validationPolicy;
    private String managerName;

    /**
     * Null outside a transaction. It is passed into every snip build, so snips built between
     * beginTransaction and commit or rollback belong to that transaction.
     */
    private String transactionId;
    /**
     * Flushes entities into DataSnips and instantiates objects from retrieved Snips; it is given
     * crossProvider when built.
     */
    private InstanceManager instanceManager;
    /**
     * Used even with the object cache off, because every DataSnip is turned into a Snip through
     * getValue. reloadCache can replace it, so callers of getCasheManager may hold an old
     * instance.
     */
    private ClientCacheManager cacheManager;
    private IdManager idManager;
    private final ISnipBuilder builder;
    /**
     * Created on the first getBackup call and reused afterwards.
     */
    private BackupManager backupManager;


    private ContainerProvider crossProvider;

    /**
     * Read in the constructor and again in reloadCache. When true, instSnip and instSnipList
     * consult cached data before going to the database.
     */
    private boolean useObjectCache;


    /**
     * Steps run in a fixed order: the name is taken first so that log works, crossProvider.init
     * follows the creation of instanceManager and idManager, tables are verified and the cache
     * loaded only after that, and idManager.init runs last.
     */
    public DataManager(ISnipManager snipManager, ISnipBuilder builder) throws EntityNotMappedException {
        this.snipManager = snipManager;
        this.builder = builder;
        this.managerName = snipManager.getName();
        this.cacheManager = new ClientCacheManager(builder);


        this.listeners.add(new DefaultSnipListener(this));
        this.snipPolicy = DSSettings.getSnipPolicy();
        this.useObjectCache = DSSettings.isUseDataCache();

        this.validationPolicy = DSSettings.getTableValidationPolicy();
        // Registration happens only here, and close removes it; a later setValidationPolicy
        // neither adds nor removes it.
        // bundleChanged checks the policy on each event and acts only for BY_BUNDLE_CHANGE.
        if (!validationPolicy.equals(TableValidationPolicy.NEVER)) {
            EntityMapper.addBundleChangeListener(this);
        }


        this.crossProvider = new ContainerProvider(this);
        this.instanceManager = new InstanceManager(this, crossProvider);
        this.idManager = new IdManager(this);

        this.crossProvider.init();

        if (DSSettings.isVerifyTables()) {
            verifyTables();
        }

        if (useObjectCache) {
            cacheManager.loadData(this);
        }
        this.idManager.init();

        log("   ***Started DataManager:  " + getName());
    }

    /**
     * The logger is named after the manager, so each manager's messages go to its own logger.
     */
    private void log(String msg) {
        Logger.getLogger(getName()).info(msg);
    }


    @Override
    public void addSnipListener(ISnipListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeSnipListener(ISnipListener listener) {
        if (!listeners.remove(listener)) {
            log("***Listener not found");
        }
    }

    @Override
    public void verifyTables() {
        try {
            new ClientTableManager(this).verifyTables();
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }


    @Override
    public double avg(Object objectOrClass, String attributeName) {
        return function(objectOrClass, attributeName, Function.AVG).doubleValue();
    }

    @Override
    public void batchDelete(List<?> list) {
        if (list != null && list.size() > 0) {
            try {
                // Hands the cache manager a DELETE snip for the entity type before the collection
                // snip executes.
                cacheManager.dropData(LangUtils.startSnip(list.get(0).getClass(), SnipType.DELETE));
                snipManager.execute(builder.getCollectionSnip(list, SnipType.DELETE, transactionId, this));
            } catch (Exception e) {
                throw new CyveVioException(managerName, e);
            }
        }
    }

    @Override
    public void batchSave(Collection<?> collection) {
        try {
            if (collection != null && collection.size() > 0) {
                cacheManager.dropData(LangUtils.startSnip(collection.iterator().next().getClass(), SnipType.INSERT));
                snipManager.execute(builder.getCollectionSnip(collection, SnipType.INSERT, transactionId, this));
            }
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }


    @Override
    public void beginTransaction(String tranId) {
        transactionId = tranId;
        snipManager.beginTransaction(tranId);
    }


    @Override
    public void bundleChanged(EntityBundle bundle) {
        if (validationPolicy.equals(TableValidationPolicy.BY_BUNDLE_CHANGE)) {
            verifyTable(bundle);
        }
    }

    @Override
    public void close() {
        EntityMapper.removeBundleChangeListener(this);
        snipManager.close();
    }


    @Override
    public void commit() {
        try {
            // The id is cleared before committing, so it stays null even when the commit throws.
            transactionId = null;
            snipManager.commit();
        } catch (SnipManagerException e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public int count(Object objectOrClass) {
        return function(objectOrClass, "", Function.COUNT).intValue();
    }

    @Override
    public int count(Object objectOrClass, String attributeName, Object value) {
        try {
            DataSnip snip = LangUtils.startSnip(objectOrClass, SnipType.FUNCTION);
            snip.where(attributeName, value);
            snip.setFunction(Function.COUNT);
            return ((BigDecimal) snipManager.retrieve(cacheManager.getValue(snip, transactionId)).getData()[0][0]).intValue();
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void create(Object entity) {
        execute(new DataSnip(LangUtils.entityName(entity), SnipType.CREATE));
    }

    @Override
    public void delete(Object objectOrClassOrDataSnip) {
        try {
            if (objectOrClassOrDataSnip == null) {
                return;
            }
            DataSnip snip = LangUtils.startSnip(objectOrClassOrDataSnip, SnipType.DELETE);
            if (!(objectOrClassOrDataSnip instanceof String || objectOrClassOrDataSnip instanceof Class || objectOrClassOrDataSnip instanceof DataSnip)) {
                snip.whereId(EntityMapper.getIdValue(objectOrClassOrDataSnip));
                instanceManager.provideChildrenLikeParent(snip, objectOrClassOrDataSnip);
            }
            execute(snip);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void delete(Object objectOrClass, String attributeName, Object value) {
        try {
            DataSnip snip = LangUtils.startSnip(objectOrClass, SnipType.DELETE);
            instanceManager.provideChildrenLikeParent(snip, objectOrClass);
            execute(snip.where(attributeName, value));

        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void deleteById(Object objectOrClass, Object objectId) {
        try {
            DataSnip snip = LangUtils.startSnip(objectOrClass, SnipType.DELETE).whereId(objectId);
            instanceManager.provideChildrenLikeParent(snip, objectOrClass);
            execute(snip);

        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void drop(Object objectOrClass) {
        execute(new DataSnip(LangUtils.entityName(objectOrClass), SnipType.DROP));

    }

    @Override
    public void execute(DataSnip dataSnip) {
        try {
            switch (snipPolicy) {
                case EXECUTE:
                    snipManager.execute(cacheManager.getValue(dataSnip, transactionId));
                    return;
                case EXECUTE_AND_LOG:
                    snipManager.execute(cacheManager.getValue(dataSnip, transactionId));
                    logSnip(dataSnip);
                    return;
                case ONLY_LOG:
                    logSnip(dataSnip);
                    return;
                default:
                    break;
            }
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void executeAs(Snip snip, SnipType newSnipType) {
        if (snip.getData().length > 0) {
            try {
                cacheManager.dropData(new DataSnip(snip.entity, newSnipType));
                switch (newSnipType) {
                    case INSERT:
                        snipManager.execute(builder.saveSnipInt(snip, transactionId));
                        break;
                    case UPDATE:
                        snipManager.execute(builder.updateSnipInt(snip, transactionId));
                        break;
                    case DELETE:
                        snipManager.execute(builder.deleteSnipInt(snip, transactionId));
                        break;
                    default:
                        throw new DataManagerException("***ExecuteAs purposed only for  INSERT UPDATE DELETE operations you operation :" + newSnipType);
                }
            } catch (Exception e) {
                throw new DataManagerException(managerName, e);
            }
        }
    }

    /**
     * With the object cache on, a Collection yields its first element (null when empty), a
     * non-empty Map its first value, and any other cached value is returned as it is. Only a null
     * from the cache falls back to a database query.
     */
    @SuppressWarnings("unchecked")
    private <T> T instSnip(DataSnip snip) {
        try {
            if (useObjectCache) {
                T result = null;
                Object cache = cacheManager.getData(snip);
                if (cache instanceof Collection) {
                    // Returns at once, so an empty cached collection yields null without reaching
                    // the database fallback.
                    return ((Collection<T>) cache).isEmpty() ? null : ((Collection<T>) cache).iterator().next();
                } else if (cache instanceof Map && ((Map<?, T>) cache).size() > 0) {
                    result = ((Map<?, T>) cache).values().iterator().next();
                } else {
                    result = (T) cache;
                }
                if (result == null) {
                    result = instanceManager.instantiateSnip(snipManager.retrieve(cacheManager.getValue(snip, transactionId)));
                }
                return result;

            } else {
                return instanceManager.instantiateSnip(snipManager.retrieve(cacheManager.getValue(snip, transactionId)));
            }

        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }

    }

    @SuppressWarnings("unchecked")
    private <T> List<T> instSnipList(DataSnip snip) {
        try {
            if (useObjectCache) {
                List<T> result = null;
                Object cache = cacheManager.getData(snip);
                if (cache instanceof List) {
                    result = (List<T>) cache;
                } else if (cache instanceof Map && ((Map<?, T>) cache).size() > 0) {
                    result = new ArrayList<>(((Map<?, T>) cache).values());
                } else if (cache instanceof Collection) {
                    result = new ArrayList<>((Collection<T>) cache);
                }
                if (result == null) {
                    result = instanceManager.instantiateSnipList(snipManager.retrieve(cacheManager.getValue(snip, transactionId)));
                }
                return result;
            } else {
                return instanceManager.instantiateSnipList(snipManager.retrieve(cacheManager.getValue(snip, transactionId)));
            }

        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }

    }

    @Override
    public <T> T first(Object type) {
        return instSnip(LangUtils.startSnip(type, SnipType.SELECT));
    }

    @Override
    public <T> T first(Object objectOrClass, String attributeName, Object value) {
        return instSnip(LangUtils.startSnip(objectOrClass, SnipType.SELECT).where(attributeName, value));
    }

    @Override
    public <T> T firstById(Object objectOrClass, Object id) {
        try {
            return instSnip(LangUtils.startSnip(objectOrClass, SnipType.SELECT).whereId(id));
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public <T> T firstCross(Class<T> clazz, String crossEntityName, Object referenceEntity) {
        try {
            DataSnip select = DataSnip.select(clazz.getName());
            select.join(crossEntityName).join(referenceEntity.getClass().getName()).whereId(EntityMapper.getIdValue(referenceEntity));
            List<Object> list = instSnipList(select);
            if (list.size() > 0) {
                return (T) list.get(0);
            } else {
                return null;
            }
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public BigDecimal function(Object objectOrClass, String fieldName, Function function) {
        try {
            DataSnip snip = LangUtils.startSnip(objectOrClass, SnipType.FUNCTION);
            if (!(objectOrClass instanceof String || objectOrClass instanceof Class || objectOrClass instanceof DataSnip)) {
                snip.whereId(EntityMapper.getIdValue(objectOrClass));
            }
            snip.setExtraAttribute(fieldName);
            snip.setFunction(function);
            return (BigDecimal) snipManager.retrieve(cacheManager.getValue(snip, transactionId)).getData()[0][0];
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public ISnipBuilder getBuilder() {
        return builder;
    }

    @Override
    public String getContextId() {
        return snipManager.getDataSource().getContextId();
    }

    @Override
    public Date getCurrentDate() {
        return snipManager.getCurrentDate();
    }

    @Override
    public InstanceManager getInstanceManager() {
        return instanceManager;
    }

    @Override
    public String getName() {
        return managerName;
    }

    @Override
    public Snip getSnip(DataSnip dataSnip) {
        try {
            return cacheManager.getValue(dataSnip, transactionId);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    /**
     * Pairs values with the bundle's attributes by position. For example, attributes id, name with
     * values 7, "a" give what("id", 7) and what("name", "a"). Fewer values than attributes throw
     * ArrayIndexOutOfBoundsException, and extra values are ignored. If getBundle returns null, the
     * snip has no columns.
     */
    static public DataSnip getSnipFromDataSet(String entityName, Object... values) throws EntityNotMappedException {
        DataSnip result = DataSnip.none(entityName);
        EntityBundle bundle = EntityMapper.getBundle(entityName);
        if (bundle != null) {
            int position = 0;
            for (PersistAttribute pa : bundle.getAttrArray()) {
                result.what(pa.getName(), values[position++]);
            }
        }
        return result;
    }

    @Override
    public <T> List<T> list(Object objectOrClass) {
        return instSnipList(LangUtils.startSnip(objectOrClass, SnipType.SELECT));
    }

    @Override
    public <T> List<T> list(Object objectOrClass, int fromRow, int fetchSize) {
        return list(objectOrClass, null, null, fromRow, fetchSize);
    }


    @Override
    public <T> List<T> list(Object objectOrClass, String attributeName, Object value) {
        return instSnipList(LangUtils.startSnip(objectOrClass, SnipType.SELECT).where(attributeName, value));
    }

    @Override
    public <T> List<T> list(Object objectOrClass, String whereAttributeName, Object value, int fromRow, int fetchSize) {
        DataSnip snip = LangUtils.startSnip(objectOrClass, SnipType.SELECT);
        snip.setFromRow(fromRow);
        snip.setFetchSize(fetchSize);
        if (whereAttributeName != null) {
            snip.where(whereAttributeName, value);
        }
        return instSnipList(snip);
    }

    @Override
    public <T> List<T> listCross(Class<T> clazz, String crossEntityName, Object referenceEntity) {
        try {
            DataSnip snip = DataSnip.select(clazz.getName());
            snip.join(crossEntityName).join(referenceEntity.getClass().getName()).whereId(EntityMapper.getIdValue(referenceEntity));
            return instSnipList(snip);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public <T> List<T> listReferences(Class<T> clazz, Object referenceEntity) {
        try {
            DataSnip snip = new DataSnip(clazz.getName(), SnipType.SELECT);
            snip.join(referenceEntity.getClass().getName()).whereId(EntityMapper.getIdValue(referenceEntity));
            return instSnipList(snip);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    /**
     * rebuildId runs before notification, so every listener sees the rebuilt id.
     */
    private void logSnip(DataSnip dataSnip) {
        dataSnip.rebuildId();
        for (ISnipListener listener : listeners) {
            listener.snipExecuted(dataSnip);
        }
    }

    @Override
    public double max(Object objectOrClass, String attributeName) {
        return function(objectOrClass, attributeName, Function.MAX).doubleValue();
    }

    @Override
    public double min(Object objectOrClass, String attributeName) {
        return function(objectOrClass, attributeName, Function.MIN).doubleValue();
    }

    @Override
    public void requestCommit() {
        snipManager.requestCommit();
    }



    @Override
    public Snip retrieve(DataSnip dataSnip) {
        try {
            return snipManager.retrieve(cacheManager.getValue(dataSnip, transactionId));
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public Snip retrieve(Snip snip) {
        try {
            return snipManager.retrieve(snip);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }


    @Override
    public void rollback() {
        try {
            transactionId = null;
            snipManager.rollback();
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void save(Object entity) {
        if (entity != null) {
            if (entity instanceof DataSnip) {
                execute((DataSnip) entity);
            } else {
                execute(instanceManager.flush(entity));
            }
        }
    }

    @Override
    public void saveIfNotExists(Object entity) {
        // The entity is flushed before the count, so flushing happens even when nothing is saved.
        DataSnip dataSnip = instanceManager.flush(entity);
        if (count(entity) == 0) {
            execute(dataSnip);
        }
    }

    @Override
    public void saveOrUpdate(Object entity) {
        try {
            DataSnip dataSnip = instanceManager.flush(entity);
            // Existence is judged by the entity's id. The flushed snip switches to UPDATE on that
            // id, its part rows are updated in place, and its children are sorted into inserts and
            // updates before the whole tree runs.
            if (count(entity) > 0) {
                dataSnip.whereId(dataSnip.getObjectId());
                dataSnip.setSnipType(SnipType.UPDATE);
                instanceManager.provideParts(dataSnip.getBundle(), dataSnip, entity);
            }
            // Runs in both branches, so a new parent's children are still checked one by one and
            // existing ones are switched to UPDATE.
            processFetch(dataSnip);
            execute(dataSnip);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    /**
     * Walks the fetch tree depth first. Each child with a mapped bundle and id attribute costs one
     * count query on its id, and a match switches it to UPDATE on that id. For example, of two
     * children where only the first exists, the first becomes UPDATE and the second keeps its
     * flushed type. Children without a bundle are still recursed into.
     */
    private void processFetch(DataSnip dataPack) {
        try {
            for (DataSnip ds : dataPack.getFetchList()) {
                EntityBundle bundle = ds.getBundle();
                if (bundle != null) {
                    if (bundle.getId() != null && count(ds.getEntityName(), bundle.getId().getName(), ds.getObjectId()) > 0) {
                        ds.whereId(ds.getObjectId());
                        ds.setSnipType(SnipType.UPDATE);
                    }
                }
                processFetch(ds);
            }
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void saveOrUpdate(Snip snip) {
        try {
            if (snip.getData() != null) {
                cacheManager.dropData(new DataSnip(snip.entity, SnipType.UPDATE));
                saveOrUpdateInt(snip);
                Snip[] fetch = snip.getFetch();
                if (fetch != null) {
                    for (Snip s : fetch) {
                        if (s != null) {
                            saveOrUpdate(s);
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }


    /**
     * Column 0 of each row is treated as the id, and each row costs one count query. Rows that are
     * found go to update and the rest go to save.
     */
    private void saveOrUpdateInt(Snip snip) throws EntityNotMappedException, BuildClauseException {
        try {
            List<Object[]> save = new ArrayList<>();
            List<Object[]> update = new ArrayList<>();
            for (Object[] data : snip.getData()) {
                if (count(DataSnip.count(snip.entity).whereId(data[0])) > 0) {
                    update.add(data);
                } else {
                    save.add(data);
                }
            }
            String attrArray[] = EntityMapper.getBundle(snip.entity).getAttrNameArray();

            if (save.size() > 0) {
                DataSnip ds = DataSnip.insert(snip.entity);
                for (int i = 0; i < attrArray.length; i++) {
                    // Null placeholders list every bundle attribute in order, so the built
                    // insert's columns line up with the raw rows given through setData.
                    ds.what(attrArray[i], null);
                }
                Snip insertSnip = builder.build(ds, transactionId);
                insertSnip.setData(save.toArray(new Object[0][0]));
                // Clearing fetch keeps the built snip from carrying children; saveOrUpdate handles
                // children itself.
                insertSnip.setFetch(null);
                snipManager.execute(insertSnip);
            }
            if (update.size() > 0) {
                DataSnip ds = DataSnip.update(snip.entity);
                // Starts at 1 so the id is not in the SET list; whereId("") adds the id condition
                // as the last parameter.
                for (int i = 1; i < attrArray.length; i++) {
                    ds.what(attrArray[i], null);
                }
                ds.whereId("");
                Snip updateSnip = builder.build(ds, transactionId);
                List<Snip> fetch = new ArrayList<>();
                for (Object[] data : update) {
                    // Rotates the id to the end to match SET columns followed by WHERE id. For
                    // example, [5, "a", "b"] becomes ["a", "b", 5].
                    Object[] d = new Object[data.length];
                    for (int i = 1; i < data.length; i++) {
                        d[i - 1] = data[i];
                    }
                    d[data.length - 1] = data[0];
                    Snip sn = updateSnip.copy();
                    sn.setData(new Object[][]{d});
                    fetch.add(sn);
                }
                // One copy of the update snip per row, all run together as the fetch of a single
                // group snip.
                Snip groupSnip = builder.build(DataSnip.group(), transactionId);
                groupSnip.setFetch(fetch.toArray(new Snip[0]));
                snipManager.execute(groupSnip);
            }
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void saveSet(String entityName, Object... values) {
        try {
            DataSnip snip = getSnipFromDataSet(entityName, values);
            snip.setSnipType(SnipType.INSERT);
            execute(snip);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }


    @Override
    public void setSnipPolicy(SnipPolicy snipPolicy) {
        this.snipPolicy = snipPolicy;
    }

    @Override
    public void setValidationPolicy(TableValidationPolicy validationPolicy) {
        this.validationPolicy = validationPolicy;
    }

    @Override
    public double sum(Object objectOrClass, String attributeName) {
        return function(objectOrClass, attributeName, Function.SUM).doubleValue();
    }

    @Override
    public void update(Object entity) {
        try {
            if (entity != null) {
                if (entity instanceof DataSnip) {
                    execute((DataSnip) entity);
                } else {
                    DataSnip dataSnip = instanceManager.flush(entity);
                    dataSnip.whereId(EntityMapper.getIdValue(entity));
                    dataSnip.setSnipType(SnipType.UPDATE);
                    // Its part rows are updated in place, not inserted again, and its stored
                    // children are updated, as in saveOrUpdate.
                    instanceManager.provideParts(dataSnip.getBundle(), dataSnip, entity);
                    processFetch(dataSnip);
                    execute(dataSnip);
                }
            }
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void update(Object objectOrClass, String attributeName, Object value) {
        try {
            execute(DataSnip.update(objectOrClass.getClass().getName()).whereId(EntityMapper.getIdValue(objectOrClass)).what(attributeName, value));
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void verifyTable(EntityBundle bundle) {
        try {
            new ClientTableManager(this).verifyTable(bundle);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public IdManager getIdManager() {
        return idManager;
    }

    @Override
    public IBackupManager getBackup() {
        if (backupManager == null) {
            backupManager = new BackupManager(snipManager, builder);
        }
        return backupManager;
    }

    @Override
    public boolean tableExists(Object objectOrClass) {
        try {
            return new ClientTableManager(this).tableExists(objectOrClass);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void dropAll(String packageName, boolean recursive, String ... skipClassNames) {
        try {
            new ClientTableManager(this).dropAll(packageName, recursive, skipClassNames);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void clearAll(String packageName, boolean recursive, String ... skipClassNames) {
        try {
            new ClientTableManager(this).clearAll(packageName, recursive, skipClassNames);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

    @Override
    public void addBundle(EntityBundle bundle, boolean verifyTable) {
        EntityMapper.addBundleInt(bundle);
        if (verifyTable) {
            verifyTable(bundle);
        }
    }

    @Override
    public ISnipManager getSnipManager() {
        return snipManager;
    }

    @Override
    public SnipPolicy getSnipPolicy() {
        return snipPolicy;
    }

    @Override
    public String getTransactionId() {
        return transactionId;
    }

    @Override
    public TableValidationPolicy getValidationPolicy() {
        return validationPolicy;
    }

    @Override
    public void showSQL(boolean show) {
        snipManager.showSQL(show);
    }

    @Override
    public void showRetrieveSQL(boolean show) {
        snipManager.showRetrieveSQL(show);
    }

    @Override
    public void reloadCache() {
        useObjectCache = DSSettings.isUseDataCache();
        if (useObjectCache) {
            cacheManager = new ClientCacheManager(builder);
            cacheManager.loadData(this);
        }
    }

    @Override
    public ClientCacheManager getCasheManager() {
        return cacheManager;
    }

    @Override
    public Object retrieveData(DataSnip dataSnip) {
        return instanceManager.instantiate(retrieve(dataSnip));

    }

    @Override
    public void execute(Snip snip) {
        try {
            cacheManager.dropData(new DataSnip(snip.entity, snip.type));
            snipManager.execute(snip);
        } catch (Exception e) {
            throw new DataManagerException(managerName, e);
        }
    }

}
