/*
 * Gets DB2 connections straight from DriverManager and loads the DB2 JDBC driver class when built
 * with a data source. Each getConnection call opens a new connection from the data source's URL,
 * user and password. copy gives a fresh connector for another data source, and the connector
 * reports pagination support and the context id db2.
 */
package org.cyvevio.db.db2;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import org.cyvevio.impl.ContextConnector;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;

public class Db2Connector extends ContextConnector {

	public Db2Connector() {
		super();
	}

	public Db2Connector(IDataSource dataSource) throws SQLException {
		super(dataSource);
		try {
			Class.forName("com.ibm.db2.jcc.DB2Driver");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isSupportPagination() {
		return true;
	}

	@Override
	public ConnectionPoolDataSource createPooledDataSource() throws SQLException {
		return null;
	}

	@Override
	public synchronized Connection getConnection() throws SQLException {
		Connection conn = DriverManager.getConnection(getDataSource().getURL(), getDataSource().getUser(), getDataSource().getPassword());
		// Auto-commit is off, so work on this connection needs an explicit commit.
		conn.setAutoCommit(false);
		return conn;
	}

	@Override
	public IContextConnector copy(IDataSource dataSource) throws SQLException {
		return new Db2Connector(dataSource);
	}

	@Override
	public String getContextId() {
		return "db2";
	}
}
