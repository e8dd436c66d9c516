/*
 * Holds a JSON object as fixed text: from() serializes a JSONObject once, and getJsonObject()
 * builds a new JSONObject from that text on every call, so a holder never shares a mutable object
 * with its callers.
 */
package com.calrorex.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object carried as its text.
 */
public class JsonObjectString {

    private final String mJson;

    /**
     * Private, so the text can only come from JSONObject.toString(), which is what the catch in
     * getJsonObject relies on.
     */
    private JsonObjectString(String json) {
        mJson = json;
    }

    public static JsonObjectString from(JSONObject jsonObject) {
        return new JsonObjectString(jsonObject.toString());
    }

    /**
     * Parses the text anew on each call, so the caller may change the object it gets.
     */
    public JSONObject getJsonObject() {
        try {
            return new JSONObject(mJson);
        } catch (JSONException e) {
            // The text always comes from a JSONObject, so it parses.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return mJson;
    }
}
