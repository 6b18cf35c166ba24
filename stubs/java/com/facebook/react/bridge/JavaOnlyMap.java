// Stand-in for React Native's Java bridge (com.facebook.react): its JavaScript runtime can't run on the JVM.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

/** HashMap-backed map, the only ReadableMap/WritableMap implementation here. */
public class JavaOnlyMap implements WritableMap {
    private final Map<String, Object> map = new HashMap<String, Object>();

    public String getString(String name) {
        return (String) map.get(name);
    }

    public boolean getBoolean(String name) {
        Object value = map.get(name);
        if (!(value instanceof Boolean)) {
            // A missing or non-boolean value throws IllegalArgumentException here. React Native's
            // JavaOnlyMap instead casts and unboxes, failing with a cast or null-pointer error.
            throw new IllegalArgumentException("No boolean value for key: " + name);
        }
        return ((Boolean) value).booleanValue();
    }

    public boolean hasKey(String name) {
        return map.containsKey(name);
    }

    public ReadableMap getMap(String name) {
        return (ReadableMap) map.get(name);
    }

    public void putString(String key, String value) {
        map.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        map.put(key, Boolean.valueOf(value));
    }

    public void putMap(String key, ReadableMap value) {
        map.put(key, value);
    }

    public void putInt(String key, int value) {
        map.put(key, Integer.valueOf(value));
    }

    @Override
    public String toString() {
        return map.toString();
    }
}
