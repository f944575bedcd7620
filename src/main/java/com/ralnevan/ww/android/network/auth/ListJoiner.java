/*
 * Joins strings with commas and no spaces, so ["a","b","c"] gives "a,b,c" and an empty list gives
 * an empty string.
 */
package com.ralnevan.ww.android.network.auth;

import java.util.List;

public final class ListJoiner {
    public static String join(List<String> stringList) {
        boolean separatorNeeded = false;
        String outString = "";

        for (String s : stringList) {
            if (separatorNeeded) {
                outString += ",";
            }
            outString += s;
            separatorNeeded = true;
        }
        return outString;
    }
}
