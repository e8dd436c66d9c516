/*
 * Holds one mapping entry for a platform action: the action to report instead, a table from
 * original parameter key to Param (new key and value shape), and a table from original fulfillment
 * key to new key. Instances are made through Builder. MapParser changes an entry by copying it
 * into a new Builder, adding one key and building a replacement that it stores in place of the old
 * entry.
 */
package com.calrorex.convert.understand.xml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Intent {
    private String action; // 映射后的行为
    private Map<String, Param> intentParameterMap; // 一级对应:<原始属性,<映射后属性,映射后属性类型>
    private Map<String, String> fulfillmentMap; // 一级对应:<原始fulfillment键,映射后fulfillment键>

    /**
     * The maps are read-only views over the builder's own maps, not copies, so putting into the
     * same builder after build would show through here.
     */
    public Intent(Builder builder) {
        action = builder.action;
        intentParameterMap = Collections.unmodifiableMap(builder.intentParameterMap);
        fulfillmentMap = Collections.unmodifiableMap(builder.fulfillment);
    }

    public String getAction() {
        return action;
    }

    public Map<String, Param> getIntentParameterMap() {
        return intentParameterMap;
    }

    public Map<String, String> getFulfillmentMap() {
        return fulfillmentMap;
    }

    /**
     * Both fields default to empty. NlpConverter passes a key through unchanged when value is
     * empty, and treats type "list" as array-valued and every other type as single-valued.
     */
    public static class Param {
        private String value = "";
        private String type = "";

        public String getValue() {
            return value;
        }

        public Param setValue(String value) {
            this.value = value;
            return this;
        }

        public String getType() {
            return type;
        }

        public Param setType(String type) {
            this.type = type;
            return this;
        }

        @Override
        public String toString() {
            return "Param{" +
                    "value='" + value + '\'' +
                    ", type='" + type + '\'' +
                    '}';
        }
    }

    public static class Builder {
        private String action;
        private Map<String, Param> intentParameterMap; // 一级对应:<原始属性,<映射后属性,映射后属性类型>
        private Map<String, String> fulfillment; // 一级对应:<原始fulfillment键,映射后fulfillment键>

        public Builder() {
            intentParameterMap = new HashMap<>();
            fulfillment = new HashMap<>();
        }

        /**
         * Copies the entries into fresh maps, so adding to this builder leaves the given Intent
         * and its views unchanged.
         */
        public Builder(Intent intent) {
            this.action = intent.action;
            intentParameterMap = new HashMap<>();
            intentParameterMap.putAll(intent.getIntentParameterMap());
            fulfillment = new HashMap<>();
            fulfillment.putAll(intent.getFulfillmentMap());
        }

        public Builder setAction(String action) {
            this.action = action;
            return this;
        }

        public Builder putIntentParameter(String key, Param value) {
            intentParameterMap.put(key, value);
            return this;
        }

        public Builder putFulfillment(String key, String value) {
            fulfillment.put(key, value);
            return this;
        }

        public Intent build() {
            return new Intent(this);
        }
    }
}
