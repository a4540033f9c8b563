/*
 * Saves or updates the object through the manager, then returns a cglib subclass proxy whose calls
 * a SimpleInterceptor over that object handles.
 */
package org.cyvevio.cglib.proxy;

import net.sf.cglib.proxy.Enhancer;

import org.cyvevio.inface.IDataManager;

public class ObjectWrapper{
	
	public static <T> T wrap(IDataManager manager, T obj) throws IllegalArgumentException, IllegalAccessException{
		
		manager.saveOrUpdate(obj);
		return (T) Enhancer.create(obj.getClass(), new SimpleInterceptor(null, obj, null, manager));
	}
}
