package org.cyvevio.cglib.proxy.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.bundle.attribute.ContainerAttribute;
import org.cyvevio.cglib.proxy.SimpleInterceptor;
import org.cyvevio.exception.CyveVioException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.inface.IDataManager;

/**
 * Callback behind a Map proxy of a container attribute. The map holds the container's cross
 * table content, read on first use and keyed by the container attribute's map key attribute, or
 * by the item id when it has none; put and putAll also save the values as content.
 */
public class ProxyMap implements MethodInterceptor {

	private final SimpleInterceptor parent;
	private final Object container;
	private final String attribute;
	private final IDataManager manager;
	private Map<Object, Object> content;

	public ProxyMap(SimpleInterceptor parent, Object container, String attribute, IDataManager manager) {
		this.parent = parent;
		this.container = container;
		this.attribute = attribute;
		this.manager = manager;
	}

	public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		Map<Object, Object> map = getContent();
		// Methods the map does not have (those of a concrete subclass) and non-public ones go to
		// the proxy itself.
		if (!Modifier.isPublic(method.getModifiers()) || !method.getDeclaringClass().isInstance(map)) {
			return methodProxy.invokeSuper(object, args);
		}
		Object result;
		try {
			result = method.invoke(map, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		String name = method.getName();
		if (name.equals("put") && args.length == 2) {
			save(new Object[] { args[1] });
		} else if (name.equals("putAll")) {
			save(((Map<?, ?>) args[0]).values().toArray());
		}
		return result;
	}

	/**
	 * Puts the entry into the loaded content only; the caller saves it.
	 */
	public Object put(Object key, Object value) {
		return getContent().put(key, value);
	}

	private void save(Object... items) throws EntityNotMappedException {
		if (items.length > 0) {
			manager.getInstanceManager().getCrossProvider().saveContent(container, attribute, items);
		}
	}

	private Map<Object, Object> getContent() {
		if (content == null) {
			List<Object> items = manager.getInstanceManager().getCrossProvider().getContent(container, attribute);
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			try {
				ContainerAttribute containerAttribute = EntityMapper.getBundle(container).getContainerAttribute(attribute);
				String keyAttribute = containerAttribute == null ? null : containerAttribute.getMapKeyAttribute();
				for (Object item : items) {
					EntityBundle itemBundle = EntityMapper.getBundle(item);
					Object key = keyAttribute == null ? itemBundle.getId(item)
							: itemBundle.getAttribute(keyAttribute).getValue(item);
					map.put(key, item);
				}
			} catch (Exception e) {
				throw new CyveVioException(e);
			}
			content = map;
		}
		return content;
	}

	public SimpleInterceptor getParent() {
		return parent;
	}

	public Object getContainer() {
		return container;
	}

	public String getAttribute() {
		return attribute;
	}
}
