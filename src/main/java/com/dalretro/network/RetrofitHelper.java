/*
 * Hands out API service instances built by IdeaApi. getApi picks the English host when
 * Constants.getLanguages() returns "en" and the default host otherwise. getGoogleMapQueryApi
 * always targets the Google Maps API base.
 */
package com.dalretro.network;

import com.dalretro.network.api.Api;
import com.dalretro.network.api.GoogleMapQueryApi;
import com.dalretro.utils.Constants;

public class RetrofitHelper {
    public static Api getApi(){
        String host;
        if(Constants.getLanguages().equals("en")){
            host =Constants.ENGLISHHOST;
        }else{
            host =Constants.HOST;
        }
        return IdeaApi.getApiService(Api.class, host);
    }

    public static GoogleMapQueryApi getGoogleMapQueryApi(){
        return IdeaApi.getApiService(GoogleMapQueryApi.class,"https://maps.googleapis.com/maps/api/");
    }
}
