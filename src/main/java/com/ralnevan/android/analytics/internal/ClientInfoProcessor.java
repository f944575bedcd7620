/*
 * Normalizes a fixed set of event fields in place, and SessionId uses the same normalize helper
 * for its prefix. Only keys already present when fill runs are rewritten, so this processor's
 * place in the list decides which fields it sees.
 */
package com.ralnevan.android.analytics.internal;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

final public class ClientInfoProcessor implements EventProcessor {

    final Set<String> sanitizedKeys;

    public ClientInfoProcessor() {
        super();
        sanitizedKeys = new HashSet<String>();
        sanitizedKeys.add("afam");
        sanitizedKeys.add("asku");
        sanitizedKeys.add("srcty");
        sanitizedKeys.add("evcl");
        sanitizedKeys.add("evid");
        sanitizedKeys.add("pltfmsku");
        sanitizedKeys.add("carr");
        sanitizedKeys.add("srv");
    }

    @Override
    public final void fill(JSONObject data) throws JSONException {
        Iterator<String> it = sanitizedKeys.iterator();
        while (it.hasNext()) {
            String k = it.next();
            if (data.has(k)) {
                data.put(k, normalize(data.getString(k)));
            }
        }
    }

    static String normalize(String value) {
        // Uppercases, then removes every run of non-word characters and underscores. For example,
        // "my-app_v2" becomes "MYAPPV2", and an all-symbol input becomes empty.
        return value.toUpperCase().replaceAll("[\\W_]+","");
    }

}
