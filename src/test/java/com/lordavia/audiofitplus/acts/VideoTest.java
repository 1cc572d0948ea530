/*
 * Exercises the video list and player activities under Robolectric against files written into the
 * app's videos folder. setUp empties that folder so each test sees only the files it writes.
 * video() writes zero-filled files and tells the MediaPlayer shadow each one lasts 65000 ms.
 * openList builds the list activity, and settle pumps real time and the main looper so the
 * background folder scan can post its result. Player tests build VideoDetailActivity from an
 * intent carrying the file path, then drive clicks, keys and touches and advance the looper clock
 * to check timed UI changes.
 */
package com.lordavia.audiofitplus.acts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.ConfirmDialog;
import com.lordavia.core.service.util.FormatUtils;
import com.lordavia.core.service.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** The saved videos list and player, on files put into the videos folder here. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    private File dir;

    @Before
    public void setUp() {
        dir = StorageDirs.getVideosDir(RuntimeEnvironment.getApplication());
        // Removes files left by earlier tests, since list assertions count every item in this
        // shared folder.
        for (File f : dir.listFiles()) f.delete();
    }

    private void grantStorage() {
        // With the permission granted, the list skips its runtime request;
        // refusedStorageExplainsAndLeaves leaves it ungranted so that a request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Any bytes under a video name; the MediaPlayer shadow is told its length. */
    private File video(String name, int size, long modified) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(modified);
        // The 65000 ms duration registered here is what the player tests read back as the end time
        // and the seek bar maximum.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(65000, 0));
        return f;
    }

    private static void idle(long ms) {
        // Runs messages posted or delayed on the main looper that fall due within ms of looper
        // time, so timed hides and progress ticks fire without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Lets the folder scan (a background thread) come back and the list lay out. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of a 20 ms real sleep and 20 ms of looper time, about 400 ms in all. The
        // sleep gives the scan thread time to post, and idle delivers that post and the layout
        // after it.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            idle(20);
        }
    }

    private VideoListActivity openList() throws InterruptedException {
        VideoListActivity list = Robolectric.buildActivity(VideoListActivity.class).setup().get();
        settle();
        return list;
    }

    private static VideoDetailActivity openPlayer(File video) {
        // The extra key must match the one the player activity reads the path from.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class)
                .putExtra("EXTRA_VIDEO_PATH", video.getPath());
        return Robolectric.buildActivity(VideoDetailActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(VideoListActivity list, int position) {
        android.support.v7.widget.RecyclerView rv = list.findViewById(R.id.audioListView);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers settle first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsVideosNewestFirstWithDateAndSize() throws Exception {
        grantStorage();
        video("old.mp4", 1000, 1577872800000L);
        video("new.mp4", 3000, 1622548800000L);
        // This file has the latest time, so it would be row 0 if it were listed; the count of 2 at
        // the end confirms it is left out.
        video("part.temp.mp4", 10, 1700000000000L);   // unfinished: left out
        VideoListActivity list = openList();
        assertEquals(View.GONE, list.findViewById(R.id.noData).getVisibility());

        // Each row's title is the file's modification time in the default locale, not its name, so
        // the expected text is formatted the same way.
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        assertEquals(date.format(new Date(1622548800000L)), text(row(list, 0), R.id.fileName));
        assertEquals(FormatUtils.formatFileSize(3000), text(row(list, 0), R.id.tvFileSize));
        assertEquals(date.format(new Date(1577872800000L)), text(row(list, 1), R.id.fileName));
        assertEquals(FormatUtils.formatFileSize(1000), text(row(list, 1), R.id.tvFileSize));
        assertEquals(2, ((android.support.v7.widget.RecyclerView) list.findViewById(R.id.audioListView)).getAdapter().getItemCount());
    }

    @Test
    public void refusedStorageExplainsAndLeaves() throws Exception {
        // Without grantStorage, opening the list leads to a permission request, which is read back
        // from the activity's shadow.
        VideoListActivity list = openList();
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, asked.requestedPermissions);
        // Answers that request as denied, using its own request code as the system would.
        list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof ConfirmDialog && dialog.isShowing());

        dialog.findViewById(R.id.confirm_positive).performClick();
        assertTrue(list.isFinishing());
    }

    @Test
    public void playerPlaysSeeksFadesAndToggles() throws Exception {
        File v = video("clip.mp4", 2000, 1600000000000L);
        VideoDetailActivity player = openPlayer(v);
        VideoView videoView = player.findViewById(R.id.videoView);
        // The path the activity passed to the VideoView is checked through the view's shadow.
        assertEquals(v.getPath(), shadowOf(videoView).getVideoPath());
        // The VideoView shadow does not prepare media itself. A MediaPlayer on the same path takes
        // the registered 65000 ms and is handed to the view's prepared listener, which reads the
        // duration for the end time and the seek bar.
        MediaPlayer mp = new MediaPlayer();
        mp.setDataSource(v.getPath());
        mp.prepare();
        shadowOf(videoView).getOnPreparedListener().onPrepared(mp);
        assertEquals(TimeUtils.formatDuration(65000), text(player.getWindow().getDecorView(), R.id.tvEndTime));
        SeekBar seekBar = player.findViewById(R.id.sbProgress);
        assertEquals(65000, seekBar.getMax());

        View controls = player.findViewById(R.id.llBottomControlView);
        player.findViewById(R.id.ivPlay).performClick();
        assertTrue(videoView.isPlaying());
        // A D-pad step moves a SeekBar by its key increment, max/20 by default, so 65000 / 20 =
        // 3250 ms is the expected start time.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        idle(1000);
        assertEquals(TimeUtils.formatDuration(65000 / 20), text(controls, R.id.tvStartTime));
        // About 2100 ms after the play click the controls must be hidden while playing; the 3000
        // ms idle during the pause below checks that they then stay.
        idle(1100);
        assertEquals(View.GONE, controls.getVisibility());   // faded while playing

        long t = SystemClock.uptimeMillis();
        // An ACTION_UP touch on the video brings the controls back.
        videoView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, controls.getVisibility());

        player.findViewById(R.id.ivPlay).performClick();
        assertFalse(videoView.isPlaying());
        idle(3000);
        assertEquals(View.VISIBLE, controls.getVisibility());   // stays while paused
    }

    @Test
    public void shareSendsAContentUriOfTheFileProvider() throws Exception {
        File v = video("clip.mp4", 1234, 1600000000000L);
        VideoDetailActivity player = openPlayer(v);
        player.findViewById(R.id.butShare).performClick();
        // Lets the fragment transaction that shows the share dialog run before the dialog is
        // looked up by its tag.
        idle(0);
        DialogFragment share = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        GridView grid = share.getView().findViewById(R.id.grid_view);
        // Five share targets; position 4, the last one, is the one that opens the chooser.
        assertEquals(5, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(4), 4, 0);   // Other: the system chooser
        Intent chooser = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // The authority has to match the FileProvider, and the URI path equals the file's absolute
        // path.
        assertEquals("com.lordavia.audiofitplus.fileprovider", uri.getAuthority());
        assertEquals(v.getPath(), uri.getPath());
        try (InputStream in = player.getContentResolver().openInputStream(uri)) {
            byte[] bytes = new byte[2000];
            // The 2000-byte buffer is larger than the file, so the resolver's stream should give
            // all 1234 bytes; max turns an end-of-stream -1 into 0.
            assertEquals(1234, Math.max(0, in.read(bytes)));
        }
    }

    @Test
    public void deleteFromTheListAndFromThePlayer() throws Exception {
        grantStorage();
        File older = video("a.mp4", 100, 1500000000000L);
        File newer = video("b.mp4", 100, 1600000000000L);
        VideoListActivity list = openList();

        // Newest first puts b.mp4 in row 0, so this deletes the newer file.
        row(list, 0).findViewById(R.id.ivDelete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.confirm_positive).performClick();
        assertFalse(newer.exists());
        assertEquals(list.getString(R.string.delete_succeed, newer.getPath()), ShadowToast.getTextOfLatestToast());
        // Gives the list time to apply the removal before the item count is read.
        idle(100);
        assertEquals(1, ((android.support.v7.widget.RecyclerView) list.findViewById(R.id.audioListView)).getAdapter().getItemCount());

        // The list activity stays alive while the player opens, so it can still receive the delete
        // broadcast later.
        VideoDetailActivity player = openPlayer(older);
        player.findViewById(R.id.butDelete).performClick();
        assertFalse(older.exists());
        assertEquals(list.getString(R.string.delete_succeed, older.getPath()), ShadowToast.getTextOfLatestToast());
        assertTrue(player.isFinishing());
        settle();   // the list reloads on the broadcast: the folder is empty now
        assertEquals(View.VISIBLE, list.findViewById(R.id.noData).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.audioListView).getVisibility());
    }
}
