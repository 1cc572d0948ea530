/*
 * Binds audio files into rows, leaving other row types to the AdAwareAdapter base, and plays a
 * tapped file through a MediaPlayer kept on the owning AudiosListDetailAct. Playback state is
 * split between this adapter (playing, playingPosition) and the activity (mediaPlayer,
 * playingPath). Rows compare their path with playingPath to decide whether to show the animated
 * icon and pause image. In edit mode a row tap reports the audio to OnAudioSelectListener and the
 * play button previews it. Otherwise a row tap plays or stops it and the more button opens the
 * activity's options.
 */
package com.lordavia.audiofitplus.adapter;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosListDetailAct;
import com.lordavia.audiofitplus.util.ThumbnailCaches;
import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.common.MyApp;
import com.lordavia.common.adapter.AdAwareAdapter;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.util.FormatUtils;

import java.util.ArrayList;
import java.util.List;

public class AudioListAdapter2 extends AdAwareAdapter<Audio> {
    /**
     * Returned by getItemViewType for any position holding an Audio; other positions keep the base
     * class type.
     */
    private final static int viewTypeAudio = 2;
    private List<Audio> audios = new ArrayList<>();
    /**
     * Path of the chosen audio, used to mark its row and to stop the listener firing again for it;
     * null means nothing is chosen.
     */
    private String selectedPath;
    private boolean editMode; //是否为编辑模式
    private OnAudioSelectListener listener = null;
    private int playingPosition =  -1; // 正在列表播放的位置
    private AudiosListDetailAct activity;
    /**
     * Rows need this flag as well as a matching playingPath to show the playing state; it is set
     * after start and cleared on stop or completion.
     */
    private boolean playing = false;
    /**
     * Position whose more button was last tapped, kept so refreshSelectedItem can rebind that row;
     * -1 until then.
     */
    private int selectedPosition = -1;

    public AudioListAdapter2(AudiosListDetailAct activity, String selectedPath) {
        super(activity, false);
        this.selectedPath = selectedPath;
        pageSize = 8;
        this.activity = activity;
    }

    public void setListener(OnAudioSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the list and the mode together so the next bind uses both; setItems passes the list
     * to the base class.
     */
    public void updateAudios(List<Audio> audios, boolean editMode) {
        this.audios = audios;
        this.editMode = editMode;
        setItems(this.audios);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == viewTypeAudio) {
            return new AudioViewHolder(inflater.inflate(R.layout.audio_item, parent, false));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == viewTypeAudio) {
            final AudioViewHolder viewHolder = (AudioViewHolder) holder;
            Audio audio = getItemAt(position);

            Analysis analysis = audio.getAnalysis();

            viewHolder.duration.setText(FormatUtils.formatDuration(audio.getDuration(), getContext().getString(R.string.unit_s)));
            viewHolder.artist.setText(audio.getArtist());
            ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), viewHolder.icon);
            if (analysis != null) {
                // Truncates the BPM to two decimals: 123.456 times 100 is 12345.6, cut to 12345,
                // then divided back to 123.45.
                viewHolder.bpm.setText(String.valueOf(((int)((analysis.getBpm() * 100.0))) / (float)100));
            } else {
                viewHolder.bpm.setText("");
            }
            viewHolder.fileName.setText(audio.getAlbum());


            if (editMode) {
                // 编辑模式
                viewHolder.playOrPause.setVisibility(View.VISIBLE);
                viewHolder.moreButton.setVisibility(View.GONE);
                viewHolder.playOrPause.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read at click time rather than captured at bind, so it
                        // stays right after rows move.
                        playAudio(viewHolder.getAdapterPosition());
                    }
                });

                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Fires only for an audio other than the current selection; while
                        // selectedPath is null every tap fires.
                        if (listener != null && (selectedPath == null || !getItemAt(viewHolder.getAdapterPosition()).getPath().equals(selectedPath))) {
                            listener.onAudioSelected(getItemAt(viewHolder.getAdapterPosition()));
                        }
                    }
                });

                if (selectedPath != null && audio.getPath().equals(selectedPath)) {
                    viewHolder.rootView.setSelected(true);
                } else {
                    viewHolder.rootView.setSelected(false);
                }

                viewHolder.playOrPause.setSelected(false);

            } else {
                // 非编辑模式
                viewHolder.playOrPause.setVisibility(View.GONE);
                viewHolder.moreButton.setVisibility(View.VISIBLE);
                viewHolder.rootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playAudio(viewHolder.getAdapterPosition());
                    }
                });

                viewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Stored so the same row can be rebound later through refreshSelectedItem.
                        selectedPosition = viewHolder.getAdapterPosition();
                        activity.showMoreOptions(getItemAt(selectedPosition));
                    }
                });



            }

            // A row shows as playing only when its path matches the activity's playingPath,
            // playing is true and a player exists. Otherwise the thumbnail and play image are
            // restored, which also resets recycled rows.
            if (audio.getPath().equals(activity.playingPath) && playing && activity.mediaPlayer != null) {
                showPlayingAnimation(viewHolder.icon);
                viewHolder.playOrPause.setImageResource(R.drawable.pause);
            } else {
                ThumbnailCaches.getAudioIcon().getAudioIconCache().display(audio.getPath(), viewHolder.icon);
                viewHolder.playOrPause.setImageResource(R.drawable.play);
            }
        }
        // The base class also binds every holder, including those of types not handled above.
        super.onBindViewHolder(holder, position);
    }

    /**
     * Rebinds the row last chosen through the more button; does nothing while selectedPosition is
     * -1.
     */
    public void refreshSelectedItem() {
        if (selectedPosition != -1) notifyItemChanged(selectedPosition);
    }

    @Override
    public int getItemViewType(int position) {

        if (getItemAt(position) != null) {
            return viewTypeAudio;
        }

        return super.getItemViewType(position);
    }

    private static class AudioViewHolder extends RecyclerView.ViewHolder {
        TextView fileName;
        TextView artist;
        TextView duration;
        TextView bpm;
        ImageView icon;
        ImageButton playOrPause;
        ImageButton moreButton;
        View rootView;
        AudioViewHolder(View itemView) {
            super(itemView);
            itemView.findViewById(R.id.temp).setVisibility(View.GONE);
            fileName =  itemView.findViewById(R.id.fileName);
            artist = itemView.findViewById(R.id.artist);
            duration = itemView.findViewById(R.id.duration);
            icon = itemView.findViewById(R.id.icon);
            playOrPause = itemView.findViewById(R.id.playOrPause);
            moreButton = itemView.findViewById(R.id.more);
            bpm = itemView.findViewById(R.id.bpm);
            rootView = itemView;

        }


    }

    public interface  OnAudioSelectListener {
        void onAudioSelected(Audio audio);
    }


    /**
     * 显示正在播放动画
     */
    private void showPlayingAnimation(ImageView imageView) {
        // music_bar must be an AnimationDrawable, or the cast below throws ClassCastException.
        imageView.setImageResource(R.drawable.music_bar);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        animationDrawable.start();
    }


    /**
     * Stops the activity's player, clears both playback fields and rebinds the row so it drops the
     * playing look.
     */
    private void stopPlayback(int position) {

        activity.stopPlaying();
        playing = false;
        playingPosition = -1;
        notifyItemChanged(position);
    }

    /**
     * Acts only when a player exists and a row is known to be playing; otherwise does nothing.
     */
    public void pausePlayback() {
        if (activity.mediaPlayer != null && playingPosition != -1) {
            stopPlayback(playingPosition);
        }
    }

    /**
     * 播放
     */
    private void playAudio(int position) {

        Audio audio = getItemAt(position);
        // A null item is not an audio row, so there is nothing to play.
        if (audio == null) return;

        // A new player is needed when none exists or a different file was tapped; tapping the file
        // already loaded takes the else branch and stops it. Example: with row 3 playing, tapping
        // row 5 stops row 3, then loads and starts row 5.
        if (activity.mediaPlayer == null || !audio.getPath().equals(activity.playingPath)) {
            stopPlayback(playingPosition);
            activity.mediaPlayer = new MediaPlayer();

            playingPosition = position;
            activity.playingPath = audio.getPath();
            try {
                activity.mediaPlayer.setDataSource(MyApp.getAppContext(), audio.getUri());
                // prepare() blocks until the source is ready, so start() can follow at once; any
                // failure goes to the catch.
                activity.mediaPlayer.prepare();
                activity.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        notifyItemChanged(playingPosition);
                    }
                });

                activity.mediaPlayer.start();
                playing = true;

                activity.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Copies the position before clearing it so the row that just finished can
                        // still be rebound.
                        int position = playingPosition;
                        playingPosition = -1;
                        playing = false;
                        activity.playingPath = null;
                        notifyItemChanged(position);
                    }
                });

            } catch (Exception e) {
                // On failure playingPosition and playingPath already point at this audio while
                // playing stays false, so the row does not show as playing.
                Logger.error("mediaPlayer prepare() error", e);
                Toast.makeText(activity, R.string.play_error, Toast.LENGTH_SHORT).show();

            }

        } else {
            // 点击的是同一条
            stopPlayback(position);
        }

    }



}
