/*
 * Holds the query builder provider and the connector provider for a context; the no-argument
 * constructor supplies the default dialect providers, and neither can change afterwards.
 */
package org.cyvevio.impl;

import org.cyvevio.inface.IConnectorProvider;
import org.cyvevio.inface.IContextProvider;
import org.cyvevio.inface.ISnipBuilderProvider;

/**
 * Пара провайдеров контекста: построителей запросов и коннекторов.
 */
public class DefaultContextProvider implements IContextProvider {

	private final ISnipBuilderProvider builderProvider;
	private final IConnectorProvider connectorProvider;

	public DefaultContextProvider() {
		this(new DefaultSnipBuilderProvider(), new DefaultConnectorProvider());
	}

	/**
	 * Neither argument is checked, so a null comes back as is from its getter.
	 */
	public DefaultContextProvider(ISnipBuilderProvider builderProvider, IConnectorProvider connectorProvider) {
		this.builderProvider = builderProvider;
		this.connectorProvider = connectorProvider;
	}

	@Override
	public ISnipBuilderProvider getBuilder() {
		return builderProvider;
	}

	@Override
	public IConnectorProvider getConnector() {
		return connectorProvider;
	}

}
