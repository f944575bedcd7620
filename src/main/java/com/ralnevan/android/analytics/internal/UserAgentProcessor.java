/*
 * Rejects events that break size or shape limits by throwing, which makes LoggedInSession drop
 * them.
 */
package com.ralnevan.android.analytics.internal;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UserAgentProcessor implements EventProcessor {

    // Internal constants.
    final int maxTotalBytes = 2048;
    final int maxValueLength = 1024;

    /**
     * Walks every key. A string over 1024 characters or an array at any depth throws, and each
     * nested object is checked recursively against both limits.
     */
    public final void fill(JSONObject eventObject) throws Exception {

        Iterator<?> it = eventObject.keys();
        while (it.hasNext()) {
            String key = (String) it.next();
            Object value = eventObject.get(key);
            if (value instanceof String) {
                String sv = (String) value;
                if (sv.length() > maxValueLength) {
                    throw new Exception("Value of:" + key + " larger than "
                            + maxValueLength);
                }
            } else if (value instanceof JSONObject) {
                fill((JSONObject)value);
            } else if (value instanceof JSONArray) {
                throw new Exception("Arrays are not allowed ");
            }
        }

        String eventString = eventObject.toString();
        byte[] eventBytes = eventString.getBytes("UTF8");
        // Counts UTF-8 bytes, not characters: 700 three-byte characters make 2,100 bytes and fail,
        // though that is well under 1024 characters.
        if (eventBytes.length > maxTotalBytes) {
            // A string over 2,048 bytes is far longer than 20 characters, so this substring is
            // always in range.
            String shortDesc = eventString.substring(0, 20);
            throw new Exception("Object is ('" + shortDesc
                    + " ... ') is bigger than " + maxTotalBytes + " bytes");
        }
    }
}
