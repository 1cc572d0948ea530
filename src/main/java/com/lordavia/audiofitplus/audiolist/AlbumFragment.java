/*
 * Shows audio entries in a vertical list, where each row opens a detail screen for the album that
 * the row's genre names. The host must pass the data in with setAudios and setAlbumMap before the
 * view is built, or call updateView afterwards. A tap looks up the genre in albumMap and starts
 * AudiosListDetailAct with request code 2. If that screen returns RESULT_OK, the result is passed
 * on to the host activity, which then finishes. The adapter's player is stopped when the fragment
 * pauses or is hidden.
 */
package com.lordavia.audiofitplus.audiolist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.acts.AudiosListDetailAct;
import com.lordavia.audiofitplus.adapter.AudioAdapter;
import com.lordavia.audiofitplus.entiy.Audio;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumFragment extends BaseFragment {

    /**
     * Stays null until onCreateView runs setupAdapter, which is why updateView checks it before
     * touching the views.
     */
    public AudioAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayout noDataView;
    private String selectedPath;
    /**
     * Starts empty so setupAdapter can read its size safely; setAudios swaps in the caller's list
     * by reference.
     */
    private List<Audio> audios = new ArrayList<>();
    /**
     * Keyed by the string that Audio.getGenre returns, because onAudioSelected looks entries up
     * with that value.
     */
    private Map<String, ArrayList<Audio>> albumMap = new HashMap<>();

    public void setAudios(List<Audio> audios) {
        this.audios = audios;
    }

    public void setAlbumMap(Map<String, ArrayList<Audio>> albumMap) {
        this.albumMap = albumMap;
    }

    /**
     * Does nothing before the view exists; with an adapter present it shows either the list or the
     * no-data view for the current audios.
     */
    public void updateView() {
        if (adapter != null) {
            if (audios.size() > 0) {
                recyclerView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                adapter.loadAdsAt(2);
                adapter.setItems(audios);
            } else {
                recyclerView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Use this factory to create the fragment, because onCreate reads the selected path from the
     * arguments set here.
     */
    public static AlbumFragment newInstance(String selectedPath) {

        AlbumFragment fragment = new AlbumFragment();

        Bundle args = new Bundle();
        args.putString("EXTRA_SELECT_AUDIO_PATH", selectedPath);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null if the fragment was made without newInstance, and this line would
        // then throw.
        selectedPath = getArguments().getString("EXTRA_SELECT_AUDIO_PATH");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_album_singer, container, false);
        bindViews(view);
        setupAdapter();
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // adapter is set by this point because onCreateView always runs before onPause.
        adapter.stopPlayer();
    }

    private void bindViews(View rootView) {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager manger = new LinearLayoutManager(getContext());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manger);
        noDataView = (LinearLayout) rootView.findViewById(R.id.noData);
    }

    private void setupAdapter() {
        // The cast throws ClassCastException unless the host activity is an AudiosAct.
        adapter = new AudioAdapter((AudiosAct) getActivity(), true,
                new AudioAdapter.OnAudioClickListener() {
                    @Override
                    public void onAudioSelected(Audio audio) {
                        // If albumMap has no entry for this genre, a null list is sent as
                        // EXTRA_ALBUM_LIST.
                        String albumName = audio.getGenre();
                        // Request code 2 must match the check in onActivityResult, or the detail
                        // screen's result is ignored.
                        startActivityForResult(new Intent(getContext(), AudiosListDetailAct.class)
                                        .putExtra("EXTRA_IS_ALBUM", true)
                                        .putExtra("EXTRA_ALBUM_LIST", (Serializable) albumMap.get(albumName))
                                        .putExtra("EXTRA_ALBUM_NAME", albumName)
                                        .putExtra("EXTRA_SELECT_AUDIO_PATH", selectedPath)
                                , 2);
                    }
                }, selectedPath);
        // A row stands for an album: it shows the album (genre) name and a tap opens it.
        adapter.setMode(AudioAdapter.MODE_SELECT);
        recyclerView.setAdapter(adapter);
        // Called before setItems here, in the same order as updateView, so both paths fill the
        // adapter the same way.
        adapter.loadAdsAt(2);
        if (audios.size() > 0) {
            noDataView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.setItems(audios);
        } else {
            noDataView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden) {
            adapter.stopPlayer();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Sets this result on the host and finishes it, so the host's caller gets the data as if
        // the host had produced it.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
}
