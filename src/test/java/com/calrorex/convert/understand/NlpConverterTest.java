/*
 * Tests NlpConverter's mapping end to end. The helper convert() builds a result from action,
 * parameter and fulfillment text and passes it, with a platform name, to the shared converter;
 * each test then reads back the action, parameters or fulfillment list. Together the tests pin
 * down the behaviour for alpha as a mapped source, beta as the source already using the unified
 * names, and undeclared or null platforms, which get the same object back.
 */
package com.calrorex.convert.understand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import com.calrorex.json.JsonArrayString;
import com.calrorex.json.JsonObjectString;
import com.calrorex.speech.SpeechIntent;
import com.calrorex.speech.UnderstandingResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Converts results through NlpConverter.get(context) on the shipped mapper.xml, as an app does.
 */
@RunWith(RobolectricTestRunner.class)
public class NlpConverterTest {

    /**
     * Fetches the converter through get(context) on every call, which the first test expects to
     * return one instance.
     */
    private static UnderstandingResult convert(String platform, String action, String parameters,
                                               String fulfillmentList) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UnderstandingResult origin = new UnderstandingResult.Builder()
                .setIntent(new SpeechIntent.Builder()
                        .setAction(action)
                        .setParameters(JsonObjectString.from(new JSONObject(parameters)))
                        .build())
                .setFulfillmentList(JsonArrayString.from(new JSONArray(fulfillmentList)))
                .build();
        return NlpConverter.get(context).convert(platform, origin);
    }

    /**
     * Wrapping both texts under the key v lets objects, arrays and scalars all parse as a
     * JSONObject, and serializing both with the same library removes spacing differences. actual
     * enters through its toString(), which for the JSON holders is their raw text.
     */
    private static void assertJsonEquals(String expected, Object actual) throws Exception {
        assertEquals(new JSONObject("{\"v\":" + expected + "}").toString(),
                new JSONObject("{\"v\":" + actual + "}").toString());
    }

    @Test
    public void loadsTheMappingFromTheAssetOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        assertSame(NlpConverter.get(context), NlpConverter.get(context));
        // Example: alpha's music.play comes back as play_music.
        assertEquals("play_music", convert("alpha", "music.play", "{}", "[]").getIntent().getAction());
    }

    @Test
    public void convertsTheIntentAction() throws Exception {
        // An empty beta action comes back as default. An alpha action with no mapping keeps both
        // its action and its parameters.
        assertEquals("default", convert("beta", "", "{}", "[]").getIntent().getAction());
        UnderstandingResult unmapped = convert("alpha", "weather.query", "{\"singer\":[\"x\"]}", "[]");
        assertEquals("weather.query", unmapped.getIntent().getAction());
        assertJsonEquals("{\"singer\":[\"x\"]}", unmapped.getIntent().getParameters());
    }

    @Test
    public void convertsTheParameters() throws Exception {
        // Example: song "a" becomes songs ["a"], wrapped in an array. singer ["x","y"] becomes
        // artist "x", keeping only the first element. volume has no mapping and passes through as
        // 3.
        UnderstandingResult result = convert("alpha", "music.play",
                "{\"song\":\"a\",\"singer\":[\"x\",\"y\"],\"volume\":3}", "[]");
        assertJsonEquals("{\"songs\":[\"a\"],\"artist\":\"x\",\"volume\":3}",
                result.getIntent().getParameters());
    }

    @Test
    public void keepsValuesThatAlreadyHaveTheirShape() throws Exception {
        // Values already in their target shape are kept: the array under song stays [a,b] under
        // songs, and the string x under singer stays x under artist.
        UnderstandingResult result = convert("alpha", "music.play",
                "{\"song\":[\"a\",\"b\"],\"singer\":\"x\"}", "[]");
        assertJsonEquals("{\"songs\":[\"a\",\"b\"],\"artist\":\"x\"}", result.getIntent().getParameters());
        // An empty array gives no first element, and the key is dropped.
        assertJsonEquals("{}", convert("alpha", "music.play", "{\"singer\":[]}", "[]")
                .getIntent().getParameters());
    }

    @Test
    public void renamesTheFulfillmentFieldsOfASourceWithItsOwnIntentName() throws Exception {
        // Example: speech is renamed to reply, while code has no mapping and keeps its name and
        // value.
        UnderstandingResult result = convert("alpha", "music.play", "{}",
                "[{\"speech\":\"Playing\",\"code\":0}]");
        assertJsonEquals("[{\"reply\":\"Playing\",\"code\":0}]", result.getFulfillmentList());
    }

    @Test
    public void unlistedSourceKeepsTheUnifiedNames() throws Exception {
        UnderstandingResult result = convert("beta", "play_music",
                "{\"songs\":\"a\",\"performer\":\"x\"}", "[{\"reply\":\"hi\",\"play_music\":\"z\"}]");
        assertEquals("play_music", result.getIntent().getAction());
        // The unified parameter name maps to itself, but its type still applies.
        assertJsonEquals("{\"songs\":[\"a\"],\"artist\":\"x\"}", result.getIntent().getParameters());
        // For beta, neither reply nor a field named after the action is renamed.
        assertJsonEquals("[{\"reply\":\"hi\",\"play_music\":\"z\"}]", result.getFulfillmentList());
    }

    @Test
    public void returnsTheResultOfAnUndeclaredPlatformUnchanged() throws Exception {
        // The default Builder gives an empty intent and an empty list. assertSame requires the
        // very same object back, not an equal copy, both for gamma and for a null platform.
        UnderstandingResult origin = new UnderstandingResult.Builder().build();
        Context context = RuntimeEnvironment.getApplication();
        assertSame(origin, NlpConverter.get(context).convert("gamma", origin));
        assertSame(origin, NlpConverter.get(context).convert(null, origin));
    }
}
