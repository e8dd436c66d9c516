/*
 * Value object for an intent's action string and its parameters, kept as JSON object text; the
 * constructor takes a Builder, so every intent comes from one. A Builder either starts empty or
 * copies an existing intent, its setters chain, and build() passes its current fields to the
 * constructor. Parameters are shared by reference rather than deep-copied, which is harmless
 * because a JsonObjectString's text never changes.
 */
package com.calrorex.speech;

import com.calrorex.json.JsonObjectString;

import org.json.JSONObject;

/**
 * The intent of an understanding result: its action and its parameters.
 */
public class SpeechIntent {
    private String mAction;
    private JsonObjectString mParameters;

    public SpeechIntent(Builder builder) {
        mAction = builder.mAction;
        mParameters = builder.mParameters;
    }

    public String getAction() {
        return mAction;
    }

    public JsonObjectString getParameters() {
        return mParameters;
    }

    public static class Builder {
        private String mAction;
        private JsonObjectString mParameters;

        /**
         * Starts with no action and an empty parameter object.
         */
        public Builder() {
            mParameters = JsonObjectString.from(new JSONObject());
        }

        /**
         * Copies the field references, so an existing intent can be rebuilt with only one field
         * changed.
         */
        public Builder(SpeechIntent intent) {
            mAction = intent.mAction;
            mParameters = intent.mParameters;
        }

        public Builder setAction(String action) {
            mAction = action;
            return this;
        }

        public Builder setParameters(JsonObjectString parameters) {
            mParameters = parameters;
            return this;
        }

        public SpeechIntent build() {
            return new SpeechIntent(this);
        }
    }
}
