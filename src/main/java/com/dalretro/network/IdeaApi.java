package com.dalretro.network;

public class IdeaApi {
    public static <T> T getApiService(Class<T> cls, String host) {
        throw new UnsupportedOperationException("issue 7: network jobs");
    }
}
