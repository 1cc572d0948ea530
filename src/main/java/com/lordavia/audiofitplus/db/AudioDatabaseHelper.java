/*
 * Creates and opens the app's SQLite database, version 1, with one table, MusicInfo. Each row
 * holds data for one track: a MediaStore id, the file path, BPM, the beat grid start in
 * milliseconds and a key index. SQLiteOpenHelper calls onCreate only when the database file does
 * not exist yet. MusicInfoColumns holds the table and column names so that code building queries
 * uses the same strings.
 */
package com.lordavia.audiofitplus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AudioDatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "DJ_db";
    private static final int DB_VERSION = 1;

    public AudioDatabaseHelper(Context context) {
        // Opens the database under DB_NAME at DB_VERSION with the default cursor factory.
        super(context, DB_NAME, null, DB_VERSION);
    }

    public AudioDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The table is built from the MusicInfoColumns constants, so renaming one of them changes
        // the schema of new installs only.
        sqLiteDatabase.execSQL("create table " + MusicInfoColumns.TABLE_NAME + "(" +
                MusicInfoColumns.ID + " integer primary key autoincrement ," +
                MusicInfoColumns.MEDIA_STORE_ID + " integer," +
                MusicInfoColumns.PATH + " text," +
                MusicInfoColumns.BPM + " double," +
                MusicInfoColumns.BEAT_GRID_START_MS + " double," +
                MusicInfoColumns.KEY_INDEX + " integer," +
                MusicInfoColumns.EMPTY + " text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {

    }

    /**
     * Column names for the MusicInfo table, used both here in CREATE TABLE and by code that reads
     * or writes rows.
     */
    public static class MusicInfoColumns {
        public static final String TABLE_NAME = "MusicInfo";
        public static final String ID = "CL_TID";
        public static final String MEDIA_STORE_ID = "CL_MEDIASTORE_ID";
        public static final String PATH = "CL_PATH";
        public static final String BPM = "CL_BPM";
        public static final String BEAT_GRID_START_MS = "CL_BEATGRIDSTARTMS";
        public static final String KEY_INDEX = "CL_KEYINDEX";
        // 空的栏位名,建表语句中由此得到一个名为 text 的栏位
        public static final String EMPTY = "";
    }
}
