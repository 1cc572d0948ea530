/*
 * Holds one video clip's id, start and end times, timestamps, path, duration, location and size,
 * and sends part of them as a Parcelable. Only id, startTime, endTime, createTime, modifiedTime,
 * path and duration are written and read, in that order, so latitude, longitude and size come back
 * as 0 on the receiving side. setLastModified and setModifiedTime both write the same modifiedTime
 * field.
 */
package com.lordavia.audiofitplus.entiy;

import android.os.Parcel;
import android.os.Parcelable;

public class Video implements Parcelable {
    public static final Creator<Video> CREATOR = new Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel in) {
            return new Video(in);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
    private int id;
    private double startTime;
    private double endTime;
    private long createTime;
    private long modifiedTime;
    private String path;
    private long duration;
    private double latitude;
    private double longitude;
    private long size;

    public Video() {
    }

    /**
     * Private, so instances from a parcel come only through CREATOR; it reads in writeToParcel's
     * order.
     */
    private Video(Parcel p) {
        id = p.readInt();
        startTime = p.readDouble();
        endTime = p.readDouble();
        createTime = p.readLong();
        modifiedTime = p.readLong();
        path = p.readString();
        duration = p.readLong();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setStartTime(double startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(double endTime) {
        this.endTime = endTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Same effect as setModifiedTime.
     */
    public void setLastModified(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getId() {
        return id;
    }

    public double getStartTime() {
        return startTime;
    }

    public double getEndTime() {
        return endTime;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public String getPath() {
        return path;
    }

    public long getDuration() {
        return duration;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The order must match the private Parcel constructor.
        parcel.writeInt(id);
        parcel.writeDouble(startTime);
        parcel.writeDouble(endTime);
        parcel.writeLong(createTime);
        parcel.writeLong(modifiedTime);
        parcel.writeString(path);
        parcel.writeLong(duration);
    }
}
