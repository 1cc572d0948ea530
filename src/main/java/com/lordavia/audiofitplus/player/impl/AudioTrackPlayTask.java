/*
 * Plays a raw PCM file through an AudioTrack in streaming mode. initTrack must run first, because
 * play, pause, stop and release all use the track it creates. play starts the track and hands a
 * writer to the app executor. The writer skips the bytes already written, then copies the file
 * into the track in chunks of 160 * 1000 bytes until the end of the file or until playing is
 * cleared. State changes reach the listener on the main thread as copies.
 */
package com.lordavia.audiofitplus.player.impl;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.lordavia.audiofitplus.player.AudioBufferUtil;
import com.lordavia.audiofitplus.player.Player;
import com.lordavia.audiofitplus.player.model.PlaybackState;
import com.lordavia.common.MyApp;

import java.io.File;
import java.io.FileInputStream;

/**
 * AudioTrack播放音频文件
 */

public class AudioTrackPlayTask{
    private AudioTrack track;
    /**
     * 编码格式
     */
    private int encoding = AudioFormat.ENCODING_PCM_16BIT;
    private int channels = 1;
    private int sampleRate = 44100;

    /**
     * Written by the controlling thread and read by the writer loop, hence volatile. Clearing it
     * ends the loop after the loop's current read.
     */
    private volatile boolean playing = true;
    private String filePath;
    private byte[] buffer = new byte[160 * 1000];
    /**
     * Holds the file offset of the data already written. It survives pause and play, so resuming
     * continues where the last writer stopped, and it is changed only inside the synchronized
     * writer.
     */
    private long bytesRead = 0;
    private Player.StateListener mediaPlayerListener;
    private PlaybackState state = new PlaybackState();

    public AudioTrackPlayTask(String path, int encoding, int channels, int sampleRate) {
        this.filePath = path;
        this.encoding = encoding;
        this.channels = channels;
        this.sampleRate = sampleRate;
    }

    public AudioTrackPlayTask(String path) {
        this(path, AudioFormat.ENCODING_PCM_16BIT, 1, 44100);
    }

    public void stop() {
        Log.d("AudioTrackPlayTask", "stop");
        playing = false;
        track.stop();
    }

    public void pause() {
        Log.d("AudioTrackPlayTask", "icon_pause");
        playing = false;
        track.pause();
        state.setState(PlaybackState.STATE_PAUSED);
        notifyListener();
    }

    public void release() {
        Log.d("AudioTrackPlayTask", "release");
        playing = false;
        track.release();
    }

    public void play() {
        Log.d("AudioTrackPlayTask", "icon_play");
        playing = true;
        track.play();
        writeAudioData();
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setListener(Player.StateListener mediaPlayerListener) {
        this.mediaPlayerListener = mediaPlayerListener;
    }

    public int getDuration() {
        return 0;
    }

    public int getPosition() {
        return 0;
    }

    public void reset() {
    }

    /**
     * 初始化音频轨道
     */
    public void initTrack() {
        state.setState(PlaybackState.STATE_IDLE);
        notifyListener();
        // The per-channel size is scaled by the channel count. Stereo 16-bit at 44100 Hz gives 2 ×
        // 8960 = 17920 bytes when the platform minimum is smaller. Any channel count other than 2
        // is treated as mono.
        int bufferSize = channels * AudioBufferUtil.getBufferSize(sampleRate, encoding == AudioFormat.ENCODING_PCM_8BIT
                ? AudioBufferUtil.PcmFormat.PCM_8BIT : AudioBufferUtil.PcmFormat.PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
                channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
                encoding, bufferSize, AudioTrack.MODE_STREAM);
        track.setStereoVolume(1.0F, 1.0F);
    }

    public void writeAudioData() {
        state.setState(PlaybackState.STATE_PREPARING);
        notifyListener();
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // One writer at a time: a play() that comes while the last writer is still in its
                // loop (as in write() on a paused track) waits for it and then goes on from bytesRead.
                synchronized (AudioTrackPlayTask.this) {
                    File file = new File(filePath);
                    System.out.println(file.length());
                    try {
                        FileInputStream inputStream = new FileInputStream(file);
                        //跳过已经读取过的byte
                        inputStream.skip(bytesRead);
                        int i;
                        state.setState(PlaybackState.STATE_PLAYING);
                        notifyListener();
                        // The read happens before playing is tested. A chunk read after pause is
                        // therefore neither written nor counted, and the next play reads it again
                        // from bytesRead.
                        while ((i = inputStream.read(buffer)) >= 0 && playing) {
                            System.out.println("write pcm data");
                            // In stream mode this write blocks until the track has taken the data,
                            // which paces the loop to playback speed.
                            track.write(buffer, 0, i);
                            bytesRead += i;
                        }
                        inputStream.close();
                        // COMPLETED is reported at end of file only; after pause, stop or release the
                        // writer just lets go. The track stays open for the next play; release() frees it.
                        if (i < 0) {
                            playing = false;
                            state.setState(PlaybackState.STATE_COMPLETED);
                            notifyListener();
                        }

                    } catch (Exception e) {
                        Log.w("LordaViaMediaPlayer", e);
                        state.setState(PlaybackState.STATE_ERROR);
                        notifyListener();
                    }
                }
            }
        });
    }

    private void notifyListener() {
        if (mediaPlayerListener != null) {
            MyApp.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The copy is made when the posted runnable runs, so it carries the state at
                    // that moment, and the listener cannot change the task's own object.
                    mediaPlayerListener.onStateChanged(new PlaybackState(state));
                }
            });
        }
    }

}
