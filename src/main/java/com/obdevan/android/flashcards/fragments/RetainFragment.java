/*
 * Keeps an in-memory LRU bitmap cache and a disk image cache in a headless fragment that survives
 * configuration changes. Callers fetch it through findOrCreateRetainFragment and store or read the
 * caches in its public fields. Because the same instance comes back after a rotation, caches held
 * here are not rebuilt.
 */
package com.obdevan.android.flashcards.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;

import com.applidium.shutterbug.cache.LruCache;
import com.obdevan.android.library.utilities.cache.disk.image.DiskLruImageCache;

public class RetainFragment extends Fragment {
    public static final String TAG = "RetainFragment";
    
    /**
     * Both caches are null on a newly created fragment until a caller assigns them.
     */
    public LruCache<String, Bitmap> mRetainedMemoryCache;
    public DiskLruImageCache mRetainedDiskCache;

    public RetainFragment() {
        setRetainInstance(true);
    }

    /**
     * Returns the retained fragment, adding a new one if none exists yet.
     */
    public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
        RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);
        if (fragment == null) {
        	// No fragment was found under the tag, so any earlier caches are gone and the new
        	// fragment starts with none.
        	Log.w(RetainFragment.class.getSimpleName(), "instantiating new fragment - therefore memory cache has been destroyed");
            fragment = new RetainFragment();
            // commit only schedules the add, so a lookup by TAG made before the transaction runs
            // will not yet see this fragment.
            fm.beginTransaction().add(fragment, TAG).commit();
        }
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
    }
}
