/*
 * Keeps the recent-file list in one SQLite table that is always replaced as a whole and read back
 * through a one-shot Flowable. createImageList empties the table and inserts the given files in a
 * single transaction. getRecentFiles orders rows by position, so it returns files in the order
 * they were saved. Uri and Date values are stored as text and epoch milliseconds, and nulls
 * survive the round trip.
 */
package velvovan.svgviewer.DatabaseUtil;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import velvovan.svgviewer.model.SvgFile;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The recent files, stored in the app's SQLite database in the order they were added.
 */
public class SvgDao extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "svg_files.db";
    private static final String TABLE = "svg_file";

    public SvgDao(Context context) {
        // Version 1: onCreate builds the schema the first time the database is opened.
        super(context, DATABASE_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT gives each insert a larger position than any row before it, even after a
        // delete, so ordering by position matches insert order.
        db.execSQL("CREATE TABLE " + TABLE + " (position INTEGER PRIMARY KEY AUTOINCREMENT,"
                + " id TEXT, original_uri TEXT, name TEXT, created_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Emits the stored list once, as a new list the caller may change.
     */
    public Flowable<List<SvgFile>> getRecentFiles() {
        // fromCallable delays the query until subscription, so the database is read on the
        // subscriber's scheduler.
        return Flowable.fromCallable(() -> {
            List<SvgFile> files = new ArrayList<>();
            // The columns are requested in this order so that cursor indices 0 to 3 match id,
            // original_uri, name and created_at. The cursor closes even if building an SvgFile
            // throws.
            try (Cursor cursor = getReadableDatabase().query(TABLE,
                    new String[]{"id", "original_uri", "name", "created_at"},
                    null, null, null, null, "position")) {
                while (cursor.moveToNext()) {
                    String uri = cursor.getString(1);
                    // created_at goes through isNull because getLong reads NULL as 0, which would
                    // otherwise become a 1970 date.
                    files.add(new SvgFile(cursor.getString(0), uri == null ? null : Uri.parse(uri),
                            cursor.getString(2), cursor.isNull(3) ? null : new Date(cursor.getLong(3))));
                }
            }
            return files;
        });
    }

    /**
     * Stores the list in place of the old one.
     */
    public void createImageList(List<SvgFile> svgFiles) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts commit together. If any step throws, endTransaction without
        // setTransactionSuccessful rolls back, and the old list stays.
        db.beginTransaction();
        try {
            db.delete(TABLE, null, null);
            for (SvgFile svgFile : svgFiles) {
                ContentValues values = new ContentValues();
                values.put("id", svgFile.getId());
                values.put("original_uri", svgFile.getOriginalUri() == null ? null : svgFile.getOriginalUri().toString());
                values.put("name", svgFile.getName());
                // Epoch milliseconds, read back with new Date(long) in getRecentFiles.
                values.put("created_at", svgFile.getCreatedAt() == null ? null : svgFile.getCreatedAt().getTime());
                db.insert(TABLE, null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
