/*
 * Turns DataSnip descriptions into executable Snip objects for one context: select, create, column
 * create and update, save, update, delete, collection and fetch snips, plus sequence and column
 * clauses. It also pages SQL text and parameter lists, supplies parameter type arrays, and gives
 * type names, scale and precision for each DBType. Most build methods declare
 * EntityNotMappedException and BuildClauseException, and the save, update, delete, build and fetch
 * methods take a transaction id.
 */
package org.cyvevio.inface;

import java.util.Collection;
import java.util.List;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.attribute.PersistAttribute;
import org.cyvevio.exception.BuildClauseException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.impl.DataManager;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.impl.Snip;
import org.cyvevio.meta.Column;
import org.cyvevio.meta.MetaColumn;
import org.cyvevio.utils.DBType;
import org.cyvevio.utils.policy.SnipType;

public interface ISnipBuilder {

    ISnipBuilder copy();

    /**
     * build yields one Snip per DataSnip, while buildFetch below yields an array of them for one
     * fetch description.
     */
    Snip build(DataSnip snip,String transId) throws EntityNotMappedException, BuildClauseException;

    Snip buildUpdateColumnSnip(String entity, PersistAttribute attr) throws EntityNotMappedException;

    Snip buildCreateColumnSnip(String entity, PersistAttribute attr) throws EntityNotMappedException;

    boolean equalType(PersistAttribute attr, Column column);

    String getContextId();

    String getCaseSensitiveTableName(EntityBundle bundle);

    /**
     * managePage returns the paged SQL string and managePageParams returns nothing, so any paging
     * values it adds go into the caller's list; both apply to the same snip.
     */
    String managePage(DataSnip snip, String sql);

    void managePageParams(DataSnip snip, List<Object> values);

    Snip saveSnipInt(Snip snip,String transId) throws EntityNotMappedException, BuildClauseException;

    Snip updateSnipInt(Snip snip,String transaction) throws EntityNotMappedException, BuildClauseException;

    Snip deleteSnipInt(Snip snip,String transaction) throws EntityNotMappedException, BuildClauseException;

    <T> Snip getCollectionSnip(Collection<?> entities, SnipType type, String transactionId, DataManager manager) throws EntityNotMappedException, BuildClauseException, WrongMethodException;

    Snip buildCreateSnip(DataSnip snip) throws EntityNotMappedException, BuildClauseException;

    Snip[] buildFetch(DataSnip entityFetch, String transactionId) throws EntityNotMappedException, BuildClauseException;

    DataSnip createEmptyEntitySnip(String entityName) throws EntityNotMappedException;

    void init(DataSnip snip) throws EntityNotMappedException, BuildClauseException;

    String buildSelect(DataSnip snip) throws EntityNotMappedException, BuildClauseException;

    /**
     * getParamTypeArray returns int codes, while customParamTypes returns a two-dimensional Object
     * array built from the given parameters.
     */
    int[] getParamTypeArray();

    Object[][] customParamTypes(List<?> params);

    void putParamsInt(DataSnip snip, List<Object> params) throws BuildClauseException, EntityNotMappedException;

    /**
     * Scale and precision come back as Integer rather than int, so callers should allow null.
     */
    Integer getDefaultScale(DBType dbType);

    Integer getDefaultPrecision(DBType dbType);

    String getDbTypeString(DBType dbType);

    /**
     * putParams fills a built Snip from the DataSnip, while putParamsInt above writes into a plain
     * list.
     */
    void putParams(Snip stat, DataSnip snip) throws BuildClauseException, EntityNotMappedException;

    String createSequence();

    String buildMetaColumnClause(MetaColumn metaColumn);

}
