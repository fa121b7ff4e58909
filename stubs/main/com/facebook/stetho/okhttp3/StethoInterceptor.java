// Stand-in for Stetho's OkHttp interceptor, which shows calls in Chrome DevTools; there are no
// DevTools here, so it passes each call on unchanged.
package com.facebook.stetho.okhttp3;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class StethoInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        return chain.proceed(chain.request());
    }
}
