/*
 * Lists audios, one row per artist, in a vertical list, or shows a no-data layout when the list is
 * empty. Callers hand in the list and an artist-keyed map before the view exists, where
 * initAdapter applies them, or afterwards and then call refreshView. A tap opens the detail
 * activity with that row's artist and the map entry for it. A successful result from that activity
 * becomes the host activity's result, and the host then finishes. The adapter's player stops
 * whenever the fragment pauses or is hidden.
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

/**
 * 音频列表Fragment
 */

public class AlbumSingerFragment extends BaseFragment {
    private RecyclerView recyclerView;
    public AudioAdapter adapter;
    private List<Audio> audios = new ArrayList<>();
    /**
     * Keyed by artist name. The tap handler looks up audio.getArtist() exactly, so an artist with
     * no key sends a null list extra.
     */
    private Map<String, ArrayList<Audio>> albumMap = new HashMap<>();
    private String path;
    private LinearLayout noDataLayout;

    public void setAudios(List<Audio> list) {
        this.audios = list;
    }

    public void setAlbumMap(Map<String, ArrayList<Audio>> albumMap) {
        this.albumMap = albumMap;
    }

    /**
     * Does nothing until onCreateView has built the adapter. Before that, initAdapter applies
     * whatever setAudios stored, so an early setAudios needs no refresh.
     */
    public void refreshView() {
        if (adapter != null) {
            if (audios.size() > 0) {
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.loadAdsAt(3);
                adapter.setItems(audios);
            } else {
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The path is kept in the arguments bundle so onCreate can read it back. onCreate expects
     * arguments set by this factory.
     */
    public static AlbumSingerFragment newInstance(String selectedAudioPath) {
        AlbumSingerFragment fragment = new AlbumSingerFragment();
        Bundle args = new Bundle();
        args.putString("EXTRA_SELECT_AUDIO_PATH", selectedAudioPath);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        path = getArguments().getString("EXTRA_SELECT_AUDIO_PATH");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_album_singer, container, false);

        initViews(rootView);
        initAdapter();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Relies on onCreateView having created the adapter before the fragment can pause.
        adapter.stopPlayer();
    }

    private void initViews(View rootView) {
        noDataLayout =rootView.findViewById(R.id.noData);
        recyclerView =  rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lm);
    }

    private void initAdapter() {
        // Must run after initViews, because it sets the adapter on recyclerView and toggles
        // noDataLayout. The host activity must be an AudiosAct for this cast.
        adapter = new AudioAdapter((AudiosAct) getActivity(), true, new AudioAdapter.OnAudioClickListener() {
            @Override
            public void onAudioSelected(Audio audio) {
                // 跳转专辑列表
                String artist = audio.getArtist();
                // Request code 2 is the one onActivityResult checks. The path is passed on under
                // the same extra key this fragment received it with.
                startActivityForResult(new Intent(getContext(), AudiosListDetailAct.class)
                        .putExtra("EXTRA_IS_ALBUM", true)
                        .putExtra("EXTRA_ALBUM_LIST", (Serializable) albumMap.get(artist))
                        .putExtra("EXTRA_ALBUM_NAME", artist)
                        .putExtra("EXTRA_SELECT_AUDIO_PATH", path), 2);
            }
        }, path);
        // A row stands for a singer: it shows the artist and a tap opens the singer's songs.
        adapter.setMode(AudioAdapter.MODE_DELETE);
        recyclerView.setAdapter(adapter);

        if (audios.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.loadAdsAt(3);
            adapter.setItems(audios);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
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
        // Other request codes, or a cancelled detail screen, leave this fragment open. On OK, the
        // detail screen's intent becomes the host's result unchanged.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // 从专辑列表中选中了音频，跟随传递
            getActivity().setResult(Activity.RESULT_OK, data);
            getActivity().finish();
        }
    }
}
