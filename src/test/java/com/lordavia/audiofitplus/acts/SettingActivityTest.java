/*
 * Exercises the settings screen and the screens it launches. open() builds SettingActivity and
 * runs its pending main-looper tasks. Taps are checked through the intents the shadow activity
 * records, so nothing is really launched. The tempo test links a stored preference to
 * MainActivity: it loads a generated click track with a steady beat, taps the tempo bar, and
 * checks that the shown BPM scales by the chosen range. The more-apps test fills ConfigFlurry's
 * static list and empties it in finally, so other tests find it empty.
 */
package com.lordavia.audiofitplus.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.rating.DialogRating;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/** The settings screen, through its real views. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

    private static SettingActivity open() {
        SettingActivity act = Robolectric.buildActivity(SettingActivity.class).setup().get();
        idle();
        return act;
    }

    private static void idle() {
        // Runs every task due now without moving the clock, so UI work posted during setup has
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void tempoRangeIsStoredShownAndUsedByTheTempoFader() throws Exception {
        SettingActivity act = open();
        assertEquals(act.getString(R.string.settings), act.getSupportActionBar().getTitle());
        // The 16 % option is the selected default.
        assertTrue(act.findViewById(R.id.tsTempoRate16).isSelected());

        act.findViewById(R.id.tsTempoRate32).performClick();
        assertTrue(act.findViewById(R.id.tsTempoRate32).isSelected());
        assertFalse(act.findViewById(R.id.tsTempoRate16).isSelected());
        // the file BpmEditView's knob reads too
        assertEquals(0.32f, act.getSharedPreferences("PRE_DEFAULT", Context.MODE_PRIVATE)
                .getFloat("KET_TEMPO_RATE", 0), 0);
        // A new SettingActivity reads the stored value back and selects 32 again.
        assertTrue(open().findViewById(R.id.tsTempoRate32).isSelected());

        // the main screen's fader: its top end is now +32 %
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.addMusicA).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_RESULT_AUDIO_PATH", clicks120()));
        idle();
        TextView bpm = main.findViewById(R.id.tvbpmA);
        // The BPM shown before any tempo change is the baseline for the ratio below.
        double before = Double.parseDouble(bpm.getText().toString());
        SeekBar tempo = main.findViewById(R.id.tempoASeekBar);
        // A tap at three quarters of the width should move the progress well past the 500
        // midpoint.
        tap(tempo, tempo.getWidth() * 0.75f, tempo.getHeight() / 2f);
        assertTrue(tempo.getProgress() > 700);
        // Progress 750 gives 1 + 250 / 500 × 0.32 = 1.16, so the shown BPM must rise by 16 %,
        // within 0.002.
        assertEquals(1 + (tempo.getProgress() - 500) / 500.0 * 0.32,
                Double.parseDouble(bpm.getText().toString()) / before, 0.002);
    }

    @Test
    public void rateOpensTheStorePageAndCloseDismisses() {
        SettingActivity act = open();
        act.findViewById(R.id.tv_comment).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogRating && dialog.isShowing());

        dialog.findViewById(R.id.btn_dialog_rate_ok).performClick();
        Intent store = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The rating page requested is the one for the app's own package.
        assertEquals("market://details?id=" + act.getPackageName(), store.getDataString());

        // The close image is tapped with real touch events, down then up, not with performClick.
        tap(dialog.findViewById(R.id.imvDialogRateClose), 1, 1);
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void feedbackMailCarriesSubjectAndDeviceReport() {
        SettingActivity act = open();
        act.findViewById(R.id.tv_advice_problem).performClick();
        Intent mail = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@mail.example", mail.getDataString());
        assertEquals(act.getString(R.string.advice_problem), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("ANDROID_VERSION="));
        assertTrue(body, body.contains("APP_NAME=" + act.getString(R.string.app_name) + "\nBRAND="));
        // body is passed as the failure message so a mismatch prints the whole report. It starts
        // with ANDROID_VERSION=, holds APP_NAME then a newline and BRAND=, and ends with the
        // prompt string.
        assertTrue(body, body.endsWith(act.getString(R.string.prease_describe_adviceandproblem)));
    }

    @Test
    public void shareTheAppThroughAnInstalledPlatform() {
        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.applicationInfo = new ApplicationInfo();
        facebook.applicationInfo.packageName = facebook.packageName;
        // Installs a package with this name so the share dialog finds that platform present.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
        SettingActivity act = open();
        act.findViewById(R.id.tv_shareapp).performClick();
        idle();
        DialogFragment share = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("ShareDialogFragment");
        GridView grid = share.getView().findViewById(R.id.grid_view);
        // The share grid is expected to hold four entries.
        assertEquals(4, grid.getAdapter().getCount());

        grid.performItemClick(grid.getChildAt(0), 0, 0);   // Facebook
        Intent send = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.facebook.katana", send.getPackage());
        // The send targets the installed package and carries a store link for the app's own
        // package.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
                "https://play.google.com/store/apps/details?id=" + act.getPackageName()));
        idle();
        // Accepts any of three states, since the dialog may still be being removed or already
        // gone.
        assertTrue(share.isRemoving() || share.getDialog() == null || !share.getDialog().isShowing());
    }

    @Test
    public void myAudiosAndMyVideosOpenTheirLists() {
        SettingActivity act = open();
        act.findViewById(R.id.tv_audios).performClick();
        Intent audios = shadowOf(act).getNextStartedActivity();
        assertEquals(AudiosAct.class.getName(), audios.getComponent().getClassName());
        // My audios opens AudiosAct with EXTRA_MY_AUDIO set to true.
        assertTrue(audios.getBooleanExtra("EXTRA_MY_AUDIO", false));

        act.findViewById(R.id.tv_videos).performClick();
        assertEquals(VideoListActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void moreAppsShowsTheDialogOnlyWithARemoteList() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.clickButtonMore(null);
        // With the static list empty, the more button shows no dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MoreAppDialog);

        ConfigFlurry.listMoreAppObject.add(new MoreAppObject("com.example.beats", "file:///none/icon.png",
                "Make beats", "file:///none/cover.png", "Beat Maker", 1, "4.5", "1M"));
        try {
            main.clickButtonMore(null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof MoreAppDialog && dialog.isShowing());
            assertEquals("Beat Maker", ((TextView) dialog.findViewById(R.id.txt_title_app)).getText().toString());

            dialog.findViewById(R.id.btn_ad_call_to_action).performClick();
            assertEquals("market://details?id=com.example.beats",
                    shadowOf(main).getNextStartedActivity().getDataString());
            assertFalse(dialog.isShowing());
        } finally {
            // Always emptied, even after a failure, because the static list would otherwise leak
            // into later tests.
            ConfigFlurry.listMoreAppObject.clear();
        }
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp. Each event is recycled once it has been dispatched.
            MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
            v.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** 8 s of mono 16-bit 22050 Hz: a 10 ms click of a 1 kHz tone on every beat at 120 BPM. */
    private static String clicks120() throws Exception {
        // beat = 11025 samples is half a second, which is 120 BPM. rate / 100 = 220 samples is the
        // 10 ms click.
        int rate = 22050, n = 8 * rate, beat = rate / 2;
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(rate).putInt(2 * rate)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(2 * n);
        for (int i = 0; i < n; i++) {
            // Samples inside the first 10 ms of each beat carry the tone at amplitude 12000; all
            // others are silent.
            b.putShort((short) (i % beat < rate / 100 ? 12000 * Math.sin(2 * Math.PI * 1000 * i / rate) : 0));
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "clicks120.wav");
        // Each call overwrites the same file in the cache directory.
        Files.write(f.toPath(), b.array());
        return f.getPath();
    }
}
