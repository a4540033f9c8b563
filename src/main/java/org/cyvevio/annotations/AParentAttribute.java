package org.cyvevio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Берёт дополнительные геттеры из класса parentClass или из предка на parentLevel уровней выше.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AParentAttribute {

    String parentClass() default "";

    int parentLevel() default 0;

    String[] methods() default {};

    boolean include() default true;
}
