/*
 * Central data-access contract: entity-level create, drop, count, aggregate, list, fetch, save,
 * update and delete sit beside snip-level retrieve and execute, table checks, transactions,
 * backup, caching and id management. Entities are passed as Object, and the list and first methods
 * infer their result type from the caller. Transactions begin with an id, but commit, rollback and
 * requestCommit take none; getTransactionId reads an id back from the manager. Lower-level work
 * goes through the ISnipManager from getSnipManager and the ISnipBuilder from getBuilder.
 */
package org.cyvevio.inface;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.cache.ClientCacheManager;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.generator.IdManager;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.utils.InstanceManager;
import org.cyvevio.utils.policy.Function;
import org.cyvevio.utils.policy.SnipPolicy;
import org.cyvevio.utils.policy.SnipType;
import org.cyvevio.utils.policy.TableValidationPolicy;

public interface IDataManager {

    Date getCurrentDate();

    /**
     * Returns a plain Object, while both retrieve overloads below return a Snip.
     */
    Object retrieveData(DataSnip snip);

    /**
     * Retrieve accepts either a DataSnip description or an already built Snip.
     */
    Snip retrieve(DataSnip dataSnip);

    Snip retrieve(Snip snip);

    void execute(DataSnip snip);

    void execute(Snip snip);

    /**
     * Unlike execute, executeAs takes the SnipType explicitly.
     */
    void executeAs(Snip snip, SnipType type);

    void create(Object entity);

    void drop(Object entity);

    int count(Object entity);

    /**
     * The three-argument count narrows by a field name and a value.
     */
    int count(Object entity, String fieldName, Object value);

    /**
     * sum, avg, max and min each return a double for a named field, while function returns
     * BigDecimal and takes the aggregate as a Function argument.
     */
    double sum(Object entity, String fieldName);

    double avg(Object entity, String fieldName);

    double max(Object entity, String fieldName);

    double min(Object entity, String fieldName);

    BigDecimal function(Object entity, String fieldName, Function function);

    /**
     * Deletion comes in four forms: the entity, an entity with a field and value, a list of
     * entities, or an entity with an id.
     */
    void delete(Object entity);

    void delete(Object entity, String fieldName, Object value);

    void batchDelete(List<?> entities);

    void deleteById(Object entity, Object id);

    <T> List<T> list(Object entity);

    <T> List<T> list(Object entity, String fieldName, Object value);

    <T> List<T> list(Object entity, int offset, int limit);

    <T> List<T> list(Object entity, String fieldName, Object value, int offset, int limit);

    <T> List<T> listCross(Class<T> cls, String crossEntityName, Object referenceEntity);

    <T> List<T> listReferences(Class<T> cls, Object entity);

    <T> T first(Object entity);

    <T> T first(Object entity, String fieldName, Object value);

    <T> T firstById(Object entity, Object id);

    <T> T firstCross(Class<T> cls, String crossEntityName, Object referenceEntity);

    /**
     * Save variants: single, batch over any Collection, save or update, and save if not existing.
     */
    void save(Object entity);

    void batchSave(Collection<?> entities);

    void saveOrUpdate(Object entity);

    void saveIfNotExists(Object entity);

    void update(Object entity);

    void update(Object entity, String fieldName, Object value);

    ISnipManager getSnipManager();

    /**
     * verifyTables declares four checked exceptions, while verifyTable and most other methods here
     * declare none, so any failure they report reaches callers as an unchecked exception.
     */
    void verifyTables() throws SnipManagerException, SQLException, BuildClauseException, EntityNotMappedException;

    void verifyTable(EntityBundle bundle);

    boolean tableExists(Object entity);

    ISnipBuilder getBuilder();

    String getName();

    String getContextId();

    /**
     * Takes the entity by name with its values as varargs, the same parameters as
     * IEntityMapper.getSnipFromDataSet.
     */
    void saveSet(String entityName, Object... values);

    Snip getSnip(DataSnip dataSnip);

    void setSnipPolicy(SnipPolicy policy);

    void addSnipListener(ISnipListener listener);

    /**
     * saveOrUpdate is also overloaded for a prebuilt Snip.
     */
    void saveOrUpdate(Snip snip);

    void close();

    /**
     * Starts a transaction under the given id, which the no-argument commit, rollback and
     * requestCommit then follow.
     */
    void beginTransaction(String transactionId);

    void commit();

    void rollback();

    void requestCommit();

    TableValidationPolicy getValidationPolicy();

    void setValidationPolicy(TableValidationPolicy validationPolicy);

    String getTransactionId();

    InstanceManager getInstanceManager();

    IBackupManager getBackup();

    /**
     * exclusions is varargs and may be empty. recursive is passed straight through as a flag.
     */
    void dropAll(String packageName, boolean recursive, String... exclusions);

    /**
     * Takes the same package name, recursion flag and exclusion list as dropAll.
     */
    void clearAll(String packageName, boolean recursive, String... exclusions);

    /**
     * The boolean travels with the bundle and shares its name with the single-bundle verifyTable
     * above.
     */
    void addBundle(EntityBundle bundle, boolean verifyTable);

    /**
     * showSQL and showRetrieveSQL mirror the same pair on ISnipManager.
     */
    void showSQL(boolean isShowSQL);

    void showRetrieveSQL(boolean isShowRetrieveSQL);

    void reloadCache();

    ClientCacheManager getCasheManager();

    SnipPolicy getSnipPolicy();

    IdManager getIdManager();

    /**
     * Counterpart of addSnipListener.
     */
    void removeSnipListener(ISnipListener listener);
}
