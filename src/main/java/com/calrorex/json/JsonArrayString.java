/*
 * Holds a JSON array as fixed text: from() serializes a JSONArray once, and getJsonArray() builds
 * a new JSONArray from that text on every call, so a holder never shares a mutable array with its
 * callers.
 */
package com.calrorex.json;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A JSON array carried as its text.
 */
public class JsonArrayString {

    private final String mJson;

    /**
     * Private, so the text can only come from JSONArray.toString(), which is what the catch in
     * getJsonArray relies on.
     */
    private JsonArrayString(String json) {
        mJson = json;
    }

    public static JsonArrayString from(JSONArray jsonArray) {
        return new JsonArrayString(jsonArray.toString());
    }

    /**
     * Parses the text anew on each call, so the caller may change the array it gets.
     */
    public JSONArray getJsonArray() {
        try {
            return new JSONArray(mJson);
        } catch (JSONException e) {
            // The text always comes from a JSONArray, so it parses.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return mJson;
    }
}
