package org.cyvevio.cglib.proxy;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.cyvevio.inface.IDataManager;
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
		if(TypeUtils.isPrimitive(klazz)){
			
			// Values are keyed by the calling method's own name. setX stores under "setX", so
			// getX, which looks up "getX", does not find it.
			if(valueMap.containsKey(method.getName()))return valueMap.get(method.getName());
		}else{
			
			if(childMap.containsKey(method.getName())){
				// Each call builds a new proxy over the same child interceptor, so these proxies
				// share state.
				if(args.length==0)return Enhancer.create(klazz, childMap.get(method.getName()));
				else if(args.length==1)
					return Enhancer.create(klazz, 
							childMap.get(new StringBuilder(method.getName()).append("_").append(args[0]).toString()));
			}
		}
		return methodProxy.invokeSuper(object, args);
	}

	private Object processSet(Object object, Method method, Object[] args,
			MethodProxy methodProxy) throws Throwable {
		
		if(args.length==1){
			if(TypeUtils.isPrimitive(args[0].getClass())){
				// The whole args array is stored, not args[0].
				valueMap.put(method.getName(), args);
			}else
				childMap.put(method.getName(), new WizardObjectInterceptor(manager));
		}else if(args.length==2){
			// Indexed keys join the name and the first argument, e.g. setItem with 3 gives
			// "setItem_3".
			if(TypeUtils.isPrimitive(args[1].getClass()))
				valueMap.put(new StringBuilder(method.getName()).append("_").append(args[0]).toString(), args[1]);
			else
				childMap.put(new StringBuilder(method.getName()).append("_").append(args[0]).toString(),
						 new WizardObjectInterceptor(manager));
		}
		return null;
	}
}
