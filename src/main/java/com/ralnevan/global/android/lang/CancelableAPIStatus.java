/*
 * Lists the three outcomes a cancelable API call can report.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public enum CancelableAPIStatus {
    success, error, cancel 
}
