// Stand-in for React Native's Java bridge (com.facebook.react): its JavaScript runtime can't run on the JVM.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    boolean getBoolean(String name);

    boolean hasKey(String name);

    ReadableMap getMap(String name);
}
