// Stand-in for Shutterbug's memory cache, which no registry here serves: the platform's LruCache
// under Shutterbug's name.
package com.applidium.shutterbug.cache;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
