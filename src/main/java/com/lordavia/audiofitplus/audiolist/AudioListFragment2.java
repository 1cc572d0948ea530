/*
 * Shows a searchable list of seven bundled sample tracks and, when one is picked, returns its path
 * to the host activity as the activity result. When the view is created, the fragment builds its
 * views and adapter, then loads the samples on a background executor. Each sample is opened from
 * the app assets with a MediaPlayer to read its duration, and the finished list is posted through
 * UiHandler to the main thread. There the list replaces audios, its first letters feed a SideBar
 * added at runtime, and the adapter shows it. A search swaps the adapter to filteredAudios and
 * hides the letter views until resetSearch restores the full list.
 */
package com.lordavia.audiofitplus.audiolist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.adapter.AudioAdapter;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.util.MediaQuery;
import com.lordavia.audiofitplus.widget.SideBar;
import com.lordavia.common.MyApp;
import com.lordavia.common.widget.AdProgressDialog;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class AudioListFragment2 extends BaseFragment {

    /**
     * Static, so every instance shares the activity passed to the most recent newInstance call;
     * held weakly, so a destroyed activity is not kept alive.
     */
    static WeakReference<AudiosAct> activity;
    /**
     * Created in onCreate on the main thread, so messages sent to it from the loader thread run on
     * the main thread.
     */
    private UiHandler handler;
    private RecyclerView recyclerView;
    /**
     * Public and created in setListeners; onPause, onHiddenChanged and UiHandler call it without a
     * null check, so each of them needs onCreateView to have run first.
     */
    public AudioAdapter adapter;
    /**
     * Stays null until the first non-empty list reaches updateLetters; search and resetSearch
     * change its visibility without checking for null.
     */
    private SideBar sideBar = null;
    private TextView firstLetterView, alphabetView;
    private RelativeLayout listLayout;
    private LinearLayout searchLayout;
    private EditText searchEdit;
    private ImageButton searchClear;
    private boolean isSelectMode = false;
    private AdProgressDialog dialog;
    private String selectPath;
    /**
     * Distinct first letters of the titles, in list order, rebuilt by each updateLetters call.
     */
    private ArrayList<String> letters = new ArrayList<>();
    /**
     * Starts empty and is replaced by the loaded list in UiHandler; the scroll listener and the
     * side bar map positions against this list, never against filteredAudios.
     */
    private List<Audio> audios = new ArrayList<>();
    private List<Audio> filteredAudios = new ArrayList<>();
    /**
     * True while a non-empty query is shown, which keeps the scroll listener from showing the
     * alphabet letter.
     */
    public boolean searching = false;
    public List<Audio> getAudios() {
        return audios;
    }

    /**
     * The select path goes into the arguments bundle, so it is still there when the system
     * recreates the fragment; the activity reference is only set here.
     */
    public static AudioListFragment2 newInstance(AudiosAct activity, String selectPath) {
        AudioListFragment2.activity = new WeakReference<>(activity);
        AudioListFragment2 fragment = new AudioListFragment2();
        Bundle bundle = new Bundle();
        bundle.putString("EXTRA_SELECT_AUDIO_PATH", selectPath);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new UiHandler(this);
        isSelectMode = getArguments().getBoolean("EXTRA_IS_SELECT");
        selectPath = getArguments().getString("EXTRA_SELECT_AUDIO_PATH");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The order matters: initViews finds the views that setListeners wires, and loadAudios
        // comes last because its result goes through the adapter that setListeners creates.
        View view = inflater.inflate(R.layout.fragment_audio_list, container, false);
        initViews(view);
        setListeners();
        loadAudios();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops any preview that the adapter is playing when the fragment leaves the foreground.
        adapter.stopPlayer();
    }

    private void initViews(View view) {
        listLayout = view.findViewById(R.id.relativeList);
        firstLetterView = view.findViewById(R.id.tv_first);
        firstLetterView.bringToFront();
        alphabetView = view.findViewById(R.id.tv_alphabet);
        searchLayout = view.findViewById(R.id.search);
        searchClear = view.findViewById(R.id.search_clear);
        searchEdit = view.findViewById(R.id.search_edit);
        recyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        View searchButton = view.findViewById(R.id.search_icon);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The query is uppercased here and at the keyboard search action, and search
                // relies on that when it compares against uppercased fields.
                search(searchEdit.getText().toString().toUpperCase());
            }
        });
    }

    private void setListeners() {
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this clear button, before
                // the full list is restored.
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
                if (searchEdit.getText().length() > 0) {
                    searchClear.setVisibility(View.VISIBLE);
                } else {
                    searchClear.setVisibility(View.GONE);
                }
            }
        });
        searchEdit.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_SEARCH:
                        // The keyboard search action runs the same search as the icon, then hides
                        // the soft keyboard using the window token of the focused view; returning
                        // true consumes the action.
                        search(searchEdit.getText().toString().toUpperCase());
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        adapter = new AudioAdapter((AudiosAct) getActivity(), true, new AudioAdapter.OnAudioClickListener() {
            @Override
            public void onAudioSelected(Audio audio) {
                // Picking an audio ends the screen with RESULT_OK and the chosen path under
                // EXTRA_RESULT_AUDIO_PATH.
                Intent intent = new Intent();
                intent.putExtra("EXTRA_RESULT_AUDIO_PATH", audio.getPath());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        }, selectPath);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager) {
                    int first = ((LinearLayoutManager) layoutManager).findFirstVisibleItemPosition();

                    // The letter shown is the first character of the top visible title. Because
                    // the pattern must match the whole one-character string, only a digit matches
                    // it: "9 Lives" shows "#", while "Club" shows "C".
                    if (audios.size() > 0 && first > -1 && !searching) {
                        alphabetView.setVisibility(View.VISIBLE);
                        String startStr = "" + (audios.get(first).getTitle()).charAt(0);
                        Pattern pattern = Pattern.compile("[0-9]*");
                        if (pattern.matcher(startStr).matches()) {
                            alphabetView.setText("#");
                        } else {
                            alphabetView.setText(startStr);
                        }
                    } else {
                        alphabetView.setVisibility(View.GONE);
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void search(String text) {
        // An empty query counts as clearing the search rather than matching everything.
        if (text.length() == 0) {
            resetSearch();
            return;
        }
        searching = true;
        alphabetView.setVisibility(View.GONE);
        sideBar.setVisibility(View.GONE);
        filteredAudios.clear();
        for (Audio audio : audios) {
            // The query arrives uppercased, so album, title and artist are uppercased before
            // comparing; lastIndexOf and indexOf above -1 both mean "contains".
            if (audio.getAlbum().toUpperCase().lastIndexOf(text) > -1 ||
                audio.getArtist().lastIndexOf(text) > -1 ||
                audio.getTitle().toUpperCase().indexOf(text) > -1 ||
                audio.getArtist().toUpperCase().indexOf(text) > -1) {
                filteredAudios.add(audio);
            }
        }
        // With matches, the adapter is told to place ads at 4 and shows the filtered list; with
        // none, it is given null.
        if (filteredAudios.size() > 0) {
            adapter.loadAdsAt(4);
            adapter.setItems(filteredAudios);
        } else {
            adapter.setItems((List<Audio>) null);
        }
    }

    private void initSideBar(final String[] possibleLetters) {
        // dynamically add the side bar
        sideBar = new SideBar(getContext(), possibleLetters);

        // Converts 40 dp to pixels for the bar width; at a display density of 2.0 that gives 80
        // px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        listLayout.addView(sideBar, layoutParams);

        // section letter changed
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                // Scrolls to the first title that starts with the touched letter. For "#", no
                // title start equals it, so the else branch scrolls to the top; with an empty list
                // nothing scrolls.
                for (int i = 0; i < audios.size(); i++) {
                    // scroll to the correspond letter
                    if (letter.equals("" + (audios.get(i).getTitle()).charAt(0))) {
                        recyclerView.scrollToPosition(i);
                        break;
                    } else if (letter.equals("#")) {
                        recyclerView.scrollToPosition(0);
                    }
                }

                // The overlay text changes only when some title starts with the letter; otherwise
                // it keeps the letter shown before.
                for (int i = 0; i < audios.size(); i++) {
                    // show the letter on the screen
                    if (letter.equals("" + (audios.get(i).getTitle()).charAt(0))) {
                        firstLetterView.setText(letter);
                    }
                }
                firstLetterView.setVisibility(View.VISIBLE);
                // hidden the letter after a delay
                firstLetterView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firstLetterView.setVisibility(View.GONE);
                    }
                }, 1000);
            }
        });

    }

    public void resetSearch() {
        // Does nothing before onCreateView has created the adapter; otherwise it restores the full
        // list with ads placed at 0.
        if (adapter != null) {
            searching = false;
            alphabetView.setVisibility(View.VISIBLE);
            sideBar.setVisibility(View.VISIBLE);
            adapter.loadAdsAt(0);
            adapter.setItems(audios);
        }
    }

    private void updateLetters(List<Audio> audios) {
        searchLayout.setVisibility(View.VISIBLE);
        letters.clear();
        // Adds the first title's initial and then each initial that differs from the one before
        // it. Only neighbours are compared, so the list must be sorted to avoid repeats. For the
        // samples, Club, Disco Heart, Hurry Up, Hyped, Now Launch, Skull Fire and Sugar give C, D,
        // H, N, S.
        for (int i = 0; i < audios.size(); i++) {
            // update the letters from the audios
            if (i > 0 && audios.size() > 1) {
                String curr = "" + audios.get(i).getTitle().charAt(0);
                String last = "" + audios.get(i - 1).getTitle().charAt(0);
                if (!curr.equals(last)) letters.add(curr);
            } else {
                letters.add("" + audios.get(i).getTitle().charAt(0));
            }
        }
        if (letters.size() > 0) {
            // if there is audios in the local list, show it
            alphabetView.setText(letters.get(0));
            alphabetView.setVisibility(View.VISIBLE);
            // The side bar is built once, on the first non-empty list; after that only its letters
            // are replaced.
            if (sideBar == null) {
                initSideBar(letters.toArray(new String[letters.size()]));
            } else {
                sideBar.setLetters(letters.toArray(new String[letters.size()]));
            }
            sideBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns the path of a copy of the named asset in the app cache directory, or null if the
     * file cannot be created or an IOException occurs.
     */
    private String copyAssetToCache(String fileName) {
        try {
            File cacheDir = this.getActivity().getCacheDir();
            if (!cacheDir.exists()) cacheDir.mkdirs();
            File outName = new File(cacheDir, fileName);

            if (!outName.exists()) {
                if (!outName.createNewFile()) return null;
            } else if (outName.length() > 10) {
                return outName.getAbsolutePath();
            }

            InputStream inputStream = getActivity().getAssets().open(fileName);
            FileOutputStream fileOutputStream = new FileOutputStream(outName);

            byte[] byteBuffer = new byte[1024];
            int byteSize = -1;

            // Copies in 1024-byte chunks until read returns -1 at end of stream.
            while ((byteSize = inputStream.read(byteBuffer)) != -1) {
                fileOutputStream.write(byteBuffer, 0, byteSize);
            }
            fileOutputStream.flush();
            inputStream.close();
            fileOutputStream.close();

            return outName.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 添加示例
     */
    private Audio createAudio(String title) {
        // The title also serves as the album, and the artist is fixed to "Other", so the search
        // matches samples by title or by that word.
        Audio newAudio = new Audio();
        newAudio.setTitle(title);
        newAudio.setAlbum(title);
        newAudio.setSource(MediaQuery.getInitialGroup(title));
        newAudio.setArtist("Other");
        newAudio.setPath("assents://" + title + ".mp3");
        newAudio.setUri(Uri.parse(newAudio.getPath()));
        MediaPlayer retriever = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final android.media.AudioAttributes attrs = new android.media.AudioAttributes.Builder().build();
            retriever.setAudioAttributes(attrs);
        }
        AssetFileDescriptor afd = null;
        try {
            if (newAudio.getPath().contains("assents://")) {
                afd = MyApp.getAppContext().getResources().getAssets().openFd(newAudio.getPath().replace("assents://", ""));
                FileDescriptor fd = afd.getFileDescriptor();
                if (!fd.valid()) {
                    throw new IllegalArgumentException();
                } else {
                    // A negative declared length means the descriptor covers the whole data, so it
                    // is passed on its own. Otherwise the start offset and length limit the player
                    // to this asset's bytes inside the shared descriptor.
                    if (afd.getDeclaredLength() < 0) {
                        retriever.setDataSource(fd);
                    } else {
                        retriever.setDataSource(fd, afd.getStartOffset(), afd.getDeclaredLength());
                    }
                }
            } else {
                try {
                    retriever.setDataSource(MyApp.getAppContext(), newAudio.getUri());
                } catch (Exception e) {
                    Log.d("ERRO FILE", "ImageAudioIconFetcher : createAudioThumbnail ( String path )  path = " + newAudio.getPath());
                    return newAudio;
                }
            }
            // The stream type is set before prepare, because prepare has to succeed before
            // getDuration can report the length in milliseconds.
            retriever.setAudioStreamType(AudioManager.STREAM_MUSIC);
            retriever.prepare();
            int duration = retriever.getDuration();
            newAudio.setDuration(duration);
        } catch (Exception e) {
            Log.e("ERRO", " newAudio1 添加示例时出错: " + e.getStackTrace());
            e.printStackTrace();
        } finally {
            try {
                if (afd != null) afd.close();
            } catch (IOException e) {
                Log.e("ERRO", " newAudio1 添加示例时出错: " + e.getStackTrace());
            }
            retriever.stop();
            retriever.release();
        }
        return newAudio;
    }


    /**
     * Holds the fragment weakly, so a queued message does not keep it alive, and drops messages
     * once it is gone or detached.
     */
    private static class UiHandler extends Handler {
        private static final int MSG_UPDATE = 1;

        private final WeakReference<AudioListFragment2> fragmentRef;

        public UiHandler(AudioListFragment2 fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioListFragment2 fragment = fragmentRef.get();
            if (fragment == null || fragment.isDetached()) {
                return;
            }
            switch (msg.what) {
                case MSG_UPDATE:
                    // The loaded list replaces audios before updateLetters runs and before the
                    // adapter shows it with ads placed at 0.
                    fragment.audios = (List<Audio>) msg.obj;
                    fragment.updateLetters(fragment.audios);

                    fragment.adapter.loadAdsAt(0);
                    fragment.adapter.setItems(fragment.audios);
                    break;
                default:
                    break;
            }
        }
    }

    private void loadAudios() {
        // createAudio prepares a player for each sample, so loading runs on the executor into its
        // own list, which the message hands to the main thread to update views.
        MyApp.getExecutor().execute(() -> {
            // The samples are added in alphabetical order, which updateLetters relies on to list
            // each initial once.
            List<Audio> audios = new ArrayList<>();
            audios.add(createAudio("Club"));
            audios.add(createAudio("Disco Heart"));
            audios.add(createAudio("Hurry Up"));
            audios.add(createAudio("Hyped"));
            audios.add(createAudio("Now Launch"));
            audios.add(createAudio("Skull Fire"));
            audios.add(createAudio("Sugar"));
            // If no handler exists, the loaded list is dropped and nothing is sent.
            if (handler == null) return;
            Message msg = handler.obtainMessage();
            msg.what = UiHandler.MSG_UPDATE;
            msg.obj = audios;
            msg.sendToTarget();
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        // Hiding the fragment stops playback; showing it again does not restart anything.
        if (hidden) {
            adapter.stopPlayer();
        }
    }
}
