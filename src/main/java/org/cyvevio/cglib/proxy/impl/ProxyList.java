package org.cyvevio.cglib.proxy.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.cglib.proxy.SimpleInterceptor;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.inface.IDataManager;

/**
 * Callback behind a List proxy of a container attribute. The list holds the container's cross
 * table content, read on first use; add and addAll also save the added items as content.
 */
public class ProxyList implements MethodInterceptor {

	private final SimpleInterceptor parent;
	private final Object container;
	private final String attribute;
	private final IDataManager manager;
	private List<Object> content;

	public ProxyList(SimpleInterceptor parent, Object container, String attribute, IDataManager manager) {
		this.parent = parent;
		this.container = container;
		this.attribute = attribute;
		this.manager = manager;
	}

	public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		List<Object> list = getContent();
		// Methods the list does not have (those of a concrete subclass) and non-public ones go to
		// the proxy itself.
		if (!Modifier.isPublic(method.getModifiers()) || !method.getDeclaringClass().isInstance(list)) {
			return methodProxy.invokeSuper(object, args);
		}
		Object result;
		try {
			result = method.invoke(list, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		String name = method.getName();
		if (name.equals("add")) {
			save(new Object[] { args[args.length - 1] });
		} else if (name.equals("addAll")) {
			save(((Collection<?>) args[args.length - 1]).toArray());
		}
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

	private List<Object> getContent() {
		if (content == null) {
			content = new ArrayList<Object>(manager.getInstanceManager().getCrossProvider().<Object>getContent(container, attribute));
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
