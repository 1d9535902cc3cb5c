package org.tallemex.jnigen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation which marks a struct for replacement through a java class. The Java class will contain the same fields as the
 * struct and also the same functionality as provided by the functions of the C API. The same way this annotation is used
 * to mark a native enum, for which you can use fields in a java class.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Struct {

    /**
     * The prefix of the methods provided for this struct/enum
     */
    public String value() default "";

}
