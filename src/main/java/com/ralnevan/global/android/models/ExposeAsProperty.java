package com.ralnevan.global.android.models;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 *
 * Annotation for marking fields and methods whose values are exported as JSON properties
 *
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
public @interface ExposeAsProperty {
    
    /**
     * Value key to use in the resulting JSON value
     * 
     * @return the key to use
     */
    String key();
}
