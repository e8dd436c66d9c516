/*
 * Pairs a SpeechIntent with a fulfillment list kept as JSON array text, assembled through a nested
 * Builder in the same way as SpeechIntent. The no-argument Builder fills both fields with empty
 * values. The copy Builder reuses an existing result's fields, so one part can be swapped while
 * the other is kept. toString() prints the action, the parameter text and the list text on one
 * line.
 */
package com.calrorex.speech;

import com.calrorex.json.JsonArrayString;

import org.json.JSONArray;

/**
 * A speech platform's understanding result: its intent and its fulfillment list.
 */
public class UnderstandingResult {
    private SpeechIntent mIntent;
    private JsonArrayString mFulfillmentList;

    public UnderstandingResult(Builder builder) {
        mIntent = builder.mIntent;
        mFulfillmentList = builder.mFulfillmentList;
    }

    public SpeechIntent getIntent() {
        return mIntent;
    }

    public JsonArrayString getFulfillmentList() {
        return mFulfillmentList;
    }

    @Override
    public String toString() {
        // Calls into mIntent, so a result built after setIntent(null) throws NullPointerException
        // here; the default Builder never leaves it null.
        return "UnderstandingResult{" +
                "action='" + mIntent.getAction() + '\'' +
                ", parameters=" + mIntent.getParameters() +
                ", fulfillmentList=" + mFulfillmentList +
                '}';
    }

    public static class Builder {
        private SpeechIntent mIntent;
        private JsonArrayString mFulfillmentList;

        /**
         * Starts with an empty intent and an empty fulfillment list.
         */
        public Builder() {
            mIntent = new SpeechIntent.Builder().build();
            mFulfillmentList = JsonArrayString.from(new JSONArray());
        }

        /**
         * Takes the references as they are; setters called afterwards replace them without
         * touching the original result.
         */
        public Builder(UnderstandingResult result) {
            mIntent = result.mIntent;
            mFulfillmentList = result.mFulfillmentList;
        }

        public Builder setIntent(SpeechIntent intent) {
            mIntent = intent;
            return this;
        }

        public Builder setFulfillmentList(JsonArrayString fulfillmentList) {
            mFulfillmentList = fulfillmentList;
            return this;
        }

        public UnderstandingResult build() {
            return new UnderstandingResult(this);
        }
    }
}
