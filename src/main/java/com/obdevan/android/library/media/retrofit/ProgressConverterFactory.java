package com.obdevan.android.library.media.retrofit;

import retrofit2.Converter;

/**
 * Shares the progress interceptor's pool. It converts no type itself, so each body goes through
 * the converter added before it.
 */
public class ProgressConverterFactory extends Converter.Factory {

    /**
     * Only stored for sharing. No converter method is overridden, so each type falls through to
     * later factories.
     */
    private final ProgressListenerPool pool;

    public ProgressConverterFactory(ProgressListenerPool pool) {
        this.pool = pool;
    }
}
