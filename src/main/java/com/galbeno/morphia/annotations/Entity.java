package com.galbeno.morphia.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface Entity {
    String value();

    boolean noClassnameStored();

}
