package com.galbeno.morphia.annotations;

public @interface Index {
    Field[] fields() default {};
}
