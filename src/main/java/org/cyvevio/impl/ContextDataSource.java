/*
 * Holds connection parameters and a context id, and resolves a query builder and a connector for
 * that id through the context provider. getBuilder and getConnector each look up a prototype by
 * context id and return a copy of it, failing with DataSourceException for an unknown id. Equality
 * and hash use the six parameters only, so two sources that differ only in provider are equal;
 * since user and password can be changed, changing them also changes hashCode.
 */
package org.cyvevio.impl;

import java.sql.SQLException;
import java.util.Objects;

import org.cyvevio.exception.DataSourceException;
import org.cyvevio.inface.IContextConnector;
import org.cyvevio.inface.IContextProvider;
import org.cyvevio.inface.IDataSource;
import org.cyvevio.inface.ISnipBuilder;

/**
 * Источник данных: параметры соединения и идентификатор контекста, по
 * которому провайдер контекста выдаёт построитель запросов и коннектор.
 */
public class ContextDataSource implements IDataSource {

	private final String name;
	private final String url;
	private String user;
	private String password;
	private final String contextId;
	private final boolean current;
	private final IContextProvider contextProvider;

	public ContextDataSource(String name, String url, String user, String password, String contextId,
			boolean current) {
		// Without an explicit provider a new DefaultContextProvider is used.
		this(name, url, user, password, contextId, current, new DefaultContextProvider());
	}

	public ContextDataSource(String name, String url, String user, String password, String contextId,
			boolean current, IContextProvider contextProvider) {
		this.name = name;
		this.url = url;
		this.user = user;
		this.password = password;
		this.contextId = contextId;
		this.current = current;
		this.contextProvider = contextProvider;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getURL() {
		return url;
	}

	@Override
	public String getUser() {
		return user;
	}

	@Override
	public void setUser(String user) {
		this.user = user;
	}

	@Override
	public String getPassword() {
		return password;
	}

	@Override
	public void setPassword(String password) {
		this.password = password;
	}

	@Override
	public String getContextId() {
		return contextId;
	}

	@Override
	public boolean isCurrent() {
		return current;
	}

	/**
	 * Копия с теми же параметрами и тем же провайдером контекста.
	 */
	@Override
	public IDataSource copy() {
		return new ContextDataSource(name, url, user, password, contextId, current, contextProvider);
	}

	/**
	 * Новый построитель запросов контекста (копия прототипа).
	 */
	@Override
	public ISnipBuilder getBuilder() throws DataSourceException {
		// A null lookup means no builder is registered for this context id; the error names both
		// the context and this source.
		ISnipBuilder builder = contextProvider.getBuilder().getItem(contextId);
		if (builder == null) {
			throw new DataSourceException("Unknown context: " + contextId + " (data source " + name + ")");
		}
		// The prototype itself is not handed out; each caller receives its copy.
		return builder.copy();
	}

	/**
	 * Новый коннектор контекста, работающий с этим источником.
	 */
	@Override
	public IContextConnector getConnector() throws DataSourceException {
		IContextConnector connector = contextProvider.getConnector().getItem(contextId);
		if (connector == null) {
			throw new DataSourceException("Unknown context: " + contextId + " (data source " + name + ")");
		}
		try {
			// copy(this) binds the new connector to this source; its SQLException is wrapped with
			// the source name.
			return connector.copy(this);
		} catch (SQLException e) {
			throw new DataSourceException(name + " - ", e);
		}
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, url, user, password, contextId, current);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ContextDataSource other = (ContextDataSource) obj;
		return current == other.current && Objects.equals(name, other.name) && Objects.equals(url, other.url)
				&& Objects.equals(user, other.user) && Objects.equals(password, other.password)
				&& Objects.equals(contextId, other.contextId);
	}

}
