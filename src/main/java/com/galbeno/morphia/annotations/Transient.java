package com.galbeno.morphia.annotations;

public @interface Transient {
   boolean value() default false;

}
