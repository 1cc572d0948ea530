/*
 * Shows four audio list panes behind a vertical tab strip, swapping them by hiding and showing
 * inside one container, and fills the album and singer panes with audio grouped on a worker
 * thread. The static factory stores the activity in a static field and the path in the arguments.
 * onCreate builds all four child panes from that path, then onCreateView adds the first pane and
 * starts the scan. Scan and analysis tasks post to MessageHandler, which applies their results on
 * its own thread only while the fragment is not detached or destroyed. Analysis walks the current
 * tab's list, runs the engine on each item, saves new results in one batch and ends with a -1
 * progress message that closes the dialog.
 */
package com.lordavia.audiofitplus.audiolist;

import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.chipu.vehicletaplay.VerticalTabLayout;
import app.chipu.vehicletaplay.c.d;

import com.lordavia.audiofitplus.R;
import com.lordavia.audiofitplus.acts.AudiosAct;
import com.lordavia.audiofitplus.db.MusicInfoDao;
import com.lordavia.audiofitplus.engine.Engine;
import com.lordavia.audiofitplus.entiy.Analysis;
import com.lordavia.audiofitplus.entiy.Audio;
import com.lordavia.audiofitplus.util.MediaQuery;
import com.lordavia.common.MyApp;
import com.lordavia.common.widget.AdProgressDialog;
import com.lordavia.core.service.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioListFragment5 extends BaseFragment {
	/**
	 * Static, so every instance shares the value set by the last newInstance call; onCreate passes
	 * whatever it holds to the demo pane.
	 */
	static AudiosAct audiosActivity;

	private MessageHandler handler;
	/** 选择音频模式时的音频文件路径 */
	private String selectAudioPath;

	/** 音频列表tablayout */
	private VerticalTabLayout tabLayout;
	private RelativeLayout frameLayout;

	/** 当前页 */
	public int currentTab = 0;
	/**
	 * The pane switchFragment last put on screen, which the next switch hides.
	 */
	private Fragment currentFragment = null;

	public AudioListFragment2 demoFragment = null;
	public AudioListFragment3 localFragment = null;
	private AlbumFragment albumFragment = null;
	private AlbumSingerFragment singerFragment = null;

	private AdProgressDialog progressDialog;
	//------------音频分析---------
	/** 待分析音频列表 */
	List<Audio> audioList;
	/**
	 * albumItems holds one header Audio per genre, carrying the path and genre of the first item
	 * seen, and albumGroups maps that genre to every matching item; the singer pair does the same
	 * by artist.
	 */
	private List<Audio> albumItems = new ArrayList<Audio>();
	private List<Audio> singerItems = new ArrayList<Audio>();
	private Map<String, ArrayList<Audio>> albumGroups = new HashMap<String, ArrayList<Audio>>();
	private Map<String, ArrayList<Audio>> singerGroups = new HashMap<String, ArrayList<Audio>>();
	/**
	 * Set in onDestroy; the handler drops every message once it is true.
	 */
	private boolean destroyed = false;

	/**
	 * isSelect is stored under EXTRA_IS_SELECT, but only the path is read back in onCreate.
	 */
	public static AudioListFragment5 newInstance(AudiosAct activity, boolean isSelect, String path) {
		audiosActivity = activity;
		AudioListFragment5 fragment = new AudioListFragment5();
		Bundle args = new Bundle();
		args.putBoolean("EXTRA_IS_SELECT", isSelect);
		args.putString("EXTRA_SELECT_AUDIO_PATH", path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before onCreateView starts the scan, so the worker finds a handler to post to.
		handler = new MessageHandler(this);

		selectAudioPath = getArguments().getString("EXTRA_SELECT_AUDIO_PATH");
		demoFragment = AudioListFragment2.newInstance(audiosActivity, selectAudioPath);
		localFragment = new AudioListFragment3();
		albumFragment = AlbumFragment.newInstance(selectAudioPath);
		singerFragment = AlbumSingerFragment.newInstance(selectAudioPath);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_audil_list, container, false);
		initTabs(view);
		setupTabListener();

		// commitAllowingStateLoss adds the first pane without throwing if the state has already
		// been saved.
		switchFragment(demoFragment).commitAllowingStateLoss();

		//异步扫描并读取所有音频
		loadAudioList(null, null);

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// 显示时调用资源刷新
		if (!hidden) {
			if (currentTab == 0) {
				if(demoFragment.adapter != null) {
					demoFragment.adapter.refresh();
				}
			} else if (currentTab == 1) {
				if(localFragment.adapter != null) {
					localFragment.adapter.refresh();
				}
			} else if (currentTab == 2) {
				if(albumFragment.adapter != null) {
					albumFragment.adapter.refresh();
				}
			} else if (currentTab == 3) {
				if (singerFragment.adapter != null) {
					singerFragment.adapter.refresh();
				}
			}
		}
	}

	/** 初始化tablayout Tab */
	private void initTabs(View root) {
		frameLayout = (RelativeLayout) root.findViewById(R.id.framlayout);
		tabLayout = (VerticalTabLayout) root.findViewById(R.id.tablayout);

		// The order of these four calls fixes tab positions 0 to 3 used by the listener and
		// currentTab.
		tabLayout.a(buildTab(R.string.demo, R.drawable.icon_demo_select, R.drawable.icon_demo_music));
		tabLayout.a(buildTab(R.string.local_music, R.drawable.icon_local_music_select, R.drawable.icon_local_music));
		tabLayout.a(buildTab(R.string.album, R.drawable.icon_album_select, R.drawable.icon_album));
		tabLayout.a(buildTab(R.string.singer, R.drawable.icon_singer_select, R.drawable.icon_singer));
	}

	/** 设置tabLayoutListener */
	private void setupTabListener() {
		tabLayout.a(new VerticalTabLayout.b() {
			@Override
			public void a(d tab, int position) {
				currentTab = position;

				if (position == 0) {
					switchFragment(demoFragment).commit();
				} else if (position == 1) {
					switchFragment(localFragment).commit();
				} else if (position == 2) {
					switchFragment(albumFragment).commit();
				} else if (position == 3) {
					switchFragment(singerFragment).commit();
				}

				//更新ActionBar
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void b(d tab, int position) {
				// 判断点击的页面是否在搜索状态，如果是则退出搜索状态
				if (position == 0 && demoFragment.searching) {
					demoFragment.resetSearch();
				}else if (position == 1 && localFragment.searching) {
					localFragment.resetSearch();
				}
				else if (position == 2) {
					albumFragment.updateView();
				}else if (position == 3) {
					singerFragment.refreshView();
				}
			}
		});
	}

	/**
	 * A pane is added once, tagged with its class name, the first time it is chosen and is only
	 * hidden or shown afterwards, so it keeps its state. currentFragment changes before the caller
	 * commits, so the next switch hides this pane.
	 */
	private FragmentTransaction switchFragment(Fragment targetFragment) {
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (!targetFragment.isAdded()) {
			// 隐藏当前的fragment，添加下一个到Activity中
			if (currentFragment != null) {
				transaction.hide(currentFragment);
			}
			transaction.add(R.id.framlayout, targetFragment, targetFragment.getClass().getName());
		} else {
			transaction.hide(currentFragment)
					.show(targetFragment);
		}
		currentFragment = targetFragment;
		return transaction;
	}

	private void loadAudioList(final String artist, final String keyword) {
		// Each load fills lists of its own, handed to the album and singer lists when it is done, so a
		// second load (the view made again) neither adds to nor changes the lists shown.
		final List<Audio> albumItems = this.albumItems = new ArrayList<Audio>();
		final List<Audio> singerItems = this.singerItems = new ArrayList<Audio>();
		final Map<String, ArrayList<Audio>> albumGroups = this.albumGroups = new HashMap<String, ArrayList<Audio>>();
		final Map<String, ArrayList<Audio>> singerGroups = this.singerGroups = new HashMap<String, ArrayList<Audio>>();
		// 使用线程池加载
		MyApp.getExecutor().execute(new Runnable() {
			@Override
			public void run() {
				//查询到的所有音频
				List<Audio> items = new ArrayList<Audio>();
				// External results come before internal ones; a null result from either query is
				// skipped.
				List<Audio> externalItems = MediaQuery.queryAudios(MediaQuery.EXTERNAL, false, artist, keyword);
				if (externalItems != null) {
					items.addAll(externalItems);
				}
				List<Audio> internalItems = MediaQuery.queryAudios(MediaQuery.INTERNAL, false, artist, keyword);
				if (internalItems != null) {
					items.addAll(internalItems);
				}

				for (Audio item : items) {
					// Only paths ending in one of these five suffixes, matched exactly, are
					// grouped; all others are dropped.
					if(item.getPath().endsWith(".mp3") || item.getPath().endsWith(".wav")|| item.getPath().endsWith(".aac") || item.getPath().endsWith(".aiff") || item.getPath().endsWith(".m4a")) {
						// 按 genre 分组
						if (albumGroups.containsKey(item.getGenre())) {
							albumGroups.get(item.getGenre()).add(item);
						} else {
							// First item of a genre: one header is added to albumItems and a new
							// group starts with the item. Three songs in one genre give one header
							// and a group of three.
							Audio info = new Audio();
							info.setPath(item.getPath());
							info.setGenre(item.getGenre());
							albumItems.add(info);
							ArrayList<Audio> audios = new ArrayList<Audio>();
							audios.add(item);
							albumGroups.put(item.getGenre(), audios);
						}
						// 按 artist 分组
						if (singerGroups.containsKey(item.getArtist())) {
							singerGroups.get(item.getArtist()).add(item);
						} else {
							Audio info = new Audio();
							info.setPath(item.getPath());
							info.setArtist(item.getArtist());
							singerItems.add(info);
							ArrayList<Audio> audios = new ArrayList<Audio>();
							audios.add(item);
							singerGroups.put(item.getArtist(), audios);
						}
					}

				}
				// These lists are filled on the worker thread and are handed to the album and
				// singer lists only on the handler's thread.
				if (handler == null) {
					return;
				}
				// The message carries no data; the handler reads the lists from the fragment's
				// fields.
				Message message = handler.obtainMessage();
				message.what = MessageHandler.MSG_LOAD_DONE;
				message.sendToTarget();
			}
		});
	}

	/**
	 * Only tabs 0 and 1 set audioList, so on other tabs the previous list is analyzed. The dialog
	 * cannot be cancelled and stays open until the final -1 message.
	 */
	public void analyzeAudios() {
		//START 分析均从界面列表获得.
		if(currentTab ==0) {
			audioList = demoFragment.getAudios();
		}else if(currentTab == 1 ) {
			audioList = localFragment.getAudios();
		}
		//END 分析均从界面列表获得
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
				List<Analysis> analyses = new ArrayList<>();
				int loopCount = 0;
				// Each item sends one progress message with arg1 the 1-based count and arg2 the
				// total. Ten items send 1/10 through 10/10, then -1.
				for (int i = 0; i < audioList.size(); i++) {
					float analyzerInfo[] = null;
					AssetFileDescriptor fileDescriptor = null;
					Audio item = audioList.get(i);
					Message message = new Message();
					message.what = MessageHandler.MSG_ANALYZE_PROGRESS;
					message.arg2 = audioList.size();
					message.arg1 = ++loopCount;
					//分析
					if (item.getAnalysis() == null) {
						// 资源包内的音频
						if (item.getPath().contains("assents://")) {
							int startOffset;
							int length;
							try {
								fileDescriptor = MyApp.getAppContext().getResources().getAssets().openFd(item.getPath().replace("assents://", ""));
                                startOffset = (int) fileDescriptor.getStartOffset();
                                length = (int) fileDescriptor.getLength();
								fileDescriptor.getParcelFileDescriptor().close();
								fileDescriptor.getParcelFileDescriptor().close();
								if (getActivity() != null) {
									analyzerInfo = Engine.analyzerMusic(getActivity().getPackageResourcePath(), startOffset, length);
								}
                            } catch (IOException e) {
                                Logger.d("Open error: " + item.getPath(), e);
                            }
                            finally {
								try {
									if(fileDescriptor != null){
										fileDescriptor.close();
									}
								} catch (IOException e) {
									Logger.d("", "Close error.");
								}
							}
						} else {
							analyzerInfo = Engine.analyzerMusic(item.getPath());
						}
						// Indices 0, 1 and 2 of the engine result become bpm, beat offset and beat
						// count. The item id is stored through setEndMs and the path is the key.
						if (analyzerInfo != null) {
							Analysis analysis = new Analysis();
							analysis.setEndMs(item.getId());
							analysis.setKey(item.getPath());
							analysis.setBpm(analyzerInfo[0]);
							analysis.setBeatOffset(analyzerInfo[1]);
							analysis.setBeatCount((int) analyzerInfo[2]);
							item.setAnalysis(analysis);
							analyses.add(analysis);
							Logger.log("Path:" + analysis.getKey() + ";  keyIndex:" + analysis.getBeatCount() + ";  bpm:" + analysis.getBpm());
							message.obj = item;
						}

						handler.sendMessage(message);
					} else {
						handler.sendMessage(message);
					}
				}
				// 将分析结果存储数据库
				if(analyses.size()>0) {
					MusicInfoDao dao = new MusicInfoDao(MyApp.getAppContext());
					dao.insertAll(analyses);
				}
				final Message message = new Message();
				message.what = MessageHandler.MSG_ANALYZE_PROGRESS;
				message.arg2 = audioList.size();
				// arg1 of -1 is the end signal on which the handler dismisses the dialog.
				message.arg1 = -1;
				Logger.log("msg.arg1:" + message.arg1);
				handler.sendMessage(message);
			}
		});
	}

	/**
	 * Holds the fragment through a weak reference so queued messages do not keep it in memory. It
	 * is built in onCreate, so it runs on that thread's looper.
	 */
	private static class MessageHandler extends Handler {
		private static final int MSG_LOAD_DONE = 1;
		private static final int MSG_ANALYZE_PROGRESS = 2;
		private final WeakReference<AudioListFragment5> fragmentRef;

		public MessageHandler(AudioListFragment5 fragment) {
			this.fragmentRef = new WeakReference<AudioListFragment5>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			AudioListFragment5 fragment = fragmentRef.get();
			if (fragment == null || fragment.isDetached() || fragment.destroyed) {
				return;
			}

			// Hands the lists the fragment's fields point to to the album and singer panes.
			if (msg.what  == MSG_LOAD_DONE) {
				fragment.albumFragment.setAudios(fragment.albumItems);
				fragment.albumFragment.setAlbumMap(fragment.albumGroups);

				fragment.singerFragment.setAudios(fragment.singerItems);
				fragment.singerFragment.setAlbumMap(fragment.singerGroups);
			}else if(msg.what == MSG_ANALYZE_PROGRESS) {
				Logger.log("handleMessage msg.arg1:" + msg.arg1);
                if (msg.arg1 == -1) {
                    fragment.progressDialog.dismiss();
                }else{
                    // A message with an obj also refreshes that row in the demo or local pane;
                    // other tabs only show progress.
                    fragment.progressDialog.setProgressWithMax(msg.arg1, msg.arg2);
                    //刷新界面列表
                    Audio audio = (Audio) msg.obj;
                    if (audio != null) {
                        if (fragment.currentTab == 0) {
                            fragment.demoFragment.adapter.updateItem(audio);
                        } else if (fragment.currentTab == 1) {
                            fragment.localFragment.adapter.updateItem(audio);
                        }
                    }
                }
			}
		}
	}
}
