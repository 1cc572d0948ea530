/*
 * Lets the user crop the image at the intent's data URI and returns the result as a JPEG file
 * path. onCreate shows a loading crop view and calls loadImage, which records the image's full
 * pixel size and then runs cropTask off the main thread to decode a sample that fits the screen
 * above the bottom bar. showBitmap, back on the main thread, picks the output CropSize from the
 * decoded and full sizes, sets a crop frame of that shape and reveals the buttons. On Yes, onClick
 * scales the cropped bitmap to exactly that size, writes it into the temp dir and puts the path in
 * the result under cropResultExtra.
 */
package com.lordavia.audiofitplus.acts;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.Toast;

import com.hazard.thorgan.CropImageView;
import com.lordavia.audiofitplus.R;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.StorageDirs;
import com.lordavia.core.service.bitmap.BitmapUtils;
import com.lordavia.core.service.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CropImageActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Result extra holding the path of the written JPEG; it is only put into the intent together
     * with RESULT_OK.
     */
    public static final String cropResultExtra = "EXTRA_CROP_RESULT";

    /**
     * Output resolutions listed from largest to smallest. chooseSize and getFittingSizes test them
     * in this order, and every preset is wider than it is tall.
     */
    public enum CropSize {
        Size_1920_1080(1920, 1080),
        Size_1280_720(1280, 720),
        Size_960_640(960, 540),
        Size_640_480(640, 480),
        Size_320_240(320, 240);

        private int width;
        private int height;

        private CropSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private CropImageView cropView;
    private View bottomLayout;

    private Uri imageUri;
    private int imageWidth, imageHeight;
    /**
     * Chosen in showBitmap once the sample is decoded. scaleBitmap reads it, so it must be set
     * before a crop is confirmed.
     */
    private CropSize selectedSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop_image);

        imageUri = getIntent().getData();

        cropView = findViewById(R.id.preview);
        bottomLayout = findViewById(R.id.buttonLayout);
        findViewById(R.id.buttonNo).setOnClickListener(this);
        findViewById(R.id.buttonYes).setOnClickListener(this);

        cropView.setLoading(true);
        cropView.setZoomable(false);
        loadImage();
    }

    @Override
    public void onClick(View v) {
        // Any Yes path that cannot produce a file still finishes without calling setResult, so the
        // caller sees the default RESULT_CANCELED; every other click also just finishes.
        if (v.getId() == R.id.buttonYes) {
            Intent data = new Intent();

            Bitmap res = cropView.getCroppedImage();
            res = scaleBitmap(res);

            if (res != null) {
                FileOutputStream fos;
                try {
                    // The file name is fixed, so each confirmed crop overwrites the previous one.
                    String resPath = StorageDirs.getTempDir(this) + File.separator + "crop_temp.jpg";
                    fos = new FileOutputStream(resPath);
                    // JPEG at quality 70. If the file cannot be opened or written, no result is set
                    // and the activity still finishes.
                    res.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                    fos.close();

                    data.putExtra(cropResultExtra, resPath);
                    setResult(RESULT_OK, data);
                    finish();
                    return;
                } catch (IOException e) {
                    Logger.error("CropImageActivity", e);
                }
            }

            finish();
            return;
        }

        finish();
    }

    /**
     * Resizes to exactly selectedSize, stretching the image if the aspect ratios differ. The
     * bitmap is drawn centred on the target's centre and the matrix scales about that same point,
     * so its edges land on the target's edges. Example: 720 x 540 to 640 x 480 scales both axes by
     * 0.889; drawing at (-40, -30) and scaling about (320, 240) maps the left edge to 320 + (-40 -
     * 320) x 0.889 = 0.
     */
    private Bitmap scaleBitmap(Bitmap origBitmap) {
        if (origBitmap == null) return null;

        if (origBitmap.getWidth() == selectedSize.getWidth() && origBitmap.getHeight() == selectedSize.getHeight()) {
            return origBitmap;
        }

        Bitmap newBitmap = Bitmap.createBitmap(selectedSize.getWidth(), selectedSize.getHeight(), Bitmap.Config.ARGB_8888);;
        float scaleX = ((float) selectedSize.getWidth()) / origBitmap.getWidth();
        float scaleY = ((float) selectedSize.getHeight()) / origBitmap.getHeight();

        float cX = selectedSize.getWidth() / 2f;
        float cY = selectedSize.getHeight() / 2f;

        Matrix mat = new Matrix();
        mat.setScale(scaleX, scaleY, cX, cY);

        Canvas canvas = new Canvas(newBitmap);
        canvas.setMatrix(mat);
        // FILTER_BITMAP_FLAG requests filtered sampling, which smooths the result whenever the
        // scale is not 1.
        canvas.drawBitmap(origBitmap, cX - origBitmap.getWidth() / 2f, cY - origBitmap.getHeight() / 2f, new Paint(Paint.FILTER_BITMAP_FLAG));
        return newBitmap;
    }

    /**
     * Screen size minus the bottom bar, written by cropTask on its worker thread; chooseSize takes
     * its own parameters of the same names instead.
     */
    int viewWidth = 0;
    int viewHeight = 0;

    /**
     * Only op.outWidth and op.outHeight are kept from this decode, as the full image size that
     * chooseSize and getFittingSizes compare against.
     */
    void loadImage() {
        try {
            BitmapFactory.Options op = new BitmapFactory.Options();
            InputStream in = getContentResolver().openInputStream(imageUri);
            BitmapFactory.decodeStream(in, null, op);
            in.close();
            imageWidth = op.outWidth;
            imageHeight = op.outHeight;
        } catch (IOException e) {
            Logger.error("CropImageActivity", e);
            finish();
        }

        // An AsyncTask instance can be executed only once, so loadImage must run a single time per
        // activity instance.
        cropTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageUri);
    }

    void showBitmap(Bitmap originalBitmap) {
        // A null bitmap means the decode failed; the activity ends and shows a toast.
        if (originalBitmap == null) {
            finish();
            Toast.makeText(this, R.string.photo_proccess_error, Toast.LENGTH_SHORT).show();
            return;
        }

        // Sized from the decoded sample, with each side capped by the full image size inside
        // chooseSize.
        selectedSize = chooseSize(originalBitmap.getWidth(), originalBitmap.getHeight());

        cropView.setImageBitmap(originalBitmap);
        if (imageWidth < originalBitmap.getWidth()) {
            cropView.setGetOriginalBitmap(imageUri);
        }

        // Height over width of the chosen preset. For ratios above 1 the frame spans the bitmap's
        // full height; otherwise it spans the full width. Example: Size_640_480 gives 0.75, so a
        // 720-wide bitmap gets a 720 x 540 frame.
        float viewRatio = (float) selectedSize.getHeight() / selectedSize.getWidth();

        final float croppedWidth;
        final float croppedHeight;
        if (viewRatio > 1) {
            croppedHeight = originalBitmap.getHeight();
            croppedWidth = croppedHeight / viewRatio;
        } else {
            croppedWidth = originalBitmap.getWidth();
            croppedHeight = croppedWidth * viewRatio;
        }
        // Posted on the crop view, so it runs on the main thread after a 300 ms delay.
        cropView.postDelayed(new Runnable() {
            @Override
            public void run() {
                cropView.setLoading(false);
                cropView.setCropArea(croppedWidth, croppedHeight);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }, 300);
    }

    Point getDisplaySize() {
        Display display = getWindow().getWindowManager().getDefaultDisplay();
        Point point = new Point();

        display.getSize(point);
        return point;
    }

    /**
     * Returns, largest first, the presets that fit inside the full image in both dimensions; an
     * image smaller than 320 x 240 gives an empty list. Example: 1000 x 800 keeps Size_960_640,
     * Size_640_480 and Size_320_240.
     */
    private List<CropSize> getFittingSizes() {
        List<CropSize> cropSizes = new ArrayList<CropSize>();
        cropSizes.add(CropSize.Size_1920_1080);
        cropSizes.add(CropSize.Size_1280_720);
        cropSizes.add(CropSize.Size_960_640);
        cropSizes.add(CropSize.Size_640_480);
        cropSizes.add(CropSize.Size_320_240);

        // drop the sizes that are larger than the source image
        if (imageWidth< CropSize.Size_1920_1080.getWidth() || imageHeight< CropSize.Size_1920_1080.getHeight()) {
            cropSizes.remove(CropSize.Size_1920_1080);
        }
        if (imageWidth< CropSize.Size_1280_720.getWidth() || imageHeight< CropSize.Size_1280_720.getHeight()) {
            cropSizes.remove(CropSize.Size_1280_720);
        }
        if (imageWidth< CropSize.Size_960_640.getWidth() || imageHeight< CropSize.Size_960_640.getHeight()) {
            cropSizes.remove(CropSize.Size_960_640);
        }
        if (imageWidth< CropSize.Size_640_480.getWidth() || imageHeight< CropSize.Size_640_480.getHeight()) {
            cropSizes.remove(CropSize.Size_640_480);
        }
        if (imageWidth< CropSize.Size_320_240.getWidth() || imageHeight< CropSize.Size_320_240.getHeight()) {
            cropSizes.remove(CropSize.Size_320_240);
        }

        return cropSizes;
    }

    /**
     * Picks the largest preset whose width and height both fit the given size after each side is
     * capped by the full image size; if none fits, 320 x 240 is returned anyway. Example: a 720 x
     * 1280 sample of a larger image fails the first three presets on width and gets Size_640_480.
     */
    private CropSize chooseSize(float viewWidth, float viewHeight) {
        CropSize size;
        int w = Math.min(imageWidth, (int)viewWidth);
        int h = Math.min(imageHeight, (int)viewHeight);

        if (w >= CropSize.Size_1920_1080.getWidth() && h >= CropSize.Size_1920_1080.getHeight()) {
            size = CropSize.Size_1920_1080;
        } else if (w >= CropSize.Size_1280_720.getWidth() && h >= CropSize.Size_1280_720.getHeight()) {
            size = CropSize.Size_1280_720;
        } else if (w >= CropSize.Size_960_640.getWidth() && h >= CropSize.Size_960_640.getHeight()) {
            size = CropSize.Size_960_640;
        } else if (w >= CropSize.Size_640_480.getWidth() && h >= CropSize.Size_640_480.getHeight()) {
            size = CropSize.Size_640_480;
        } else if (w >= CropSize.Size_320_240.getWidth() && h >= CropSize.Size_320_240.getHeight()) {
            size = CropSize.Size_320_240;
        } else {
            size = CropSize.Size_320_240;
        }
        return size;
    }

    /**
     * Decodes on a pool thread and hands the bitmap to showBitmap on the main thread through
     * onPostExecute.
     */
    private AsyncTask<Uri, Void, Bitmap> cropTask = new AsyncTask<Uri, Void, Bitmap>() {
        @Override
        protected Bitmap doInBackground(Uri... params) {
            return computeCroppedBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap res) {
            deliverBitmap(res);
        }

        // Decodes a sample bounded by the screen minus the bottom bar and returns null if that
        // fails. It then fits the sample into that area, keeping its aspect. A tall image fills
        // the available height and is narrowed to match, clamped to the screen width; a wide or
        // square image fills the width and is clamped by the available height. Example: a 1080 x
        // 1920 screen, a 200 px bar and a 1000 x 2000 image give aspect 2, height 1720 and width
        // 860, which is within 1080.
        protected Bitmap computeCroppedBitmap(Uri... params) {
            Point screenSize = getDisplaySize();

            viewWidth = screenSize.x;
            viewHeight = screenSize.y - getResources().getDimensionPixelSize(R.dimen.bottom_layout_height);

            Bitmap res = BitmapUtils.decodeSampledBitmap(CropImageActivity.this, params[0], viewWidth, viewHeight);
            if (res == null) return null;
            Point point = getDisplaySize();
            float imageAspect = (float) res.getHeight() / res.getWidth(), scaleWidth, scaleHeight;
            float viewAspect = (float) point.y / (point.x - getResources().getDimension(R.dimen.bottom_layout_height));
            if (imageAspect > 1) {
                scaleHeight = point.y - getResources().getDimension(R.dimen.bottom_layout_height);
                scaleWidth = scaleHeight / imageAspect;
                if (scaleWidth > point.x) {
                    scaleWidth = point.x;
                    scaleHeight = scaleWidth * imageAspect;
                }
            } else {
                scaleWidth = point.x;
                scaleHeight = scaleWidth * imageAspect;
                if (scaleHeight > point.y - getResources().getDimension(R.dimen.bottom_layout_height)) {
                    scaleHeight = point.y - getResources().getDimension(R.dimen.bottom_layout_height);
                    scaleWidth = scaleHeight / imageAspect;
                }
            }
            // Scale bitmap
            return BitmapUtils.scaleBitmap(res, (int) scaleWidth, (int) scaleHeight, true);
        }

        protected void deliverBitmap(Bitmap res) {
            showBitmap(res);
        }
    };
}
