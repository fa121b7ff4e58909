/*
 * Stores and loads bitmaps in a DiskLruCache under the app's cache folder, one value per entry,
 * with each key replaced by its MD5 hex digest. put compresses the image into an editor, then
 * commits and flushes; getBitmap decodes from a snapshot. An IO failure at any step becomes an
 * ObdeVanException.
 */
package com.obdevan.android.library.utilities.cache.disk.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;
import com.obdevan.android.library.common.ObdeVanException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Images kept in a size-limited folder of the app's cache, stored compressed under a hash of
 * their key.
 */
public class DiskLruImageCache {

    private final DiskLruCache cache;
    private final Bitmap.CompressFormat compressFormat;
    private final int quality;

    public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize, Bitmap.CompressFormat compressFormat, int quality) {
        try {
            // The cache is opened as app version 1 with one value per entry, which is why put and
            // getBitmap use index 0; the size limit is in bytes.
            cache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), 1, 1, diskCacheSize);
        } catch (IOException e) {
            throw new ObdeVanException("DiskLruImageCache:" + uniqueName, e);
        }
        this.compressFormat = compressFormat;
        this.quality = quality;
    }

    public void put(String key, Bitmap bitmap) {
        try {
            DiskLruCache.Editor editor = cache.edit(hash(key));
            // edit returns null while another edit of the same entry is open, and in that case the
            // image is silently not stored.
            if (editor != null) {
                try (OutputStream out = editor.newOutputStream(0)) {
                    bitmap.compress(compressFormat, quality, out);
                }
                editor.commit();
                cache.flush();
            }
        } catch (IOException e) {
            throw new ObdeVanException("DiskLruImageCache.put:" + key, e);
        }
    }

    public Bitmap getBitmap(String key) {
        // A missing entry gives null, and try-with-resources closes the snapshot after decoding.
        try (DiskLruCache.Snapshot snapshot = cache.get(hash(key))) {
            return snapshot == null ? null : BitmapFactory.decodeStream(snapshot.getInputStream(0));
        } catch (IOException e) {
            throw new ObdeVanException("DiskLruImageCache.getBitmap:" + key, e);
        }
    }

    /**
     * Keys of the disk cache may hold only a-z, 0-9, _ and -.
     */
    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            // The positive BigInteger is padded to 32 hex digits, because a 16-byte digest that
            // starts with zero bytes would otherwise print shorter.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new ObdeVanException("DiskLruImageCache.hash", e);
        }
    }
}
