/*
 * Loads device audio files on a background executor, keeps those with five file extensions, sorts
 * them by title and passes the list to the main thread through MessageHandler. The list is then
 * shown with a scrolling first-letter label, a letter side bar and keyword search. In select mode
 * a tap returns the audio's path as the activity result. analyzeAudios runs the engine, on the
 * same executor, over each audio that lacks an analysis, reports progress through the handler and
 * stores the new results in one batch. The flag `searching` decides whether the adapter holds the
 * full list or the search results.
 */
package com.lordavia.audiofitplus.audiolist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.chipu.vehicletaplay.VerticalTabLayout;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.adapter.AudioAdapter;
import com.lordavia.audiofitplus.db.MusicInfoDao;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.util.MediaQuery;
import com.lordavia.audiofitplus.widget.SideBar;
import com.lordavia.common.MyApp;
import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.core.service.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioListFragment4 extends BaseFragment {
    public static final String TAG = "FragmentSystemAudio";
    private RecyclerView recyclerView;
    private AudioAdapter adapter;
    private RelativeLayout framLayout;
    private VerticalTabLayout tabLayout;
    private SideBar sideBar = null;
    /**
     * First characters of titles, one entry per run of neighbouring titles that share a first
     * character. These are the side bar's letters.
     */
    private ArrayList<String> letters = new ArrayList<>();
    /**
     * Set in onCreate from a string resource and passed to the media query as its artist argument.
     */
    private String recordArtist = null;
    private String keyword = "";
    private TextView alphabetView;    //当前字符
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private ImageButton searchClearButton;

    private MessageHandler handler;
    private int currentTabIndex = 0;

    /**
     * Stays null until the first MSG_LOAD is handled. removeAudio, the scroll listener, the side
     * bar and analyzeAudios all read it, so they assume loading has finished.
     */
    private List<Audio> audios;
    private boolean isSelectMode = false;
    private String selectedAudioPath;

    private TextView firstLetterView;
    /**
     * Set in onDestroy and checked by MessageHandler, so results that arrive late are dropped
     * instead of touching views.
     */
    private boolean destroyed = false;
    /**
     * True while the adapter shows searchResults. showAudiosForTab clears it when the full list
     * returns.
     */
    private boolean searching = false;
    private List<Audio> searchResults = new ArrayList<>();
    private LinearLayout noDataLayout;
    private AdProgressDialog progressDialog;
    static WeakReference<AudiosAct> audiosAct;

    public static AudioListFragment4 newInstance(AudiosAct act, boolean isSelectMode, String selectedAudioPath) {
        // Static field: every instance sees the activity from the most recent call. It is held
        // weakly, so a destroyed activity is not kept alive.
        audiosAct = new WeakReference<>(act);
        AudioListFragment4 fragment = new AudioListFragment4();
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_SELECT", isSelectMode);
        args.putString("EXTRA_SELECT_AUDIO_PATH", selectedAudioPath);
        fragment.setArguments(args);
        return fragment;
    }


   @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before onCreateView starts loadAudios, so the worker always has a handler to
        // post to. It is built on the main thread, so handleMessage runs there.
        handler = new MessageHandler(AudioListFragment4.this);
        isSelectMode = getArguments().getBoolean("EXTRA_IS_SELECT");
        selectedAudioPath = getArguments().getString("EXTRA_SELECT_AUDIO_PATH");
        recordArtist = getResources().getString(R.string.app_name_common);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_my_audio_list, container, false);

        initViews(rootView);
        // Runs after initViews, because the MSG_LOAD result goes to showAudiosForTab, which needs
        // every view, the adapter included.
        loadAudios(recordArtist, null);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter is built in initViews, so this needs the view to have been created.
        adapter.stopPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
    }

    public void removeAudio(Audio audio) {
        // Removal uses Audio equality. Rebuilding for the current tab recomputes letters and the
        // side bar and ends any search.
        audios.remove(audio);
        showAudiosForTab(currentTabIndex);
    }

    /**
     * 初始化视图
     *
     * @param rootView
     */
    private void initViews(View rootView) {
        noDataLayout =rootView.findViewById(R.id.noData);
        firstLetterView = rootView.findViewById(R.id.tv_first);
        firstLetterView.bringToFront();
        alphabetView = rootView.findViewById(R.id.tv_alphabet);

        searchLayout = rootView.findViewById(R.id.search);
        searchClearButton = rootView.findViewById(R.id.search_clear);
        searchEdit = rootView.findViewById(R.id.search_edit);
        View searchButton = rootView.findViewById(R.id.search_icon);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upper-cased here because filterAudios compares against upper-cased album and
                // title text.
                String keyword = searchEdit.getText().toString().toUpperCase();
                filterAudios(keyword);
            }
        });

        framLayout = rootView.findViewById(R.id.framlayout);
        tabLayout = rootView.findViewById(R.id.tablayout);
        tabLayout.a(buildTab(R.string.my_record, R.drawable.icon_my_record_select, R.drawable.icon_my_record));
        tabLayout.a(new VerticalTabLayout.b() {
            @Override
            public void a(app.chipu.vehicletaplay.c.d tab, int position) {
                // Only this callback stores the position in currentTabIndex. The other one redraws
                // the given position without storing it.
                currentTabIndex = position;
                showAudiosForTab(position);
            }

            @Override
            public void b(app.chipu.vehicletaplay.c.d tab, int position) {
                showAudiosForTab(position);
            }
        });

        recyclerView =  rootView.findViewById(R.id.recycler_view);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(lm);
        // With select mode on, a tap returns the audio's path under EXTRA_RESULT_AUDIO_PATH with
        // RESULT_OK and closes the host activity.
        adapter = new AudioAdapter((AudiosAct) getActivity(), isSelectMode, new AudioAdapter.OnAudioClickListener() {
            @Override
            public void onAudioSelected(Audio audio) {
                Intent intent = new Intent();
                intent.putExtra("EXTRA_RESULT_AUDIO_PATH", audio.getPath());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }, selectedAudioPath);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // While searching, adapter positions index searchResults rather than audios, so
                // the letter label is left alone.
                if (searching) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearManager = (LinearLayoutManager) layoutManager;
                    // findFirstVisibleItemPosition returns -1 when no row is visible, which hides
                    // the label.
                    int firstPosition = linearManager.findFirstVisibleItemPosition();
                    if (audios.size() > 0 && firstPosition > -1 && !searching) {
                        alphabetView.setVisibility(View.VISIBLE);
                        String letter = audios.get(firstPosition).getTitle().charAt(0) + "";
                        // The tested string is a single character, so the pattern matches only a
                        // digit. A title such as "7 Rings" shows "#", and "Hello" shows "H".
                        Pattern pattern = Pattern.compile("[0-9]*");
                        Matcher isNum = pattern.matcher(letter);
                        if (isNum.matches()) {
                            alphabetView.setText("#");
                        } else {
                            alphabetView.setText(letter);
                        }
                    } else {
                        alphabetView.setVisibility(View.GONE);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);

        initListeners();
    }

    /**
     * 初始化监听
     */
    private void initListeners() {
        searchClearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the text also hides the clear button through afterTextChanged. The full
                // list is restored at once instead of waiting for a new search.
                searchEdit.setText("");
                showAudiosForTab(currentTabIndex);
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (searchEdit.getText().length() > 0) {
                    searchClearButton.setVisibility(View.VISIBLE);
                } else {
                    searchClearButton.setVisibility(View.GONE);
                }
            }

        });

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true consumes the search action. Any other action returns false so
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Search from the keyboard sets searching, which stops scroll updates to the
                    // letter view. The filter sets it too, for the search icon.
                    searching = true;
                    String keyword = searchEdit.getText().toString().toUpperCase();
                    filterAudios(keyword);
                    //隐藏键盘
                    ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 按关键字过滤音频列表
     *
     * @param keyword 关键字
     */
    private void filterAudios(String keyword) {
        // An empty keyword counts as leaving search and redraws the full list for the current tab.
        if (keyword.length() == 0) {
            showAudiosForTab(currentTabIndex);
        } else {
            searching = true;
            alphabetView.setVisibility(View.GONE);
            sideBar.setVisibility(View.GONE);
            // The same searchResults list is reused and handed to the adapter on each search, so
            // it is cleared first.
            searchResults.clear();
            for (Audio audio : audios) {
                // Callers upper-case the keyword, so album, title and the last artist check
                // upper-case the stored text too. The first artist check compares it as stored.
                if (audio.getAlbum().toUpperCase().lastIndexOf(keyword) > -1 ||
                        audio.getArtist().lastIndexOf(keyword) > -1 ||
                        audio.getTitle().toUpperCase().indexOf(keyword) > -1 ||
                        audio.getArtist().toUpperCase().indexOf(keyword) > -1) {

                    searchResults.add(audio);
                }
            }
            // No match passes null, which leaves the adapter with nothing to show.
            if (searchResults.size() > 0) {
                adapter.loadAdsAt(4);
                adapter.setItems(searchResults);
            } else {
                adapter.setItems((List<Audio>) null);
            }

        }
    }

    /**
     * 显示指定tab下的音频列表
     *
     * @param position tab位置
     */
    private void showAudiosForTab(int position) {
        // Only position 0 has content. Any other position just resets searching and leaves the
        // views as they are.
        searching = false;
        if (position == 0) { // 我的音频
            letters.clear();
            for (int i = 0; i < audios.size(); i++) {
                // The first title always adds its letter. A later title adds one only when its
                // first character differs from the previous title's, so sorted titles "Apple",
                // "Art", "Bee" give A, B.
                if (i > 0 && audios.size() > 1) {
                    String letter = audios.get(i).getTitle().charAt(0) + "";
                    if (!letter.equals(audios.get(i - 1).getTitle().charAt(0) + "")) {
                        letters.add(letter);
                    }
                } else {
                    letters.add(audios.get(i).getTitle().charAt(0) + "");
                }
            }
            if (letters.size() > 0) {
                alphabetView.setText(letters.get(0));
                alphabetView.setVisibility(View.VISIBLE);
                // The side bar is made on the first non-empty letter list and reused after that
                // with its letters replaced.
                if (sideBar == null) {
                    initSideBar();
                } else {
                    sideBar.setLetters(letters.toArray(new String[letters.size()]));
                }
                sideBar.setVisibility(View.VISIBLE);
            }


            adapter.loadAdsAt(1);
            // An empty list hides search, the side bar and the letter label as well as the list,
            // leaving only the no-data layout.
            if (audios.size() > 0) {
                searchLayout.setVisibility(View.VISIBLE);
                if (sideBar != null) {
                    sideBar.setVisibility(View.VISIBLE);
                }
                alphabetView.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.setItems(audios);
            } else {
                if (sideBar != null) {
                    sideBar.setVisibility(View.GONE);
                }
                searchLayout.setVisibility(View.GONE);
                alphabetView.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    private void initSideBar() {
        // 40 dp is converted to pixels for this display, and the bar is pinned to the right edge
        // of framLayout.
        sideBar = new SideBar(getContext(), letters.toArray(new String[letters.size()]));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                40, getResources().getDisplayMetrics()), RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        framLayout.addView(sideBar, params);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String s) {
                // Scrolls to the first title whose first character equals the touched letter. For
                // "#", each non-matching row scrolls to position 0, so it ends at the top unless
                // some title starts with "#".
                for (int i = 0; i < audios.size(); i++) {
                    if (s.equals(audios.get(i).getTitle().charAt(0) + "")) {
                        recyclerView.scrollToPosition(i);
                        break;
                    } else if (s.equals("#")) {
                        recyclerView.scrollToPosition(0);
                    }
                }
                // The bubble text changes only if some title starts with the letter. Otherwise it
                // keeps the previous text.
                for (int i = 0; i < audios.size(); i++) {
                    if (s.equals(audios.get(i).getTitle().charAt(0) + "")) {
                        firstLetterView.setText(s);
                    }
                }
                firstLetterView.setVisibility(View.VISIBLE);
                // The bubble hides one second after each touch. Earlier delayed hides still run,
                // so fast touches can hide it sooner.
                firstLetterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstLetterView.setVisibility(View.GONE);
                    }
                }, 1000);
            }
        });
    }


    /**
     * 加载音频列表
     *
     * @param artist
     * @param keyword
     */
    private void loadAudios(final String artist, final String keyword) {

        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<Audio> allAudios = new ArrayList<>();
                // External storage is queried first, then internal, and a null result from either
                // is skipped.
                List<Audio> sysAudios = MediaQuery.queryAudios(MediaQuery.EXTERNAL, false, artist, keyword);
                if (null != sysAudios) {
                    allAudios.addAll(sysAudios);
                }

                sysAudios = MediaQuery.queryAudios(MediaQuery.INTERNAL, false, artist, keyword);
                if (null != sysAudios) {
                    allAudios.addAll(sysAudios);
                }

                List<Audio> filterAudios = new ArrayList<>();
                for (Audio audio : allAudios) {
                    // contains uses Audio equality, so an audio returned by both queries is kept
                    // once. The extension test is case-sensitive, so a path ending in ".MP3" is
                    // dropped.
                    if (!filterAudios.contains(audio)) {
                        if (audio.getPath().endsWith(".mp3") || audio.getPath().endsWith(".wav") || audio.getPath().endsWith(".aac")
                                || audio.getPath().endsWith(".aiff") || audio.getPath().endsWith(".m4a")) {
                            filterAudios.add(audio);
                        }
                    }
                }

                if (handler == null) {
                    return;
                }

                Message msg = handler.obtainMessage();
                msg.what = MessageHandler.MSG_LOAD;
                // Sorting by title gives the order that the letter runs and side bar lookups rely
                // on.
                msg.obj = MediaQuery.sortByTitle(filterAudios);
                msg.sendToTarget();
            }
        });
    }

    /**
     * Static and holding the fragment weakly, so queued messages do not keep a finished fragment
     * alive.
     */
    private static class MessageHandler extends Handler {
        private static final int MSG_LOAD = 1;
        private static final int MSG_PROGRESS = 2;

        private final WeakReference<AudioListFragment4> fragmentRef;

        public MessageHandler(AudioListFragment4 fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioListFragment4 fragment = fragmentRef.get();
            // Results for a fragment that is gone, detached or destroyed are discarded.
            if (fragment == null || fragment.isDetached() || fragment.destroyed) {
                return;
            }

            if (msg.what == MSG_LOAD) { // 加载
                fragment.audios = (List<Audio>) msg.obj;
                fragment.showAudiosForTab(fragment.currentTabIndex);
            } else if (msg.what == MSG_PROGRESS) {// 进度
                Logger.log("handleMessage msg.arg1:" + msg.arg1);
                // arg1 of -1 marks the end of analysis. Otherwise arg1 is the 1-based index and
                // arg2 the total, so 3 and 10 mean the third of ten audios.
                if (msg.arg1 == -1) {
                    fragment.progressDialog.dismiss();
                } else {
                    int progress = msg.arg1;
                    int size = msg.arg2;
                    fragment.progressDialog.setProgressWithMax(progress, size);
                    Audio audio = (Audio) msg.obj;
                    // obj is set only when this audio has just been analysed, so only its row is
                    // refreshed.
                    if (audio != null) {

                        fragment.adapter.updateItem(audio);
                    }
                }
            }
        }
    }

    /**
     * Needs audios to be loaded first. The dialog is created once and reused, and it is not
     * cancellable, so it stays until the -1 message arrives.
     */
    public void analyzeAudios() {

        if (progressDialog == null) {
            progressDialog = new AdProgressDialog(getContext());
        }
        progressDialog.setProgress(0);
        progressDialog.setMessageRes(R.string.analyzering);
        progressDialog.show();
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<Analysis> list = new ArrayList<>();
                for (int i = 0; i < audios.size(); i++) {
                    Audio audio = audios.get(i);
                    // A progress message is sent for every audio, analysed or not, so the count
                    // reaches the total.
                    Message msg = new Message();
                    msg.what = MessageHandler.MSG_PROGRESS;
                    msg.arg2 = audios.size();
                    msg.arg1 = (i + 1);
                    if (audio.getAnalysis() == null) {
                        float[] values = null;
                        // A path with this prefix names an asset. Its offset and length inside the
                        // package file are read, and the engine analyses that byte range of the
                        // package file.
                        if (audio.getPath().contains("assents://")) {
                            AssetFileDescriptor fileDescriptor = null;
                            try {
                                fileDescriptor = MyApp.getAppContext().getResources().getAssets().openFd(audio.getPath().replace("assents://", ""));
                                int startOffset = (int) fileDescriptor.getStartOffset();
                                int length = (int) fileDescriptor.getLength();
                                fileDescriptor.getParcelFileDescriptor().close();
                                fileDescriptor.getParcelFileDescriptor().close();
                                // With no activity attached, values stays null and this asset is
                                // reported as progress only.
                                if (getActivity() != null) {
                                    String sampleAudioPath = getActivity().getPackageResourcePath();
                                    values = Engine.analyzerMusic(sampleAudioPath, startOffset, length);
                                }
                            } catch (IOException e) {
                                Logger.d("Open error: " + audio.getPath(), e);
                            } finally {
                                try {
                                    if (fileDescriptor != null) {
                                        fileDescriptor.close();
                                    }
                                } catch (IOException e) {
                                    Logger.d("", "Close error.");
                                }
                            }
                        } else {
                            values = Engine.analyzerMusic(audio.getPath());
                        }
                        // The engine's array is read as bpm, then beat offset, then beat count,
                        // which is cast to int.
                        if (values != null) {
                            Analysis analysis = new Analysis();
                            analysis.setEndMs(audio.getId());
                            analysis.setKey(audio.getPath());
                            analysis.setBpm(values[0]);
                            analysis.setBeatOffset(values[1]);
                            analysis.setBeatCount((int) values[2]);
                            audio.setAnalysis(analysis);
                            list.add(analysis);
                            Logger.log("Path:" + analysis.getKey() + ";  keyIndex:" + analysis.getBeatCount() + ";  bpm:" + analysis.getBpm());
                            msg.obj = audio;
                        }
                        handler.sendMessage(msg);
                    } else {
                        handler.sendMessage(msg);
                    }
                }
                // Only analyses made in this run are written to the database, in one batch.
                if (list.size() > 0) {
                    new MusicInfoDao(MyApp.getAppContext()).insertAll(list);
                }
                // The closing message with arg1 -1 tells the handler to dismiss the progress
                // dialog.
                Message msg = new Message();
                msg.what = MessageHandler.MSG_PROGRESS;
                msg.arg2 = audios.size();
                msg.arg1 = -1;
                Logger.log("msg.arg1:" + msg.arg1);
                handler.sendMessage(msg);
            }
        });
    }


    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Stops playback when the fragment is hidden; showing it again does not restart anything.
        if (hidden) {
            adapter.stopPlayer();
        }
    }
}
