package org.cyvevio.cglib.proxy.impl;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.exception.CyveVioException;
import org.cyvevio.inface.IDataManager;

/**
 * Common part of the collection callbacks: the content is the container's cross table content,
 * read on first use; the calls of the collection go to it, and what they add is saved as content.
 */
abstract class ContentCallback<T> implements MethodInterceptor {

	protected final Object container;
	protected final String attribute;
	protected final IDataManager manager;
	private T content;

	ContentCallback(Object container, String attribute, IDataManager manager) {
		this.container = container;
		this.attribute = attribute;
		this.manager = manager;
	}

	public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		T collection = getContent();
		// Methods the collection does not have (those of a concrete subclass) and non-public ones
		// go to the proxy itself.
		if (!Modifier.isPublic(method.getModifiers()) || !method.getDeclaringClass().isInstance(collection)) {
			return methodProxy.invokeSuper(object, args);
		}
		Object[] added = added(collection, method.getName(), args);
		Object result;
		try {
			result = method.invoke(collection, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
		if (added.length > 0) {
			manager.getInstanceManager().getCrossProvider().saveContent(container, attribute, added);
		}
		return result;
	}

	/**
	 * The items that this call of the collection adds and that are to be saved as content.
	 */
	protected abstract Object[] added(T collection, String methodName, Object[] args);

	/**
	 * The collection made from the stored content.
	 */
	protected abstract T load(List<Object> stored) throws Exception;

	protected T getContent() {
		if (content == null) {
			try {
				content = load(manager.getInstanceManager().getCrossProvider().<Object>getContent(container, attribute));
			} catch (Exception e) {
				throw new CyveVioException(e);
			}
		}
		return content;
	}
}
