/*
 * Value defaults to "."; lacking @Retention, reflection cannot read it.
 */
package com.galbeno.morphia.annotations;

public @interface Embedded {
    String value() default ".";

}
