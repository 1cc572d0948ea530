/*
 * Hosts one song list fragment in R.id.audios_container and drives the options menu from the
 * activity's own state. onCreate picks either the recordings list or the picker list from the
 * intent, so exactly one of pickerFragment and myAudioFragment is set for the activity's life. The
 * menu is rebuilt for one of three states: the playlists screen pushed on the back stack, a
 * playlist being made (checkingAdapter set), or plain browsing. Making a playlist runs
 * askListName, which switches an adapter to check mode, then saveList, which stores the ticks and
 * switches the adapter back.
 */
package com.lordavia.audiofitplus.acts;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.adapter.AudioAdapter;
import com.lordavia.audiofitplus.audiolist.AudioListFragment;
import com.lordavia.audiofitplus.audiolist.AudioListFragment4;
import com.lordavia.audiofitplus.audiolist.AudioListFragment5;
import com.lordavia.audiofitplus.db.MusicListDao;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.entiy.AudioList;
import com.lordavia.audiofitplus.widget.ListNameDialog;
import com.lordavia.common.act.BaseActivity;

/**
 * The music screen. MainActivity starts it for a result (EXTRA_IS_SELECT, EXTRA_SELECT_AUDIO_PATH)
 * to pick a song for a deck: demo, local, album and singer tabs (AudioListFragment5).
 * SettingActivity starts it with EXTRA_MY_AUDIO to browse the user's recordings
 * (AudioListFragment4), where files can be deleted. The options menu follows the shown list:
 * analyse the BPM of the demo, local or recordings list; open the playlists (AudioListFragment);
 * make a playlist: a name, then the songs ticked in the demo or local list, then Save.
 */
public class AudiosAct extends BaseActivity {
    /**
     * Menu item ids; they only need to differ from each other, since onOptionsItemSelected
     * switches on them.
     */
    private static final int MENU_ANALYZE = 1;
    private static final int MENU_PLAYLISTS = 2;
    private static final int MENU_ADD_LIST = 3;
    private static final int MENU_SAVE_LIST = 4;

    /** The lists' preview player; null when nothing plays. */
    public MediaPlayer player;
    public String playingPath;
    /** Told by the recordings list when a file was deleted. */
    public AudioCallback audioCallback = new AudioCallback() {
        @Override
        public void onAudioDeleted(Audio audio) {
            // This is null on the picker screen, where no recordings list exists, so the callback
            // then does nothing.
            if (myAudioFragment != null) myAudioFragment.removeAudio(audio);
        }
    };

    private AudioListFragment5 pickerFragment;
    private AudioListFragment4 myAudioFragment;
    /** The list whose check boxes pick the songs of the playlist being made; null otherwise. */
    private AudioAdapter checkingAdapter;
    private String newListName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_audios);
        // May be null; the chosen list receives it as passed.
        String path = getIntent().getStringExtra("EXTRA_SELECT_AUDIO_PATH");
        Fragment fragment;
        if (getIntent().getBooleanExtra("EXTRA_MY_AUDIO", false)) {
            fragment = myAudioFragment = AudioListFragment4.newInstance(this, false, path);
        } else {
            fragment = pickerFragment = AudioListFragment5.newInstance(this, getIntent().getBooleanExtra("EXTRA_IS_SELECT", false), path);
        }
        // Not added to the back stack, so the count that onCreateOptionsMenu reads covers only the
        // playlists screen.
        getSupportFragmentManager().beginTransaction().add(R.id.audios_container, fragment).commit();
        // The playlists screen comes and goes through the back stack, so each push or pop rebuilds
        // the menu to match.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                invalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // While the playlists screen is pushed the menu stays empty; backing out pops it, and the
        // listener set in onCreate brings the items back.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            return true; // the playlists
        }
        // While a playlist is being made only Save is offered, so no other menu action can start
        // in the middle of the selection.
        if (checkingAdapter != null) {
            menu.add(0, MENU_SAVE_LIST, 0, R.string.save_list);
            return true;
        }
        // True on the recordings screen and on picker tabs 0 and 1. For example, on tab 2 (albums)
        // the menu holds only Playlists, and on the recordings screen it holds only Analyze.
        boolean songList = pickerFragment == null || pickerFragment.currentTab < 2;
        if (songList) menu.add(0, MENU_ANALYZE, 0, R.string.analyze);
        if (pickerFragment != null) {
            if (songList) menu.add(0, MENU_ADD_LIST, 0, R.string.add_list);
            menu.add(0, MENU_PLAYLISTS, 0, R.string.playlists);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ANALYZE:
                // Exactly one fragment is set (see onCreate), so on the else branch the picker is
                // non-null.
                if (myAudioFragment != null) {
                    myAudioFragment.analyzeAudios();
                } else {
                    pickerFragment.analyzeAudios();
                }
                return true;
            case MENU_PLAYLISTS:
                // The preview is released before the picker is hidden so that it does not keep
                // playing under the playlists.
                onPlaybackStopped();
                // hide, not replace, keeps the picker and its state alive, and back shows it
                // again. This item is only offered when pickerFragment is set.
                getSupportFragmentManager().beginTransaction().hide(pickerFragment)
                        .add(R.id.audios_container, new AudioListFragment()).addToBackStack(null).commit();
                return true;
            case MENU_ADD_LIST:
                askListName();
                return true;
            case MENU_SAVE_LIST:
                saveList();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** After a name, the shown list gets check boxes. */
    private void askListName() {
        ListNameDialog dialog = new ListNameDialog(this);
        dialog.setListener(new ListNameDialog.Callback() {
            // Cancelling sets no state, so the menu and the list stay as they were.
            @Override
            public void onCancel() {
            }

            @Override
            public void onNameEntered(String name) {
                newListName = name;
                // Tab 0 takes the demo adapter and any other tab takes the local one; Add list is
                // only offered on tabs 0 and 1.
                checkingAdapter = pickerFragment.currentTab == 0
                        ? pickerFragment.demoFragment.adapter : pickerFragment.localFragment.adapter;
                // The mode is set before refresh so the redrawn rows show check boxes;
                // invalidateOptionsMenu then swaps the menu to Save alone.
                checkingAdapter.setMode(AudioAdapter.MODE_CHECK);
                checkingAdapter.refresh();
                invalidateOptionsMenu();
            }
        });
        dialog.show();
    }

    /** Stores the playlist with the ticked songs; the list goes back to picking. */
    private void saveList() {
        AudioList list = new AudioList();
        list.setName(newListName);
        MusicListDao dao = new MusicListDao();
        // A result of -1 means the list row was not stored, and the && then skips inserting the
        // songs. The id is narrowed to int for insertAudios.
        long listId = dao.insertList(list);
        if (listId != -1 && dao.insertAudios((int) listId, checkingAdapter.getCheckedAudios())) {
            Toast.makeText(this, getString(R.string.list_saved, newListName), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show();
        }
        // This cleanup runs whether or not the save worked, so a failed save also drops the ticks.
        checkingAdapter.getCheckedAudios().clear();
        checkingAdapter.checkedStates.clear();
        // The adapter goes back to pick mode, and with checkingAdapter null the rebuilt menu shows
        // the browsing items again.
        checkingAdapter.setMode(AudioAdapter.MODE_PICK);
        checkingAdapter.refresh();
        checkingAdapter = null;
        invalidateOptionsMenu();
    }

    /** Stops and frees the preview player. */
    public void onPlaybackStopped() {
        if (player != null) {
            // Nulling after release lets later checks see that nothing plays, and makes a second
            // call do nothing.
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy() {
        // The player belongs to the activity, so it is freed here in case a preview is still
        // running.
        onPlaybackStopped();
        super.onDestroy();
    }

    public interface AudioCallback {
        void onAudioDeleted(Audio audio);
    }
}
