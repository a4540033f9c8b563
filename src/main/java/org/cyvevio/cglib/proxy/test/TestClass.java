/*
 * Data subclass with one public field, the class Test proxies.
 */
package org.cyvevio.cglib.proxy.test;

import org.cyvevio.impl.Data;

public class TestClass extends Data {
	private static final long serialVersionUID = -8538380837686534037L;
	public String             ddd;

}
