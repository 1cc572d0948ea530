/*
 * Drives recording from MainActivity's record button while the main looper's clock is advanced by
 * hand. start() grants storage permissions and builds the activity. recordAndSave loads a
 * generated tone into deck A through a faked picker result, plays it, records for one second of
 * looper time, stops, and walks the save dialog. It returns the saved file. The private engine
 * field is read by reflection to check player and recording state. Saved files are measured from
 * their WAV header and matched to the media-store insert the app made.
 */
package com.lordavia.audiofitplus.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.ConfirmDeleteDialog;
import com.lordavia.common.widget.PermissionDescDialog;
import com.lordavia.common.widget.SaveRecordDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** Recording the mix from the main screen and saving it, through the record button. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest {
    /**
     * Used to grant permissions, to reach the content resolver whose inserts are inspected, and
     * for the cache directory.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start(). Every helper reads it, so each test must call start() first.
     */
    private MainActivity act;

    @Test
    public void withNothingPlayingRecordOnlyWarns() throws Exception {
        start(true);
        click(R.id.record);
        assertEquals(act.getString(R.string.warn_no_playing_music), ShadowToast.getTextOfLatestToast());
        assertFalse(recordIcon() instanceof AnimationDrawable);
        // A null record file name means no recording was ever begun.
        assertNull(engine().getRecordFileName());
    }

    @Test
    public void recordingWhileADeckPlaysIsSavedUnderTheGivenName() throws Exception {
        start(true);
        File saved = recordAndSave("my mix");
        assertTrue(saved.exists());
        // One second of looper time should produce about 1000 ms of audio, with 60 ms allowed
        // either way.
        assertEquals(1000, wavMs(saved), 60);
        ContentValues row = insertOf(saved);
        // The duration stored in the media store must match the file's real length within 1 ms.
        // The media provider set in recordAndSave reports that length.
        assertEquals(wavMs(saved), row.getAsLong(MediaStore.Audio.AudioColumns.DURATION), 1);
        // Keeping closes the dialog and leaves the file in place.
        keepOrDelete(R.id.delete_keep);
        assertTrue(saved.exists());
    }

    @Test
    public void theDeleteDialogAfterSavingDeletesTheRecording() throws Exception {
        start(true);
        File saved = recordAndSave("to delete");
        keepOrDelete(R.id.delete_confirm);
        assertFalse(saved.exists());
        assertEquals(act.getString(R.string.delete_succeed, saved.getName()), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheSaveDialogDeletesTheTake() throws Exception {
        start(true);
        // A null name takes the cancel path. recordAndSave itself checks that the take's file is
        // removed.
        assertNull(recordAndSave(null));
    }

    @Test
    public void refusedStoragePermissionExplainsAndRecordsNothing() throws Exception {
        // Read access is granted but write access is not, so recording must ask for it.
        start(false);
        View pad = act.findViewById(R.id.pad1);
        long t = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at (1,1). No ACTION_UP follows, so the pad keeps playing
        // through the rest of the test.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(engine().isPlaying(1));   // a pad plays, so only the permission stops it
        click(R.id.record);
        ShadowActivity.PermissionsRequest request = shadowOf(act).getLastRequestedPermission();
        assertEquals(MainActivity.REQUEST_STORAGE_PERMISSION, request.requestCode);
        // Robolectric never answers the request, so the test delivers the refusal itself with the
        // same code and permissions.
        act.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowDialog.getLatestDialog() instanceof PermissionDescDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(recordIcon() instanceof AnimationDrawable);
        assertNull(engine().getRecordFileName());
    }

    // ---------------------------------------------------------------- helpers

    private void start(boolean storageGranted) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Read permission is always granted. Write permission is granted only when storageGranted
        // is true.
        if (storageGranted) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the tasks posted during setup without moving the clock forward.
        idle(0);
    }

    /** Plays deck A, records 1 s, stops and saves under name (null: cancels); returns the file it was saved to. */
    private File recordAndSave(String name) throws Exception {
        click(R.id.addMusicA);
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        // Deck A's picker uses request code 1. Its result is faked with the generated tone's path.
        assertEquals(1, picker.requestCode);
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_RESULT_AUDIO_PATH", toneWav()));
        idle(0);
        click(R.id.playBtnA);
        click(R.id.record);
        // While recording, the record icon is a running AnimationDrawable.
        assertTrue(((AnimationDrawable) recordIcon()).isRunning());
        // Moves the clock forward 1000 ms, which sets the length of the take checked in the tests.
        idle(1000);
        click(R.id.record);
        // Stopping the recording also stops deck A.
        assertFalse(engine().isPlaying(Engine.MainPlayerAID));
        assertFalse(recordIcon() instanceof AnimationDrawable);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof SaveRecordDialog && dialog.isShowing());
        EditText nameView = dialog.findViewById(R.id.save_record_name);
        String recorded = nameView.getText().toString();
        assertTrue(recorded.startsWith(act.getString(R.string.app_name_common) + "_"));
        // The take already exists under a default name: the common app name plus "_". The dialog
        // only renames or deletes it.
        assertTrue(new File(StorageDirs.getAudiosDir(act), recorded + ".wav").exists());
        if (name == null) {   // cancel: the take goes
            dialog.findViewById(R.id.save_record_cancel).performClick();
            assertFalse(new File(StorageDirs.getAudiosDir(act), recorded + ".wav").exists());
            return null;
        }
        final File saved = new File(StorageDirs.getAudiosDir(act), name + ".wav");
        // The lambda reads saved only when a player is created, after the rename. The reported
        // duration is then the real length of the saved file.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo((int) wavMs(saved), 0));
        nameView.setText(name);
        dialog.findViewById(R.id.save_record_save).performClick();
        // Polls for up to 100 × 20 ms, about 2 s, until the delete dialog appears.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof ConfirmDeleteDialog); i++) {
            Thread.sleep(20);   // the duration is read on the app's executor
            idle(0);
        }
        assertTrue(ShadowDialog.getLatestDialog() instanceof ConfirmDeleteDialog);
        // Saving renames the take, so no file is left under the default name.
        assertFalse(new File(StorageDirs.getAudiosDir(act), recorded + ".wav").exists());
        return saved;
    }

    private void keepOrDelete(int buttonId) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(buttonId).performClick();
        assertFalse(dialog.isShowing());
    }

    /** The row the app put into the media store for the file. */
    private ContentValues insertOf(File file) {
        // Scans every insert the shadow resolver recorded and matches the DATA column against the
        // file's absolute path.
        for (ShadowContentResolver.InsertStatement s : shadowOf(app.getContentResolver()).getInsertStatements()) {
            if (file.getAbsolutePath().equals(s.getContentValues().getAsString(MediaStore.MediaColumns.DATA))) {
                return s.getContentValues();
            }
        }
        throw new AssertionError("not registered: " + file);
    }

    private void click(int id) {
        // performClick returns true only when a click listener handled it, so this also checks
        // that the button is wired.
        assertTrue(act.findViewById(id).performClick());
    }

    private Object recordIcon() {
        return ((ImageButton) act.findViewById(R.id.record)).getDrawable();
    }

    private Engine engine() throws Exception {
        Field f = MainActivity.class.getDeclaredField("engine");
        f.setAccessible(true);
        // The engine has no accessor, so it is read from MainActivity's private field.
        return (Engine) f.get(act);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock by ms and runs every task that falls due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Length of a 16-bit PCM WAV with a 44-byte header. */
    private static long wavMs(File wav) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            // Data bytes after the 44-byte header, times 1000, divided by the byte rate at offset
            // 28. For toneWav: 132300 bytes × 1000 / 44100 gives 3000 ms. A file with extra chunks
            // would be measured wrong.
            return (b.capacity() - 44) * 1000L / b.getInt(28);
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** 3 s of a 440 Hz tone, mono 16-bit 22050 Hz. */
    private String toneWav() throws Exception {
        // 3 × 22050 = 66150 samples, which is 132300 data bytes.
        int rate = 22050, n = 3 * rate;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Standard PCM WAV header: RIFF size 36 plus data, fmt chunk of 16 bytes, format 1, one
        // channel, rate, byte rate 2 × rate, block align 2, 16 bits, then data size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        // Amplitude 8000 stays well inside the 16-bit range, so samples never overflow the short
        // cast.
        for (int i = 0; i < n; i++) b.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate)));
        // Each call writes the same name, so an earlier tone file is overwritten.
        File f = new File(app.getCacheDir(), "tone.wav");
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }
}
