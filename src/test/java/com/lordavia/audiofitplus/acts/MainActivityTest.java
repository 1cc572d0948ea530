/*
 * Robolectric tests of MainActivity, the two-deck mixer, driven through its real views. Each test
 * writes mono WAV files into the cache with wav and loads them onto deck A or B by answering the
 * AudiosAct picker request through pick or load. It then clicks, drags seek bars and dispatches
 * touches, and checks view state along with the Engine, which is read by reflection from the
 * activity's private engine field. Time moves only when idle advances the main looper's clock, so
 * positions, loops and track ends are asserted after fixed spans. setUp grants the storage
 * permissions and builds a fresh activity before every test.
 */
package com.lordavia.audiofitplus.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.widget.FullWaveFormView;
import com.lordavia.common.widget.MessageDialog;
import com.lordavia.core.service.util.TimeUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/** The main mixer screen, on WAV files written here, through the real views. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Sample pads use positive ids 1..12, so the negative deck ids never collide with them.
     */
    private static final long A = -1, B = -2;   // the deck player ids
    private MainActivity act;

    @Before
    public void setUp() throws Exception {
        // Granted before the activity is built, so startup does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        act = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    @Test
    public void launcherOpensTheMixerWithEmptyDecksAndTheAdWaitCloses() throws Exception {
        PermissonnActivity splash = Robolectric.buildActivity(PermissonnActivity.class).setup().get();
        // The splash waits about 3 s: it is still open at 2900 ms and has started MainActivity and
        // finished by 3100 ms.
        idle(2900);
        assertFalse(splash.isFinishing());
        idle(200);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the exact intent the splash started, so anything the splash put in it takes
        // effect here.
        act = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        settle();
        boolean waited = false;
        // getShownDialogs keeps every dialog ever shown, including dismissed ones, so finding a
        // LoadingStartDialog that is no longer showing proves it opened and then closed during
        // settle.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof LoadingStartDialog) {
                waited = true;
                assertFalse(d.isShowing());
            }
        }
        assertTrue(waited);
        // Joining both titles checks in one assertion that both decks start without a track.
        assertEquals("", text(R.id.tvTitleA) + text(R.id.tvTitleB));
        assertEquals(View.INVISIBLE, view(R.id.timeA).getVisibility());
        assertEquals(View.GONE, view(R.id.llbpmB).getVisibility());
        assertTrue(ConfigFlurry.listMoreAppObject.isEmpty());
    }

    @Test
    public void storageDeniedAsksAgainUntilNotToBeAskedThenTheMixerOpens() throws Exception {
        // With read access denied, the splash has to ask for it, and that request is captured as
        // first.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PermissonnActivity splash = Robolectric.buildActivity(PermissonnActivity.class).setup().get();
        ShadowActivity.PermissionsRequest first = shadowOf(splash).getLastRequestedPermission();
        String[] asked = first.requestedPermissions;
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // While a rationale should be shown, the splash treats a denial as something to ask about
        // again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(asked[0], true);
        // Activity ignores a new requestPermissions call while this private flag is still set, so
        // it is cleared before each simulated answer; otherwise a repeated request could not be
        // recorded.
        ReflectionHelpers.setField(splash, "mHasCurrentPermissionsRequest", false);   // as the framework answers
        splash.onRequestPermissionsResult(1, asked, denied);
        idle(3100);
        assertFalse(splash.isFinishing());   // the mixer is opened only with the splash finished
        // A different PermissionsRequest object shows that a second request was made, not the
        // first one seen again.
        assertNotSame(first, shadowOf(splash).getLastRequestedPermission());   // asked again

        ReflectionHelpers.setField(splash, "mHasCurrentPermissionsRequest", false);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(asked[0], false);   // "don't ask again"
        splash.onRequestPermissionsResult(1, asked, denied);
        idle(3100);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void aTrackLoadsOnEachDeckAndAnUnreadableOneShowsTheError() throws Exception {
        // An 8 s click track at 120 bpm goes to deck A (request 1). Its progress bar is visible
        // right after the answer and hidden once idle(0) runs the work that was posted.
        pick(1, wav("beat120.wav", 8, 120, false));
        assertEquals(View.VISIBLE, view(R.id.left_progressbar).getVisibility());
        idle(0);
        assertEquals(View.INVISIBLE, view(R.id.left_progressbar).getVisibility());
        assertEquals("beat120", text(R.id.tvTitleA));
        assertEquals(TimeUtils.formatDuration(8000), text(R.id.timeA));
        assertTrue(((FullWaveFormView) view(R.id.waveViewA)).isDataReady());
        assertEquals(View.VISIBLE, view(R.id.llbpmA).getVisibility());
        // The tempo is detected from the clicks and must come within 1 bpm of 120.
        assertEquals(120, Double.parseDouble(text(R.id.tvbpmA)), 1);

        pick(2, wav("beat126.wav", 6, 126, false));
        idle(0);
        assertEquals("beat126", text(R.id.tvTitleB));
        assertEquals(126, Double.parseDouble(text(R.id.tvbpmB)), 1);

        // A missing file makes loading fail. A MessageDialog is shown and deck A's title is
        // cleared, even though a track was loaded there before.
        pick(1, new File(dir(), "missing.wav").getPath());
        idle(0);
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error instanceof MessageDialog && error.isShowing());
        assertEquals("", text(R.id.tvTitleA));
    }

    @Test
    public void playPauseFollowsThePositionAndTheEndResetsTheDeck() throws Exception {
        load(1, wav("a.wav", 4, 120, false));
        load(2, wav("b.wav", 6, 120, false));
        click(R.id.playBtnA);
        click(R.id.playBtnB);
        assertTrue(view(R.id.playBtnA).isSelected() && view(R.id.playBtnB).isSelected());
        idle(1000);
        // The time label reads remaining/total: after 1000 ms of a 4 s track, 3 s remain.
        assertEquals("-0:03/0:04", text(R.id.timeA));
        assertEquals("-0:05/0:06", text(R.id.timeB));
        click(R.id.playBtnB);
        // After B is paused, a further 500 ms must leave its position within 1 ms of where it
        // stopped.
        double paused = engine().getCurrentPosition(B);
        idle(500);
        assertEquals(paused, engine().getCurrentPosition(B), 1);
        assertFalse(view(R.id.playBtnB).isSelected());

        // 1000 + 3500 = 4500 ms have passed on a 4 s track. The button deselects, the engine
        // stops, and the label again shows the full 4 s remaining, so the position went back to
        // the start.
        idle(3500);   // deck A reaches its end
        assertFalse(view(R.id.playBtnA).isSelected());
        assertFalse(engine().isPlaying(A));
        assertEquals("-0:04/0:04", text(R.id.timeA));
    }

    @Test
    public void mainCueHotCuesDeleteModeAndSlipCueSwitch() throws Exception {
        load(1, wav("a.wav", 8, 120, false));
        click(R.id.playBtnA);
        idle(1000);
        View cue = view(R.id.cueA);
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);   // playing: pause and keep the cue here
        touch(cue, MotionEvent.ACTION_UP, 1, 1);
        // About 1000 ms, where the first press paused the deck and set the cue.
        double cuePoint = engine().getCurrentPosition(A);
        assertFalse(engine().isPlaying(A));
        idle(500);
        touch(cue, MotionEvent.ACTION_DOWN, 1, 1);   // paused: plays from the cue while held
        idle(500);
        assertTrue(engine().isPlaying(A));
        // Releasing the held cue stops playback again.
        touch(cue, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(engine().isPlaying(A));

        click(R.id.loopA);
        View loop = view(R.id.layout_loop_a);
        loop.findViewById(R.id.btnCue).performClick();
        assertEquals(View.VISIBLE, loop.findViewById(R.id.layoutCue).getVisibility());
        assertEquals(View.GONE, loop.findViewById(R.id.layoutSlip).getVisibility());
        View pad1 = loop.findViewById(R.id.cue1);
        // In this state a touch on an empty pad stores the current position, selects the pad and
        // shows its time.
        touch(pad1, MotionEvent.ACTION_DOWN, 1, 1);   // empty pad: stores the position
        touch(pad1, MotionEvent.ACTION_UP, 1, 1);
        assertTrue(pad1.isSelected());
        TextView time1 = loop.findViewById(R.id.cueTime1);
        assertEquals(TimeUtils.formatCueTime((long) engine().getCurrentPosition(A)), time1.getText().toString());
        click(R.id.playBtnA);
        idle(1500);
        touch(pad1, MotionEvent.ACTION_DOWN, 1, 1);   // stored pad: jumps back, keeps playing
        touch(pad1, MotionEvent.ACTION_UP, 1, 1);
        // The jump lands 500 ms past the main cue, where pad 1 was stored: the deck had played
        // those 500 ms while the cue was held. The 150 ms tolerance allows for looper timing.
        assertEquals(cuePoint + 500, engine().getCurrentPosition(A), 150);
        assertTrue(engine().isPlaying(A));

        // Clear mode shows the delete markers. Touching a stored pad in this mode empties it,
        // deselects it and shows its number again.
        loop.findViewById(R.id.btnClear).performClick();
        assertEquals(View.VISIBLE, loop.findViewById(R.id.cueDel1).getVisibility());
        touch(pad1, MotionEvent.ACTION_DOWN, 1, 1);
        touch(pad1, MotionEvent.ACTION_UP, 1, 1);
        assertFalse(pad1.isSelected());
        assertEquals(View.VISIBLE, loop.findViewById(R.id.cueNum1).getVisibility());
        // The Slip button swaps the panel from the cue layout to the slip layout.
        loop.findViewById(R.id.btnSlip).performClick();
        assertEquals(View.VISIBLE, loop.findViewById(R.id.layoutSlip).getVisibility());
    }

    @Test
    public void holdASlipCellAndTheManualBeatLoop() throws Exception {
        load(1, wav("a.wav", 10, 120, false));
        // The loop panel is opened before the short idle, and only then are the grid's width and
        // height read for the touch.
        click(R.id.loopA);
        idle(20);
        click(R.id.playBtnA);
        View loop = view(R.id.layout_loop_a);
        View grid = loop.findViewById(R.id.layoutTouchSlip);
        double start = engine().getCurrentPosition(A);
        // The cell at 75 % width and 90 % height is tied to loopBpm1. While it is held the deck
        // repeats one beat, so after 1800 ms it is still within 500 ms of start.
        touch(grid, MotionEvent.ACTION_DOWN, grid.getWidth() * 0.75f, grid.getHeight() * 0.9f);
        assertTrue(loop.findViewById(R.id.loopBpm1).isSelected());   // 1 beat = 500 ms
        idle(1800);
        assertTrue(engine().getCurrentPosition(A) < start + 500);
        // Lifting the finger deselects the cell, and playback goes on past the loop's end.
        touch(grid, MotionEvent.ACTION_UP, grid.getWidth() * 0.75f, grid.getHeight() * 0.9f);
        assertFalse(loop.findViewById(R.id.loopBpm1).isSelected());
        idle(1000);
        assertTrue(engine().getCurrentPosition(A) > start + 500);

        TextView beats = loop.findViewById(R.id.loopBpm);
        assertEquals("1", beats.getText().toString());
        // The beat count steps 1 → 2; two minus steps then go 2 → 1 → 1/2, halving once the count
        // drops below 1.
        loop.findViewById(R.id.loopBpmAdd).performClick();
        assertEquals("2", beats.getText().toString());
        loop.findViewById(R.id.loopBpmMinus).performClick();
        loop.findViewById(R.id.loopBpmMinus).performClick();
        assertEquals("1/2", beats.getText().toString());
        // Half a beat at 120 bpm is 60000 / 120 / 2 = 250 ms.
        beats.performClick();   // a 250 ms loop from here
        start = engine().getCurrentPosition(A);
        idle(1000);
        assertTrue(beats.isSelected() && engine().getCurrentPosition(A) < start + 250);
        // A second click ends the beat loop, so the position moves past the 250 ms bound.
        beats.performClick();
        idle(1000);
        assertTrue(engine().getCurrentPosition(A) > start + 250);
    }

    @Test
    public void eqVolumeCrossfaderShapeTheMixAndFxTypePadLock() throws Exception {
        // tone=true makes a continuous 1 kHz tone, and wav then sets beat to 1 without dividing by
        // the 0 bpm.
        load(1, wav("tone.wav", 10, 0, true));
        click(R.id.eqA);
        View eq = view(R.id.layout_eq_a);
        // Both seek bars are driven with progress values from 0 to 1000.
        SeekBar vol = eq.findViewById(R.id.volSeekBar), xfader = (SeekBar) view(R.id.volABSeekBar);
        click(R.id.playBtnA);
        click(R.id.record);           // records the mix in steps of 300 ms:
        idle(300);                    // full
        xfader.setProgress(1000);
        idle(300);                    // crossfader on B
        xfader.setProgress(0);
        vol.setProgress(0);
        idle(300);                    // volume 0
        vol.setProgress(1000);
        int[] bands = {R.id.eqLowSeekBar, R.id.eqMidSeekBar, R.id.eqHighSeekBar};
        for (int id : bands) ((SeekBar) eq.findViewById(id)).setProgress(0);
        idle(300);                    // all bands down
        for (int id : bands) ((SeekBar) eq.findViewById(id)).setProgress(505);
        idle(300);                    // all bands just above the middle
        click(R.id.record);
        // Cutting the recording into 300 ms steps gives one RMS value for each of the five
        // segments above, indices 0..4.
        double[] rms = rms(newestRecording(), 300);
        // Steps 0 (full) and 4 (bands at 505) are loud. Steps 1 (crossfader on the empty deck B)
        // and 2 (volume 0) are near silence, and step 3 (all bands down) stays below 300.
        assertTrue(rms[0] > 3000 && rms[4] > 3000);
        assertTrue(rms[1] < 30 && rms[2] < 30 && rms[3] < 300);

        click(R.id.fxA);
        View fx = view(R.id.layout_fx_a);
        ((Spinner) fx.findViewById(R.id.fxType)).setSelection(1);
        idle(20);
        assertEquals("HIGH PASS", text(R.id.left_center_text));
        assertEquals("LOW PASS", text(R.id.right_center_text));
        View pad = fx.findViewById(R.id.fxValue), point = pad.findViewById(R.id.touchView);
        // Touching the pad shows the touch point, and lifting hides it unless the lock is on.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, point.getVisibility());
        touch(pad, MotionEvent.ACTION_UP, 10, 10);
        assertTrue(point.getVisibility() != View.VISIBLE);
        fx.findViewById(R.id.fx_lock).performClick();   // locked: the effect stays after the lift
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_UP, 10, 10);
        assertEquals(View.VISIBLE, point.getVisibility());
        // Turning the lock off while the effect is held hides the point at once.
        fx.findViewById(R.id.fx_lock).performClick();
        assertTrue(point.getVisibility() != View.VISIBLE);
    }

    @Test
    public void tempoFaderKnobSyncAndReset() throws Exception {
        load(1, wav("a.wav", 8, 120, false));
        load(2, wav("b.wav", 8, 126, false));
        SeekBar tempo = (SeekBar) view(R.id.tempoASeekBar);
        // A touch at 75 % of the slider's width puts progress above 600. For example, p = 750
        // gives a rate of 1 + 250 / 500 × 0.16 = 1.08, so 120 bpm becomes 129.6.
        touch(tempo, MotionEvent.ACTION_DOWN, tempo.getWidth() * 0.75f, tempo.getHeight() / 2f);
        touch(tempo, MotionEvent.ACTION_UP, tempo.getWidth() * 0.75f, tempo.getHeight() / 2f);
        assertTrue(tempo.getProgress() > 600);   // rate 1 + (p - 500) / 500 * 0.16
        // getBpm is the detected tempo of the track, and getCurrentBpm is that tempo scaled by the
        // fader rate.
        assertEquals(engine().getBpm(A) * (1 + (tempo.getProgress() - 500) / 500.0 * 0.16), engine().getCurrentBpm(A), 0.01);
        assertEquals(engine().getCurrentBpm(A), Double.parseDouble(text(R.id.tvbpmA)), 0.01);

        // A long press sets progress back to 500, which gives a rate of exactly 1.
        view(R.id.syncTopA).performLongClick();   // back to 1.0
        assertEquals(500, tempo.getProgress());
        assertEquals(engine().getBpm(A), engine().getCurrentBpm(A), 0.01);

        click(R.id.playBtnB);
        // B plays at 126 bpm, which is 126 / 120 = 1.05 of A's tempo and inside the ±16 % range,
        // so A takes that tempo and starts playing.
        click(R.id.syncTopA);                      // A follows B's tempo and starts with it
        assertEquals(engine().getCurrentBpm(B), engine().getCurrentBpm(A), 0.01);
        assertTrue(engine().isPlaying(A) && view(R.id.playBtnA).isSelected());

        click(R.id.llbpmA);
        assertEquals(View.VISIBLE, view(R.id.bpmEditA).getVisibility());

        // Loading a 150 bpm track onto B replaces the 126 bpm one, so the next sync compares
        // against 150.
        load(2, wav("c.wav", 8, 150, false));     // 150 / 120 is beyond the 16 % range
        click(R.id.syncTopA);
        // Sync is refused with this toast, and A's tempo is not checked here.
        assertEquals(act.getString(R.string.tempo_rate_over_the_limit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void jogSeekOnTheWaveAndSwitchWaveViews() throws Exception {
        load(1, wav("a.wav", 8, 120, false));
        View platter = view(R.id.playA);
        float w = platter.getWidth(), h = platter.getHeight();
        // The drag runs from the middle of the right edge to the middle of the bottom edge, a 90°
        // turn around the centre.
        touch(platter, MotionEvent.ACTION_DOWN, w, h / 2);   // a quarter turn clockwise
        touch(platter, MotionEvent.ACTION_MOVE, w / 2, h);
        touch(platter, MotionEvent.ACTION_UP, w / 2, h);
        idle(150);
        // 90° at 10 ms a degree gives 900 ms, read after 150 ms of looper time has applied the
        // seek.
        assertEquals(900, engine().getCurrentPosition(A), 20);   // 10 ms a degree

        FullWaveFormView wave = (FullWaveFormView) view(R.id.waveViewA);
        touch(wave, MotionEvent.ACTION_MOVE, 50, 5);
        touch(wave, MotionEvent.ACTION_UP, 50, 5);
        // A drag on the full waveform seeks to x / fps seconds: x = 50 with getFps() = 50 would
        // mean 1000 ms.
        assertEquals(50 * 1000 / wave.getFps(), engine().getCurrentPosition(A), 20);

        View roll = view(R.id.rlRollWaveView), full = view(R.id.llFullWaveView);
        int rollBefore = roll.getVisibility();
        // Only the switch for the currently hidden view is tapped. After the click, exactly one of
        // the two wave views must be visible.
        View switcher = view(rollBefore == View.GONE ? R.id.switchWaveBig : R.id.switchWaveSmall);
        switcher.performClick();
        assertTrue(roll.getVisibility() != rollBefore);
        assertTrue((roll.getVisibility() == View.VISIBLE) != (full.getVisibility() == View.VISIBLE));
    }

    @Test
    public void samplePadsPlayAndPanelTabsSwitch() throws Exception {
        int[] pads = {R.id.pad1, R.id.pad2, R.id.pad3, R.id.pad4, R.id.pad5, R.id.pad6, R.id.pad7,
                R.id.pad8, R.id.pad9, R.id.pad10, R.id.pad11, R.id.pad12};
        for (int i = 0; i < pads.length; i++) {
            touch(view(pads[i]), MotionEvent.ACTION_DOWN, 1, 1);
            // Pad i+1 must start pool player i+1 while it is held, and each pad is released before
            // the next one is touched.
            assertTrue("pad " + (i + 1), engine().isPlaying(i + 1));   // pool players 1..12
            touch(view(pads[i]), MotionEvent.ACTION_UP, 1, 1);
        }

        // Opening EQ hides the deck's platter area. FX then replaces EQ, and only the open tab is
        // selected.
        click(R.id.eqA);
        assertEquals(View.VISIBLE, view(R.id.layout_eq_a).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.rlPlayA).getVisibility());
        click(R.id.fxA);
        assertEquals(View.GONE, view(R.id.layout_eq_a).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_fx_a).getVisibility());
        assertTrue(view(R.id.fxA).isSelected() && !view(R.id.eqA).isSelected());
        click(R.id.loopB);
        assertEquals(View.VISIBLE, view(R.id.layout_loop_b).getVisibility());
        // Clicking an open tab a second time closes its panel and shows the platter again.
        click(R.id.loopB);
        assertEquals(View.GONE, view(R.id.rlB).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.rlPlayB).getVisibility());
    }

    @Test
    public void playAllRunsTheListAcrossBothDecks() throws Exception {
        ArrayList<Audio> list = new ArrayList<>();
        // Three 3 s click tracks at 120 bpm form the play-all list.
        for (String name : new String[]{"one.wav", "two.wav", "three.wav"}) {
            Audio audio = new Audio();
            audio.setPath(wav(name, 3, 120, false));
            list.add(audio);
        }
        click(R.id.addMusicA);
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        // The list comes back under EXTRA_PLAY_AUDIO_LIST with result code 5, not RESULT_OK, and
        // 500 ms later the first track is playing on A.
        shadowOf(act).receiveResult(picker.intent, 5, new Intent().putParcelableArrayListExtra("EXTRA_PLAY_AUDIO_LIST", list));
        idle(500);
        assertEquals("one", text(R.id.tvTitleA));
        assertTrue(engine().isPlaying(A));
        // The next track is already loaded on B before A's track ends.
        assertEquals("two", text(R.id.tvTitleB));   // queued on B near A's end
        idle(3000);
        // After A's track ends, B plays "two" and A has been reloaded with "three".
        assertTrue(engine().isPlaying(B) && !engine().isPlaying(A));
        assertEquals("three", text(R.id.tvTitleA));
        idle(3000);
        assertTrue(engine().isPlaying(A));
        idle(3000);                                 // the last song has ended
        // After "three" has also run its 3 s, neither deck is playing.
        assertFalse(engine().isPlaying(A) || engine().isPlaying(B));
    }

    @Test
    public void settingsOpensAndBackLeaves() {
        click(R.id.ivSetting);
        assertEquals(SettingActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // Sends a full Back press, down and then up, and the activity must finish.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(act.isFinishing());
    }

    // ---------------------------------------------------------------- helpers

    private void pick(int request, String path) {
        // Taps the deck's add button and checks that AudiosAct was started with a request code
        // equal to the deck number (1 for A, 2 for B). It then answers with the path under
        // EXTRA_RESULT_AUDIO_PATH. Loading runs asynchronously afterwards, which is why load
        // follows with idle(0).
        click(request == 1 ? R.id.addMusicA : R.id.addMusicB);
        ShadowActivity.IntentForResult picker = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(AudiosAct.class.getName(), picker.intent.getComponent().getClassName());
        assertEquals(request, picker.requestCode);
        shadowOf(act).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_RESULT_AUDIO_PATH", path));
    }

    private void load(int request, String path) {
        pick(request, path);
        // idle(0) runs only the tasks that are already due, without moving the clock.
        idle(0);
    }

    private View view(int id) {
        return act.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        // The assertion also checks that performClick found a click listener, so a button that
        // lost its handler fails here.
        assertTrue(view(id).performClick());
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both "now", with no meta state, and the event is recycled
        // once the view has handled it.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Lets the clock (and with it the engine stand-in) run on, ms at a time. */
    private static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due along
        // the way.
        shadowOf(Looper.getMainLooper()).idleFor(ms, TimeUnit.MILLISECONDS);
    }

    /** Waits for answers that come back through background threads (the ad dialog's close). */
    private static void settle() throws InterruptedException {
        // Ten rounds of running the looper with 20 ms of real sleep give background threads time
        // to post their results, and the last idle runs whatever the final sleep delivered.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Engine engine() throws Exception {
        // Reading the private field means renaming it makes every engine() call throw
        // NoSuchFieldException.
        Field f = MainActivity.class.getDeclaredField("engine");
        f.setAccessible(true);
        return (Engine) f.get(act);
    }

    private static File dir() {
        return RuntimeEnvironment.getApplication().getCacheDir();
    }

    /** Mono 16-bit 22050 Hz: a 1 kHz tone, or 10 ms clicks of it on every beat at bpm. */
    private static String wav(String name, double seconds, double bpm, boolean tone) throws Exception {
        // n is the total number of samples, and beat is samples per beat: 120 bpm gives 22050 × 60
        // / 120 = 11025.
        int rate = 22050, n = (int) (seconds * rate), beat = tone ? 1 : (int) (rate * 60 / bpm);
        // A 44-byte header plus 2 bytes for each 16-bit sample.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size (36 + data), fmt chunk size 16, PCM format 1, one
        // channel, sample rate, byte rate 2 × rate, block align 2, 16 bits, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // A sample is part of a click while it lies within the first rate / 100 = 220 samples
            // of its beat, which is 10 ms.
            boolean on = tone || i % beat < rate / 100;
            // A 1000 Hz sine at amplitude 12000, with silence outside the clicks.
            b.putShort((short) (on ? 12000 * Math.sin(2 * Math.PI * 1000 * i / rate) : 0));
        }
        File f = new File(dir(), name);
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }

    private File newestRecording() {
        File newest = null;
        for (File f : StorageDirs.getAudiosDir(act).listFiles()) {
            // Picks the .wav with the latest lastModified; because of >=, a file listed later wins
            // a tie.
            if (f.getName().endsWith(".wav") && (newest == null || f.lastModified() >= newest.lastModified())) {
                newest = f;
            }
        }
        assertNotNull(newest);
        return newest;
    }

    /** RMS of each step of a 16-bit stereo recording (44-byte header). */
    private static double[] rms(File wav, int stepMs) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The sample rate is read from byte offset 24 of the header, and each stereo frame takes 4
        // bytes. At 44100 Hz a 300 ms step holds 13230 frames.
        int rate = b.getInt(24), frames = (b.capacity() - 44) / 4, step = rate * stepMs / 1000;
        // Integer division drops a last partial step, so only whole steps get a value.
        double[] out = new double[frames / step];
        for (int s = 0; s < out.length; s++) {
            double sum = 0;
            for (int i = s * step; i < (s + 1) * step; i++) {
                // Only the first 16-bit sample of each frame is read, so the value reflects that
                // one channel.
                double v = b.getShort(44 + 4 * i);
                sum += v * v;
            }
            out[s] = Math.sqrt(sum / step);
        }
        return out;
    }
}
