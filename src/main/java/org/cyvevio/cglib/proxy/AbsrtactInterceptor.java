/*
 * Base for cglib method interceptors that wrap a mapped entity, its source, whose bundle
 * EntityMapper resolves at construction. Subclasses fill valueMap with per-attribute holders and
 * childMap with interceptors of related objects, keyed by attribute name. flush writes the changed
 * holders as one update of the source's row. It then flushes each child and saves the child's
 * source under that attribute through the manager's cross provider.
 */
package org.cyvevio.cglib.proxy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.LangUtils;

public abstract class AbsrtactInterceptor<T> implements MethodInterceptor{

	protected static final String EQUALS= "equals";
	protected static final String HASH_CODE= "hashCode";
	protected static final String TO_STRING= "toString";

	protected Map<Object, ValueHolder> valueMap= new HashMap<Object, ValueHolder>();
	protected Map<String, AbsrtactInterceptor<?>> childMap= new HashMap<String, AbsrtactInterceptor<?>>();
	protected T source;
	protected EntityBundle bundle;
	protected final IDataManager manager;
	protected String name;


	public AbsrtactInterceptor(IDataManager dataManager, T obj, String name) throws EntityNotMappedException {

		this.manager= dataManager;
		this.source=obj;
		this.name= name;
		bundle= EntityMapper.getBundle(source);
	}

	public Object interceptInt(Object[] args, String methodName){
		return null;
	}


	public void flush() throws EntityNotMappedException, WrongMethodException{

		// The update of the source's row collects only attributes whose holder reports a change,
		// and is executed only when one did.
		DataSnip update= DataSnip.update(bundle.getEntity()).whereId(EntityMapper.getIdValue(source));
		for(Map.Entry<Object, ValueHolder> entry: valueMap.entrySet()){
			if(entry.getValue().changed()){
				// Map keys may be any object; LangUtils.prepareName turns the key's string form
				// into the column name.
				String attribute= LangUtils.prepareName(entry.getKey().toString());
				update.what(attribute, entry.getValue().getValue());
			}
		}
		if(update.getWhat()!=null) manager.execute(update);
		// Each child is flushed before its link is saved, so its own row and links are written
		// first, and the recursion reaches every level of the tree.
		for(AbsrtactInterceptor<?> interceptor: childMap.values()){

			interceptor.flush();
			manager.getInstanceManager().getCrossProvider().saveContent(source, interceptor.name, interceptor.source);
		}

	}

	public void refresh() {

	}

	public Map<Object, ValueHolder> getValueMap() {
		return valueMap;
	}

	public Map<String, AbsrtactInterceptor<?>> getChildMap() {
		return childMap;
	}
	public void setChildMap(Map<String, AbsrtactInterceptor<?>> childMap) {
		this.childMap = childMap;
	}


	public T getSource() {
		return source;
	}

	public void setSource(Object obj) {
		this.source =(T) obj;
	}

	public Object intercept(Object object, Method method, Object[] args,MethodProxy methodProxy) throws Throwable {
		// invokeSuper runs the proxied class's own method on the proxy object itself, not on
		// source.
		return methodProxy.invokeSuper(object, args);
	}	
}
