/*
 * Rewrites a speech understanding result from one platform's action and key names into the names
 * given by the mapping file in the app's assets. get builds one shared instance whose constructor
 * loads that file through MapManager into a static table of platform, then original action, then
 * Intent. convert picks the platform's table and renames the action and parameter keys through
 * convertToSpeechIntent and mapIntentParameters. It renames fulfillment keys through
 * mapFulfillmentParameters and builds a new result from the original. An unknown platform gets the
 * input object back.
 */
package com.calrorex.convert.understand;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calrorex.convert.understand.xml.Intent;
import com.calrorex.convert.understand.xml.MapManager;
import com.calrorex.json.JsonArrayString;
import com.calrorex.json.JsonObjectString;
import com.calrorex.speech.SpeechIntent;
import com.calrorex.speech.UnderstandingResult;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NlpConverter {

    private static final String TAG = "NlpConverter";
    private static final String DEFAULT_INTENT = "default";

    private static volatile NlpConverter sInstance;
    /**
     * Shared by every instance and replaced by each constructor call with a freshly parsed table;
     * volatile so a table set on one thread is seen by readers on others.
     */
    private static volatile Map<String, Map<String, Intent>> sMapper;

    /**
     * Parses the file on the calling thread. MapParser throws IllegalArgumentException or
     * IllegalStateException for a malformed mapping, and neither MapManager nor this constructor
     * catches them.
     */
    public NlpConverter(Context context) {
        MapManager mapManager = new MapManager(context);
        sMapper = mapManager.getMapper();
    }

    /**
     * Double-checked lazy creation: the second check inside the lock stops two racing first calls
     * from both parsing the file. The context matters only on the call that creates the instance.
     */
    public static NlpConverter get(Context context) {
        if (sInstance != null) {
            Log.i(TAG, "NlpConverter sInstance != null.");
            return sInstance;
        }
        synchronized (NlpConverter.class) {
            if (sInstance != null) {
                return sInstance;
            }
            sInstance = new NlpConverter(context);
            return sInstance;
        }
    }

    public UnderstandingResult convert(String platform, UnderstandingResult origin) {
        Log.i(TAG, "Param platform:" + platform + "\t origin:" + origin.toString());
        Map<String, Intent> platformMapper = sMapper.get(platform);
        if (platformMapper == null) {
            // 找不到平台,数据不做初始化，返回原始数据
            return origin;
        }
        SpeechIntent speechIntent = convertToSpeechIntent(platformMapper, origin.getIntent());
        // The fulfillment mapping is looked up by the original action, under which MapParser files
        // it. When nothing matches, the fulfillment list passes through unchanged.
        return new UnderstandingResult.Builder(origin)
                .setIntent(speechIntent)
                .setFulfillmentList(JsonArrayString.from(mapFulfillmentParameters(origin.getFulfillmentList().getJsonArray(),
                        platformMapper.get(origin.getIntent().getAction()))))
                .build();
    }

    /**
     * With no entry for the original action, the action is kept, except that an empty or null
     * action takes the action of the "default" entry when there is one; in both no-entry cases
     * setParameters is not called. With an entry, the action becomes the entry's action and the
     * parameters go through mapIntentParameters.
     */
    private SpeechIntent convertToSpeechIntent(Map<String, Intent> platformMapper, SpeechIntent baseIntent) {
        SpeechIntent.Builder resBuilder = new SpeechIntent.Builder(baseIntent);
        Intent mapIntent = platformMapper.get(baseIntent.getAction());
        if (mapIntent == null) {
            // 找不到对应意图照搬原数据
            if (TextUtils.isEmpty(baseIntent.getAction()) && platformMapper.get(DEFAULT_INTENT) != null) {
                // 如果输入的实际意图值为空且默认值存在，设置默认的意图
                resBuilder.setAction(platformMapper.get(DEFAULT_INTENT).getAction());
            }
            return resBuilder.build();
        }
        return resBuilder
                .setAction(mapIntent.getAction())
                .setParameters(JsonObjectString.from(mapIntentParameters(baseIntent.getParameters().getJsonObject(), mapIntent)))
                .build();
    }

    /**
     * A key with no Param, or whose Param value is empty, is copied under its own name. Any other
     * key is stored under the Param value, with its value reshaped to the Param type. If two keys
     * rename to the same key, the one iterated later wins.
     */
    private static JSONObject mapIntentParameters(JSONObject parameters, Intent mapIntent) {
        JSONObject result = new JSONObject();
        Iterator<String> keys = parameters.keys();
        while (keys.hasNext()) {
            String originKey = keys.next();
            Intent.Param param = mapIntent.getIntentParameterMap().get(originKey);
            if (param == null) {
                try {
                    result.put(originKey, parameters.opt(originKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }
            String newKey = param.getValue();
            String type = param.getType();
            if (TextUtils.isEmpty(newKey)) {
                // 找不到对应参数照搬原数据
                try {
                    result.put(originKey, parameters.opt(originKey));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }
            Object value = parameters.opt(originKey);
            boolean isValueJSONArray = value instanceof JSONArray;
            boolean isTypeList = "list".equals(type);
            Object realValue;
            // Type "list" wants an array and any other type a single value. With loc mapped to
            // Param(city, list), {"loc":"x"} becomes {"city":["x"]}; with type single,
            // {"loc":["x","y"]} becomes {"city":"x"}.
            if (isTypeList && !isValueJSONArray) {
                realValue = new JSONArray().put(value);
            } else if (!isTypeList && isValueJSONArray) {
                realValue = ((JSONArray) value).opt(0);
            } else {
                realValue = value;
            }
            try {
                result.put(newKey, realValue);
            } catch (JSONException e) {
            }
        }
        return result;
    }

    /**
     * Returns the same array when it is empty or the platform has no Intent for the action.
     * Otherwise each element object is rebuilt, with keys that have a non-empty fulfillment
     * mapping renamed and other keys kept: with tp mapped to time, [{"tp":1,"x":2}] becomes
     * [{"time":1,"x":2}].
     */
    private static JSONArray mapFulfillmentParameters(JSONArray parameters, Intent intent) {
        if (parameters.length() == 0 || intent == null) {
            return parameters;
        }
        JSONArray res = new JSONArray();
        for (int i = 0; i < parameters.length(); i++) {
            JSONObject mappedJSONObj = new JSONObject();
            JSONObject parameterJSONObj = parameters.optJSONObject(i);
            Iterator<String> keys = parameterJSONObj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (TextUtils.isEmpty(intent.getFulfillmentMap().get(key))) {
                    // 没有匹配的键值
                    try {
                        mappedJSONObj.put(key, parameterJSONObj.get(key));
                    } catch (JSONException e) {
                    }
                    continue;
                }
                try {
                    mappedJSONObj.put(intent.getFulfillmentMap().get(key),
                            parameterJSONObj.opt(key));
                } catch (JSONException e) {
                }
            }
            res.put(mappedJSONObj);
        }
        return res;
    }
}
