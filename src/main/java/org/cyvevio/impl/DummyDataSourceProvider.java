/*
 * Keeps data sources in a map keyed by name, and the constructor registers its source through
 * putSource. getDefault returns the last source that reported itself current when it was put.
 * explore does nothing.
 */
package org.cyvevio.impl;

import java.util.HashMap;
import java.util.Map;

import org.cyvevio.inface.IDataSource;
import org.cyvevio.inface.IDataSourceProvider;

/**
 * Провайдер данных для тестовых источников
 */
public class DummyDataSourceProvider implements IDataSourceProvider {
	
	private Map<String, IDataSource> dataSourceMap=new HashMap<String, IDataSource>();
	private IDataSource defaultSource;

	/**
	 * Создание экземпляра провайдера
	 * 
	 * @param source - экземпляр тестового источника
	 * 
	 */
	public DummyDataSourceProvider(IDataSource source) {
		putSource(source);
	}

	@Override
	public IDataSource getDefault() {
		return defaultSource;
	}

	@Override
	public void putSource(IDataSource source) {
		// A source whose name is already present replaces the earlier entry.
		dataSourceMap.put(source.getName(), source);
		if(source.isCurrent()){
			// A source that is not current leaves the earlier default in place, so getDefault
			// returns null until a current source has been put.
			defaultSource=source;
		}
	}

	@Override
	public void explore() throws Exception {
		
	}

	@Override
	public IDataSource getItem(String name) {
		return dataSourceMap.get(name);
	}

	@Override
	public void removeSource(String name) {
		dataSourceMap.remove(name);
	}

}
