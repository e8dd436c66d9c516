/*
 * Runs MapParser once at construction and exposes its platform table as a read-only outer map,
 * while the per-platform maps inside stay the parser's own.
 */
package com.calrorex.convert.understand.xml;

import android.content.Context;

import java.util.Collections;
import java.util.Map;

public class MapManager {

    private Map<String, Map<String, Intent>> mMapper;

    public MapManager(Context context) {
        MapParser parser = new MapParser(context);
        parser.parse();
        mMapper = parser.getMapper();
    }

    public Map<String, Map<String, Intent>> getMapper() {
        return Collections.unmodifiableMap(mMapper);
    }
}
