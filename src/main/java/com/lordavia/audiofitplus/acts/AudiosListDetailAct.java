/*
 * Shows one list of songs in a RecyclerView and hands a choice back to the caller through
 * setResult. onCreate picks the mode from EXTRA_IS_ALBUM: an album or singer list arrives whole in
 * the intent, while a playlist's songs are read from MusicListDao by the list's id. showAudios
 * redraws after loading and after each removal, switching between the list and the no-data view.
 * audioList is non-null only in playlist mode, and that gates both Play all and removal.
 */
package com.lordavia.audiofitplus.acts;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.adapter.AudioListAdapter2;
import com.lordavia.audiofitplus.audiolist.AudioListFragment;
import com.lordavia.audiofitplus.audiolist.BottomMenuFragment;
import com.lordavia.audiofitplus.db.MusicListDao;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.entiy.AudioList;
import com.lordavia.common.act.BaseActivity;

import java.util.ArrayList;

/**
 * The songs of an album, a singer or a playlist.
 * Album or singer (EXTRA_IS_ALBUM, EXTRA_ALBUM_NAME, EXTRA_ALBUM_LIST): a tap picks the song,
 * returned as RESULT_OK with EXTRA_RESULT_AUDIO_PATH; the play button previews it.
 * Playlist (EXTRA_RESULT_AUDIO_LIST): its stored songs; a tap previews, "more" removes the song
 * from the list, Play all returns RESULT_OK with the songs in EXTRA_PLAY_AUDIO_LIST.
 */
public class AudiosListDetailAct extends BaseActivity {
    /** The preview player; null when nothing plays. */
    public MediaPlayer mediaPlayer;
    public String playingPath;

    private AudioListAdapter2 adapter;
    private RecyclerView recyclerView;
    private View noDataView;
    private View playAllButton;
    private AudioList audioList;
    /**
     * Both modes keep their songs here. Removals edit the list in place, and Play all returns it
     * as it stands at the moment of the click.
     */
    private ArrayList<Audio> audios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audios_list);
        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        noDataView = findViewById(R.id.noData);
        playAllButton = findViewById(R.id.play_all);
        TextView titleView = findViewById(R.id.list_title);
        // The adapter gets the path the caller passed, which may be null.
        adapter = new AudioListAdapter2(this, getIntent().getStringExtra("EXTRA_SELECT_AUDIO_PATH"));
        recyclerView.setAdapter(adapter);

        if (getIntent().getBooleanExtra("EXTRA_IS_ALBUM", false)) {
            titleView.setText(getIntent().getStringExtra("EXTRA_ALBUM_NAME"));
            // This is an unchecked cast. A missing extra gives null, which showAudios treats as an
            // empty list.
            audios = (ArrayList<Audio>) getIntent().getSerializableExtra("EXTRA_ALBUM_LIST");
            adapter.setListener(new AudioListAdapter2.OnAudioSelectListener() {
                @Override
                public void onAudioSelected(Audio audio) {
                    setResult(RESULT_OK, new Intent().putExtra("EXTRA_RESULT_AUDIO_PATH", audio.getPath()));
                    finish();
                }
            });
            showAudios(true);
        } else {
            audioList = getIntent().getParcelableExtra(AudioListFragment.EXTRA_RESULT_AUDIO_LIST);
            titleView.setText(audioList.getName());
            audios = new MusicListDao().getAudiosInList(audioList.getListId());
            playAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The field is read at the tap, so songs removed before then are left out of
                    // the result.
                    setResult(RESULT_OK, new Intent().putExtra(AudioListFragment.EXTRA_PLAY_AUDIO_LIST, audios));
                    finish();
                }
            });
            showAudios(false);
        }
    }

    /** The list, or "no data" when it is empty; Play all only for a playlist with songs. */
    private void showAudios(boolean editMode) {
        boolean any = audios != null && audios.size() > 0;
        recyclerView.setVisibility(any ? View.VISIBLE : View.GONE);
        noDataView.setVisibility(any ? View.GONE : View.VISIBLE);
        // In album mode audioList is null, so Play all never shows there.
        playAllButton.setVisibility(any && audioList != null ? View.VISIBLE : View.GONE);
        // When the list empties, the adapter is not updated; its old rows remain only in the
        // RecyclerView, which is now hidden.
        if (any) adapter.updateAudios(audios, editMode);
    }

    /** The playlist's menu for one song: remove it from the list. */
    public void showMoreOptions(final Audio audio) {
        BottomMenuFragment menu = new BottomMenuFragment();
        menu.setListener(new BottomMenuFragment.BottomMenuListener() {
            @Override
            public void onDelete() {
                new MusicListDao().deleteAudio(audioList.getListId(), audio.getType());
                // The song is also dropped from the in-memory list (matched by equals), so the
                // screen updates without reading the store again.
                audios.remove(audio);
                showAudios(false);
            }
        });
        // BottomMenuFragment is a framework DialogFragment, so it takes the framework fragment
        // manager, not the support one.
        menu.show(getFragmentManager(), "BottomMenu");
    }

    /** Stops and frees the preview player. */
    public void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            // Nulled after release so that a second call does nothing.
            mediaPlayer = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen pauses the preview through the adapter; the player itself is only
        // freed in onDestroy.
        adapter.pausePlayback();
    }

    @Override
    protected void onDestroy() {
        stopPlaying();
        super.onDestroy();
    }
}
