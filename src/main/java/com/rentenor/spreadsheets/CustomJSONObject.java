package com.rentenor.spreadsheets;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSONObject whose put stores a list or an array as a JSON array, so the cached sheet parses
 * back; org.json would write it as a quoted string.
 */
public class CustomJSONObject extends JSONObject {
    /**
     * Lists and arrays are wrapped with wrap; other values go to JSONObject.put unchanged.
     */
    @Override
    public JSONObject put(String name, Object value) throws JSONException {
        return super.put(name, value instanceof Collection || value instanceof Object[] ? wrap(value) : value);
    }
}
