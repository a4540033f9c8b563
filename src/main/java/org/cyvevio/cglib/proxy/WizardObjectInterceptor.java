package org.cyvevio.cglib.proxy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.inface.IDataManager;
import org.cyvevio.utils.LangUtils;
import org.cyvevio.utils.TypeUtils;

/**
 * Records setter calls in memory without invoking the real methods. Getters answer from the
 * recorded state, otherwise from the superclass.
 */
public class WizardObjectInterceptor implements MethodInterceptor{

	private final IDataManager manager; 
	protected Map<String, Object> valueMap= new HashMap<String, Object>();
	protected Map<String, WizardObjectInterceptor> childMap= new HashMap<String, WizardObjectInterceptor>();
	
	public WizardObjectInterceptor(IDataManager dataManager) {
		
		this.manager= dataManager;
	}

	
	public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		
		// void methods are handled as setters, all others as getters
		if(method.getReturnType().equals(void.class)) return processSet(object, method, args, methodProxy);
		else return processGet(object, method, args, methodProxy);
	}

	private Object processGet(Object object, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
		
		Class<?> klazz= method.getReturnType();
		// Values are keyed by the attribute name, so getX finds what setX stored; an indexed
		// getter joins the name and its argument as processSet does.
		String name= LangUtils.prepareName(method.getName());
		if(args.length==1) name= new StringBuilder(name).append("_").append(args[0]).toString();
		if(TypeUtils.isPrimitive(klazz)){
			
			if(valueMap.containsKey(name))return valueMap.get(name);
		}else{
			
			if(childMap.containsKey(name)){
				// Each call builds a new proxy over the same child interceptor, so these proxies
				// share state.
				return Enhancer.create(klazz, childMap.get(name));
			}
		}
		return methodProxy.invokeSuper(object, args);
	}

	private Object processSet(Object object, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
		
		String name= LangUtils.prepareName(method.getName());
		if(args.length==1){
			// A value, null too, is recorded and drops a child recorded under its name before.
			if(args[0]==null || TypeUtils.isPrimitive(args[0].getClass())){
				valueMap.put(name, args[0]);
				childMap.remove(name);
			}else
				childMap.put(name, new WizardObjectInterceptor(manager));
		}else if(args.length==2){
			// Indexed keys join the name and the first argument, e.g. setItem with 3 gives
			// "item_3".
			name= new StringBuilder(name).append("_").append(args[0]).toString();
			if(args[1]==null || TypeUtils.isPrimitive(args[1].getClass())){
				valueMap.put(name, args[1]);
				childMap.remove(name);
			}else
				childMap.put(name, new WizardObjectInterceptor(manager));
		}
		return null;
	}
}
