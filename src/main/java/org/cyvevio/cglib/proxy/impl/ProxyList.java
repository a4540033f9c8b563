package org.cyvevio.cglib.proxy.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.cyvevio.cglib.proxy.SimpleInterceptor;
import org.cyvevio.inface.IDataManager;

/**
 * Callback behind a List proxy of a container attribute. The list holds the container's cross
 * table content, read on first use; add and addAll also save the added items as content.
 */
public class ProxyList extends ContentCallback<List<Object>> {

	public ProxyList(SimpleInterceptor parent, Object container, String attribute, IDataManager manager) {
		super(container, attribute, manager);
	}

	@Override
	protected Object[] added(List<Object> list, String name, Object[] args) {
		if (name.equals("add")) {
			return new Object[] { args[args.length - 1] };
		} else if (name.equals("addAll")) {
			return ((Collection<?>) args[args.length - 1]).toArray();
		}
		return new Object[0];
	}

	@Override
	protected List<Object> load(List<Object> stored) {
		return new ArrayList<Object>(stored);
	}

	/**
	 * Adds the item to the loaded content only; the caller saves it.
	 */
	public boolean add(Object item) {
		return getContent().add(item);
	}
}
