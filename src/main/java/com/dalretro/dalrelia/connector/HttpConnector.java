/*
 * Holds one lazily created instance with two AsyncHttpClient objects set up identically: 15-second
 * timeout, up to 20 connections, and one retry after 1000 ms. Callers choose the plain client or
 * the token client. updateToken adds a "Token" header to the token client only, leaving the plain
 * client's headers unchanged.
 */
package com.dalretro.dalrelia.connector;

import com.loopj.android.http.AsyncHttpClient;

public class HttpConnector {
    
    private static HttpConnector instance = null;
    private AsyncHttpClient client = null;
    private AsyncHttpClient tokenClient = null;
    
    private HttpConnector() {
    }
    
    public static HttpConnector getInstance() {
        if (instance == null) {
            instance = new HttpConnector();
            // Both clients are built right after construction, so the getters return non-null once
            // getInstance has run.
            instance.initHttpClient();
        }
        return instance;
    }
    
    private void initHttpClient() {
        client = new AsyncHttpClient();
        client.setTimeout(15 * 1000);
        client.setMaxConnections(20);
        client.setMaxRetriesAndTimeout(1,1000);
        
        tokenClient = new AsyncHttpClient();
        tokenClient.setTimeout(15 * 1000);
        tokenClient.setMaxConnections(20);
        tokenClient.setMaxRetriesAndTimeout(1,1000);
    }
    
    public AsyncHttpClient getHttpClient() {
        return client;
    }
    
    public AsyncHttpClient getHttpTokenClient() {
        return tokenClient;
    }
    
    public void updateToken(String newToken) {
        tokenClient.addHeader("Token", newToken);
    }
}
