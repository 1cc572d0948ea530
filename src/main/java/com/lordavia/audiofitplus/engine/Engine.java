/*
 * Bridges Java to a native audio engine that is loaded when the class loads; playback, effects,
 * loops, jog and recording are native methods keyed by a long player id. Build it with a Context
 * on a thread that has a Looper: the constructor reads the device output sample rate and buffer
 * size and initializes the native side with them. Listeners are kept per player id, and the
 * private callback methods post events, analyzer data and load progress onto the Handler, which
 * looks the listener up again when each task runs. Recording keeps the pending file path so a
 * later saveRecord or cancelRecord can move or delete that file.
 */
package com.lordavia.audiofitplus.engine;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
*
* 播放引擎的主体类
*
* */
public class Engine {

    static {
        // Runs at class load, so the native methods are bound before any Engine exists, including
        // the context-free one built by analyzerMusic.
        System.loadLibrary("SuperpoweredExample");
    }

    private static ExecutorService mThreadPool= Executors.newFixedThreadPool(4);

    /**
     * Used to open raw resources and to get the APK path; null on instances built by the private
     * constructor.
     */
    private Context ctx;
    /**
     * Bound to the looper of the thread that ran the public constructor; every listener call goes
     * through it.
     */
    private Handler mHandler;
    /**
     * Beat counts in the form loop(playerId, beats, ...) takes: negatives are fractions of a beat,
     * positives are whole multiples.
     */
    public static final int[] LOOPBEATS={-32,-16,-8,-4,-2,1,2,4,8,16,32};
    /**
     * The two player ids that syncBpm treats as partners of each other.
     */
    public static final long MainPlayerAID = -1;
    public static final long MainPlayerBID = -2;
    public static final int ERRORCODE_BASE_ERROR=-1000;
    public static final int ERRORCODE_UN_OPEN_FILE=-1001;

    /**
     * One listener per player id; put replaces an earlier listener for the same id.
     */
    private LongSparseArray<PlayerCallBack> mPlayerEvents=new LongSparseArray<>();

    /**
     * Same as the ranged overload, with offset and length set to 0.
     */
    public static float[] analyzerMusic(String path) {
        return analyzerMusic(path,0,0);
    }

    /**
     * Builds a throwaway Engine through the private constructor, so no Context, Handler or native
     * init is set up; only the native analyzer is called on it, and its result is returned as is.
     */
    public static float[] analyzerMusic(String path,int offset,int length){
        return new Engine().analyzerBpm(path, offset, length);
    }


    /**
     * Leaves ctx and mHandler null; only analyzerMusic uses it.
     */
    private Engine() {
    }

    public Engine(Context ctx) {
        this.ctx = ctx;
        mHandler=new Handler();
        // Both stay null below API 17, where AudioManager has no output properties to read.
        String samplerateString = null, buffersizeString = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            samplerateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            buffersizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }
        // Defaults used when the device reports nothing; a non-numeric report would make parseInt
        // throw NumberFormatException.
        if (samplerateString == null) samplerateString = "44100";
        if (buffersizeString == null) buffersizeString = "512";

        // Some Superpowered init...
        SuperpoweredExample(Integer.parseInt(samplerateString), Integer.parseInt(buffersizeString));
    }

    public void registerPlayerEvent(long playerId, PlayerCallBack playerEvent){
        mPlayerEvents.put(playerId,playerEvent);
    }
    /**
     * Removes whatever listener is stored for the id; the listener argument is not compared.
     */
    public void unRegisterPlayerEvent(long playerId, PlayerCallBack playerEvent){
        mPlayerEvents.remove(playerId);
    }

    /**
     * Drops the listener before releasing the native player, so tasks already posted find no
     * listener and return without calling it.
     */
    public void destroyPlayer(long playerId){
        mPlayerEvents.remove(playerId);
        releasePlayer(playerId);
    }

    // Raw resources are read straight from the APK at their offset and length
    public long addToPool(int resId,boolean allowLoop){
        // openRawResourceFd gives the resource's byte range inside the APK file; offset and length
        // are cast to int before they are passed on.
        AssetFileDescriptor assetFileDescriptor=ctx.getResources().openRawResourceFd(resId);
        int offset= (int) assetFileDescriptor.getStartOffset();
        int length= (int) assetFileDescriptor.getLength();
        try {
            assetFileDescriptor.getParcelFileDescriptor().close();
            assetFileDescriptor.getParcelFileDescriptor().close();
        } catch (IOException e) {
            // A close failure is only logged; the range has already been read.
            Log.d("","Close error.");
        }

        // Returns the id that the native addToPool gives back.
        return addToPool(ctx.getPackageResourcePath(),offset,length,allowLoop);
    }

    /**
     * Same range lookup as addToPool(int, boolean), but loads the resource into the existing
     * player playerId through addToMainRes.
     */
    public void addToMain(long playerId,int resId) {
        AssetFileDescriptor assetFileDescriptor=ctx.getResources().openRawResourceFd(resId);
        int offset= (int) assetFileDescriptor.getStartOffset();
        int length= (int) assetFileDescriptor.getLength();
        try {
            assetFileDescriptor.getParcelFileDescriptor().close();
            assetFileDescriptor.getParcelFileDescriptor().close();
        } catch (IOException e) {
            Log.d("","Close error.");
        }

        addToMainRes(playerId,ctx.getPackageResourcePath(),offset,length);
    }

    /**
     * Applies the tempo with loopin and sync set, restarts the player in sync when its partner is
     * playing, then reports the clamped tempo.
     */
    public void syncBpm(long playerId, double bpm) {
        // Tempo is the target bpm over the track's own bpm, clamped to 0.2..2.0. A 100 bpm track
        // synced to 128 gives 1.28; synced to 250 it gives 2.5, cut to 2.0; synced to 10 it gives
        // 0.1, raised to 0.2.
        double tempo = bpm / getBpm(playerId);
        if(tempo>2.0){
            tempo=2.0;
        }
        if(tempo<0.2){
            tempo=0.2;
        }
        Log.d("app_tag","tempo:"+tempo+"   getBpm(playerId):"+getBpm(playerId));

            // Native tempo change with loopin and sync both true, unlike setTempo, which passes
            // loopin false.
            onTempo(playerId, tempo, true,true);
        Log.d("app_tag",playerId+"**** bpm:"+getCurrentBpm(playerId));
        boolean partnerPlaying=false;

            // Only the two main players have a partner. For any other id, partnerPlaying stays false
            // and playback is not touched.
            if(playerId==Engine.MainPlayerAID){
                partnerPlaying=isPlaying(Engine.MainPlayerBID);
            }else if(playerId==Engine.MainPlayerBID){
                partnerPlaying=isPlaying(Engine.MainPlayerAID);
            }

        // Starts this player with sync on, so it joins the partner that is already playing.
        if(partnerPlaying){
            onPlayPause(playerId,true,true);
        }
        // The listener hears the clamped tempo, not the requested bpm.
        PlayerCallBack playerEvent=mPlayerEvents.get(playerId);
        if(playerEvent==null) return;
        playerEvent.onTempoChanged(playerId,tempo);
    }

    /**
     * Reports the resulting current bpm through onBpmChanged rather than echoing the tempo.
     */
    public void setTempo(long playerId,double tempo,boolean sync){
        onTempo(playerId,tempo,false,sync);
        PlayerCallBack playerEvent=mPlayerEvents.get(playerId);
        if(playerEvent==null) return;
        playerEvent.onBpmChanged(playerId,getCurrentBpm(playerId));
    }

    // Positive beats multiply the beat length in ms, negative beats divide it
    public void loop(long playerId,int beats,boolean loopin,boolean sync){
        // beatMs holds one beat's length in ms. At 120 bpm it is 500 ms, so beats 4
        // gives 2000 ms and beats -4 gives 125 ms. A beats value of 0 takes the divide branch and
        // yields Infinity.
        double beatMs=60000.0/getCurrentBpm(playerId);
        double loopsize=beats>0?beatMs*beats:beatMs/-beats;
        // The loop starts at the player's current position and spans loopsize ms; the private
        // native overload does the work.
        loop(playerId,getCurrentPosition(playerId),loopsize,loopin,sync);
    }

    /**
     * An event with no data: passes a zero start, a zero value and null waveforms.
     */
    private void onPlayerEventCallback(final long playerId, final int event){
        Log.d("Engine"," onPlayerEventCallback playerId:"+playerId+",event:"+event);
        postCallbackToMain(playerId,event,0,0,null,null);
    }

    /**
     * The sampleRate argument is passed on as postCallbackToMain's startMs, and identifier as its
     * value.
     */
    private void onPlayerDataEventCallback(final long playerId, final int event,final float sampleRate,
                                           final int identifier, final char[] osc1,final char[] osc2){
        Log.d("Engine","onPlayerDataEventCallback playerId:"+playerId+",event:"+event+",startMs:"+sampleRate);
        postCallbackToMain(playerId,event,sampleRate,identifier,osc1,osc2);
    }

    /**
     * Posted on its own rather than through postCallbackToMain, so progress reaches onLoadProgress
     * with no event-code mapping.
     */
    private void onPlayerLoadProgress(final long playerId,final int progress){
        Log.d("Engine","onPlayerLoadProgress playerId:"+playerId+",progress:"+progress);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerCallBack playerEvent=mPlayerEvents.get(playerId);
                if(playerEvent ==null) return;
                playerEvent.onLoadProgress(playerId,progress);
            }
        });
    }

    /**
     * Runs on the Handler's thread and looks the listener up only when the task runs, so a
     * listener registered or removed in between decides who is called.
     */
    private void postCallbackToMain(final long playerId, final int eventType, final float startMs, final int value,
                                    final char[] osc1, final char[] osc2){
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                PlayerCallBack playerEvent=mPlayerEvents.get(playerId);
                Log.d("Engine","postCallbackToMain playerId:"+playerId+",event:"+eventType);
                if(playerEvent ==null) return;
                // Maps native codes to PlayerEvent; codes not listed here are dropped without
                // notice.
                switch (eventType){
                    case 7:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.LoopEnd);
                        break;
                    case 0:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.LoadSuccess);
                        break;
                    case 101:
                        // Code 101 with waveform data goes to onAnalyzerCompleted, with startMs
                        // and with value as splitSize; without osc2 it becomes a plain
                        // AnalyzerCompleted event.
                        if(osc2!=null){
                            playerEvent.onAnalyzerCompleted(playerId,startMs,value,osc1,osc2);
                        }else{
                            playerEvent.onPlayerEvent(playerId,Engine.PlayerEvent.AnalyzerCompleted);
                        }
                        break;
                    case 102:
                        playerEvent.onPlayerEvent(playerId,Engine.PlayerEvent.AnalyzerFailed);
                        break;
                    case 1:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.LoadError);
                        break;
                    case 2:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.HLSNetworkError);
                        break;
                    case 3:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.ProgressiveDownloadError);
                        break;
                    case 4:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.EOF);
                        break;
                    case 5:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.JogParameter);
                        break;
                    case 6:
                        playerEvent.onPlayerEvent(playerId, Engine.PlayerEvent.DurationChanged);
                        break;

                }
            }
        });
    }

    /**
     * On success the recording file is taken to be the target path plus .wav, so a to of
     * "/sdcard/mix" gives "/sdcard/mix.wav"; a failed start leaves any earlier path as it was.
     */
    public boolean record(String from,String to){
        boolean started=startRecord(from,to);
        if(started){
            recordFilePath=to+".wav";
        }
        return started;
    }

    /**
     * Path of the pending recording: set by a successful record, cleared by saveRecord or
     * cancelRecord.
     */
    private String recordFilePath;
    /**
     * Stops native recording, then moves the file to path unless it is already there. The listener
     * is called on the caller's thread and gets path on success, or null when the rename fails
     * (the file is then deleted) or when no recording is pending.
     */
    public void saveRecord(RecordSaveListener recordSaveListener,String path){
        stopRecord();
        if(recordFilePath!=null){
            boolean saved=true;
            File recordFile=new File(recordFilePath);
            if(!recordFilePath.equals(path)){
                saved=recordFile.renameTo(new File(path));
            }
            if(saved){
                recordSaveListener.onSaved(path);
                recordFilePath =null;
            }else{
                new File(recordFilePath).delete();
                recordFilePath =null;
                recordSaveListener.onSaved(null);
            }
        }else {
            recordSaveListener.onSaved(null);
        }
    }

    /**
     * Deletes the pending file and forgets it; with no pending recording it does nothing.
     */
    public void cancelRecord(){
        if(recordFilePath !=null){
            new File(recordFilePath).delete();
            recordFilePath =null;
        }
    }

    /**
     * Returns the pending file's name without its directory and the .wav suffix, so
     * "/sdcard/mix.wav" gives "mix"; null when nothing is pending.
     */
    public String getRecordFileName(){
        if(TextUtils.isEmpty(recordFilePath)) return null;
        File recordFile=new File(recordFilePath);
        String fileName=recordFile.getName();
        fileName=fileName.substring(0,fileName.indexOf(".wav"));
        return  fileName;
    }



    /**
     * Plays or pauses without sync.
     */
    public void onPlayPause(long playerId, boolean bPlaying) {
        onPlayPause(playerId,bPlaying,false);
    }

    /**
     * Gets the saved path, or null when nothing was saved.
     */
    public interface RecordSaveListener{
        void onSaved(String fileName);
    }

    /**
     * Built only in postCallbackToMain from native codes; the declaration order does not follow
     * the codes, e.g. LoopEnd is code 7 but is declared eighth.
     */
    public enum PlayerEvent {
        //加载成功
        LoadSuccess,
        LoadError,
        HLSNetworkError,
        //下载失败
        ProgressiveDownloadError,
        //结束
        EOF,
        JogParameter,
        DurationChanged,
        //loop结束
        LoopEnd,
        //解析完成
        AnalyzerCompleted,
        //解析失败
        AnalyzerFailed
    }

    /**
     * Every method is called on the Handler's thread, and only for the player id it was registered
     * under.
     */
    public interface PlayerCallBack{
        void onLoadProgress(long playerId,int progress);
        void onPlayerEvent(long playerId,PlayerEvent  event);
        void onBpmChanged(long playerId,double bpm);
        void onTempoChanged(long playerId,double tempo);
        /**
         * Called only for code 101 when osc2 is non-null; splitSize carries the native value.
         */
        void onAnalyzerCompleted(long playerId,float startMs, int splitSize,char[] osc1,char[] osc2);
    }

    /**
     * Native init with the output sample rate and buffer size, run by the public constructor.
     */
    public native void SuperpoweredExample(int samplerate, int buffersize);

    public native long addToPool(String path,int offset, int length, boolean allowLoop);
    public native long addToMain(long playerId,String path);
    public native long addToMainRes(long playerId,String path,int offset, int length);
    public native float[]  analyzerBpm(String path,int offset, int length);
    public native double setLoop(long playerId,boolean syncall);
    public native double getCurrentPosition(long playerId);
    public native double getBpm(long playerId);
    public native boolean isPlaying(long playerId);
    public native double getCurrentBpm(long playerId);
    /**
     * Reached through syncBpm and setTempo, which add the listener notification.
     */
    private native void onTempo(long playerId,double tempo,boolean loopin,boolean sync);
    public native void loopBetween(long playerId,double startMs, double endMs,boolean loopin,boolean sync);
    /**
     * Reached through the beat-based loop, which computes startMs and timeMs.
     */
    private native void loop(long playerId,double startMs ,double timeMs,boolean loopin,boolean sync);
    public native void exitLoop(long playerId,boolean sync);
    public native void onFxSelect(long playerId,int fx);
    public native void onFxValue(long playerId,int slider, int value);
    public native void onFxOff(long playerId);
    public native void onCrossfader(int value);
    public native void onPlayPause(long playerId,boolean bPlaying,boolean sync);
    public native void release();
    public native void  onEQBand(long playerId,int band,float gainValue);
    public native void onVol(long playerId,int vol);
    public native void onPitch(long playerId,int pitch);
    /**
     * Reached through destroyPlayer, after the listener is removed.
     */
    private native void releasePlayer(long playerId);
    /**
     * Called by record, which passes its to argument as bpmfile.
     */
    public native boolean startRecord(String audiofile, String bpmfile);
    /**
     * Called by saveRecord before the file is moved.
     */
    public native void stopRecord();
    public native void seek(long playerId,double percent);
    public native long getDurationMs(long playerId);
    public native void jogTouchBegin(long playerId,int touch_begin, int x, int y);
    public native void jogTick(long playerId,int jogCount, boolean fromTouch, float jogSound, int sampleRate, boolean isPlaying);
    public native void jogTouchEnd(long playerId,float sound, boolean isPlaying);
}
