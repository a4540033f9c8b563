/*
 * Proxies a TestClass through Wrapper.wrap, writes a field and properties through the proxy, calls
 * hashCode and equals, then prints the field.
 */
package org.cyvevio.cglib.proxy.test;

import java.util.Date;

public class Test {
	public static void main(String[] args) {
		TestClass instance = Wrapper.wrap(new TestClass());
		instance.ddd = "tetetretr";
		instance.setCreated(new Date());
		instance.setUpdated(new Date());
		instance.setId("dsfwerwersdf");
		instance.hashCode();
		instance.equals(123);
		System.out.println("-------------end--------------" + instance.ddd);
	}

}
