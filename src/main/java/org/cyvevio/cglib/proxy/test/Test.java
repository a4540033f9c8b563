package org.cyvevio.cglib.proxy.test;

import java.util.Date;

public class Test {
	public static void main(String[] args) {
		// Wrapper.wrap returns a cglib subclass instance; the TestClass passed in is used only for
		// its class.
		TestClass instanse = Wrapper.wrap(new TestClass());
		instanse.ddd = "tetetretr";
		instanse.setCreated(new Date());
		instanse.setUpdated(new Date());
		instanse.setId("dsfwerwersdf");
		instanse.hashCode();
		instanse.equals(123);
		System.out.println("-------------end--------------" + instanse.ddd);
	}

}
