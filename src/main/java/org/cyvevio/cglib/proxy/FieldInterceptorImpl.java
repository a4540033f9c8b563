/*
 * Implements cglib's field-interception callback and lazy loader as a pass-through. Each read hook
 * returns the field's current value and each write hook returns the new value, so fields behave as
 * if they were not intercepted. Each hook prints the value to standard output, and the write hooks
 * also print the field name. loadObject hands back a fixed string as the lazily loaded object. The
 * dirty-tracking methods keep no state.
 */
package org.cyvevio.cglib.proxy;

import net.sf.cglib.proxy.LazyLoader;
import net.sf.cglib.transform.impl.InterceptFieldCallback;

public class FieldInterceptorImpl implements InterceptFieldCallback, LazyLoader{

	
	@Override
	public Object loadObject() throws Exception {
		
		return "sdfsdf";
	}
	
	/**
	 * Prints the field name and returns the given value unchanged.
	 */
	final protected Object intercept(Object target, String fieldName, Object value) {
		System.out.println("---------fieldName-----------" + fieldName);
		return value;
	 }

	/**
	 * cglib stores the returned value in the field, so returning newValue keeps the assignment as
	 * written; returning oldValue instead would make the write have no effect.
	 */
	@Override
	public int writeInt(Object obj, String name, int oldValue, int newValue) {
		System.out.println("---------"+ name +"-------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public char writeChar(Object obj, String name, char oldValue, char newValue) {
		System.out.println("---------"+ name +"---------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public byte writeByte(Object obj, String name, byte oldValue, byte newValue) {
		System.out.println("---------"+ name +"---------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public boolean writeBoolean(Object obj, String name, boolean oldValue,boolean newValue) {
		System.out.println("----------"+ name +"--------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public short writeShort(Object obj, String name, short oldValue, short newValue) {
		System.out.println("----------"+ name +"--------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public float writeFloat(Object obj, String name, float oldValue, float newValue) {
		System.out.println("----------"+ name +"--------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public double writeDouble(Object obj, String name, double oldValue, double newValue) {
		
		System.out.println("---------"+ name +"---------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public long writeLong(Object obj, String name, long oldValue, long newValue) {
		System.out.println("---------"+ name +"---------newValue-----------" + newValue);
		return newValue;
	}

	@Override
	public Object writeObject(Object obj, String name, Object oldValue, Object newValue) {
		System.out.println("----------"+ name +"--------newValue-----------" + newValue);
		return newValue;
		
	}

	/**
	 * For reads, cglib passes the field's stored value as oldValue and the caller receives what is
	 * returned, so the field reads as it is stored; unlike the write hooks, no field name is
	 * printed.
	 */
	@Override
	public int readInt(Object obj, String name, int oldValue) {
		
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	@Override
	public char readChar(Object obj, String name, char oldValue) {
System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}
	
	@Override
	public byte readByte(Object obj, String name, byte oldValue) {
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	@Override
	public boolean readBoolean(Object obj, String name, boolean oldValue) {
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	@Override
	public short readShort(Object obj, String name, short oldValue) {
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	@Override
	public float readFloat(Object obj, String name, float oldValue) {
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	@Override
	public double readDouble(Object obj, String name, double oldValue) {
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	@Override
	public long readLong(Object obj, String name, long oldValue) {
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	/**
	 * Object fields pass through the same way, with the reference returned as given, null
	 * included.
	 */
	@Override
	public Object readObject(Object obj, String name, Object oldValue) {
		System.out.println("----------------oldValue-----------" + oldValue);
		return oldValue;
	}

	public void dirty() {
		
	}

	/**
	 * Reports true on every call, because dirty and clearDirty record nothing.
	 */
	public boolean isDirty() {
		return true;
	 }

	public void clearDirty() {
		
	}

}
