/*
 * Holds a playback state code, a position and an extra int. Each player back end changes its own
 * instance and passes copies made with the copy constructor to listeners.
 */
package com.lordavia.audiofitplus.player.model;

/**
 * 音乐播放状态及进度
 */

public class PlaybackState {
    /**
     * 初始化
     */
    public static final int STATE_IDLE = 0;
    /**
     * 播放准备工作
     */
    public static final int STATE_PREPARING = 1;
    /**
     * 播放就绪
     */
    public static final int STATE_PREPARED = 2;
    /**
     * 正在播放
     */
    public static final int STATE_PLAYING = 3;
    /**
     * 暂停
     */
    public static final int STATE_PAUSED = 4;
    /**
     * 播放结束
     */
    public static final int STATE_COMPLETED = 5;
    /**
     * 错误
     */
    public static final int STATE_ERROR = 6;

    /**
     * Holds one of the STATE_ constants, 0 to 6; setState does not check the range.
     */
    private int state;
    private long position;
    private int extra;

    public PlaybackState(int state, long position, int extra) {
        this.state = state;
        this.position = position;
        this.extra = extra;
    }

    /**
     * Starts at IDLE with position 0; extra keeps the int default of 0.
     */
    public PlaybackState() {
        this.state = STATE_IDLE;
        this.position = 0;
    }

    /**
     * Copies all three fields, giving listeners a snapshot that is separate from the player's
     * object.
     */
    public PlaybackState(PlaybackState state) {
        this.state = state.state;
        this.position = state.position;
        this.extra = state.extra;
    }

    public int getState() {
        return this.state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public long getPosition() {
        return this.position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getExtra() {
        return extra;
    }

    public void setExtra(int extra) {
        this.extra = extra;
    }

}
