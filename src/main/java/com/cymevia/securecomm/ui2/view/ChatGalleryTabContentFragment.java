/*
 * Shows one tab of a chat room's gallery (all items, media or files, picked by the section number)
 * for either a one-to-one room or a group, and acts on the items the user taps. A background
 * thread reads one page of messages from SecureCommDBManager and sorts them oldest first. A
 * Handler applies that list to ChatGalleryCardAdapter only if it came from the newest load thread;
 * scrolling up then adds older pages in front. Each item's menu can set a WorkManager reminder,
 * return a message id to the host activity, forward, copy into the safe box, or delete locally or
 * for everyone with an optional server sync. The lifecycle order matters: onAttach reads the
 * account, onCreate builds the managers, onCreateView reads the arguments, onViewCreated builds
 * the adapter, and onResume starts the load.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.DataSendMessage;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.ChatGalleryCardAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.RemindWorker;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatGalleryTabContentFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SendMessageCallBack {

    private static final String TAG = "SafeBox";
    /**
     * Message `what` code that mHandler handles; any other code only reaches hideRefreshProgress.
     */
    private static final int REFRESH_SAFE_BOX_ADAPTER = 1;
    private static final int PRELOAD_SAFE_BOX_ADAPTER = 2;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final int thumbSize = 46;
    /**
     * Page size for both the first load and each load-more query; a page shorter than this tells
     * onLoadMore that no older items remain.
     */
    private static final int loadMoreCount = 15;
    private boolean isFragmentActive = false;
    /**
     * Section number from the arguments: 0 selects the "All" queries, 1 the "Media" queries and 2
     * the "File" queries; any other value makes every query in this class return an empty list.
     */
    private int fragmentType = 0;
    private RecyclerView mSafeBoxRecyclerView;
    private LinearLayout noDataLayout;
    private TextView noDataTitleTxt, noDataDesTxt;
    private OnChatGalleryFragmentInteractionListener mListener;
    private ChatGalleryCardAdapter mChatGalleryCardAdapter;
    /**
     * Current items, sorted oldest first. handleRefreshChatGalleryAdapter replaces it with the
     * loader's list, and onLoadMore replaces it with a merged list. The adapter receives this list
     * or a copy of it through setItems.
     */
    private List<Object> chatMessageList;
    private Dialog dialog = null;
    private Context mContext;
    private Activity mActivity;
    private View bottomSheet;
    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetDialog mReminderBottomSheetDialog;
    private SendMessageManager sendMessageManager;
    private SecureCommDBManager dbManager;
    private String account;
    /**
     * Cleared once a load-more page comes back shorter than loadMoreCount, which stops further
     * paging. Each full refresh in handleRefreshChatGalleryAdapter sets it back to true.
     */
    private boolean isNeedLoadMore = true;
    private boolean isNeedLoadCache = false;

    private long roomId;
    private boolean isGroup;
    /**
     * Read by onResume to decide whether to reload; it starts true and is changed only through
     * needReloadData(boolean).
     */
    private boolean needReloadData = true;
    /**
     * Identifies the newest load. postIfCurrent compares the posting thread against this field, so
     * only the thread stored here can update the UI.
     */
    private Thread mLoadChatGalleryThread;
    /**
     * Static handles to the latest fragment made by getNewInstance for each section, so other code
     * can reach the live tabs; each call to getNewInstance overwrites the handle for its section.
     */
    public static ChatGalleryTabContentFragment instanceAll;
    public static ChatGalleryTabContentFragment instanceFiles;
    public static ChatGalleryTabContentFragment instancePhotos;

    /**
     * Packs the section number, group flag and room id into the arguments Bundle. onCreateView
     * reads them back from there, so they survive the system recreating the fragment.
     */
    public static ChatGalleryTabContentFragment newInstance(int sectionNumber, boolean isGroup, long roomId) {
        ChatGalleryTabContentFragment fragment = new ChatGalleryTabContentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        args.putBoolean("PARAMS_ISGROUP", isGroup);
        args.putLong("PARAMS_ROOMID", roomId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds a fragment and stores it in the static field for its section: 0 goes to instanceAll,
     * 1 to instancePhotos and 2 to instanceFiles. Any other number is also stored in instanceAll,
     * which replaces the section-0 handle.
     */
    public static ChatGalleryTabContentFragment getNewInstance(int sectionNumber, boolean isGroup, long roomId){
        switch(sectionNumber) {
            case 0:
                instanceAll = newInstance(sectionNumber, isGroup, roomId);
                return instanceAll;
            case 1:
                instancePhotos = newInstance(sectionNumber, isGroup, roomId);
                return instancePhotos;
            case 2:
                instanceFiles = newInstance(sectionNumber, isGroup, roomId);
                return instanceFiles;
            default:
                instanceAll = newInstance(sectionNumber, isGroup, roomId);
                return instanceAll;
        }
    }

    /**
     * Intent extra keys under which goChatRoom and goGroupChatRoom return the chosen message id to
     * the activity that started this screen.
     */
    public static final String PARAM_MSG_ID = "PARAM_MSG_ID";
    public static final String PARAM_GROUP_MSG_ID = "PARAM_GROUP_MSG_ID";

    public ChatGalleryTabContentFragment() {

    }

    /**
     * Reads the account here because onCreate needs it to open the database manager and the send
     * manager. The host must implement OnChatGalleryFragmentInteractionListener, or attaching
     * throws a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnChatGalleryFragmentInteractionListener) {
            mListener = (OnChatGalleryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnChatGalleryFragmentInteractionListener");
        }
    }

    /**
     * Creates chatMessageList before onViewCreated passes it to the adapter. It also binds the
     * database manager and the send manager to the account read in onAttach.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mActivity = getActivity();
        dbManager = SecureCommDBManager.getInstance(account);
        chatMessageList = new ArrayList<>();

        sendMessageManager = new SendMessageManager(this, account);
    }

    /**
     * The room id, group flag and section type are set only here. They read as 0 or false until
     * the view is created, so the loader must not run before this point.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_chat_gallery_tab, container, false);
        isFragmentActive = true;
        if (getArguments() != null) {
            fragmentType = getArguments().getInt(ARG_SECTION_NUMBER);
            isGroup = getArguments().getBoolean("PARAMS_ISGROUP");
            roomId = getArguments().getLong("PARAMS_ROOMID");
        }

        return rootView;
    }

    /**
     * Pull-to-refresh callback; it goes through loadData, so a refresh made while a load is still
     * running does nothing.
     */
    @Override
    public void onRefresh() {
        loadData();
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
     * Wires the views, the persistent bottom sheet behaviour and the adapter. The adapter gets the
     * chatMessageList that onCreate created; the load-more listener is attached later, in
     * handleRefreshChatGalleryAdapter.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bottomSheet = view.findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        mSafeBoxRecyclerView = view.findViewById(R.id.safeBoxRecyclerView);
        // A grid with a span of 1 lays the cards out as a single-column list.
        mSafeBoxRecyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));


        noDataLayout = view.findViewById(R.id.noDataLayout);
        noDataTitleTxt = view.findViewById(R.id.noDataTitleTxt);
        noDataDesTxt = view.findViewById(R.id.noDataDesTxt);

        mChatGalleryCardAdapter = new ChatGalleryCardAdapter(getContext(),
                chatMessageList,
                mSafeBoxRecyclerView,
                account);

        mSafeBoxRecyclerView.setAdapter(mChatGalleryCardAdapter);
        mChatGalleryCardAdapter.setOnItemClickListener(onItemClickListener);

        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Each tap on an image, video or file starts a new thread, so handleImageContent,
     * handleVideoContent and handleFileContent run off the main thread. The "more" tap opens the
     * action sheet directly on the calling thread.
     */
    ChatGalleryCardAdapter.OnItemClickListener onItemClickListener = new ChatGalleryCardAdapter.OnItemClickListener() {
        @Override
        public void onMoreClick(View view, Object msgObj) {
            showBottomSheetDialog(msgObj);
        }

        @Override
        public void onChatGalleryImageClick(View view, String imagePath,  Object msgObj) {
            Thread thread = new Thread(() -> handleImageContent(msgObj));
            thread.start();
        }

        @Override
        public void onChatGalleryVideoClick(View view, Object msgObj) {
            Thread thread = new Thread(() -> handleVideoContent(msgObj));
            thread.start();
        }

        @Override
        public void onChatGalleryFileClick(View view, Object msgObj) {
            Thread thread = new Thread(() -> handleFileContent(msgObj));
            thread.start();
        }

    };

    /**
     * Loads older items when the adapter asks for more. A Handler created on the calling thread
     * waits 500 ms, then queries the items older than the first (oldest) item shown, puts them in
     * front, re-sorts and scrolls. Any exception inside is printed and the list stays as it was.
     */
    private ChatGalleryCardAdapter.OnLoadMoreListener onLoadMoreListener = new ChatGalleryCardAdapter.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (isNeedLoadMore) {
                new Handler().postDelayed(() -> {
                    try {

                        // With nothing shown there is no oldest time to page from, so nothing is
                        // queried.
                        if (chatMessageList.size() == 0) {
                            return;
                        }
                        // The first element is the oldest, because every list here is sorted
                        // ascending by time. Its type also decides whether the one-to-one or the
                        // group query is used.
                        Object safeBoxMsg = chatMessageList.get(0);
                        if (safeBoxMsg instanceof ChatMessage) {
                            long messageTime = ((ChatMessage) safeBoxMsg).getTime();
                            List<Object> safeBoxMsgBeanList = getPreMessageList(loadMoreCount, messageTime);
                            // A short page means the database has run out of older items. For
                            // example, 9 rows when 15 were asked for stops any later onLoadMore
                            // calls from querying.
                            if (safeBoxMsgBeanList.size() < loadMoreCount) {
                                isNeedLoadMore = false;
                            }
                            List<Object> sortList = new ArrayList<>();
                            // Copies the old items before the merge so that the old count is still
                            // known when the scroll position is worked out.
                            ArrayList<Object> oldList = new ArrayList<>(chatMessageList);//原有的
                            sortList.addAll(safeBoxMsgBeanList);
                            sortList.addAll(oldList);
                            sortListNew(sortList);
                            chatMessageList = sortList;
                            mChatGalleryCardAdapter.setItems(chatMessageList);
                            mChatGalleryCardAdapter.setLoaded();

                            // Computes a position from the merged size and the old size. For
                            // example, 15 new plus 10 old items gives 25 - (10 - 2) = 17, and that
                            // index is passed to scrollToPosition.
                            int currentIndex = chatMessageList.size() - (oldList.size()-2);
                            mSafeBoxRecyclerView.scrollToPosition(currentIndex);
                        } else if (safeBoxMsg instanceof GroupChatMessage) {
                            long messageTime = ((GroupChatMessage) safeBoxMsg).getTime();
                            List<Object> safeBoxMsgBeanList = getPreGroupMessageList(loadMoreCount, messageTime);
                            if (safeBoxMsgBeanList.size() < loadMoreCount) {
                                isNeedLoadMore = false;
                            }
                            List<Object> sortList = new ArrayList<>();
                            ArrayList<Object> oldList = new ArrayList<>(chatMessageList);
                            sortList.addAll(safeBoxMsgBeanList);
                            sortList.addAll(oldList);
                            sortListNew(sortList);
                            chatMessageList = sortList;
                            mChatGalleryCardAdapter.setItems(chatMessageList);
                            mChatGalleryCardAdapter.setLoaded();
                            int currentIndex = chatMessageList.size() - (oldList.size()-2);
                            mSafeBoxRecyclerView.scrollToPosition(currentIndex);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }, 500);
            }
        }
    };
    
    /**
     * Sorts ascending by getTime. The comparator picks the cast from the type of the first
     * argument and casts the second to the same type. The list must therefore hold only
     * ChatMessage or only GroupChatMessage, or the sort throws ClassCastException. Any other type
     * compares equal.
     */
    private void sortListNew(List<Object> list){
        Collections.sort(list, (arg0, arg1) -> {

            if (arg0 instanceof ChatMessage) {
                if(((ChatMessage)arg0).getTime() < ((ChatMessage)arg1).getTime()) {
                    return -1;
                } else if(((ChatMessage)arg0).getTime() > ((ChatMessage)arg1).getTime()) {
                    return 1;
                } else {
                    return 0;
                }
            } else if (arg0 instanceof GroupChatMessage) {
                if(((GroupChatMessage)arg0).getTime() < ((GroupChatMessage)arg1).getTime()) {
                    return -1;
                } else if(((GroupChatMessage)arg0).getTime() > ((GroupChatMessage)arg1).getTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }

            return 0;
        });
    }

    private void sortList(List<ChatMessage> list){
        Collections.sort(list, (arg0, arg1) -> {

            if(arg0.getTime() < arg1.getTime()) {
                return -1;
            } else if(arg0.getTime() > arg1.getTime()) {
                return 1;
            } else {
                return 0;
            }
        });
    }

    private void sortGroupList(List<GroupChatMessage> list){
        Collections.sort(list, (arg0, arg1) -> {

            if(arg0.getTime() < arg1.getTime()) {
                return -1;
            } else if(arg0.getTime() > arg1.getTime()) {
                return 1;
            } else {
                return 0;
            }
        });
    }

    /**
     * Runs on mLoadChatGalleryThread. It fetches the first page for the current tab, sorts it
     * oldest first and hands it to the main-thread Handler as a REFRESH_SAFE_BOX_ADAPTER message.
     * If dbManager is null, the list stays empty and the no-data layout is shown.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isGroup){
                List<GroupChatMessage> groupChatMessages = new ArrayList<>();
                handleChatGalleryGroupList(groupChatMessages);
                sortGroupList(groupChatMessages);
                Log.i(TAG, "group chat gallery load data, fragmentType: " + fragmentType);
                Message m = new Message();
                m.what = REFRESH_SAFE_BOX_ADAPTER;
                m.obj = groupChatMessages;
                postIfCurrent(m);
            } else {
                List<ChatMessage> chatMessages = new ArrayList<>();
                handleChatGalleryList(chatMessages);
                sortList(chatMessages);
                Log.i(TAG, "chat gallery load data, fragmentType: " + fragmentType);
                Message m = new Message();
                m.what = REFRESH_SAFE_BOX_ADAPTER;
                m.obj = chatMessages;
                postIfCurrent(m);
            }
        }
    };

    /**
     * Runs on the loader thread and records which thread produced the message. The check then runs
     * inside the posted Runnable on mHandler's thread, so it sees whatever mLoadChatGalleryThread
     * holds at delivery time. A superseded loader's result is silently dropped.
     */
    private void postIfCurrent(Message message) {
        Thread loader = Thread.currentThread();
        mHandler.post(() -> {
            if (loader == mLoadChatGalleryThread) {
                // Calls handleMessage directly instead of sending the Message, because the
                // Runnable is already running on the Handler's thread.
                mHandler.handleMessage(message);
            }
        });
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the fragment.
     * Adapter and view updates made in handleMessage run there.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_SAFE_BOX_ADAPTER:
                    handleRefreshChatGalleryAdapter(msg);
                    break;
                default:
                    break;
            }
            hideRefreshProgress();
        }
    };

    /**
     * Reloads on every resume while needReloadData is true, for example after returning from a
     * chat room or a viewer. A load that is still running is left alone.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needReloadData){
            loadData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    private void hideRefreshProgress() {
    }

    private void showRefreshProgress() {

    }

    /**
     * Always starts a fresh loader, even when one is running, and records it in
     * mLoadChatGalleryThread so that postIfCurrent accepts only its result.
     */
    public void refreshAllData() {
        // interrupt() only sets the thread's flag, and mRunnable never checks it. The earlier run
        // can still post its own REFRESH message, but only the latest load thread's list is
        // applied.
        if ((mLoadChatGalleryThread != null) && mLoadChatGalleryThread.isAlive()) {
            mLoadChatGalleryThread.interrupt();
            mLoadChatGalleryThread = null;
            mLoadChatGalleryThread = new Thread(mRunnable);
            mLoadChatGalleryThread.start();
        } else {
            mLoadChatGalleryThread = new Thread(mRunnable);
            mLoadChatGalleryThread.start();
        }
    }

    /**
     * Starts a load only if none is running; a call made during a load returns without doing
     * anything. The delete paths and onResume rely on this.
     */
    private void loadData() {
        if ((mLoadChatGalleryThread == null) || !mLoadChatGalleryThread.isAlive()) {
            mLoadChatGalleryThread = new Thread(mRunnable);
            mLoadChatGalleryThread.start();
            showRefreshProgress();
        }
    }

    /**
     * Queries the page older than preTime for a one-to-one room, choosing the All, Media or File
     * query by fragmentType. The limit passed to the database is loadMoreCount, and an unknown
     * fragmentType yields an empty list.
     */
    private List<Object> getPreMessageList(int count, long preTime) {
        List<Object> result = new ArrayList<>();
        List<?> thisList = new ArrayList<>();
        switch (fragmentType) {
            case 0:
                thisList = dbManager.getMessagesChatGalleryAll(loadMoreCount, roomId, preTime);
                break;
            case 1:
                thisList = dbManager.getMessagesChatGalleryMedia(loadMoreCount, roomId, preTime);
                break;
            case 2:
                thisList = dbManager.getMessagesChatGalleryFile(loadMoreCount, roomId, preTime);
                break;
            default:
                break;
        }

        result.addAll(thisList);

        return new ArrayList<>(result);
    }

    /**
     * Group counterpart of getPreMessageList, using the group gallery queries with the same type
     * switch and the same limit.
     */
    private List<Object> getPreGroupMessageList(int count, long preTime) {
        List<Object> result = new ArrayList<>();
        List<?> thisList = new ArrayList<>();
        switch (fragmentType) {
            case 0:
                thisList = dbManager.getGroupMessagesChatGalleryAll(loadMoreCount, roomId, preTime);
                break;
            case 1:
                thisList = dbManager.getGroupMessagesChatGalleryMedia(loadMoreCount, roomId, preTime);
                break;
            case 2:
                thisList = dbManager.getGroupMessagesChatGalleryFile(loadMoreCount, roomId, preTime);
                break;
            default:
                break;
        }


        result.addAll(thisList);

        return new ArrayList<>(result);
    }

    /**
     * Fills result with the first page for a one-to-one room. It passes 0 as the time bound, where
     * the load-more path passes the oldest shown item's time, and leaves result empty when
     * dbManager is null.
     */
    private void handleChatGalleryList(List<ChatMessage> result) {
        List<ChatMessage> thisList = new ArrayList<>();
        if(dbManager==null) {
            return;
        }

        switch (fragmentType) {
            case 0:
                thisList = dbManager.getMessagesChatGalleryAll(loadMoreCount, roomId, 0);
                break;
            case 1:
                thisList = dbManager.getMessagesChatGalleryMedia(loadMoreCount, roomId, 0);
                break;
            case 2:
                thisList = dbManager.getMessagesChatGalleryFile(loadMoreCount, roomId, 0);
                break;
            default:
                break;
        }


        result.addAll(thisList);
    }

    /**
     * Group counterpart of handleChatGalleryList. It fills result with the first page of group
     * messages and leaves result empty when dbManager is null.
     */
    private void handleChatGalleryGroupList(List<GroupChatMessage> result) {
        List<GroupChatMessage> thisList = new ArrayList<>();
        if(dbManager==null) {
            return;
        }

        switch (fragmentType) {
            case 0:
                thisList = dbManager.getGroupMessagesChatGalleryAll(loadMoreCount, roomId, 0);
                break;
            case 1:
                thisList = dbManager.getGroupMessagesChatGalleryMedia(loadMoreCount, roomId, 0);
                break;
            case 2:
                thisList = dbManager.getGroupMessagesChatGalleryFile(loadMoreCount, roomId, 0);
                break;
            default:
                break;
        }

        result.addAll(thisList);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Runs on the Handler's thread with the loader's list. It resets paging and shows either the
     * no-data layout or the list. The load-more listener is registered here, so paging starts only
     * after the first non-empty load.
     */
    public void handleRefreshChatGalleryAdapter(Message msg) {
        isNeedLoadMore = true;
        // Stores the loader's list itself, while the adapter gets a copy. Later merges in
        // onLoadMore replace this field rather than editing the adapter's copy.
        chatMessageList = (List<Object>)msg.obj;
        if(chatMessageList.size() == 0) {
            showNoDataLayout();
        } else {
            noDataLayout.setVisibility(View.INVISIBLE);
            mSafeBoxRecyclerView.setVisibility(View.VISIBLE);

            mChatGalleryCardAdapter.setItems(new ArrayList<>(chatMessageList));
            mChatGalleryCardAdapter.setLoaded();
            mChatGalleryCardAdapter.setLoadMore(mSafeBoxRecyclerView);
            mChatGalleryCardAdapter.setIsGroup(isGroup);
            mChatGalleryCardAdapter.setOnLoadMoreListener(onLoadMoreListener);
            // Scrolls to the last index, which holds the newest item because the list is sorted
            // oldest first.
            mSafeBoxRecyclerView.scrollToPosition( chatMessageList.size()-1);
        }
    }

    private void handleImageContent(Object msgObj) {
        mListener.onShowImageDetail(msgObj);
    }

    /**
     * Reads "video_path" from the message's JSON content. A non-empty path is turned into a Uri
     * and played through the listener; a missing or empty path asks the listener to download the
     * video. Content that is not a JSON object makes the parser throw on this worker thread.
     */
    private void handleVideoContent(Object msgObj) {
        String content = "";
        if (msgObj instanceof  ChatMessage){
            content = ((ChatMessage)msgObj).getMsg();
        } else {
            content = ((GroupChatMessage)msgObj).getMsg();
        }
        JsonObject jsonObj = new JsonParser().parse(content).getAsJsonObject();

        JsonElement videoJson = jsonObj.get("video_path");

        if(videoJson != null) {
            if (!videoJson.getAsString().isEmpty()){
                File videoFile = new File(videoJson.getAsString());
                Uri videoUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    final String PACKAGE_NAME = SecureCommApplication.getContext().getPackageName();
                    videoUri = FileProvider.getUriForFile(mContext, PACKAGE_NAME + ".fileprovider", videoFile);
                } else {
                    videoUri = Uri.fromFile(videoFile);

                }
                mListener.onPlayVideoUri(videoUri, msgObj);
            } else {
                mListener.onDownloadVideo(msgObj);
            }
        } else {
            mListener.onDownloadVideo(msgObj);
        }
    }

    /**
     * Reads "file_path" from the message JSON. An empty path asks the listener to download. A
     * non-empty path is opened only when external storage is writable and the file exists on disk;
     * otherwise nothing happens.
     */
    private void handleFileContent(Object msgObj) {
        String content = "";
        if (msgObj instanceof  ChatMessage){
            content = ((ChatMessage)msgObj).getMsg();
        } else {
            content = ((GroupChatMessage)msgObj).getMsg();
        }
        JsonObject jsonObj = new JsonParser().parse(content).getAsJsonObject();
        JsonElement fileJson = jsonObj.get("file_path");
        // Parses the same content again as a MsgContentBean with type code 8, and only uses it to
        // get the file name passed to onOpenFile.
        MsgContentBean contentObject = new MsgContentBean(content, 8);
        if(fileJson != null) {
            if (!fileJson.getAsString().isEmpty()){
                File file = new File(fileJson.getAsString());
                if(VideoDownloader.isExternalStorageWritable()) {
                    try {
                        if (file.exists()){
                            mListener.onOpenFile(file, contentObject.getFile_name());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                mListener.onDownloadFile(msgObj);
            }
        }

    }

    private void showNoDataLayout() {
        noDataLayout.setVisibility(View.VISIBLE);
        mSafeBoxRecyclerView.setVisibility(View.INVISIBLE);
    }

    public interface OnChatGalleryFragmentInteractionListener {
        void onPlayVideoUri(Uri uri, Object msgObj);
        void onDownloadVideo(Object msgObj);
        void onShowImageDetail(Object msgObj);
        void onDownloadFile(Object msgObj);
        void onOpenFile(File file, String fileName);
        void forwardMessage(ArrayList<Object> selectMessage);
        void showProgressDialog();
        void hideProgressDialog();
    }

    /**
     * Opens the per-item action sheet. Every row captures the same msgObj, and the row handlers
     * dismiss the sheet through the mBottomSheetDialog field.
     */
    private void showBottomSheetDialog(Object msgObj) {
        // Collapses the persistent bottom sheet in the layout before the modal sheet opens over
        // it.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // onClick open bottom sheet

        View view = getLayoutInflater().inflate(R.layout.chat_gallery_sheet_list, null);

        view.findViewById(R.id.lyt_reminder).setOnClickListener(v -> reminderClicked(msgObj));

        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(v -> goToChatRoomClicked(msgObj));

        view.findViewById(R.id.lyt_forward).setOnClickListener(v -> forwardClicked(msgObj));
        view.findViewById(R.id.lyt_safebox).setOnClickListener(v -> addToSafeBoxClicked(msgObj));

        view.findViewById(R.id.lyt_delete).setOnClickListener(v -> deleteClicked(msgObj));

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> mBottomSheetDialog.dismiss());

        mBottomSheetDialog = new BottomSheetDialog(mContext);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // Clears the field on dismiss so that the later null checks in the row handlers skip an
        // already closed sheet.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void addToSafeBoxClicked(Object msgObj) {
        safeToSafeBox(msgObj);
    }

    /**
     * Checks that the safe box is enabled, then reloads the message by id from the database. The
     * row actually stored is what gets copied, not the adapter's object. Any non-ChatMessage
     * object is treated as a GroupChatMessage.
     */
    private void safeToSafeBox(Object msgObj){
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        long id = 0;
        if (msgObj instanceof ChatMessage){
            id = ((ChatMessage)msgObj).getId();
        } else {
            id = ((GroupChatMessage)msgObj).getId();
        }

        if (msgObj instanceof ChatMessage) {
            ChatMessage message = dbManager.getMessageById(id);
            safeDefaultMsgToSaveBox(message);
        } else {
            GroupChatMessage message = dbManager.getGroupMessageById(id);
            safeGroupMsgToSaveBox(message);
        }

    }

    /**
     * Reads every field on the calling thread, then writes the safe-box row and runs the
     * type-specific save on a new thread. The id returned by saveSafeBoxMessages becomes the
     * bean's id, so the bean matches the stored row. If any step throws, the error toast callback
     * runs.
     */
    private void safeDefaultMsgToSaveBox(ChatMessage message) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        Tools.setMarketingMissionLog(12,account);

        long msgGlobalId = message.getGlobalId();
        long msgServerTime = message.getServerTime();
        int msgType = message.getMsgType();
        String msgContent = message.getMsg();
        long roomId = message.getChatRoomId();
        // The safe-box time is the moment of saving, not the message's own time.
        long msgTime = System.currentTimeMillis();
        String msgOwner = message.getOwner();

        Thread thread = new Thread(() -> {
            try {
                long safeBoxMsgId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(msgGlobalId, -1, msgServerTime, msgType, msgContent, roomId, msgTime, msgOwner, 1, false, "",0);
                SafeBoxMessageBean messageBean = new SafeBoxMessageBean(safeBoxMsgId, msgGlobalId, -1, msgServerTime, msgType, msgContent, roomId, msgTime, msgOwner, 1, false, "",0);
                handleSafeBoxByMsgType(msgType, message, messageBean);

            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Same flow as safeDefaultMsgToSaveBox for a group message. The group id takes the room-id
     * slot, and the boolean argument is true instead of false.
     */
    private void safeGroupMsgToSaveBox(GroupChatMessage message) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        Tools.setMarketingMissionLog(12,account);

        long msgGlobalId = message.getGlobalId();
        long msgServerTime = message.getServerTime();
        int msgType = message.getMsgType();
        String msgContent = message.getMsg();
        long groupId = message.getGroupId();
        long msgTime = System.currentTimeMillis();
        String msgOwner = message.getOwner();
        Thread thread = new Thread(() -> {
            try {
                long safeBoxMsgId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(msgGlobalId, -1, msgServerTime, msgType, msgContent, groupId, msgTime, msgOwner, 1, true, "",0);
                SafeBoxMessageBean messageBean = new SafeBoxMessageBean(safeBoxMsgId, msgGlobalId, -1, msgServerTime, msgType, msgContent, groupId, msgTime, msgOwner, 1, true, "",0);
                handleSafeBoxByMsgType(msgType, message, messageBean);

            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        });
        thread.start();
    }

    /**
     * Runs on the safe-box worker thread. It casts mActivity to BaseActivity to show the saved
     * toast, so the host must be a BaseActivity. It dismisses the action sheet, then hands the
     * item to SyncKeepModel by message type. Each branch records its exception to Crashlytics and
     * swallows it, so a failure after the database insert does not reach the caller's error toast.
     */
    private String handleSafeBoxByMsgType(int type, Object msgObj, SafeBoxMessageBean messageBean) {
        String localFolderPath = "";
        BaseMessageBean baseMessageBean;
        if (msgObj instanceof ChatMessage){
            baseMessageBean = (ChatMessage)msgObj;
        } else {
            baseMessageBean = (GroupChatMessage)msgObj;
        }
        File dir = mActivity.getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);

        ((BaseActivity)mActivity).showSavedSuccessfullyToast();

        if(mBottomSheetDialog!=null) {
            mBottomSheetDialog.dismiss();
        }

        // Type 2 goes to saveSafeBoxImage, 6 to saveSafeBoxVideo and 8 to saveSafeBoxFile; for any
        // other type except 0, only the database row from the caller exists.
        switch (type) {
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(baseMessageBean, messageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();

                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(baseMessageBean, messageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();

                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(baseMessageBean, messageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();

                }
                break;
            case 0:
                try {
                    // For type 0, starts the upload task for the new safe-box id, then sets that
                    // row's status to 100 straight away, without waiting for the upload.
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(messageBean.getId(), account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(messageBean.getId(), 100);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }

        return localFolderPath;
    }

    private CharSequence getCopyString(String msg) {
        String result = msg;
        try {
            JsonObject contentJson = new JsonParser().parse(result).getAsJsonObject();
            if(contentJson.has("msg")) {
                result = contentJson.get("msg").getAsString();
            }

        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return result;
    }

    /**
     * Works out the reminder's "sender" value and opens the time picker sheet. In a group it is
     * "chatroom#" followed by the group id; in a one-to-one room it is the contact's account name.
     * A null message shows the "message disappeared" alert, and a missing chat room opens nothing.
     * The action sheet is dismissed in every case.
     */
    private void reminderClicked(Object msgObj) {
        if (msgObj == null){
            showAlertDialog();
        } else if(isGroup) {
            String sender = "chatroom#"+dbManager.getGroupInfoById(roomId).getId();
            showReminderBottomSheet(msgObj, sender);
        } else {
            ChatRoom chatRoom = dbManager.getChatRoomByID(roomId);
            if(chatRoom != null) {
                Contact contact = dbManager.getContactById(chatRoom.getContactId());
                showReminderBottomSheet(msgObj, contact.getAccountName());
            }
        }

        if(mBottomSheetDialog!=null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Dismisses the sheet first, then forwards a one-element list so the listener's multi-select
     * API can be reused.
     */
    private void forwardClicked(Object msgObj) {
        if(mBottomSheetDialog!=null) {
            mBottomSheetDialog.dismiss();
        }

        ArrayList<Object> selectMsgList = new ArrayList<>();
        selectMsgList.add(msgObj);

        mListener.forwardMessage(selectMsgList);
    }

    /**
     * Builds the reminder sheet. Each preset label comes from DataGenerator.getTimeName with the
     * delay in milliseconds, and its click passes the same delay in minutes to setReminder; for
     * example 300000 ms = 5 × 60 × 1000 goes with id 5. Each row dismisses the sheet before
     * acting.
     */
    private void showReminderBottomSheet(Object msgObj, String sender) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        final View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);

        TextView inFiveMinTxt = view.findViewById(R.id.lyt_inFiveMinTxt);
        inFiveMinTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(300000)));
        TextView inFifteenMinTxt = view.findViewById(R.id.lyt_inFifteenMinTxt);
        inFifteenMinTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(900000)));
        TextView inAnHourTxt = view.findViewById(R.id.lyt_inAnHourTxt);
        inAnHourTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(3600000)));
        TextView inThreeHoursTxt = view.findViewById(R.id.lyt_inThreeHoursTxt);
        inThreeHoursTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(10800000)));
        TextView inSixHoursTxt = view.findViewById(R.id.lyt_inSixHoursTxt);
        inSixHoursTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(21600000)));
        TextView inTwelveHoursTxt = view.findViewById(R.id.lyt_inTwelveHoursTxt);
        inTwelveHoursTxt.setText(getString(R.string.text_remind_selection,
                DataGenerator.getTimeName(43200000)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(5, msgObj, sender, isGroup, -1);
        });

        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(15, msgObj, sender, isGroup, -1);
        });

        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(60, msgObj, sender, isGroup, -1);
        });

        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(180, msgObj, sender, isGroup, -1);
        });

        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(360, msgObj, sender, isGroup, -1);
        });

        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            setReminder(720, msgObj, sender, isGroup, -1);
        });

        // Opens the custom date/time picker instead of a preset; that picker reaches setReminder
        // with id 1000 and an absolute timestamp.
        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
            customizeClicked(msgObj, sender, isGroup);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mReminderBottomSheetDialog != null) {
                mReminderBottomSheetDialog.dismiss();
            }
        });

        mReminderBottomSheetDialog = new BottomSheetDialog(mContext);
        mReminderBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mReminderBottomSheetDialog.getWindow() != null)
                mReminderBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mReminderBottomSheetDialog.show();

        mReminderBottomSheetDialog.setOnDismissListener(dialog -> mReminderBottomSheetDialog = null);
    }

    private void showAlertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("")
                .setMessage(R.string.search_message_disappeared)
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    protected void customizeClicked(final Object msgObj, final String sender, final boolean isGroup) {
        showReminderScheduleTimeSelector(msgObj, sender, isGroup);
    }

    /**
     * Builds a three-wheel picker: day index 0 to 29 (labels from Tools.getDateDisplayStr), hour 0
     * to 23 and minute 0 to 59. Hour and minute start at now plus 10 minutes. The dialog cannot be
     * cancelled by tapping outside, so the user must pick Done or Cancel.
     */
    private void showReminderScheduleTimeSelector(final Object msgObj, final String sender, final boolean isGroup) {

        final View vt = getLayoutInflater().inflate(R.layout.schedule_time_picker, null);
        final Calendar calendar = Calendar.getInstance();
        final NumberPicker daysPicker = vt.findViewById(R.id.numberPicker1);
        final NumberPicker hoursPicker = vt.findViewById(R.id.numberPicker2);
        final NumberPicker minutesPicker = vt.findViewById(R.id.numberPicker3);

        daysPicker.setMinValue(0);
        daysPicker.setMaxValue(29);
        String[] valuesDate = Tools.getDateDisplayStr();
        daysPicker.setDisplayedValues(valuesDate);


        calendar.add(Calendar.MINUTE, 10);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        hoursPicker.setMinValue(0);
        hoursPicker.setMaxValue(23);
        String[] valuesHour = Tools.getNumberDisplayStr(24);
        hoursPicker.setDisplayedValues(valuesHour);
        hoursPicker.setValue(hour);
        minutesPicker.setMinValue(0);
        minutesPicker.setMaxValue(59);
        String[] valuesMinute = Tools.getNumberDisplayStr(60);
        minutesPicker.setDisplayedValues(valuesMinute);
        minutesPicker.setValue(minute);

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.title_schedule_msg));
        builder.setView(vt);
        builder.setCancelable(false)
                .setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
                    Calendar cal = Calendar.getInstance();
                    int selectHour = hoursPicker.getValue();
                    int selectMinute = minutesPicker.getValue();
                    // Index 0 keeps today's date. Any other index parses its label split on "-" as
                    // year, month and day, subtracting 1 from the month because Calendar months
                    // start at 0; for example "2024-03-07" becomes year 2024, month 2, day 7.
                    // Seconds and milliseconds stay those of the current moment.
                    if (daysPicker.getValue() > 0){
                        String day = daysPicker.getDisplayedValues()[daysPicker.getValue()];
                        int year = Integer.parseInt(day.split("-")[0]);
                        int month = Integer.parseInt(day.split("-")[1])-1;
                        int date = Integer.parseInt(day.split("-")[2]);
                        cal.set(year, month, date, selectHour, selectMinute);
                    } else {
                        int year = cal.get(Calendar.YEAR);
                        int month = cal.get(Calendar.MONTH);
                        int date = cal.get(Calendar.DAY_OF_MONTH);
                        cal.set(year, month, date, selectHour, selectMinute);
                    }

                    long scheduleTime = cal.getTimeInMillis();

                    // A time that fails the check shows an alert and no reminder is set; the
                    // picker has already closed.
                    if(checkTaskTimeValid(scheduleTime)) {
                        setReminder(1000, msgObj, sender, isGroup, scheduleTime);
                    }

                })
                .setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());
        final AlertDialog dialog = builder.create();

        dialog.show();
        // getButton returns the buttons only once the dialog has been shown, so the colours are
        // applied after show().
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                .setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));

    }

    /**
     * Requires the chosen time to be at least 480000 ms (8 minutes) after the synced clock. For
     * example, with the clock at 10:00, a choice of 10:05 is rejected and 10:10 is accepted.
     */
    private boolean checkTaskTimeValid(long value) {
        if((value < SyncTimeUtil.getTime() + 480000)) {

            showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
            return false;
        }

        return true;
    }

    /**
     * Marks the message as having a note, saves a reminder row and enqueues a one-time
     * RemindWorker whose initial delay matches the chosen time. It then shows the resulting time
     * to the user. For preset ids the delay is in minutes; id 1000 uses milliseconds up to
     * scheduleTime.
     */
    protected void setReminder(int id, Object msgObj, final String sender, final boolean isGroup, long scheduleTime) {
        long msgId = 0;
        if (isGroup){
            msgId = ((GroupChatMessage)msgObj).getId();
        } else {
            msgId = ((ChatMessage)msgObj).getId();
        }
        String content = isGroup ? ((GroupChatMessage) msgObj).getMsg() : ((ChatMessage) msgObj).getMsg();
        int msgType = isGroup ? ((GroupChatMessage) msgObj).getMsgType() : ((ChatMessage) msgObj).getMsgType();
        long delay = 0;
        long remindTime = 0;
        TimeUnit timeUnit = TimeUnit.HOURS;

        // Preset ids are minute counts, and remindTime is the synced clock plus minutes × 60000;
        // for example id 15 gives now + 900000 ms.
        switch (id) {
            case 5:
                delay = 5;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + delay * 60 * 1000;
                break;
            case 15:
                delay = 15;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + delay * 60 * 1000;
                break;
            case 60:
                delay = 60;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + delay * 60 * 1000;
                break;
            case 180:
                delay = 180;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + delay * 60 * 1000;
                break;
            case 360:
                delay = 360;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + delay * 60 * 1000;
                break;
            case 720:
                delay = 720;
                timeUnit = TimeUnit.MINUTES;
                remindTime = SyncTimeUtil.getTime() + delay * 60 * 1000;
                break;
            case 1000:
                // customized time: scheduleTime is an absolute timestamp
                remindTime = scheduleTime;
                timeUnit = TimeUnit.MILLISECONDS;
                delay = scheduleTime - SyncTimeUtil.getTime();
                break;
            // Any other id leaves the delay at 0 and remindTime at 0, so the work is enqueued with
            // no initial delay.
            default:
                break;
        }

        // The id returned by saveRemindMessage is passed to the worker under "id", so the worker
        // can find its reminder row.
        long reminderId = 100;
        if (isGroup){
            dbManager.updateGroupMessageNoteType(msgId, 1);
            GroupChatMessage groupChatMessage = (GroupChatMessage) msgObj;
            reminderId = saveRemindMessage(groupChatMessage, remindTime);
        } else {
            dbManager.updateMessageNoteType(msgId, 1);
            ChatMessage chatMessage = (ChatMessage) msgObj;
            reminderId = saveRemindMessage(chatMessage, remindTime);
        }

        // Re-reads the main account from preferences into a local that shadows the field, and uses
        // it for the notification text and the worker data.
        String account = PreferenceUtil.getInstance().getMainAccount();
        String msgContent = getNotifyText(content, msgType, account);
        Data.Builder builder = new Data.Builder();
        builder.putString("account",account);
        builder.putString("title",getString(R.string.app_name));
        builder.putString("text", msgContent);
        builder.putString("sender", sender);
        builder.putLong("msgId", msgId);
        builder.putLong("id", reminderId);
        Data inputData = builder.build();
        // The worker receives account, title, text, sender, message id and reminder id, and is
        // held back by the delay worked out above.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(RemindWorker.class)
                .setInputData(inputData)
                .setInitialDelay(delay, timeUnit)
                .build();

        WorkManager.getInstance().enqueue(request);

        // Formats remindTime as "yyyy-MM-dd HH:mm" in the default locale for the confirmation
        // dialog.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        Date remindDate = new Date(remindTime);
        String remindTimeValue = timeFormat.format(remindDate);
        showAlertDialog(getString(R.string.title_note), getString(R.string.text_remind_added, remindTimeValue), R.string.btn_remind_ok);

        Log.writeEventLogToFireBase(Log.K_set_reminder, null, mContext);
        Tools.setMarketingMissionLog(8,account);
    }

    /**
     * Starts from the generic reminder text and uses the message's full display text only when the
     * account's notify mode is 2. Every other mode keeps the generic text.
     */
    private String getNotifyText(String msg, int msgType, String account)
    {
        String msgContent = getString(R.string.btn_reminder) + ": " + getString(R.string.notify_msg);
        int notifyMode = PreferenceUtil.getInstance().getNotifyMode(account);

        switch (notifyMode)
        {
            case 2:
                String content = DataGenerator.getFullDisplayText(msg, msgType);
                msgContent = getString(R.string.btn_reminder) + ": " + content;
        }
        return msgContent;
    }

    /**
     * Saves a one-to-one reminder row under the chat room id. It stores the current synced time as
     * the creation time and timestamp as the reminder time, and returns the new row's id.
     */
    private long saveRemindMessage(ChatMessage msg, long timestamp)
    {
        long rid = msg.getChatRoomId();
        long globalId = msg.getGlobalId();
        String message = msg.getMsg();
        int msgType = msg.getMsgType();
        String owner = msg.getOwner();
        long time = SyncTimeUtil.getTime();
        boolean isGroup = false;

        return dbManager.saveRemindMessage(rid, globalId, message, msgType, owner, time, timestamp, isGroup);
    }

    /**
     * Group version of saveRemindMessage: it stores the group id in the room slot and sets the
     * group flag to true.
     */
    private long saveRemindMessage(GroupChatMessage msg, long timestamp)
    {
        long rid = msg.getGroupId();
        long globalId = msg.getGlobalId();
        String message = msg.getMsg();
        int msgType = msg.getMsgType();
        String owner = msg.getOwner();
        long time = SyncTimeUtil.getTime();
        boolean isGroup = true;

        return dbManager.saveRemindMessage(rid, globalId, message, msgType, owner, time, timestamp, isGroup);
    }

    /**
     * Uses the framework android.app.AlertDialog, unlike the appcompat dialogs elsewhere here.
     * show() returns the dialog, so the positive button can be recoloured in the same chain.
     */
    private void showAlertDialog(String title, String message, final int okLabel) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(mContext);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(okLabel, null)
                .setCancelable(true)
                .show().getButton(DialogInterface.BUTTON_POSITIVE)
                .setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));

    }

    /**
     * Returns to the chat only when the message type matches the room kind (GroupChatMessage with
     * isGroup, ChatMessage without it); any mismatch or a null message shows the "message
     * disappeared" dialog. A one-to-one room that cannot be found does nothing except dismiss the
     * sheet.
     */
    private void goToChatRoomClicked(Object msgObj) {
        if(msgObj == null) {
            showMessageNotExistsDialog();
        } else if(isGroup && (msgObj instanceof GroupChatMessage)) {
            long msgId = ((GroupChatMessage)msgObj).getId();
            GroupInfo groupInfo = dbManager.getGroupInfoById(roomId);
            goGroupChatRoom(groupInfo, msgId);
        } else if(!isGroup && (msgObj instanceof ChatMessage)) {
            ChatRoom chatRoom = dbManager.getChatRoomByID(roomId);
            if(chatRoom != null) {
                Contact contact = dbManager.getContactById(chatRoom.getContactId());
                long msgId = ((ChatMessage)msgObj).getId();

                goChatRoom(contact, chatRoom, msgId);
            }

        } else {
            showMessageNotExistsDialog();
        }

        if(mBottomSheetDialog!=null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Hands the message id back as the activity result under PARAM_MSG_ID with a fixed action
     * string, then finishes the activity. The screen that started this one must read the result to
     * scroll to the message.
     */
    private void goChatRoom(Contact contact, ChatRoom chatRoom, long msgId) {
        Intent mIntent = new Intent();
        mIntent.setAction("ACTION_GOTO_CHATROOM_MSGID");
        mIntent.putExtra(PARAM_MSG_ID, msgId);
        mActivity.setResult(Activity.RESULT_OK, mIntent);
        mActivity.finish();
    }

    /**
     * Group version of goChatRoom: it returns the id under PARAM_GROUP_MSG_ID with the group
     * action string.
     */
    private void goGroupChatRoom(GroupInfo groupInfo, long msgId) {
        Intent mIntent = new Intent();
        mIntent.setAction("ACTION_GOTO_GROUP_CHATROOM_MSGID");
        mIntent.putExtra(PARAM_GROUP_MSG_ID, msgId);
        mActivity.setResult(Activity.RESULT_OK, mIntent);
        mActivity.finish();

    }

    private void showMessageNotExistsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("")
                .setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    /**
     * Wraps the single message in a list for the shared delete dialogs. Any object that is not a
     * ChatMessage is cast to GroupChatMessage.
     */
    private void deleteClicked(Object msgObj) {
        if (msgObj instanceof ChatMessage) {
            ArrayList<ChatMessage> messages = new ArrayList<>();
            messages.add((ChatMessage)msgObj);
            showDeleteSelectionDialogDefault(messages);
        } else {
            ArrayList<GroupChatMessage> groupChatMessages = new ArrayList<>();
            groupChatMessages.add((GroupChatMessage) msgObj);
            showDeleteSelectionDialogGroup(groupChatMessages);
        }
        if(mBottomSheetDialog!=null) {
            mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Builds either two items (delete for me, cancel) or three (delete for me, delete for
     * everyone, cancel), depending on whether every selected message may be deleted for everyone.
     * The first item is always "for me" and the last is always cancel. With more than one message,
     * the plural strings take the count.
     */
    private void showDeleteSelectionDialogDefault(final ArrayList<ChatMessage> selectedMessage) {
        final CharSequence[] items;
        final String title = getString(R.string.delete_selection_title);
        boolean enableDeleteForEveryone = enableDeleteForEveryone(selectedMessage);
        if(enableDeleteForEveryone)
        {
            items = new CharSequence[3];
        }
        else
        {
            items = new CharSequence[2];
        }
        for(int i = 0; i< items.length; i++) {
            if(i==0) {
                items[i] = selectedMessage.size()<=1? getString(R.string.text_delete_for_me_1) :
                        getString(R.string.text_delete_for_me_2, selectedMessage.size());
            } else if(i==items.length-1) {
                items[i] = getString(R.string.btn_cancel);
            } else {
                items[i] = selectedMessage.size()<=1? getString(R.string.text_delete_for_everyone_1) :
                        getString(R.string.text_delete_for_everyone_2, selectedMessage.size());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title)
                .setCancelable(false)
                .setItems(items, (dialog, which) -> {
                    switch(which) {
                        case 0:
                            doDeleteMessage(selectedMessage, false);
                            break;
                        case 1:
                            // With two items, index 1 is Cancel, so the length check keeps a tap
                            // on Cancel from deleting for everyone.
                            if(items.length > 2) {
                                doDeleteMessage(selectedMessage, true);
                            }
                            break;
                        default:
                            break;
                    }
                })
                .create().show();
    }


    /**
     * Group version of showDeleteSelectionDialogDefault. It checks eligibility with
     * enableDeleteGroupForEveryone and deletes with doDeleteMessageGroup.
     */
    private void showDeleteSelectionDialogGroup(final ArrayList<GroupChatMessage> selectedMessage) {
        final CharSequence[] items;
        final String title = getString(R.string.delete_selection_title);
        boolean enableDeleteForEveryone = enableDeleteGroupForEveryone(selectedMessage);
        if(enableDeleteForEveryone)
        {
            items = new CharSequence[3];
        }
        else
        {
            items = new CharSequence[2];
        }

        for(int i = 0; i< items.length; i++) {
            if(i==0) {
                items[i] = selectedMessage.size()<=1? getString(R.string.text_delete_for_me_1) :
                        getString(R.string.text_delete_for_me_2, selectedMessage.size());
            } else if(i==items.length-1) {
                items[i] = getString(R.string.btn_cancel);
            } else {
                items[i] = selectedMessage.size()<=1? getString(R.string.text_delete_for_everyone_1) :
                        getString(R.string.text_delete_for_everyone_2, selectedMessage.size());
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(title)
                .setCancelable(false)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case 0:
                                doDeleteMessageGroup(selectedMessage, false);
                                break;
                            case 1:
                                if(items.length > 2) {
                                    doDeleteMessageGroup(selectedMessage, true);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                })
                .create().show();
    }

    private boolean enableDeleteForEveryone(ArrayList<ChatMessage> selectedMessage)
    {
        return Tools.enableDeleteForEveryone(selectedMessage, account);
    }

    /**
     * Returns true for an empty list, since the loop never runs, and false as soon as one message
     * fails the test.
     */
    private boolean enableDeleteGroupForEveryone(ArrayList<GroupChatMessage> selectedMessage)
    {
        boolean result = true;
        long anHourTime = SyncTimeUtil.getTime() - 3600000L;

        // every selected message must be an own, deletable, recent-or-unread one
        for(GroupChatMessage message : selectedMessage) {
            // For example, an own text message sent 90 minutes ago fails if two members have read
            // it (readCount 2), and passes if nobody has (readCount 0). A message with global id 0
            // always fails.
            if(!(message.getOwner().equals(account) &&
                    message.getMsgType() != 1 && message.getMsgType() != 700 &&
                    message.getMsgType() != 702 && message.getMsgType() != 800 &&
                    message.getGlobalId() >= 1 && (message.getServerTime() >= anHourTime || message.getReadCount() <= 0) && message.getFromDevice() != 3)) {
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Publishes a delete-for-everyone message, or, for delete-for-me, queues a server sync when
     * the account has sync delete on. In both cases it removes the rows locally and reloads, and
     * the reload is skipped if a load is already running.
     */
    private void doDeleteMessage(ArrayList<ChatMessage> selectedMessage, boolean deleteForEveryone) {
        if(deleteForEveryone) {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_everyone, null, mContext);

            Tools.setMarketingMissionLog(10,account);

            publishDeleteMessage(selectedMessage);
        } else {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, mContext);

            if(Tools.getSyncDelete(account)) {
                // need to sync delete
                syncDeletedMessages(selectedMessage);
            }
        }

        dbManager.deleteMessage(selectedMessage);
        loadData();
    }

    /**
     * Same flow as doDeleteMessage for groups; it does not write the marketing mission log that
     * the one-to-one delete-for-everyone path writes.
     */
    private void doDeleteMessageGroup(ArrayList<GroupChatMessage> selectedMessage, boolean deleteForEveryone) {
        if(deleteForEveryone) {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, mContext);
            publishDeleteGroupMessage(selectedMessage);
        } else {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, mContext);

            if(Tools.getSyncDelete(account)) {
                // need to sync delete
                syncDeletedGroupMessages(selectedMessage);
            }
        }

        dbManager.deleteGroupMessage(selectedMessage);
        loadData();
    }

    /**
     * Sends the delete list to the group through the account's SendMessageManager singleton. It
     * needs the group's info row, since its id, read-to-delete time and due date all feed the
     * payload.
     */
    private void publishDeleteGroupMessage(ArrayList<GroupChatMessage> selectedMessage)
    {
        JsonArray jsonArray = null;
        GroupInfo group = dbManager.getGroupInfoById(roomId);
        jsonArray = MqttMessageUtil.getDeleteGroupMessageJsonString(account, selectedMessage);

        SendDataMessagePayload payload = null;
        // The payload carries the delete JSON array as its content, the current synced time, and a
        // due time equal to the synced time plus the group's send due date.
        payload = new SendDataMessagePayload(
                account,
                PreferenceUtil.getInstance().getNickName(account),
                -1L,
                -1L,
                70,
                -1,
                "",
                "",
                -1L,
                jsonArray.toString(),
                0,
                -1,
                "*",
                SyncTimeUtil.getTime(),
                PreferenceUtil.getInstance().getUUID(account),
                group.getRead_to_delete_millisecond(),
                SyncTimeUtil.getTime() + group.getSendDueDate());


        DataSendMessage msgBean = new DataSendMessage(0L, 70, group.getId().toString(), payload, true);
        SendMessageManager.getInstance(account).sendTextMessage(msgBean);
    }

    /**
     * Sends the delete list to the room's contact through SendMessagePresenterImpl. When the chat
     * room cannot be found, nothing is sent, but the caller still deletes locally.
     */
    private void publishDeleteMessage(ArrayList<ChatMessage> selectedMessage)
    {
        ChatRoom chatRoom = dbManager.getChatRoomByID(roomId);
        if(chatRoom != null) {
            Contact contact = dbManager.getContactById(chatRoom.getContactId());
            JsonArray jsonArray = null;
            jsonArray = MqttMessageUtil.getDeleteMessageJsonString(account, selectedMessage);

            SendMessagePresenterImpl.getInstance(account).sendMessage(contact, jsonArray.toString(), null, "", 70);

        }
    }

    /**
     * Collects the global ids above 0, marks each as deleted in the local table, and saves an
     * unfinished task of type 72 before calling the server. If the call fails, the task row stays
     * stored. Any exception, including one from an empty list, is only logged.
     */
    private void syncDeletedGroupMessages(ArrayList<GroupChatMessage> selectedMessage){
        try {
            // The room name comes from the first message only, for example group 42 gives "g-42";
            // the stored body then looks like
            // {"chatroomName":"g-42","requestBody":{"globalId":[101,102]}}.
            long groupId = selectedMessage.get(0).getGroupId();
            String chatRoomName = "g-" + groupId;

            JSONArray jsonArray = new JSONArray();
            for (GroupChatMessage message : selectedMessage) {
                long msgGlobalId = message.getGlobalId();
                if (msgGlobalId > 0) {
                    jsonArray.put(msgGlobalId);
                    dbManager.saveDeletedMessage(msgGlobalId, SyncTimeUtil.getTime(), 1);
                }
            }

            // If no message has a server-side global id, there is nothing to sync, so no task is
            // saved.
            if (jsonArray.length() == 0) {
                return;
            }

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", jsonArray);

            JSONObject jBody = new JSONObject();
            jBody.put("chatroomName", chatRoomName);
            jBody.put("requestBody", requestBody);

            long taskId = dbManager.saveUnfinishedTask(72L, jBody.toString());
            setDeletedMessages(taskId, chatRoomName, requestBody);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * One-to-one version of syncDeletedGroupMessages. The room name comes from the first message's
     * owner instead of a group id.
     */
    private void syncDeletedMessages(ArrayList<ChatMessage> selectedMessage){
        try {
            String chatRoomName;
            // The prefix check ignores case, and substring(12) drops exactly the 12 characters of
            // "#secretbase_"; for example "#SecretBase_abc" gives "sb-abc". Any other owner "xyz"
            // gives "p-xyz".
            if(selectedMessage.get(0).getOwner().toLowerCase().startsWith("#secretbase_")) {
                chatRoomName = "sb-" + selectedMessage.get(0).getOwner().substring(12);
            } else {
                chatRoomName = "p-" + selectedMessage.get(0).getOwner();
            }

            JSONArray jsonArray = new JSONArray();
            for (ChatMessage message : selectedMessage) {
                long msgGlobalId = message.getGlobalId();
                if(msgGlobalId > 0) {
                    jsonArray.put(msgGlobalId);
                    dbManager.saveDeletedMessage(msgGlobalId, SyncTimeUtil.getTime(), 1);
                }
            }

            if(jsonArray.length() == 0) {
                return;
            }

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", jsonArray);

            JSONObject jBody = new JSONObject();
            jBody.put("chatroomName", chatRoomName);
            jBody.put("requestBody", requestBody);

            long taskId = dbManager.saveUnfinishedTask(72L, jBody.toString());

            setDeletedMessages(taskId, chatRoomName, requestBody);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Posts the deleted ids with the account id and token. The stored task is removed only when
     * the response has status 1; a failure, another status or an unreadable response leaves the
     * task in the database.
     */
    private void setDeletedMessages(final long taskId, String chatroomName, JSONObject body){
        AccountManager accountManager = AccountManager.getInstance();
        accountManager.setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object dataObject) {
                try {
                    int status = ((JSONObject)dataObject).getInt("status");
                    if(status == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onRequestFail(Exception e) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, body);
    }

    @Override
    public void toastMessage(int id) {
    }

    @Override
    public void showErrorToast() {
    }

    @Override
    public void setVideoUploadingProgress(long newMsgId, int progress, boolean isGroup) {

    }

    @Override
    public void setFileUploadingProgress(long newMsgId, int progress, boolean isGroup) {

    }

    @Override
    public void sendPinMessageSuccess() {

    }

    @Override
    public void deliveryComplete() {

    }

    @Override
    public void sendScheduleMessageFail(int errorCode, int newMsgId) {

    }

    @Override
    public void sendScheduleMessageSuccess(long newMsgId) {

    }

    @Override
    public void deleteScheduleMessageFail(int errorCode, int newMsgId) {

    }

    @Override
    public void deleteScheduleMessageSuccess() {

    }

    @Override
    public void sendMessageSuccess() {

    }

    @Override
    public void saveMessageDone() {

    }

    @Override
    public void resendTimeOut() {

    }

    @Override
    public void refreshRoomUI() {

    }

    /**
     * Marks the cache flag and interrupts any running loader. Interrupting does not stop
     * mRunnable, so a late result still reaches postIfCurrent.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        isNeedLoadCache = true;
        if (mLoadChatGalleryThread != null) {
            mLoadChatGalleryThread.interrupt();
        }
    }

    /**
     * Passes single-message updates to the adapter. The adapter exists only after onViewCreated,
     * so calls made before that are dropped; the progress methods below follow the same rule.
     */
    public void updateMsgData(ChatMessage msgDetail){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.updateMsgData(msgDetail);
        }
    }

    public void updateGroupMsgData(GroupChatMessage groupMsg){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.updateGroupMsgData(groupMsg);
        }
    }

    public void setVideoProgress(long msgId, int progress){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.setVideoProgress(msgId, progress);
        }
    }

    public void removeVideoProgress(long msgId){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.removeVideoProgress(msgId);
        }
    }

    public void setGroupVideoProgress(long msgId, int progress){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.setGroupVideoProgress(msgId, progress);
        }
    }

    public void removeGroupVideoProgress(long msgId){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.removeGroupVideoProgress(msgId);
        }
    }

    public void setFileProgress(long msgId, int progress){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.setFileProgress(msgId, progress);
        }
    }

    public void removeFileProgress(long msgId){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.removeFileProgress(msgId);
        }
    }

    public void setGroupFileProgress(long msgId, int progress){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.setGroupFileProgress(msgId, progress);
        }
    }

    public void removeGroupFileProgress(long msgId){
        if (mChatGalleryCardAdapter != null){
            mChatGalleryCardAdapter.removeGroupFileProgress(msgId);
        }
    }

    /**
     * Sets whether onResume reloads; passing false keeps the current list when the fragment is
     * resumed.
     */
    public void needReloadData(boolean isNeedRefresh){
        needReloadData = isNeedRefresh;
    }
}
