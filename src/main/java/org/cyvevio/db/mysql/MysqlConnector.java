/*
 * Connector for MySQL-compatible databases through the MariaDB driver, named "mysql":
 * createPooledDataSource builds one MariaDbDataSource from the connector's URL, user and password
 * on its first call and returns that same instance afterwards, with the URL first passed through
 * driverUrl.
 */
package org.cyvevio.db.mysql;

import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;

import org.cyvevio.impl.ContextConnector;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IDataSource;
import org.mariadb.jdbc.MariaDbDataSource;

/**
 * Connector для mysql через драйвер MariaDB. URL вида jdbc:mariadb://... или
 * jdbc:mysql://...
 */
public class MysqlConnector extends ContextConnector {

	private static final String MYSQL_SCHEME = "jdbc:mysql:";
	private static final String PERMIT_MYSQL_SCHEME = "permitMysqlScheme";

	private MariaDbDataSource poolDataSource;

	public MysqlConnector() {
		super();
	}

	public MysqlConnector(IDataSource dataSource) throws SQLException {
		super(dataSource);
	}

	@Override
	public ConnectionPoolDataSource createPooledDataSource() throws SQLException {
		if (poolDataSource == null) {
			poolDataSource = new MariaDbDataSource();
			poolDataSource.setUrl(driverUrl(dataSource.getURL()));
			poolDataSource.setUser(dataSource.getUser());
			poolDataSource.setPassword(dataSource.getPassword());
		}
		return poolDataSource;
	}

	/**
	 * The MariaDB driver takes a jdbc:mysql URL only with the permitMysqlScheme option.
	 */
	private static String driverUrl(String url) {
		// A plain substring test, so a URL that already names permitMysqlScheme anywhere, with or
		// without a value, is left as it is, and jdbc:mariadb URLs never change.
		if (url.startsWith(MYSQL_SCHEME) && !url.contains(PERMIT_MYSQL_SCHEME)) {
			return url + (url.indexOf('?') < 0 ? "?" : "&") + PERMIT_MYSQL_SCHEME;
		}
		return url;
	}

	@Override
	public IContextConnector copy(IDataSource dataSource) throws SQLException {
		return new MysqlConnector(dataSource);
	}

	@Override
	public String getContextId() {
		return "mysql";
	}

}
