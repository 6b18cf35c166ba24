/*
 * Wraps OkHttp for app requests: getInstance lazily builds one shared helper whose client has a 10
 * MB disk cache, 20-second timeouts, retry on connection failure, a logging interceptor and an
 * in-memory cookie jar keyed by host. post, postForm and get only assemble a request and return an
 * unexecuted Call, so the caller must execute or enqueue it. All three pass caller headers through
 * putHeaders. initCustomOkHttpClient builds a separate client with longer timeouts and without the
 * cache, cookie jar or logging. Both clients take their TLS socket factory from
 * createSSLSocketFactory.
 */
package com.dalretro.http;

import android.content.Context;

import com.orhanobut.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Okhttp 网络请求封装帮助类
 */
public class OkhttpHelper {

    /**
     * MediaType类型为"application/json; charset=utf-8"
     */
    MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Built once in the constructor and used for every Call this helper creates, so those calls
     * share its cache and cookie store.
     */
    OkHttpClient okHttpClient;

    /**
     * 单例实例
     */
    private static OkhttpHelper mInstance;

    /**
     * In the shown code this context is used only to find the cache directory.
     */
    Context mcontext;

    /**
     * 日志拦截器，打印响应耗时和响应头
     */
    private final static Interceptor LoggingInterceptor = new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Measures the time taken by chain.proceed with nanoTime and logs it in milliseconds.
            // For example, a gap of 12,345,678 ns prints as 12.3ms. An IOException is logged and
            // then rethrown, so the call still fails for the caller.
            long t1 = System.nanoTime();

            Response response = null;
            try {
                response = chain.proceed(request);
                long t2 = System.nanoTime();

                if (response != null) {
                    Logger.i(String.format("Received response for %s in %.1fms%n%s", request.toString(), (t2 - t1) / 1e6d, response.headers()));
                }
            } catch (IOException e) {
                Logger.e(e.getMessage());
                throw e;
            }
            return response;
        }
    };

    /**
     * Keyed by host alone, so cookies are shared across all ports and paths of a host.
     */
    final ConcurrentHashMap<String, List<Cookie>> cookieStore = new ConcurrentHashMap<>();

    /**
     * CookieJar接口 ，按host保存和读取cookie
     */
    private CookieJar cookieJar = new CookieJar() {
        @Override
        public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
            // Each response's list replaces the whole stored list for that host rather than
            // merging with it, so cookies missing from the latest response are lost.
            cookieStore.put(httpUrl.host(), list);
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl httpUrl) {
            List<Cookie> cookies = cookieStore.get(httpUrl.host());

            // A host with no entry gets a fresh empty list, so OkHttp is never given null.
            return cookies != null ? cookies : new ArrayList<Cookie>();
        }
    };

    /**
     * 单例模式，实例化对象
     *
     * @param context
     * @return
     */
    public static OkhttpHelper getInstance(Context context) {
        // Only the first caller's context builds the instance; contexts passed on later calls are
        // ignored.
        if (mInstance == null) {
            mInstance = new OkhttpHelper(context);
        }
        return mInstance;
    }

    /**
     * 构造方法，创建带缓存的OkhttpClient
     *
     * @param context
     */
    public OkhttpHelper(Context context) {
        // The client built here caches under the HttpCache folder of the app cache dir, capped at
        // 10 * 1024 * 1024 = 10,485,760 bytes. It uses 20,000 ms for the connect, write and read
        // timeouts, and its cookies go through cookieJar above.
        mcontext = context;

        //首先获取该项目的缓存路径
        File httpCacheDirectory = new File(mcontext.getCacheDir(), "HttpCache");

        //配置缓存大小为10M
        Cache cache = new Cache(httpCacheDirectory, 10 * 1024 * 1024);

        //创建一个OkhttpClient对象
        okHttpClient = new OkHttpClient
                .Builder()
                .sslSocketFactory(createSSLSocketFactory())
                .connectTimeout(20 * 1000, TimeUnit.MILLISECONDS)//设置连接超时
                .writeTimeout(20 * 1000, TimeUnit.MILLISECONDS)//设置写数据超时
                .readTimeout(20 * 1000, TimeUnit.MILLISECONDS)//设置读取数据超时
                .cookieJar(cookieJar)
                .retryOnConnectionFailure(true)//连接失败时重试
                .addInterceptor(LoggingInterceptor)//添加应用拦截器
                .cache(cache)//给Okhttp加缓存
                .build();
    }

    /**
     * 发送post请求
     *
     * @param url                网络请求的url
     * @param requestParamsJson  json格式的参数
     * @param header             请求头
     * @return Call
     */
    public Call post(final String url, final String requestParamsJson,
                     HashMap<String, String> header) {

        // The string becomes the body as-is with the JSON media type; it is not parsed or checked
        // here.
        RequestBody body = RequestBody.create(JSON, requestParamsJson);

        /**
         * 创建请求体
         */
        Request.Builder requestBuilder = new Request.Builder().url(url).post(body);

        // putHeaders uses header(), so a name set twice keeps only the last value.
        putHeaders(requestBuilder, header);

        Request request = requestBuilder.build();

        Logger.i("requesturl:" + request.url() + "\n" + " requestparams:" + requestParamsJson);

        // Only creates the Call; nothing goes over the network until the caller runs execute or
        // enqueue.
        final Call call = okHttpClient.newCall(request);

        return call;
    }


    /**
     * Null params throws before any request is built. Any exception is printed and rethrown, so
     * the caller gets either a built Call or an exception, never a null Call without one.
     */
    public Call postForm(String url, final HashMap<String, String> params,
                         HashMap<String, String> header) throws Exception {
        Call call = null;
        try {
            FormBody.Builder build = new FormBody.Builder();
            if (params == null) {
                throw new Exception("post 参数不能为空");
            } else {
                //遍历集合
                Set<java.util.Map.Entry<String, String>> entrySet = params.entrySet();
                for (java.util.Map.Entry<String, String> entry : entrySet) {
                    // FormBody.Builder form-encodes each key and value. HashMap iteration order
                    // decides the field order in the body.
                    build.add(entry.getKey(), entry.getValue());
                }
                /**
                 * 创建RequestBody，formbody继承自RequestBody
                 */
                RequestBody formBody = build.build();
                /**
                 * 创建请求体
                 */
                Request.Builder requestBuilder = new Request.Builder().url(url).post(formBody);

                putHeaders(requestBuilder, header);

                 call = okHttpClient.newCall(requestBuilder.build());

                // Logs the raw url string and the map's toString, not the encoded body.
                Logger.i("requesturl:" + url + "\n" + " requestparams:" + params.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
        return call;
    }


    /**
     * Builds a GET with optional headers. The catch only prints and rethrows, so an exception from
     * Request.Builder.url, such as a malformed url, reaches the caller unchanged.
     */
    public Call get(final String url, HashMap<String, String> header) {
        Call call = null;

        try {
            /**
             * 创建请求体
             */
            Request.Builder requestBuilder = new Request.Builder().url(url);

            putHeaders(requestBuilder, header);

            Request request = requestBuilder.build();

            call = okHttpClient.newCall(request);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }

        return call;
    }

    /**
     * 给请求添加请求头
     *
     * @param requestBuilder
     */
    public void putHeaders(Request.Builder requestBuilder, HashMap<String, String> header) {
        // A null map adds nothing. For each key, header() replaces any value already set under
        // that name instead of adding a second one.
        if (header != null) {
            Set<String> keys = header.keySet();
            for (String key : keys) {
                requestBuilder.header(key, header.get(key));
            }
        }
    }


    /**
     * Uses 60,000 ms for connect and write and 10 * 60 * 1000 = 600,000 ms for read. It has no
     * cache, cookie jar or logging interceptor, and a new client is built on every call.
     */
    public OkHttpClient initCustomOkHttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .sslSocketFactory(createSSLSocketFactory())
                .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                .readTimeout(10 * 60 * 1000, TimeUnit.MILLISECONDS)
                .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS);
        return builder.build();
    }

    /**
     * Called by both client builders, and each call creates its own SSLContext with a new
     * SecureRandom.
     */
    public SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;

        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            // 使用系统默认的证书校验
            sc.init(null, null, new SecureRandom());

            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }

        return ssfFactory;

    }
}
