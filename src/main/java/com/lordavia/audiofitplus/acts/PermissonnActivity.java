/*
 * Splash-style gate that asks for read access to external storage on API 23 and above, then opens
 * MainActivity after 3000 ms and finishes itself. Control reaches onDelayScreen1 in three cases:
 * access is granted, the user chose not to be asked again, or the device is below API 23. A denial
 * that may still be asked about loops back through requestStoragePermission, so this screen stays
 * until one of those outcomes.
 */
package com.lordavia.audiofitplus.acts;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class PermissonnActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ToolsAll.getIdLayout(this, "activity_permissonn"));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestStoragePermission();
        } else {
            onDelayScreen1();
        }
    }

    /**
     * The Handler binds to the calling thread's looper, which is the main thread here, so the
     * Runnable runs on the UI thread. finish removes this screen so Back from MainActivity does
     * not return to it. Each call posts its own delayed launch.
     */
    public void onDelayScreen1() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                Intent i = new Intent(PermissonnActivity.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }, 3000);
    }

    public void requestStoragePermission() {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    Log.d("StoragePermission", "Permission is granted");
                    onDelayScreen1();

                } else {
                    Log.d("StoragePermission", "Permission is revoked");
                    // onRequestPermissionsResult does not check request code 1 and treats any
                    // result as the answer to this request.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            } else {
                Log.d("StoragePermission", "Permission is granted");//permission is automatically granted on sdk<23 upon installation
                onDelayScreen1();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read because one permission is requested. An empty array means
        // the request was interrupted, and the next branch then asks again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Log.d("StoragePermission", "Permission: " + permissions[0] + "was " + grantResults[0]);
            onDelayScreen1();
        } else if (grantResults.length == 0 || shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // A denial asks again, until access is granted or the user chose not to be asked again.
            requestStoragePermission();
        } else {
            // Not to be asked again: the app moves on without storage access.
            onDelayScreen1();
        }
    }
}
