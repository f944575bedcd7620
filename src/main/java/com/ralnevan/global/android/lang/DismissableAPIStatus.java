/*
 * Lists the three outcomes a dismissable API call can report.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public enum DismissableAPIStatus {
    success, error, dismiss 
}
