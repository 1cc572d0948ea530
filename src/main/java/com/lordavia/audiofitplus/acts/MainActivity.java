/*
 * Runs a two-deck DJ mixer screen: decks A and B each load a track picked in AudiosAct and play it
 * through one shared Engine. Each deck's position is mirrored on a spinning platter, two waveform
 * views and a time label. Click, long-click, touch, seek-bar and effect listeners turn gestures
 * into Engine calls keyed by playerIdA or playerIdB. MessageHandler polls playback every 100 ms
 * and also finishes delayed jog seeks and load completion. Per-deck flags (loaded, analyzed,
 * playing, ready, nextQueued) decide which controls act, and play-all mode alternates a playlist
 * across the decks by preloading the next track on the idle deck near the end of the current one.
 * Recording captures the mix and walks through save, media insert and delete dialogs, while two
 * background tasks keep usage analytics properties up to date.
 */
package com.lordavia.audiofitplus.acts;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RawRes;
import android.support.v4.app.ActivityCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.checking.FBSharedPreferencesUtils;
import com.lordavia.audiofitplus.acts.checking.FBTracking;
import com.lordavia.audiofitplus.acts.checking.NetworkUtil;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.util.MediaQuery;
import com.lordavia.audiofitplus.widget.BpmEditView;
import com.lordavia.audiofitplus.widget.EffectTouchView;
import com.lordavia.audiofitplus.widget.RotatView;
import com.lordavia.audiofitplus.widget.VerticalSeekBar;
import com.lordavia.common.AppBroadcasts;
import com.lordavia.common.MyApp;
import com.lordavia.common.StorageDirs;
import com.lordavia.common.act.BaseActivity;
import com.lordavia.common.adcontrol.InterstitialAdManager;
import com.lordavia.common.info.StoreHelper;
import com.lordavia.common.widget.BaseWaveFormView;
import com.lordavia.common.widget.ConfirmDeleteDialog;
import com.lordavia.common.widget.FullWaveFormView;
import com.lordavia.common.widget.MessageDialog;
import com.lordavia.common.widget.PermissionDescDialog;
import com.lordavia.common.widget.RollWaveFormView;
import com.lordavia.common.widget.SaveRecordDialog;
import com.lordavia.common.widget.WaitDialog;
import com.lordavia.core.service.ILordaViaBannerAdView;
import com.lordavia.core.service.Logger;
import com.lordavia.core.service.util.TimeUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MainActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Message codes handled by MessageHandler: MSG_LOAD_DONE_A/B mark a load that reached 100
     * percent, MSG_SEEK_A/B finish a jog release, and MSG_UPDATE_PLAY is the single position poll
     * shared by both decks.
     */
    private static final int MSG_LOAD_DONE_B = 8;
    /**
     * Starting index into Engine.LOOPBEATS for both decks; the plus and minus buttons keep the
     * index between 0 and 10.
     */
    private static final int DEFAULT_LOOP_INDEX = 5;
    /**
     * Delay of the repeating position poll and of the follow-up seek posted after a platter is
     * released.
     */
    private static final long POLL_DELAY_MS = 100;

    /**
     * Request codes passed to requestPermissions and matched again in dispatchPermissionResult.
     */
    public static final int REQUEST_STORAGE_PERMISSION = 10;
    public static final int REQUEST_LOCATION_PERMISSION = 11;
    private Engine engine;
    private static final int MSG_UPDATE_PLAY = 1;
    private static final int MSG_SEEK_A = 3;
    private static final int MSG_SEEK_B = 4;
    private static final int MSG_LOAD_DONE_A = 7;
    private MessageHandler handler;
    private long durationMsA;
    private long durationMsB;
    private SeekBar tempoSeekBarA;
    private SeekBar tempoSeekBarB;
    private RotatView platterA, platterB;
    private ImageButton awardButton;
    private ImageButton settingButton;
    private boolean jogTouchingB = false;
    private boolean jogTouchingA = false;
    /**
     * Engine player ids of the two decks. They start at the Engine's fixed main ids, take the
     * return value of addSourceToEngine on each load, and are set back to the fixed id when a load
     * fails.
     */
    private long playerIdA = Engine.MainPlayerAID;
    private long playerIdB = Engine.MainPlayerBID;
    /**
     * Platter angle seen at the previous jog callback, so each onTouchChange sends only the change
     * since the last one.
     */
    private float lastDegreeA;
    private float lastDegreeB;
    private ImageButton addMusicButtonA;
    private ImageButton addMusicButtonB;
    /**
     * loaded flags turn true on the Engine's LoadSuccess event and gate play, cue and platter
     * input. analyzed flags turn true once BPM analysis completes and gate sync, tempo reset, BPM
     * edit and the loop controls.
     */
    private boolean loadedA = false;
    private boolean loadedB = false;
    private boolean analyzedA = false;
    private boolean analyzedB = false;
    /**
     * Set while the track picker is open so a second platter tap does not launch another picker;
     * onActivityResult clears both.
     */
    private boolean pickingA = false;
    private boolean pickingB = false;
    /**
     * Play state as this screen tracks it; package-private so the nested MessageHandler reads it
     * on every poll.
     */
    boolean playingA = false;
    boolean playingB = false;
    private VerticalSeekBar eqMidSeekBarA;
    private VerticalSeekBar volSeekBarB;
    private VerticalSeekBar eqHighSeekBarB;
    private VerticalSeekBar eqLowSeekBarB;
    private VerticalSeekBar eqMidSeekBarB;
    private LinearLayout fxLayoutA;
    private LinearLayout fxLayoutB;
    private EffectTouchView fxTouchViewB;
    private EffectTouchView fxTouchViewA;
    private Spinner fxTypeSpinnerA;
    private Spinner fxTypeSpinnerB;
    private View fxLockA;
    private View fxLockB;
    /**
     * True between an effect-pad touch-down and shouldKeepVisible, so turning the lock off does
     * not stop an effect the finger is still holding.
     */
    private boolean fxTouchingA;
    private boolean fxTouchingB;
    private LinearLayout loopLayoutA;
    private LinearLayout loopLayoutB;
    /**
     * The eight beat cells of deck A's touch loop pad; loopTouchListener keeps at most one of them
     * selected.
     */
    private List<View> loopBeatViewsA = new ArrayList<>();
    private View slipLayoutA;
    private View touchSlipLayoutA;
    private View cueLayoutA;
    private View slipButtonA;
    private View cueButtonA;
    private View clearButtonA;
    private View loopBeatAddA;
    private View loopBeatMinusA;
    private TextView timeTextA;
    private TextView timeTextB;
    private TextView titleTextA;
    private TextView titleTextB;
    private Button cueMainButtonA;
    private Button cueMainButtonB;
    private Button syncButtonA;
    private Button syncButtonB;
    private ImageButton playButtonA;
    private ImageButton playButtonB;
    private LinearLayout adsLayout;
    private ILordaViaBannerAdView bannerAdView;
    private View loopTabA;
    private View eqTabA;
    private View fxTabA;
    private View loopTabB;
    private View eqTabB;
    private View fxTabB;
    private ImageButton recordButton;
    private View panelA;
    private View panelB;
    private LinearLayout eqLayoutA;
    private LinearLayout eqLayoutB;
    private VerticalSeekBar volSeekBarA;
    private VerticalSeekBar eqHighSeekBarA;
    private VerticalSeekBar eqLowSeekBarA;
    private View cuePadA1;
    private View cuePadA2;
    private View cuePadA3;
    private View cuePadA4;
    private View cuePadA5;
    private View cuePadA6;
    private View cuePadA7;
    private View cuePadA8;
    private TextView loopBeatTextA;
    private List<View> loopBeatViewsB = new ArrayList<>();
    private TextView loopBeatTextB;
    private View slipLayoutB;
    private View touchSlipLayoutB;
    private View cueLayoutB;
    private View slipButtonB;
    private View cueButtonB;
    private View clearButtonB;
    private View loopBeatAddB;
    private View loopBeatMinusB;
    private View cuePadB1;
    private View cuePadB2;
    private View cuePadB3;
    private View cuePadB4;
    private View cuePadB5;
    private View cuePadB6;
    private View cuePadB7;
    /**
     * Current loop length index per deck, read by the loop button and changed by the plus and
     * minus buttons.
     */
    private int loopIndexA = DEFAULT_LOOP_INDEX;
    private int loopIndexB = DEFAULT_LOOP_INDEX;
    private View cuePadB8;
    private List<View> cuePadsA = new ArrayList<>();
    private List<View> cuePadsB = new ArrayList<>();
    /**
     * Cue positions in milliseconds per deck: key 0 is the main CUE button and keys 1 to 8 are the
     * eight cue pads. A pad view is marked selected when it stores a point, and resetDeck clears
     * the map and the selection together.
     */
    private Map<Integer, Double> cuePointsA = new HashMap<>();
    private Map<Integer, Double> cuePointsB = new HashMap<>();
    /**
     * Sample pads: padSamples holds either a raw resource id (Integer) or a file path (String) for
     * each pad, and padPlayerIds holds the Engine pool player that initViews creates for that pad.
     */
    private List<View> pads = new ArrayList<>();
    private Map<View, Object> padSamples = new HashMap<>();
    private Map<View, Long> padPlayerIds = new HashMap<>();
    /**
     * Lock overlays hidden by hideBroadcastViews at startup and when the commented broadcast
     * arrives.
     */
    private List<View> lockViews = new ArrayList<>();
    /**
     * Whether the deck was playing when a cue pad went down, so the pad's release restores that
     * state.
     */
    private boolean wasPlayingBeforeCueA;
    private boolean wasPlayingBeforeCueB;
    private WaitDialog waitDialog;
    private String pathA;
    private String pathB;
    private boolean recording;
    private FullWaveFormView fullWaveA;
    private FullWaveFormView fullWaveB;
    private RollWaveFormView rollWaveA;
    private RollWaveFormView rollWaveB;
    private View rollWaveContainer;
    private View fullWaveContainer;
    private View switchWaveSmall;
    private View switchWaveBig;
    private View bpmLayoutA;
    private View bpmLayoutB;
    private BpmEditView bpmEditA;
    private BpmEditView bpmEditB;
    private TextView bpmTextA;
    private TextView bpmTextB;
    private ProgressBar progressBarA;
    private ProgressBar progressBarB;
    private TextView fxLabelLeftA;
    private TextView fxLabelRightA;
    private TextView fxLabelLeftB;
    private TextView fxLabelRightB;
    private LinearLayout fxCenterA;
    private LinearLayout fxCenterB;
    /**
     * Play-all state: playlist holds the tracks returned by the picker and playlistIndex names the
     * track loaded most recently. readyA/readyB mark a deck whose load reached 100 percent, and
     * nextQueuedA/nextQueuedB mark a deck preloaded with the next track that is waiting for the
     * other deck's EOF.
     */
    private ArrayList<Audio> playlist;
    private FirebaseAnalytics mFirebaseAnalytics;
    private int playlistIndex;
    private boolean playAllMode = false;
    private boolean readyA = false;
    private boolean readyB = false;
    private boolean nextQueuedB = false;
    private boolean nextQueuedA = false;
    /**
     * Shared by both full waveform views; the view passed in picks the deck. Move and up events
     * seek to the touched x, converted from pixels to milliseconds with the view's frames per
     * second. Returning false on the down event while no waveform data is loaded leaves the
     * gesture unconsumed, so its later events are not delivered here.
     */
    private View.OnTouchListener waveTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (v == fullWaveA) {
                if (!fullWaveA.isDataReady()) {
                    return false;
                }
                // Down only claims the gesture; the seek runs on every move and on up, so dragging
                // scrubs continuously.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP: {
                        // Pixels to milliseconds: at x = 150 with getFps() = 50 this gives 150 *
                        // 1000 / 50 = 3000 ms.
                        double playPosition = event.getX() * 1000 / fullWaveA.getFps();
                        engine.seek(playerIdA, playPosition);
                        // A deck that was playing gets another play call after the seek, so
                        // playback goes on from the new point.
                        if (playingA) {
                            engine.onPlayPause(playerIdA, true);
                        }
                        // The position is read back from the engine instead of reusing the
                        // computed value, so every view shows the engine's own position.
                        playPosition = engine.getCurrentPosition(playerIdA);
                        fullWaveA.setPlayPosition(playPosition);
                        rollWaveA.setPlayPosition(playPosition);
                        // Platter angle is milliseconds divided by 10, the same scale
                        // setDegreeRange and the jog release use, so 3000 ms is 300 degrees.
                        platterA.setDegree((float) (playPosition / 10.0));
                        // Shows remaining over total time: with durationMsA = 180000 and position
                        // 3000 the part before the slash is 177000 ms, formatted.
                        timeTextA.setText("-" + TimeUtils.formatDuration((long) (durationMsA - playPosition)) + "/" + TimeUtils.formatDuration(durationMsA));
                        break;
                    }

                    default:
                        break;
                }
            } else {
                if (!fullWaveB.isDataReady()) {
                    return false;
                }
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP: {
                        double playPosition = event.getX() * 1000 / fullWaveB.getFps();
                        engine.seek(playerIdB, playPosition);
                        if (playingB) {
                            engine.onPlayPause(playerIdB, true);
                        }
                        playPosition = engine.getCurrentPosition(playerIdB);
                        fullWaveB.setPlayPosition(playPosition);
                        rollWaveB.setPlayPosition(playPosition);
                        platterB.setDegree((float) (playPosition / 10.0));
                        timeTextB.setText("-" + TimeUtils.formatDuration((long) (durationMsB - playPosition)) + "/" + TimeUtils.formatDuration(durationMsB));
                        break;
                    }

                    default:
                        break;
                }
            }
            return true;
        }
    };
    /**
     * Toggles a sample pad. A selected pad has its loop switched off, is paused and deselected;
     * otherwise its pool player is rewound to 0 and started. Only Integer samples (raw resources)
     * are handled. It runs from the pad's touch listener on ACTION_DOWN, so the sound starts on
     * touch rather than on release.
     */
    private View.OnClickListener padClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (isIgnoredView(v)) {
                return;
            }
            if (padSamples.get(v) instanceof Integer) {
                Long id = padPlayerIds.get(v);
                int resId = (int) padSamples.get(v);
                if (v.isSelected()) {
                    engine.setLoop(id, false);
                    engine.onPlayPause(id, false);
                    v.setSelected(false);
                } else {
                    engine.seek(id, 0);
                    engine.onPlayPause(id, true);
                }
            }
        }
    };

    private boolean isIgnoredView(View v) {
        return false;
    }

    /**
     * Performs the same toggle as padClickListener and returns true in every branch, consuming the
     * long press.
     */
    private View.OnLongClickListener padLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (isIgnoredView(v)) {
                return true;
            }
            if (padSamples.get(v) instanceof Integer) {
                Long id = padPlayerIds.get(v);
                int resId = (int) padSamples.get(v);
                if (v.isSelected()) {
                    engine.setLoop(id, false);
                    engine.onPlayPause(id, false);
                    v.setSelected(false);
                } else {
                    engine.seek(id, 0);
                    engine.onPlayPause(id, true);
                }
                return true;
            }
            return true;
        }
    };
    // cue pad -> delete marker, number label and time label
    private Map<View, View> cueDelViewsA = new HashMap<>();
    private Map<View, View> cueNumViewsA = new HashMap<>();
    private Map<View, TextView> cueTimeViewsA = new HashMap<>();
    private Map<View, View> cueDelViewsB = new HashMap<>();
    private Map<View, View> cueNumViewsB = new HashMap<>();
    private Map<View, TextView> cueTimeViewsB = new HashMap<>();


    /**
     * Passes one key to both AdsUtil.start and ConfigFlurry.funcQueryFlurry; onCreate calls this
     * before any view setup.
     */
    private void onLoadAds() {
        String appKey = "YOUR_FLURRY_API_KEY";

        AdsUtil.start(this, appKey);
        ConfigFlurry.funcQueryFlurry(this, appKey);
    }

    /**
     * Calls LogFirebase with a label, then asks AdsUtil to load and run the placement named
     * open_ads.
     */
    public void clickButton(View view) {
        LogFirebase("Click Button Ads");
        AdsUtil.loadAndRunads(this, "open_ads");
    }

    public void LogFirebase(String key) {
    }

    /**
     * Gets the FirebaseAnalytics instance, then starts the two background tasks that log usage-age
     * events and update user properties. Both tasks read and write through
     * FBSharedPreferencesUtils off the main thread.
     */
    public void iniFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        logFBEventTimeUse();
        setFBProperty();
    }

    private void logFBEventTimeUse() {
        new FBEventTimeUserTask().execute(this);
    }

    /**
     * Logs one usage-age event per bucket. On the first run it stores the first-use time and sets
     * created_time in seconds. It then picks the largest bucket the elapsed time reaches, so 10
     * days gives use_7days and 2 hours gives use_0day. That name is logged only if it was not
     * logged before and the device is online, and it is marked logged only after sending. open_app
     * follows the same once-only rule.
     */
    private static class FBEventTimeUserTask extends AsyncTask<Context, Void, Void>{

        @Override
        protected Void doInBackground(Context... contexts) {
            if(FBSharedPreferencesUtils.getFirstTimeUseApp(contexts[0]) == -1){
                FBSharedPreferencesUtils.setFirstTimeUseApp(contexts[0]);
                FBTracking.getInstance(contexts[0]).setUserProperty("created_time", "" + (FBSharedPreferencesUtils.getFirstTimeUseApp(contexts[0])/1000));
            }
            String eventName = "";
            long timesUsed = System.currentTimeMillis() - FBSharedPreferencesUtils.getFirstTimeUseApp(contexts[0]);
            // 86400 seconds times 1000 is one day in milliseconds; because ONE_DAY is a long, 90 *
            // ONE_DAY (7776000000) is computed without int overflow.
            long ONE_DAY = 86400 * 1000;
            if(timesUsed >= 90 * ONE_DAY){
                eventName = "use_90days";
            }else if(timesUsed >= 30 * ONE_DAY){
                eventName = "use_30days";
            }else if(timesUsed >= 14 * ONE_DAY){
                eventName = "use_14days";
            }
            else if(timesUsed >= 7 * ONE_DAY){
                eventName = "use_7days";
            }else if(timesUsed >= 5 * ONE_DAY){
                eventName = "use_5days";
            }else if(timesUsed >= 3 * ONE_DAY){
                eventName = "use_3days";
            }else if(timesUsed >= ONE_DAY){
                eventName = "use_1day";
            }else{
                eventName = "use_0day";
            }

            // Offline, the event stays unmarked, so a later launch tries it again.
            if(!FBSharedPreferencesUtils.isLogEvent(contexts[0], eventName)){
                if(NetworkUtil.checkInternetConnecting(contexts[0])) {
                    FBTracking.getInstance(contexts[0]).logEvent(eventName);
                    FBSharedPreferencesUtils.setLogEvent(contexts[0], eventName);
                }
            }

            if(!FBSharedPreferencesUtils.isLogEvent(contexts[0], "open_app")){
                if(NetworkUtil.checkInternetConnecting(contexts[0])) {
                    FBTracking.getInstance(contexts[0]).logEvent("open_app");
                    FBSharedPreferencesUtils.setLogEvent(contexts[0], "open_app");
                }
            }
            return null;
        }
    }

    public void RemoteMoreApp() {
        RemotesMoreApp.showMoreApp(this);
    }

    public void clickButtonMore(View view) {
        RemoteMoreApp();
    }


    private void setFBProperty() {
        new FBPropertyTask().execute(this);
    }

    /**
     * Updates wait-time and usage properties on each launch. The gap since the stored last_time
     * becomes whole hours (9000 seconds gives 2) and is added to the running total. The average
     * divides that total by total_open_app as stored before this launch, so a total of 10 over 4
     * opens gives 2. It also raises the max gap, stores the new last_time in seconds and the whole
     * days since first use, and finally increments total_open_app.
     */
    private static class FBPropertyTask extends AsyncTask<Context, Void, Void>{

        @Override
        protected Void doInBackground(Context... contexts) {
            int lastTimeOpen = 0;
            try{
                lastTimeOpen = Integer.parseInt(FBSharedPreferencesUtils.getProperty(contexts[0], "last_time"));
            }catch (Exception ex){
                lastTimeOpen = (int) (System.currentTimeMillis() / 1000);
            }
            int timeWait = (int) ((System.currentTimeMillis() / 1000) - lastTimeOpen);
            timeWait = timeWait / 3600;

            FBSharedPreferencesUtils.setTimeWaitToltal(contexts[0], FBSharedPreferencesUtils.getTotalTimeWait(contexts[0]) + timeWait);

            String totalNumberOpenApp = FBSharedPreferencesUtils.getProperty(contexts[0], "total_open_app");
            // With no stored open count yet, the current gap itself becomes the average.
            if(totalNumberOpenApp.equals("")){
                FBTracking.getInstance(contexts[0]).setUserProperty("time_wait_open_app_avg", ""+timeWait);
            }
            else{
                // A count of 0 would divide by zero, so that case also falls back to the current
                // gap.
                if(Integer.parseInt(totalNumberOpenApp) > 0){
                    int value = (int) (FBSharedPreferencesUtils.getTotalTimeWait(contexts[0]) / Integer.parseInt(totalNumberOpenApp));
                    FBTracking.getInstance(contexts[0]).setUserProperty("time_wait_open_app_avg", ""+value);
                }
                else{
                    FBTracking.getInstance(contexts[0]).setUserProperty("time_wait_open_app_avg", ""+timeWait);
                }
            }

            // Only a larger gap replaces the stored maximum and its user property.
            if(timeWait > FBSharedPreferencesUtils.getMaxTimeOpenAppWait(contexts[0])){
                FBSharedPreferencesUtils.setMaxTimeOpenAppWait(contexts[0], timeWait);
                FBTracking.getInstance(contexts[0]).setUserProperty("time_wait_open_app_max", ""+timeWait);
            }

            long timeLastOpen = System.currentTimeMillis() / 1000;
            FBTracking.getInstance(contexts[0]).setUserProperty("last_time", ""+timeLastOpen);
            FBSharedPreferencesUtils.setProperty(contexts[0], "last_time", ""+timeLastOpen);


            // Whole days since first use, truncated: 200000 seconds is 2 days.
            int timesApp = (int) ((System.currentTimeMillis() - FBSharedPreferencesUtils.getFirstTimeUseApp(contexts[0])) / 1000 / 86400);
            FBTracking.getInstance(contexts[0]).setUserProperty("time_use_app", ""+timesApp);
            FBSharedPreferencesUtils.setProperty(contexts[0], "time_use_app", ""+timesApp);

            // Read again because the count is incremented only now, after the average above used
            // the old value; with no count stored yet it becomes 1.
            totalNumberOpenApp = FBSharedPreferencesUtils.getProperty(contexts[0], "total_open_app");
            if(totalNumberOpenApp.equals("")){
                FBSharedPreferencesUtils.setProperty(contexts[0], "total_open_app", ""+1);
            }
            else{
                FBSharedPreferencesUtils.setProperty(contexts[0], "total_open_app", ""+(Integer.parseInt(totalNumberOpenApp)+1));
            }

            FBTracking.getInstance(contexts[0]).setUserProperty("total_open_app", FBSharedPreferencesUtils.getProperty(contexts[0], "total_open_app"));
            return null;
        }
    }

    /**
     * The Engine is created before initViews because initViews registers every sample pad in the
     * engine's pool and wires listeners that call it. The two receiver registrations here are
     * undone in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        onLoadAds();
        iniFirebase();
        setupAdButton();


        engine = new Engine(this);
        initViews();
        initPlayers();
        getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
        hideBroadcastViews();


        AppBroadcasts.registerCommentedReceiver(localReceiver);
        AppBroadcasts.registerRemoveAdReceiver(localReceiver);

        handler = new MessageHandler(this);
    }

    private void initPlayers() {
    }

    /**
     * Handles the two app broadcasts registered in onCreate: the commented action hides the lock
     * overlays, and the remove-ad action hides the banner area.
     */
    BroadcastReceiver localReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(AppBroadcasts.ACTION_COMMENTED)) {
                hideBroadcastViews();
            } else if (intent.getAction().equals(AppBroadcasts.ACTION_REMOVE_AD)) {
                hideAds();
            }
        }
    };

    /**
     * The banner area is visible only when a banner view exists, no unexpired no-ad period is
     * stored (KEY_NO_AD_EXPIRE is -1 or already past), and the remove-ad purchase flag is false;
     * otherwise it is hidden. An expiry stored one hour ahead keeps ads hidden until that time
     * passes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("PRE_DEFAULT", MODE_PRIVATE);
        long noAdExpire = prefs.getLong("KEY_NO_AD_EXPIRE", -1);
        if (bannerAdView != null && (noAdExpire == -1 || System.currentTimeMillis() >= noAdExpire)
                && !prefs.getBoolean("KEY_IS_BUY_REMOVE_AD", false)) {
            adsLayout.setVisibility(View.VISIBLE);
        } else {
            hideAds();
        }

        if (bannerAdView != null) {
            bannerAdView.resume();
        }
    }

    /**
     * The engine is released here; MessageHandler drops any message that still arrives once the
     * activity reports itself destroyed.
     */
    @Override
    protected void onDestroy() {
        Logger.log("onDestroy");
        AppBroadcasts.unregisterLocalReceiver(localReceiver);
        engine.release();
        super.onDestroy();
        if (bannerAdView != null) {
            bannerAdView.destroy();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (bannerAdView != null) {
            bannerAdView.pause();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            //该生命周期内，用户是按下返回键来退出的
            exitToBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitToBack() {
        super.onBackPressed();
    }

    /**
     * Request code 1 comes from pickMusicA and 2 from pickMusicB. Both picking flags are cleared
     * first, whatever the result, so a cancelled picker can be opened again. RESULT_OK carries one
     * path and ends play-all mode. Result code 5 carries a whole list, which starts play-all mode
     * at index 0 on the requesting deck; MSG_LOAD_DONE later starts playback because the index is
     * still 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        pickingA = false;
        pickingB = false;
        // Any other result, such as the picker being cancelled, leaves both decks as they were.
        if (resultCode == RESULT_OK) {
            String audioPath = data.getStringExtra("EXTRA_RESULT_AUDIO_PATH");
            if (requestCode == 1) {
                playAllMode = false;
                loadTrackA(audioPath);
            } else if (requestCode == 2) {
                playAllMode = false;
                loadTrackB(audioPath);
            }
        } else if (resultCode == 5) {
            if (requestCode == 1) {
                ArrayList<Audio> audioList = (ArrayList<Audio>) data.getSerializableExtra("EXTRA_PLAY_AUDIO_LIST");
                // A missing list leaves the current deck and mode untouched.
                if (audioList != null) {
                    playlist = audioList;
                    playAllMode = true;
                    playlistIndex = 0;
                    loadTrackA(playlist.get(playlistIndex).getPath());
                }
            } else if (requestCode == 2) {
                ArrayList<Audio> audioList = (ArrayList<Audio>) data.getSerializableExtra("EXTRA_PLAY_AUDIO_LIST");
                if (audioList != null) {
                    playlist = audioList;
                    playAllMode = true;
                    playlistIndex = 0;
                    loadTrackB(playlist.get(playlistIndex).getPath());
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Looks up and wires every view of the screen. initEqViews, initFxViews, initLoopViews and
     * initBpmViews run inside it, and the sample pads are registered with the engine here, so the
     * engine must exist before this runs.
     */
    private void initViews() {
        progressBarA = (ProgressBar) findViewById(R.id.left_progressbar);
        progressBarB = (ProgressBar) findViewById(R.id.right_progressbar);
        adsLayout = (LinearLayout) findViewById(R.id.lvAds);
        panelA = findViewById(R.id.rlA);
        panelB = findViewById(R.id.rlB);
        rollWaveContainer = findViewById(R.id.rlRollWaveView);
        fullWaveContainer = findViewById(R.id.llFullWaveView);
        switchWaveSmall = findViewById(R.id.switchWaveSmall);
        switchWaveBig = findViewById(R.id.switchWaveBig);
        fullWaveA = (FullWaveFormView) findViewById(R.id.waveViewA);
        fullWaveB = (FullWaveFormView) findViewById(R.id.waveViewB);
        fullWaveA.setWaveColor(R.color.a_main_color);
        fullWaveB.setWaveColor(R.color.b_main_color);
        fullWaveA.setOnTouchListener(waveTouchListener);
        fullWaveB.setOnTouchListener(waveTouchListener);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Both full waveform views are scaled to the screen density before any data is loaded.
        float density = dm.density;
        fullWaveA.normalize(density);
        fullWaveB.normalize(density);
        rollWaveA = (RollWaveFormView) findViewById(R.id.rollWaveViewA);
        rollWaveB = (RollWaveFormView) findViewById(R.id.rollWaveViewB);
        rollWaveA.setWaveColor(R.color.a_main_color);
        rollWaveA.setWaveOrientation(BaseWaveFormView.WaveOrientation.TOP);
        rollWaveB.setWaveColor(R.color.b_main_color);
        rollWaveB.setWaveOrientation(BaseWaveFormView.WaveOrientation.BOTTOM);
        timeTextA = (TextView) findViewById(R.id.timeA);
        timeTextB = (TextView) findViewById(R.id.timeB);
        loopTabA = findViewById(R.id.loopA);
        eqTabA = findViewById(R.id.eqA);
        fxTabA = findViewById(R.id.fxA);
        loopTabB = findViewById(R.id.loopB);
        eqTabB = findViewById(R.id.eqB);
        fxTabB = findViewById(R.id.fxB);
        recordButton = (ImageButton) findViewById(R.id.record);
        recordButton.setOnClickListener(this);
        addMusicButtonA = (ImageButton) findViewById(R.id.addMusicA);
        addMusicButtonB = (ImageButton) findViewById(R.id.addMusicB);
        cueMainButtonA = (Button) findViewById(R.id.cueA);
        cueMainButtonB = (Button) findViewById(R.id.cueB);
        titleTextA = (TextView) findViewById(R.id.tvTitleA);
        titleTextB = (TextView) findViewById(R.id.tvTitleB);
        // The selected state is what lets a TextView marquee scroll long titles, if the layout
        // enables marquee.
        titleTextA.setSelected(true);
        titleTextB.setSelected(true);
        syncButtonA = (Button) findViewById(R.id.syncTopA);
        syncButtonB = (Button) findViewById(R.id.syncTopB);
        playButtonA = (ImageButton) findViewById(R.id.playBtnA);
        playButtonB = (ImageButton) findViewById(R.id.playBtnB);
        platterA = (RotatView) findViewById(R.id.playA);
        // The platter stays fixed until LoadSuccess enables rotation.
        platterA.setCanRotate(false);
        Bitmap bitmapA = BitmapFactory.decodeResource(getResources(), R.drawable.cd_left);
        platterA.setRotatBitmap(bitmapA);
        platterA.setDegreeListener(new RotatView.RotateListener() {
            @Override
            public void onTouchBegin(float degree) {
                // A jog gesture starts here, and jogTouchingA stops the poll from moving this
                // deck's platter and waveforms while the finger is on it.
                lastDegreeA = degree;
                engine.jogTouchBegin(playerIdA, 3600, 1, 0);
                jogTouchingA = true;
            }

            @Override
            public void onTouchChange(float degree) {
                // Angle change to jog ticks: moving from 12.0 to 12.35 degrees gives (int) 3.5 =
                // 3, and reverse motion gives negative values. lastDegreeA then advances, so the
                // next call sends only the new change.
                int value = (int) ((degree - lastDegreeA) * 10.0f);
                Logger.log("onTouchChange value:" + value);
                engine.jogTick(playerIdA, value, true, 0.15f, 0, false);
                lastDegreeA = degree;
            }

            @Override
            public void onTouchEnd(float degree) {
                // The final angle is converted back to milliseconds (degree 450 gives 4500 ms) and
                // sought at once. MSG_SEEK_A repeats the seek 100 ms later, refreshes the views,
                // resumes play or syncs, and only then clears jogTouchingA.
                engine.jogTouchEnd(playerIdA, 1, true);
                double msec = degree * 10.0f;
                engine.seek(playerIdA, msec);
                Message msg = handler.obtainMessage(MSG_SEEK_A);
                msg.obj = msec;
                handler.sendMessageDelayed(msg, POLL_DELAY_MS);
            }

            @Override
            public void onClick() {
                // A tap on an empty platter opens the picker, guarded by pickingA against double
                // launches; a tap on a loaded platter does nothing here.
                if (!loadedA) {
                    if (pickingA) return;
                    pickMusicA();
                }
            }
        });
        // Deck B's platter repeats deck A's setup with its own bitmap, flags and MSG_SEEK_B.
        platterB = (RotatView) findViewById(R.id.playB);
        platterB.setCanRotate(false);
        Bitmap bitmapB = BitmapFactory.decodeResource(getResources(), R.drawable.cd_right);
        platterB.setRotatBitmap(bitmapB);
        platterB.setDegreeListener(new RotatView.RotateListener() {
            @Override
            public void onTouchBegin(float degree) {
                lastDegreeB = degree;
                engine.jogTouchBegin(playerIdB, 3600, 1, 0);
                jogTouchingB = true;
            }

            @Override
            public void onTouchChange(float degree) {
                int value = (int) ((degree - lastDegreeB) * 10.0f);
                Logger.log("onTouchChange value:" + value);
                engine.jogTick(playerIdB, value, true, 0.15f, 0, false);
                lastDegreeB = degree;
            }

            @Override
            public void onTouchEnd(float degree) {
                engine.jogTouchEnd(playerIdB, 1.0f, true);
                double msec = degree * 10.0f;
                engine.seek(playerIdB, msec);
                Message msg = handler.obtainMessage(MSG_SEEK_B);
                msg.obj = msec;
                handler.sendMessageDelayed(msg, POLL_DELAY_MS);
            }

            @Override
            public void onClick() {
                if (!loadedB) {
                    if (pickingB) return;
                    pickMusicB();
                }
            }
        });
        awardButton = (ImageButton) findViewById(R.id.ivAward);

        settingButton = (ImageButton) findViewById(R.id.ivSetting);
        // One listener serves every seek bar. It tells the tempo and crossfader bars apart by id
        // and the EQ and volume bars by reference.
        SeekBar volABSeekBar = (SeekBar) findViewById(R.id.volABSeekBar);
        volABSeekBar.setOnSeekBarChangeListener(seekBarListener);
        tempoSeekBarA = (VerticalSeekBar) findViewById(R.id.tempoASeekBar);
        tempoSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        tempoSeekBarB = (SeekBar) findViewById(R.id.tempoBSeekBar);
        tempoSeekBarB.setOnSeekBarChangeListener(seekBarListener);
        addMusicButtonA.setOnClickListener(this);
        addMusicButtonB.setOnClickListener(this);
        cueMainButtonA.setOnTouchListener(cueTouchListener);
        cueMainButtonB.setOnTouchListener(cueTouchListener);
        syncButtonA.setOnClickListener(this);
        syncButtonA.setOnLongClickListener(this);
        syncButtonB.setOnClickListener(this);
        syncButtonB.setOnLongClickListener(this);
        playButtonA.setOnClickListener(this);
        playButtonB.setOnClickListener(this);
        awardButton.setOnClickListener(this);

        settingButton.setOnClickListener(this);
        loopTabA.setOnClickListener(this);
        eqTabA.setOnClickListener(this);
        fxTabA.setOnClickListener(this);
        loopTabB.setOnClickListener(this);
        eqTabB.setOnClickListener(this);
        fxTabB.setOnClickListener(this);
        initEqViews();
        initFxViews();
        initLoopViews();
        // Twelve sample pads, each paired with a raw audio resource; the pairing is kept in pads
        // and padSamples.
        View p1 = findViewById(R.id.pad1);
        pads.add(p1);
        padSamples.put(p1, R.raw.bass1);
        View p2 = findViewById(R.id.pad2);
        pads.add(p2);
        padSamples.put(p2, R.raw.drum2);
        View p3 = findViewById(R.id.pad3);
        pads.add(p3);
        padSamples.put(p3, R.raw.loop1);
        View p4 = findViewById(R.id.pad4);
        pads.add(p4);
        padSamples.put(p4, R.raw.lead4);
        View p5 = findViewById(R.id.pad5);
        pads.add(p5);
        padSamples.put(p5, R.raw.vocal0);
        View p6 = findViewById(R.id.pad6);
        pads.add(p6);
        padSamples.put(p6, R.raw.synth4);
        View p7 = findViewById(R.id.pad7);
        pads.add(p7);
        padSamples.put(p7, R.raw.bass2);
        View p8 = findViewById(R.id.pad8);
        pads.add(p8);
        padSamples.put(p8, R.raw.drum4);
        View p9 = findViewById(R.id.pad9);
        pads.add(p9);
        padSamples.put(p9, R.raw.loop4);
        View p10 = findViewById(R.id.pad10);
        pads.add(p10);
        padSamples.put(p10, R.raw.lead5);
        View p11 = findViewById(R.id.pad11);
        pads.add(p11);
        padSamples.put(p11, R.raw.vocal5);
        View p12 = findViewById(R.id.pad12);
        pads.add(p12);
        padSamples.put(p12, R.raw.synth5);
        // Each pad gets a touch listener that fires padClickListener on ACTION_DOWN and returns
        // false, so the view still handles its own press and click states. A pool player is then
        // created in the engine and stored for the pad.
        for (int i = 0; i < pads.size(); i++) {
            View pi = pads.get(i);
            pi.setClickable(true);
            pi.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN){
                        padClickListener.onClick(v);
                        return false;
                    }
                    return false;
                }
            });
            // A String sample is a file path and goes through the four-argument addToPool; every
            // pad set up above uses a raw id.
            if (padSamples.get(pi) instanceof Integer) {
                int resId = (int) padSamples.get(pi);
                Long id = engine.addToPool(resId, isRawResPlayable(resId));
                padPlayerIds.put(pi, id);
            } else if (padSamples.get(pi) instanceof String) {
                Long id = engine.addToPool((String) padSamples.get(pi), 0, 0, false);
                padPlayerIds.put(pi, id);
            }
        }
        lockViews.add(findViewById(R.id.lock4));
        lockViews.add(findViewById(R.id.lock6));
        lockViews.add(findViewById(R.id.lock10));
        lockViews.add(findViewById(R.id.lock12));
        findViewById(R.id.ivHelp).setOnClickListener(this);
        initBpmViews();
    }

    private boolean isRawResPlayable(@RawRes int resId) {
        return false;
    }

    /**
     * Maps each of the twelve pad resource ids to a short label and any other id to "other".
     */
    private String describeRawRes(@RawRes int resId) {
        if (resId == R.raw.bass1) {
            return "bass1";
        }
        if (resId == R.raw.bass2) {
            return "bass2";
        }
        if (resId == R.raw.drum2) {
            return "drum2";
        }
        if (resId == R.raw.drum4) {
            return "drum4";
        }
        if (resId == R.raw.lead4) {
            return "lead4";
        }
        if (resId == R.raw.lead5) {
            return "lead5";
        }
        if (resId == R.raw.loop1) {
            return "loop1";
        }
        if (resId == R.raw.loop4) {
            return "loop4";
        }
        if (resId == R.raw.vocal0) {
            return "vocal0";
        }
        if (resId == R.raw.vocal5) {
            return "vocal5";
        }
        if (resId == R.raw.synth4) {
            return "synth4";
        }
        if (resId == R.raw.synth5) {
            return "synth5";
        }
        return "other";
    }

    /**
     * Wires each deck's BPM label and BpmEditView. Tapping the label (handled in onClick) grows
     * the editor from 35 percent to full size. The editor's center button shrinks it to 25 percent
     * over 800 ms, hides it and makes the label tappable again.
     */
    private void initBpmViews() {
        bpmLayoutA = findViewById(R.id.llbpmA);
        bpmLayoutA.setOnClickListener(this);
        bpmEditA = (BpmEditView) findViewById(R.id.bpmEditA);
        bpmTextA = (TextView) findViewById(R.id.tvbpmA);
        bpmEditA.setResIds(new int[]{R.drawable.left_bpm_eidt_cancle_center_bg, R.drawable.left_bpm_edit_bg, R.drawable.left_bpm_edit_press_bg, R.drawable.left_bpm_edit_rest_bg});
        bpmEditA.setBpmEditListener(new BpmEditView.BpmEditListener() {
            @Override
            public void onTopClick() {
                // Resets deck A's tempo to 1 with the seek bar at its middle value 500; ignored
                // until analysis has produced a BPM.
                if (!analyzedA) return;
                engine.setTempo(playerIdA, 1, true);
                tempoSeekBarA.setProgress(500);
                rollWaveA.setTempoRate(1);
            }

            @Override
            public void onCenterClick() {
                bpmLayoutA.setVisibility(View.VISIBLE);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.25f, 1f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(800);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bpmEditA.setVisibility(View.GONE);
                        bpmLayoutA.setClickable(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bpmEditA.startAnimation(scaleAnimation);
            }

            @Override
            public void onTempoChanged(double value) {
                // The new rate is the editor's value plus the current-to-original BPM ratio, so
                // value 0.01 with 126 over 120 gives 1.06. A rate that differs from 1 by more than
                // the KET_TEMPO_RATE preference (default 0.16) is ignored. Otherwise the engine,
                // rolling waveform and seek bar are updated; seekBarListener ignores this seek-bar
                // change because it does not come from the user.
                double tempoValue = value
                        + engine.getCurrentBpm(playerIdA) / (engine.getBpm(playerIdA));
                float tempoRate = getAppPreferences().getFloat("KET_TEMPO_RATE", 0.16f);
                if (Math.abs(1.0 - tempoValue) > tempoRate) {
                    return;
                }
                engine.setTempo(playerIdA, tempoValue, true);
                rollWaveA.setTempoRate(tempoValue);
                tempoSeekBarA.setProgress(tempoToProgress(tempoValue));
            }
        });

        // Deck B's BPM label and editor mirror deck A's, using deck B's drawables, flags and
        // player.
        bpmLayoutB = findViewById(R.id.llbpmB);
        bpmLayoutB.setOnClickListener(this);
        bpmEditB = (BpmEditView) findViewById(R.id.bpmEditB);
        bpmTextB = (TextView) findViewById(R.id.tvbpmB);
        bpmEditB.setResIds(new int[]{R.drawable.right_bpm_eidt_cancle_center_bg, R.drawable.right_bpm_edit_bg, R.drawable.right_bpm_edit_press_bg, R.drawable.right_bpm_edit_rest_bg});
        bpmEditB.setBpmEditListener(new BpmEditView.BpmEditListener() {
            @Override
            public void onTopClick() {
                if (!analyzedB) return;
                engine.setTempo(playerIdB, 1, true);
                tempoSeekBarB.setProgress(500);
                rollWaveB.setTempoRate(1);
            }

            @Override
            public void onCenterClick() {
                bpmLayoutB.setVisibility(View.VISIBLE);
                ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0.25f, 1f, 0.25f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(800);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bpmEditB.setVisibility(View.GONE);
                        bpmLayoutB.setClickable(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bpmEditB.startAnimation(scaleAnimation);
            }

            @Override
            public void onTempoChanged(double value) {
                double tempoValue = value
                        + engine.getCurrentBpm(playerIdB) / (engine.getBpm(playerIdB));
                float tempoRate = getAppPreferences().getFloat("KET_TEMPO_RATE", 0.16f);
                if (Math.abs(1.0 - tempoValue) > tempoRate) {
                    return;
                }
                engine.setTempo(playerIdB, tempoValue, true);
                rollWaveB.setTempoRate(tempoValue);
                tempoSeekBarB.setProgress(tempoToProgress(tempoValue));
            }
        });
    }

    /**
     * Both EQ panels use the same child ids, so each bar is looked up inside its own layout, and
     * seekBarListener must compare these bars by reference rather than by id.
     */
    private void initEqViews() {
        eqLayoutA = (LinearLayout) findViewById(R.id.layout_eq_a);
        volSeekBarA = (VerticalSeekBar) eqLayoutA.findViewById(R.id.volSeekBar);
        eqHighSeekBarA = (VerticalSeekBar) eqLayoutA.findViewById(R.id.eqHighSeekBar);
        eqLowSeekBarA = (VerticalSeekBar) eqLayoutA.findViewById(R.id.eqLowSeekBar);
        eqMidSeekBarA = (VerticalSeekBar) eqLayoutA.findViewById(R.id.eqMidSeekBar);
        volSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        eqHighSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        eqLowSeekBarA.setOnSeekBarChangeListener(seekBarListener);
        eqMidSeekBarA.setOnSeekBarChangeListener(seekBarListener);

        eqLayoutB = (LinearLayout) findViewById(R.id.layout_eq_b);
        volSeekBarB = (VerticalSeekBar) eqLayoutB.findViewById(R.id.volSeekBar);
        eqHighSeekBarB = (VerticalSeekBar) eqLayoutB.findViewById(R.id.eqHighSeekBar);
        eqLowSeekBarB = (VerticalSeekBar) eqLayoutB.findViewById(R.id.eqLowSeekBar);
        eqMidSeekBarB = (VerticalSeekBar) eqLayoutB.findViewById(R.id.eqMidSeekBar);
        volSeekBarB.setOnSeekBarChangeListener(seekBarListener);
        eqHighSeekBarB.setOnSeekBarChangeListener(seekBarListener);
        eqLowSeekBarB.setOnSeekBarChangeListener(seekBarListener);
        eqMidSeekBarB.setOnSeekBarChangeListener(seekBarListener);
    }

    /**
     * Builds each deck's effect panel: a type spinner, a touch pad whose x and y drive the effect,
     * and a lock toggle. One ArrayAdapter over R.array.fx_types backs both spinners. Through
     * fxValueListener.shouldKeepVisible, the lock decides whether an effect stays on after the
     * finger lifts.
     */
    private void initFxViews() {
        fxLabelLeftA = (TextView) findViewById(R.id.left_center_text);
        fxLabelRightA = (TextView) findViewById(R.id.right_center_text);
        fxCenterA = (LinearLayout) findViewById(R.id.fx_center);
        fxLayoutA = (LinearLayout) findViewById(R.id.layout_fx_a);
        fxTouchViewA = (EffectTouchView) fxLayoutA.findViewById(R.id.fxValue);
        fxTypeSpinnerA = (Spinner) fxLayoutA.findViewById(R.id.fxType);
        fxLockA = fxLayoutA.findViewById(R.id.fx_lock);
        fxTouchViewA.setTouchViewImageResource(R.drawable.fx_left_value_point);
        fxTouchViewA.setEffectValueListener(fxValueListener);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item,
                getResources().getStringArray(R.array.fx_types));
        adapter.setDropDownViewResource(R.layout.spinner_drop_item);
        fxTypeSpinnerA.setAdapter(adapter);
        fxTypeSpinnerA.setSelection(0);
        fxTypeSpinnerA.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection stops the running effect and hides its marker before the new type
                // is chosen, so no effect carries over. Positions 2 and 5 then show the center
                // icon without edge labels, and the others show a left and right label pair.
                engine.onFxOff(playerIdA);
                fxTouchViewA.hideTouchView();
                engine.onFxSelect(playerIdA, position);
                switch (position) {
                    case 0:
                        setFxLabels(true, "MIN WET", "MAX WET", false);
                        break;
                    case 1:
                        setFxLabels(true, "HIGH PASS", "LOW PASS", false);
                        break;
                    case 2:
                        setFxLabels(true, null, null, true);
                        break;
                    case 3:
                        setFxLabels(true, "MIN MIX", "MAX MIX", false);
                        break;
                    case 4:
                        setFxLabels(true, "MIN dB", "MAX dB", false);
                        break;
                    case 5:
                        setFxLabels(true, null, null, true);
                        break;
                    case 6:
                        setFxLabels(true, "MAX", "MIN", false);
                        break;
                    case 7:
                        setFxLabels(true, "DRY", "WET", false);
                        break;
                    case 8:
                        setFxLabels(true, "MIN", "MAX", false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Turning the lock off stops the effect and hides its marker unless a finger is still on
        // the pad; in that case shouldKeepVisible stops the effect instead. Turning the lock on
        // only marks the state.
        fxLockA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean firstTimeUseFx = getAppPreferences().getBoolean("fxFirst", true);
                if (fxLockA.isSelected()) {
                    if (!fxTouchingA) {
                        engine.onFxOff(playerIdA);
                        fxTouchViewA.hideTouchView();
                    }
                    fxLockA.setSelected(false);
                } else {
                    fxLockA.setSelected(true);
                }
            }
        });
        fxLabelLeftB = (TextView) findViewById(R.id.left_center_text_b);
        fxLabelRightB = (TextView) findViewById(R.id.right_center_text_b);
        fxCenterB = (LinearLayout) findViewById(R.id.fx_center_b);
        fxLayoutB = (LinearLayout) findViewById(R.id.layout_fx_b);
        fxTouchViewB = (EffectTouchView) fxLayoutB.findViewById(R.id.fxValue);
        fxTypeSpinnerB = (Spinner) fxLayoutB.findViewById(R.id.fxType);
        fxLockB = fxLayoutB.findViewById(R.id.fx_lock);
        fxTouchViewB.setTouchViewImageResource(R.drawable.fx_right_value_point);
        fxTouchViewB.setEffectValueListener(fxValueListener);
        fxTypeSpinnerB.setAdapter(adapter);
        // Deck B reuses deck A's adapter and repeats its label table with isA false.
        fxTypeSpinnerB.setSelection(0);
        fxTypeSpinnerB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                engine.onFxOff(playerIdB);
                fxTouchViewB.hideTouchView();
                engine.onFxSelect(playerIdB, position);
                switch (position) {
                    case 0:
                        setFxLabels(false, "MIN WET", "MAX WET", false);
                        break;
                    case 1:
                        setFxLabels(false, "HIGH PASS", "LOW PASS", false);
                        break;
                    case 2:
                        setFxLabels(false, null, null, true);
                        break;
                    case 3:
                        setFxLabels(false, "MIN MIX", "MAX MIX", false);
                        break;
                    case 4:
                        setFxLabels(false, "MIN dB", "MAX dB", false);
                        break;
                    case 5:
                        setFxLabels(false, null, null, true);
                        break;
                    case 6:
                        setFxLabels(false, "MAX", "MIN", false);
                        break;
                    case 7:
                        setFxLabels(false, "DRY", "WET", false);
                        break;
                    case 8:
                        setFxLabels(false, "MIN", "MAX", false);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Deck B's lock follows the same rules as deck A's.
        fxLockB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fxLockB.isSelected()) {
                    if (!fxTouchingB) {
                        engine.onFxOff(playerIdB);
                        fxTouchViewB.hideTouchView();
                    }
                    fxLockB.setSelected(false);
                } else {
                    fxLockB.setSelected(true);
                }
            }
        });
    }

    /**
     * A null label hides that side's TextView instead of showing empty text; isA picks deck A's
     * views, otherwise deck B's.
     */
    private void setFxLabels(boolean isA, String labelLeft, String labelRight, boolean showCenterIcon) {
        if (isA) {
            if (labelLeft != null) {
                fxLabelLeftA.setText(labelLeft);
                fxLabelLeftA.setVisibility(View.VISIBLE);
            } else {
                fxLabelLeftA.setVisibility(View.GONE);
            }
            if (labelRight != null) {
                fxLabelRightA.setText(labelRight);
                fxLabelRightA.setVisibility(View.VISIBLE);
            } else {
                fxLabelRightA.setVisibility(View.GONE);
            }
            if (showCenterIcon) {
                fxCenterA.setVisibility(View.VISIBLE);
            } else {
                fxCenterA.setVisibility(View.GONE);
            }
        } else {
            if (labelLeft != null) {
                fxLabelLeftB.setText(labelLeft);
                fxLabelLeftB.setVisibility(View.VISIBLE);
            } else {
                fxLabelLeftB.setVisibility(View.GONE);
            }
            if (labelRight != null) {
                fxLabelRightB.setText(labelRight);
                fxLabelRightB.setVisibility(View.VISIBLE);
            } else {
                fxLabelRightB.setVisibility(View.GONE);
            }
            if (showCenterIcon) {
                fxCenterB.setVisibility(View.VISIBLE);
            } else {
                fxCenterB.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each loop panel holds a slip view (the touch loop pad) and a cue view (eight cue pads),
     * switched by its slip and cue buttons. A clear button puts the cue pads into delete mode.
     * Each pad's delete marker, number and time views sit in maps keyed by the pad, and the eight
     * beat cells are listed from 1/16 to 8 beats.
     */
    private void initLoopViews() {
        loopLayoutA = (LinearLayout) findViewById(R.id.layout_loop_a);
        slipLayoutA = loopLayoutA.findViewById(R.id.layoutSlip);
        touchSlipLayoutA = loopLayoutA.findViewById(R.id.layoutTouchSlip);
        cueLayoutA = loopLayoutA.findViewById(R.id.layoutCue);
        slipButtonA = loopLayoutA.findViewById(R.id.btnSlip);
        cueButtonA = loopLayoutA.findViewById(R.id.btnCue);
        clearButtonA = loopLayoutA.findViewById(R.id.btnClear);
        slipButtonA.setSelected(true);
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_16));
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_8));
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_4));
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1_2));
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm1));
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm2));
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm4));
        loopBeatViewsA.add(loopLayoutA.findViewById(R.id.loopBpm8));
        loopBeatTextA = (TextView) loopLayoutA.findViewById(R.id.loopBpm);
        loopBeatAddA = loopLayoutA.findViewById(R.id.loopBpmAdd);
        loopBeatMinusA = loopLayoutA.findViewById(R.id.loopBpmMinus);
        cuePadA1 = loopLayoutA.findViewById(R.id.cue1);
        cuePadA2 = loopLayoutA.findViewById(R.id.cue2);
        cuePadA3 = loopLayoutA.findViewById(R.id.cue3);
        cuePadA4 = loopLayoutA.findViewById(R.id.cue4);
        cuePadA5 = loopLayoutA.findViewById(R.id.cue5);
        cuePadA6 = loopLayoutA.findViewById(R.id.cue6);
        cuePadA7 = loopLayoutA.findViewById(R.id.cue7);
        cuePadA8 = loopLayoutA.findViewById(R.id.cue8);
        cuePadsA.add(cuePadA1);
        cuePadsA.add(cuePadA2);
        cuePadsA.add(cuePadA3);
        cuePadsA.add(cuePadA4);
        cuePadsA.add(cuePadA5);
        cuePadsA.add(cuePadA6);
        cuePadsA.add(cuePadA7);
        cuePadsA.add(cuePadA8);
        cueDelViewsA.put(cuePadA1, loopLayoutA.findViewById(R.id.cueDel1));
        cueDelViewsA.put(cuePadA2, loopLayoutA.findViewById(R.id.cueDel2));
        cueDelViewsA.put(cuePadA3, loopLayoutA.findViewById(R.id.cueDel3));
        cueDelViewsA.put(cuePadA4, loopLayoutA.findViewById(R.id.cueDel4));
        cueDelViewsA.put(cuePadA5, loopLayoutA.findViewById(R.id.cueDel5));
        cueDelViewsA.put(cuePadA6, loopLayoutA.findViewById(R.id.cueDel6));
        cueDelViewsA.put(cuePadA7, loopLayoutA.findViewById(R.id.cueDel7));
        cueDelViewsA.put(cuePadA8, loopLayoutA.findViewById(R.id.cueDel8));

        cueNumViewsA.put(cuePadA1, loopLayoutA.findViewById(R.id.cueNum1));
        cueNumViewsA.put(cuePadA2, loopLayoutA.findViewById(R.id.cueNum2));
        cueNumViewsA.put(cuePadA3, loopLayoutA.findViewById(R.id.cueNum3));
        cueNumViewsA.put(cuePadA4, loopLayoutA.findViewById(R.id.cueNum4));
        cueNumViewsA.put(cuePadA5, loopLayoutA.findViewById(R.id.cueNum5));
        cueNumViewsA.put(cuePadA6, loopLayoutA.findViewById(R.id.cueNum6));
        cueNumViewsA.put(cuePadA7, loopLayoutA.findViewById(R.id.cueNum7));
        cueNumViewsA.put(cuePadA8, loopLayoutA.findViewById(R.id.cueNum8));

        cueTimeViewsA.put(cuePadA1, (TextView) loopLayoutA.findViewById(R.id.cueTime1));
        cueTimeViewsA.put(cuePadA2, (TextView) loopLayoutA.findViewById(R.id.cueTime2));
        cueTimeViewsA.put(cuePadA3, (TextView) loopLayoutA.findViewById(R.id.cueTime3));
        cueTimeViewsA.put(cuePadA4, (TextView) loopLayoutA.findViewById(R.id.cueTime4));
        cueTimeViewsA.put(cuePadA5, (TextView) loopLayoutA.findViewById(R.id.cueTime5));
        cueTimeViewsA.put(cuePadA6, (TextView) loopLayoutA.findViewById(R.id.cueTime6));
        cueTimeViewsA.put(cuePadA7, (TextView) loopLayoutA.findViewById(R.id.cueTime7));
        cueTimeViewsA.put(cuePadA8, (TextView) loopLayoutA.findViewById(R.id.cueTime8));
        // Cue pads share the press and release listener of the main CUE buttons; onCuePress and
        // onCueRelease tell them apart by reference.
        for (View v : cuePadsA) {
            v.setOnTouchListener(cueTouchListener);
        }
        slipButtonA.setOnClickListener(this);
        cueButtonA.setOnClickListener(this);
        clearButtonA.setOnClickListener(this);
        loopBeatAddA.setOnClickListener(this);
        loopBeatMinusA.setOnClickListener(this);
        loopBeatTextA.setOnClickListener(this);
        touchSlipLayoutA.setOnTouchListener(loopTouchListener);

        loopLayoutB = (LinearLayout) findViewById(R.id.layout_loop_b);
        slipLayoutB = loopLayoutB.findViewById(R.id.layoutSlip);
        touchSlipLayoutB = loopLayoutB.findViewById(R.id.layoutTouchSlip);
        cueLayoutB = loopLayoutB.findViewById(R.id.layoutCue);
        slipButtonB = loopLayoutB.findViewById(R.id.btnSlip);
        cueButtonB = loopLayoutB.findViewById(R.id.btnCue);
        clearButtonB = loopLayoutB.findViewById(R.id.btnClear);
        slipButtonB.setSelected(true);
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_16));
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_8));
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_4));
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1_2));
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm1));
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm2));
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm4));
        loopBeatViewsB.add(loopLayoutB.findViewById(R.id.loopBpm8));
        loopBeatTextB = (TextView) loopLayoutB.findViewById(R.id.loopBpm);
        loopBeatAddB = loopLayoutB.findViewById(R.id.loopBpmAdd);
        loopBeatMinusB = loopLayoutB.findViewById(R.id.loopBpmMinus);
        cuePadB1 = loopLayoutB.findViewById(R.id.cue1);
        cuePadB2 = loopLayoutB.findViewById(R.id.cue2);
        cuePadB3 = loopLayoutB.findViewById(R.id.cue3);
        cuePadB4 = loopLayoutB.findViewById(R.id.cue4);
        cuePadB5 = loopLayoutB.findViewById(R.id.cue5);
        cuePadB6 = loopLayoutB.findViewById(R.id.cue6);
        cuePadB7 = loopLayoutB.findViewById(R.id.cue7);
        cuePadB8 = loopLayoutB.findViewById(R.id.cue8);
        cuePadsB.add(cuePadB1);
        cuePadsB.add(cuePadB2);
        cuePadsB.add(cuePadB3);
        cuePadsB.add(cuePadB4);
        cuePadsB.add(cuePadB5);
        cuePadsB.add(cuePadB6);
        cuePadsB.add(cuePadB7);
        cuePadsB.add(cuePadB8);
        cueDelViewsB.put(cuePadB1, loopLayoutB.findViewById(R.id.cueDel1));
        cueDelViewsB.put(cuePadB2, loopLayoutB.findViewById(R.id.cueDel2));
        cueDelViewsB.put(cuePadB3, loopLayoutB.findViewById(R.id.cueDel3));
        cueDelViewsB.put(cuePadB4, loopLayoutB.findViewById(R.id.cueDel4));
        cueDelViewsB.put(cuePadB5, loopLayoutB.findViewById(R.id.cueDel5));
        cueDelViewsB.put(cuePadB6, loopLayoutB.findViewById(R.id.cueDel6));
        cueDelViewsB.put(cuePadB7, loopLayoutB.findViewById(R.id.cueDel7));
        cueDelViewsB.put(cuePadB8, loopLayoutB.findViewById(R.id.cueDel8));

        cueNumViewsB.put(cuePadB1, loopLayoutB.findViewById(R.id.cueNum1));
        cueNumViewsB.put(cuePadB2, loopLayoutB.findViewById(R.id.cueNum2));
        cueNumViewsB.put(cuePadB3, loopLayoutB.findViewById(R.id.cueNum3));
        cueNumViewsB.put(cuePadB4, loopLayoutB.findViewById(R.id.cueNum4));
        cueNumViewsB.put(cuePadB5, loopLayoutB.findViewById(R.id.cueNum5));
        cueNumViewsB.put(cuePadB6, loopLayoutB.findViewById(R.id.cueNum6));
        cueNumViewsB.put(cuePadB7, loopLayoutB.findViewById(R.id.cueNum7));
        cueNumViewsB.put(cuePadB8, loopLayoutB.findViewById(R.id.cueNum8));

        cueTimeViewsB.put(cuePadB1, (TextView) loopLayoutB.findViewById(R.id.cueTime1));
        cueTimeViewsB.put(cuePadB2, (TextView) loopLayoutB.findViewById(R.id.cueTime2));
        cueTimeViewsB.put(cuePadB3, (TextView) loopLayoutB.findViewById(R.id.cueTime3));
        cueTimeViewsB.put(cuePadB4, (TextView) loopLayoutB.findViewById(R.id.cueTime4));
        cueTimeViewsB.put(cuePadB5, (TextView) loopLayoutB.findViewById(R.id.cueTime5));
        cueTimeViewsB.put(cuePadB6, (TextView) loopLayoutB.findViewById(R.id.cueTime6));
        cueTimeViewsB.put(cuePadB7, (TextView) loopLayoutB.findViewById(R.id.cueTime7));
        cueTimeViewsB.put(cuePadB8, (TextView) loopLayoutB.findViewById(R.id.cueTime8));
        for (View v : cuePadsB) {
            v.setOnTouchListener(cueTouchListener);
        }
        slipButtonB.setOnClickListener(this);
        cueButtonB.setOnClickListener(this);
        clearButtonB.setOnClickListener(this);
        loopBeatAddB.setOnClickListener(this);
        loopBeatMinusB.setOnClickListener(this);
        loopBeatTextB.setOnClickListener(this);
        touchSlipLayoutB.setOnTouchListener(loopTouchListener);
    }

    /**
     * Handles every click registered to this activity. Transport, tabs, record, sync, add-music,
     * award and settings are matched by view id. The loop-panel controls come next, matched by
     * reference because their ids repeat in both decks, and the BPM labels close that chain by id.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.playA || v.getId() == R.id.playBtnA) {
            boolean newPlay = !playingA;
            togglePlayA(newPlay);
        } else if (v.getId() == R.id.playB || v.getId() == R.id.playBtnB) {
            boolean newPlay = !playingB;
            togglePlayB(newPlay);
        } else if (v.getId() == R.id.eqA) {
            toggleEqA();
        } else if (v.getId() == R.id.fxA) {
            toggleFxA();
        } else if (v.getId() == R.id.loopA) {
            toggleLoopA();
        } else if (v.getId() == R.id.eqB) {
            toggleEqB();
        } else if (v.getId() == R.id.fxB) {
            toggleFxB();
        } else if (v.getId() == R.id.loopB) {
            toggleLoopB();
        } else if (v.getId() == R.id.record) {
            // From Android 6 the storage write permission is requested at runtime. The click ends
            // there, and dispatchPermissionResult calls toggleRecording once it is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            REQUEST_STORAGE_PERMISSION);
                    return;
                }
            }
            toggleRecording();
        } else if (v.getId() == R.id.syncTopA) {
            // Syncing A needs A analyzed, and nothing happens unless B is analyzed too. The check
            // divides B's current BPM by A's original BPM: 126 over 120 is 1.05, within the
            // default 0.16, so A is synced to 126. 150 over 120 is 1.25, which shows the
            // over-limit toast.
            if (!analyzedA) {
                return;
            }
            if (analyzedB) {
                double tempoValue = engine
                        .getCurrentBpm(playerIdB)
                        / (engine.getBpm(playerIdA));
                float tempoRate = getAppPreferences().getFloat("KET_TEMPO_RATE", 0.16f);
                if (Math.abs(1.0 - tempoValue) < tempoRate) {
                    engine.syncBpm(playerIdA, engine.getCurrentBpm(playerIdB));
                    Logger.log("playtime start sync playerA :" +System.currentTimeMillis() );
                    // When B is playing, A's flag and button switch to playing here; the only
                    // engine call on this path is syncBpm.
                    if (playingB) {
                        playingA = true;
                        playButtonA.setImageResource(playingA ? R.drawable.icon_pause : R.drawable.icon_play);
                        playButtonA.setSelected(playingA);
                    }
                    showBpmA(engine.getCurrentBpm(playerIdA));
                } else {
                    Toast.makeText(this, R.string.tempo_rate_over_the_limit, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.syncTopB) {
            if (!analyzedB) {
                return;
            }
            if (analyzedA) {
                // Mirror of the deck A sync with the decks swapped.
                double tempoValue = engine.getCurrentBpm(playerIdA)
                        / (engine.getBpm(playerIdB));
                float tempoRate = getAppPreferences().getFloat("KET_TEMPO_RATE", 0.16f);
                if (Math.abs(1.0 - tempoValue) < tempoRate) {
                    engine.syncBpm(playerIdB, engine.getCurrentBpm(playerIdA));
                    Logger.log("playtime start sync playerB :" +System.currentTimeMillis() );
                    if (playingA) {
                        playingB = true;
                        playButtonB.setImageResource(playingB ? R.drawable.icon_pause : R.drawable.icon_play);
                        playButtonB.setSelected(playingB);
                    }
                    showBpmB(engine.getCurrentBpm(playerIdB));
                } else {
                    Toast.makeText(this, R.string.tempo_rate_over_the_limit, Toast.LENGTH_LONG).show();
                }
            }
        } else if (v.getId() == R.id.addMusicA) {
            // The add-music buttons open the picker even on a loaded deck; choosing a track
            // replaces it through loadTrackA or loadTrackB.
            pickMusicA();
        } else if (v.getId() == R.id.addMusicB) {
            pickMusicB();
        } else if (v.getId() == R.id.ivAward) {
            // nothing to do
        } else if (v.getId() == R.id.ivSetting) {
            // Tempo code in this class reads KET_TEMPO_RATE from getAppPreferences() on every use,
            // so a range changed in SettingActivity applies on the next tempo action.
            startActivity(new Intent(this, SettingActivity.class));
        }

        // Loop-panel controls share ids across both decks, so they are matched by reference.
        if (v == cueButtonA) {
            slipLayoutA.setVisibility(View.GONE);
            cueLayoutA.setVisibility(View.VISIBLE);
            slipButtonA.setSelected(false);
            cueButtonA.setSelected(true);
        } else if (v == slipButtonA) {
            slipLayoutA.setVisibility(View.VISIBLE);
            cueLayoutA.setVisibility(View.GONE);
            slipButtonA.setSelected(true);
            cueButtonA.setSelected(false);
        } else if (v == cueButtonB) {
            slipLayoutB.setVisibility(View.GONE);
            cueLayoutB.setVisibility(View.VISIBLE);
            slipButtonB.setSelected(false);
            cueButtonB.setSelected(true);
        } else if (v == slipButtonB) {
            slipLayoutB.setVisibility(View.VISIBLE);
            cueLayoutB.setVisibility(View.GONE);
            slipButtonB.setSelected(true);
            cueButtonB.setSelected(false);
        } else if (v == clearButtonA) {
            if (clearButtonA.isSelected()) {
                clearButtonA.setSelected(false);
                for (View view : cuePadsA) {
                    cueDelViewsA.get(view).setVisibility(View.GONE);
                    if (view.isSelected()) {
                        cueTimeViewsA.get(view).setVisibility(View.VISIBLE);
                    }
                    cueNumViewsA.get(view).setVisibility(View.VISIBLE);
                }


            } else {
                clearButtonA.setSelected(true);
                for (View view : cuePadsA) {
                    if (view.isSelected()) {
                        cueDelViewsA.get(view).setVisibility(View.VISIBLE);
                        cueTimeViewsA.get(view).setVisibility(View.GONE);
                        cueNumViewsA.get(view).setVisibility(View.GONE);
                    }
                }
            }
        } else if (v == clearButtonB) {
            if (clearButtonB.isSelected()) {
                clearButtonB.setSelected(false);
                for (View view : cuePadsB) {
                    cueDelViewsB.get(view).setVisibility(View.GONE);
                    if (view.isSelected()) {
                        cueTimeViewsB.get(view).setVisibility(View.VISIBLE);
                    }
                    cueNumViewsB.get(view).setVisibility(View.VISIBLE);
                }
            } else {
                clearButtonB.setSelected(true);
                for (View view : cuePadsB) {
                    if (view.isSelected()) {
                        cueDelViewsB.get(view).setVisibility(View.VISIBLE);
                        cueTimeViewsB.get(view).setVisibility(View.GONE);
                        cueNumViewsB.get(view).setVisibility(View.GONE);
                    }
                }
            }
        } else if (v == loopBeatTextA) {
            // On an analyzed deck the loop button starts a loop of Engine.LOOPBEATS[loopIndexA]
            // beats, or exits it when tapped again; its selected state marks an active loop.
            if (!analyzedA) {
                return;
            }
            if (v.isSelected()) {
                v.setSelected(false);
                engine.exitLoop(playerIdA, false);
            } else {
                v.setSelected(true);
                engine.loop(playerIdA, Engine.LOOPBEATS[loopIndexA], true, false);
            }
        } else if (v == loopBeatAddA) {
            // The index is incremented first; past 10 it is set back to 10 and the label stays as
            // it was, so the range is 0 to 10 with 5 at the start.
            loopIndexA++;
            if (loopIndexA > 10) {
                loopIndexA = 10;
                return;
            }
            updateLoopBeatText(loopIndexA, loopBeatTextA);
        } else if (v == loopBeatMinusA) {
            loopIndexA--;
            if (loopIndexA < 0) {
                loopIndexA = 0;
                return;
            }
            updateLoopBeatText(loopIndexA, loopBeatTextA);
        } else if (v == loopBeatTextB) {
            if (!analyzedB) {
                return;
            }
            if (v.isSelected()) {
                v.setSelected(false);
                engine.exitLoop(playerIdB, false);
            } else {
                v.setSelected(true);
                engine.loop(playerIdB, Engine.LOOPBEATS[loopIndexB], true, false);
            }
        } else if (v == loopBeatAddB) {
            loopIndexB++;
            if (loopIndexB > 10) {
                loopIndexB = 10;
                return;
            }
            updateLoopBeatText(loopIndexB, loopBeatTextB);
        } else if (v == loopBeatMinusB) {
            loopIndexB--;
            if (loopIndexB < 0) {
                loopIndexB = 0;
                return;
            }
            updateLoopBeatText(loopIndexB, loopBeatTextB);
        } else if (v.getId() == R.id.llbpmA) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.35f, 1f, 0.35f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(600);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bpmLayoutA.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bpmEditA.setVisibility(View.VISIBLE);
                bpmLayoutA.setClickable(false);
                bpmEditA.startAnimation(scaleAnimation);
        } else if (v.getId() == R.id.llbpmB) {
                ScaleAnimation scaleAnimation = new ScaleAnimation(0.35f, 1f, 0.35f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnimation.setDuration(600);
                // Deck B also keeps the final scale after the animation through setFillAfter.
                scaleAnimation.setFillAfter(true);
                bpmEditB.setVisibility(View.VISIBLE);
                bpmLayoutB.setClickable(false);
                scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        bpmLayoutB.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                bpmEditB.startAnimation(scaleAnimation);

        }
    }

    /**
     * The button is disabled for the whole toggle and enabled again at the end or before the early
     * return, so it cannot be tapped again mid-toggle. Stopping pauses both decks, pauses and
     * deselects every pad player, and saves. Starting needs at least one deck or pad playing,
     * names the file after the app name plus a yyyy-MM-dd-HH-mm-ss stamp, and records into a temp
     * file with the final path in the audios directory.
     */
    private void toggleRecording() {
        recordButton.setEnabled(false);
        if (recording) {
            recording = false;
            showIdleRecordIcon();
            updatePlayA(false, false);
            updatePlayB(false, false);
            for (View view : padPlayerIds.keySet()) {
                engine.onPlayPause(padPlayerIds.get(view), false);
                view.setSelected(false);
            }
            stopRecordingAndSave();
        } else {
            // Decks are checked through their flags. Pads have no flag, so each pool player is
            // asked the engine directly, stopping at the first one playing.
            boolean started = playingA
                    || playingB;
            if (!started) {
                for (Map.Entry<View, Long> entry : padPlayerIds.entrySet()) {
                    if (engine.isPlaying(entry.getValue())) {
                        started = true;
                        break;
                    }
                }
            }
            if (!started) {
                Toast.makeText(this, R.string.warn_no_playing_music, Toast.LENGTH_SHORT).show();
                recordButton.setEnabled(true);
                return;
            }
            showRecordingIcon();
            // Locale.US keeps the timestamp digits ASCII whatever the device language.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
            String fileName = MyApp.getAppContext().getString(R.string.app_name_common)
                    + "_" + sDateFormat.format(new Date());
            engine.record(new File(StorageDirs.getRecordTempDir(this),
                            "superpower_recordTemp.temp").getAbsolutePath(),
                    new File(StorageDirs.getAudiosDir(this),
                            fileName).getAbsolutePath());
            recording = true;
        }
        recordButton.setEnabled(true);
    }

    /**
     * Long-pressing a sync button resets that deck's tempo to 1 when it is analyzed. It returns
     * true in every case, so no click follows the long press.
     */
    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.syncTopA) {
            if (analyzedA) {
                engine.setTempo(playerIdA, 1, true);
                tempoSeekBarA.setProgress(500);
                rollWaveA.setTempoRate(1);
            }
            return true;
        } else if (v.getId() == R.id.syncTopB) {
            if (analyzedB) {
                engine.setTempo(playerIdB, 1, true);
                tempoSeekBarB.setProgress(500);
                rollWaveB.setTempoRate(1);
            }
            return true;
        }
        return true;
    }

    /**
     * Negative entries of Engine.LOOPBEATS stand for fractions and are shown as 1/n: -4 gives
     * "1/4" (File.separator is "/" on Android), and 2 gives "2". If the deck's loop is active, it
     * restarts at once with the new length.
     */
    private void updateLoopBeatText(int loopIndex, TextView tvLoopBeat) {
        int loopBeatsInt = Engine.LOOPBEATS[loopIndex];
        String loopBeats = String.valueOf(loopBeatsInt);
        tvLoopBeat.setText(loopBeatsInt < 0 ?
                "1" + File.separator + (-loopBeatsInt) : loopBeats);
        if (tvLoopBeat.isSelected()) {
            if (tvLoopBeat == loopBeatTextA) {
                engine.loop(playerIdA, Engine.LOOPBEATS[loopIndex], true, false);
            } else {
                engine.loop(playerIdB, Engine.LOOPBEATS[loopIndex], true, false);
            }
        }
    }

    private void hideAds() {
        adsLayout.setVisibility(View.GONE);
    }

    /**
     * Opens AudiosAct in select mode with the current path preselected; request code 1 routes the
     * result to deck A in onActivityResult.
     */
    private void pickMusicA() {
        pickingA = true;
        Intent intent = new Intent(this, AudiosAct.class);
        intent.putExtra("EXTRA_IS_SELECT", true);
        intent.putExtra("EXTRA_SELECT_AUDIO_PATH", pathA);
        startActivityForResult(intent, 1);
    }

    private void pickMusicB() {
        pickingB = true;
        Intent intent = new Intent(this, AudiosAct.class);
        intent.putExtra("EXTRA_IS_SELECT", true);
        intent.putExtra("EXTRA_SELECT_AUDIO_PATH", pathB);
        startActivityForResult(intent, 2);
    }

    /**
     * The deck is reset first, then a callback is registered that drives the rest of the load.
     * LoadSuccess enables the platter with a range of duration / 10 degrees. onLoadProgress moves
     * the progress bar and posts MSG_LOAD_DONE_A at 100, and onAnalyzerCompleted fills in the BPM
     * and waveforms. Only then is the source added; an id below Engine.ERRORCODE_BASE_ERROR is an
     * error code and brings up the error dialog.
     */
    private void loadTrackA(final String path) {
        resetDeckA();
        progressBarA.setVisibility(View.VISIBLE);
        progressBarA.setProgress(0);
        Logger.log("addToMain path：" + path);
        engine.registerPlayerEvent(playerIdA, new Engine.PlayerCallBack() {
            @Override
            public void onPlayerEvent(long playerId, Engine.PlayerEvent event) {
                if (event == Engine.PlayerEvent.AnalyzerCompleted) {
                    analyzedA = true;
                    showBpmA(engine.getCurrentBpm(playerId));
                } else if (event == Engine.PlayerEvent.LoadSuccess) {
                    loadedA = true;
                    platterA.setCanRotate(true);
                    durationMsA = engine.getDurationMs(playerIdA);
                    Logger.log("LoadSuccess durationMsA:" +durationMsA);
                    // A 180000 ms track gives a range of 18000 degrees, the same position / 10
                    // scale used everywhere else.
                    platterA.setDegreeRange(durationMsA / 10L, 0);
                    timeTextA.setVisibility(View.VISIBLE);
                    // Before playback starts the label shows the total alone; the poll later
                    // switches it to remaining over total.
                    timeTextA.setText(TimeUtils.formatDuration(durationMsA));
                } else if (event == Engine.PlayerEvent.LoadError || event == Engine.PlayerEvent.HLSNetworkError) {
                    showPlayErrorA();
                } else if (event == Engine.PlayerEvent.EOF) {
                    // At the end of the track the deck's play state and views return to the start,
                    // and nextQueuedA is cleared so the poll can queue deck A with a later
                    // playlist track.
                    nextQueuedA = false;
                    playingA = false;
                    playButtonA.setImageResource(playingA ? R.drawable.icon_pause : R.drawable.icon_play);
                    playButtonA.setSelected(false);
                    rollWaveA.setPlayPosition(0);
                    fullWaveA.setPlayPosition(0);
                    platterA.setDegree(0);
                    timeTextA.setText("-" + TimeUtils.formatDuration(durationMsA) + "/" + TimeUtils.formatDuration(durationMsA));
                    Logger.log("playtime end playerA :" +System.currentTimeMillis() + "  durationMsA:" +durationMsA);
                    // In play-all mode, the finished deck hands over to deck B only if B holds
                    // the next playlist track and has finished loading.
                    if (playAllMode && readyB && nextQueuedB) {
                        togglePlayB(true);
                    }
                }
            }

            @Override
            public void onAnalyzerCompleted(long playerId, float layoutBeatFrequency,
                                            int bpmInt, char[] amplitudes, char[] averageAmplitudes) {
                // Shows the BPM, passes the per-beat and averaged amplitudes to the waveform
                // views, and stores the analysis for this path in the background.
                analyzedA = true;
                showBpmA(engine.getCurrentBpm(playerId));
                bpmLayoutA.setVisibility(View.VISIBLE);
                fullWaveA.loadData(averageAmplitudes);
                double originalBpm = engine.getBpm(playerIdA);
                rollWaveA.initData(amplitudes, averageAmplitudes, layoutBeatFrequency, originalBpm);
                saveAnalysis(path, originalBpm, layoutBeatFrequency, bpmInt);
            }

            @Override
            public void onTempoChanged(long playerId, double value) {
                // Engine tempo changes move the seek bar in code; seekBarListener ignores changes
                // not made by the user, so setTempo is not called again.
                tempoSeekBarA.setProgress(tempoToProgress(value));
                rollWaveA.setTempoRate(value);
            }

            @Override
            public void onBpmChanged(long playerId, double value) {
                showBpmA(value);
            }

            @Override
            public void onLoadProgress(long playerId, int progress) {
                // Below 100 only the bar moves; at 100 the finishing work goes through the
                // handler.
                if (progress < 100) {
                    progressBarA.setProgress(progress);
                } else {
                    handler.sendEmptyMessage(MSG_LOAD_DONE_A);
                }
            }
        });
        playerIdA = addSourceToEngine(playerIdA, path);
        if (playerIdA < Engine.ERRORCODE_BASE_ERROR) {
            showPlayErrorA();
            return;
        }
        pathA = path;
        titleTextA.setText(titleFromPath(path));
        // The platter image is built from the track path by RotatView.createDiscBitmap over the
        // cd_left base drawable.
        Bitmap b = RotatView.createDiscBitmap(this, R.drawable.cd_left, path);
        platterA.setRotatBitmap(b);
    }

    private long addSourceToEngine(long playerId, String sourcePath) {
        if (sourcePath.startsWith("assents://")) {
            try {
                AssetFileDescriptor afd = getResources().getAssets().openFd(
                        sourcePath.replace("assents://", ""));
                afd.getParcelFileDescriptor().close();
                afd.getParcelFileDescriptor().close();
                int offset = (int) afd.getStartOffset();
                int len = (int) afd.getLength();
                return engine.addToMainRes(playerId, getPackageResourcePath(), offset, len);
            } catch (IOException e) {
                Log.d("", "Close error.");
                return Engine.ERRORCODE_UN_OPEN_FILE;
            }
        } else {
            return engine.addToMain(playerId, sourcePath);
        }
    }

    /**
     * Strips the asset prefix or the directories, then the last extension: "/music/song.mp3" gives
     * "song", "a.b.mp3" gives "a.b", and a name without a dot is kept whole.
     */
    private CharSequence titleFromPath(String path) {
        String fileName;
        if (path.startsWith("assents://")) {
            fileName = path.replace("assents://", "");
        } else {
            fileName = new File(path).getName();
        }
        int dotIndex = fileName.lastIndexOf(".");
        return dotIndex < 0 ? fileName : fileName.substring(0, dotIndex);
    }

    /**
     * Sets playerIdA back to the fixed deck A id, because the failed call may have stored an error
     * code in it. Then shows an error dialog whose cancel button reopens the picker.
     */
    private void showPlayErrorA() {
        playerIdA = Engine.MainPlayerAID;
        MessageDialog dialog = new MessageDialog(this);
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMusicA();
            }
        });
        dialog.setTitle(R.string.play_error);
        dialog.show();
    }

    /**
     * Returns deck A to an empty state before a load. The play flag and button go off, the player
     * is destroyed, flags and cue points are cleared, loop and cue pads are deselected, and
     * showBpmA(-1) hides the BPM label. Setting volume to 1000 and the EQ bars to 500 also reaches
     * the engine, because seekBarListener applies those bars whoever moves them: 1000 is volume
     * 100 and 500 is gain 1.0.
     */
    private void resetDeckA() {
        pathA = null;
        tempoSeekBarA.setProgress(500);
        showBpmA(-1);
        platterA.setCanRotate(false);
        platterA.setDegree(0);
        platterA.setDegreeRange(0, 0);
        updatePlayA(false, false);
        analyzedA = false;
        engine.destroyPlayer(playerIdA);
        loadedA = false;
        cuePointsA.clear();
        loopBeatTextA.setSelected(false);
        for (View view : cuePadsA) {
            view.setSelected(false);
            view.setPressed(false);
        }
        volSeekBarA.setProgress(1000);
        eqHighSeekBarA.setProgress(500);
        eqMidSeekBarA.setProgress(500);
        eqLowSeekBarA.setProgress(500);
        titleTextA.setText("");
        fullWaveA.reset();
        rollWaveA.reset();
        timeTextA.setVisibility(View.INVISIBLE);
    }

    /**
     * Deck B counterpart of loadTrackA; it posts MSG_LOAD_DONE_B and, in play-all mode, hands over
     * to deck A at EOF.
     */
    private void loadTrackB(final String path) {
        resetDeckB();
        progressBarB.setVisibility(View.VISIBLE);
        progressBarB.setProgress(0);
        Logger.log("addToMain path：" + path);

        engine.registerPlayerEvent(playerIdB, new Engine.PlayerCallBack() {
            @Override
            public void onPlayerEvent(long playerId, Engine.PlayerEvent event) {
                if (event == Engine.PlayerEvent.AnalyzerCompleted) {
                    analyzedB = true;
                    showBpmB(engine.getCurrentBpm(playerId));
                } else if (event == Engine.PlayerEvent.LoadSuccess) {
                    loadedB = true;
                    platterB.setCanRotate(true);
                    durationMsB = engine.getDurationMs(playerIdB);
                    platterB.setDegreeRange(durationMsB / 10L, 0);
                    timeTextB.setVisibility(View.VISIBLE);
                    timeTextB.setText(TimeUtils.formatDuration(durationMsB));
                } else if (event == Engine.PlayerEvent.LoadError || event == Engine.PlayerEvent.HLSNetworkError) {
                    showPlayErrorB();
                } else if (event == Engine.PlayerEvent.EOF) {
                    nextQueuedB = false;
                    playingB = false;
                    playButtonB.setImageResource(playingB ? R.drawable.icon_pause : R.drawable.icon_play);
                    playButtonB.setSelected(false);
                    rollWaveB.setPlayPosition(0);
                    fullWaveB.setPlayPosition(0);
                    platterB.setDegree(0);
                    timeTextB.setText("-" + TimeUtils.formatDuration(durationMsB) + "/"
                            + TimeUtils.formatDuration(durationMsB));
                    Logger.log("playtime end playerB :" +System.currentTimeMillis() +" durationMsB:" +durationMsB);
                    // At the end of B, play-all hands over to deck A only when A holds the next
                    // track and has finished loading it.
                    if (playAllMode && readyA && nextQueuedA) {
                        togglePlayA(true);
                    }
                }
            }

            @Override
            public void onAnalyzerCompleted(long playerId, float layoutBeatFrequency,
                                            int bpmInt, char[] amplitudes, char[] averageAmplitudes) {
                analyzedB = true;
                showBpmB(engine.getCurrentBpm(playerId));
                bpmLayoutB.setVisibility(View.VISIBLE);
                fullWaveB.loadData(averageAmplitudes);
                double originalBpm = engine.getBpm(playerIdB);
                rollWaveB.initData(amplitudes, averageAmplitudes, layoutBeatFrequency, originalBpm);
                saveAnalysis(path, originalBpm, layoutBeatFrequency, bpmInt);
            }

            @Override
            public void onTempoChanged(long playerId, double value) {
                tempoSeekBarB.setProgress(tempoToProgress(value));
                rollWaveB.setTempoRate(value);
            }

            @Override
            public void onBpmChanged(long playerId, double value) {
                showBpmB(value);
            }

            @Override
            public void onLoadProgress(long playerId, int progress) {
                if (progress < 100) {
                    progressBarB.setProgress(progress);
                } else {
                    handler.sendEmptyMessage(MSG_LOAD_DONE_B);
                }
            }
        });
        playerIdB = addSourceToEngine(playerIdB, path);
        if (playerIdB < Engine.ERRORCODE_BASE_ERROR) {
            showPlayErrorB();
            return;
        }
        pathB = path;
        titleTextB.setText(titleFromPath(path));
        platterB.setRotatBitmap(RotatView.createDiscBitmap(this, R.drawable.cd_right, path));
    }

    private void showPlayErrorB() {
        playerIdB = Engine.MainPlayerBID;
        MessageDialog dialog = new MessageDialog(this);
        dialog.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickMusicB();
            }
        });
        dialog.setTitle(R.string.play_error);
        dialog.show();
    }

    /**
     * Deck B counterpart of resetDeckA; it also sets playerIdB back to the fixed deck B id first.
     */
    private void resetDeckB() {
        playerIdB = Engine.MainPlayerBID;
        pathB = null;
        tempoSeekBarB.setProgress(500);
        showBpmB(-1);
        platterB.setCanRotate(false);
        platterB.setDegree(0);
        platterB.setDegreeRange(0, 0);
        updatePlayB(false, false);
        engine.destroyPlayer(playerIdB);
        loadedB = false;
        analyzedB = false;
        cuePointsB.clear();
        loopBeatTextB.setSelected(false);
        for (View view : cuePadsB) {
            view.setSelected(false);
            view.setPressed(false);
        }
        volSeekBarB.setProgress(1000);
        eqHighSeekBarB.setProgress(500);
        eqMidSeekBarB.setProgress(500);
        eqLowSeekBarB.setProgress(500);
        titleTextB.setText("");
        fullWaveB.reset();
        rollWaveB.reset();
        timeTextB.setVisibility(View.INVISIBLE);
    }

    /**
     * A positive BPM is shown with two decimals (128 gives "128.00") on both label and editor, and
     * the label becomes tappable. -1, passed by resetDeckA, hides the label. Any other value, such
     * as 0, shows the unknown string and makes the label untappable.
     */
    private void showBpmA(double bpm) {
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        String text = decimalFormat.format(bpm) + "\n" + getString(R.string.sync);
        if (bpm > 0) {
            bpmLayoutA.setClickable(true);
            text = decimalFormat.format(bpm);
            bpmTextA.setText(text);
            bpmEditA.setBPM(text);
        } else if (bpm == -1) {
            bpmLayoutA.setVisibility(View.GONE);
        } else {
            text = getString(R.string.unknown);
            bpmTextA.setText(text);
            text = getString(R.string.unknown);
            bpmEditA.setBPM(text);
            bpmLayoutA.setClickable(false);
        }
    }

    private void showBpmB(double bpm) {
        DecimalFormat decimalFormat = new DecimalFormat(".00");
        String text = decimalFormat.format(bpm) + "\n" + getString(R.string.sync);
        if (bpm > 0) {
            text = decimalFormat.format(bpm);
            bpmTextB.setText(text);
            bpmEditB.setBPM(text);
            bpmLayoutB.setClickable(true);
        } else if (bpm == -1) {
            bpmLayoutB.setVisibility(View.GONE);
        } else {
            text = getString(R.string.unknown);
            bpmTextB.setText(text);
            text = getString(R.string.unknown);
            bpmEditB.setBPM(text);
            bpmLayoutB.setClickable(false);
        }
    }

    /**
     * Handles touch-down on the main CUE buttons and the cue pads. Points go into cuePointsA/B
     * under key 0 for the main CUE and 1 to 8 for the pads, and each is also marked on the full
     * waveform.
     */
    private void onCuePress(View v) {
        if (v.getId() == R.id.cueA) {
            if (!loadedA) {
                pickMusicA();
                return;
            }

            // Main CUE while playing pauses and stores cue 0 where it stopped. While paused, an
            // existing cue 0 is jumped to and played only as long as the button is held, because
            // onCueRelease pauses again. With no cue 0 the current position is stored.
            if (playingA) {
                v.setPressed(true);
                togglePlayA(false);
                double position = engine.getCurrentPosition(playerIdA);
                cuePointsA.put(0, position);
                fullWaveA.addCue(0, position);
            } else {
                if (cuePointsA.get(0) != null) {
                    v.setSelected(true);
                    engine.seek(playerIdA, cuePointsA.get(0));
                    togglePlayA(true);
                } else {
                    v.setPressed(true);
                    double position = engine.getCurrentPosition(playerIdA);
                    cuePointsA.put(0, position);
                    fullWaveA.addCue(0, position);
                }
            }
        } else if (v.getId()== R.id.cueB) {
            if (!loadedB) {
                pickMusicB();
                return;
            }

            if (playingB) {
                v.setPressed(true);
                // playingB is true in this branch, so togglePlayB(!playingB) is a pause.
                togglePlayB(!playingB);
                double position = engine.getCurrentPosition(playerIdB);
                cuePointsB.put(0, position);
                fullWaveB.addCue(0, position);
            } else {
                if (cuePointsB.get(0) != null) {
                    v.setSelected(true);
                    engine.seek(playerIdB, cuePointsB.get(0));
                    togglePlayB(true);
                } else {
                    v.setPressed(true);
                    double position = engine.getCurrentPosition(playerIdB);
                    cuePointsB.put(0, position);
                    fullWaveB.addCue(0, position);
                }
            }
        } else if (v == cuePadA1 || v == cuePadA2
                || v == cuePadA3
                || v == cuePadA4
                || v == cuePadA5
                || v == cuePadA6
                || v == cuePadA7
                || v == cuePadA8) {
            // A cue pad on an unloaded deck does nothing; the index 1 to 8 follows the pad's
            // order.
            if (!loadedA) {
                return;
            }
            int cueIndex = 0;
            if (v == cuePadA1) {
                cueIndex = 1;
            } else if (v == cuePadA2) {
                cueIndex = 2;
            } else if (v == cuePadA3) {
                cueIndex = 3;
            } else if (v == cuePadA4) {
                cueIndex = 4;
            } else if (v == cuePadA5) {
                cueIndex = 5;
            } else if (v == cuePadA6) {
                cueIndex = 6;
            } else if (v == cuePadA7) {
                cueIndex = 7;
            } else if (v == cuePadA8) {
                cueIndex = 8;
            }
            // In normal mode an empty pad stores the current position and shows it as a time,
            // while a pad holding a point jumps there and plays. The prior play state is saved for
            // the release. In delete mode the press does nothing and the release removes the
            // point.
            if (!clearButtonA.isSelected()) {
                wasPlayingBeforeCueA = playingA;
                if (v.isSelected()) {
                    v.setPressed(true);
                    // The pad is selected only after it stores a point, so the lookup here finds
                    // one.
                    engine.seek(playerIdA, cuePointsA.get(cueIndex));
                    togglePlayA(true);
                } else {
                    double position = engine.getCurrentPosition(playerIdA);
                    cuePointsA.put(cueIndex, position);
                    fullWaveA.addCue(cueIndex, position);
                    v.setSelected(true);
                    // The time label shows the position truncated to whole milliseconds and
                    // formatted by TimeUtils.formatCueTime.
                    cueTimeViewsA.get(v).setVisibility(View.VISIBLE);
                    cueTimeViewsA.get(v).setText(TimeUtils.formatCueTime((long) position));
                }
            }
        } else if (v == cuePadB1
                || v == cuePadB2
                || v == cuePadB3
                || v == cuePadB4
                || v == cuePadB5
                || v == cuePadB6
                || v == cuePadB7
                || v == cuePadB8) {
            if (!loadedB) {
                return;
            }
            int cueIndex = 0;
            if (v == cuePadB1) {
                cueIndex = 1;
            } else if (v == cuePadB2) {
                cueIndex = 2;
            } else if (v == cuePadB3) {
                cueIndex = 3;
            } else if (v == cuePadB4) {
                cueIndex = 4;
            } else if (v == cuePadB5) {
                cueIndex = 5;
            } else if (v == cuePadB6) {
                cueIndex = 6;
            } else if (v == cuePadB7) {
                cueIndex = 7;
            } else if (v == cuePadB8){
                cueIndex = 8;
            }
            if (!clearButtonB.isSelected()) {
                wasPlayingBeforeCueB = playingB;
                if (v.isSelected()) {
                    v.setPressed(true);
                    engine.seek(playerIdB, cuePointsB.get(cueIndex));
                    togglePlayB(true);
                } else {
                    double position = engine.getCurrentPosition(playerIdB);
                    cuePointsB.put(cueIndex, position);
                    fullWaveB.addCue(cueIndex, position);
                    v.setSelected(true);
                    cueTimeViewsB.get(v).setVisibility(View.VISIBLE);
                    cueTimeViewsB.get(v).setText(TimeUtils.formatCueTime((long) position));
                }
            }
        }
    }

    /**
     * Ends the gestures begun in onCuePress. Releasing the main CUE clears its highlight and
     * pauses the deck if it is playing. Releasing a cue pad in delete mode removes its point from
     * the map and the waveform and shows the number again. Otherwise playback returns to the state
     * saved at press time, so tapping a stored pad while paused plays only while held.
     */
    private void onCueRelease(View v) {
        if (v.getId() == R.id.cueA) {
            v.setPressed(false);
            v.setSelected(false);
            if (!loadedA) {
                return;
            }
            if (playingA) {
                // playingA is true here, so this call pauses deck A.
                togglePlayA(!playingA);
            }
        } else if (v.getId() == R.id.cueB) {
            v.setPressed(false);
            v.setSelected(false);
            if (!loadedB) {
                return;
            }
            if (playingB) {
                togglePlayB(!playingB);
            }
        } else if (v == cuePadA1 || v == cuePadA2
                || v == cuePadA3
                || v == cuePadA4
                || v == cuePadA5
                || v == cuePadA6
                || v == cuePadA7
                || v == cuePadA8) {
            if (!loadedA) {
                return;
            }
            int cueIndex = 0;
            if (v == cuePadA1) {
                cueIndex = 1;
            } else if (v == cuePadA2) {
                cueIndex = 2;
            } else if (v == cuePadA3) {
                cueIndex = 3;
            } else if (v == cuePadA4) {
                cueIndex = 4;
            } else if (v == cuePadA5) {
                cueIndex = 5;
            } else if (v == cuePadA6) {
                cueIndex = 6;
            } else if (v == cuePadA7) {
                cueIndex = 7;
            } else if (v == cuePadA8) {
                cueIndex = 8;
            }
            if (clearButtonA.isSelected()) {
                // Map.remove(Object) boxes the int key, so this removes key cueIndex and not an
                // index.
                cuePointsA.remove(cueIndex);
                fullWaveA.resample(cueIndex);
                v.setSelected(false);
                v.setPressed(false);
                cueDelViewsA.get(v).setVisibility(View.GONE);
                cueTimeViewsA.get(v).setVisibility(View.GONE);
                cueNumViewsA.get(v).setVisibility(View.VISIBLE);
            } else {
                v.setPressed(false);
                if (wasPlayingBeforeCueA) {
                    togglePlayA(true);
                } else {
                    togglePlayA(false);
                }
            }
        } else if (v == cuePadB1
                || v == cuePadB2
                || v == cuePadB3
                || v == cuePadB4
                || v == cuePadB5
                || v == cuePadB6
                || v == cuePadB7
                || v == cuePadB8) {
            if (!loadedB) {
                return;
            }
            int cueIndex = 0;
            if (v == cuePadB1) {
                cueIndex = 1;
            } else if (v == cuePadB2) {
                cueIndex = 2;
            } else if (v == cuePadB3) {
                cueIndex = 3;
            } else if (v == cuePadB4) {
                cueIndex = 4;
            } else if (v == cuePadB5) {
                cueIndex = 5;
            } else if (v == cuePadB6) {
                cueIndex = 6;
            } else if (v == cuePadB7) {
                cueIndex = 7;
            } else if (v == cuePadB8) {
                cueIndex = 8;
            }
            if (clearButtonB.isSelected()) {
                cuePointsB.remove(cueIndex);
                fullWaveB.resample(cueIndex);
                v.setSelected(false);
                v.setPressed(false);
                cueDelViewsB.get(v).setVisibility(View.GONE);
                cueTimeViewsB.get(v).setVisibility(View.GONE);
                cueNumViewsB.get(v).setVisibility(View.VISIBLE);
            } else {
                v.setPressed(false);
                if (wasPlayingBeforeCueB) {
                    togglePlayB(true);
                } else {
                    togglePlayB(false);
                }
            }
        }
    }

    /**
     * Deselects the first selected view and stops; loopTouchListener keeps at most one beat cell
     * selected, so that is the only one.
     */
    private void clearFirstSelected(List<View> list) {
        for (View view : list) {
            if (view.isSelected()) {
                view.setSelected(false);
                break;
            }
        }
    }

    // Maps a touch inside the loop pad to the beat button under it and its loop length.
    private Object[] findLoopBeatTarget(View v, MotionEvent event) {
        // Touches on or outside the edges give null. The left half maps top to bottom to 1/16,
        // 1/8, 1/4 and 1/2 beat as negative values, and the right half to 8, 4, 2 and 1 beats.
        // With width 200 and height 400, a touch at (50, 150) is left of 100 and between 100 and
        // 200, so it gives loopBpm1_8 and -8. A y exactly on a quarter line, such as 100, falls to
        // the last branch, and x = 100 counts as the right half.
        float eventX = event.getX();
        float eventY = event.getY();
        int w = v.getWidth();
        int h = v.getHeight();
        if (eventX <= 0 || eventX >= w
                || eventY <= 0 || eventY >= h) {
            return null;
        }
        Object[] result = new Object[2];
        if (eventX > 0 && eventX < w / 2) {
            if (eventY > 0 && eventY < h / 4) {
                result[0] = v.findViewById(R.id.loopBpm1_16);
                result[1] = -16;
            } else if (eventY > h / 4 && eventY < h * 2 / 4) {
                result[0] = v.findViewById(R.id.loopBpm1_8);
                result[1] = -8;
            } else if(eventY > h * 2 / 4 && eventY < h * 3 / 4) {
                result[0] = v.findViewById(R.id.loopBpm1_4);
                result[1] = -4;
            } else {
                result[0] = v.findViewById(R.id.loopBpm1_2);
                result[1] = -2;
            }
        } else {
            if (eventY > 0 && eventY < h / 4) {
                result[0] = v.findViewById(R.id.loopBpm8);
                result[1] = 8;
            } else if (eventY > h / 4 && eventY < h * 2 / 4) {
                result[0] = v.findViewById(R.id.loopBpm4);
                result[1] = 4;
            } else if(eventY > h * 2 / 4 && eventY < h * 3 / 4) {
                result[0] = v.findViewById(R.id.loopBpm2);
                result[1] = 2;
            } else {
                result[0] = v.findViewById(R.id.loopBpm1);
                result[1] = 1;
            }
        }
        return result;
    }

    /**
     * Maps progress centered on 500 to a tempo around 1, within plus or minus KET_TEMPO_RATE. With
     * the default 0.16, 750 gives 1 + 250 / 500 * 0.16 = 1.08 and 250 gives 0.92, while exactly
     * 500 stays at 1. The rolling waveform of the matching deck gets the same rate, and any id
     * other than playerIdA counts as deck B.
     */
    private void setTempoByProgress(long trackId, int progress, boolean withSync) {
        float tempoRate = getAppPreferences().getFloat("KET_TEMPO_RATE", 0.16f);
        double tempoValue = 1;
        if (progress != 500) {
            if (progress > 500) {
                tempoValue += (progress - 500) / 500.0 * tempoRate;
            } else if (progress < 500) {
                tempoValue -= (500 - progress) / 500.0 * tempoRate;
            }
        }
        engine.setTempo(trackId, tempoValue, withSync);
        if (trackId == playerIdA) {
            rollWaveA.setTempoRate(tempoValue);
        } else {
            rollWaveB.setTempoRate(tempoValue);
        }
    }

    /**
     * Inverse of setTempoByProgress: 1.08 with rate 0.16 gives 0.08 / 0.16 * 500 + 500 = 750; the
     * int cast truncates toward zero.
     */
    private int tempoToProgress(double tempoValue) {
        float tempoRate = getAppPreferences().getFloat("KET_TEMPO_RATE", 0.16f);
        int progress = 500;
        if (tempoValue != 1) {
            if (tempoValue > 1) {
                progress = (int) ((tempoValue - 1) / (tempoRate) * 500 + 500);
            } else if (tempoValue < 1) {
                progress = (int) (500 - (1 - tempoValue) / tempoRate * 500);
            }
        }
        return progress;
    }

    /**
     * Below 500 the gain is progress / 500, so 250 gives 0.5. Exactly 500 gives 1.0. Above 500 the
     * gain rises evenly from 1.0 to 10.0 at 1000, so 750 gives 5.5. The gain never
     * goes below 0.01, so progress 0 yields 0.01.
     */
    private void setEqBand(long trackId, int band, int progress) {
        float gain;
        if (progress > 500) {
            gain = 1.0f + (progress - 500) / 500.0f * 9.0f;
        } else if (progress < 500) {
            gain = progress / 500.0f;
        } else {
            gain = 1.0f;
        }
        float clamped = gain < 0.01 ? 0.01f : gain;
        engine.onEQBand(trackId, band, clamped);
    }

    /**
     * Tempo bars act only on user moves, so progress set in code (deck reset, engine tempo
     * callbacks, BPM edits) does not loop back into setTempo. Crossfader, volume and EQ bars act
     * on every change. Crossfader and volume send a tenth of the progress, so 1000 becomes 100 and
     * 505 becomes 50, and the EQ bars send low, mid and high as bands 1, 2 and 3.
     */
    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (seekBar.getId() == R.id.tempoASeekBar) {
                Logger.log("tempoASeekBar progress:" + progress);
                if (fromUser) {
                    setTempoByProgress(playerIdA, progress, true);
                }
            } else if(seekBar.getId() == R.id.tempoBSeekBar) {
                Logger.log("tempoBSeekBar progress:" + progress);
                if (fromUser) {
                    setTempoByProgress(playerIdB, progress, true);
                }
            } else if(seekBar.getId() == R.id.volABSeekBar) {
                engine.onCrossfader((int) (progress * 0.1));
            } else if(seekBar == eqHighSeekBarA) {
                setEqBand(playerIdA, 3, progress);
            } else if(seekBar == eqLowSeekBarA) {
                setEqBand(playerIdA, 1, progress);
            } else if(seekBar == eqMidSeekBarA) {
                setEqBand(playerIdA, 2, progress);
            } else if(seekBar == volSeekBarA) {
                engine.onVol(playerIdA, (int) (progress * 0.1));
            } else if(seekBar == eqHighSeekBarB) {
                setEqBand(playerIdB, 3, progress);
            } else if(seekBar == eqLowSeekBarB) {
                setEqBand(playerIdB, 1, progress);
            } else if(seekBar == eqMidSeekBarB) {
                setEqBand(playerIdB, 2, progress);
            } else if(seekBar == volSeekBarB) {
                engine.onVol(playerIdB, (int) (progress * 0.1));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            if(seekBar.getId() == R.id.tempoASeekBar) {
            } else if(seekBar.getId() == R.id.tempoBSeekBar) {
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if(seekBar.getId() == R.id.tempoASeekBar) {
            } else if(seekBar.getId() == R.id.tempoBSeekBar) {
            }
        }
    };

    /**
     * Down presses and up releases; returning true consumes the gesture, so the view's own click
     * handling does not run.
     */
    View.OnTouchListener cueTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    onCuePress(v);
                    break;
                case MotionEvent.ACTION_UP:
                    onCueRelease(v);
                    break;
                default:
                    break;
            }
            return true;
        }
    };

    /**
     * While the finger is down or moving, the beat cell under it starts a loop of that length, and
     * moving onto another cell switches the loop. Staying on the already selected cell sends
     * nothing more. Lifting exits the loop and deselects the cell. Touches on a deck without
     * analysis are consumed and ignored, and moves outside the pad keep the current loop.
     */
    View.OnTouchListener loopTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // trackId starts as deck A; a touch on deck B's pad switches it.
            long trackId = playerIdA;
            if (v == touchSlipLayoutB) {
                trackId = playerIdB;
                if (!analyzedB) {
                    return true;
                }
            } else if (!analyzedA){
                return true;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                engine.exitLoop(trackId, false);
                clearFirstSelected(v == touchSlipLayoutA ? loopBeatViewsA : loopBeatViewsB);
            } else {
                Object[] result = findLoopBeatTarget(v, event);
                if (result == null) {
                    return true;
                }
                View v2Select = (View) result[0];
                int beat = (int) result[1];
                if (!v2Select.isSelected()) {
                    // select it
                    List<View> beats = v == touchSlipLayoutA ? loopBeatViewsA : loopBeatViewsB;
                    clearFirstSelected(beats);
                    v2Select.setSelected(true);
                    engine.loop(trackId, beat, true, false);
                }
            }
            return true;
        }
    };

    /**
     * Sends x and y to the deck's effect on down and on move. shouldKeepVisible clears the deck's
     * touching flag. With the lock on it returns true and leaves the effect running; otherwise it
     * switches the effect off and returns false.
     */
    EffectTouchView.EffectValueListener fxValueListener = new EffectTouchView.EffectValueListener() {
        @Override
        public void onTouchDown(EffectTouchView v, int x, int y) {
            if (v == fxTouchViewA) {
                fxTouchingA = true;
                engine.onFxValue(playerIdA, x, y);
                Bundle bundle = new Bundle();
            } else if (v == fxTouchViewB) {
                fxTouchingB = true;
                engine.onFxValue(playerIdB, x, y);
                Bundle bundle = new Bundle();
            }
        }

        @Override
        public void onTouchMove(EffectTouchView v, int x, int y) {
            if (v == fxTouchViewA) {
                engine.onFxValue(playerIdA, x, y);
            } else if (v == fxTouchViewB) {
                engine.onFxValue(playerIdB, x, y);
            }
        }

        @Override
        public boolean shouldKeepVisible(EffectTouchView v) {
            if (v == fxTouchViewA) {
                fxTouchingA = false;
                if (fxLockA.isSelected()) {
                    return true;
                }
                engine.onFxOff(playerIdA);
                return false;
            } else {
                fxTouchingB = false;
                if (fxLockB.isSelected()) {
                    return true;
                }
                engine.onFxOff(playerIdB);
                return false;
            }
        }
    };

    /**
     * A play or pause request on an empty deck opens the picker instead.
     */
    private void togglePlayA(boolean newState) {
        if (!loadedA) {
            pickMusicA();
            return;
        }
        updatePlayA(newState, false);
    }

    /**
     * Both decks share one MSG_UPDATE_PLAY poll. Starting a deck queues it only when none is
     * pending, so two playing decks do not double the poll rate. Stopping a deck removes it only
     * when the other deck is not playing.
     */
    private void updatePlayA(boolean newState, boolean seek) {
        playingA = newState;
        Logger.log("updatePlayOrPauseA icon_play before seek getCurrentPosition" + engine.getCurrentPosition(playerIdA));
        Logger.log("playtime start playerA :" + System.currentTimeMillis());
        engine.onPlayPause(playerIdA, playingA, seek);
        Logger.log("updatePlayOrPauseA play after seek getCurrentPosition" + engine.getCurrentPosition(playerIdA));
        playButtonA.setImageResource(playingA ? R.drawable.icon_pause : R.drawable.icon_play);
        playButtonA.setSelected(playingA);
        if (playingA) {
            if (!handler.hasMessages(MSG_UPDATE_PLAY)) {
                handler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY, POLL_DELAY_MS);
            }
        } else {
            if (!playingB) {
                handler.removeMessages(MSG_UPDATE_PLAY);
            }
        }
    }

    private void togglePlayB(boolean newState) {
        if (!loadedB) {
            pickMusicB();
            return;
        }
        updatePlayB(newState, false);
    }

    private void updatePlayB(boolean newState, boolean seek) {
        playingB = newState;
        Logger.log("playtime start playerB :" + System.currentTimeMillis());
        engine.onPlayPause(playerIdB, playingB, seek);
        playButtonB.setImageResource(playingB ? R.drawable.icon_pause : R.drawable.icon_play);
        playButtonB.setSelected(playingB);
        // Same shared-poll rule as updatePlayA, seen from deck B.
        if (playingB) {
            if (!handler.hasMessages(MSG_UPDATE_PLAY)) {
                handler.sendEmptyMessageDelayed(MSG_UPDATE_PLAY, POLL_DELAY_MS);
            }
        } else {
            if (!playingA) {
                handler.removeMessages(MSG_UPDATE_PLAY);
            }
        }
    }

    /**
     * Hides deck A's platter side (sync button, play area, tempo bar) and shows the tool panel in
     * its place; INVISIBLE keeps their space in the layout. hideDeckA reverses it.
     */
    private void showDeckA() {
        syncButtonA.setVisibility(View.INVISIBLE);
        findViewById(R.id.rlPlayA).setVisibility(View.INVISIBLE);
        findViewById(R.id.tempoASeekBarWrapper).setVisibility(View.INVISIBLE);
        panelA.setVisibility(View.VISIBLE);
    }

    private void hideDeckA() {
        syncButtonA.setVisibility(View.VISIBLE);
        findViewById(R.id.rlPlayA).setVisibility(View.VISIBLE);
        findViewById(R.id.tempoASeekBarWrapper).setVisibility(View.VISIBLE);
        panelA.setVisibility(View.GONE);
    }

    private void showDeckB() {
        syncButtonB.setVisibility(View.INVISIBLE);
        findViewById(R.id.rlPlayB).setVisibility(View.INVISIBLE);
        findViewById(R.id.tempoBSeekBarWrapper).setVisibility(View.INVISIBLE);
        panelB.setVisibility(View.VISIBLE);
    }

    private void hideDeckB() {
        syncButtonB.setVisibility(View.VISIBLE);
        findViewById(R.id.rlPlayB).setVisibility(View.VISIBLE);
        findViewById(R.id.tempoBSeekBarWrapper).setVisibility(View.VISIBLE);
        panelB.setVisibility(View.GONE);
    }

    /**
     * EQ, FX and loop share panelA and only one is shown at a time. Opening one hides the other
     * two and selects only its tab, and tapping the open one's tab closes it and brings back the
     * platter side.
     */
    private void toggleEqA() {
        if (eqLayoutA.getVisibility() == View.GONE) {
            fxLayoutA.setVisibility(View.GONE);
            loopLayoutA.setVisibility(View.GONE);
            eqLayoutA.setVisibility(View.VISIBLE);
            eqTabA.setSelected(true);
            loopTabA.setSelected(false);
            fxTabA.setSelected(false);
            showDeckA();
        } else {
            eqLayoutA.setVisibility(View.GONE);
            eqTabA.setSelected(false);
            hideDeckA();
        }
    }

    private void toggleFxA() {
        if (fxLayoutA.getVisibility() == View.GONE) {
            eqLayoutA.setVisibility(View.GONE);
            loopLayoutA.setVisibility(View.GONE);
            fxLayoutA.setVisibility(View.VISIBLE);
            eqTabA.setSelected(false);
            loopTabA.setSelected(false);
            fxTabA.setSelected(true);
            showDeckA();
        } else {
            fxLayoutA.setVisibility(View.GONE);
            fxTabA.setSelected(false);
            hideDeckA();
        }
    }

    private void toggleLoopA() {
        if (loopLayoutA.getVisibility() == View.GONE) {
            fxLayoutA.setVisibility(View.GONE);
            eqLayoutA.setVisibility(View.GONE);
            loopLayoutA.setVisibility(View.VISIBLE);
            eqTabA.setSelected(false);
            loopTabA.setSelected(true);
            fxTabA.setSelected(false);
            showDeckA();
        } else {
            loopLayoutA.setVisibility(View.GONE);
            panelA.setVisibility(View.GONE);
            loopTabA.setSelected(false);
            hideDeckA();
        }
    }

    private void toggleEqB() {
        if (eqLayoutB.getVisibility() == View.GONE) {
            fxLayoutB.setVisibility(View.GONE);
            loopLayoutB.setVisibility(View.GONE);
            eqLayoutB.setVisibility(View.VISIBLE);
            eqTabB.setSelected(true);
            loopTabB.setSelected(false);
            fxTabB.setSelected(false);
            showDeckB();
        } else {
            eqLayoutB.setVisibility(View.GONE);
            eqTabB.setSelected(false);
            hideDeckB();
        }
    }

    private void toggleFxB() {
        if (fxLayoutB.getVisibility() == View.GONE) {
            eqLayoutB.setVisibility(View.GONE);
            loopLayoutB.setVisibility(View.GONE);
            fxLayoutB.setVisibility(View.VISIBLE);
            eqTabB.setSelected(false);
            loopTabB.setSelected(false);
            fxTabB.setSelected(true);
            showDeckB();
        } else {
            fxLayoutB.setVisibility(View.GONE);
            fxTabB.setSelected(false);
            hideDeckB();
        }
    }

    private void toggleLoopB() {
        if (loopLayoutB.getVisibility() == View.GONE) {
            fxLayoutB.setVisibility(View.GONE);
            eqLayoutB.setVisibility(View.GONE);
            loopLayoutB.setVisibility(View.VISIBLE);
            eqTabB.setSelected(false);
            loopTabB.setSelected(true);
            fxTabB.setSelected(false);
            showDeckB();
        } else {
            loopLayoutB.setVisibility(View.GONE);
            loopTabB.setSelected(false);
            hideDeckB();
        }
    }

    /**
     * Switches between the rolling and full waveform containers and shows the matching switch
     * button; switchWaveSmall is hidden with INVISIBLE, so it keeps its space.
     */
    public void switchWaveView(View view) {
        if (rollWaveContainer.getVisibility() == View.GONE) {
            rollWaveContainer.setVisibility(View.VISIBLE);
            fullWaveContainer.setVisibility(View.GONE);
            switchWaveSmall.setVisibility(View.VISIBLE);
            switchWaveBig.setVisibility(View.GONE);
        } else {
            fullWaveContainer.setVisibility(View.VISIBLE);
            rollWaveContainer.setVisibility(View.GONE);
            switchWaveBig.setVisibility(View.VISIBLE);
            switchWaveSmall.setVisibility(View.INVISIBLE);

        }
    }

    /**
     * The wait dialog is created once and reused, and showRecordSaveDialog and processRecording
     * use it too, so this must run before them. engine.stopRecord runs on this thread between show
     * and dismiss.
     */
    private void stopRecordingAndSave() {
        if (waitDialog == null) {
            waitDialog = new WaitDialog(this);
            waitDialog.setMessage(getString(R.string.saveing));
            waitDialog.setCanceledOnTouchOutside(false);
            waitDialog.setCancelable(false);
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
        }
        waitDialog.setMessage(getString(R.string.in_processing));
        waitDialog.setCancelVisible(false);
        waitDialog.show();
        engine.stopRecord();
        waitDialog.dismiss();
        showRecordSaveDialog();
    }

    /**
     * Does nothing without a temp recording name. On save the recording is written under the
     * chosen name in the audios directory; a null or missing result file shows a failure toast,
     * otherwise processRecording takes over. Cancelling discards the recording and may show an
     * interstitial in builds where MyApp.isNotGoogle() is true.
     */
    private void showRecordSaveDialog() {
        final String tmpPath = engine.getRecordFileName();
        if (TextUtils.isEmpty(tmpPath)) {
            return;
        }
        SaveRecordDialog dialog = new SaveRecordDialog(this, getResources(), tmpPath);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnSaveListener(new SaveRecordDialog.OnSaveListener() {
            @Override
            public void onSave(String newName, boolean hasNoise) {
                waitDialog.setMessage(getString(R.string.saveing));
                waitDialog.show();
                engine.saveRecord(new Engine.RecordSaveListener() {
                    @Override
                    public void onSaved(String recordFilePath) {
                        if (recordFilePath == null || !new File(recordFilePath).exists()) {
                            Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                            waitDialog.dismiss();
                        } else {
                            processRecording(recordFilePath);
                        }
                    }
                }, new File(StorageDirs.getAudiosDir(MainActivity.this), newName).getAbsolutePath());
            }

            @Override
            public void onCancel() {
                engine.cancelRecord();
                if (MyApp.isNotGoogle()) {
                    InterstitialAdManager.getInstance().showAdIfAllowed(MainActivity.this);
                }
            }
        });
        dialog.show();
    }

    /**
     * On the app executor, MediaPlayer reads the saved file's duration, and the file is entered
     * through MediaQuery.insertAudioRecord as WAV. Back on the main thread the wait dialog closes
     * and the delete offer appears. If reading fails with IOException the file is deleted and a
     * failure toast shown, and the player is released in either case.
     */
    private void processRecording(final String path) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mediaPlayer = new MediaPlayer();
                try {
                    mediaPlayer.setDataSource(path);
                    mediaPlayer.prepare();
                    final long duration = mediaPlayer.getDuration();
                    MediaQuery.insertAudioRecord(new File(path), duration, MediaQuery.AudioFormat.WAV);
                    MyApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            waitDialog.dismiss();
                            showDeleteDialog(path);
                        }
                    });
                } catch (IOException e) {
                    new File(path).delete();
                    MyApp.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            waitDialog.dismiss();
                            Toast.makeText(MainActivity.this, R.string.save_failed, Toast.LENGTH_SHORT).show();
                        }
                    });
                } finally {
                    mediaPlayer.release();
                }
            }
        });
    }

    /**
     * Offers to delete the file just saved. The interstitial is shown on dismiss only in builds
     * where MyApp.isNotGoogle() is true.
     */
    private void showDeleteDialog(String path) {
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(this, 1, path, new ConfirmDeleteDialog.OnDeleteListener() {
            @Override
            public void onDelete(String path) {
                // The toast appears only when the delete succeeds; a failed delete gives no
                // message.
                File file = new File(path);
                if (file.delete()) {
                    Toast.makeText(MainActivity.this, getResources().getString(R.string.delete_succeed, file.getName()), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (MyApp.isNotGoogle()) {
                    InterstitialAdManager.getInstance().showAdIfAllowed(MainActivity.this);
                }
            }
        });
        dialog.show();
    }

    /**
     * The recording drawable must be an AnimationDrawable, since it is cast and started here.
     */
    private void showRecordingIcon() {
        recordButton.setImageResource(R.drawable.recording_icon);
        AnimationDrawable animationDrawable = (AnimationDrawable) recordButton.getDrawable();
        animationDrawable.start();
    }

    private void showIdleRecordIcon() {
        recordButton.setImageResource(R.drawable.record);
    }

    /**
     * Hides each of the four lock overlays collected in initViews.
     */
    private void hideBroadcastViews() {
        for (View view : lockViews) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a title-only dialog with a button that opens the store rating page through
     * StoreHelper.rateApp and a decline button; dismissing it clears dialogShowing.
     */
    private void showRateDialog(int tipId) {
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.hideMessage();
        dialog.setTitle(tipId);
        dialog.setPositiveButton(R.string.goto_now, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StoreHelper.rateApp(MainActivity.this);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        dialog.setNegativeButton(R.string.no_thanks, null);
        dialog.show();
    }

    /**
     * The base class gets the first chance, and only if it declines are the storage and location
     * codes handled here. A granted storage permission resumes the record toggle that asked for
     * it, and a refusal of either shows an explanation dialog. Handled codes return true, and an
     * empty permissions array falls through to false.
     */
    @Override
    public boolean dispatchPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        if (super.dispatchPermissionResult(requestCode, permissions, grantResults)) {
            return true;
        }
        if (permissions.length > 0) {
            if (requestCode == REQUEST_STORAGE_PERMISSION) {
                if (permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toggleRecording();
                } else {
                    showPermissionDescDialog(R.string.desc_write_external_storage);
                }
                return true;
            } else if (requestCode == REQUEST_LOCATION_PERMISSION){
                if (!permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    showPermissionDescDialog(R.string.desc_access_fine_location);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the description, parsed as HTML from the string resource, with a confirm button that
     * closes the dialog.
     */
    private void showPermissionDescDialog(int desc) {
        PermissionDescDialog dialog = new PermissionDescDialog(this);
        dialog.setOnActionListener(new PermissionDescDialog.OnActionListener() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.setDescription(Html.fromHtml(getString(desc)));
        dialog.show();
    }

    /**
     * Returns true when fine location is already granted or the platform is below Android 6.
     * Otherwise it starts the request with REQUEST_LOCATION_PERMISSION and returns false.
     */
    private boolean checkLocationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_LOCATION_PERMISSION);
                return false;
            }
        }
        return true;
    }

    // Polls the playback positions, applies delayed jog seeks and handles load completion.
    private static class MessageHandler extends Handler {

        /**
         * A weak reference, so queued delayed messages do not keep a finished activity alive;
         * handleMessage drops messages once the activity is gone or reports itself destroyed.
         */
        private final WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainActivity activity = activityRef.get();
            if (activity == null || activity.destroyed) {
                return;
            }
            // Positions are read only for decks that are playing and not held by a jog gesture;
            // the other deck's views stay as they are.
            if (msg.what == MSG_UPDATE_PLAY) {
                double a_current = 0;
                double b_current = 0;
                if (activity.playingA && !activity.jogTouchingA) {
                    a_current = activity.engine.getCurrentPosition(activity.playerIdA);
                }
                if (activity.playingB && !activity.jogTouchingB) {
                    b_current = activity.engine.getCurrentPosition(activity.playerIdB);
                }
                if (activity.playingA && !activity.jogTouchingA) {
                    activity.platterA.setDegree((float) (a_current / 10.0));
                    activity.fullWaveA.setPlayPosition(a_current);
                    activity.rollWaveA.setPlayPosition(a_current);
                    // Remaining time drives the play-all handover. With durationMsA = 180000 and
                    // a_current = 169500 it is 10500, inside the 11000 ms window, so if more
                    // tracks remain, deck B is stopped and reset when playing and then loads the
                    // next playlist track.
                    long timeRemaining = (long) (activity.durationMsA - a_current);
                    activity.timeTextA.setText("-" + TimeUtils.formatDuration(timeRemaining) + "/" + TimeUtils.formatDuration(activity.durationMsA));
                    // near the end of deck A, queue the next playlist track on deck B
                    if (activity.playAllMode && activity.playlistIndex < activity.playlist.size() - 1 && timeRemaining <= 11000 && !activity.nextQueuedB) {
                        if (activity.playingB) {
                            activity.togglePlayB(false);
                            activity.resetDeckB();
                        }
                        // The 100 ms poll enters the 11000 ms window about 110 times. The flag
                        // lets only the first of those polls load a track. The EOF handler of deck
                        // B clears it again.
                        activity.nextQueuedB = true;
                        // readyB stays false until MSG_LOAD_DONE_B reports the new track fully
                        // loaded, which blocks deck A's EOF handover until then.
                        activity.readyB = false;
                        // The index advances before the load, so it names the track now on deck B.
                        activity.playlistIndex++;
                        activity.loadTrackB(activity.playlist.get(activity.playlistIndex).getPath());
                    }
                }
                if (activity.playingB && !activity.jogTouchingB) {
                    activity.platterB.setDegree((float) (b_current / 10.0));
                    activity.fullWaveB.setPlayPosition(b_current);
                    activity.rollWaveB.setPlayPosition(b_current);
                    long timeRemaining = (long) (activity.durationMsB - b_current);
                    activity.timeTextB.setText("-" + TimeUtils.formatDuration(timeRemaining) + "/" + TimeUtils.formatDuration(activity.durationMsB));
                    if (activity.playAllMode && activity.playlistIndex < activity.playlist.size() - 1 && timeRemaining <= 11000 && !activity.nextQueuedA) {
                        if (activity.playingA) {
                            activity.togglePlayA(false);
                            activity.resetDeckA();
                        }
                        activity.nextQueuedA = true;
                        activity.readyA = false;
                        activity.playlistIndex++;
                        activity.loadTrackA(activity.playlist.get(activity.playlistIndex).getPath());
                    }
                }

                // The poll posts itself again every 100 ms while either deck plays and ends once
                // both stop.
                if (activity.playingB || activity.playingA) {
                    sendEmptyMessageDelayed(MSG_UPDATE_PLAY, POLL_DELAY_MS);
                }
            } else if (msg.what == MSG_SEEK_A) {
                // Completes a jog release: msg.obj holds the boxed Double set in onTouchEnd. The
                // seek is repeated and the waveforms and time catch up. A playing deck restarts
                // through syncBpm when both decks' current BPMs are equal, or through a plain play
                // call otherwise. jogTouchingA is cleared last, so polling moves this deck again.
                double msec = (double) msg.obj;
                activity.engine.seek(activity.playerIdA, msec);
                activity.fullWaveA.setPlayPosition(msec);
                activity.rollWaveA.setPlayPosition(msec);
                activity.timeTextA.setText("-" + TimeUtils.formatDuration((long) (activity.durationMsA - msec)) + "/" + TimeUtils.formatDuration(activity.durationMsA));
                if (activity.playingA) {
                    if (activity.engine.getCurrentBpm(activity.playerIdB) == activity.engine.getCurrentBpm(activity.playerIdA)) {
                        activity.engine.syncBpm(activity.playerIdA, activity.engine.getCurrentBpm(activity.playerIdB));
                    }
                    else{
                        activity.engine.onPlayPause(activity.playerIdA, true);
                    }
                }
                activity.jogTouchingA = false;
            } else if (msg.what == MSG_SEEK_B) {
                double msec = (double) msg.obj;
                activity.engine.seek(activity.playerIdB, msec);
                activity.fullWaveB.setPlayPosition(msec);
                activity.rollWaveB.setPlayPosition(msec);
                activity.timeTextB.setText("-" +TimeUtils.formatDuration((long) (activity.durationMsB - msec)) + "/" + TimeUtils.formatDuration(activity.durationMsB));
                if (activity.playingB) {
                    if (activity.engine.getCurrentBpm(activity.playerIdB) == activity.engine.getCurrentBpm(activity.playerIdA)) {
                        activity.engine.syncBpm(activity.playerIdB, activity.engine.getCurrentBpm(activity.playerIdA));
                    }
                    else{
                        activity.engine.onPlayPause(activity.playerIdB, true);
                    }
                }
                activity.jogTouchingB = false;
            } else if (msg.what == MSG_LOAD_DONE_A) {
                // The load reached 100 percent: the bar hides and readyA lets the EOF handover
                // start this deck. In play-all mode only the first track (index 0) starts by
                // itself; later tracks wait for the other deck's EOF.
                activity.progressBarA.setVisibility(View.INVISIBLE);
                activity.readyA = true;
                if (activity.playAllMode && activity.playlistIndex == 0) {
                    activity.togglePlayA(true);
                }
            } else if (msg.what == MSG_LOAD_DONE_B) {
                activity.progressBarB.setVisibility(View.INVISIBLE);
                activity.readyB = true;
                // Deck B counterpart of the load-done step above.
                if (activity.playAllMode && activity.playlistIndex == 0) {
                    activity.togglePlayB(true);
                }
            }
        }
    }

    /**
     * Stores the BPM, the analyzer's beat frequency (passed in as timeScaleCompressor) and the
     * integer BPM for this path through MediaQuery.saveEffectSettings on the app executor, off the
     * UI thread.
     */
    private void saveAnalysis(final String path, final double bpm, final float timeScaleCompressor, final int bpmInt) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MediaQuery.saveEffectSettings(path, bpm, timeScaleCompressor, bpmInt);
            }
        });
    }

}
