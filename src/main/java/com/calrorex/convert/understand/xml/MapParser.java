package com.calrorex.convert.understand.xml;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MapParser {

    private static final String TAG = "UnderstandMapParser";

    private static final String MAPPER_FILE = "mapper.xml";

    private static final String TAG_SOURCE = "source";
    private static final String TAG_UNDERSTAND_RESULT = "understand-result";
    private static final String TAG_NAME = "name";
    private static final String TAG_ACTION = "action";
    private static final String TAG_PARAMETERS = "parameter";
    private static final String TAG_FIELD_NAME = "field-name";

    private Context mContext;
    private XmlPullParser mParser;
    private InputStream mInput;
    /**
     * Platform names in document order, from the <source> elements.
     */
    private List<String> mSources;
    /**
     * Platform, then original action, then Intent; the inner maps are HashMaps created per source
     * and filled in place.
     */
    private Map<String, Map<String, Intent>> mMapper;
    private Map<String, List<String>> mIntentKey;


    /**
     * Opens the asset and binds it to a new pull parser. Failures are only logged, and only parse
     * closes the stream, so parse must follow.
     */
    public MapParser(Context context) {
        mContext = context;
        mSources = new LinkedList<>();
        mMapper = new HashMap<>();
        mIntentKey = new HashMap<>();
        try {
            // 初始化 PULL 解析器
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance(); // 初始化 XmlPullParser 工厂类
            mParser = factory.newPullParser(); // 获取 XmlPullParser 对象
            mInput = mContext.getAssets().open(MAPPER_FILE);
            mParser.setInput(mInput, "utf-8");
        } catch (XmlPullParserException e) {
            Log.e(TAG, "XmlPullParser instance fail, msg:" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Open assets file fail, file:" + MAPPER_FILE);
        }

    }

    /**
     * Walks the document once. An XML or I/O error is logged and stops the walk, leaving mMapper
     * with whatever was filled before it. The IllegalArgumentException and IllegalStateException
     * from the checks are not caught and reach the caller. The finally block closes the asset
     * stream in every case.
     */
    public void parse() {
        try {
            int eventType = mParser.getEventType();
            Log.e(TAG, "Parser eventType:" + eventType);
            while (eventType != XmlPullParser.END_DOCUMENT) {
                /*
                 * 将返回 START_TAG、TEXT、END_TAG、END_DOCUMENT 这几种类型。
                 * 在 START_TAG 和 END_TAG 之间，也就是标签内部的任何事物都会作为 Text 类型返回。
                 * 所以，标签与标签之间的空格也会被 parser 返回为 Text 类型。
                 * 需要调用 nextText() 或 nextTag()。
                 */
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        String tagName = mParser.getName();
                        if (TAG_SOURCE.equals(tagName)) {
                            // parseSource consumes up to </source>, so next() moves past the
                            // element.
                            parseSource(mParser, tagName);
                            eventType = mParser.next();
                        } else if (TAG_UNDERSTAND_RESULT.equals(tagName)) {
                            String intentName = mParser.getAttributeValue(null, "intent-name");
                            checkStringNotEmpty(intentName,
                                    "understand-result attribute \"intent-name\" refuse null or missed");
                            // Expects exactly two child elements. parseIntent reads the first up
                            // to its end tag, and parseFulfillment reads the next. nextTag()
                            // throws if non-whitespace text sits between them.
                            mParser.nextTag();
                            parseIntent(mParser, mParser.getName(), intentName);
                            // After parseFulfillment, eventType still holds START_TAG, although
                            // the parser then sits on the second child's end tag. The next pass
                            // reads that end tag's name, matches neither branch and advances with
                            // next().
                            eventType = mParser.nextTag();
                            parseFulfillment(mParser, mParser.getName());
                        } else {
                            eventType = mParser.next();
                        }
                        break;
                    default:
                        eventType = mParser.next();
                        break;
                }
            }
            Log.i(TAG, "Parse xml success.");
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Parse xml fail, msg:" + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Parse xml fail, msg:" + e.getMessage());
        } finally {
            try {
                if (mInput != null) {
                    mInput.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "Close assets file fail, file:" + MAPPER_FILE);
            }
        }
    }

    public List<String> getSources() {
        return mSources;
    }

    public Map<String, Map<String, Intent>> getMapper() {
        return mMapper;
    }

    /**
     * TextUtils.isEmpty treats only null and zero length as empty, so whitespace-only text passes.
     */
    private <T extends CharSequence> T checkStringNotEmpty(T string, Object errorMessage) {
        if (TextUtils.isEmpty(string)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return string;
    }

    /**
     * Every event before </source> is taken as a platform name. For <source>p1</source>, the
     * single TEXT event adds "p1" and gives it an empty action map; an empty element adds nothing.
     */
    private void parseSource(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException {
        while (XmlPullParser.END_TAG != parser.next() || !endTag.equals(parser.getName())) {
            String text = parser.getText();
            checkStringNotEmpty(text, "<source>must not be empty here</source>");
            Log.i(TAG, "Add source:" + text);
            mSources.add(text);
            mMapper.put(text, new HashMap<>());
        }
    }

    private void parseIntent(XmlPullParser parser, String endTag, String intentName) throws IOException, XmlPullParserException {
        while (true) {
            int eventType = parser.next();
            if (XmlPullParser.END_TAG == eventType && endTag.equals(parser.getName())) {
                return;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if (TAG_NAME.equals(tagName)) {
                        // Each branch starts from all platforms; the child parser removes every
                        // platform it finds a child for, and the platforms that remain get the
                        // default.
                        List<String> allSource = new LinkedList<>(mSources);
                        parseIntentName(parser, tagName, intentName, allSource);
                        fillDefaultIntentName(allSource, intentName);
                    } else if (TAG_ACTION.equals(tagName)) {
                        String defaultAction = parser.getAttributeValue(null, "value");
                        checkStringNotEmpty(defaultAction,
                                "Action attribute \"value\" refuse null or missed");
                        List<String> allSource = new LinkedList<>(mSources);
                        parseIntentAction(parser, tagName, allSource);
                    } else if (TAG_PARAMETERS.equals(tagName)) {
                        String nameValue = parser.getAttributeValue(null, "value");
                        checkStringNotEmpty(nameValue,
                                "Parameters attribute \"value\" refuse null or missed");
                        String typeValue = parser.getAttributeValue(null, "type");
                        if (TextUtils.isEmpty(typeValue)) {
                            // A missing or empty type means "single"; parseIntentParameters
                            // repeats the same reading for its own Params.
                            typeValue = "single";
                        }
                        List<String> allSource = new LinkedList<>(mSources);
                        parseIntentParameters(parser, parser.getName(), allSource);
                        Intent.Param param = new Intent.Param();
                        param.setType(typeValue);
                        param.setValue(nameValue);
                        fillDefaultParameter(allSource, param);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Platforms with no child under <name> map the intent name to itself. mapper[source][value]
     * becomes a fresh Intent with that action, replacing any entry already under that key, and
     * value is recorded as the source's action.
     */
    private void fillDefaultIntentName(List<String> defaultsSource, String value) {
        for (String source : defaultsSource) {
            mMapper.get(source).put(value, new Intent.Builder().setAction(value).build());
            putIntentKeyMapList(mIntentKey, source, value);
        }
    }

    private void fillDefaultParameter(List<String> defaultsSource, Intent.Param param) {
        for (String source : defaultsSource) {
            Map<String, Intent> intentMap = mMapper.get(source);
            List<String> keys = mIntentKey.get(source);
            for (String key : keys) {
                Log.i(TAG, "FillDefaultParameter: key:" + key +
                        ",source:" + source +
                        ",param:" + param.toString());
                intentMap.put(key, getIntentBuilder(intentMap, key).putIntentParameter(param.getValue(),
                        param).build());
            }
        }
    }

    /**
     * Returns a builder copying the stored entry when one exists, or an empty one otherwise, so
     * each caller adds to what earlier elements built instead of discarding it.
     */
    private Intent.Builder getIntentBuilder(Map<String, Intent> intentMap, String key) {
        Intent.Builder builder;
        if (intentMap.containsKey(key) && intentMap.get(key) != null) {
            builder = new Intent.Builder(intentMap.get(key));
        } else {
            builder = new Intent.Builder();
        }
        return builder;
    }

    private void parseIntentName(XmlPullParser parser, String endTag, String intentName,
                                 List<String> allSource) throws IOException, XmlPullParserException {
        mIntentKey.clear();
        while (true) {
            int eventType = parser.next();
            if (XmlPullParser.END_TAG == eventType && endTag.equals(parser.getName())) {
                return;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    checkSourceName(tagName);
                    allSource.remove(tagName);
                    String text = parser.nextText();
                    // An existing entry under the same action keeps its parameter and fulfillment
                    // renames and only takes the new action.
                    mMapper.get(tagName).put(text, getIntentBuilder(mMapper.get(tagName), text).setAction(
                            intentName).build());
                    putIntentKeyMapList(mIntentKey, tagName, text);
                    break;
                default:
                    break;
            }
        }
    }

    private void putIntentKeyMapList(Map<String, List<String>> maps, String tagName, String text) {
        if (maps.containsKey(tagName) && maps.get(tagName) != null) {
            maps.get(tagName).add(text);
        } else {
            List<String> list = new ArrayList<>();
            list.add(text);
            maps.put(tagName, list);
        }
    }

    /**
     * Requires the value attribute again, and requires every child to be named after a registered
     * platform, removing each such platform from allSource.
     */
    private void parseIntentAction(XmlPullParser parser, String endTag, List<String> allSource)
            throws IOException, XmlPullParserException {
        checkStringNotEmpty(parser.getAttributeValue(null, "value"),
                "Action attribute \"value\" refuse null or missed");
        while (true) {
            int eventType = parser.next();
            if (XmlPullParser.END_TAG == eventType && endTag.equals(parser.getName())) {
                return;
            }
            switch (eventType) {
                // 判断当前事件是否是标签元素开始事件
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    checkSourceName(tagName);
                    allSource.remove(tagName);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each child <p>key</p> files key to Param(value, type) on every action recorded for platform
     * p, so a platform with several actions under <name> gets the same rename on each. mIntentKey
     * must already hold the platform; after <name>, it holds every platform, either explicitly or
     * by default.
     */
    private void parseIntentParameters(XmlPullParser parser, String endTag, List<String> allSource)
            throws IOException, XmlPullParserException {
        String nameValue = parser.getAttributeValue(null, "value");
        checkStringNotEmpty(nameValue,
                "Parameters attribute \"value\" refuse null or missed");
        String typeValue = parser.getAttributeValue(null, "type");
        if (TextUtils.isEmpty(typeValue)) {
            typeValue = "single";
        }
        while (true) {
            int eventType = parser.next();
            if (XmlPullParser.END_TAG == eventType && endTag.equals(parser.getName())) {
                return;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    checkSourceName(tagName);
                    allSource.remove(tagName);
                    String text = parser.nextText();
                    for (String key : mIntentKey.get(tagName)) {
                        mMapper.get(tagName).put(key,
                                getIntentBuilder(mMapper.get(tagName), key).putIntentParameter(
                                        text, new Intent.Param().setType(typeValue).setValue(nameValue))
                                        .build());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reads the fulfillment block up to endTag and acts only on <field-name> children. <field-name
     * value="time"><p1>tp</p1></field-name> makes p1's actions rename fulfillment key tp to time,
     * while other platforms keep time as time.
     */
    private void parseFulfillment(XmlPullParser parser, String endTag) throws IOException, XmlPullParserException {
        while (true) {
            int eventType = parser.next();
            if (XmlPullParser.END_TAG == eventType && endTag.equals(parser.getName())) {
                return;
            }
            String tagName;
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    tagName = parser.getName();
                    if (!TAG_FIELD_NAME.equals(tagName)) {
                        // Other start tags are skipped, but the walk goes on through their
                        // contents.
                        continue;
                    }
                    List<String> allSource = new LinkedList<>(mSources);
                    String value = parser.getAttributeValue(null, "value");
                    checkStringNotEmpty(value,
                            "Parameters attribute \"value\" refuse null or missed");
                    parseFieldName(parser, tagName, allSource);
                    fillDefaultFulfillment(allSource, value);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Sources without their own child are taken to use value already: on each intent key of the
     * source, value maps to itself.
     */
    private void fillDefaultFulfillment(List<String> defaultsSource, String value) {
        for (String source : defaultsSource) {
            Map<String, Intent> intentMap = mMapper.get(source);
            List<String> keys = mIntentKey.get(source);
            for (String key : keys) {
                intentMap.put(key, getIntentBuilder(intentMap, key).putFulfillment(value, value).build());
            }
        }
    }

    /**
     * Works like parseIntentParameters, but for fulfillment: each child <p>key</p> files key to
     * value in the fulfillment map of every action recorded for platform p.
     */
    private void parseFieldName(XmlPullParser parser, String endTag, List<String> allSource)
            throws IOException, XmlPullParserException {
        String value = parser.getAttributeValue(null, "value");
        checkStringNotEmpty(value, "Parameters attribute \"value\" refuse null or missed");
        while (true) {
            int eventType = parser.next();
            if (XmlPullParser.END_TAG == eventType && endTag.equals(parser.getName())) {
                return;
            }
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    checkSourceName(tagName);
                    allSource.remove(tagName);
                    String text = parser.nextText();
                    for (String key : mIntentKey.get(tagName)) {
                        mMapper.get(tagName).put(key,
                                getIntentBuilder(mMapper.get(tagName), key).putFulfillment(text, value).build());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * An empty platform list raises IllegalArgumentException, and a name not in the list raises
     * IllegalStateException; parse catches neither.
     */
    private void checkSourceName(String name) {
        if (null == mSources || mSources.size() == 0) {
            throw new IllegalArgumentException(
                    " make sure\n" +
                            "    <source-list>\n" +
                            "        <source>aaa</source>\n" +
                            "        <source>bbb</source>\n" +
                            "        <source>ccc</source>\n" +
                            "    </source-list> contain at least one <source> tag");
        }
        if (!mSources.contains(name)) {
            throw new IllegalStateException(
                    " make sure tag name (" + name + ") is in the\n" +
                            "    <source-list>\n" +
                            "        <source>aaa</source>\n" +
                            "        <source>bbb</source>\n" +
                            "        <source>ccc</source>\n" +
                            "    </source-list>");
        }
    }
}
