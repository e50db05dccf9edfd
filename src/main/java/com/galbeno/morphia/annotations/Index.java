/*
 * Runtime-visible annotation holding an array of Field annotations, empty by default.
 */
package com.galbeno.morphia.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Index {
    Field[] fields() default {};
}
