/*
 * Shows the video files found in the app's video directory as a list, newest first, and keeps that
 * list current. onCreate picks a grid or a horizontal list by screen size, registers one receiver
 * for the delete-video and remove-ad broadcasts, and starts LoadVideosTask once write-storage
 * permission is held. The task lists and sorts the files off the main thread, and onPostExecute
 * hands them to the adapter or shows the empty view instead. The same task runs again after a
 * permission grant and on each received broadcast. onDestroy unregisters the receiver that
 * onCreate registered.
 */
package com.lordavia.audiofitplus.acts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.adapter.VideoListAdapter;
import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.widget.ConfirmDialog;
import com.lordavia.common.widget.WrapContentLinearLayoutManager;
import com.lordavia.common.widget.WrapGridLayoutManager;
import com.lordavia.lru.BackgroundTask;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoListActivity extends BaseActivity {
    private RecyclerView listView;
    private VideoListAdapter adapter;
    private TextView emptyView;

    /**
     * One receiver handles both local broadcasts. Each reload starts a fresh LoadVideosTask on the
     * shared executor rather than patching the adapter, so the list is rebuilt from what is on
     * disk.
     */
    private BroadcastReceiver storageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppBroadcasts.ACTION_DELETE_VIDEO)) {
                new LoadVideosTask().executeOnExecutor(BackgroundTask.EXECUTOR);
            } else if (intent.getAction().equals(AppBroadcasts.ACTION_REMOVE_AD)) {
                //去广告了
                new LoadVideosTask().executeOnExecutor(BackgroundTask.EXECUTOR);
                // After ads are removed, the banner view is hidden in place; the null check covers
                // a layout that has no view with that id.
                View ad = findViewById(R.id.ad);
                if(ad != null){
                    ad.setVisibility(View.GONE);
                }
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);
        onShowBanner();
        setupToolbar();
        getSupportActionBar().setTitle(R.string.video);
        emptyView = (TextView) findViewById(R.id.noData);
        listView = (RecyclerView) findViewById(R.id.audioListView);
        // The screen size bucket is masked out of screenLayout. Large and extra-large screens get
        // a WrapGridLayoutManager built with 4; anything smaller gets a horizontal linear list.
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE) {
            WrapGridLayoutManager layoutManager = new WrapGridLayoutManager(this, 4);
            listView.setLayoutManager(layoutManager);
        } else {
            WrapContentLinearLayoutManager layoutManager = new WrapContentLinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            listView.setLayoutManager(layoutManager);
        }
        adapter = new VideoListAdapter(this);
        listView.setAdapter(adapter);
        // The receivers are registered before the permission check, so the early return below
        // still leaves them paired with the unregister call in onDestroy.
        AppBroadcasts.registerDeleteVideoReceiver(storageReceiver);
        AppBroadcasts.registerRemoveAdReceiver(storageReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 20 must match the check in dispatchPermissionResult. Returning here
                // puts off the first load until the user answers.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 20);
                return;
            }
        }
        new LoadVideosTask().executeOnExecutor(BackgroundTask.EXECUTOR);
    }

    private void onShowBanner() {
        Action.showBanner(this,"banner_history","ln_banner");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppBroadcasts.unregisterLocalReceiver(storageReceiver);
    }

    @Override
    public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class gets the first chance; only results it does not consume are handled here.
        if (super.dispatchPermissionResult(requestCode, permissions, grantResults)) {
            return true;
        }
        if (requestCode == 20) {
            // Only the first entry is examined, because the request made in onCreate asks for a
            // single permission.
            if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new LoadVideosTask().executeOnExecutor(BackgroundTask.EXECUTOR);
            } else {
                // On denial the list stays unloaded and a dialog explains why. Confirm closes the
                // activity, while cancel only dismisses the dialog and leaves the empty screen.
                final ConfirmDialog dialog = new ConfirmDialog(this);
                dialog.setOnButtonClickListener(new ConfirmDialog.OnButtonClickListener() {
                    @Override
                    public void onCancel() {
                        dialog.dismiss();
                    }

                    @Override
                    public void onConfirm() {
                        finish();
                    }
                });
                dialog.setMessage(Html.fromHtml(getString(R.string.desc_read_external_storage)));
                dialog.show();
            }
            // Returns true for code 20 whether or not the permission was granted, which marks the
            // result as consumed.
            return true;
        }
        return false;
    }

    private class LoadVideosTask extends BackgroundTask<String, Integer, List<VideoListAdapter.VideoFile>> {

        @Override
        protected List<VideoListAdapter.VideoFile> doInBackground(String... params) {
            File folder = StorageDirs.getVideosDir(VideoListActivity.this);
            // listFiles returns null when the folder is missing or unreadable, which yields an
            // empty list and so the empty view.
            File[] files = folder.listFiles();
            List<VideoListAdapter.VideoFile> videos = new ArrayList<>();
            if (files != null) {
                for (File file : files) {
                    // Directories and any name containing .temp are skipped.
                    if (file.isFile() && !file.getName().contains(".temp")) {
                        long duration = 0;
                        MediaPlayer player = null;
                        try {
                            player = new MediaPlayer();
                            player.setDataSource(file.getAbsolutePath());
                            player.prepare();
                            duration = player.getDuration();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } finally {
                            if (player != null) {
                                player.release();
                            }
                        }
                        // Each entry records the file's path, lastModified time and length.
                        videos.add(new VideoListAdapter.VideoFile(file.getPath(), file.lastModified(), file.length()));
                    }
                }
            }
            // The sort is by getTime, descending. For times 300 and 100, compare(300, 100) returns
            // -1, so 300 comes first. Equal times return 0 and keep their order, because
            // Collections.sort is stable.
            Collections.sort(videos, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareByTime((VideoListAdapter.VideoFile) o1, (VideoListAdapter.VideoFile) o2);
                }

                public int compareByTime(VideoListAdapter.VideoFile o1, VideoListAdapter.VideoFile o2) {
                    if (o1.getTime() > o2.getTime()) {
                        return -1;
                    } else if (o1.getTime() == o2.getTime()) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            return videos;
        }

        @Override
        protected void onPostExecute(List<VideoListAdapter.VideoFile> videoFiles) {
            // onPostExecute runs on the main thread. An empty result hides the list without
            // calling setData, so the adapter keeps any older rows while the list is hidden.
            if (videoFiles.size() > 0) {
                emptyView.setVisibility(View.GONE);
                adapter.setData(videoFiles);
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }
}
