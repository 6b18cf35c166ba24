/*
 * OkHttp interceptor that rewrites every outgoing request's URL to add a token query parameter
 * read from PreferenceUtil under Constants.TOKEN.
 */
package com.dalretro.network.interceptor;

import com.dalretro.utils.Constants;
import com.dalretro.utils.PreferenceUtil;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 参数拦截器
 */

public class TokenInterceptor implements Interceptor {

    @Override public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        request = addParameter(request);
        return chain.proceed(request);
    }

    private Request addParameter(Request request) {
        HttpUrl.Builder httpUrlBuilder = request.url()
                .newBuilder();
        // addQueryParameter appends rather than replaces. The token is read again on each request,
        // so a newly stored token applies to the next call.
        httpUrlBuilder.addQueryParameter("token", PreferenceUtil.getInstance().getShareData(Constants.TOKEN));
        Request.Builder requestBuilder = request.newBuilder();
        requestBuilder.url(httpUrlBuilder.build());

        return requestBuilder.build();
    }

}
