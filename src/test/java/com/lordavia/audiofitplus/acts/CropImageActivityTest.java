/*
 * Robolectric tests for CropImageActivity. Each test writes or names an image file in the app
 * cache and starts the screen on its file URI through open. It then presses a button and checks
 * whether the screen is finishing, its result code and the file it returns. open keeps running the
 * main looper until the button row appears or a toast is shown, because loading the image
 * completes asynchronously.
 */
package com.lordavia.audiofitplus.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.lordavia.audiofitplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {

    /**
     * Fills a bitmap of the given size with solid blue, writes it as a PNG to cache/photo.png and
     * returns its file URI; every call overwrites that same file.
     */
    private static Uri makeImage(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Starts the screen on uri and waits for the image to load (or the screen to give up). */
    private static CropImageActivity open(Uri uri) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CropImageActivity.class).setData(uri);
        CropImageActivity activity = Robolectric.buildActivity(CropImageActivity.class, intent).setup().get();
        View buttons = activity.findViewById(R.id.buttonLayout);
        // Runs at most 200 rounds of 10 ms real sleep plus 100 ms of looper time. It stops early
        // once the buttons are visible or any toast has been shown, so the error case returns
        // quickly. If neither happens, it returns anyway and the test's assertions report the
        // failure.
        for (int i = 0; i < 200 && buttons.getVisibility() != View.VISIBLE && ShadowToast.shownToastCount() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return activity;
    }

    @Test
    public void cropsLargeImageToChosenVideoSize() throws Exception {
        // A 3:2 source far larger than the screen, so the saved size depends on the view, not on
        // the source pixels.
        CropImageActivity activity = open(makeImage(3000, 2000));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonLayout).getVisibility());

        activity.findViewById(R.id.buttonYes).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries a file path string, not a URI. With inJustDecodeBounds set, decoding
        // fills only outWidth and outHeight and loads no pixels.
        String path = shadowOf(activity).getResultIntent().getStringExtra(CropImageActivity.cropResultExtra);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        // the default 320x470 screen shows the image 320 wide: the largest size fitting is 320x240
        assertEquals(320, bounds.outWidth);
        assertEquals(240, bounds.outHeight);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(path)) {
            in.read(head);
        }
        // The two leading bytes are joined big-endian. Masking with 0xFF undoes Java's signed
        // bytes, so a byte of -1 counts as 255.
        assertEquals(0xFFD8, ((head[0] & 0xFF) << 8) | (head[1] & 0xFF)); // a JPEG
    }

    @Test
    public void noCancels() throws Exception {
        CropImageActivity activity = open(makeImage(800, 600));

        // Pressing No must finish the screen with RESULT_CANCELED, and no result file is checked.
        activity.findViewById(R.id.buttonNo).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void unreadableImageShowsError() throws Exception {
        File missing = new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg");
        // The file is never created, so loading fails, and open's loop ends as soon as the error
        // toast is counted.
        CropImageActivity activity = open(Uri.fromFile(missing));

        assertEquals(activity.getString(R.string.photo_proccess_error), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
