package org.cyvevio.cglib.proxy;

import java.util.Objects;

/**
 * One attribute value of an intercepted object. It keeps the first value, so flush writes only
 * the attributes that changed.
 */
public class ValueHolder {

	private final Object original;
	private Object value;

	public ValueHolder(Object value) {
		this.original = value;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	/**
	 * True when the value differs (by equals) from the one the holder was built with.
	 */
	public boolean changed() {
		return !Objects.equals(original, value);
	}
}
