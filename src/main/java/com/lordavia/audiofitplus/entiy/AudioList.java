/*
 * A named, numbered playlist of Audio items that can be sent as a Parcelable. The list goes
 * through writeTypedList, so each Audio carries only the fields its own writeToParcel writes.
 */
package com.lordavia.audiofitplus.entiy;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class AudioList implements Parcelable{

    private ArrayList<Audio> audios;
    private int listId;
    private String name;

    public AudioList() {

    }

    /**
     * Reads listId, name, then the list, matching writeToParcel.
     */
    protected AudioList(Parcel in) {
        listId = in.readInt();
        name = in.readString();
        // Returns null when a null list was written, since writeTypedList marks a null list.
        audios=in.createTypedArrayList(Audio.CREATOR);
    }

    /**
     * Rebuilds lists through the Parcel constructor.
     */
    public static final Creator<AudioList> CREATOR = new Creator<AudioList>() {
        @Override
        public AudioList createFromParcel(Parcel in) {
            return new AudioList(in);
        }

        @Override
        public AudioList[] newArray(int size) {
            return new AudioList[size];
        }
    };

    /**
     * Returns the stored list itself, so changes made through it change this object.
     */
    public ArrayList<Audio> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<Audio> audios) {
        this.audios = audios;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(listId);
        parcel.writeString(name);
        // Keep this order in step with the Parcel constructor.
        parcel.writeTypedList(audios);
    }
}
