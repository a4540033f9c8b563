/*
 * Supplies PostgreSQL connections. Each call to createPooledDataSource builds a new
 * Jdbc3ConnectionPool from the data source's URL, user and password, splitting the URL into
 * server, optional port and database name. The connector also reports that paging and call
 * parameter metadata are supported, and copies itself for other data sources.
 */
package org.cyvevio.db.postgresql;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import org.cyvevio.impl.ContextConnector;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;
import org.postgresql.jdbc3.Jdbc3ConnectionPool;

public class PostgresqlConnector extends ContextConnector {
	private Jdbc3ConnectionPool source;

	public PostgresqlConnector() {
	}

	public PostgresqlConnector(IDataSource dataSource) throws SQLException {
		super(dataSource);

	}

	@Override
	public boolean isSupportPagination() {
		return true;
	}

	@Override
	public ConnectionPoolDataSource createPooledDataSource() throws SQLException {
		source = new Jdbc3ConnectionPool();
		// the URL is expected in the form ...//host[:port]/dbName; without a port the driver's
		// default port is kept
		String addrPortBase = dataSource.getURL().substring(dataSource.getURL().indexOf("//") + 2);
		String[] addrPort = addrPortBase.substring(0, addrPortBase.indexOf("/")).split(":", 2);
		String dbName = addrPortBase.substring(addrPortBase.indexOf("/") + 1,addrPortBase.length());
		source.setServerName(addrPort[0]);
		if (addrPort.length > 1) {
			// A non-numeric port makes Integer.valueOf throw NumberFormatException.
			source.setPortNumber(Integer.valueOf(addrPort[1]));
		}
		source.setDatabaseName(dbName);
		source.setUser(dataSource.getUser());
		source.setPassword(dataSource.getPassword());
		return source;
	}

	@Override
	public IContextConnector copy(IDataSource dataSource) throws SQLException {
		return new PostgresqlConnector(dataSource);
	}

	@Override
	public String getContextId() {
		return "postgresql";
	}

	@Override
	public boolean isCallParameterMetadata() {
		return true;
	}

}
