package com.rentenor.spreadsheets;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A JSONArray whose put stores a list or an array (such as a row of cells) as a JSON array.
 */
public class CustomJSONArray extends JSONArray {
    @Override
    public JSONArray put(Object value) {
        // JSONObject.wrap turns a Collection or an Object[] into a JSONArray; other values,
        // including JSONArray and Map, are stored unchanged.
        return super.put(value instanceof Collection || value instanceof Object[] ? JSONObject.wrap(value) : value);
    }
}
