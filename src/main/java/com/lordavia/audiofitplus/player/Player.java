/*
 * Defines the playback contract used by PlayerImpl: load a file, attach state and progress
 * listeners, then control playback with play, pause, seekTo, stop and release.
 */
package com.lordavia.audiofitplus.player;

import com.lordavia.audiofitplus.player.model.PlaybackState;

/**
 * 播放音频文件接口
 */

public interface Player {

    void load(String filePath);

    /**
     * In PlayerImpl, outputPcm set to true plays the file as raw PCM through AudioTrackPlayTask;
     * false uses MediaPlayer.
     */
    void load(String filePath, boolean outputPcm);

    void setStateListener(StateListener listener);

    void setProgressListener(ProgressListener listener);

    void play();

    void seekTo(int position);

    void stop();

    void pause();

    void release();

    boolean isPlaying();

    int getDuration();

    interface ProgressListener {

        /**
         * 播放进度改变
         *
         * @param position 当前进度值
         */
        void onProgress(int position);
    }

    interface StateListener {
        /**
         * 播放状态改变回调
         *
         * @param state 改变的状态
         */
        void onStateChanged(PlaybackState state);
    }

}
