package org.tallemex.jnigen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the native API provided for this struct/enum
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface API {

    // Empty by default, so the annotation can be used without an argument.
    public String value() default "";

}
