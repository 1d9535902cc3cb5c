package org.tallemex.jnigen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Ensures the capacity for jni local references, should only be used if it can be ensured that the method in fact
 * requires more than the default capacity (16)
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface EnsureReferenceCapacity {

    /**
     * The requested capacity
     */
    public int value();

}
