/*
 * Lists saved audio lists in a RecyclerView and lets the user delete them from a bottom menu. Each
 * database call runs on MyApp's executor. The result comes back as a Message to AudioListHandler,
 * which changes audioList and calls updateView on the UI thread. The lists are loaded again on
 * every onStart, so changes made on other screens show up on return. If a started activity returns
 * RESULT_OK under request code 1, the data is forwarded to the host, which then finishes.
 */
package com.lordavia.audiofitplus.audiolist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.adapter.AudioListAdapter;
import com.lordavia.audiofitplus.db.MusicListDao;
import com.lordavia.audiofitplus.entiy.AudioList;
import com.lordavia.common.MyApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AudioListFragment extends BaseFragment {
    public static final int REQUEST_ADD_AUDIO = 1;
    /**
     * onActivityResult checks against this code. It has the same value as REQUEST_ADD_AUDIO, so a
     * result sent back under either name takes the same path.
     */
    public static final int REQUEST_PLAY_AUDIO = 1;

    public static final String EXTRA_PLAY_AUDIO_LIST = "EXTRA_PLAY_AUDIO_LIST";
    public static final String EXTRA_RESULT_AUDIO_LIST = "EXTRA_RESULT_AUDIO_LIST";
    public static final String EXTRA_RESULT_LIST_POSITION = "EXTRA_RESULT_LIST_POSITION";
    /**
     * A load replaces the whole list, while add and remove messages change it in place; updateView
     * then gives it to the adapter.
     */
    public List<AudioList> audioList = new ArrayList<>();

    private RecyclerView recyclerView;
    private AudioListAdapter adapter;
    private ProgressBar progressBar;
    private LinearLayout noDataView;

    private AudioListHandler handler;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.act_audios_list, container, false);
        // Created on the UI thread, so the Handler is bound to its looper and handleMessage runs
        // where view changes are allowed.
        handler = new AudioListHandler(AudioListFragment.this);
        bindViews(view);
        return view;
    }

    void bindViews(View rootView) {

        View toolbar = rootView.findViewById(R.id.toolBar);
        toolbar.setVisibility(View.GONE);
        progressBar = (ProgressBar) rootView.findViewById(R.id.loading_process_dialog_progressBar);
        // Stays visible until the first updateView, which hides it whether the load found data or
        // not.
        progressBar.setVisibility(View.VISIBLE);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        LinearLayoutManager manger = new LinearLayoutManager(getContext());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(manger);
        adapter = new AudioListAdapter(AudioListFragment.this);
        recyclerView.setAdapter(adapter);
        noDataView = (LinearLayout) rootView.findViewById(R.id.noData);
    }

    /**
     * The query runs off the UI thread, and the resulting list, which may be null, goes to the
     * handler as MSG_LOAD_LIST.
     */
    private void loadAudios() {
        MyApp.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                MusicListDao dao = new MusicListDao();
                ArrayList<AudioList> list = dao.getAllLists();
                if (handler == null) {
                    return;
                }
                Message message = handler.obtainMessage();
                message.what = AudioListHandler.MSG_LOAD_LIST;
                message.obj = list;
                message.sendToTarget();
            }
        });
    }

    /**
     * Needs bindViews to have run, since it uses progressBar, noDataView and recyclerView
     * directly.
     */
    public void updateView() {
        progressBar.setVisibility(View.GONE);
        if (audioList.size() > 0) {
            noDataView.setVisibility(View.GONE);
            adapter.setAudioLists(audioList);
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            noDataView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // A query runs on every start, so returning to this screen brings the list up to date.
        loadAudios();
    }

    public void showAudioMenu(final AudioList audioList) {
        final BottomMenuFragment bottomMenu = new BottomMenuFragment();
        bottomMenu.setListener(new BottomMenuFragment.BottomMenuListener() {
            @Override
            public void onDelete() {
                MyApp.getExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        MusicListDao dao = new MusicListDao();
                        boolean isSuccess = dao.deleteList(audioList);
                        if (handler == null) {
                            return;
                        }
                        Message message = handler.obtainMessage();
                        message.what = AudioListHandler.MSG_REMOVE_AUDIO;
                        // A null payload marks the delete as failed, and the handler then shows a
                        // toast instead of removing the row.
                        message.obj = isSuccess ? audioList : null;
                        message.sendToTarget();
                    }
                });
            }
        });
        // Uses the activity's framework fragment manager, not the support manager that this
        // fragment belongs to.
        bottomMenu.show(getActivity().getFragmentManager(), "BottomMenu");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PLAY_AUDIO && resultCode == Activity.RESULT_OK) {
            // Forwards the returned data to the host's caller with result code 5 and closes the
            // host.
            getActivity().setResult(5, data);
            getActivity().finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private static class AudioListHandler extends Handler {

        private static final int MSG_ADD_AUDIO = 1;
        private static final int MSG_LOAD_LIST = 2;
        private static final int MSG_REMOVE_AUDIO = 3;

        /**
         * A weak reference, so a pending message does not keep a destroyed fragment in memory;
         * such messages are dropped.
         */
        private final WeakReference<AudioListFragment> fragmentRef;

        public AudioListHandler(AudioListFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            AudioListFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            if (msg.what == MSG_ADD_AUDIO) {
                AudioList list = (AudioList) msg.obj;
                if (list != null) {
                    fragment.audioList.add(list);
                    fragment.updateView();
                } else {
                    Toast.makeText(fragment.getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == MSG_LOAD_LIST) {
                List<AudioList> lists = (List<AudioList>) msg.obj;
                // A null result (a failed query) keeps the current list; an empty one clears it.
                // updateView still runs so the progress bar goes away.
                if (lists != null) {
                    fragment.audioList = lists;
                }
                fragment.updateView();
            } else if (msg.what == MSG_REMOVE_AUDIO) {
                AudioList list = (AudioList) msg.obj;
                if (list != null) {
                    // List.remove matches by equals; if nothing matches, the list stays as it was
                    // but the view is still refreshed.
                    fragment.audioList.remove(list);
                    fragment.updateView();
                } else {
                    Toast.makeText(fragment.getActivity(), R.string.operation_failed, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }


}
