/*
 * Binds Audio rows into a RecyclerView list whose layout and click handling depend on the current
 * mode; positions with no Audio fall through to the base class. Playback state is shared with the
 * hosting AudiosAct: togglePlayback creates the activity's MediaPlayer and sets its playingPath,
 * and each bind compares the row's path with that path and the isPlaying flag to choose a bar
 * animation or the cover. Check mode records ticked rows in checkedAudios and checkedStates, a
 * selectable list records one tapped row in selectedPosition, and the more button leads through an
 * options dialog to deleting the file and its row.
 */
package com.lordavia.audiofitplus.adapter;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.util.ThumbnailCaches;
import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.common.MyApp;
import com.lordavia.common.adapter.AdAwareAdapter;
import com.lordavia.common.adcontrol.InterstitialAdManager;
import com.lordavia.common.widget.ConfirmDialog;
import com.lordavia.common.widget.FileOptionsDialog;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.util.FormatUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class AudioAdapter extends AdAwareAdapter<Audio> {
    /**
     * Returned by getItemViewType for every position where getItemAt gives an Audio; any other
     * type is created and bound by the base class.
     */
    private static final int VIEW_TYPE_ITEM = 2;
    /**
     * Modes 0, 1 and 4 share one binding branch in onBindViewHolder; MODE_ORDER differs there only
     * in hiding the first-letter header and skipping the highlight logic.
     */
    public static final int MODE_BROWSE = 0;//只是浏览

    public static final int MODE_PICK = 1;//可播放、选择进行更多操作

    public static final int MODE_SELECT = 2;//选中。

    public static final int MODE_DELETE = 3; //删除

    public static final int MODE_ORDER = 4; //拼接

    public static final int MODE_CHECK = 5; //播放库
    /**
     * Adapter position of the row whose audio was last started, or -1 when nothing plays; set in
     * togglePlayback and reset by stopPlayback and by the completion listener.
     */
    private int playingPosition = -1;
    /**
     * Row picked through selectItem, or -1 before any pick, in which case getSelectedAudio returns
     * null.
     */
    private int selectedPosition = -1;
    /**
     * When true, a row tap selects the row and the more button is hidden; when false, a tap
     * toggles playback and the play button is hidden.
     */
    private boolean selectable = false;
    private AudiosAct activity;
    private OnAudioClickListener listener;
    private int mode = MODE_PICK;
    private boolean isPlaying = false;
    /**
     * An audio with this path is drawn highlighted, and selectItem ignores taps on it.
     */
    private String selectedPath;
    private boolean pendingFlag = false;

    /**
     * Filled and emptied by the check box listener in MODE_CHECK; getCheckedAudios hands out this
     * same list, so callers see later changes.
     */
    private ArrayList<Audio> checkedAudios = new ArrayList<>(); //被选中的item的集合
    /**
     * Keyed by the position stored in the check box tag; lets a recycled holder show the right
     * tick when it is rebound.
     */
    public SparseBooleanArray checkedStates = new SparseBooleanArray();

    public AudioAdapter(AudiosAct activity, boolean selectable, OnAudioClickListener listener, String selectedPath) {
        super(activity, false);
        pageSize = 8;
        this.activity = activity;
        this.selectable = selectable;
        this.listener = listener;
        this.selectedPath = selectedPath;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Only stores the mode; rows already on screen keep their old binding until the caller
     * triggers a rebind.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    //当前被选中的Audio
    public ArrayList<Audio> getCheckedAudios() {
        return checkedAudios;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_ITEM) {
            return new AudioViewHolder(inflater.inflate(R.layout.audio_item, parent, false));
        } else {
            return super.onCreateViewHolder(parent, viewType);
        }
    }

    /**
     * 通过viewholder设置audioItem的模式
     */
    public void setItemMode(final AudioViewHolder vh, boolean compact) {
        if (compact) {
            vh.itemView.setOnClickListener(null);
            vh.moreButton.setVisibility(View.GONE);
            vh.firstAlphabet.setVisibility(View.GONE);
            vh.albumOrSinger.setVisibility(View.VISIBLE);
            vh.fileName.setVisibility(View.GONE);
            vh.duration.setVisibility(View.GONE);
            vh.artist.setVisibility(View.GONE);
            vh.bpm.setVisibility(View.GONE);
            vh.playOrPauseButton.setVisibility(View.GONE);
        } else {
            if (mode == MODE_ORDER) {
                vh.firstAlphabet.setVisibility(View.GONE);
            }
            vh.albumOrSinger.setVisibility(View.GONE);
            vh.fileName.setVisibility(View.VISIBLE);
            vh.duration.setVisibility(View.VISIBLE);
            vh.artist.setVisibility(View.VISIBLE);
            vh.bpm.setVisibility(View.VISIBLE);
            vh.playOrPauseButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder.getItemViewType() == VIEW_TYPE_ITEM) {

            final AudioViewHolder vh = (AudioViewHolder) holder;
            final Audio audio = getItemAt(position);
            final Analysis analysis = audio.getAnalysis();
            // Compact row with the genre; a tap reports the Audio at the position captured at bind
            // time to the listener.
            if (mode == MODE_SELECT) {
                vh.albumOrSinger.setText(audio.getGenre());
                setItemMode(vh, true);
                ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), vh.icon);
                vh.itemView.setSelected(false);
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onAudioSelected(getItemAt(position));
                        }
                    }
                });

            } else if (mode == MODE_DELETE) {
                vh.albumOrSinger.setText(audio.getArtist());

                ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), vh.icon);
                setItemMode(vh, true);
                vh.itemView.setSelected(false);
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {

                            listener.onAudioSelected(getItemAt(position));
                        }
                    }
                });

            } else if (mode == MODE_CHECK) {
                vh.moreButton.setVisibility(View.GONE);
                vh.selectCheckBox.setVisibility(View.VISIBLE);
                // The tag carries the bound position into the click listener, which uses it as the
                // checkedStates key.
                vh.selectCheckBox.setTag(position);
                vh.selectCheckBox.setChecked(checkedStates.get(position, false));
                vh.playOrPauseButton.setVisibility(View.GONE); //播放和暂停按钮设置为gone。
                vh.fileName.setText(audio.getAlbum());
                vh.duration.setText(FormatUtils.formatDuration(audio.getDuration(), getContext().getString(R.string.unit_s)));
                vh.artist.setText(audio.getArtist());
                ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), vh.icon);
                if (analysis != null) {
                    // Truncates the BPM toward zero to two decimals: 123.456 becomes 12345.6, then
                    // 12345, then 123.45.
                    vh.bpm.setText(String.valueOf((int) (analysis.getBpm() * 100.0) / 100f));
                } else {
                    vh.bpm.setText("");
                }
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //item的单击事件和playOrPause一样，都是使播放暂停生效
                        int position = vh.getAdapterPosition();
                        togglePlayback(position);
                    }
                });

                //点击checkbox，记录或移除选中的audio
                vh.selectCheckBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) vh.selectCheckBox.getTag();

                        // A CheckBox has already flipped its state when onClick runs, so isChecked
                        // here is the new state chosen by the tap.
                        if (vh.selectCheckBox.isChecked()) {
                            vh.selectCheckBox.setChecked(true);
                            checkedAudios.add(getItemAt(vh.getAdapterPosition()));
                            checkedStates.put((int) vh.selectCheckBox.getTag(), true);

                        } else {
                            vh.selectCheckBox.setChecked(false);
                            // ArrayList.remove(Object) drops the first entry equal to this Audio,
                            // so a duplicate added twice needs two unticks.
                            checkedAudios.remove(getItemAt(vh.getAdapterPosition())); //如果是非选中，则将这个audio移除
                            checkedStates.delete(position);
                        }
                    }
                });

                // A row counts as playing only if its path matches the activity's playingPath,
                // isPlaying is set and a player exists; otherwise the cover is redrawn so a
                // recycled holder loses any running bar animation.
                if (audio.getPath().equals(activity.playingPath) && isPlaying && activity.player != null) {
                    startBarAnimation(vh.icon);
                    vh.playOrPauseButton.setImageResource(R.drawable.pause); //播放时图层显示柱状图动画和暂停按钮
                } else {
                    ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), vh.icon);
                    vh.playOrPauseButton.setImageResource(R.drawable.play); //停止时图层显示封面和播放按钮
                }

                // The first-letter header shows at position 0, and elsewhere only when the
                // previous audio's title starts with a different letter, compared in upper case.
                if (audio.getTitle() != null && null != audio) {
                    String firstWord = audio.getTitle().charAt(0) + "";
                    if (position > 0) {
                        //获取上一个Audio
                        Audio preAudio = null;
                        // When the row just above is not an item, the audio two rows up is used
                        // instead: at position 5 with a non-item row at 4, the letter is compared
                        // with row 3. Only one such row is skipped.
                        if (position > 1) {
                            int preViewType = getItemViewType(position - 1);
                            if (preViewType != VIEW_TYPE_ITEM) {
                                preAudio = getItemAt(position - 2);
                            } else {
                                preAudio = getItemAt(position - 1);
                            }
                        } else {
                            preAudio = getItemAt(position - 1);
                        }
                        // With no previous Audio the header keeps whatever visibility the holder
                        // had from its last binding.
                        if (null != preAudio) {
                            // A previous title of null becomes an empty string, which never equals
                            // a one-letter string, so the header is shown.
                            String preWord = preAudio.getTitle() == null ? "" : preAudio.getTitle().charAt(0) + "";
                            // For example "apple" after "Avocado" gives "A" and "A", so the header
                            // is hidden.
                            if (firstWord.toUpperCase().equals(preWord.toUpperCase())) { //比较大写  前后的title首字母是否相同
                                vh.firstAlphabet.setVisibility(View.GONE);
                            } else {
                                vh.firstAlphabet.setVisibility(View.VISIBLE);
                                vh.firstAlphabet.setText(firstWord);
                            }
                        }

                    } else {
                        vh.firstAlphabet.setVisibility(View.VISIBLE);
                        vh.firstAlphabet.setText(firstWord);
                    }
                }

            } else if (mode == MODE_BROWSE || mode == MODE_PICK || mode == MODE_ORDER) {
                setItemMode(vh, false);
                // A row bound in MODE_CHECK before keeps no check box.
                vh.selectCheckBox.setVisibility(View.GONE);
                vh.fileName.setText(audio.getAlbum());
                vh.duration.setText(FormatUtils.formatDuration(audio.getDuration(), getContext().getString(R.string.unit_s)));
                vh.artist.setText(audio.getArtist());
                if (analysis != null) {
                    vh.bpm.setText(String.valueOf((int) (analysis.getBpm() * 100.0) / 100f));
                } else {
                    vh.bpm.setText("");
                }
                ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), vh.icon);
                // The options dialog opens only when a listener was supplied.
                vh.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            showDeleteDialog(vh);
                        }
                    }
                });
                vh.playOrPauseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = vh.getAdapterPosition();
                        togglePlayback(position);
                    }
                });
                // Reads the adapter position at tap time rather than the bound position, so the
                // tap acts on the row's current place in the list.
                vh.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectable) {
                            selectItem(vh.getAdapterPosition());
                        } else {
                            //播放逻辑
                            int position = vh.getAdapterPosition();
                            togglePlayback(position);
                        }
                    }
                });
                // setItemMode(false) has just made the play button visible, so this hides it again
                // for lists that are not selectable.
                if (selectable) {
                    vh.moreButton.setVisibility(View.GONE);
                } else {
                    vh.playOrPauseButton.setVisibility(View.GONE);
                }
                // Same playing test as in MODE_CHECK; here it also swaps the play button icon
                // between pause and play.
                if (audio.getPath().equals(activity.playingPath) && isPlaying && activity.player != null) {
                    startBarAnimation(vh.icon);
                    vh.playOrPauseButton.setImageResource(R.drawable.pause); //播放时图层显示柱状图动画和暂停按钮
                } else {
                    ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), vh.icon);
                    vh.playOrPauseButton.setImageResource(R.drawable.play); //停止时图层显示封面和播放按钮
                }

                if (mode != MODE_ORDER) { //拼接界面不需要
                    if (audio.getTitle() != null && null != audio) {
                        String firstWord = audio.getTitle().charAt(0) + "";
                        if (position > 0) {
                            //获取上一个Audio
                            Audio preAudio = null;
                            if (position > 1) {
                                int preViewType = getItemViewType(position - 1);
                                if (preViewType != VIEW_TYPE_ITEM) {
                                    preAudio = getItemAt(position - 2);
                                } else {
                                    preAudio = getItemAt(position - 1);
                                }
                            } else {
                                preAudio = getItemAt(position - 1);
                            }
                            if (null != preAudio) {
                                String preWord = preAudio.getTitle() == null ? "" : preAudio.getTitle().charAt(0) + "";
                                if (firstWord.toUpperCase().equals(preWord.toUpperCase())) { //比较大写  前后的title首字母是否相同
                                    vh.firstAlphabet.setVisibility(View.GONE);
                                } else {
                                    vh.firstAlphabet.setVisibility(View.VISIBLE);
                                    vh.firstAlphabet.setText(firstWord);
                                }
                            }

                        } else {
                            vh.firstAlphabet.setVisibility(View.VISIBLE);
                            vh.firstAlphabet.setText(firstWord);
                        }
                    }

                    // The highlight marks the tapped row and the path given at construction.
                    if (position == selectedPosition || (selectedPath != null && audio.getPath().equals(selectedPath))) {
                        vh.itemView.setSelected(true);
                    } else {
                        vh.itemView.setSelected(false);
                    }
                    // The play button's selected state is cleared on every bind so a recycled
                    // holder does not carry it over.
                    vh.playOrPauseButton.setSelected(false);
                }

            }

        }
        // Runs for every row, item or not, after the item-specific binding above.
        super.onBindViewHolder(holder, position);
    }


    /**
     * Resolves the Audio when the dialog opens. On delete it asks for confirmation; on OK it stops
     * playback if this file is playing, deletes the file and, only if deletion succeeded, shows a
     * toast, removes the row and tells the activity's audioCallback. After OK and when the options
     * dialog is dismissed, an interstitial may be shown unless MyApp.isNotGoogle() returns true.
     */
    private void showDeleteDialog(final AudioViewHolder vh) {
        final Audio audio = getItemAt(vh.getAdapterPosition());
        FileOptionsDialog dlg = new FileOptionsDialog(activity, 2, audio.getPath(), new FileOptionsDialog.Callback() {
            @Override
            public void onDeleteClick(final String path) {
                ConfirmDialog deleteDialog = new ConfirmDialog(getContext());
                deleteDialog.setTitle(R.string.delete_sure);
                deleteDialog.setNegativeButton(R.string.cancel, null);

                deleteDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Stopping first resets playingPosition and isPlaying and redraws the
                        // playing row before that row is removed.
                        if (path.equals(activity.playingPath))
                            stopPlayer();
                        File file = new File(path);
                        if (file.delete()) {
                            Toast.makeText(getContext(), getContext().getResources().getString(R.string.delete_succeed, file.getName()), Toast.LENGTH_SHORT).show();
                            // Uses the row's position at confirm time, since rows above it may
                            // have moved or been removed while the dialogs were open.
                            removeItem(vh.getAdapterPosition());
                            activity.audioCallback.onAudioDeleted(audio);
                        }
                        // Runs whether or not the file was deleted.
                        if (!MyApp.isNotGoogle()) {
                            InterstitialAdManager.getInstance().showAdIfAllowed(activity);

                        }
                    }
                });
                deleteDialog.show();
            }

            @Override
            public void onDismiss() {
                if (!MyApp.isNotGoogle()) {
                    InterstitialAdManager.getInstance().showAdIfAllowed(activity);
                }
            }
        });
        dlg.show();
    }

    @Override
    public int getItemViewType(int position) {
        Audio audio = getItemAt(position);
        if (audio != null) {
            return VIEW_TYPE_ITEM;
        } else {
            return super.getItemViewType(position);
        }
    }


    private static class AudioViewHolder extends RecyclerView.ViewHolder {

        TextView firstAlphabet;  //第一个字母
        TextView albumOrSinger;
        TextView extraText;
        TextView fileName;
        TextView duration;
        TextView artist;
        TextView bpm;
        TextView keyIndex;
        ImageView icon;
        CheckBox selectCheckBox;
        ImageButton playOrPauseButton;
        ImageButton moreButton;
        View itemView;

        AudioViewHolder(View view) {
            super(view);
            firstAlphabet = view.findViewById(R.id.tv_first_alphabet);
            albumOrSinger = view.findViewById(R.id.albumOrSinger);
            fileName = view.findViewById(R.id.fileName);
            artist = view.findViewById(R.id.artist);
            duration = view.findViewById(R.id.duration);
            icon = view.findViewById(R.id.icon);
            selectCheckBox = view.findViewById(R.id.rbSelect);
            playOrPauseButton = view.findViewById(R.id.playOrPause);
            moreButton = view.findViewById(R.id.more);
            bpm = view.findViewById(R.id.bpm);
            keyIndex = view.findViewById(R.id.keyIndex);
            itemView = view;
        }

    }

    /**
     * Only reflects taps through selectItem; a row highlighted solely because it matches
     * selectedPath is not returned here.
     */
    public Audio getSelectedAudio() {
        if (selectedPosition == -1) {
            return null;
        } else {
            return getItemAt(selectedPosition);
        }
    }

    /**
     * 通过imageview显示audio_icon的柱状图动画
     *
     * @param icon
     */
    private void startBarAnimation(ImageView icon) {
        icon.setImageResource(R.drawable.music_bar);
        AnimationDrawable an = (AnimationDrawable) icon.getDrawable();
        an.start(); //开始动画
    }

    /**
     * Hands the player teardown to the activity, clears the adapter's playing flags and redraws
     * the given row so it returns to its cover and play icon.
     */
    private void stopPlayback(int position) {
        activity.onPlaybackStopped();
        isPlaying = false;
        playingPosition = -1;
        notifyItemChanged(position);
    }

    /**
     * Does nothing unless a player exists and a row is marked as playing.
     */
    public void stopPlayer() {
        if (activity.player != null && playingPosition != -1) {
            stopPlayback(playingPosition);
        }
    }

    /**
     * Re-tapping the current row or the row matching selectedPath does nothing. Otherwise both the
     * old and the new position are redrawn, so the old row loses its highlight before the listener
     * hears of the new pick.
     */
    private void selectItem(int position) {
        if (selectedPosition == position || (selectedPath != null && getItemAt(position).getPath().equals(selectedPath))) {
            return;
        }
        //切换选择项，并更改显示
        int oldSelectedPosition = selectedPosition;
        selectedPosition = position;
        notifyItemChanged(oldSelectedPosition);
        notifyItemChanged(selectedPosition);
        if (listener != null) {
            listener.onAudioSelected(getItemAt(selectedPosition));
        }
    }

    /**
     * 播放、暂停音频操作
     *
     * @param position 播放或暂停的position
     */
    private void togglePlayback(int position) {
        //首先判断当前处于哪个模式下
        if (mode == MODE_SELECT || mode == MODE_DELETE) {
            return;
        }
        //从集合中获取播放的item
        Audio audioItem = getItemAt(position);
        if (audioItem == null) {
            return;
        }
        //判断是播放该音频还是暂停音频
        if (activity.player != null && audioItem.getPath().equals(activity.playingPath)) {
            //如果路径相同，代表界面数组中两条语音指向的是同一个音频文件；点的是正在播的，就暂停
            stopPlayback(position);
        } else {
            //stop playing
            stopPlayback(playingPosition);

            //若不是在播或播放的不是同一个，获取新的音频，并播放
            //recreate player
            activity.player = new MediaPlayer();
            playingPosition = position;
            activity.playingPath = audioItem.getPath();
            //set play source
            //判断路径是否为assets
            if (audioItem.getPath().contains("assents://")) {
                // setAudioAttributes only exists from API 21, so older devices skip it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.player.setAudioAttributes(new AudioAttributes.Builder().build());
                }
                AssetFileDescriptor mAfd = null;
                try {
                    mAfd = activity.getAssets().openFd(audioItem.getPath().replace("assents://", ""));
                    // An asset descriptor can point into a larger packed file, so the offset and
                    // length are passed to read just this asset.
                    activity.player.setDataSource(mAfd.getFileDescriptor(), mAfd.getStartOffset(), mAfd.getLength());

                    activity.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    activity.player.prepare();
                    activity.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            notifyItemChanged(playingPosition);
                        }
                    });
                    activity.player.start();
                    isPlaying = true;
                    // Saves the playing row before clearing the state so that row can be redrawn
                    // with its cover once the audio ends.
                    activity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            int lastPosition = playingPosition;
                            playingPosition = -1;
                            isPlaying = false;
                            activity.playingPath = null;
                            notifyItemChanged(lastPosition);
                        }
                    });

                } catch (Exception e) {
                    Logger.error("playPauseAudio mediaPlayer prepare() error", e);
                    Toast.makeText(activity, R.string.play_error, Toast.LENGTH_SHORT).show();
                } finally {
                    // MediaPlayer does not need the descriptor after setDataSource returns, so it
                    // is closed on both success and failure.
                    if (mAfd != null) {
                        try {
                            mAfd.close();
                        } catch (IOException e) {
                            Logger.error("playPauseAudio AssetFileDescriptor close error", e);
                        }
                    }
                }
            } else {
                try {
                    // Files outside the assets are opened through the audio's Uri with the
                    // application context.
                    activity.player.setDataSource(MyApp.getAppContext(), audioItem.getUri()); //开始准备播放音频
                    activity.player.prepare();
                    //prepare方法是一个同步操作，准备做好了就调用onPrepared监听，开始播放
                    activity.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            notifyItemChanged(playingPosition);
                        }
                    });
                    //播放
                    activity.player.start();
                    isPlaying = true;
                    //音频播放结束后的监听，用来切换item状态
                    activity.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            int lastPosition = playingPosition;
                            playingPosition = -1;
                            isPlaying = false;
                            activity.playingPath = null;
                            notifyItemChanged(lastPosition);
                        }
                    });
                } catch (Exception e) {
                    Logger.error("mediaPlayer prepare() error", e);
                    Toast.makeText(activity, R.string.play_error, Toast.LENGTH_SHORT).show();
                }
            }

        }
    }

    private void returnResult(int position) {
        Audio audio = getItemAt(position);
        Intent resultIntent = new Intent();
        resultIntent.setData(Uri.parse(audio.getPath()));
        resultIntent.putExtra("EXTRA_RESULT_AUDIO_PATH", audio.getPath());
        activity.finish();
    }

    /**
     * Receives the tapped Audio in MODE_SELECT and MODE_DELETE, and the newly picked Audio from
     * selectItem.
     */
    public interface OnAudioClickListener {
        void onAudioSelected(Audio audio);

    }

}
