package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public enum SimpleAPIStatus {
    /**
     * Result of an API call that can only succeed or fail.
     */
    success, error
}
