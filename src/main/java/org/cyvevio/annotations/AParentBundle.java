/*
 * Lets one class carry several AParentAttribute entries in its parents array, readable at runtime.
 */
package org.cyvevio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Несколько AParentAttribute на одном классе.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AParentBundle {

    AParentAttribute[] parents();
}
