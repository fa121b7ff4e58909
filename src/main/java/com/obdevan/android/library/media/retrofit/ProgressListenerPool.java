package com.obdevan.android.library.media.retrofit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Listeners to the progress of media transfers, by the address of the transfer.
 */
public class ProgressListenerPool {

    public interface ProgressListener {

        void onProgress(long bytesDone, long contentLength);
    }

    /**
     * A concurrent map, because the interceptor reads it on network threads. Null keys or
     * listeners throw, and a second put for one URL replaces the first.
     */
    private final Map<String, ProgressListener> listeners = new ConcurrentHashMap<>();

    public void put(String url, ProgressListener listener) {
        listeners.put(url, listener);
    }

    public ProgressListener get(String url) {
        return listeners.get(url);
    }
}
