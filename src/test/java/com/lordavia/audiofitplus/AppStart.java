/*
 * A single Robolectric test: it grants storage permissions, starts the launcher activity from its
 * intent, advances the main looper by 3 seconds, then opens whatever activity the splash started.
 * open builds each activity, pumps the looper, prints its name and any dialog still showing, and
 * draws its window into a PNG named after the activity.
 */
package com.lordavia.audiofitplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The start command (mvn -B test -Dtest=AppStart): opens the app from its launcher as a person
 * would, with storage access granted, lets the splash's own 3 s delay pass, prints each activity
 * shown and writes a PNG of each screen under &lt;build dir&gt;/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w640dp-h360dp-land") // a phone held sideways, as the mixer is used
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The folder beside the package resource file, created if missing.
        File screens = new File(new File(app.getPackageResourcePath()).getParentFile(), "screens");
        screens.mkdirs();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = open(launch, screens);

        // the splash's own delay
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        // Idling 3 s above ran the splash's delayed posts; the shadow has recorded the intent of
        // the activity it started.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("splash finishing: " + splash.isFinishing());
        // No started activity means there is nothing to follow, so the test fails here.
        if (next == null) throw new AssertionError("the splash opened nothing");
        open(next, screens);
    }

    private static Activity open(Intent intent, File screens) throws Exception {
        // The started intent names its target class, which is loaded and built directly.
        Class<? extends Activity> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible, so the
        // decor view has a size to draw into.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle();
        // Only the most recent dialog is checked, and it is printed only if it is still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("showing: " + activity.getClass().getName()
                + (dialog != null && dialog.isShowing() ? " (dialog on top: " + dialog.getClass().getName() + ")" : ""));
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(screens, activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png);
        return activity;
    }

    /** Lets answers that come back from background work (the ad stand-in's dialog) arrive. */
    private static void settle() throws InterruptedException {
        // Twenty rounds of idle and 25 ms of real sleep, about half a second, give background
        // threads time to post back; the last idle runs what they posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
