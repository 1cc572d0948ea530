/*
 * Creates the playlist database with two tables: playlist_table has one row per list and
 * musiclist_table has one row per song. It exposes the table and column names that MusicListDao
 * builds its queries from. SQLiteOpenHelper calls onCreate the first time the file is opened, and
 * calls onUpgrade when DB_VERSION is higher than the stored version.
 */
package com.lordavia.audiofitplus.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
* Describe： 音乐列表数据库Helper
*/
public class PlaylistDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "playlist.db";//数据库的名字
    /**
     * Raising this number runs onUpgrade on existing databases, which drops both tables, so every
     * saved playlist and song row is lost.
     */
    private static final int DB_VERSION = 1;//数据库版本号

    public static final String TABLE_PLAYLIST = "playlist_table";//playlist表名
    public static final String TABLE_MUSICLIST= "musiclist_table";//musiclist表名

    //playlist_table表中的 column(字段)
    public static class PlaylistColumns {
        public static final String LIST_ID = "list_id";//列表id
        public static final String LIST_NAME = "list_name";//列表名
    }

    //musiclist_table表中的 column(字段)
    public static class MusicListColumns {
        public static final String MUSIC_ID = "music_id";//music id
        public static final String NAME = "name";//music名字
        public static final String ALBUM = "album";//music专辑
        public static final String ARTIST = "artist";//music歌手
        public static final String DURATION = "duration";//音乐时长
        public static final String PATH = "path";//音乐路径
        public static final String BPM = "bpm";//音乐bpm
        /**
         * Links a song row to playlist_table's list_id. No foreign key is declared, so the
         * database does not remove song rows along with their list.
         */
        public static final String LIST_ID = "list_id";//属于哪一个列表
    }




    /**
     * AUTOINCREMENT keeps SQLite from reusing the ids of deleted lists, so a list_id that a caller
     * holds never points at a different, newer list.
     */
    private final String CREATE_PLAYLIST_SQL =//创建list表
            "CREATE TABLE " + TABLE_PLAYLIST +
                    "(" +
                    PlaylistColumns.LIST_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PlaylistColumns.LIST_NAME+ " VARCHAR(256)" +
                    ");";


    /**
     * SQLite does not enforce the VARCHAR lengths here, so a path longer than 128 characters is
     * stored whole.
     */
    private final String CREATE_MUSICLIST_SQL =//创建music表
            "CREATE TABLE " + TABLE_MUSICLIST +
                    "(" +
                    MusicListColumns.MUSIC_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MusicListColumns.NAME +" VARCHAR(256)," +
                    MusicListColumns.ALBUM +" VARCHAR(256)," +
                    MusicListColumns.ARTIST +" VARCHAR(256)," +
                    MusicListColumns.DURATION +" INTEGER," +
                    MusicListColumns.BPM +" DOUBLE," +
                    MusicListColumns.PATH +" VARCHAR(128)," +
                    MusicListColumns.LIST_ID +" INTEGER" +
                    ");";


    public PlaylistDbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_PLAYLIST_SQL);
        db.execSQL(CREATE_MUSICLIST_SQL);
    }
    //升级时删除原来的老表，然后调用onCreate重新创建
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PLAYLIST);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MUSICLIST);
        onCreate(db);

    }
}
