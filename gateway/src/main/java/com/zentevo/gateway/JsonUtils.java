/*
 * Converts between plain Java values and org.json objects in both directions. toJsonCompatible
 * walks a value tree recursively into JSONObject, JSONArray or scalar form, and toJsonString
 * serializes a map through it. parseJsonMap goes the other way through jsonObjectToMap and
 * fromJsonValue, which turn JSON null back into Java null. Blank input and parse failures yield an
 * empty map rather than an exception.
 */
package com.zentevo.gateway;

import java.lang.reflect.Array;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
    private JsonUtils() {
    }

    public static String toJsonString(Map<String, Object> value) {
        return toJsonString(value, 0);
    }

    /**
     * An indentFactor of zero or below gives compact output, and if indented formatting throws,
     * the compact form is returned instead. The cast relies on a Map input, which toJsonCompatible
     * turns into a JSONObject.
     */
    public static String toJsonString(Map<String, Object> value, int indentFactor) {
        JSONObject json = (JSONObject) toJsonCompatible(value);
        try {
            return indentFactor > 0 ? json.toString(indentFactor) : json.toString();
        } catch (Exception exception) {
            return json.toString();
        }
    }

    /**
     * Null, blank or malformed payloads, and text that is not a JSON object, all return the same
     * immutable empty map, so callers cannot tell these cases apart. A successful parse returns a
     * mutable LinkedHashMap.
     */
    public static Map<String, Object> parseJsonMap(String payload) {
        if (payload == null || payload.isBlank()) {
            return Map.of();
        }

        try {
            return jsonObjectToMap(new JSONObject(payload));
        } catch (Exception exception) {
            return Map.of();
        }
    }

    /**
     * Checks run in order: JSON-ready values pass through, a Date becomes its Instant text, other
     * temporal types their toString, maps and any Iterable or array recurse, primitive arrays
     * included through java.lang.reflect.Array. Anything else falls back to String.valueOf.
     */
    public static Object toJsonCompatible(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof JSONObject
                || value instanceof JSONArray
                || value instanceof String
                || value instanceof Number
                || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Date date) {
            return date.toInstant().toString();
        }
        if (value instanceof TemporalAccessor accessor) {
            return String.valueOf(accessor);
        }
        if (value instanceof Map<?, ?> map) {
            Map<String, Object> normalized = new LinkedHashMap<>();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                // A null key becomes the text null. Keys that stringify alike collide, and the
                // later entry overwrites the earlier one.
                String key = entry.getKey() == null ? "null" : String.valueOf(entry.getKey());
                normalized.put(key, toJsonCompatible(entry.getValue()));
            }
            return new JSONObject(normalized);
        }
        if (value instanceof Iterable<?> iterable) {
            List<Object> values = new ArrayList<>();
            for (Object item : iterable) {
                values.add(toJsonCompatible(item));
            }
            return new JSONArray(values);
        }
        if (value.getClass().isArray()) {
            int length = Array.getLength(value);
            List<Object> values = new ArrayList<>(length);
            for (int index = 0; index < length; index++) {
                values.add(toJsonCompatible(Array.get(value, index)));
            }
            return new JSONArray(values);
        }
        return String.valueOf(value);
    }

    /**
     * Numbers, strings and booleans come back as whatever types org.json produced while parsing,
     * so a numeric field's Java type is not fixed.
     */
    private static Object fromJsonValue(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONObject object) {
            return jsonObjectToMap(object);
        }
        if (value instanceof JSONArray array) {
            List<Object> values = new ArrayList<>(array.length());
            for (int index = 0; index < array.length(); index++) {
                values.add(fromJsonValue(array.opt(index)));
            }
            return values;
        }
        return value;
    }

    /**
     * Entry order follows the iteration order of object.keys().
     */
    private static Map<String, Object> jsonObjectToMap(JSONObject object) {
        Map<String, Object> values = new LinkedHashMap<>();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            values.put(key, fromJsonValue(object.opt(key)));
        }
        return values;
    }
}
