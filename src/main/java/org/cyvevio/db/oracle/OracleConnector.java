/*
 * Supplies Oracle connections for the ContextConnector framework. The data source's URL, user and
 * password configure an OracleConnectionPoolDataSource, which is built on first request and then
 * reused. copy makes a separate connector, with its own pool, for another data source.
 */
package org.cyvevio.db.oracle;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import oracle.jdbc.pool.OracleConnectionPoolDataSource;

import org.cyvevio.impl.ContextConnector;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;

public class OracleConnector extends ContextConnector {
	private OracleConnectionPoolDataSource poolDataSource;

	public OracleConnector() {
	}

	public OracleConnector(IDataSource dataSource) throws SQLException {
		super(dataSource);

	}

	@Override
	public ConnectionPoolDataSource createPooledDataSource() throws SQLException {
		// Built once per connector; later calls return the same object even if the data source
		// settings change afterwards.
		if (poolDataSource == null) {
			poolDataSource = new OracleConnectionPoolDataSource();
			poolDataSource.setURL(dataSource.getURL());
			poolDataSource.setUser(dataSource.getUser());
			poolDataSource.setPassword(dataSource.getPassword());

		}
		return poolDataSource;
	}

	@Override
	public boolean isSupportPagination() {
		return true;
	}

	@Override
	public IContextConnector copy(IDataSource dataSource) throws SQLException {
		return new OracleConnector(dataSource);
	}

	@Override
	public String getContextId() {
		return "oracle";
	}
}
