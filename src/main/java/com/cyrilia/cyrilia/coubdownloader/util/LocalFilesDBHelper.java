/*
 * SQLite helper for the "files" table of local downloads. On first creation of the database, it
 * builds the table and fills it from the .mp4 files already in the download folder. Each row holds
 * an autoincrement id, JSON text with the file path, and a link taken from the file name.
 */
package com.cyrilia.cyrilia.coubdownloader.util;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.cyrilia.cyrilia.coubdownloader.App;
import com.cyrilia.cyrilia.coubdownloader.service.DownloaderService;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class LocalFilesDBHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "LocalFiles.db";

    public LocalFilesDBHelper() {
        super(App.getContext(), DATABASE_NAME , null, DATABASE_VERSION);

    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        // One JSON object is reused; "path" is overwritten for each file before it is serialised.
        JSONObject obj = new JSONObject();
        db.execSQL(CREATE_TABLE);

        File dir = new File(DownloaderService.LOCATION);

        // Null when the folder is missing or cannot be listed; the table then starts empty.
        File[] files = dir.exists() ? dir.listFiles((parent, name) -> name.endsWith(".mp4")) : null;

        if (files != null) {
            // Sorts oldest first, so the autoincrement ids follow file age.
            if (files.length > 1)
                Arrays.sort(files, (f1, f2) -> Long.compare(f1.lastModified(), f2.lastModified()));

            for (int i = 0; i < files.length; i++) {
                ContentValues values = new ContentValues();
                try {
                    obj.put("path", files[i].getAbsolutePath());
                    String[] arr = files[i].getAbsolutePath().split(File.separator);

                    values.put(LocalFilesDBHelper.FileEntry.COLUMN_JSON, obj.toString());
                    // Link is the file name up to its first dot: ".../abc123.mp4" gives "abc123".
                    values.put(LocalFilesDBHelper.FileEntry.COLUMN_LINK, arr[arr.length - 1].split("\\.")[0]);
                    db.insert(LocalFilesDBHelper.FileEntry.TABLE_NAME, null, values);
                } catch (Exception e) {
                    // A file that fails is skipped, and the remaining files are still inserted.
                    e.printStackTrace();
                }
            }
        }
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    public static final String CREATE_TABLE =
            "CREATE TABLE " + FileEntry.TABLE_NAME + "( "+
                    FileEntry.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    FileEntry.COLUMN_JSON + " TEXT,"+
                    FileEntry.COLUMN_LINK + " TEXT )";

    /* Inner class that defines the table contents */
    public static class FileEntry implements BaseColumns {
        public static final String TABLE_NAME = "files";
        public static final String COLUMN_ID = "id";
        public static final String COLUMN_JSON = "json";
        public static final String COLUMN_LINK = "link";
    }
}
