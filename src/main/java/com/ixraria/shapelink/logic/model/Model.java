/*
 * Reads values leniently: numeric getters take numbers or numeric text, and missing keys give null
 * or the caller's default. Mutators return the model so calls chain, as in Model.of("id",
 * 1).putIfEmpty("type", "x"). clone deep-copies nested models and lists, so an edited copy leaves
 * the original untouched.
 */
package com.ixraria.shapelink.logic.model;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A record of the API's data: JSON objects become Models, their arrays lists.
 * The getters convert between the types the server and the screens use.
 */
public class Model extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * Keyed by "key=value" text; transient, so it is null after deserialization and rebuilt on
     * first use.
     */
    private transient Map<String, DateTime> dateCache;

    /**
     * Reads the arguments as key, value pairs; keys go through String.valueOf, and an odd last
     * argument is dropped, so of("a", 1, "b") gives {a=1}.
     */
    public static Model of(Object... keyValuePairs) {
        Model model = new Model();
        for (int i = 0; i + 1 < keyValuePairs.length; i += 2) {
            model.put(String.valueOf(keyValuePairs[i]), keyValuePairs[i + 1]);
        }
        return model;
    }

    @Override
    public Model put(String key, Object value) {
        super.put(key, value);
        return this;
    }

    /**
     * Writes only when the key is absent, null or the empty string; a present 0 or false is kept.
     */
    public Model putIfEmpty(String key, Object value) {
        Object old = get(key);
        if (old == null || "".equals(old)) {
            put(key, value);
        }
        return this;
    }

    /**
     * Moves the entry even when its value is null, overwriting toKey; nothing happens if fromKey
     * is absent.
     */
    public Model move(String fromKey, String toKey) {
        if (containsKey(fromKey)) {
            put(toKey, remove(fromKey));
        }
        return this;
    }

    public Model putDateAsString(String key, DateTime date) {
        return put(key, date == null ? null : date.toString("yyyy-MM-dd"));
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : String.valueOf(value);
    }

    public String getString(String key, String defaultValue) {
        String value = getString(key);
        return value == null ? defaultValue : value;
    }

    public String getStringNotEmpty(String key, String defaultValue) {
        String value = getString(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /**
     * Numbers are truncated, so 3.9 gives 3; text goes through parse, so " 42 " gives 42 and "abc"
     * gives null.
     */
    public Integer getInt(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        Double parsed = parse(value);
        return parsed == null ? null : parsed.intValue();
    }

    public int getInt(String key, int defaultValue) {
        Integer value = getInt(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Text is parsed as a double, so digits beyond 2^53 lose precision; a stored Number keeps
     * them.
     */
    public Long getLong(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        Double parsed = parse(value);
        return parsed == null ? null : parsed.longValue();
    }

    public long getLong(String key, long defaultValue) {
        Long value = getLong(key);
        return value == null ? defaultValue : value;
    }

    public Float getFloat(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return ((Number) value).floatValue();
        }
        Double parsed = parse(value);
        return parsed == null ? null : parsed.floatValue();
    }

    public float getFloat(String key, float defaultValue) {
        Float value = getFloat(key);
        return value == null ? defaultValue : value;
    }

    /**
     * Nonzero numbers are true; text is true only for "true" in any case or "1", so "yes" and "0"
     * give false.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value == null || "".equals(value)) {
            return defaultValue;
        }
        String text = value.toString();
        return text.equalsIgnoreCase("true") || text.equals("1");
    }

    /**
     * Compares the value's text, so a stored 5 matches "5"; null candidates are skipped, so a
     * missing key never matches.
     */
    public boolean is(String key, String... values) {
        String value = getString(key);
        for (String candidate : values) {
            if (candidate != null && candidate.equals(value)) {
                return true;
            }
        }
        return false;
    }

    public Model getModel(String key) {
        return (Model) get(key);
    }

    /** The stored list itself, so that changes to it change this model; a missing list is created empty. */
    @SuppressWarnings("unchecked")
    public List<Model> getModelList(String key) {
        Object value = get(key);
        if (value == null) {
            value = new ArrayList<Model>();
            put(key, value);
        }
        return (List<Model>) value;
    }

    /**
     * Returns a new list, so unlike getModelList changes do not write back.
     */
    public List<String> getStringList(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object item : (List<?>) value) {
            list.add(item == null ? null : String.valueOf(item));
        }
        return list;
    }

    /** Dates come as yyyy-MM-dd, yyyy-MM-dd HH:mm:ss or ISO 8601. */
    public DateTime getDate(String key) {
        String value = getString(key);
        if (value == null || value.isEmpty()) {
            return null;
        }
        if (value.contains("T")) {
            return DateTime.parse(value);
        }
        // Text with "T" is read as ISO 8601; otherwise a length above 10 picks the time pattern,
        // and text fitting neither throws IllegalArgumentException.
        return DateTimeFormat.forPattern(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parseDateTime(value);
    }

    /** getDate, parsed once per key and value. */
    public DateTime getDateWithCache(String key) {
        if (dateCache == null) {
            dateCache = new HashMap<>();
        }
        // With the value in the key, a later put misses the old entry instead of returning a stale
        // date.
        String cacheKey = key + "=" + getString(key);
        if (!dateCache.containsKey(cacheKey)) {
            dateCache.put(cacheKey, getDate(key));
        }
        return dateCache.get(cacheKey);
    }

    /** A copy whose nested models and lists are copies too. */
    @Override
    public Model clone() {
        // super.clone copies entries shallowly; each value is then replaced in place, which
        // setValue allows during iteration.
        Model copy = (Model) super.clone();
        for (Map.Entry<String, Object> entry : copy.entrySet()) {
            entry.setValue(copyOf(entry.getValue()));
        }
        return copy;
    }

    /**
     * Lists come back as ArrayLists of copied items; strings, numbers and arrays such as a
     * double[] are shared.
     */
    private static Object copyOf(Object value) {
        if (value instanceof Model) {
            return ((Model) value).clone();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(copyOf(item));
            }
            return list;
        }
        return value;
    }

    private static Double parse(Object value) {
        if (value == null) {
            return null;
        }
        try {
            return Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
