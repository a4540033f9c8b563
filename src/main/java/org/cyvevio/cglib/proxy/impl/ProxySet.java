package org.cyvevio.cglib.proxy.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.cyvevio.cglib.proxy.SimpleInterceptor;
import org.cyvevio.inface.IDataManager;

/**
 * Callback behind a Set proxy of a container attribute. The set holds the container's cross
 * table content, read on first use; add and addAll also save the items it did not hold yet as
 * content.
 */
public class ProxySet extends ContentCallback<Set<Object>> {

	public ProxySet(SimpleInterceptor parent, Object container, String attribute, IDataManager manager) {
		super(container, attribute, manager);
	}

	@Override
	protected Object[] added(Set<Object> set, String name, Object[] args) {
		// Only items the set did not hold yet are saved, so no link is written twice.
		List<Object> added = new ArrayList<Object>();
		if (name.equals("add") && !set.contains(args[0])) {
			added.add(args[0]);
		} else if (name.equals("addAll")) {
			for (Object item : (Collection<?>) args[0]) {
				if (!set.contains(item) && !added.contains(item)) {
					added.add(item);
				}
			}
		}
		return added.toArray();
	}

	@Override
	protected Set<Object> load(List<Object> stored) {
		return new LinkedHashSet<Object>(stored);
	}

	/**
	 * Adds the item to the loaded content only; the caller saves it.
	 */
	public boolean add(Object item) {
		return getContent().add(item);
	}
}
