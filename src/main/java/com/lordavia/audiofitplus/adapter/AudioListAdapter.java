/*
 * Shows playlists as rows with the list name, its audio count and a cover taken from its first
 * audio. The adapter reads from a list that setAudioLists replaces by reference and redraws in
 * full. Tapping a row starts the detail activity for a result with the row position and the
 * playlist as extras, and the more button hands the playlist to the host fragment's menu.
 */
package com.lordavia.audiofitplus.adapter;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosListDetailAct;
import com.lordavia.audiofitplus.audiolist.AudioListFragment;
import com.lordavia.audiofitplus.util.ThumbnailCaches;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.entiy.AudioList;

import java.util.ArrayList;
import java.util.List;

public class AudioListAdapter extends RecyclerView.Adapter {
    private List<AudioList> audioLists = new ArrayList<>();
    private AudioListFragment host;

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // There is only one row layout, so viewType is not used when creating holders.
        return inflateViewHolder(parent, viewType);
    }

    public AudioListAdapter(AudioListFragment host) {
        this.host = host;
    }

    public List<AudioList> getAudioLists() {
        return audioLists;
    }

    /**
     * Keeps the caller's list itself, so later changes to it show up only after another notify
     * call.
     */
    public void setAudioLists(List<AudioList> audioLists) {
        this.audioLists = audioLists;
        notifyDataSetChanged();
    }

    @NonNull
    public AudioListViewHolder inflateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AudioListViewHolder(LayoutInflater.from(host.getActivity()).inflate(R.layout.audio_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        AudioListViewHolder vh = (AudioListViewHolder) holder;
        final AudioList audioList = audioLists.get(position);
        vh.name.setText(audioList.getName());
        // The first audio's path is the cover key; a list that is null or empty still gets a
        // display call, so the recycled icon is always rebound.
        if (audioList.getAudios() != null && audioList.getAudios().size() > 0) {
            Audio cover = audioList.getAudios().get(0);
            ThumbnailCaches.getPlaylist().getPlaylistCache().display(cover.getPath(), vh.icon);
        } else {
            ThumbnailCaches.getPlaylist().getPlaylistCache().display("", vh.icon);
        }
        // A null audio list counts as 0; three audios give "3 " followed by the audio_count
        // string.
        vh.count.setText((audioList.getAudios() != null ? audioList.getAudios().size() : 0) + " " + host.getResources().getString(R.string.audio_count));
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1; the position passed is the one captured at bind time, which the
                // caller can use to locate the playlist when the result arrives.
                host.startActivityForResult(new Intent(host.getContext(), AudiosListDetailAct.class)
                                .putExtra("EXTRA_RESULT_LIST_POSITION", position)
                                .putExtra("EXTRA_RESULT_AUDIO_LIST", audioList)
                        , 1);
            }
        });
        vh.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu shown for the playlist is the host fragment's showAudioMenu.
                host.showAudioMenu(audioList);
            }
        });
    }

    @Override
    public int getItemCount() {
        return audioLists.size();
    }

    private static class AudioListViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView count;
        ImageView icon;
        ImageButton moreButton;
        View itemView;

        AudioListViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.name);
            count = view.findViewById(R.id.count);
            icon = view.findViewById(R.id.icon);
            moreButton = view.findViewById(R.id.more);
            this.itemView = view;
        }
    }
}
