/*
 * OkHttp interceptor that asks the ApiClient singleton about connectivity on every request.
 * Online, the request passes unchanged; offline, it is rebuilt with FORCE_CACHE so OkHttp answers
 * only from its cache.
 */
package com.obdevan.android.library.utilities.retrofit;

import android.content.Context;

import com.obdevan.android.library.net.ApiClient;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Without a connection, answers from the HTTP cache instead of trying the network.
 */
public class ForceCacheInterceptor implements Interceptor {

    private final Context context;

    public ForceCacheInterceptor(Context context) {
        this.context = context;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        if (ApiClient.getInstance().doesDeviceHaveConnection(context)) {
            return chain.proceed(chain.request());
        }
        // With FORCE_CACHE a cache miss makes OkHttp return a 504 response instead of trying the
        // network.
        return chain.proceed(chain.request().newBuilder().cacheControl(CacheControl.FORCE_CACHE).build());
    }
}
