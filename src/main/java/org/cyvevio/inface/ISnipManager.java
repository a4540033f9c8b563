/*
 * Returned by IDataManager.getSnipManager, it retrieves and executes built Snip objects against
 * one IDataSource, runs transactions opened by id, and reads table and column metadata per schema.
 * retrieve, execute, commit, rollback and the metadata lookups declare SnipManagerException.
 */
package org.cyvevio.inface;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.impl.Snip;
import org.cyvevio.meta.Column;
import org.cyvevio.meta.MetaTable;

public interface ISnipManager {

    String getName();

    Snip retrieve(Snip snip) throws SnipManagerException;

    void execute(Snip snip) throws SnipManagerException;

    Date getCurrentDate();

    IDataSource getDataSource();

    void close();

    void beginTransaction(String transactionId);

    void commit() throws SnipManagerException;

    void rollback() throws SnipManagerException;

    void requestCommit();

    void showSQL(boolean isShowSQL);

    void showRetrieveSQL(boolean isShowRetrieveSQL);

    /**
     * setPassword also appears on IContextConnector and IDataSource.
     */
    void setPassword(String password);

    String getContextId();

    /**
     * The metadata lookups take a schema, so each call names the schema it looks in.
     */
    boolean isTableExists(String schema, String table) throws SnipManagerException;

    /**
     * Returns the table's columns in a Map keyed by String.
     */
    Map<String, Column> getCurrentColumns(String schema, String table) throws SnipManagerException;

    List<MetaTable> getTables(String schema) throws SnipManagerException;

    /**
     * Takes a MetaTable, such as one from getTables, and returns a MetaTable.
     */
    MetaTable getTableData(MetaTable metaTable) throws SnipManagerException;
}
