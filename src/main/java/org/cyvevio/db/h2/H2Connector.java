/*
 * Connector for H2 databases: it reports pagination support, names its context "h2", and builds
 * one H2 JdbcDataSource from the URL, user and password of the connector's data source, created on
 * the first createPooledDataSource call and returned on every later call.
 */
package org.cyvevio.db.h2;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import org.cyvevio.impl.ContextConnector;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;
import org.h2.jdbcx.JdbcDataSource;

public class H2Connector extends ContextConnector {

	private JdbcDataSource poolDataSource;

	public H2Connector() {
		super();
	}

	public H2Connector(IDataSource dataSource) throws SQLException {
		super(dataSource);
	}

	@Override
	public boolean isSupportPagination() {
		return true;
	}

	@Override
	public ConnectionPoolDataSource createPooledDataSource() throws SQLException {
		// The pooled source is built only once per connector; a connector made by copy starts with
		// none and builds its own.
		if (poolDataSource == null) {
			poolDataSource = new JdbcDataSource();
			poolDataSource.setURL(dataSource.getURL());
			poolDataSource.setUser(dataSource.getUser());
			poolDataSource.setPassword(dataSource.getPassword());
		}
		return poolDataSource;
	}

	@Override
	public IContextConnector copy(IDataSource dataSource) throws SQLException {
		return new H2Connector(dataSource);
	}

	@Override
	public String getContextId() {
		return "h2";
	}

}
