/*
 * Reads, writes and deletes rows of the MusicInfo table, which AudioDatabaseHelper opens, and maps
 * each row to an Analysis object and back. Each method opens its own database handle, closes it
 * before returning, and logs any exception instead of throwing it. Reading and writing use the
 * same column pairing: CL_MEDIASTORE_ID holds endMs, CL_PATH the key, CL_BPM the bpm,
 * CL_BEATGRIDSTARTMS the beat offset and CL_KEYINDEX the beat count. An Analysis read back
 * therefore carries the fields it was inserted with.
 */
package com.lordavia.audiofitplus.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.core.service.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Describe: 音乐Bpm  信息持久化dao层
 */
public class MusicInfoDao {
    /**
     * Kept for the DAO's lifetime; every method asks it for a handle and closes that handle in its
     * finally block.
     */
    private AudioDatabaseHelper dbHelper;

    public MusicInfoDao(Context context){
        this.dbHelper = new AudioDatabaseHelper(context);
    }

    //得到所有values
    public List<Analysis> getAllMusicInfos(){
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();

            String sql = "select * from  MusicInfo";
            cursor = db.rawQuery(sql, null);
            // Calling moveToFirst and then looping on isAfterLast also covers an empty table,
            // because the cursor counts as after the last row at once. The method then returns an
            // empty list, and null means the query or a read failed.
            cursor.moveToFirst();
            List<Analysis> analysisList = new ArrayList<>();
            while (!cursor.isAfterLast()){
                Analysis analysis = new Analysis();
                analysis.setEndMs(cursor.getInt(cursor.getColumnIndex("CL_MEDIASTORE_ID")));
                analysis.setKey(cursor.getString(cursor.getColumnIndex("CL_PATH")));
                analysis.setBpm(cursor.getDouble(cursor.getColumnIndex("CL_BPM")));
                analysis.setBeatOffset(cursor.getDouble(cursor.getColumnIndex("CL_BEATGRIDSTARTMS")));
                analysis.setBeatCount(cursor.getInt(cursor.getColumnIndex("CL_KEYINDEX")));
                analysisList.add(analysis);

                cursor.moveToNext();
            }
            return analysisList;
        }catch (Exception e){
            Logger.d( "MusicInfoDao getAllMusicInfos error:" + e);
            return null;
        }finally {
            if (cursor != null){
                cursor.close();
            }
            if (db != null){
                db.close();
            }
        }
    }

    //插入一条Analysis到数据中
    //无论成功与否都返回false
    public boolean insert(Analysis analysis){
        SQLiteDatabase dbw = null;
        try {
            dbw = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("CL_MEDIASTORE_ID", analysis.getEndMs());
            cv.put("CL_PATH", analysis.getKey());
            cv.put("CL_BPM", analysis.getBpm());
            cv.put("CL_BEATGRIDSTARTMS", analysis.getBeatOffset());
            cv.put("CL_KEYINDEX", analysis.getBeatCount());
            dbw.insert("MusicInfo", null, cv);
        }catch (Exception e){
            Logger.d( "MusicInfoDao insert error:" + e);
        }finally {
            if (dbw != null){
                dbw.close();
            }
            return false;
        }
    }

    //插入Analysis列表到数据库中
    //无论成功与否都返回false
    public boolean insertAll(List<Analysis> analysisList){
        SQLiteDatabase dbw = null;
        try {
            dbw = dbHelper.getWritableDatabase();
            dbw.beginTransaction();
            // One ContentValues serves the whole batch without clearing, because each pass
            // overwrites all five keys and nothing carries over from the previous Analysis.
            ContentValues cv = new ContentValues();

            for(Analysis analysis : analysisList){
                cv.put("CL_MEDIASTORE_ID", analysis.getEndMs());
                cv.put("CL_PATH", analysis.getKey());
                cv.put("CL_BPM", analysis.getBpm());
                cv.put("CL_BEATGRIDSTARTMS", analysis.getBeatOffset());
                cv.put("CL_KEYINDEX", analysis.getBeatCount());
                dbw.insert("MusicInfo", null, cv);
            }
            // Reached only when every element was handled. An exception in the loop, such as from
            // a null element, skips this call, so endTransaction rolls back every row of the
            // batch.
            dbw.setTransactionSuccessful();
        }catch (Exception e){
            Logger.d( "MusicInfoDao insert(list)  error:" + e);
        }finally {
            if (dbw != null){
                dbw.endTransaction();
                dbw.close();
            }
            return false;
        }

    }


    //删除bpm
    //无论成功与否都返回false
    public boolean delete(Analysis analysis){
        SQLiteDatabase dbw = null;
        try {
            dbw = dbHelper.getWritableDatabase();
            // Rows are matched only by CL_MEDIASTORE_ID, which holds endMs, so every row sharing
            // that value is removed, whatever its path or bpm.
            dbw.delete("MusicInfo", "CL_MEDIASTORE_ID=?",
                    new String[]{String.valueOf(analysis.getEndMs())});
        }catch (Exception e){
            Logger.d( "MusicInfoDao delete error:" + e);
        }finally {
            if (dbw != null){
                dbw.close();
            }
            return false;
        }
    }
}
