/*
 * Marks a getter as a container of entities. When left unset, the policy is ALL, embedded and
 * fetchLazy are false, and mapKeyAttribute is empty.
 */
package org.cyvevio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.cyvevio.bundle.attribute.PersistencePolicy;

/**
 * Контейнер сущностей на геттере: содержимое хранится в перекрёстной таблице.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AContainerAttribute {

    String mapKeyAttribute() default "";

    PersistencePolicy policy() default PersistencePolicy.ALL;

    boolean embedded() default false;

    boolean fetchLazy() default false;
}
