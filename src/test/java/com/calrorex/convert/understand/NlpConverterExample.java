/*
 * Builds one UnderstandingResult per sample row and prints it before and after
 * NlpConverter.convert, for a person to read rather than for assertions. Each row holds a platform
 * name, an action, parameter object text and fulfillment array text. The texts are parsed into
 * JSONObject and JSONArray and then serialized back through the JSON holders, so a malformed row
 * fails at parse time.
 */
package com.calrorex.convert.understand;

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
 * The app's part: converts one result of each source in the shipped mapper.xml, and one of a
 * platform that it doesn't declare. Run with: mvn -q test -Dtest=NlpConverterExample
 */
@RunWith(RobolectricTestRunner.class)
public class NlpConverterExample {

    @Test
    public void run() throws Exception {
        // get takes a Context; the tests expect it to return one shared instance.
        NlpConverter converter = NlpConverter.get(RuntimeEnvironment.getApplication().getApplicationContext());
        // All three rows ask for the same song with different action, parameter and reply names.
        // beta's rows use the names the tests treat as unified, and gamma's result is expected to
        // print exactly as it went in.
        String[][] samples = {
                {"alpha", "music.play", "{\"song\":\"Yesterday\",\"singer\":[\"The Beatles\"]}",
                        "[{\"speech\":\"Playing Yesterday\",\"code\":0}]"},
                {"beta", "play_music", "{\"songs\":\"Yesterday\",\"performer\":\"The Beatles\"}",
                        "[{\"reply\":\"Playing Yesterday\"}]"},
                {"gamma", "PlaySong", "{\"track\":\"Yesterday\"}", "[{\"tts\":\"Playing Yesterday\"}]"},
        };
        for (String[] sample : samples) {
            UnderstandingResult origin = new UnderstandingResult.Builder()
                    .setIntent(new SpeechIntent.Builder()
                            .setAction(sample[1])
                            .setParameters(JsonObjectString.from(new JSONObject(sample[2])))
                            .build())
                    .setFulfillmentList(JsonArrayString.from(new JSONArray(sample[3])))
                    .build();
            System.out.println(sample[0] + " origin: " + origin);
            // The platform name goes in as the first argument, and it selects which mapping
            // applies.
            System.out.println(sample[0] + " result: " + converter.convert(sample[0], origin));
        }
    }
}
