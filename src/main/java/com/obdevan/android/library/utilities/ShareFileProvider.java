package com.obdevan.android.library.utilities;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the images that ShareUtils copies for sharing as content URIs, which the receiving app
 * is granted to read; the platform refuses to hand a file URI to another app.
 */
public class ShareFileProvider extends ContentProvider {

    /**
     * Only the file name goes into the URI, and getFile looks it up again in the external files
     * folder, so the file must be there. The authority is the package name plus ".share".
     */
    public static Uri getUri(Context context, File file) {
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority(context.getPackageName() + ".share").appendPath(file.getName()).build();
    }

    /** The file a URI names, which must lie in the folder that ShareUtils copies into. */
    private File getFile(Uri uri) throws FileNotFoundException {
        try {
            // Canonical paths resolve ".." and symbolic links. A name that climbs out of the
            // folder therefore shows up in the parent check below.
            File folder = getContext().getExternalFilesDir(null).getCanonicalFile();
            File file = new File(folder, uri.getLastPathSegment()).getCanonicalFile();
            // Only files lying directly in the folder pass. Files in subfolders are refused as
            // well.
            if (folder.equals(file.getParentFile())) {
                return file;
            }
        } catch (IOException e) {
            // falls through to the refusal below
        }
        // This is reached by a name outside the folder, or by an IOException while resolving
        // paths.
        throw new FileNotFoundException(uri.toString());
    }

    @Override
    public boolean onCreate() {
        // There is nothing to set up, since files are resolved on each request.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The file is always opened read-only, whatever mode the caller asks for.
        return ParcelFileDescriptor.open(getFile(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /** The name and size that receiving apps ask for before they read the file. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            File file = getFile(uri);
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // The size is the file's length in bytes when the query runs.
            cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        } catch (FileNotFoundException e) {
            // A URI outside the folder gives null rather than an empty cursor.
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as PNG, whatever the file holds.
        return "image/png";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Receiving apps may only read, so inserting, deleting and updating are all refused.
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
