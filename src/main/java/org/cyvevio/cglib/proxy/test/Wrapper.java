package org.cyvevio.cglib.proxy.test;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.sf.cglib.proxy.CallbackFilter;
import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.NoOp;

import org.cyvevio.cglib.proxy.FieldInterceptorImpl;

public class Wrapper {
	@SuppressWarnings("unchecked")
	public static <T> T wrap(T t) {
		// Only t.getClass() is used, so t's state is not carried over. The class needs a visible
		// no-arg constructor and must not be final.
		// FieldInterceptorImpl would be taken as a LazyLoader, and every call would go to the
		// String its loadObject returns, so calls pass through to the proxy's own class.
		return (T) Enhancer.create(t.getClass(), NoOp.INSTANCE);
	}

	public static Object getProxyClass(Object proxy) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		Enhancer e = new Enhancer();
		e.setSuperclass(proxy.getClass());
		e.setCallbackTypes(new Class[] { FieldInterceptorImpl.class, NoOp.class });
		e.setCallbackFilter(new CallbackFilter() {
			
			public int accept(Method method) {
				// Index 1 selects NoOp for every method, so no method is routed to
				// FieldInterceptorImpl.
				return 1;
			}
		});
		e.setUseFactory(true);
		return e.createClass().getConstructor().newInstance();
	}
}
