/*
 * Marks a class with an optional string value, empty by default; it is kept at runtime and
 * inherited by subclasses.
 */
package kd.epm.epbs.business.rules.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RuleFunction {

    String value() default "";

}
