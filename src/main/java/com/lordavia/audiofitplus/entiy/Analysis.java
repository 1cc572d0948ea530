/*
 * Holds analysis results for a track: a start and end time in ms, a key, a bpm, a beat offset and
 * a beat count. The fields are plain get/set pairs with no checks; Audio keeps one through
 * setAnalysis but does not parcel it.
 */
package com.lordavia.audiofitplus.entiy;

public class Analysis {
    private long startMs;
    private long endMs;
    private String key;
    private double bpm;
    private double beatOffset;
    private int beatCount;

    public long getStartMs() {
        return startMs;
    }

    public void setStartMs(long startMs) {
        this.startMs = startMs;
    }

    public long getEndMs() {
        return endMs;
    }

    public void setEndMs(long endMs) {
        this.endMs = endMs;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public double getBpm() {
        return bpm;
    }

    public void setBpm(double bpm) {
        this.bpm = bpm;
    }

    public double getBeatOffset() {
        return beatOffset;
    }

    public void setBeatOffset(double beatOffset) {
        this.beatOffset = beatOffset;
    }

    public int getBeatCount() {
        return beatCount;
    }

    public void setBeatCount(int beatCount) {
        this.beatCount = beatCount;
    }
}
