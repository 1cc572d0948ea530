/*
 * Drives the playlist and album flows end to end under Robolectric. The picker screen, AudiosAct,
 * comes from the shared helpers in AudiosActTest. When a row is tapped, the test builds the detail
 * activity itself from the intent the picker asked to start. store() seeds playlists straight
 * through MusicListDao, using demo() for asset-style paths or local() for real WAV files in a
 * temporary folder, and the assertions read that same DAO back. Results travel by hand: each
 * activity's result code and intent are handed to the one that asked, with receiveResult, up to
 * MainActivity in one test.
 */
package com.lordavia.audiofitplus.acts;

import static com.lordavia.audiofitplus.acts.AudiosActTest.list;
import static com.lordavia.audiofitplus.acts.AudiosActTest.picker;
import static com.lordavia.audiofitplus.acts.AudiosActTest.song;
import static com.lordavia.audiofitplus.acts.AudiosActTest.tab;
import static com.lordavia.audiofitplus.acts.AudiosActTest.text;
import static com.lordavia.audiofitplus.acts.AudiosActTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.db.MusicListDao;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.entiy.AudioList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Playlists, through AudiosAct as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Gives each test a new directory for the WAV files that local() writes.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Seeds playlists before a test and checks afterwards what the app wrote into the same store.
     */
    private final MusicListDao dao = new MusicListDao();

    @Before
    public void setUp() {
        // The media list is static in AudiosActTest, so without this clear, songs added by an
        // earlier test would still show in this one's lists.
        AudiosActTest.media.clear();
        // Every data source reports a 2200 ms duration and no preparation delay, so players
        // prepare at once and can start without decoding anything.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2200, 0));
    }

    @Test
    public void createAPlaylist() throws Exception {
        AudiosAct act = picker();
        RecyclerView songs = list(picker(act).demoFragment);
        // Seven songs must be loaded, and at least three rows laid out, because rows 0 and 2 are
        // clicked below.
        waitFor(() -> songs.getAdapter().getItemCount() == 7 && songs.getChildCount() > 2);
        shadowOf(act).clickMenuItem(3);   // New playlist
        Dialog name = ShadowDialog.getLatestDialog();
        name.findViewById(R.id.butOK).performClick();
        // Pressing OK with a blank name must be refused with a toast. The same dialog stays open,
        // so its views are reused for the real name.
        assertEquals(act.getString(R.string.list_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.filename)).setText("Party");
        name.findViewById(R.id.butOK).performClick();
        // The selection buttons show only after a name is accepted, and that happens through
        // posted work, so the test waits for them.
        waitFor(() -> songs.getChildAt(0).findViewById(R.id.rbSelect).getVisibility() == View.VISIBLE);
        songs.getChildAt(0).findViewById(R.id.rbSelect).performClick();
        songs.getChildAt(2).findViewById(R.id.rbSelect).performClick();
        shadowOf(act).clickMenuItem(4);   // Save
        // The selection buttons going back to GONE is the sign that the save has finished, so the
        // DAO can be read after this.
        waitFor(() -> songs.getChildAt(0).findViewById(R.id.rbSelect).getVisibility() == View.GONE);

        List<AudioList> lists = dao.getAllLists();
        assertEquals(1, lists.size());
        assertEquals("Party", lists.get(0).getName());
        assertEquals("assents://Club.mp3", lists.get(0).getAudios().get(0).getPath());
        assertEquals("Hurry Up", lists.get(0).getAudios().get(1).getAlbum());
    }

    @Test
    public void seeThePlaylists() throws Exception {
        store("Party", demo("Club"), demo("Sugar"));
        RecyclerView lists = playlists(picker());
        View row = lists.getChildAt(0);
        assertEquals("Party", text(row, R.id.name));
        // Two stored songs give the count text "2 audio".
        assertEquals("2 audio", text(row, R.id.count));
        ImageView cover = row.findViewById(R.id.icon);
        // The cover loads asynchronously. Comparing the resource the bitmap was made from shows
        // that the row took its image from the first song, Club.
        waitFor(() -> cover.getDrawable() instanceof BitmapDrawable && R.drawable.club
                == shadowOf(((BitmapDrawable) cover.getDrawable()).getBitmap()).getCreatedFromResId());
    }

    @Test
    public void openAPlaylistPreviewAndRemoveASong() throws Exception {
        // The songs are real files, so the player in the detail screen gets paths it can open.
        store("Party", local("one.wav"), local("two.wav"));
        AudiosAct act = picker();
        AudiosListDetailAct detail = open(act, playlists(act).getChildAt(0));
        RecyclerView songs = detail.findViewById(R.id.recyclerView);
        waitFor(() -> songs.getChildCount() == 2);
        // Tapping a row previews that song. The player must be playing, and playingPath must name
        // the first file.
        songs.getChildAt(0).performClick();
        assertTrue(detail.mediaPlayer.isPlaying());
        assertTrue(detail.playingPath.endsWith("one.wav"));
        songs.getChildAt(1).findViewById(R.id.more).performClick();
        // The second row's more button adds a dialog fragment tagged BottomMenu through posted
        // work, so the test waits for it before clicking delete.
        waitFor(() -> detail.getFragmentManager().findFragmentByTag("BottomMenu") != null);
        DialogFragment menu = (DialogFragment) detail.getFragmentManager().findFragmentByTag("BottomMenu");
        menu.getView().findViewById(R.id.bottom_menu_delete).performClick();
        waitFor(() -> songs.getAdapter().getItemCount() == 1);
        // The deletion must reach the database, not just shrink the adapter.
        assertEquals(1, dao.getAudiosInList(dao.getAllLists().get(0).getListId()).size());
    }

    @Test
    public void playAllComesBackAsResult5AndTheMixerPlaysIt() throws Exception {
        store("Party", local("one.wav"), local("two.wav"));
        MainActivity main = AudiosActTest.mixer();
        main.findViewById(R.id.addMusicA).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        // The picker is built from the exact intent the mixer started, so it runs with whatever
        // extras the mixer put in it.
        AudiosAct act = Robolectric.buildActivity(AudiosAct.class, request).setup().get();
        AudiosListDetailAct detail = open(act, playlists(act).getChildAt(0));
        detail.findViewById(R.id.play_all).performClick();
        assertTrue(detail.isFinishing());
        // Robolectric does not pass results between activities built by hand, so the detail
        // screen's result code and intent are delivered to the picker here.
        shadowOf(act).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(act.isFinishing());
        // Play all ends the picker with result code 5, and the whole list rides along under
        // EXTRA_PLAY_AUDIO_LIST.
        assertEquals(5, shadowOf(act).getResultCode());
        ArrayList<Audio> list = (ArrayList<Audio>) shadowOf(act).getResultIntent().getSerializableExtra("EXTRA_PLAY_AUDIO_LIST");
        assertEquals(2, list.size());
        assertTrue(list.get(1).getPath().endsWith("two.wav"));
        shadowOf(main).receiveResult(request, 5, shadowOf(act).getResultIntent());
        // Deck A's title must become "one", the first file's name without ".wav", which shows that
        // the mixer took the list and started it.
        waitFor(() -> "one".equals(text(main.getWindow().getDecorView(), R.id.tvTitleA)));
    }

    @Test
    public void openAnAlbumAndPickASong() throws Exception {
        song(folder, "beat.wav", "Beat", "DJ A", "Alpha");
        File drum = song(folder, "drum.wav", "Drum", "DJ B", "Alpha");
        Robolectric.setupContentProvider(AudiosActTest.MediaStand.class, "media");
        AudiosAct act = picker();
        Fragment f = picker(act);   // its view made again loads the songs once more
        act.getSupportFragmentManager().beginTransaction().detach(f).commitNow();
        // With commitNow, both the detach and the attach finish before the next line, so the
        // reload has already started by the time the album tab opens.
        act.getSupportFragmentManager().beginTransaction().attach(f).commitNow();
        tab(act, 2);
        RecyclerView albums = list(AudiosActTest.fragment(act, "AlbumFragment"));
        // Both songs share the album Alpha, so exactly one album row is expected.
        waitFor(() -> albums.getChildCount() == 1);
        AudiosListDetailAct detail = open(act, albums.getChildAt(0));
        assertEquals("Alpha", detail.getIntent().getStringExtra("EXTRA_ALBUM_NAME"));
        RecyclerView songs = detail.findViewById(R.id.recyclerView);
        waitFor(() -> songs.getChildCount() == 2);
        // The second song row is expected to be drum.wav, as the path check below requires.
        songs.getChildAt(1).performClick();
        shadowOf(act).receiveResult(detail.getIntent(), shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        assertTrue(act.isFinishing());
        // Picking a single song ends the picker with RESULT_OK and the path in
        // EXTRA_RESULT_AUDIO_PATH, unlike play all's code 5.
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(drum.getPath(), shadowOf(act).getResultIntent().getStringExtra("EXTRA_RESULT_AUDIO_PATH"));
    }

    @Test
    public void deleteAPlaylist() throws Exception {
        store("Party", local("one.wav"));
        AudiosAct act = picker();
        RecyclerView lists = playlists(act);
        lists.getChildAt(0).findViewById(R.id.more).performClick();
        // On the picker screen, the menu is looked up in the platform fragment manager, not the
        // support one.
        waitFor(() -> act.getFragmentManager().findFragmentByTag("BottomMenu") != null);
        ((DialogFragment) act.getFragmentManager().findFragmentByTag("BottomMenu")).getView()
                .findViewById(R.id.bottom_menu_delete).performClick();
        // noData sits beside the list in the same parent. It becomes visible once the last
        // playlist is gone.
        View noData = ((View) lists.getParent()).findViewById(R.id.noData);
        waitFor(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(0, dao.getAllLists().size());
    }

    // ---------------------------------------------------------------- helpers

    private void store(String name, Audio... audios) {
        AudioList list = new AudioList();
        list.setName(name);
        // insertList's id is narrowed to int for insertAudios, and the songs are copied into an
        // ArrayList, the type insertAudios receives here.
        dao.insertAudios((int) dao.insertList(list), new ArrayList<>(Arrays.asList(audios)));
    }

    private static Audio demo(String title) {
        Audio audio = new Audio();
        audio.setAlbum(title);
        audio.setPath("assents://" + title + ".mp3");
        return audio;
    }

    private Audio local(String name) throws Exception {
        Audio audio = new Audio();
        audio.setAlbum(name);
        // Writes a real WAV through AudiosActTest.wav. The album is the file name, and the URI is
        // parsed from the same path.
        audio.setPath(AudiosActTest.wav(folder.newFile(name), 120).getPath());
        audio.setUri(Uri.parse(audio.getPath()));
        return audio;
    }

    /** Opens the playlists from the menu and waits for the rows. */
    private static RecyclerView playlists(AudiosAct act) throws Exception {
        // Menu item 2 opens the playlists. The wait needs at least one row, so only call this
        // after at least one playlist is stored.
        shadowOf(act).clickMenuItem(2);
        waitFor(() -> act.findViewById(R.id.recyclerView) != null
                && ((RecyclerView) act.findViewById(R.id.recyclerView)).getChildCount() > 0);
        return act.findViewById(R.id.recyclerView);
    }

    /** Taps the row, then starts the detail screen AudiosAct asked for. */
    private static AudiosListDetailAct open(AudiosAct act, View row) {
        row.performClick();
        // The picker starts the detail screen for a result. Building it from that intent gives it
        // the same extras the picker sent.
        Intent intent = shadowOf(act).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(AudiosListDetailAct.class, intent).setup().get();
    }
}
