/*
 * Loads and edits playlists stored in the two tables of PlaylistDbHelper: playlist_table has one
 * row per list, and musiclist_table has one row per song carrying the list_id of its list. Reading
 * builds AudioList and Audio objects from those rows, and writing turns Audio fields back into
 * columns with the same pairing both ways. Album goes to name, genre goes to album, and the song's
 * music_id comes back in the Audio type field. Each method opens a handle and closes it in
 * finally, and failures are logged and returned as null, -1 or false.
 */
package com.lordavia.audiofitplus.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.entiy.AudioList;
import com.lordavia.common.MyApp;

import java.util.ArrayList;

public class MusicListDao {
    private PlaylistDbHelper dbHelper;

    public MusicListDao() {
        dbHelper = new PlaylistDbHelper(MyApp.getAppContext());
    }

    //返回所有的列表
    public ArrayList<AudioList> getAllLists() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        Cursor songCursor = null;
        try {
            db = dbHelper.getReadableDatabase();

            //查询出所有的list
            String sql = "select * from " + PlaylistDbHelper.TABLE_PLAYLIST;
            cursor = db.rawQuery(sql, null);
            if (cursor == null)
                return null;
            ArrayList<AudioList> lists = new ArrayList<>();
            //将cursor中的数据插入到arraylist中
            while (cursor.moveToNext()) {

                AudioList audioList = new AudioList();
                audioList.setListId(cursor.getInt(cursor.getColumnIndex(PlaylistDbHelper.PlaylistColumns.LIST_ID)));
                audioList.setName(cursor.getString(cursor.getColumnIndex(PlaylistDbHelper.PlaylistColumns.LIST_NAME)));
                lists.add(audioList);
            }
            //查询出对应list中的所有音乐
            for(int i = 0;i < lists.size();i++){
                sql = "select * from " + PlaylistDbHelper.TABLE_MUSICLIST + " where "+ PlaylistDbHelper.MusicListColumns.LIST_ID +
                        " = " + lists.get(i).getListId();
                // Only one song cursor is open at a time: the previous list's cursor is closed
                // before the next query, and the last one is closed in finally.
                if (songCursor != null)
                    songCursor.close();
                songCursor = db.rawQuery(sql, null);
                //如果游标计数为0.  则忽略这个list为空
                if (songCursor.getCount() == 0){
                    lists.get(i).setAudios(new ArrayList<Audio>());
                    continue;
                }

                ArrayList<Audio> audios = new ArrayList<>();
                while (songCursor.moveToNext()){
                    Audio audio = new Audio();
                    // music_id, the song row's primary key, is stored in the Audio type field, and
                    // deleteAudio later matches on this value.
                    audio.setType(songCursor.getInt(songCursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.MUSIC_ID)));
                    audio.setAlbum(songCursor.getString(songCursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.NAME)));
                    audio.setPath(songCursor.getString(songCursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.PATH)));
                    audio.setDuration(songCursor.getLong(songCursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.DURATION)));
                    audio.setArtist(songCursor.getString(songCursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.ARTIST)));
                    audio.setGenre(songCursor.getString(songCursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.ALBUM)));
                    // The Uri is parsed from the stored path, so a row with a null path makes
                    // Uri.parse throw and the whole call returns null.
                    audio.setUri(Uri.parse(audio.getPath()));
                    // Only the bpm goes into the new Analysis, because this table stores no other
                    // analysis values.
                    Analysis analysis = new Analysis();
                    analysis.setBpm(songCursor.getDouble(songCursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.BPM)));
                    audio.setAnalysis(analysis);
                    audios.add(audio);
                }
                lists.get(i).setAudios(audios);
            }
            return lists;
        }catch (Exception e){
            Log.d("Data","MusicListDao queryAllList erro："+e.getMessage());
            return null;
        }finally {
            if (cursor!=null)
                cursor.close();

            if (songCursor!=null)
                songCursor.close();

            if(db!=null)
                db.close();
        }
    }

    /**
     * listId is the list_id. Returns an empty list when the list has no songs and null on
     * error.
     */
    public ArrayList<Audio> getAudiosInList(int listId){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {

            db = dbHelper.getReadableDatabase();
            // 查询list为listId的所有音乐
            String sql = "select * from " + PlaylistDbHelper.TABLE_MUSICLIST + " where " +
                    PlaylistDbHelper.MusicListColumns.LIST_ID + " = " + listId;
            cursor = db.rawQuery(sql,null);
            // An empty result returns early, and the finally block still closes the cursor and the
            // database.
            if (cursor.getCount() == 0){
                return new ArrayList<>();
            }
            ArrayList<Audio> audios = new ArrayList<>();
            // This row-to-Audio mapping repeats the one in getAllLists and must stay in step with
            // it and with the columns written in insertAudios.
            while (cursor.moveToNext()){
                Audio audio = new Audio();
                audio.setType(cursor.getInt(cursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.MUSIC_ID)));
                audio.setAlbum(cursor.getString(cursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.NAME)));
                audio.setPath(cursor.getString(cursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.PATH)));
                audio.setDuration(cursor.getLong(cursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.DURATION)));
                audio.setArtist(cursor.getString(cursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.ARTIST)));
                audio.setGenre(cursor.getString(cursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.ALBUM)));
                audio.setUri(Uri.parse(audio.getPath()));
                Analysis analysis = new Analysis();
                analysis.setBpm(cursor.getDouble(cursor.getColumnIndex(PlaylistDbHelper.MusicListColumns.BPM)));
                audio.setAnalysis(analysis);
                audios.add(audio);
            }
            return audios;
        }catch (Exception e){
            Log.d("Data","MusicListDao queryAudios erro："+e.getMessage());
            return null;
        }finally {
            if (cursor!=null){
                cursor.close();
            }
            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * Adds one playlist row holding only the name, and SQLite assigns list_id. The returned row id
     * is that list_id, for example 1 for the first list in a new database, or -1 on failure.
     */
    public long insertList(AudioList list){
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(PlaylistDbHelper.PlaylistColumns.LIST_NAME,list.getName());
            return db.insert(PlaylistDbHelper.TABLE_PLAYLIST, null, contentValues);
        }catch (Exception e){
            Log.d("Data","MusicListDao insertList erro:"+e);
            return -1;
        }finally {

            if(db != null) {
                db.close();
            }
        }
    }

    /**
     * 使用事务加速批量更新
     * @param listId 将audios 插入到number为listId的AudioList中
     * @param audios 将audios 插入到listId的列表中
     * @return 是否插入成功
     */
    public boolean insertAudios(int listId, ArrayList<Audio> audios){
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // All songs are inserted in one transaction, so they are committed together when
            // endTransaction runs after setTransactionSuccessful.
            db.beginTransaction();
            ContentValues contentValues = new ContentValues();
            // contentValues is reused for each song and cleared first, so a song with no analysis
            // takes no BPM from the song before it.
            for (Audio audio:audios){
                contentValues.clear();
                contentValues.put(PlaylistDbHelper.MusicListColumns.NAME,audio.getAlbum());
                contentValues.put(PlaylistDbHelper.MusicListColumns.ALBUM,audio.getGenre());
                contentValues.put(PlaylistDbHelper.MusicListColumns.ARTIST,audio.getArtist());
                contentValues.put(PlaylistDbHelper.MusicListColumns.DURATION,audio.getDuration());
                contentValues.put(PlaylistDbHelper.MusicListColumns.PATH,audio.getPath());
                if (audio.getAnalysis()!=null)
                    contentValues.put(PlaylistDbHelper.MusicListColumns.BPM,audio.getAnalysis().getBpm());
                // list_id ties each song row to its playlist. music_id is left out so SQLite
                // assigns a new one per row, which means the same song added twice gets two rows.
                contentValues.put(PlaylistDbHelper.MusicListColumns.LIST_ID,listId);
                // A row that db.insert cannot write comes back as id -1 in the log line below, and
                // the loop goes on with the next song.
                long id = db.insert(PlaylistDbHelper.TABLE_MUSICLIST, null, contentValues);
                Log.d("Data","MusicListDao insertAudio success  :  title = "+audio.getAlbum()+"    PrimaryKey Id = "+id);
            }
            db.setTransactionSuccessful();
            // true is returned before finally runs, and endTransaction there commits because
            // setTransactionSuccessful has already been called.
            return true;
        }catch (Exception e){
            // If anything throws in the loop, setTransactionSuccessful is skipped, and
            // endTransaction in finally rolls back every song of this call.
            Log.d("Data","MusicListDao insertAudio erro :"+e);
            return false;
        }finally {
            if(db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Deletes a playlist by its list id: first its song rows in musiclist_table, then its row in
     * playlist_table, because the schema declares no foreign key that would remove the songs. It
     * returns true even when no row matched, for example with a list id of 0, which no playlist
     * has. Only an exception gives false.
     */
    public boolean deleteList(AudioList list){
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            int result = db.delete(PlaylistDbHelper.TABLE_MUSICLIST  ,PlaylistDbHelper.MusicListColumns.LIST_ID + "=?",new String[]{String.valueOf(list.getListId())});
            Log.d("Data","MusicListDao deleteList - audios size = "+result);

            result = db.delete(PlaylistDbHelper.TABLE_PLAYLIST   ,PlaylistDbHelper.PlaylistColumns.LIST_ID + "=?",new String[]{String.valueOf(list.getListId())});
            Log.d("Data","MusicListDao deleteList delete size:"+result);
            Log.d("Data","MusicListDao deleteList delete list_name:"+list.getName());
            return true;
        }catch (Exception e){
            Log.d("Data","MusicListDao deleteList error:"+e);
            return false;
        }finally {
            if(db != null) {
                db.close();
            }
        }
    }


    //删除audio
    public boolean deleteAudio(int list_id,int audio_id){
        SQLiteDatabase db = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Both ids must match, so the song row is removed only from the given list. audio_id
            // is compared with music_id, the value the readers put into Audio's type field, and
            // like deleteList the method returns true whether or not a row was deleted.
            db.delete(PlaylistDbHelper.TABLE_MUSICLIST
                    ,PlaylistDbHelper.MusicListColumns.MUSIC_ID + "=? and "
                            + PlaylistDbHelper.MusicListColumns.LIST_ID + "=? "
                    ,new String[]{String.valueOf(audio_id),String.valueOf(list_id)});
            Log.d("Data","MusicListDao deleteAudios audio: music_id = "+audio_id+" list_id = "+ list_id);
            return true;
        }catch (Exception e){
            Log.d("Data","MusicListDao deleteAudios error:"+e);
            return false;
        }finally {
            if(db != null) {
                db.close();
            }
        }
    }
}
