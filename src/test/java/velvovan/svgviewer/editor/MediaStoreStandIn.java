/*
 * Serves as the media content provider in these tests. Each insert names a file in public
 * Downloads after its DISPLAY_NAME and returns the provider URI with that file's list index
 * appended. openFile maps the id back to the same file, and the other operations return null or
 * zero.
 */
package velvovan.svgviewer.editor;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * Test stand-in for Android's media provider, which the host lacks: an insert names a file in the
 * public Downloads folder (the only place the app saves to), and opening the returned URI opens it.
 */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * A file's index in this list is the id in its returned URI; ids start at 0 for each provider
     * instance.
     */
    private final List<File> files = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Makes sure the folder exists before files are named in it.
        downloads.mkdirs();
        files.add(new File(downloads, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
        // The first insert returns uri/0 and the second uri/1.
        return ContentUris.withAppendedId(uri, files.size() - 1);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // An id that was never inserted throws IndexOutOfBoundsException, and opening fails when
        // the path cannot be opened in the given mode, as when a directory already has that name.
        return ParcelFileDescriptor.open(files.get((int) ContentUris.parseId(uri)), ParcelFileDescriptor.parseMode(mode));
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
