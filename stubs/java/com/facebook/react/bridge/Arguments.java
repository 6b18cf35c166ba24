// Stand-in for React Native's Java bridge (com.facebook.react): its JavaScript runtime can't run on the JVM.
package com.facebook.react.bridge;

public class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }
}
