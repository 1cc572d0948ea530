/*
 * Shows saved video files as rows, with the AdAwareAdapter base supplying the other row types, and
 * offers open, share and delete on each row. Binding fills the thumbnail, a formatted timestamp
 * and the size from a VideoFile. Taps open VideoDetailActivity with the path, show
 * ShareDialogFragment, or confirm, delete the file on disk and remove the row. The constructor
 * sets the base class paging and ad fields, and getItemLayoutRes picks one of three layouts from
 * MyApp's checks.
 */
package com.lordavia.audiofitplus.adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.VideoDetailActivity;
import com.lordavia.audiofitplus.acts.VideoListActivity;
import com.lordavia.audiofitplus.audiolist.ShareDialogFragment;
import com.lordavia.audiofitplus.util.ThumbnailCaches;
import com.lordavia.common.MyApp;
import com.lordavia.common.adapter.AdAwareAdapter;
import com.lordavia.common.adcontrol.AdRouter;
import com.lordavia.common.widget.ConfirmDialog;
import com.lordavia.core.service.util.FormatUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 视频列表适配器
 */
public class VideoListAdapter extends AdAwareAdapter<VideoListAdapter.VideoFile> {
    /**
     * Returned for positions holding a VideoFile; any other position keeps the base class type.
     */
    private final static int viewTypeVideo = 2;
    private List videos = new ArrayList();
    private VideoListActivity activity;
    public VideoListAdapter(VideoListActivity activity) {
        super(activity);
        // These fields only configure the base class; their effect is decided there.
        pageSize = 4;
        adLoading = MyApp.isMi();
        adSlot = AdRouter.facebookPageAd;
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == viewTypeVideo) {
            final VideoViewHolder viewHolder = (VideoViewHolder) holder;
            VideoFile videoFile = getItemAt(position);
            // Built on each bind; it renders getTime, taken as milliseconds since the epoch, with
            // the device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            ThumbnailCaches.getDefault().getImageCache().display(videoFile.getPath(), viewHolder.icon);
            // The fileName view shows the formatted timestamp, not the file's name.
            viewHolder.fileName.setText(sdf.format(new Date(videoFile.getTime())));
            viewHolder.fileSize.setText(FormatUtils.formatFileSize(videoFile.getSize()));
            viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time, so the intent carries the path of the row
                    // now at that place.
                    VideoFile file = getItemAt(viewHolder.getAdapterPosition());
                    Intent intent = new Intent(activity, VideoDetailActivity.class);
                    intent.putExtra("EXTRA_VIDEO_PATH", file.getPath());
                    activity.startActivity(intent);
                }
            });

            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShareDialogFragment f = ShareDialogFragment.newVideoInstance(getItemAt(viewHolder.getAdapterPosition()).getPath());
                    f.show(activity.getSupportFragmentManager(), "ShareDialogFragment");

                }
            });

            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is deleted until the positive button is pressed.
                    ConfirmDialog dialog = new ConfirmDialog(activity);
                    dialog.setTitle(R.string.delete_sure);
                    dialog.setNegativeButton(R.string.cancel, null);
                    dialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Looked up again when OK is pressed, since the list may have changed
                            // while the dialog was open.
                            VideoFile file = getItemAt(viewHolder.getAdapterPosition());
                            File f = new File(file.getPath());
                            // The row is removed only if File.delete succeeds; on failure the row
                            // stays and no message is shown.
                            if (f.delete()) {
                                Toast.makeText(activity, activity.getString(R.string.delete_succeed, file.getPath()), Toast.LENGTH_SHORT).show();
                                removeItem(viewHolder.getAdapterPosition());
                            }
                        }
                    });

                    dialog.show();

                }
            });

        }
        // The base class also binds every holder, including those of types not handled above.
        super.onBindViewHolder(holder, position);
    }


    /**
     * Holds one video's path, time and size, each of which can be changed in place through its
     * setter.
     */
    public static class VideoFile  {

        private String path;
        private long time;
        private long size;

        public VideoFile(String path, long time, long size) {
            this.path = path;
            this.time = time;
            this.size = size;
        }

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public long getSize() {
            return size;
        }

        public void setSize(long size) {
            this.size = size;
        }
    }

    private static class VideoViewHolder extends RecyclerView.ViewHolder {
        TextView fileName;
        TextView fileSize;
        ImageView icon;
        ImageView shareButton;
        ImageView deleteButton;
        View rootView;

        VideoViewHolder(View itemView) {
            super(itemView);
            fileName = itemView.findViewById(R.id.fileName);

            icon = itemView.findViewById(R.id.icon);

            shareButton = itemView.findViewById(R.id.ivShare);
            deleteButton = itemView.findViewById(R.id.ivDelete);
            fileSize = itemView.findViewById(R.id.tvFileSize);
            rootView = itemView;

        }
    }


    @Override
    protected int getItemLayoutRes() {
        // The isMi check is tested before isNotGoogle; when neither holds, the
        // express_ad_video_view_item layout is used.
        if (MyApp.isMi()) {
            return R.layout.express_xiaomi_ad_video_view_item;
        } else {
            if (MyApp.isNotGoogle()) {
                return R.layout.express_other_ad_video_view_item;
            }
        }
        return R.layout.express_ad_video_view_item;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeVideo) {
            return new VideoViewHolder(inflater.inflate(R.layout.video_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * Any position with a non-null item is drawn as a video row.
     */
    @Override
    public int getItemViewType(int position) {
        if (getItemAt(position) != null) {
            return viewTypeVideo;
        }
        return super.getItemViewType(position);
    }

    @Override
    protected int getEmptyLayoutRes() {
        return R.layout.no_data_gird_view_item;
    }
}
