/*
 * Holds one audio track's metadata and selection flags, plus an optional source and analysis, and
 * carries part of them between components as a Parcelable. Only type, id, size, modifiedTime,
 * path, duration, uri, title, album, artist, genre, note and the selected, favorite, hidden and
 * checked flags cross the parcel. Source, analysis, dateAdded and the ringtone, notification,
 * music and alarm flags come back at their defaults. Two audios are equal when their paths are
 * equal, and hashCode follows the same rule.
 */
package com.lordavia.audiofitplus.entiy;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class Audio  implements Parcelable {

    public static final String ASSET_PREFIX="assents://";
    private AudioSource source;
    private String title;
    private long id;
    private long size;
    private long modifiedTime;
    private String path;
    private long duration;
    private Uri uri;
    private boolean checked;
    private String album;
    private String artist;
    private String genre;
    private boolean selected;
    private Analysis analysis;
    private boolean favorite;
    private boolean hidden;
    private int type;
    private String note;
    private long dateAdded;
    private boolean ringtone;
    private boolean notification;
    private boolean music;
    private boolean alarm;

    /**
     * Reads in exactly the order writeToParcel writes; changing one side without the other shifts
     * every later field. Each boolean is one byte, with nonzero meaning true.
     */
    protected Audio(Parcel in) {
        type = in.readInt();
        id = in.readLong();
        size = in.readLong();
        modifiedTime = in.readLong();
        path = in.readString();
        duration = in.readLong();
        // Uri's class loader lets the parcel rebuild the Uri object.
        uri = in.readParcelable(Uri.class.getClassLoader());
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        genre=in.readString();
        selected = in.readByte() != 0;
        favorite = in.readByte() != 0;
        hidden = in.readByte() != 0;
        checked = in.readByte() != 0;
        note=in.readString();
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Used by Parcel readers, and by AudioList to rebuild its audios.
     */
    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    public Audio(){

    }

    public AudioSource getSource() {
        return source;
    }

    /**
     * Also overwrites title with source.title, so a different title needs a setTitle call
     * afterwards; a null source throws NullPointerException.
     */
    public void setSource(AudioSource source) {
        this.source = source;
        setTitle(source.title);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * dateAdded and the four type flags below have setters only and are not parceled.
     */
    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public void setRingtone(boolean ringtone) {
        this.ringtone = ringtone;
    }

    public void setNotification(boolean notification) {
        this.notification = notification;
    }

    public void setMusic(boolean music) {
        this.music = music;
    }

    public void setAlarm(boolean alarm) {
        this.alarm = alarm;
    }

    public Analysis getAnalysis() {
        return analysis;
    }

    public void setAnalysis(Analysis analysis) {
        this.analysis = analysis;
    }

    /**
     * Compares path only, so two entries for the same file match whatever their other fields hold;
     * this audio's path must be non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Audio){
            Audio audio= (Audio) obj;
            if(path.equals(audio.path)) return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Follows equals: audios with the same path hash alike.
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor; the flags are passed on to the Uri.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel. writeLong(id);
        parcel.writeLong(size);
        parcel.writeLong(modifiedTime);
        parcel.writeString(path);
        parcel.writeLong(duration);
        parcel.writeParcelable(uri, i);
        parcel.writeString(title);
        parcel.writeString(album);
        parcel.writeString(artist);
        parcel.writeString(genre);
        parcel.writeByte((byte) (selected?1:0));
        parcel.writeByte((byte) (favorite?1:0));
        parcel.writeByte((byte) (hidden?1:0));
        parcel.writeByte((byte) (checked?1:0));
        parcel.writeString(note);
    }

}
