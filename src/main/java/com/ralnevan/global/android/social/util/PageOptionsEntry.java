/*
 * Holds one page-options entry in two forms: the JSON object it came from, and a map copied from
 * that object's top-level keys. The no-argument constructor leaves the JSON null and the map
 * empty.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class PageOptionsEntry {
	private HashMap<String, Object> values;
	private JSONObject value;

	public PageOptionsEntry() {
		values = new HashMap<String, Object>();
		value = null;
	}

	/**
	 * Constructor taking a JSON object containing entries for the page options
	 * 
	 * @param options
	 * @throws JSONException
	 */
	public PageOptionsEntry(JSONObject options) throws JSONException {
		values = new HashMap<String, Object>();

		value = options;

		// A null options object gives an empty map and a null JSON value instead of throwing.
		if (options != null) {
			Iterator<String> it = options.keys();
			while (it.hasNext()) {
				String key = it.next();
				Object entry = options.get(key);
				getValues().put(key, entry);
			}
		}
	}

	public HashMap<String, Object> getValues() {
		return values;
	}
	
	/**
	 * Replacing the map leaves the stored JSON unchanged, so the two forms can differ afterwards.
	 */
	public void setValues(HashMap<String, Object> values) {
		this.values = values;
	}

	public JSONObject getValue() {
		return value;
	}
}
