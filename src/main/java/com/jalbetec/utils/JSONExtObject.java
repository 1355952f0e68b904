package com.jalbetec.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject whose puts don't throw (a value JSON can't hold, such as NaN, is dropped), with
 * lenient boolean and integer getters for values that arrive as numbers or text.
 */
public class JSONExtObject extends JSONObject {

    public JSONExtObject() {
        super();
    }

    public JSONExtObject(String json) throws JSONException {
        super(json);
    }

    @Override
    public JSONExtObject put(String name, boolean value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONExtObject put(String name, double value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONExtObject put(String name, int value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONExtObject put(String name, long value) {
        return put(name, (Object) value);
    }

    @Override
    public JSONExtObject put(String name, Object value) {
        try {
            super.put(name, value);
        } catch (JSONException e) {
            // null name or non-finite number: the pair is left out
        }
        return this;
    }

    public void putAll(JSONExtObject other) {
        if (other == null) {
            return;
        }
        Iterator<String> keys = other.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            put(key, other.opt(key));
        }
    }

    /**
     * true/false, "true"/"false", or a number (non-zero is true).
     */
    public boolean getBooleanExt(String name) throws JSONException {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.parseBoolean(s);
            }
            try {
                return Double.parseDouble(s) != 0;
            } catch (NumberFormatException ignored) {
            }
        }
        throw new JSONException("Value " + value + " at " + name + " is not a boolean");
    }

    /**
     * A number, numeric text, or a boolean (true is 1).
     */
    public int getIntegerExt(String name) throws JSONException {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        return getInt(name);
    }
}
