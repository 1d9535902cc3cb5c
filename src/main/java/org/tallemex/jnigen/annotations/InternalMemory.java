package org.tallemex.jnigen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Makes variable a numeric representation for a native pointer internal to the native code. If used for primitive data types,
 * which represent complex objects or states, it is important that access to the native object is controlled by synchronization.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface InternalMemory {

}
