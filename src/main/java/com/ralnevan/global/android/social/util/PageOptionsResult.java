/*
 * Models one page of results: items per page, total result count, start index, the raw entry array
 * and the parsed entry list. It can be built empty, parsed from a response with the keys
 * itemsPerPage, totalResults, startIndex and entry, or wrapped around a ready list. toString
 * writes the same shape back out, building it from each parsed entry's map rather than from the
 * raw array.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class PageOptionsResult {
	private List<PageOptionsEntry> entries;
	private int count; // Items per page
	private int total; // Total Results
	private int start; // startIndex
	private JSONArray entry;

	public PageOptionsResult() {
		setCount(0);
		setTotal(0);
		setEntry(null);
		setStart(0);
		setEntries(null);
	}

	/**
	 * If any of the four keys is missing or has the wrong type, a JSONException propagates and no
	 * object is returned.
	 */
	public PageOptionsResult(JSONObject response) throws JSONException {
		List<PageOptionsEntry> entries = new ArrayList<PageOptionsEntry>();

		setCount(response.getInt("itemsPerPage"));
		setTotal(response.getInt("totalResults"));
		setEntry(response.getJSONArray("entry"));

		// entry was just set from the response, so the loop walks that array; every element must
		// be an object, or getJSONObject throws.
		for (int i = 0; i < entry.length(); i++) {
			JSONObject options = entry.getJSONObject(i);
			entries.add(new PageOptionsEntry(options));
		}
		setEntries(entries);
		setStart(response.getInt("startIndex"));
	}

	/**
	 * Treats the list as the whole result, so count and total both equal its size and start is 1;
	 * three entries give count 3, total 3 and start 1. The raw array is rebuilt from each entry's
	 * getValue, which is null for entries made with the no-argument constructor.
	 */
	public PageOptionsResult( List<PageOptionsEntry> entries ) {
		setCount(entries.size());
		setTotal(entries.size());
		setStart(1);

		setEntries(entries);

		entry = new JSONArray();
		for (PageOptionsEntry entryObject : entries) {
			entry.put(entryObject.getValue());
		}
	}

	public List<PageOptionsEntry> getEntries() {
		return entries;
	}

	public void setEntries(List<PageOptionsEntry> entries) {
		this.entries = entries;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getStart() {
		return start;
	}

	public void setStart(int start) {
		this.start = start;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	@Override
	public String toString() {
		JSONObject values = new JSONObject();

		JSONArray entries = new JSONArray();

		if( getEntries() != null ) {
			// A fresh object is created after each entry is added, so keys from one entry never
			// carry into the next.
			JSONObject jsonEntry = new JSONObject();
			for (PageOptionsEntry myEntry : getEntries()) {
				HashMap<String, Object> map = myEntry.getValues();
				Set<String> keys = map.keySet();
				Iterator<String> iterator = keys.iterator();
				while( iterator.hasNext() ) {
					String key = iterator.next();
					try {
						jsonEntry.put(key, map.get(key));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
					
				entries.put(jsonEntry);
				jsonEntry = new JSONObject();
			}
		}

		try {
			// Numbers are written as strings, so a total of 25 appears as "25".
			values.put("totalResults", getTotal() + "");
			values.put("itemsPerPage", getCount() + "");
			values.put("entry", entries);
			values.put("startIndex", getStart()+"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return values.toString();
	}

	public JSONArray getEntry() {
		return entry;
	}

	public void setEntry(JSONArray entry) {
		this.entry = entry;
	}

}
