/*
 * Serves a single APK over a content URI formed from the package name plus ".updates" and a fixed
 * file name. openFile accepts only mode "r" on that name and opens the file UpdateManager reports
 * as ready, read-only; queries return null and every write operation throws.
 */
package org.galdera;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Hands the verified update to Android's installer: one read-only file, reachable only through the
 * URI permission that the install intent grants.
 */
public final class UpdateApkProvider extends ContentProvider {
    private static final String TYPE = "application/vnd.android.package-archive";
    private static final String NAME = "verified-update.apk";

    static Uri uri(Context context) {
        return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".updates")
                .appendPath(NAME).build();
    }

    /**
     * There is nothing to set up; true reports that the provider loaded.
     */
    @Override public boolean onCreate() { return true; }

    /**
     * Any other last path segment has no type.
     */
    @Override public String getType(Uri uri) { return NAME.equals(uri.getLastPathSegment()) ? TYPE : null; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode) || !NAME.equals(uri.getLastPathSegment()))
            throw new FileNotFoundException("Only the verified update can be read");
        // readyFile is asked on each open, so the descriptor points at whatever file it names at
        // that moment.
        return ParcelFileDescriptor.open(UpdateManager.get(getContext()).readyFile(),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        return null;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException();
    }
}
