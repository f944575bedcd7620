package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paging request sent as JSON with the keys start and count.
 */
@PublicAPI
public final class PagingOption {
  public int start;
  public int count;

  /**
   * Constructor
   */
  public PagingOption() {
    // Defaults to the first page of 50 items, with start counted from 1.
    start = 1;
    count = 50;
  }

  /**
   * Constructor
   * 
   * @param start start index
   * @param count number of items
   */
  public PagingOption(int start, int count) {
    this.start = start;
    this.count = count;
  }

  /**
   * @return the json representation of this object
   */
  public final JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("start", start);
      json.put("count", count);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
}
