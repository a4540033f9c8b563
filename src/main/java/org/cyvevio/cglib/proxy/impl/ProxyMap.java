package org.cyvevio.cglib.proxy.impl;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.ContainerAttribute;
import org.cyvevio.cglib.proxy.SimpleInterceptor;
import org.cyvevio.inface.IDataManager;

/**
 * Callback behind a Map proxy of a container attribute. The map holds the container's cross
 * table content, read on first use and keyed by the container attribute's map key attribute, or
 * by the item id when it has none; put and putAll also save the values as content.
 */
public class ProxyMap extends ContentCallback<Map<Object, Object>> {

	public ProxyMap(SimpleInterceptor parent, Object container, String attribute, IDataManager manager) {
		super(container, attribute, manager);
	}

	@Override
	protected Object[] added(Map<Object, Object> map, String name, Object[] args) {
		if (name.equals("put") && args.length == 2) {
			return new Object[] { args[1] };
		} else if (name.equals("putAll")) {
			return ((Map<?, ?>) args[0]).values().toArray();
		}
		return new Object[0];
	}

	@Override
	protected Map<Object, Object> load(List<Object> items) throws Exception {
		Map<Object, Object> map = new LinkedHashMap<Object, Object>();
		ContainerAttribute containerAttribute = EntityMapper.getBundle(container).getContainerAttribute(attribute);
		String keyAttribute = containerAttribute == null ? null : containerAttribute.getMapKeyAttribute();
		for (Object item : items) {
			EntityBundle itemBundle = EntityMapper.getBundle(item);
			Object key = keyAttribute == null ? itemBundle.getId(item)
					: itemBundle.getAttribute(keyAttribute).getValue(item);
			map.put(key, item);
		}
		return map;
	}

	/**
	 * Puts the entry into the loaded content only; the caller saves it.
	 */
	public Object put(Object key, Object value) {
		return getContent().put(key, value);
	}
}
