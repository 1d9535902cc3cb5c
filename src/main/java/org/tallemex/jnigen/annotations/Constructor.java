package org.tallemex.jnigen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Constructor for a java class. Basically a no operation new, used to decouple constructor and init handling
 * of the elements, which is important for elements which have fields, but where the data cannot be provided yet (as the
 * data is initialised later)
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Constructor {

}
