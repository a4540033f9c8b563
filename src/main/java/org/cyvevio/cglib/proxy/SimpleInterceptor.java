package org.cyvevio.cglib.proxy;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.Factory;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.bundle.ContainerProvider;
import org.cyvevio.bundle.EntityBundle;
import org.cyvevio.bundle.EntityMapper;
import org.cyvevio.cglib.proxy.impl.ProxyList;
import org.cyvevio.cglib.proxy.impl.ProxyMap;
import org.cyvevio.cglib.proxy.impl.ProxySet;
import org.cyvevio.exception.DataManagerException;
import org.cyvevio.exception.EntityNotMappedException;
import org.cyvevio.exception.WrongMethodException;
import org.cyvevio.impl.DataSnip;
import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.TypeUtils;

/**
 * Routes calls on a proxied container. Mutators persist through the data manager or the cross
 * provider. Getters return related objects and collections as proxies, created on first use and
 * then cached.
 */
public class SimpleInterceptor implements MethodInterceptor{

	
	protected Object container;
	protected ContainerProvider crossProvider;
	protected final IDataManager manager;
	
	private Map<String, Object> itemMap= new HashMap<String, Object>();
	private SimpleInterceptor parent;
	protected String containerAttribute;

	public SimpleInterceptor(IDataManager dataManager, Object container) {
		
		this(null, container, null, dataManager);
	}
	
	public SimpleInterceptor(SimpleInterceptor parent, Object container, String containerAttribute, IDataManager dataManager) {
		
		this.parent= parent;
		this.crossProvider= dataManager.getInstanceManager().getCrossProvider();
		this.containerAttribute= containerAttribute;
		this.manager= dataManager;
		// Container is set last, so an overriding setContainer already sees manager and
		// crossProvider.
		setContainer(container);
	}
	 
	/**
	 * Routing matches the name only, so addressOf() or settle() would be handled as mutators.
	 */
	public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		
		// mutators are recognised by their name prefix, everything else is treated as a getter
		if(method.getName().startsWith("set") 
				|| method.getName().startsWith("add")
				|| method.getName().startsWith("put")) return processSet(object, method, args, methodProxy);
		else
			return processGet(object, method, args, methodProxy);
	}     

	private Object processGet(Object object, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
	
		String attributeName= LangUtils.prepareName(method.getName());
		Class<?> klazz= method.getReturnType();
		// Primitive-typed getters read directly from the container by reflection.
		if(TypeUtils.isPrimitive(klazz)) return method.invoke(getSource(), args);
		Class<?> trueClass= LangUtils.resolveClass(method, klazz);
		// A return type that resolves to itself is a single related entity. Its first stored item
		// is wrapped in its own interceptor, or null is returned when none is stored.
		if(klazz.equals(trueClass)){
			
			List<Object> content= getContent(attributeName, args);
			if(content.size()==0) return null;
			// The proxy is built once per attribute and reused on later calls.
			Object storedItem= itemMap.get(attributeName);
			if(storedItem==null){
				
				storedItem= Enhancer.create(klazz, new SimpleInterceptor(manager, content.get(0)));
				itemMap.put(attributeName, storedItem);
			}
			return storedItem;
		}else{
			
			// List, Set and Map getters get one cached collection proxy per attribute. Any other
			// resolved type returns null.
			if(List.class.isAssignableFrom(klazz)){
				
				Object storedItem= itemMap.get(attributeName);
				if(storedItem==null){
					storedItem= Enhancer.create(klazz, new ProxyList(this, getSource(), attributeName, manager));
					itemMap.put(attributeName, storedItem);
				}
				return storedItem;
			}
			if(Set.class.isAssignableFrom(klazz)){
				
				Object storedItem= itemMap.get(attributeName);
				if(storedItem==null){
					storedItem= Enhancer.create(klazz, new ProxySet(this, getSource(), attributeName, manager));
					itemMap.put(attributeName, storedItem);
				}
				return storedItem;
			}
			if(Map.class.isAssignableFrom(klazz)){
				Object storedItem= itemMap.get(attributeName);
				if(storedItem==null){
					storedItem= Enhancer.create(klazz, new ProxyMap(this, getSource(), attributeName, manager));
					itemMap.put(attributeName, storedItem);
				}
				return storedItem;
			}
		}
		return null;
	}

	private Object processSet(Object object, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
		
		String attributeName= LangUtils.prepareName(method.getName());
		Object storedItem= itemMap.get(attributeName);
		// The cache holds the proxies; their callback is the ProxyList, ProxySet or ProxyMap.
		if(storedItem instanceof Factory) storedItem= ((Factory) storedItem).getCallback(0);
		if(args.length==1){
			// A null is handled like a primitive: it clears the container's field and its column.
			if(args[0]==null || TypeUtils.isPrimitive(args[0].getClass())){
				
				EntityBundle bundle = EntityMapper.getBundle(object);
				// Primitive setters always set the container; only attributes mapped in the bundle
				// are persisted (getAttribute throws for the others). A related attribute set to
				// null loses its links.
				method.invoke(container, args);
				try {
					bundle.getAttribute(attributeName);
				} catch (DataManagerException e) {
					if(args[0]==null && method.getName().startsWith("set")) removeContent(attributeName);
					return null;
				}
				saveChanges(attributeName, args);
			}else{
				// A setter replaces what the attribute holds: its links and cached proxy go first,
				// and a collection or map given is saved item by item.
				if(method.getName().startsWith("set")){
					removeContent(attributeName);
					storedItem= null;
					if(args[0] instanceof Collection) args= ((Collection<?>) args[0]).toArray();
					else if(args[0] instanceof Map) args= ((Map<?, ?>) args[0]).values().toArray();
				}
				// A cached collection proxy is updated too, keeping it in step with what
				// saveContent stores.
				if (storedItem != null) {
					if(storedItem instanceof ProxyList) {						
						((ProxyList)storedItem).add(args[0]);						
					} else if(storedItem instanceof ProxySet) {
						((ProxySet)storedItem).add(args[0]);
					}
				}				
				saveContent(attributeName, args);
			}
		}else if(args.length==2){
			// Only a primitive key with a non-primitive value is persisted as a map entry. Other
			// pairs, and those with a null, are invoked on the container.
			if (args[0] != null && args[1] != null && TypeUtils.isPrimitive(args[0].getClass()) && !TypeUtils.isPrimitive(args[1].getClass())) {
					if (storedItem != null) ((ProxyMap)storedItem).put(args[0], args[1]);
					saveContent(attributeName, new Object[] {args[1]});
			} else {
				return method.invoke(container, args);
			}
		}
		// Calls with no arguments or more than two arguments do nothing and return null.
		return null;
	}

	protected void saveChanges(String attributeName, Object[] args) {
		
		manager.update(container, attributeName, args[0]);
	}

	protected void saveContent(String attributeName, Object[] args)
			throws EntityNotMappedException {
		
		crossProvider.saveContent(container, attributeName, args);
	}

	protected void removeContent(String attributeName) throws EntityNotMappedException, WrongMethodException {
		
		// The links go, the content rows stay; the cached proxy is built anew on the next get.
		itemMap.remove(attributeName);
		DataSnip unlink= crossProvider.getRemoveDataSnip(container.getClass().getName(), EntityMapper.getIdValue(container), attributeName);
		if(unlink!=null) manager.execute(unlink);
	}

	protected List<Object> getContent(String attributeName, Object[] args) {
		
		return crossProvider.getContent(container, attributeName);
	}

	public SimpleInterceptor getParent() {
		return parent;
	}

	public String getContainerAttribute() {
		return containerAttribute;
	}

	public Object getContainer() {
		return container;
	}

	public Object getSource() {
		// Same as getContainer.
		return container;
	}
	
	public void setContainer(Object container) {
		this.container = container;
	}

}
