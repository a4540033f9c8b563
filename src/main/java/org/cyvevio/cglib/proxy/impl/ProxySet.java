package org.cyvevio.cglib.proxy.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.cglib.proxy.SimpleInterceptor;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.inface.IDataManager;

/**
 * Callback behind a Set proxy of a container attribute. The set holds the container's cross
 * table content, read on first use; add and addAll also save the items it did not hold yet as
 * content.
 */
public class ProxySet implements MethodInterceptor {

	private final SimpleInterceptor parent;
	private final Object container;
	private final String attribute;
	private final IDataManager manager;
	private Set<Object> content;

	public ProxySet(SimpleInterceptor parent, Object container, String attribute, IDataManager manager) {
		this.parent = parent;
		this.container = container;
		this.attribute = attribute;
		this.manager = manager;
	}

	public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		Set<Object> set = getContent();
		// Methods the set does not have (those of a concrete subclass) and non-public ones go to
		// the proxy itself.
		if (!Modifier.isPublic(method.getModifiers()) || !method.getDeclaringClass().isInstance(set)) {
			return methodProxy.invokeSuper(object, args);
		}
		String name = method.getName();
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
		Object result;
		try {
			result = method.invoke(set, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		save(added.toArray());
		return result;
	}

	/**
	 * Adds the item to the loaded content only; the caller saves it.
	 */
	public boolean add(Object item) {
		return getContent().add(item);
	}

	private void save(Object... items) throws EntityNotMappedException {
		if (items.length > 0) {
			manager.getInstanceManager().getCrossProvider().saveContent(container, attribute, items);
		}
	}

	private Set<Object> getContent() {
		if (content == null) {
			content = new LinkedHashSet<Object>(manager.getInstanceManager().getCrossProvider().<Object>getContent(container, attribute));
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
