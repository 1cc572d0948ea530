/*
 * Shows a dialog with a grid of share icons. The set of icons depends on the share type in the
 * arguments, app or video. A tap maps the icon's drawable id to a ShareUtils platform, calls the
 * matching share method and closes the dialog. The factories store the type and, for video, the
 * path. onCreateView inflates the grid, and onViewCreated reads the arguments, builds the icons
 * and sets the click listener.
 */
package com.lordavia.audiofitplus.audiolist;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lordavia.audiofitplus.R;
import com.lordavia.common.ShareUtils;
import com.lordavia.core.service.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialogFragment extends DialogFragment {
    public static final String TAG = "ShareDialogFragment";
    public static final String KEY_SHARE_DATA = "ARGS_SHARE_DATA";
    public static final String KEY_SHARE_VIDEO_PATH = "ARGS_SHARE_VIDEO_PATH";
    public static final String KEY_SHARE_TYPE = "ARGS_SHARE_TYPE";
    private GridView gridView;
    private ShareUtils.ShareType shareType;
    private String videoPath;

    /**
     * App sharing needs no path, so the path key is left unset.
     */
    public static ShareDialogFragment newAppInstance(){
        Bundle args = new Bundle();
        args.putSerializable(KEY_SHARE_TYPE, ShareUtils.ShareType.APP);

        ShareDialogFragment f = new ShareDialogFragment();
        f.setArguments(args);
        return f;
    }
    public static ShareDialogFragment newVideoInstance(String videoPath) {
        Bundle args = new Bundle();
        args.putString(KEY_SHARE_VIDEO_PATH, videoPath);
        args.putSerializable(KEY_SHARE_TYPE, ShareUtils.ShareType.VIDEO);

        ShareDialogFragment f = new ShareDialogFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Arguments come from the factories; videoPath is null for the app type.
        shareType = (ShareUtils.ShareType) getArguments().getSerializable(KEY_SHARE_TYPE);
        videoPath = getArguments().getString(KEY_SHARE_VIDEO_PATH);
        gridView = (GridView) view.findViewById(R.id.grid_view);
        IconAdapter adapter = new IconAdapter(getActivity());

        // The video type shows facebook, google, youtube, instagram and other (five icons). The
        // app type shows facebook, google, twitter and other (four icons).
        List<Integer> icons = new ArrayList<Integer>();
        icons.add(R.drawable.icon_facebook);
        icons.add(R.drawable.icon_google);
        if (shareType == ShareUtils.ShareType.VIDEO) {
            icons.add(R.drawable.icon_youtube);
            icons.add(R.drawable.icon_instagram);
        }else {
            icons.add(R.drawable.icon_twitter);
        }
        icons.add(R.drawable.icon_other);

        adapter.addIcons(icons);
        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareUtils.Platform platform = null;
                // Each item is the drawable id itself, so the switch maps ids straight to
                // platforms; an id not listed leaves platform null.
                switch ((Integer)parent.getAdapter().getItem(position)) {
                    case R.drawable.icon_facebook:
                        platform = ShareUtils.Platform.FACEBOOK;
                        break;
                    case R.drawable.icon_google:
                        platform = ShareUtils.Platform.GOOGLE_PLUS;
                        break;
                    case R.drawable.icon_instagram:
                        platform = ShareUtils.Platform.INSTAGRAM;
                        break;
                    case R.drawable.icon_other:
                        platform = ShareUtils.Platform.OTHER;
                        break;
                    case R.drawable.icon_twitter:
                        platform = ShareUtils.Platform.TWITTER;
                        break;
                    case R.drawable.icon_youtube:
                        platform = ShareUtils.Platform.YOUTUBE;
                        break;
                }

                // Any type other than APP or VIDEO shares nothing, but the dialog is still
                // dismissed.
                if (shareType == ShareUtils.ShareType.APP) {
                    ShareUtils.shareApp(getActivity(), platform);
                } else if( shareType == ShareUtils.ShareType.VIDEO){
                    ShareUtils.shareVideo(getActivity(), platform, videoPath);
                }

                dismiss();
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_grid, container, false);
    }

    @Override
    public int getTheme() {
        return com.lordavia.audiofitplus.R.style.ShareAlertDialogStyle;
    }

    /**
     * Backed by a list of drawable ids; each cell is a square ImageView 50dp on a side.
     */
    private final static class IconAdapter extends BaseAdapter {
        private int iconSize = 0;
        private List<Integer> icons = new ArrayList<Integer>();
        private Context context;

        @Override
        public Object getItem(int position) {
            return getIcon(position);
        }

        public IconAdapter(Context context) {
            this.context = context;
            // Converted to pixels once, for the context given here.
            iconSize = DisplayUtils.dp2px(context, 50.0F);
        }

        /**
         * Appends to the current icons rather than replacing them.
         */
        public void addIcons(List<Integer> icons) {
            this.icons.addAll(icons);
        }

        public int getCount() {
            return icons.size();
        }

        public Integer getIcon(int position) {
            return icons.get(position);
        }

        /**
         * Every id is 0; the click listener uses getItem, not the id.
         */
        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Layout params and scale type are set only on new views; the image is set again on
            // every call, so recycled cells show the right icon.
            if (convertView == null) {
                convertView = new ImageView(context);
                convertView.setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
                ((ImageView) convertView).setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            ((ImageView) convertView).setImageResource(getIcon(position));
            return convertView;
        }

    };
}
