/*
 * Plays one video file given by the EXTRA_VIDEO_PATH extra under a custom overlay of top bar,
 * bottom controls, play button, seek bar and times, with share and delete actions. Playback starts
 * when the player is prepared, and a tap on the video toggles the overlay. ControlsHandler drives
 * two self-repeating messages: MSG_SHOW_PROGRESS refreshes the bar and time every second while
 * playing, and MSG_FADE_OUT hides the overlay after FADE_DELAY_MS unless the seek bar is being
 * dragged. The completed flag makes the display show the full length at the end and start again
 * from zero on the next play.
 */
package com.lordavia.audiofitplus.acts;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.audiolist.ShareDialogFragment;
import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.util.TimeUtils;

import java.io.File;
import java.lang.ref.WeakReference;

public class VideoDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * video path参数key
     */
    public static final String VIDEO_PATH_EXTRA = "EXTRA_VIDEO_PATH";
    /**
     * Noad Video path参数key
     */
    public static final String NOAD_VIDEO_PATH_EXTRA = "EXTRA_NOAD_VIDEO_PATH";
    public static final String CAN_REMOVE_LOGO_EXTRA = "EXTRA_IS_CAN_REMOVE_LOGO";

    /**
     * Message codes for ControlsHandler; removeMessages with a code cancels that pending fade or
     * tick.
     */
    private static final int MSG_FADE_OUT = 1;
    private static final int MSG_SHOW_PROGRESS = 2;
    /**
     * Milliseconds the overlay stays up before it fades.
     */
    private static final int FADE_DELAY_MS = 2000;

    View contentView;
    private String videoPath;
    private VideoView videoView;
    private View topBar;
    private View bottomControls;
    private ImageView playButton;
    private SeekBar progressBar;
    private TextView startTimeView;
    private TextView endTimeView;

    /**
     * True while the user drags the seek bar; a pending fade then reschedules itself instead of
     * hiding.
     */
    private boolean seeking = false;
    /**
     * Set in onDestroy; ControlsHandler ignores any message that arrives after this is true.
     */
    private boolean destroyed2 = false;
    private ControlsHandler messageHandler;
    /**
     * Set when playback reaches the end; cleared on prepare and on the next play tap.
     */
    private boolean completed;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_detail);
        setupWindow();
        // Created before any listener below can post to it.
        messageHandler = new ControlsHandler(this);
        bottomControls = findViewById(R.id.llBottomControlView);
        topBar = findViewById(R.id.llTop);
        playButton = (ImageView) findViewById(R.id.ivPlay);
        progressBar = (SeekBar) findViewById(R.id.sbProgress);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // updateProgress's setProgress also fires this callback with fromUser false; seeking
                // then would jump playback back to the displayed position.
                if (fromUser) {
                    videoView.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                seeking = false;
            }
        });
        startTimeView = (TextView) findViewById(R.id.tvStartTime);
        endTimeView = (TextView) findViewById(R.id.tvEndTime);
        findViewById(R.id.butShare).setOnClickListener(this);
        findViewById(R.id.butDelete).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        playButton.setOnClickListener(this);

        videoPath = getIntent().getStringExtra(VIDEO_PATH_EXTRA);
        videoView = (VideoView) findViewById(R.id.videoView);
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoPath(videoPath);
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Playback starts as soon as the file is ready. The bar's maximum is the duration
                // in milliseconds, so progress values and seekTo share the same units.
                mp.start();
                completed = false;
                endTimeView.setText(TimeUtils.formatDuration(mp.getDuration()));
                progressBar.setMax(mp.getDuration());
                showControls(FADE_DELAY_MS);
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                // -1 keeps the overlay up with no fade. Playback has stopped, so showControls
                // schedules no progress tick either.
                showControls(-1);
            }
        });
        videoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the finger lift toggles the overlay. Returning true consumes every touch,
                // so the view's own touch handling, including the MediaController, does not run.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (bottomControls.getVisibility() == View.VISIBLE) {
                        hideControls();
                    } else {
                        showControls(FADE_DELAY_MS);
                    }
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.butShare) {
            ShareDialogFragment.newVideoInstance(videoPath).show(getSupportFragmentManager(), "ShareDialogFragment");
        } else if (v.getId() == R.id.butDelete) {
            // Only a successful delete notifies other screens and closes this one; on failure
            // nothing is shown and the screen stays.
            if (new File(videoPath).delete()) {
                Toast.makeText(this, getResources().getString(R.string.delete_succeed, videoPath), Toast.LENGTH_SHORT).show();
                AppBroadcasts.sendDeleteVideoBroadcast();
                finish();
            }
        } else if (v.getId() == R.id.back) {
            finish();
        } else if (v.getId() == R.id.ivPlay) {
            if (videoView.isPlaying()) {
                videoView.pause();
                playButton.setImageResource(R.drawable.ic_play);
                // Pausing stops both loops, so the overlay stays up and the bar freezes.
                messageHandler.removeMessages(MSG_SHOW_PROGRESS);
                messageHandler.removeMessages(MSG_FADE_OUT);
            } else {
                videoView.start();
                updateProgress();
                // updateProgress above still sees completed and shows the end; these lines reset the
                // bar and time to 0 before the flag is cleared.
                if (completed) {
                    progressBar.setProgress(0);
                    startTimeView.setText(TimeUtils.formatDuration(0L));
                }
                completed = false;
                playButton.setImageResource(R.drawable.ic_pause);
                // Removing before sending leaves exactly one pending fade and one pending tick,
                // not duplicates from earlier taps.
                messageHandler.removeMessages(MSG_FADE_OUT);
                messageHandler.removeMessages(MSG_SHOW_PROGRESS);
                messageHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, FADE_DELAY_MS);
                messageHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroyed2 = true;
    }

    /**
     * A fadeDelayMs of zero or less keeps the overlay visible. The tick and the fade are scheduled
     * only while playing; for example, showControls(2000) during playback posts a tick at 1000 ms
     * and a fade at 2000 ms.
     */
    private void showControls(int fadeDelayMs) {
        bottomControls.setVisibility(View.VISIBLE);
        topBar.setVisibility(View.VISIBLE);
        playButton.setVisibility(View.VISIBLE);
        updateProgress();
        messageHandler.removeMessages(MSG_FADE_OUT);
        if (videoView.isPlaying())
            messageHandler.sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000);
        if (fadeDelayMs > 0 && videoView.isPlaying())
            messageHandler.sendEmptyMessageDelayed(MSG_FADE_OUT, fadeDelayMs);
    }

    private void hideControls() {
        bottomControls.setVisibility(View.GONE);
        topBar.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        // Only the tick is cancelled; the bar stays frozen while hidden until showControls runs
        // again.
        messageHandler.removeMessages(MSG_SHOW_PROGRESS);
    }

    /**
     * At completion the duration is shown instead of the current position, so the bar reads full.
     * The play icon follows isPlaying.
     */
    private void updateProgress() {
        int position = videoView.getCurrentPosition();
        if (completed) {
            progressBar.setProgress(videoView.getDuration());
            startTimeView.setText(TimeUtils.formatDuration(videoView.getDuration()));
        } else {
            progressBar.setProgress(position);
            startTimeView.setText(TimeUtils.formatDuration(position));
        }
        if (videoView.isPlaying())
            playButton.setImageResource(R.drawable.ic_pause);
        else
            playButton.setImageResource(R.drawable.ic_play);
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a closed activity alive.
     */
    private static class ControlsHandler extends Handler {

        private WeakReference<VideoDetailActivity> activityRef;

        public ControlsHandler(VideoDetailActivity activity) {
            activityRef = new WeakReference<VideoDetailActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VideoDetailActivity activity = activityRef.get();
            if (activity != null && !activity.destroyed2) {
                switch (msg.what) {
                    case MSG_FADE_OUT:
                        Logger.log("VideoDetail", "FADE_OUT");
                        if (activity.seeking) {
                            // While the user is dragging, the fade is postponed another
                            // FADE_DELAY_MS and checked again.
                            sendEmptyMessageDelayed(MSG_FADE_OUT, FADE_DELAY_MS);
                        } else {
                            activity.hideControls();
                        }
                        break;
                    case MSG_SHOW_PROGRESS:
                        Logger.log("VideoDetail", "SHOW_PROGRESS");
                        activity.updateProgress();
                        // Each tick posts the next one, so the loop repeats every second until
                        // MSG_SHOW_PROGRESS is removed or the activity is gone.
                        sendEmptyMessageDelayed(MSG_SHOW_PROGRESS, 1000);
                        break;
                }
            }
        }
    }

}
