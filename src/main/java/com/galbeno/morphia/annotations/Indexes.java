package com.galbeno.morphia.annotations;

public @interface Indexes {
    Index[] value();
}
