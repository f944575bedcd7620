/*
 * Names three regions and maps strings to them, falling back to JP.
 */
package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

@PublicAPI
public enum Region {
    US, JP, CN;
    
    /**
     * Matching is exact and case-sensitive, so "us" or any unknown text yields JP; a null argument
     * throws.
     */
    public static Region fromString(String region) {
        for (Region r : Region.values()) {
            if (region.equals(r.toString())) return r;
        }
        return Region.JP;
    }
    
    public final String toString() {
        switch (this) {
        case US:
            return "US";
        case JP:
            return "JP";
        case CN:
            return "CN";
        default:
            return "JP";
        }
    }
}
