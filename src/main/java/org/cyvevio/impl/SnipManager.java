/*
 * Runs each snip either on a shared pooled connection that carries an open transaction or on a
 * separate pooled connection whose executor commits and closes it after that one snip. tranId,
 * actionCompleted, requestedCommit and the shared connection with its executor persist between
 * calls and decide which path execute takes. commit and rollback end the open transaction and
 * reset those flags. requestCommit makes the next execute commit first. Metadata calls skip the
 * pool and the transaction state, using a new ServerTableManager on the connector's own
 * connection.
 */
package org.cyvevio.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.cyvevio.cache.MiniConnectionPoolManager;
import org.cyvevio.exception.SnipManagerException;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;
import org.cyvevio.inface.ISnipManager;
import org.cyvevio.meta.Column;
import org.cyvevio.meta.MetaTable;
import org.cyvevio.utils.DSSettings;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.SnipUtils;

/**
 * Реализация по умолчанию ISnipManager
 * 
 * Применяет пул соединений, соблюдает конструкцию выделение соединений для
 * каждого типа транcакций
 */
public class SnipManager implements ISnipManager {

	private MiniConnectionPoolManager poolMgr;
	private final IContextConnector connector;
	private String name;
	/**
	 * Names the transaction on the shared connection: beginTransaction sets it, and each
	 * successful shared execute stores the snip's tranId here.
	 */
	private String tranId = null;
	private boolean requestedCommit = false;
	/**
	 * True when nothing is pending on the shared connection; execute sets it false before running,
	 * and a successful commit or rollback sets it true again.
	 */
	private boolean actionCompleted = true;
	private Connection connection;
	private SnipExecutor defaultExecutor;
	private boolean supportPagination;
	private boolean callParameterMetadata;
	private boolean isShowSQL = false;
	private boolean isShowRetSQL = false;
	private Logger logger = Logger.getLogger("org.cyvevio.impl.SnipManager");

	public SnipManager(IContextConnector connector) {
		this.connector = connector;
		supportPagination = connector.isSupportPagination();
		callParameterMetadata = connector.isCallParameterMetadata();
		this.name = connector.getDataSource().getURL();
		// Pool size and wait timeout come from DSSettings; connections are taken lazily, in
		// execute.
		poolMgr = new MiniConnectionPoolManager(connector.getSource(), DSSettings.getConnectionPoolSize(),
				DSSettings.getWaitConnectionTimeout());
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Snip retrieve(Snip snip) throws SnipManagerException {
		execute(snip);
		if (isShowRetSQL) {
			// The logged size is the number of rows the executor stored back into the snip.
			logger.info(SnipUtils.snipToSQLString(snip) + " Result size : " + snip.getData().length);
		}
		return snip;
	}

	@Override
	public void execute(Snip snip) throws SnipManagerException {
		if (isShowSQL) {
			logger.info(SnipUtils.snipToSQLString(snip));
		}
		// actionCompleted false means a transaction is open on the shared connection; while it is
		// open, its own snips run there, as does any snip after a commit request, and any other
		// snip goes to a separate pooled connection that commits and closes itself.
		if (actionCompleted || requestedCommit || (snip.tranId != null && snip.tranId.equals(tranId))) {
			try {
				if (requestedCommit) {
					// commit clears requestedCommit, so the check after execution sees false and
					// commits again only for a snip without a tranId.
					commit();
				} else {
					// A snip outside the recorded transaction first discards it; for example, with
					// tranId "t1" set by beginTransaction, a snip carrying "t2" or null rolls back
					// t1's uncommitted work.
					if (tranId != null && (snip.tranId == null || !snip.tranId.equals(tranId))) {
						rollback();
					}
				}
				actionCompleted = false;
				// The shared connection and its executor are created once and reused; selfCommit
				// false keeps commits under this manager's control.
				if (connection == null) {
					connection = poolMgr.getConnection();
					defaultExecutor = new SnipExecutor(connection, name, supportPagination, false, callParameterMetadata);
				}
				defaultExecutor.execute(snip);
				// A snip without a tranId is committed at once; one with a tranId leaves its work
				// open until commit, rollback or a snip outside it.
				if (snip.tranId == null || requestedCommit) {
					commit();
				}
				// Stored only after success, so a later snip with the same tranId joins the open
				// transaction even while actionCompleted is false.
				tranId = snip.tranId;
				return;
			} catch (SQLException e) {
				// Logged first, so a failing rollback does not hide the error.
				logError(snip, e);
				// If this rollback itself fails, its SnipManagerException propagates in place of
				// the one built below.
				rollback();
				throw new SnipManagerException(e);
			} catch (Throwable e) {
				logError(snip, e);
				rollback();
				throw new SnipManagerException(e);
			}
		}
		try {
			// A new executor on its own pooled connection with selfCommit true commits, or rolls
			// back, and closes that connection itself.
			SnipExecutor snipExecutor = new SnipExecutor(poolMgr.getConnection(), name, supportPagination, true, callParameterMetadata);
			snipExecutor.execute(snip);
		} catch (SQLException e) {
			// The executor has rolled back its own pooled connection; the shared one is left alone.
			logError(snip, e);
			throw new SnipManagerException(e);
		} catch (Throwable e) {
			logError(snip, e);
			throw new SnipManagerException(e);
		}
	}

	private void logError(Snip snip, Throwable ex) {
		String msg = "***SnipManager_Error --  " + SnipUtils.snipToString(snip) + LangUtils.buildErrorTrace(ex);
		logger.severe(msg);
	}

	private void logError(Snip snip, SQLException ex) {
		String msg = "***SnipManager_Error --  " + SnipUtils.snipToString(snip) + LangUtils.buildErrorTrace(ex);
		SQLException nextException = ex.getNextException();
		// JDBC chains further errors, such as those from a batch, through getNextException; only
		// the first chained one is added.
		if (nextException != null) {
			msg += "getNextException:  " + LangUtils.buildErrorTrace(nextException);
		}
		logger.severe(msg);
	}

	@Override
	public Date getCurrentDate() {
		return new Date();
	}

	@Override
	public IDataSource getDataSource() {
		return connector.getDataSource();
	}

	@Override
	public void beginTransaction(String transactionId) {
		// Only the id is recorded; no connection is taken until execute.
		tranId = transactionId;

	}

	@Override
	public void commit() throws SnipManagerException {
		try {
			// With no shared connection yet, commit only resets the state below.
			if (connection != null) {
				connection.commit();
			}
		} catch (SQLException e) {
			// actionCompleted, tranId and requestedCommit keep their values.
			dropConnection();
			throw new SnipManagerException(e);
		}
		// Reached only when the commit succeeded.
		actionCompleted = true;
		tranId = null;
		requestedCommit = false;
	}

	@Override
	public void rollback() throws SnipManagerException {
		try {
			if (connection != null) {
				connection.rollback();
			}
		} catch (SQLException e) {
			dropConnection();
			throw new SnipManagerException(e);
		}
		actionCompleted = true;
		tranId = null;
		requestedCommit = false;
	}

	/**
	 * After a failed commit or rollback the connection goes back to the pool and the reference is
	 * dropped, so a later execute takes a new pooled connection.
	 */
	private void dropConnection() {
		try {
			// A close failure is ignored so the caller sees the original commit or rollback error.
			connection.close();
		} catch (SQLException e) {
		}
		connection = null;
	}

	@Override
	public void requestCommit() {
		requestedCommit = true;
	}

	@Override
	public void close() {
		// Only the pool and connector are closed; any open work on the shared connection is not
		// committed here.
		poolMgr.close();
		connector.close();
	}

	@Override
	public void setPassword(String password) {
		connector.setPassword(password);
	}

	@Override
	public Map<String, Column> getCurrentColumns(String schemaName, String tableName) throws SnipManagerException {
		try {
			// A new ServerTableManager is built per call on the connector's connection, outside
			// the pool and the transaction state.
			return new ServerTableManager(connector.getConnection()).getCurrentColumns(schemaName, tableName);
		} catch (SQLException e) {
			throw new SnipManagerException(name + " - ", e);
		}
	}

	@Override
	public boolean isTableExists(String schema, String tableName) throws SnipManagerException {
		try {
			return new ServerTableManager(connector.getConnection()).isTableExists(schema, tableName);
		} catch (SQLException e) {
			throw new SnipManagerException(name + " - ", e);
		}
	}

	@Override
	public String getContextId() {
		return connector.getContextId();
	}

	@Override
	public List<MetaTable> getTables(String schemaName) throws SnipManagerException {
		try {
			return new ServerTableManager(connector.getConnection()).getTables(schemaName);
		} catch (SQLException e) {
			throw new SnipManagerException(name + " - ", e);
		}
	}

	@Override
	public MetaTable getTableData(MetaTable table) throws SnipManagerException {
		try {
			return new ServerTableManager(connector.getConnection()).getTableData(table);
		} catch (SQLException e) {
			throw new SnipManagerException(
					name + " -table -" + table.getName() + "    scheme - " + table.getSheme(), e);
		}
	}

	@Override
	public void showSQL(boolean isShow) {
		// Read by execute, which logs each snip's SQL at INFO before running it.
		isShowSQL = isShow;
	}

	@Override
	public void showRetrieveSQL(boolean isShow) {
		isShowRetSQL = isShow;

	}

}
