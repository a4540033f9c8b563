/*
 * Serves one fixed connector for every context: getItem ignores its argument. The list of
 * available contexts holds only that connector's own context id, so it always names what getItem
 * returns. explore does nothing.
 */
package org.cyvevio.impl;

import java.util.ArrayList;
import java.util.List;

import org.cyvevio.inface.IConnectorProvider;
import org.cyvevio.inface.IContextConnector;

/**
 * Провайдер коннекторов для тестовых источников
 */
public class DummyConnectorProvider implements IConnectorProvider {
	
	private final IContextConnector connector;
	
	/**
	 * Создание экземпляра провайдера
	 * 
	 * @param connector - exemplar of testcase connector
	 * 
	 */
	public DummyConnectorProvider(IContextConnector connector) {
		this.connector=connector;
	}

	@Override
	public IContextConnector getItem(String contextId) {
		return connector;
	}

	@Override
	public void explore() throws Exception {
		
	}

	@Override
	public List<String> getAvailableContexts() {
		ArrayList<String> arrayList=new ArrayList<String>();
		// A null connector given to the constructor makes this throw NullPointerException.
		arrayList.add(connector.getContextId());
		return arrayList;
	} 

}
