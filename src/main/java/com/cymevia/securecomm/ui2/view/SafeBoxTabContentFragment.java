/*
 * Shows one filtered list of saved safe box messages as cards in a single-column RecyclerView and
 * lets the user act on each card. On resume or pull-to-refresh, a background thread reads the
 * newest 15 rows for this fragment's section from SecureCommDBManager and sorts them newest first.
 * It stores them in the per-account GlobalData slot for the section and hands them to the
 * main-thread Handler, which swaps them into the adapter and stops the refresh spinner. Reaching
 * the end of the list asks the database for 15 rows older than the last card and appends them
 * until a short page arrives. Card taps pass the item to the host activity through
 * OnSafeBoxFragmentInteractionListener, and the more button opens a bottom sheet for reminders,
 * jumping to the chat, forwarding and deleting; reminders are saved in the database and queued as
 * RemindWorker jobs with WorkManager.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.SafeBoxCardAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.RemindWorker;
import com.cymevia.securecomm.worker.SyncKeepWorker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class SafeBoxTabContentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Bundle key for the section number; newInstance writes it and onCreateView reads it back into
     * fragmentType.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String TAG = "SafeBox";
    /**
     * Message codes for mHandler: REFRESH carries a freshly loaded first page, PRELOAD is what
     * showCacheData posts with cached rows.
     */
    private static final int REFRESH_SAFE_BOX_ADAPTER = 1;
    private static final int PRELOAD_SAFE_BOX_ADAPTER = 2;

    /**
     * One cached fragment per section slot, filled by getNewInstance and getInstance; section 0
     * and any number outside 0 to 3 share instanceAll, 1 uses instancePhotos, 2 instanceText and 3
     * instanceFiles.
     */
    public static SafeBoxTabContentFragment instanceAll = null;
    public static SafeBoxTabContentFragment instancePhotos = null;
    public static SafeBoxTabContentFragment instanceFiles = null;
    public static SafeBoxTabContentFragment instanceText = null;

    /**
     * Page size for both the first load and each load-more query; a page shorter than this ends
     * paging.
     */
    private static final int loadMoreCount = 15;

    private static final int thumbSize = 46;
    private Dialog dialog = null;
    private boolean isFragmentActive = false;

    /**
     * Section number from the arguments: 0 selects the unfiltered queries and the GlobalData All
     * list, 1 the two-type query with codes 2 and 6 and the Photos list, 2 the type 0 query and
     * the Text list, 3 the type 8 query and the Files list. It stays 0 when no arguments were set.
     */
    private int fragmentType = 0;
    /**
     * True while older pages may remain; cleared when a load-more page returns fewer than
     * loadMoreCount rows and set again by every refresh message.
     */
    private boolean isNeedLoadMore = true;
    private boolean isNeedLoadCache = false;

    private Context mContext;
    private SecureCommDBManager dbManager;

    private OnSafeBoxFragmentInteractionListener mListener;

    /**
     * The background loader running mRunnable; loadData starts a new one only when none is alive,
     * so repeated resumes and refreshes do not stack loads.
     */
    private Thread mLoadSafeBoxThread;
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetDialog mReminderBottomSheetDialog;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mSafeBoxRecyclerView;
    private LinearLayout noDataLayout;
    private TextView noDataTitleTxt;
    private TextView noDataDesTxt;
    private SafeBoxCardAdapter mSafeBoxCardAdapter;
    /**
     * Rows the fragment currently holds: replaced by each refresh message and grown by load-more,
     * which also reads its last element as the paging cursor.
     */
    private List<SafeBoxMessageBean> safeBoxMessageBeanList;
    private View bottomSheet;

    /**
     * Main account from PreferenceUtil, read in onAttach; it keys the database manager, GlobalData
     * and the server delete call.
     */
    private String account;
    /**
     * Behavior of the sheet view inside the fragment's own layout; the action and reminder sheets
     * collapse it first when it is expanded.
     */
    private BottomSheetBehavior mBehavior;


    /**
     * Runs on mLoadSafeBoxThread, not on the main thread: it queries the first page, sorts it
     * newest first, caches it in the section's GlobalData list and posts it to mHandler so the
     * views are only touched on the handler's thread.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {

            ArrayList<SafeBoxMessageBean> safeBoxList = new ArrayList<>();
            handleSafeBoxList(safeBoxList);
            sortList(safeBoxList);

            Log.i(TAG, "safeBox load data, fragmentType: " + fragmentType);
            // Cases are matched by label, so the listing order of 3 before 2 does not matter; an
            // unknown section caches nothing but still posts its rows.
            switch (fragmentType) {
                case 0:
                    GlobalData.getInstance(account).setSafeBoxAllDataList(safeBoxList);
                    break;

                case 1:
                    GlobalData.getInstance(account).setSafeBoxPhotosDataList(safeBoxList);
                    break;

                case 3:
                    GlobalData.getInstance(account).setSafeBoxFilesDataList(safeBoxList);
                    break;

                case 2:
                    GlobalData.getInstance(account).setSafeBoxTextDataList(safeBoxList);
                    break;

            }
            Message msg;
            msg = new Message();
            msg.what = REFRESH_SAFE_BOX_ADAPTER;
            // The same list object that was just cached in GlobalData is posted, so the cache and
            // the fragment's backing list start out as one list.
            msg.obj = safeBoxList;
            mHandler.sendMessage(msg);
        }
    };
    /**
     * Built with the no-argument Handler constructor, so it binds to the looper of the thread
     * creating the fragment, normally the main thread. Every message, whatever its code, ends by
     * stopping the refresh spinner.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_SAFE_BOX_ADAPTER:
                    handleRefreshSafeBoxAdater(msg);
                    break;

                case PRELOAD_SAFE_BOX_ADAPTER:
                    List<SafeBoxMessageBean> items = (List<SafeBoxMessageBean>) msg.obj;
                    break;

                default:
                    break;
            }

            hideRefreshProgress();

        }
    };

    /**
     * Card callbacks from the adapter: each content tap acts only when getDownLoadStatus() is
     * exactly 100, and then does its JSON parsing and file checks on a new thread per tap.
     */
    SafeBoxCardAdapter.OnItemClickListener onItemClickListener = new SafeBoxCardAdapter.OnItemClickListener() {
        @Override
        public void onMoreClick(View view, SafeBoxMessageBean sfModel) {
            showBottomSheetDialog(sfModel);
        }

        @Override
        public void onSafeBoxTextClick(View view, SafeBoxMessageBean sfModel) {
            if (sfModel.getDownLoadStatus() == 100) {
                Thread thread = new Thread(() -> handleTextContent(sfModel));
                thread.start();
            }
        }

        @Override
        public void onSafeBoxImageClick(View view, String imgPath, SafeBoxMessageBean sfModel) {
            if (sfModel.getDownLoadStatus() == 100) {
                Thread thread = new Thread(() -> handleImageContent(sfModel));
                thread.start();
            }
        }

        @Override
        public void onSafeBoxVideoClick(View view, SafeBoxMessageBean sfModel) {
            if (sfModel.getDownLoadStatus() == 100) {
                Thread thread = new Thread(() -> handleVideoContent(sfModel));
                thread.start();
            }

        }

        @Override
        public void onSafeBoxFileClick(View view, SafeBoxMessageBean sfModel) {
            if (sfModel.getDownLoadStatus() == 100) {
                Thread thread = new Thread(() -> handleFileContent(sfModel));
                thread.start();
            }
        }

        @Override
        public void onSafeBoxVoiceClick(View view, SafeBoxMessageBean sfModel) {
            if (sfModel.getDownLoadStatus() == 100) {
                Thread thread = new Thread(() -> handleVoiceContent(sfModel));
                thread.start();
            }
        }
    };

    /**
     * Paging callback from the adapter; the work is posted half a second later on the looper of
     * the calling thread and then updates the adapter directly.
     */
    private SafeBoxCardAdapter.OnLoadMoreListener onLoadMoreListener = new SafeBoxCardAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (isNeedLoadMore) {
                new Handler().postDelayed(() -> {
                    try {
                        /*position to last item, and get the sendTime to be the start point*/
                        int position = safeBoxMessageBeanList.size();
                        // Zero stays the cursor when the last slot holds null; with an empty list,
                        // get(-1) throws and the catch below swallows it, so nothing is loaded.
                        long startPoint = 0;
                        if (safeBoxMessageBeanList.get(position - 1) != null) {
                            startPoint = safeBoxMessageBeanList.get(position - 1).getTime();
                        }

                        // Example: with 15 cards whose last time is T, this asks for up to 15 rows
                        // older than T; if 7 come back, isNeedLoadMore turns false and later
                        // end-of-list callbacks do nothing until the next refresh.
                        List<SafeBoxMessageBean> listItems = getOlderSafeBoxDataModelList(loadMoreCount, startPoint);
                        if (listItems.size() < loadMoreCount) {
                            isNeedLoadMore = false;
                        }
                        // Sorting only the new page keeps the whole list newest first as long as
                        // the query returns rows that come after the current last card in time
                        // order.
                        sortList(listItems);
                        safeBoxMessageBeanList.addAll(listItems);

                        // Here the adapter receives the fragment's own list, whereas the refresh
                        // path hands it a copy; setLoaded is called after each page, as in the
                        // refresh path.
                        mSafeBoxCardAdapter.setItems(safeBoxMessageBeanList);
                        mSafeBoxCardAdapter.setLoaded();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);
            }
        }
    };

    /**
     * Always builds a fresh fragment and overwrites the matching static slot, so a later
     * getInstance for that section returns it; numbers outside 0 to 3 land in instanceAll but keep
     * their own number in the arguments.
     */
    public static SafeBoxTabContentFragment getNewInstance(int sectionNumber, boolean isSafeBoxMode) {
        switch (sectionNumber) {
            case 0:
                instanceAll = newInstance(sectionNumber);
                return instanceAll;

            case 1:
                instancePhotos = newInstance(sectionNumber);
                return instancePhotos;

            case 3:
                instanceFiles = newInstance(sectionNumber);
                return instanceFiles;

            case 2:
                instanceText = newInstance(sectionNumber);
                return instanceText;
        }
        instanceAll = newInstance(sectionNumber);
        return instanceAll;
    }

    /**
     * Returns the cached fragment for the section and creates one only when the slot is empty;
     * numbers outside 0 to 3 share the instanceAll slot, so getInstance(7) after getInstance(0)
     * returns the section 0 fragment.
     */
    public static SafeBoxTabContentFragment getInstance(int sectionNumber) {
        switch (sectionNumber) {
            case 0:
                if (instanceAll == null) {
                    instanceAll = newInstance(sectionNumber);
                }
                return instanceAll;

            case 1:
                if (instancePhotos == null) {
                    instancePhotos = newInstance(sectionNumber);
                }
                return instancePhotos;

            case 3:
                if (instanceFiles == null) {
                    instanceFiles = newInstance(sectionNumber);
                }
                return instanceFiles;

            case 2:
                if (instanceText == null) {
                    instanceText = newInstance(sectionNumber);
                }
                return instanceText;
        }
        if (instanceAll == null) {
            instanceAll = newInstance(sectionNumber);
        }
        return instanceAll;
    }

    /**
     * The section travels in the arguments Bundle so it survives fragment recreation, which goes
     * through the public no-argument constructor below.
     */
    public static SafeBoxTabContentFragment newInstance(int sectionNumber) {
        SafeBoxTabContentFragment fragment = new SafeBoxTabContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public SafeBoxTabContentFragment() {
    }

    /**
     * Runs before onCreate, which is why account is read here: onCreate passes it to
     * SecureCommDBManager. A host that does not implement the listener fails at once with a
     * RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnSafeBoxFragmentInteractionListener) {
            mListener = (OnSafeBoxFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSafeBoxFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list starts empty so onViewCreated can give the adapter a non-null list before the
        // first load posts.
        mContext = this.getContext();
        dbManager = SecureCommDBManager.getInstance(account);
        safeBoxMessageBeanList = new ArrayList<>();
    }

    /**
     * Sets fragmentType before onResume triggers the first load, so mRunnable queries the right
     * section.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_safe_box_tab,
                container, false);
        isFragmentActive = true;
        if (getArguments() != null) {
            fragmentType = getArguments().getInt(ARG_SECTION_NUMBER);
        }

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorDarkGreenBlue,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);

        return rootView;
    }

    /**
     * Pull-to-refresh: when cloud keep is enabled, a sync worker is scheduled next to the local
     * reload; loadData does nothing if a load is still running, and that load's message hides the
     * spinner.
     */
    @Override
    public void onRefresh() {
        if (ConstantUtil.ENABLE_SAFEBOX_CLOUD) {
            SyncKeepWorker.scheduleSyncKeepWork(1);
        }
        loadData();


    }

    /**
     * The null check covers calls made before onCreateView has set up the layout.
     */
    private void showRefreshProgress() {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setRefreshing(true);
        }
    }

    private void hideRefreshProgress() {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isFragmentActive = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        isNeedLoadCache = false;
    }

    /**
     * The RecyclerView and adapter are wired here with the still-empty list from onCreate; the
     * load-more listener is attached only after the first non-empty refresh.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        bottomSheet = view.findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        mSafeBoxRecyclerView = view.findViewById(R.id.safeBoxRecyclerView);
        // A span count of 1 gives a single column of cards.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this.getContext(), 1);
        mSafeBoxRecyclerView.setLayoutManager(gridLayoutManager);


        noDataLayout = view.findViewById(R.id.noDataLayout);
        noDataTitleTxt = view.findViewById(R.id.noDataTitleTxt);
        noDataDesTxt = view.findViewById(R.id.noDataDesTxt);
        mSafeBoxCardAdapter = new SafeBoxCardAdapter(this.getContext(), safeBoxMessageBeanList, account);

        mSafeBoxRecyclerView.setAdapter(mSafeBoxCardAdapter);
        mSafeBoxCardAdapter.setOnItemClickListener(onItemClickListener);


        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Copies the section's cached GlobalData list and posts it as a PRELOAD message only when it
     * has rows; sections outside 0 to 3 post nothing.
     */
    private void showCacheData() {
        List<SafeBoxMessageBean> safeBoxList = new ArrayList<>();
        switch (fragmentType) {
            case 0:
                safeBoxList = new ArrayList<>(GlobalData.getInstance(account).getSafeBoxAllDataList());
                break;

            case 1:
                safeBoxList = new ArrayList<>(GlobalData.getInstance(account).getSafeBoxPhotosDataList());
                break;

            case 3:
                safeBoxList = new ArrayList<>(GlobalData.getInstance(account).getSafeBoxFilesDataList());
                break;

            case 2:
                safeBoxList = new ArrayList<>(GlobalData.getInstance(account).getSafeBoxTextDataList());
                break;

        }

        if (safeBoxList.size() > 0) {
            Message msg;
            msg = new Message();
            msg.what = PRELOAD_SAFE_BOX_ADAPTER;
            msg.obj = safeBoxList;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * Sorts in place by getTime descending, e.g. times 100, 300, 200 become 300, 200, 100; equal
     * times compare as 0 and Collections.sort is stable, so such rows keep their query order.
     */
    private void sortList(List<SafeBoxMessageBean> safeBoxMessageBeanList) {
        Collections.sort(safeBoxMessageBeanList, (safeBoxBean1, safeBoxBean2) -> {
            if (safeBoxBean1.getTime() > safeBoxBean2.getTime()) {
                return -1;
            } else if (safeBoxBean1.getTime() < safeBoxBean2.getTime()) {
                return 1;
            }

            return 0;
        });
    }


    /**
     * Each resume reloads the first page, which replaces any pages added by load-more.
     */
    @Override
    public void onResume() {
        super.onResume();
        loadData();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Always starts a fresh load, interrupting and dropping any loader still alive; unlike
     * loadData it does not show the refresh spinner.
     */
    public void refreshAllData() {
        if (mLoadSafeBoxThread != null && mLoadSafeBoxThread.isAlive()) {
            mLoadSafeBoxThread.interrupt();
            mLoadSafeBoxThread = null;

            mLoadSafeBoxThread = new Thread(mRunnable);
            mLoadSafeBoxThread.start();

        } else {
            mLoadSafeBoxThread = new Thread(mRunnable);
            mLoadSafeBoxThread.start();
        }
    }

    /**
     * Starts a load and shows the spinner only when no loader is alive; otherwise the call is
     * ignored.
     */
    private void loadData() {
        if (mLoadSafeBoxThread == null || !mLoadSafeBoxThread.isAlive()) {
            mLoadSafeBoxThread = new Thread(mRunnable);
            mLoadSafeBoxThread.start();

            showRefreshProgress();
        }
    }

    /**
     * Queries the next older page for the section, with time as the cursor; the result is copied
     * into a new ArrayList so the caller can sort and append it. An unknown section returns an
     * empty list.
     */
    private List<SafeBoxMessageBean> getOlderSafeBoxDataModelList(int maxCount, long time) {
        List<SafeBoxMessageBean> list = new ArrayList<>();
        switch (fragmentType) {
            case 0:
                list = dbManager.getOlderSafeBoxMessages(maxCount, time);
                break;

            case 3:
                list = dbManager.getOlderSafeBoxMessagesByTypes(loadMoreCount, time, 8);
                break;

            case 1:
                list = dbManager.getOlderSafeBoxMessagesByTwoTypes(loadMoreCount, time,
                        2, 6);
                break;

            case 2:
                list = dbManager.getOlderSafeBoxMessagesByTypes(loadMoreCount, time, 0);
                break;

        }

        return new ArrayList<SafeBoxMessageBean>(list);
    }

    /**
     * Fills safeBoxList with the newest page for the section; with no database manager or an
     * unknown section it stays empty, which the handler then shows as the no-data layout.
     */
    private void handleSafeBoxList(List<SafeBoxMessageBean> safeBoxList) {


        List<SafeBoxMessageBean> list = new ArrayList<>();

        if (null == dbManager) {
            return;
        }

        switch (fragmentType) {
            case 0:
                list = dbManager.getSafeBoxMessages(loadMoreCount);
                break;

            case 3:
                list = dbManager.getSafeBoxMessagesByType(loadMoreCount, 8);
                break;

            case 1:
                list = dbManager.getSafeBoxMessagesByTwoTypes(loadMoreCount, 2,
                        6);
                break;

            case 2:
                list = dbManager.getSafeBoxMessagesByType(loadMoreCount, 0);
                break;

        }
        safeBoxList.addAll(list);


    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs on the handler's thread. A refresh resets paging, makes the posted list the new backing
     * list and gives the adapter a copy; an empty result only toggles visibility to the no-data
     * layout and leaves the adapter's items as they were.
     */
    public void handleRefreshSafeBoxAdater(Message msg) {
        isNeedLoadMore = true;
        safeBoxMessageBeanList = (List<SafeBoxMessageBean>) msg.obj;
        if (safeBoxMessageBeanList.size() == 0) {
            showNoDataLayout();
        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            mSafeBoxRecyclerView.setVisibility(View.VISIBLE);
            mSafeBoxCardAdapter.setItems(new ArrayList<SafeBoxMessageBean>(safeBoxMessageBeanList));
            mSafeBoxCardAdapter.setLoaded();
            // Paging support and its listener are reattached on each non-empty refresh, so paging
            // starts only once a first page exists.
            mSafeBoxCardAdapter.setLoadMore(mSafeBoxRecyclerView);
            mSafeBoxCardAdapter.setOnLoadMoreListener(onLoadMoreListener);
        }
    }

    /**
     * Called on a worker thread. A text card is forwarded as a one-item list only when the current
     * activity is not MainActivity; when it is, the tap has no effect.
     */
    private void handleTextContent(SafeBoxMessageBean sfModel) {


        if (!isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity())) {
            List<SafeBoxMessageBean> messageBeanList = new ArrayList<>();
            messageBeanList.add(sfModel);
            if (null != mListener) {
                mListener.forwardSafeBoxMessage((ArrayList<SafeBoxMessageBean>) messageBeanList);
            }
        }
    }

    /**
     * Outside MainActivity the card is forwarded as a one-item list; inside it the host shows the
     * image detail.
     */
    private void handleImageContent(SafeBoxMessageBean sfModel) {


        if (!isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity())) {
            List<SafeBoxMessageBean> messageBeanList = new ArrayList<>();
            messageBeanList.add(sfModel);
            if (null != mListener) {
                mListener.forwardSafeBoxMessage((ArrayList<SafeBoxMessageBean>) messageBeanList);
            }
        } else {
            if (null != mListener) {
                mListener.onShowImageDetail(sfModel);
            }
        }
    }

    /**
     * Reads video_path from the message JSON; a missing or empty path ends the call, and malformed
     * JSON throws on this worker thread.
     */
    private void handleVideoContent(SafeBoxMessageBean sfModel) {


        Log.i(TAG, sfModel.getMsg());
        JsonObject jsonObject = new JsonParser().parse(sfModel.getMsg()).getAsJsonObject();
        JsonElement videoPathElement = jsonObject.get("video_path");
        if (videoPathElement != null && !videoPathElement.getAsString().isEmpty()) {
            File file = new File(videoPathElement.getAsString());
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                String packageName = SecureCommApplication.getContext().getPackageName();
                String authority = packageName + ".fileprovider";
                uri = FileProvider.getUriForFile(mContext,
                        authority,
                        file);
            } else {
                uri = Uri.fromFile(file);
            }

            // The URI is built before the activity check, but only the MainActivity branch passes
            // it on.
            if (!isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity())) {
                List<SafeBoxMessageBean> messageBeanList = new ArrayList<>();
                messageBeanList.add(sfModel);
                if (null != mListener) {
                    mListener.forwardSafeBoxMessage((ArrayList<SafeBoxMessageBean>) messageBeanList);
                }
            } else {
                if (null != mListener) {
                    mListener.onPlayVideoUri(uri, sfModel);
                }
            }
        }
    }

    /**
     * Opens a file card only when file_path is set, external storage is writable and the file
     * exists on disk; otherwise nothing happens. The MsgContentBean built from the same JSON
     * supplies the name passed to onOpenFile.
     */
    private void handleFileContent(SafeBoxMessageBean sfModel) {


        android.util.Log.d(TAG, sfModel.getMsg());

        JsonObject jsonObject = new JsonParser().parse(sfModel.getMsg()).getAsJsonObject();
        JsonElement filePathElement = jsonObject.get("file_path");
        MsgContentBean msgContentBean = new MsgContentBean(sfModel.getMsg(), 8,
                1);

        if (filePathElement != null && !filePathElement.getAsString().isEmpty()) {
            File file = new File(filePathElement.getAsString());

            if (VideoDownloader.isExternalStorageWritable()) {
                try {
                    if (file.exists()) {


                        if (!isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity())) {
                            List<SafeBoxMessageBean> messageBeanList = new ArrayList<>();
                            messageBeanList.add(sfModel);
                            if (null != mListener) {
                                mListener.forwardSafeBoxMessage((ArrayList<SafeBoxMessageBean>) messageBeanList);
                            }
                        } else {
                            if (null != mListener) {
                                mListener.onOpenFile(file,
                                        msgContentBean.getFile_name());
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Follows handleFileContent step by step, but reads voice_path and builds the bean with 3
     * instead of 8; the voice file also goes to onOpenFile.
     */
    private void handleVoiceContent(SafeBoxMessageBean sfModel) {


        android.util.Log.d(TAG, sfModel.getMsg());

        JsonObject jsonObject = new JsonParser().parse(sfModel.getMsg()).getAsJsonObject();
        JsonElement filePathElement = jsonObject.get("voice_path");
        MsgContentBean msgContentBean = new MsgContentBean(sfModel.getMsg(), 3,
                1);

        if (filePathElement != null && !filePathElement.getAsString().isEmpty()) {
            File file = new File(filePathElement.getAsString());

            if (VideoDownloader.isExternalStorageWritable()) {
                try {
                    if (file.exists()) {


                        if (!isCurrentMainActivity(SecureCommApplication.getInstance().getCurrentActivity())) {
                            List<SafeBoxMessageBean> messageBeanList = new ArrayList<>();
                            messageBeanList.add(sfModel);
                            if (null != mListener) {
                                mListener.forwardSafeBoxMessage((ArrayList<SafeBoxMessageBean>) messageBeanList);
                            }
                        } else {
                            if (null != mListener) {
                                mListener.onOpenFile(file,
                                        msgContentBean.getFile_name());
                            }
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }


    /**
     * Hides the list instead of clearing the adapter, so handleRefreshSafeBoxAdater only has to
     * toggle visibility to show it again.
     */
    private void showNoDataLayout() {
        noDataLayout.setVisibility(View.VISIBLE);
        mSafeBoxRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Builds a new action sheet for every tap; each action receives the same card, and each action
     * except cancel dismisses the sheet through the mBottomSheetDialog field.
     */
    private void showBottomSheetDialog(SafeBoxMessageBean sfModel) {

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {

            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.safebox_sheet_list, null);

        view.findViewById(R.id.lyt_reminder).setOnClickListener(v -> {
            reminderClicked(sfModel);

        });
        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(v -> {
            goToChatRoomClicked(sfModel);
        });
        view.findViewById(R.id.lyt_forward).setOnClickListener(v -> {
            forwardClicked(sfModel);
        });
        view.findViewById(R.id.lyt_delete).setOnClickListener(v -> {
            deleteClicked(sfModel);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(mContext);
        mBottomSheetDialog.setContentView(view);
        // On Lollipop and later the sheet window draws with a translucent status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mBottomSheetDialog.show();
        // The dismiss listener clears the field, so the null checks in the action handlers skip
        // dismissing once the sheet is gone.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }


    /**
     * Returns the msg field of the JSON message, or the raw string when that field is absent or
     * parsing fails; a parse failure is also recorded in Crashlytics. Example: a JSON object whose
     * msg is hi yields hi.
     */
    private CharSequence getCopyString(String messageJsonStr) {
        String messageStr;
        try {
            JsonObject msgJson = (JsonObject) new JsonParser().parse(messageJsonStr).getAsJsonObject();
            if (msgJson.has("msg")) {
                messageStr = msgJson.get("msg").getAsString();
            } else {
                messageStr = messageJsonStr;
            }
        } catch (Exception e) {
            messageStr = messageJsonStr;
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return messageStr;
    }

    /**
     * Looks the message up again by global id. A group message opens the reminder sheet with a
     * sender of chatroom# plus the group id; a private one opens it only when both its chat room
     * and contact exist, using the contact's account name. A message missing from the database
     * shows the disappeared alert.
     */
    private void reminderClicked(SafeBoxMessageBean sfModel) {
        Log.writeEventLogToFireBase(Log.k_safe_box_reminder, null, getContext());

        Object message;
        if (sfModel.isGroup()) {
            message = dbManager.getGroupMessageByGlobalId(sfModel.getGlobalId(), true);
        } else {
            message = dbManager.getMessageByGlobalId(sfModel.getGlobalId(), true);
        }

        if (message != null) {
            String sender = "";
            if(sfModel.isGroup()) {
                GroupInfo groupInfo = dbManager.getGroupInfoById(sfModel.getChatRoomId());
                sender = "chatroom#"+ groupInfo.getId();
                showReminderBottomSheet(message, sender, sfModel);
            } else {
                ChatRoom room = dbManager.getChatRoomByID(sfModel.getChatRoomId());
                if(room != null){
                    Contact contact = dbManager.getContactById(room.getContactId());
                    if (contact != null) {
                        sender = contact.getAccountName();
                        showReminderBottomSheet(message, sender, sfModel);
                    }
                }
            }
        } else {
            showAlertDialog();
        }

        // The action sheet is closed after the reminder sheet has been shown, in every outcome.
        if (mBottomSheetDialog != null) {
            mBottomSheetDialog.dismiss();
        }
    }


    /**
     * Closes the action sheet first, then hands the host a one-item list; this path has no
     * MainActivity check, unlike the card taps.
     */
    private void forwardClicked(SafeBoxMessageBean sfModel) {
        Log.writeEventLogToFireBase(Log.k_safe_box_forward, null, getContext());
        if (null != mBottomSheetDialog) {
            mBottomSheetDialog.dismiss();
        }

        List<SafeBoxMessageBean> messageBeanList = new ArrayList<>();
        messageBeanList.add(sfModel);
        if (null != mListener) {
            mListener.forwardSafeBoxMessage((ArrayList<SafeBoxMessageBean>) messageBeanList);
        }
    }

    /**
     * The account parameter is the sender label from reminderClicked and shadows the field. Labels
     * show each fixed delay through DataGenerator.getTimeName, e.g. 300000 ms is the 5-minute
     * option; each choice closes the sheet and calls setReminder with 5 to 720 minutes, while
     * customize opens the picker instead.
     */
    private void showReminderBottomSheet(Object message, String account, SafeBoxMessageBean sfModel) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);

        TextView inFiveMinText = view.findViewById(R.id.lyt_inFiveMinTxt);
        inFiveMinText.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(300000L)));

        TextView inFifteenMinText = view.findViewById(R.id.lyt_inFifteenMinTxt);
        inFifteenMinText.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(900000L)));

        TextView inAnHourText = view.findViewById(R.id.lyt_inAnHourTxt);
        inAnHourText.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(3600000L)));

        TextView inThreeHoursText = view.findViewById(R.id.lyt_inThreeHoursTxt);
        inThreeHoursText.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(10800000L)));

        TextView inSixHoursText = view.findViewById(R.id.lyt_inSixHoursTxt);
        inSixHoursText.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(21600000L)));

        TextView inTwelveHoursText = view.findViewById(R.id.lyt_inTwelveHoursTxt);
        inTwelveHoursText.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(43200000L)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(5, message, account, sfModel.isGroup(), -1L);
        });

        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(15, message, account, sfModel.isGroup(), -1L);
        });

        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(60, message, account, sfModel.isGroup(), -1L);
        });

        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(180, message, account, sfModel.isGroup(), -1L);
        });

        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(360, message, account, sfModel.isGroup(), -1L);
        });

        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(720, message, account, sfModel.isGroup(), -1L);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            customizeClicked(message, account, sfModel.isGroup());
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
        });

        mReminderBottomSheetDialog = new BottomSheetDialog(mContext);
        mReminderBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mReminderBottomSheetDialog.getWindow() != null) {
            mReminderBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mReminderBottomSheetDialog.show();
        mReminderBottomSheetDialog.setOnDismissListener(dialog -> mReminderBottomSheetDialog = null);
    }

    private void showAlertDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(R.string.search_message_disappeared)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    protected void customizeClicked(Object message, String account, boolean isGroup) {
        showReminderScheduleTimeSelector(message, account, isGroup);
    }

    /**
     * Builds a day, hour and minute picker preset to ten minutes from now, e.g. at 13:55 the
     * pickers show 14 and 05 on day index 0. Index 0 means today; any other index is parsed from
     * its displayed text as year-month-day, with the month reduced by one because Calendar months
     * start at 0. The chosen time reaches setReminder with code 1000 only when checkTaskTimeValid
     * accepts it.
     */
    private void showReminderScheduleTimeSelector(Object message, String account, boolean isGroup) {
        View alertView = this.getLayoutInflater().inflate(R.layout.schedule_time_picker, null);
        Calendar calendar = Calendar.getInstance();
        NumberPicker daysPick = alertView.findViewById(R.id.numberPicker1);
        NumberPicker hoursPick = alertView.findViewById(R.id.numberPicker2);
        NumberPicker minutesPick = alertView.findViewById(R.id.numberPicker3);

        daysPick.setMinValue(0);
        // Indexes 0 to 29 give thirty entries; NumberPicker rejects a displayed-values array
        // shorter than that range.
        daysPick.setMaxValue(29);
        daysPick.setDisplayedValues(Tools.getDateDisplayStr());

        calendar.add(Calendar.MINUTE, 10);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        hoursPick.setMinValue(0);
        hoursPick.setMaxValue(23);
        hoursPick.setDisplayedValues(Tools.getNumberDisplayStr(24));
        hoursPick.setValue(hour);

        minutesPick.setMinValue(0);
        minutesPick.setMaxValue(59);
        minutesPick.setDisplayedValues(Tools.getNumberDisplayStr(60));
        minutesPick.setValue(minutes);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.title_schedule_msg));
        builder.setView(alertView);
        builder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
            Calendar calendar1 = Calendar.getInstance();
            int hourInM = hoursPick.getValue();
            int minInM = minutesPick.getValue();
            String displayValue;
            if (daysPick.getValue() > 0) {
                displayValue = daysPick.getDisplayedValues()[daysPick.getValue()];
                calendar1.set(Integer.parseInt(displayValue.split("-")[0]),
                        Integer.parseInt(displayValue.split("-")[1]) - 1,
                        Integer.parseInt(displayValue.split("-")[2]), hourInM, minInM);
            } else {
                // Today keeps the current date and replaces only hour and minute; seconds and
                // milliseconds stay as they are now.
                calendar1.set(calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH), calendar1.get(Calendar.DAY_OF_MONTH),
                        hourInM, minInM);
            }
            long scheduleTime = calendar1.getTimeInMillis();
            boolean isTimeValid = checkTaskTimeValid(scheduleTime);
            if (isTimeValid)
                setReminder(1000, message, account, isGroup, scheduleTime);
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        AlertDialog alert = builder.create();
        alert.show();
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                Tools.getAttrColor(mContext, R.attr.color_text_highlight));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                Tools.getAttrColor(mContext, R.attr.color_text_highlight));

    }

    /**
     * Requires the time to be at least 480000 ms, 8 minutes, after SyncTimeUtil.getTime(); a pick
     * 5 minutes ahead shows the invalid-time alert and returns false, while the picker default of
     * about ten minutes ahead passes.
     */
    private boolean checkTaskTimeValid(long scheduleTime) {
        long validTime = SyncTimeUtil.getTime() + 480000;
        if (scheduleTime < validTime) {
            showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid),
                    R.string.btn_ok);
            return false;
        }
        return true;
    }

    /**
     * The minutes code picks the delay: 5 to 720 schedule that many minutes from now and replace
     * scheduleTime with SyncTimeUtil time plus the same span, e.g. 60 adds 3600000 ms; 1000 keeps
     * the caller's absolute time; any other value queues at once with a saved time of 0. message
     * must be a GroupChatMessage when isGroup is true and a ChatMessage otherwise, or the casts
     * throw.
     */
    protected void setReminder(int minutes, Object message, String accountName, boolean isGroup, long scheduleTime) {
        long messageId = isGroup ? ((GroupChatMessage) message).getId() : ((ChatMessage) message).getId();
        String messageStr = isGroup ? ((GroupChatMessage) message).getMsg() : ((ChatMessage) message).getMsg();
        int messageType = isGroup ? ((GroupChatMessage) message).getMsgType() : ((ChatMessage) message).getMsgType();
        TimeUnit timeUnit = TimeUnit.HOURS;
        long delay = 0;
        switch (minutes) {
            case 5:
                timeUnit = TimeUnit.MINUTES;
                delay = 5;
                scheduleTime = SyncTimeUtil.getTime() + 300000;
                break;
            case 15:
                timeUnit = TimeUnit.MINUTES;
                delay = 15;
                scheduleTime = SyncTimeUtil.getTime() + 900000;
                break;
            case 60:
                timeUnit = TimeUnit.MINUTES;
                delay = 60;
                scheduleTime = SyncTimeUtil.getTime() + 3600000;
                break;
            case 180:
                timeUnit = TimeUnit.MINUTES;
                delay = 180;
                scheduleTime = SyncTimeUtil.getTime() + 10800000;
                break;
            case 360:
                timeUnit = TimeUnit.MINUTES;
                delay = 360;
                scheduleTime = SyncTimeUtil.getTime() + 21600000;
                break;
            case 720:
                timeUnit = TimeUnit.MINUTES;
                delay = 720;
                scheduleTime = SyncTimeUtil.getTime() + 43200000;
                break;
            case 1000:
                timeUnit = TimeUnit.MILLISECONDS;
                // scheduleTime is an absolute time; the work delay is relative to now
                delay = Math.max(0L, scheduleTime - System.currentTimeMillis());
                break;
            default:
                scheduleTime = 0;
                break;
        }


        // The message is marked with note type 1 and a reminder row is saved before the work is
        // queued; the row id goes to the worker as id next to msgId.
        long reminderId;
        if (isGroup) {
            dbManager.updateGroupMessageNoteType(messageId, 1);
            reminderId = saveRemindMessage((GroupChatMessage) message, scheduleTime);
        } else {
            dbManager.updateMessageNoteType(messageId, 1);
            reminderId = saveRemindMessage((ChatMessage) message, scheduleTime);
        }
        // The worker input holds the main account, the app name as title, the notification text
        // for the current notify mode, the sender label and both ids.
        String selfAccount = PreferenceUtil.getInstance().getMainAccount();
        String text = getNotifyText(messageStr, messageType, selfAccount);
        Data.Builder builder = new Data.Builder();
        builder.putString("account", selfAccount);
        builder.putString("title", getString(R.string.app_name));
        builder.putString("text", text);
        builder.putString("sender", accountName);
        builder.putLong("msgId", messageId);
        builder.putLong("id", reminderId);
        Data data = builder.build();

        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(RemindWorker.class)
                .setInputData(data)
                .setInitialDelay(delay, timeUnit).build();
        WorkManager.getInstance().enqueue(work);

        // The confirmation shows the saved time in the device locale as year-month-day and 24-hour
        // hour:minute.
        String reminderDate = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
                .format(new Date(scheduleTime));
        showAlertDialog(getString(R.string.title_note),
                getString(R.string.text_remind_added, reminderDate), R.string.btn_remind_ok);
        Log.writeEventLogToFireBase(Log.K_set_reminder, null, mContext);

        Tools.setMarketingMissionLog(8L, selfAccount);
    }

    /**
     * Notify mode 2 puts the full message text from DataGenerator into the notification; every
     * other mode uses the generic reminder text without the message content.
     */
    private String getNotifyText(String chatMsg, int msgType, String account) {
        String notifyDefaultText = getString(R.string.btn_reminder) + ": " + getString(R.string.notify_msg);
        int notifyMode = PreferenceUtil.getInstance().getNotifyMode(account);
        String notifyText = notifyDefaultText;
        if (notifyMode == 2) {
            notifyText = getString(R.string.btn_reminder) + ": " + DataGenerator.getFullDisplayText(chatMsg, msgType);
        }
        return notifyText;
    }

    /**
     * Saves a private-chat reminder: the chat room id fills the contact id slot, the current
     * synced time is the creation stamp and delivered holds the scheduled time; the final false,
     * against true in the group overload, tells the two kinds apart.
     */
    private long saveRemindMessage(ChatMessage lastMessage, long delivered) {
        long contactId = lastMessage.getChatRoomId();
        long globalId = lastMessage.getGlobalId();
        String message = lastMessage.getMsg();
        int type = lastMessage.getMsgType();
        String owner = lastMessage.getOwner();
        long timeStamp = SyncTimeUtil.getTime();
        return dbManager.saveRemindMessage(contactId, globalId, message, type, owner, timeStamp, delivered, false);
    }

    /**
     * Group overload: the group id fills the same slot and the final flag is true.
     */
    private long saveRemindMessage(GroupChatMessage lastMessage, long delivered) {
        long contactId = lastMessage.getGroupId();
        long globalId = lastMessage.getGlobalId();
        String message = lastMessage.getMsg();
        int type = lastMessage.getMsgType();
        String owner = lastMessage.getOwner();
        long timeStamp = SyncTimeUtil.getTime();
        return dbManager.saveRemindMessage(contactId, globalId, message, type, owner, timeStamp, delivered, true);
    }

    /**
     * Uses the framework AlertDialog builder; the positive button is recoloured after show()
     * because getButton returns null until the dialog is shown.
     */
    private void showAlertDialog(String title, String msg, int btnTextId) {
        new android.app.AlertDialog.Builder(mContext)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(btnTextId, null)
                .setCancelable(true)
                .show().getButton(AlertDialog.BUTTON_POSITIVE)
                .setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
    }

    /**
     * Looks the message up by global id and passes its local id to the chat screen. A missing
     * message, or one whose class does not match isGroup, shows the disappeared dialog; a private
     * chat room that no longer exists does nothing. The action sheet closes in every case.
     */
    private void goToChatRoomClicked(SafeBoxMessageBean sfModel) {
        Log.writeEventLogToFireBase(Log.k_safe_box_go_to_room, null, getContext());

        Object message;
        if (sfModel.isGroup()) {
            message = dbManager.getGroupMessageByGlobalId(sfModel.getGlobalId(), true);
        } else {
            message = dbManager.getMessageByGlobalId(sfModel.getGlobalId(), true);
        }

        if (message == null) {
            showMessageNotExistsDialog();
        } else if (sfModel.isGroup() && message instanceof GroupChatMessage) {
            long msgId = ((GroupChatMessage) message).getId();
            GroupInfo groupInfo = dbManager.getGroupInfoById(sfModel.getChatRoomId());
            goGroupChatRoom(groupInfo, msgId);
        } else if (!sfModel.isGroup() && message instanceof ChatMessage) {
            ChatRoom chatRoom = dbManager.getChatRoomByID(sfModel.getChatRoomId());
            if (chatRoom != null) {
                Contact contact = dbManager.getContactById(chatRoom.getContactId());
                long msgId = ((ChatMessage) message).getId();
                goChatRoom(contact, chatRoom, msgId);
            }
        } else {
            showMessageNotExistsDialog();
        }

        if (null != mBottomSheetDialog) {
            mBottomSheetDialog.dismiss();
        }
    }

    private void showMessageNotExistsDialog() {
        new AlertDialog.Builder(mContext)
                .setTitle("")
                .setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Sets the current group in DataManager before starting the screen, then passes the group id,
     * the message id and scroll type 3.
     */
    private void goGroupChatRoom(GroupInfo info, long msgId) {
        DataManager.getInstance().setCurrentGroup(info);
        Intent intent = new Intent(mContext, GroupChatRoomActivity.class);
        intent.putExtra("KEY_GROUP_INFO", info.getId());
        intent.putExtra("KEY_MSG_ID", msgId);
        intent.putExtra("KEY_SCROLL_TYPE", 3);
        mContext.startActivity(intent);
    }

    /**
     * Chat rooms of type 2 open AnnounceRoomActivity with only the contact, even a null one; all
     * others need a contact and open DefaultChatRoomActivity with the message id and scroll type
     * 3.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom, long msgId) {

        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent chatIntent = new Intent(mContext, AnnounceRoomActivity.class);
            chatIntent.putExtra("KEY_CONTACT", contact);
            mContext.startActivity(chatIntent);
        } else {
            if (contact == null)
                return;

            Intent chatIntent = new Intent(mContext, DefaultChatRoomActivity.class);
            chatIntent.putExtra("KEY_CONTACT", contact);
            chatIntent.putExtra("KEY_MSG_ID", msgId);
            chatIntent.putExtra("KEY_SCROLL_TYPE", 3);
            mContext.startActivity(chatIntent);
        }

    }

    /**
     * An empty object id deletes the local row at once; any other id goes through the server
     * delete, and the local row is removed only if that call succeeds. The sheet closes
     * immediately either way.
     */
    private void deleteClicked(SafeBoxMessageBean sfModel) {

        if (sfModel.getObjectId().isEmpty()) {
            deleteLocalSafeBoxData(sfModel);
        } else {
            deleteKeepDataOnServer(sfModel);
        }


        if (null != mBottomSheetDialog) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Deletes by row id in the database and by object in the adapter.
     */
    private void deleteLocalSafeBoxData(SafeBoxMessageBean sfModel) {
        dbManager.deleteSafeBoxMessageById(sfModel.getId());
        if (mSafeBoxCardAdapter != null) {
            mSafeBoxCardAdapter.remove(sfModel);
        }
    }


    /**
     * On success the local row and card are removed; on failure only a debug log is written and
     * the card stays. Inside this method the local mListener shadows the host listener field.
     */
    private void deleteKeepDataOnServer(SafeBoxMessageBean safeBoxMessageBean) {

        FileManager.OnResponseListener mListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object result) {
                Log.d(TAG, "delete keep file on server success: " + result.toString());
                deleteLocalSafeBoxData(safeBoxMessageBean);
            }

            @Override
            public void onRequestFail(String responseMessage) {
                Log.d(TAG, "delete keep file  on server fail: " + responseMessage);
            }
        };
        String token = PreferenceUtil.getInstance().getToken(account);

        FileManager.getInstance().deleteKeepFile(mListener, account, token,
                safeBoxMessageBean.getObjectId(), account);
    }


    /**
     * Contract the host activity must implement, checked in onAttach; calls from card taps arrive
     * on worker threads, while sheet actions call from the main thread.
     */
    public interface OnSafeBoxFragmentInteractionListener {

        void forwardSafeBoxMessage(ArrayList<SafeBoxMessageBean> msgList);

        void onPlayVideoUri(Uri uri, SafeBoxMessageBean sfModel);

        void onShowImageDetail(SafeBoxMessageBean sfModel);

        void showProgressDialog();

        void hideProgressDialog();

        void onOpenFile(File file, String fileName);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isNeedLoadCache = true;
        // Interrupts any loader thread still referenced.
        if (null != mLoadSafeBoxThread) {
            mLoadSafeBoxThread.interrupt();
        }
    }

    /**
     * True only when the app's current activity is a MainActivity; a null activity gives false.
     */
    private boolean isCurrentMainActivity(Activity visibleActivity) {
        return visibleActivity instanceof MainActivity;
    }

}
