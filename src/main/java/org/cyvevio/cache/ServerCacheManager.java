package org.cyvevio.cache;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.cyvevio.impl.Snip;

/**
 * Prepared statements of one connection, kept in a StatementCache by Snip.
 */
public class ServerCacheManager {

	private final Connection connection;
	private final StatementCache statementCache = new StatementCache();

	public ServerCacheManager(Connection connection) {
		this.connection = connection;
	}

	/**
	 * Returns the cached statement for an equal Snip, or prepares the Snip's query and caches it.
	 */
	public PreparedStatement getStatement(Snip snip) throws SQLException {
		PreparedStatement statement = statementCache.getValue(snip);
		if (statement == null) {
			statement = connection.prepareStatement(snip.query);
			statementCache.setValue(snip, statement);
		}
		return statement;
	}

}
