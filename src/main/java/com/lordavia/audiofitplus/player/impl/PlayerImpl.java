/*
 * Implements Player with one of two back ends, chosen at each load: MediaPlayer for ordinary
 * files, or AudioTrackPlayTask when raw PCM output is requested. Each public call checks
 * useAudioTrack and forwards to the matching back end. In MediaPlayer mode this class keeps its
 * own PlaybackState and sends copies to the state listener, while a ProgressHandler tick reports
 * the position about once a second. In AudioTrack mode the task reports states itself through the
 * same listener. load must come before the control methods, because it creates the back end.
 */
package com.lordavia.audiofitplus.player.impl;

import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import com.lordavia.audiofitplus.player.Player;
import com.lordavia.audiofitplus.player.model.PlaybackState;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class PlayerImpl implements Player {
    protected static final int FLAG_PROGRESS = 1;
    private String path;
    /**
     * ProgressHandler uses the no-argument Handler constructor, so it binds to the looper of the
     * thread that creates this object. That thread needs a Looper, and all ticks and progress
     * callbacks run on it.
     */
    private Handler handler = new ProgressHandler(this);
    private MediaPlayer mediaPlayer;
    private ProgressListener progressListener;
    private boolean useAudioTrack;
    private AudioTrackPlayTask trackTask;
    private StateListener stateListener;
    private PlaybackState state;

    @Override
    public void load(String filePath) {
        load(filePath, false);
    }

    @Override
    public void load(String filePath, boolean outputPcm) {
        this.path = filePath;
        this.useAudioTrack = outputPcm;
        // Each load gets a fresh state, so a reload starts from IDLE rather than from the last
        // file's state.
        state = new PlaybackState();
        prepareTrack();
    }

    @Override
    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
        // A listener set before load reaches the task in prepareTrack; one set afterwards is
        // forwarded here.
        if(usesAudioTrack()) {
            trackTask.setListener(stateListener);
        }
    }

    @Override
    public void play() {
        if (usesAudioTrack()) {
            trackTask.play();
        } else {
            // Progress ticks start along with playback. They stop on COMPLETED, on ERROR, on
            // release, or when the progress listener is cleared.
            handler.sendEmptyMessage(FLAG_PROGRESS);
            mediaPlayer.start();
            state.setState(PlaybackState.STATE_PLAYING);
            dispatchState();
        }
    }

    @Override
    public void stop() {
        if (usesAudioTrack()) {
            trackTask.stop();
        } else {
            mediaPlayer.stop();
        }
    }

    @Override
    public void release() {
        // Ticks are removed before the back end is nulled, so no later tick on this looper reads a
        // null player.
        handler.removeMessages(FLAG_PROGRESS);
        if (usesAudioTrack()) {
            trackTask.release();
            trackTask = null;
        } else {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void pause() {
        if (usesAudioTrack()) {
            trackTask.pause();
        } else {
            mediaPlayer.pause();
            state.setState(PlaybackState.STATE_PAUSED);
            dispatchState();
        }
    }


    @Override
    public boolean isPlaying() {
        if (usesAudioTrack()) {
            // These null checks let isPlaying be called after release without failing.
            if (trackTask == null) return false;
            return trackTask.isPlaying();
        } else {
            if (mediaPlayer == null) return false;
            return mediaPlayer.isPlaying();
        }
    }

    @Override
    public int getDuration() {
        if (usesAudioTrack()) {
            return trackTask.getDuration();
        } else {
            return mediaPlayer.getDuration();
        }
    }

    @Override
    public void seekTo(int position) {
        if (usesAudioTrack()) {
            trackTask.reset();
        } else {
            mediaPlayer.seekTo(position);
        }
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
        // Clearing the listener stops the ticks. Setting a new listener does not restart them;
        // that happens on the next play or PREPARED.
        if (progressListener == null && handler.hasMessages(FLAG_PROGRESS)) {
            handler.removeMessages(FLAG_PROGRESS);
        }
    }

    private void prepareTrack() {
        if (usesAudioTrack()) {
            trackTask = new AudioTrackPlayTask(path,
                    AudioFormat.ENCODING_PCM_16BIT, 2, 44100);
            trackTask.setListener(stateListener);
            trackTask.initTrack();
        } else {
            prepareMediaPlayer();
        }
    }

    private void prepareMediaPlayer() {
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(path);
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    state.setState(PlaybackState.STATE_PREPARED);
                    dispatchState();
                }
            });
            mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    return false;
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    state.setState(PlaybackState.STATE_COMPLETED);
                    dispatchState();
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    state.setState(PlaybackState.STATE_ERROR);
                    dispatchState();
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true;
                }
            });
            // Synchronous prepare. If setDataSource or prepare throws IOException, it is logged
            // and ERROR is sent instead of PREPARING.
            mediaPlayer.prepare();
            state.setState(PlaybackState.STATE_PREPARING);
            dispatchState();
        } catch (IOException e) {
            e.printStackTrace();
            state.setState(PlaybackState.STATE_ERROR);
            dispatchState();
        }
    }

    private boolean usesAudioTrack() {
        return useAudioTrack;
    }

    private void dispatchState() {
        // PREPARED starts the progress ticks, and COMPLETED and ERROR stop them; other states
        // leave the ticks as they are.
        if (state.getState() == PlaybackState.STATE_PREPARED) {
            //准备后，启用进度
            handler.sendEmptyMessage(FLAG_PROGRESS);
        } else if (state.getState() == PlaybackState.STATE_COMPLETED
                || state.getState() == PlaybackState.STATE_ERROR) {
            if (handler.hasMessages(FLAG_PROGRESS)) {
                handler.removeMessages(FLAG_PROGRESS);
            }
        }
        if (stateListener != null) {
            // The listener gets a copy, so it cannot change this player's state object.
            stateListener.onStateChanged(new PlaybackState(state));
        }
    }

    private static class ProgressHandler extends Handler {
        /**
         * The weak reference keeps queued tick messages from holding the player reachable; once
         * the reference is cleared, the tick chain ends.
         */
        private WeakReference<PlayerImpl> playerRef;

        public ProgressHandler(PlayerImpl player) {
            playerRef = new WeakReference<>(player);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FLAG_PROGRESS) {
                if (playerRef.get() == null) return;
                PlayerImpl player = playerRef.get();
                int progress;
                if (player.usesAudioTrack()) {
                    progress = player.trackTask.getPosition();
                } else {
                    progress = player.mediaPlayer.getCurrentPosition();
                }
                if (player.progressListener != null) player.progressListener.onProgress(progress);
                // Each tick is aimed at the next whole second of position. At 2350 ms the delay is
                // 1000 - 350 = 650 ms; at 3000 ms it is a full 1000 ms.
                this.sendEmptyMessageDelayed(FLAG_PROGRESS, 1000 - progress % 1000);
            }
        }
    }

}
