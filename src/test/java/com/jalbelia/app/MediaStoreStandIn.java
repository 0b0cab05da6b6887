/*
 * Stands in for the media provider in tests. insert numbers each new row, and openFile maps that
 * row's URI to a cache file, creating it when absent, so bytes written through a URI can be read
 * back through the same URI.
 */
package com.jalbelia.app;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;

/** Stand-in for the device's MediaStore ("media" authority): each insert gets a file that openFile reads and writes. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Counts inserts from 1 for each provider instance; insert is synchronized so ids stay unique
     * across threads.
     */
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, ++lastId);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // Slashes in the path become underscores, so /external/images/media/1 is kept as
        // media-_external_images_media_1.
        File file = new File(getContext().getCacheDir(), "media-" + uri.getPath().replace('/', '_'));
        // The caller's mode is kept and MODE_CREATE added, so reading before any write still opens
        // an empty file.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode) | ParcelFileDescriptor.MODE_CREATE);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
