package org.tallemex.jnigen.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Destructor for a java class. Basically a no operation destruction, to handle different mechanics of destruction
 * in different languages, e.g. garbage collected vs. objective c like memory management
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface Destructor {

}
