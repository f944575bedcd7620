package com.ralnevan.global.android.data.util;

import com.ralnevan.global.android.data.TunnelTransmittable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the source text for tunnel calls. Every call has the form
 * "<factory>Factory_delayed(<json>)", so "Error" yields "ErrorFactory_delayed({...})".
 */
public final class TunnelJson {
    /**
     * Wraps the passed object in a call to the factory's "Factory_delayed"
     * method for use in the tunnel.
     * @param factory The factory function to call.
     * @param object The intermediate json object.
     */
    public static String wrapDelayedFactory(String factory, JSONObject object) {
        return factory + "Factory_delayed(" + object.toString() + ")";
    }
    
    /**
     * Wraps the passed map, written as a json object, in a call to the
     * factory's "Factory_delayed" method for use in the tunnel.
     * @param factory The factory function to call.
     * @param map The String to Object map.
     */
    public static String wrapDelayedFactory(String factory, Map<String, Object> map) {
        // Builds the JSON text by hand, so nested values can be inserted as raw factory calls
        // instead of being quoted as strings.
        String returnValue = new String(factory+"Factory_delayed({");
        boolean first = true;
        for( Map.Entry<String, Object> entry : map.entrySet()) {
            Object value;
            // A comma goes before every entry except the first, so an empty map gives
            // "XFactory_delayed({})".
            if( first) {
                first = false;
            } else {
                returnValue += ",";
            }
            returnValue += JSONObject.quote(entry.getKey());
            returnValue += ":";
            
            // A transmittable value is inserted unquoted as its own factory call. The result is no
            // longer strict JSON, and the receiving side must evaluate it.
            if( (value = entry.getValue()) instanceof TunnelTransmittable) {
                returnValue += ((TunnelTransmittable)value).toJsonStringForTunnel();
            } else if (value instanceof JSONArray) {
                returnValue += value.toString();
            } else {
                // Every other value is sent as a quoted string, so numbers and booleans arrive as
                // text. A null value passes null to quote, which gives "" in the org.json
                // implementation.
                returnValue += JSONObject.quote(value == null ? null : value.toString());
            }
            
        }
        
        returnValue += "})";
        return returnValue;
    }
    
    /**
     * Zips two parallel JSON arrays into a map. Missing arrays or arrays of different lengths
     * throw. A repeated key keeps the value from its last position.
     */
    public static Map<String, String> pairArraysToMap(JSONObject object, String keyField, String valField) {

        Map<String, String> map = new HashMap<String, String>();
        JSONArray keys = object.optJSONArray(keyField);
        JSONArray vals = object.optJSONArray(valField);
        if( keys == null || vals == null || keys.length() != vals.length()) {
            throw new RuntimeException("Array Pair "+keyField+","+valField+" cannot be converted into a HashMap in json "+object);
        }
            
        try {
            
            for( int i = 0; i < keys.length(); i++) {
                map.put(keys.getString(i), vals.getString(i));
            }
            
        } catch (JSONException e){
            // A non-string element makes getString fail, and that failure is rethrown unchecked.
            throw new RuntimeException(e);
        } 
        
        return map;
        
    }

    /**
     * The inverse of pairArraysToMap. Each key and its value are appended in the same loop step,
     * so both arrays stay index-aligned.
     */
    public static void putPairArrays(
        Map<String, String> map, 
        Map<String, Object> jsonMap,
        String keyField,
        String valField){

            JSONArray keys = new JSONArray();
            JSONArray vals = new JSONArray();
            
            for( Map.Entry<String, String> entry : map.entrySet()) {
                keys.put(entry.getKey());
                vals.put(entry.getValue());
            }
            
            // Any existing entries under these field names in jsonMap are replaced.
            jsonMap.put(keyField, keys);
            jsonMap.put(valField, vals);
    }
}
