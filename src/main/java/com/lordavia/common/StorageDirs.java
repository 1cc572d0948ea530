/*
 * Every getter builds the path external storage / app name / sub-folder and calls mkdirs on each
 * call, so the folder normally exists when it is returned. The boolean result of mkdirs is
 * ignored, so the path comes back even if creation failed. The app_name string decides the top
 * folder, so changing that string moves every folder.
 */
package com.lordavia.common;

import android.content.Context;
import android.os.Environment;

import com.lordavia.audiofitplus.R;

import java.io.File;

/** The app's folders on the external storage, made when first asked for. */
public class StorageDirs {

    private static File dir(Context context, String name) {
        File dir = new File(new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.app_name)), name);
        dir.mkdirs();
        return dir;
    }

    public static File getAudiosDir(Context context) {
        return dir(context, "Audios");
    }

    public static File getVideosDir(Context context) {
        return dir(context, "Videos");
    }

    public static File getRecordTempDir(Context context) {
        return dir(context, "RecordTemp");
    }

    public static File getTempDir(Context context) {
        return dir(context, "Temp");
    }
}
