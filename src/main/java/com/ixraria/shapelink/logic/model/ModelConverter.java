/*
 * Walks a parsed org.json object key by key, recursing so nested objects become Models and arrays
 * become ArrayLists of converted items. Other values pass through as org.json produced them, and
 * JSONException propagates.
 */
package com.ixraria.shapelink.logic.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ModelConverter {

    public static Model fromJson(JSONObject json) throws JSONException {
        Model model = new Model();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            model.put(key, convert(json.get(key)));
        }
        return model;
    }

    private static Object convert(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return fromJson((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(convert(array.get(i)));
            }
            return list;
        }
        // JSONObject.NULL becomes a real null; otherwise getString would yield the text "null".
        return value == JSONObject.NULL ? null : value;
    }
}
