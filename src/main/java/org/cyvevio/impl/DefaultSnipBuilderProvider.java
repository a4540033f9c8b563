package org.cyvevio.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyvevio.db.db2.Db2SnipBuilder;
import org.cyvevio.db.derby.DerbySnipBuilder;
import org.cyvevio.db.h2.H2SnipBuilder;
import org.cyvevio.db.mysql.MysqlSnipBuilder;
import org.cyvevio.db.oracle.OracleSnipBuilder;
import org.cyvevio.db.postgresql.PostgresqlSnipBuilder;
import org.cyvevio.inface.ISnipBuilder;
import org.cyvevio.inface.ISnipBuilderProvider;

/**
 * Провайдер построителей запросов по умолчанию: прототипы всех диалектов по
 * идентификатору контекста.
 */
public class DefaultSnipBuilderProvider implements ISnipBuilderProvider {

	private final Map<String, ISnipBuilder> builderMap = new LinkedHashMap<String, ISnipBuilder>();

	public DefaultSnipBuilderProvider() {
		register();
	}

	private void register() {
		for (ISnipBuilder builder : new ISnipBuilder[] { new DerbySnipBuilder(), new Db2SnipBuilder(),
				new H2SnipBuilder(), new MysqlSnipBuilder(), new OracleSnipBuilder(), new PostgresqlSnipBuilder() }) {
			builderMap.put(builder.getContextId(), builder);
		}
	}

	@Override
	public void explore() throws Exception {
		register();
	}

	/**
	 * Прототип построителя; для получения рабочего экземпляра вызывается copy().
	 * 
	 * @return прототип или null для неизвестного контекста
	 */
	@Override
	public ISnipBuilder getItem(String contextId) {
		return builderMap.get(contextId);
	}

}
