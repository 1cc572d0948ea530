/*
 * Loads audio entries from an external and an internal MediaQuery source on a background executor.
 * The loader keeps only a set of file extensions, drops duplicates, sorts by title and passes the
 * list to the main thread through a Handler that holds the fragment weakly. updateAudios then
 * feeds the list to an AudioAdapter and builds a first-character index for a SideBar, and
 * enableViews unlocks the search field and side bar, which stay disabled until then. A search
 * swaps the adapter to a filtered list and hides the index views, and clearing it restores the
 * full list. Picking an audio returns its path to the calling activity and finishes it.
 */
package com.lordavia.audiofitplus.audiolist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.adapter.AudioAdapter;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.util.MediaQuery;
import com.lordavia.audiofitplus.widget.MyLinearLayoutManager;
import com.lordavia.audiofitplus.widget.SideBar;
import com.lordavia.common.MyApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AudioListFragment3 extends BaseFragment {
    /**
     * Static, so every instance shares it; set from the EXTRA_PLAY_LIST intent extra in onCreate,
     * and it picks the ad position passed to the adapter (5 in play-list mode, otherwise 1).
     */
    static boolean playListMode;
    /**
     * 字母快速索引列表
     */
    private SideBar sideBar = null;
    /**
     * 字母快速索引条目显示列表
     */
    private ArrayList<String> letters = new ArrayList<String>();
    /**
     * 触摸索引时显示所选字母的TextView
     */
    private TextView firstLetterText;
    /**
     * 滚动时显示当前首字母的TextView
     */
    private TextView alphabetText;
    private ProgressBar loadingProgress;
    private LinearLayout noDataLayout;
    private EditText searchEdit;
    private ImageButton searchClear;
    private RecyclerView recyclerView;
    private LinearLayout searchLayout;
    /**
     * Full sorted list shown when not searching; the scroll listener and side bar treat adapter
     * positions as indexes into it, and updateAudios replaces it only with a non-empty list.
     */
    private List<Audio> audios = new ArrayList<>();
    /**
     * Reused across searches and cleared at the start of each one.
     */
    private List<Audio> filteredAudios = new ArrayList<>();
    private RelativeLayout listContainer;
    /**
     * Path from the launching intent, handed to the adapter when it is created in initListeners.
     */
    private String selectedAudioPath;
    /**
     * Created in onCreate, before onCreateView starts the background load that posts to it.
     */
    private MessageHandler handler;

    public List<Audio> getAudios() {
        return audios;
    }

    /**
     * Runs on the main thread from MessageHandler. An empty list, or a null adapter, shows the
     * no-data layout and keeps the previous audios. For example, three loaded audios become the
     * adapter's items with ads at position 1, and the letter index is then built from them.
     */
    private void updateAudios(List<Audio> data) {
        if (data.size() > 0 && adapter != null) {
            audios = data;
            noDataLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            adapter.loadAdsAt(playListMode ? 5 : 1);
            adapter.setItems(data);
            buildLetterIndex();
            return;
        }
        noDataLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both extras are read from the hosting activity's intent, so this fragment's behaviour
        // depends on how that activity was started.
        playListMode = getActivity().getIntent().getBooleanExtra("EXTRA_PLAY_LIST", false);
        handler = new MessageHandler(this);
        selectedAudioPath = getActivity().getIntent().getStringExtra("EXTRA_SELECT_AUDIO_PATH");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: views must be bound before initListeners, because the adapter is
        // attached to recyclerView there, and loading starts only after the adapter exists.
        View v = inflater.inflate(R.layout.fragment_audio_list, container, false);
        bindViews(v);
        initListeners();
        // Starts the load with no artist or keyword filter.
        loadAudios(null, null);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The adapter exists once onCreateView has run initListeners.
        adapter.stopPlayer();
    }

    private void bindViews(View v) {
        noDataLayout = (LinearLayout) v.findViewById(R.id.noData);
        loadingProgress = v.findViewById(R.id.loading_process_dialog_progressBar);
        // Stays visible until enableViews runs after the first load.
        loadingProgress.setVisibility(View.VISIBLE);
        listContainer = v.findViewById(R.id.relativeList);
        firstLetterText = (TextView) v.findViewById(R.id.tv_first);
        firstLetterText.bringToFront();
        alphabetText = (TextView) v.findViewById(R.id.tv_alphabet);
        searchLayout = v.findViewById(R.id.search);
        searchClear = v.findViewById(R.id.search_clear);
        searchEdit = v.findViewById(R.id.search_edit);
        // Disabled until loading finishes; enableViews turns it back on.
        searchEdit.setEnabled(false);
        recyclerView = v.findViewById(R.id.recycler_view);
        MyLinearLayoutManager linearLayoutManager = new MyLinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        v.findViewById(R.id.search_icon).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The key is upper-cased here because search compares it against upper-cased
                // album, title and artist text.
                search(searchEdit.getText().toString().toUpperCase());
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Playback stops only when the fragment becomes hidden, not when it is shown again.
        if (hidden) adapter.stopPlayer();
    }

    private void initListeners() {
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting empty text triggers afterTextChanged, which hides the clear button;
                // resetSearch then restores the full list if a search was active.
                searchEdit.setText("");
                resetSearch();
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button is shown only while the field holds text.
                if (searchEdit.getText().length() > 0) {
                    searchClear.setVisibility(View.VISIBLE);
                } else {
                    searchClear.setVisibility(View.GONE);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the IME search action is consumed; any other action returns false so the
                // default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search(searchEdit.getText().toString().toUpperCase());
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    return true;
                }
                return false;
            }
        });
        // The cast requires the host activity to be an AudiosAct. Selecting an audio returns its
        // path under EXTRA_RESULT_AUDIO_PATH with RESULT_OK and closes the activity.
        adapter = new AudioAdapter(((AudiosAct) getActivity()), true, new AudioAdapter.OnAudioClickListener() {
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
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                // With any other layout manager the alphabet label is left untouched.
                if (layoutManager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                    int firstPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    // findFirstVisibleItemPosition returns -1 when no item is visible, and the
                    // label is hidden in that case.
                    if (audios.size() > 0 && firstPosition > -1 && !searching) {
                        alphabetText.setVisibility(View.VISIBLE);
                        // firstPosition indexes the full audios list. That is why this runs only while
                        // not searching, when the adapter shows a different list.
                        String word = "" + audios.get(firstPosition).getTitle().charAt(0);
                        // 正则表达式，判断首字母是否是数字
                        Pattern pattern = Pattern.compile("[0-9]*");
                        // The word is one character, so this matches only a single digit: "7
                        // Rings" shows "#", and "Blue" shows "B".
                        Matcher isNum = pattern.matcher(word);
                        if (isNum.matches()) {
                            alphabetText.setText("#");
                        } else {
                            alphabetText.setText(word);
                        }
                    } else {
                        alphabetText.setVisibility(View.GONE);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    /**
     * Public and null until initListeners runs during onCreateView.
     */
    public AudioAdapter adapter;
    /**
     * True while a filtered list is shown; the scroll listener and resetSearch both read it.
     */
    public boolean searching = false;

    /**
     * Does nothing unless a search is active. With loaded audios it clears the adapter's checked
     * states, re-shows the index views and restores the full list with the mode's ad position.
     * With no audios it shows the no-data layout instead.
     */
    public void resetSearch() {
        if (searching && adapter != null) {
            searching = false;
            if (audios != null && audios.size() > 0) {
                adapter.checkedStates.clear();
                searchLayout.setVisibility(View.VISIBLE);
                alphabetText.setVisibility(View.VISIBLE);
                sideBar.setVisibility(View.VISIBLE);
                noDataLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                adapter.loadAdsAt(playListMode ? 5 : 1);
                adapter.setItems(audios);
            } else {
                searchLayout.setVisibility(View.GONE);
                alphabetText.setVisibility(View.GONE);
                noDataLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty key falls back to resetSearch. Otherwise any audio whose album, title or artist
     * contains the key is kept, so the key "LOVE" matches the title "Love Song".
     */
    private void search(String key) {
        // 关键字为空时，恢复完整列表
        if (key.length() == 0) {
            resetSearch();
            return;
        }
        searching = true;
        // 隐藏当前字母显示和侧边字母索引栏
        alphabetText.setVisibility(View.GONE);
        if (sideBar != null) {
            sideBar.setVisibility(View.GONE);
        }
        // 清除过滤后的数据
        filteredAudios.clear();
        // 匹配文件,保存过滤后的数据
        for (Audio audio : audios) {
            // Callers pass an upper-cased key, so album, title and artist are upper-cased too for a
            // case-insensitive match.
            if (audio.getAlbum().toUpperCase().lastIndexOf(key) > -1 || audio.getArtist().lastIndexOf(key) > -1 || audio.getTitle().toUpperCase().indexOf(key) > -1 || audio.getArtist().toUpperCase().indexOf(key) > -1) {
                filteredAudios.add(audio);
            }
        }
        if (filteredAudios.size() > 0) {
            // Filtered results use ad position 4, unlike the full list.
            adapter.loadAdsAt(4);
            adapter.setItems(filteredAudios);
        } else {
            // With no matches the adapter receives null; the cast selects the List overload of
            // setItems.
            adapter.setItems((List<Audio>) null);
        }
    }

    /**
     * Adds a 40dp-wide bar aligned to the right of the list container. It starts disabled, and
     * enableViews turns it on after loading.
     */
    private void initSideBar(String[] data) {
        sideBar = new SideBar(getContext(), data);
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics()), ViewGroup.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        listContainer.addView(sideBar, rlp);
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String key) {
                for (int i = 0; i < audios.size(); i++) {
                    // Because the list is sorted by title, the first title whose first character
                    // equals the key begins that group, and scrolling stops there. For "#", each
                    // non-matching title scrolls to the top.
                    if (key.equals("" + audios.get(i).getTitle().charAt(0))) {
                        recyclerView.smoothScrollToPosition(i);
                        break;
                    } else {
                        if (key.equals("#")) {
                            recyclerView.smoothScrollToPosition(0);
                        }
                    }
                }
                // The overlay text changes only if some title starts with the key; otherwise it
                // keeps the previous letter.
                for (int i = 0; i < audios.size(); i++) {
                    if (key.equals("" + audios.get(i).getTitle().charAt(0))) {
                        firstLetterText.setText(key);
                    }
                }
                firstLetterText.setVisibility(View.VISIBLE);
                // Each touch posts its own hide task, so an earlier task can hide the overlay
                // about a second after that earlier touch, even while later touches continue.
                firstLetterText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstLetterText.setVisibility(View.GONE);
                    }
                }, 1000);
            }
        });
        sideBar.setEnabled(false);
    }

    /**
     * Walks the sorted list and adds a title's first character whenever it differs from the
     * previous title's. For example, "Alpha", "Axe", "Beta" give ["A", "B"]. A character that
     * reappears after a different one is added again, and digits are kept as they are here rather
     * than mapped to "#".
     */
    private void buildLetterIndex() {
        searchLayout.setVisibility(View.VISIBLE);
        letters.clear();
        for (int i = 0; i < audios.size(); i++) {
            if (i > 0 && audios.size() > 1) {
                String firstLetter = "" + audios.get(i).getTitle().charAt(0);
                String lastLetter = "" + audios.get(i - 1).getTitle().charAt(0);
                if (!firstLetter.equals(lastLetter)) {
                    letters.add(firstLetter);
                }
            } else {
                letters.add("" + audios.get(i).getTitle().charAt(0));
            }
        }
        if (letters.size() > 0) {
            alphabetText.setText(letters.get(0));
            alphabetText.setVisibility(View.VISIBLE);
            // The side bar is created on the first non-empty load and only gets new letters after
            // that.
            if (sideBar == null) {
                initSideBar(letters.toArray(new String[letters.size()]));
            } else {
                sideBar.setLetters(letters.toArray(new String[letters.size()]));
            }
            sideBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the shared app executor. The local audios list shadows the field, so the field is
     * changed only on the main thread in updateAudios. The external results are added first and
     * the internal ones after, and a null result from either query is skipped.
     */
    private void loadAudios(final String artist, final String keyword) {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                List<Audio> audios = new ArrayList<>();
                List<Audio> primaryAudios = MediaQuery.queryAudios(MediaQuery.EXTERNAL, false, artist, keyword);
                if (primaryAudios != null) {
                    audios.addAll(primaryAudios);
                }
                List<Audio> secondaryAudios = MediaQuery.queryAudios(MediaQuery.INTERNAL, false, artist, keyword);
                if (secondaryAudios != null) {
                    audios.addAll(secondaryAudios);
                }
                // 去重并只保留支持的音频格式
                List<Audio> supportedAudios = new ArrayList<>();
                for (Audio audio : audios) {
                    // Keeps the audios whose path ends in one of the listed extensions
                    // (case-sensitive), skipping any entry that contains() already finds, so
                    // duplicates from the two queries appear once.
                    if (!supportedAudios.contains(audio) && (audio.getPath().endsWith(".mp3") || audio.getPath().endsWith(".wav") || audio.getPath().endsWith(".aac") || audio.getPath().endsWith(".aiff") || audio.getPath().endsWith(".m4a")))
                        supportedAudios.add(audio);
                }
                // The handler is set in onCreate. The sorted list travels in msg.obj, and
                // MessageHandler casts it back.
                if (handler == null) return;
                Message msg = handler.obtainMessage();
                msg.what = MessageHandler.MSG_LOADED;
                msg.obj = MediaQuery.sortByTitle(supportedAudios);
                msg.sendToTarget();
            }
        });
    }

    /**
     * Called right after updateAudios, so a side bar created during that update is enabled too.
     */
    private void enableViews() {
        if (sideBar != null) {
            sideBar.setEnabled(true);
        }
        if (searchEdit != null) {
            searchEdit.setEnabled(true);
        }
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Static and holding the fragment only weakly, so a queued message does not keep the fragment
     * reachable. It is created on the main thread in onCreate, so messages are handled there.
     */
    private static class MessageHandler extends Handler {
        private static final int MSG_LOADED = 1;
        private final WeakReference<AudioListFragment3> fragmentRef;

        public MessageHandler(AudioListFragment3 fragment) {
            fragmentRef = new WeakReference<AudioListFragment3>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioListFragment3 fragment = fragmentRef.get();
            // The result is dropped if the fragment has been collected or detached before the load
            // finishes.
            if (fragment != null && !fragment.isDetached()) {
                if (msg.what == MSG_LOADED) {
                    List<Audio> list = (List<Audio>) msg.obj;
                    fragment.updateAudios(list);
                    fragment.enableViews();
                }
            }
        }
    }
}
