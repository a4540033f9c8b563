/*
 * Keeps one prototype connector per context id for seven database dialects. The constructor fills
 * the map, and explore fills it again; getItem hands out the shared prototype.
 */
package org.cyvevio.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyvevio.db.db2.Db2Connector;
import org.cyvevio.db.derby.DerbyConnector;
import org.cyvevio.db.h2.H2Connector;
import org.cyvevio.db.mssql.MssqlConnector;
import org.cyvevio.db.mysql.MysqlConnector;
import org.cyvevio.db.oracle.OracleConnector;
import org.cyvevio.db.postgresql.PostgresqlConnector;
import org.cyvevio.inface.IConnectorProvider;
import org.cyvevio.inface.IContextConnector;

/**
 * Провайдер коннекторов по умолчанию: прототипы всех коннекторов по
 * идентификатору контекста.
 */
public class DefaultConnectorProvider implements IConnectorProvider {

	/**
	 * LinkedHashMap keeps registration order, so getAvailableContexts lists ids in the order of
	 * the array below.
	 */
	private final Map<String, IContextConnector> connectorMap = new LinkedHashMap<String, IContextConnector>();

	public DefaultConnectorProvider() {
		register();
	}

	private void register() {
		for (IContextConnector connector : new IContextConnector[] { new DerbyConnector(), new Db2Connector(),
				new H2Connector(), new MysqlConnector(), new MssqlConnector(), new OracleConnector(),
				new PostgresqlConnector() }) {
			// A connector whose id is already present replaces the earlier one in place.
			connectorMap.put(connector.getContextId(), connector);
		}
	}

	@Override
	public void explore() throws Exception {
		// Re-registering puts new instances under the same keys, which keep their first positions.
		register();
	}

	/**
	 * Прототип коннектора без источника; рабочий экземпляр даёт copy(source).
	 * 
	 * @return прототип или null для неизвестного контекста
	 */
	@Override
	public IContextConnector getItem(String contextId) {
		return connectorMap.get(contextId);
	}

	@Override
	public List<String> getAvailableContexts() {
		// A copy, so changing the returned list leaves the map untouched.
		return new ArrayList<String>(connectorMap.keySet());
	}

}
