/*
 * Robolectric tests of the music picker's tabs, search, letter bar, preview, recordings list and
 * BPM analysis. The helpers build the picker or the mixer, switch tabs and pump the main looper
 * while background work runs. MediaStand, registered under the media authority, answers audio
 * queries from the static media list that song fills with real WAV files; setUp empties that list
 * and makes every media player report 2200 ms at once.
 */
package com.lordavia.audiofitplus.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.adapter.AudioAdapter;
import com.lordavia.audiofitplus.audiolist.AudioListFragment5;
import com.lordavia.audiofitplus.db.MusicInfoDao;
import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.widget.SideBar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The music picker, through AudiosAct as MainActivity and SettingActivity start it. */
@RunWith(RobolectricTestRunner.class)
public class AudiosActTest {
    /**
     * A fresh folder per test for the WAV files, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Rows the stand-in media store gives: path, title, artist, album. */
    static final List<String[]> media = new ArrayList<>();

    @Before
    public void setUp() {
        // media is static so the provider instance Robolectric creates reads the rows each test
        // adds; emptied here so no rows carry over.
        media.clear();
        // Every media source reports a 2200 ms duration with no preparation delay, so previews
        // prepare at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2200, 0));
    }

    @Test
    public void pickADemoSongForDeckB() throws Exception {
        MainActivity main = mixer();
        main.findViewById(R.id.addMusicB).performClick();
        // Deck B's add button starts the picker for a result; the picker is then built from that
        // very intent.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        AudiosAct act = Robolectric.buildActivity(AudiosAct.class, request.intent).setup().get();
        RecyclerView list = list(picker(act).demoFragment);
        // The demo tab lists seven songs; waiting also for a child row makes sure the list has
        // been laid out.
        waitFor(() -> list.getAdapter().getItemCount() == 7 && list.getChildCount() > 0);
        assertEquals("Club", text(list.getChildAt(0), R.id.fileName));
        list.getChildAt(0).performClick();
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The picker finishes with the chosen demo path in the result extra.
        assertEquals("assents://Club.mp3", shadowOf(act).getResultIntent().getStringExtra("EXTRA_RESULT_AUDIO_PATH"));
        // Hands the picker's result to the mixer as if it had returned; the test then waits for
        // deck B's title to read Club.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(act).getResultIntent());
        waitFor(() -> "Club".equals(text(main.getWindow().getDecorView(), R.id.tvTitleB)));
    }

    @Test
    public void localAlbumAndSingerTabsShowTheMediaStore() throws Exception {
        song(folder, "beat.wav", "Beat", "DJ A", "Alpha");
        song(folder, "drum.wav", "Drum", "DJ B", "Alpha");
        // Registered under the media authority, so the picker's store queries reach MediaStand.
        Robolectric.setupContentProvider(MediaStand.class, "media");
        AudiosAct act = picker();
        AudioListFragment5 f = picker(act);
        // Tab 1 is the local list, 2 the albums and 3 the singers, as the lookups after each
        // switch show.
        tab(act, 1);
        RecyclerView local = list(f.localFragment);
        waitFor(() -> local.getChildCount() == 2);
        assertEquals("Beat", text(local.getChildAt(0), R.id.fileName));
        // The second row is Drum, the only song by DJ B.
        assertEquals("DJ B", text(local.getChildAt(1), R.id.artist));
        View v = f.localFragment.getView();   // a search and its clear bring the side bar back
        ((TextView) v.findViewById(R.id.search_edit)).setText("dj a");
        v.findViewById(R.id.search_icon).performClick();
        v.findViewById(R.id.search_clear).performClick();
        assertEquals(View.VISIBLE, child((ViewGroup) v.findViewById(R.id.relativeList), SideBar.class).getVisibility());
        tab(act, 2);
        RecyclerView albums = list(fragment(act, "AlbumFragment"));
        // Both songs share the album Alpha, so there is one album row.
        waitFor(() -> albums.getChildCount() == 1);
        assertEquals("Alpha", text(albums.getChildAt(0), R.id.albumOrSinger));
        tab(act, 3);
        RecyclerView singers = list(fragment(act, "AlbumSingerFragment"));
        // Two artists, so two singer rows, with DJ A first.
        waitFor(() -> singers.getChildCount() == 2);
        assertEquals("DJ A", text(singers.getChildAt(0), R.id.albumOrSinger));
    }

    /** Without a media store (as under Robolectric) the lists say "no data". */
    @Test
    public void noMediaGivesNoData() throws Exception {
        // Unlike the tests above, MediaStand is not set up here.
        AudiosAct act = picker();
        tab(act, 1);
        View local = picker(act).localFragment.getView();
        waitFor(() -> local.findViewById(R.id.noData).getVisibility() == View.VISIBLE);
        tab(act, 2);
        // The album tab shows its empty state as soon as it is switched to, without waiting.
        assertEquals(View.VISIBLE, fragment(act, "AlbumFragment").getView().findViewById(R.id.noData).getVisibility());
    }

    @Test
    public void searchClearAndLetterJump() throws Exception {
        AudiosAct act = picker();
        Fragment demo = picker(act).demoFragment;
        RecyclerView list = list(demo);
        waitFor(() -> list.getChildCount() > 0);
        TextView edit = demo.getView().findViewById(R.id.search_edit);
        // A lower-case part of a title narrows the seven demo songs to one.
        edit.setText("hurry");
        demo.getView().findViewById(R.id.search_icon).performClick();
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Hurry Up", text(list.getChildAt(0), R.id.fileName));
        edit.setText("hurry up");   // the whole title, as typed in lower case
        demo.getView().findViewById(R.id.search_icon).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
        demo.getView().findViewById(R.id.search_clear).performClick();
        idle();
        // Clearing the search restores all seven rows.
        assertEquals(7, list.getAdapter().getItemCount());

        SideBar bar = child((ViewGroup) demo.getView().findViewById(R.id.relativeList), SideBar.class);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        // Row 5 is off screen before the jump, so the layout holds no view for it.
        assertNull(layout.findViewByPosition(5));
        long t = SystemClock.uptimeMillis();   // letters C D H N S: touch the last, S
        // MotionEvent.obtain(downTime, eventTime, action, x, y, metaState): a press 2 px above the
        // bar's bottom edge lands on its last letter.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, bar.getHeight() - 2, 0));
        idle();
        // tv_first shows the touched letter.
        assertEquals("S", text(demo.getView(), R.id.tv_first));
        // The jump has scrolled the list: row 5 is now laid out and the first visible row is no
        // longer row 0.
        assertTrue(layout.findViewByPosition(5) != null && layout.findFirstVisibleItemPosition() > 0);
        // tv_alphabet shows the initial of the row now at the top.
        assertEquals(text(list.getChildAt(0), R.id.fileName).substring(0, 1), text(demo.getView(), R.id.tv_alphabet));
    }

    @Test
    public void aSongAfterAnUntitledOneGetsItsLetter() {
        // The first item has a path but no title; the second item's title is lower case.
        Audio untitled = new Audio(), song = new Audio();
        untitled.setPath("/a.wav");
        song.setPath("/b.wav");
        song.setTitle("beat");
        AudiosAct act = picker();
        AudioAdapter adapter = new AudioAdapter(act, false, null, null);
        adapter.setItems(Arrays.asList(untitled, song));
        // The same check runs in both adapter modes, on a fresh holder each time.
        for (int mode : new int[]{AudioAdapter.MODE_PICK, AudioAdapter.MODE_CHECK}) {
            adapter.setMode(mode);
            RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(act), adapter.getItemViewType(1));
            adapter.bindViewHolder(row, 1);
            // The letter is taken from the title as written, so "beat" gives "b".
            assertEquals("b", text(row.itemView, R.id.tv_first_alphabet));
        }
    }

    @Test
    public void previewASongUntilTheTabIsLeft() throws Exception {
        AudiosAct act = picker();
        RecyclerView list = list(picker(act).demoFragment);
        waitFor(() -> list.getChildCount() > 0);
        View play = list.getChildAt(0).findViewById(R.id.playOrPause);   // one touch, clear of the side bar
        int[] xy = new int[2];
        play.getLocationInWindow(xy);
        // A down then an up at the centre of the play button, in window coordinates, sent through
        // the decor view so the tap passes the window's touch dispatch rather than performClick.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) act.getWindow().getDecorView()
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, action, xy[0] + play.getWidth() / 2, xy[1] + play.getHeight() / 2, 0));
        idle();
        // The first row's song is now playing.
        assertEquals("assents://Club.mp3", act.playingPath);
        list.getChildAt(1).findViewById(R.id.playOrPause).performClick();
        idle();
        // Playing another row switches the preview to that song.
        assertEquals("assents://Disco Heart.mp3", act.playingPath);
        assertTrue(act.player.isPlaying());
        View row = list.getChildAt(1);
        // The playing row's icon turns into an animation and its button shows the pause image.
        assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() instanceof AnimationDrawable);
        assertEquals(R.drawable.pause, shadowOf(((ImageButton) row.findViewById(R.id.playOrPause)).getDrawable()).getCreatedFromResId());
        shadowOf(act.player).invokeCompletionListener();   // played to the end: one tap plays it again
        row.findViewById(R.id.playOrPause).performClick();
        assertTrue(act.player != null && act.player.isPlaying());
        tab(act, 1);
        // Leaving the demo tab releases the player and leaves the field null.
        assertNull(act.player);
    }

    @Test
    public void myRecordingsDeleteAFile() throws Exception {
        File take = song(folder, "take1.wav", "Take1", "DJ Mixer", "");
        song(folder, "take2.wav", "Take two", "DJ Mixer", "");
        Robolectric.setupContentProvider(MediaStand.class, "media");
        // With EXTRA_MY_AUDIO the list is found directly on the activity, not inside a picker
        // fragment.
        AudiosAct act = Robolectric.buildActivity(AudiosAct.class,
                new Intent(RuntimeEnvironment.getApplication(), AudiosAct.class).putExtra("EXTRA_MY_AUDIO", true)).setup().get();
        RecyclerView list = act.findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 2);
        // Recordings have no play button.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.playOrPause).getVisibility());
        list.getChildAt(0).findViewById(R.id.more).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.file_options_delete).performClick();
        // The options dialog's delete opens a confirmation; its positive button removes the file.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_positive).performClick();
        idle();
        assertFalse(take.exists());
        // The toast names the deleted file.
        assertEquals("Deleted take1.wav", ShadowToast.getTextOfLatestToast());
        // The list drops the row at once, leaving Take two.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Take two", text(list.getChildAt(0), R.id.fileName));
        ((TextView) act.findViewById(R.id.search_edit)).setText("take two");   // as typed, in lower case
        act.findViewById(R.id.search_icon).performClick();
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void analyseTheBpmOfTheDemoSongs() throws Exception {
        AudiosAct act = picker();
        RecyclerView list = list(picker(act).demoFragment);
        waitFor(() -> list.getChildCount() > 0);
        // Menu item 1 starts analysing the demo songs behind a progress dialog.
        shadowOf(act).clickMenuItem(1);
        // The counter view is kept so it can still be read after the dialog has closed.
        View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.ad_progress_count);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        // The count reached all seven songs.
        assertEquals("7/7", ((TextView) dialog).getText().toString());
        assertEquals(120, Double.parseDouble(text(list.getChildAt(0), R.id.bpm)), 1.5);   // Club: a 120 BPM click
        // The results are stored, one per demo song, the first keyed by Club's path.
        List<Analysis> stored = new MusicInfoDao(act).getAllMusicInfos();
        assertEquals(7, stored.size());
        assertEquals("assents://Club.mp3", stored.get(0).getKey());
        assertEquals(120, stored.get(0).getBpm(), 1.5);
    }

    // ---------------------------------------------------------------- helpers

    /** The mixer screen, with storage access granted. */
    static MainActivity mixer() {
        // Granted before the mixer is built, so it starts with storage access.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static AudiosAct picker() {
        // Select mode, with no path chosen yet.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudiosAct.class)
                .putExtra("EXTRA_IS_SELECT", true).putExtra("EXTRA_SELECT_AUDIO_PATH", (String) null);
        return Robolectric.buildActivity(AudiosAct.class, intent).setup().get();
    }

    static AudioListFragment5 picker(AudiosAct act) {
        // The picker fragment lives in audios_container.
        return (AudioListFragment5) act.getSupportFragmentManager().findFragmentById(R.id.audios_container);
    }

    static Fragment fragment(AudiosAct act, String simpleName) {
        // The tab fragments are found by tags made of their full class names.
        return act.getSupportFragmentManager().findFragmentByTag("com.lordavia.audiofitplus.audiolist." + simpleName);
    }

    static RecyclerView list(Fragment f) {
        return f.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Clicks the tab layout's child at this index, then lets the switch run.
     */
    static void tab(AudiosAct act, int index) {
        ((ViewGroup) act.findViewById(R.id.tablayout)).getChildAt(index).performClick();
        idle();
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i))) return type.cast(group.getChildAt(i));
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static void idle() {
        // Advances the main looper's clock by 20 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Runs the main looper while the background loads go on, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A 20 s real-time deadline; between checks the thread sleeps so executor threads can post
        // to the main looper, and a timeout fails the test.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** A 2.2 s WAV click track at the given BPM (mono 22050 Hz 16-bit). */
    static File wav(File file, int bpm) throws Exception {
        // n = 48510 samples, 2.2 s at 22050 Hz, two bytes each after a 44-byte header.
        int rate = 22050, n = rate * 22 / 10;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + 2 * n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The standard RIFF/WAVE header: PCM format 1, one channel, the rate, a byte rate of 2 x
        // rate, block align 2, 16 bits, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // Samples per beat: 11025 at 120 BPM, so 2.2 s holds clicks at 0, 0.5, 1, 1.5 and 2 s.
            int k = i % (rate * 60 / bpm);
            // Each click is a short sine burst whose amplitude decays from 20000 over its first
            // 600 samples; the rest of the beat is silent.
            b.putShort((short) (k < 600 ? 20000 * Math.exp(-k / 130.0) * Math.sin(k * 0.285) : 0));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }

    /** A WAV file the stand-in media store lists. */
    static File song(TemporaryFolder folder, String name, String title, String artist, String album) throws Exception {
        // Always a 120 BPM track, whatever the title.
        File file = wav(folder.newFile(name), 120);
        media.add(new String[]{file.getPath(), title, artist, album});
        return file;
    }

    /** The media store: the rows in {@link #media} on the external audio table, whatever is asked. */
    public static class MediaStand extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // Any other URI gets an empty cursor that still has the asked-for columns.
            if (!uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) return cursor;
            int id = 0;
            for (String[] row : media) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    String c = projection[i];
                    // Per asked column: an empty name gets a running id from 1, known names take
                    // the row's values, duration is 2200, a quoted name comes back as its text
                    // without quotes, and anything else is 0.
                    values[i] = c.isEmpty() ? Integer.valueOf(++id) : c.equals("_data") ? row[0] : c.equals("title") ? row[1]
                            : c.equals("artist") ? row[2] : c.equals("album") ? row[3] : c.equals("duration") ? 2200
                            : c.startsWith("\"") ? c.replace("\"", "") : 0;
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Only queries are answered; type, insert, delete and update do nothing.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The picker goes while the demo songs are analysed: what was found so far is kept. */
    @Test
    public void analysisKeepsItsResultsWhenThePickerGoes() throws Exception {
        AudiosAct act = picker();
        AudioListFragment5 f = picker(act);
        waitFor(() -> list(f.demoFragment).getChildCount() > 0);
        // Java monitors are reentrant, so this thread can still pump the queue inside the block
        // while any other thread that locks the queue waits.
        synchronized (Looper.getMainLooper().getQueue()) {   // the worker waits to report Club
            shadowOf(act).clickMenuItem(1);
            // Club's analysis is attached to the first demo audio before the picker fragment is
            // removed.
            waitFor(() -> f.demoFragment.getAudios().get(0).getAnalysis() != null);
            // commitNow removes the fragment at once, while the lock is still held.
            act.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        }
        // The store reaches one result once the lock is released.
        waitFor(() -> new MusicInfoDao(act).getAllMusicInfos().size() == 1);
    }
}
