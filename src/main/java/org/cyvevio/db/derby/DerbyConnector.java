/*
 * Supplies Derby connections through an embedded connection pool data source. It is built on the
 * first createPooledDataSource call from the data source's URL, user and password, and is reused
 * after that. copy gives a new connector with its own pool, and the connector reports pagination
 * support and the context id derby.
 */
package org.cyvevio.db.derby;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import org.apache.derby.jdbc.EmbeddedConnectionPoolDataSource;
import org.cyvevio.impl.ContextConnector;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;

public class DerbyConnector extends ContextConnector {

	EmbeddedConnectionPoolDataSource poolDataSource;

	public DerbyConnector() {
		super();
	}

	public DerbyConnector(IDataSource dataSource) throws SQLException {
		super(dataSource);
	}

	@Override
	public boolean isSupportPagination() {
		return true;
	}

	@Override
	public ConnectionPoolDataSource createPooledDataSource() throws SQLException {
		// Built once per connector, so later changes to the data source's values do not reach the
		// pool.
		if (poolDataSource == null) {
			poolDataSource = new EmbeddedConnectionPoolDataSource();
			poolDataSource.setDatabaseName(dataSource.getURL());
			poolDataSource.setUser(dataSource.getUser());
			poolDataSource.setPassword(dataSource.getPassword());
		}
		return poolDataSource;
	}

	@Override
	public IContextConnector copy(IDataSource dataSource) throws SQLException {
		return new DerbyConnector(dataSource);
	}

	@Override
	public String getContextId() {
		return "derby";
	}

}
