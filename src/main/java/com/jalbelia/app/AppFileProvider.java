/*
 * Maps a content URI's path segments to a file in one of three fixed folders and opens it read
 * only; every other provider operation returns null or zero. A single segment names a file in the
 * cache's share folder. Two segments are accepted only when the last is
 * MainActivity.UPDATE_APK_NAME and the first is update-cache (the cache's updates folder) or
 * update-download (the public Downloads folder). getType answers from the last segment's extension
 * alone, so it does not depend on the file existing.
 */
package com.jalbelia.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Serves, read only, the files that MainActivity hands to other apps under {@code <package>.provider}. */
public class AppFileProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileFor(uri.getPathSegments());
        // fileFor returns null for any refused path, and a missing file or a directory fails the
        // same way, so callers only ever see FileNotFoundException.
        if (file == null || !file.isFile()) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private File fileFor(List<String> path) {
        // An empty segment list gives an empty name, which the next check refuses.
        String name = path.isEmpty() ? "" : path.get(path.size() - 1);
        // A name that is empty, holds a slash or starts with a dot (this covers . and ..) is
        // refused, so it cannot name the folder itself or its parent.
        if (name.length() == 0 || name.contains("/") || name.startsWith(".")) return null;
        if (path.size() == 1) return new File(new File(getContext().getCacheDir(), "share"), name);
        if (path.size() != 2 || !MainActivity.UPDATE_APK_NAME.equals(name)) return null;
        if ("update-cache".equals(path.get(0))) return new File(new File(getContext().getCacheDir(), "updates"), name);
        if ("update-download".equals(path.get(0))) return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        return null;
    }

    @Override
    public String getType(Uri uri) {
        // String.valueOf turns a missing last segment into the text null, which matches no
        // extension and so gives a null type.
        String name = String.valueOf(uri.getLastPathSegment()).toLowerCase();
        if (name.endsWith(".apk")) return MainActivity.UPDATE_APK_MIME;
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
