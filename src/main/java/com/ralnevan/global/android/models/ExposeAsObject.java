/*
 * Runtime-visible marker that JSONBuilder requires before it turns a class's annotated fields and
 * methods into a JSONObject.
 */
package com.ralnevan.global.android.models;

import com.ralnevan.annotations.proguard.PrivateAPI;

import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@PrivateAPI
public @interface ExposeAsObject {

}
