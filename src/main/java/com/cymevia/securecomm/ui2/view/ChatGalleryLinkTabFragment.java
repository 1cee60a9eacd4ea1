/*
 * Shows the link messages of one chat room, one-to-one or group, as a single-column card list, and
 * lets the user act on a chosen card. onResume or a swipe starts a background loader that reads
 * the room's links from SecureCommDBManager and posts them to the main-thread handler, which swaps
 * them into ChatGalleryCardAdapter or shows the empty layout. A card's more button opens a bottom
 * sheet. From there the user can jump back to the message in its chat room, forward it through the
 * host listener, or copy it into the safe box on a worker thread. A separate path schedules a
 * RemindWorker reminder through WorkManager after the user picks a valid time.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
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
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.LinkMessage;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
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

public class ChatGalleryLinkTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SendMessageCallBack {
    public static final String PARAM_GROUP_MSG_ID = "PARAM_GROUP_MSG_ID";
    public static final String PARAM_MSG_ID = "PARAM_MSG_ID";
    private static final String TAG = ChatGalleryLinkTabFragment.class.getSimpleName();
    /**
     * The what-code that mRunnable sets on both its branches, and the one code mHandler acts on by
     * refreshing the list.
     */
    private static final int REFRESH_CHAT_LINK_ADAPTER = 1;
    // 预加载安全檔案
    private static final int PRELOAD_SAFE_BOX_ADAPTER = 2;
    private static final int loadMoreCount = 15;
    private static final int thumbSize = 46;
    private boolean isFragmentActive = false;
    private boolean isGroup;
    /**
     * Set in onAttach, which throws unless the host implements the interface, so forwardClicked
     * can call it without a null check.
     */
    private OnChatGalleryFragmentInteractionListener mListener;
    private Dialog dialog = null;
    private boolean isNeedLoadMore = true;
    private Activity mActivity;
    private SecureCommDBManager dbManager; // 数据库管理类
    private String account; // 当前用户的account

    /**
     * Starts as the empty list handed to the adapter in onViewCreated. Each finished load replaces
     * it with the loader's own list, and the adapter then gets a copy of it.
     */
    private ArrayList<Object> chatMessageList;
    private RecyclerView linkRecyclerView;
    private ChatGalleryCardAdapter chatGalleryCardAdapter;

    /**
     * The latest loader thread. postIfCurrent compares the finishing thread against this field, so
     * a result from a superseded loader is dropped instead of shown.
     */
    private Thread mLoadChatGalleryThread;
    private long roomId;
    private Context mContext;

    public static ChatGalleryLinkTabFragment instance;

    private BottomSheetDialog mReminderBottomSheetDialog;
    private SendMessageManager sendMessageManager;
    private View bottomSheet;
    private BottomSheetBehavior mBehavior;

    private BottomSheetDialog mBottomSheetDialog;
    private boolean isNeedLoadCache = false;
    /**
     * Checked in onResume: while true, every resume reloads the link list. The host can turn it
     * off through needReloadData(boolean).
     */
    private boolean needReloadData = true;


    private TextView noDataTitleTxt;
    private TextView noDataDesTxt;
    private LinearLayout noDataLayout;

    /**
     * Same result as newInstance; both names build the fragment with its arguments bundle.
     */
    public static ChatGalleryLinkTabFragment getNewInstance(boolean isGroup, long roomId) {
        return ChatGalleryLinkTabFragment.newInstance(isGroup, roomId);
    }

    /**
     * Puts the group flag and room id under the keys that onCreateView reads back. Passing them as
     * arguments lets the framework restore them when it recreates the fragment.
     */
    public static ChatGalleryLinkTabFragment newInstance(boolean isGroup, long roomId) {
        ChatGalleryLinkTabFragment fragment = new ChatGalleryLinkTabFragment();
        Bundle args = new Bundle();
        args.putBoolean("PARAMS_ISGROUP", isGroup);
        args.putLong("PARAMS_ROOMID", roomId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the main account before onCreate, which uses it to open the database manager and
     * create the SendMessageManager. A host that does not implement the listener stops attachment
     * with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.account = PreferenceUtil.getInstance().getMainAccount();
        if (context instanceof OnChatGalleryFragmentInteractionListener) {
            mListener = (OnChatGalleryFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnChatGalleryFragmentInteractionListener");
        }
    }

    /**
     * Runs after onAttach, so account is already set here. chatMessageList must exist before
     * onViewCreated builds the adapter around it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        mActivity = getActivity();
        dbManager = SecureCommDBManager.getInstance(this.account);
        chatMessageList = new ArrayList<>();
        sendMessageManager = new SendMessageManager(this, account);
    }

    /**
     * isGroup and roomId stay false and 0 until this runs. Loads begin in onResume, which comes
     * after the view exists, so queries see the real room.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_gallery_media_tab, container, false);
        isFragmentActive = true;
        if (getArguments() != null) {
            isGroup = getArguments().getBoolean("PARAMS_ISGROUP");
            roomId = getArguments().getLong("PARAMS_ROOMID");
        }
        return view;
    }

    /**
     * Swipe-to-refresh goes through loadData, so a swipe during a running load starts nothing new.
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
     * Binds the empty-state views and the list, then creates the adapter over the current
     * chatMessageList. The only card action wired here is the more button, which opens the action
     * sheet.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        bottomSheet = view.findViewById(R.id.bottomSheet);
        // The in-layout sheet's behaviour. showBottomSheetDialog collapses it when it is expanded
        // before the dialog opens.
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        noDataLayout = view.findViewById(R.id.noDataLayout);
        noDataTitleTxt = view.findViewById(R.id.noDataTitleTxt);
        noDataDesTxt = view.findViewById(R.id.noDataDesTxt);
        linkRecyclerView = view.findViewById(R.id.mediaRecyclerView);
        // A span count of 1 turns the grid into a single column, one link card per row.
        linkRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 1));
        chatGalleryCardAdapter = new ChatGalleryCardAdapter(mContext, chatMessageList, linkRecyclerView, this.account);
        chatGalleryCardAdapter.setOnLinkClickListener(new ChatGalleryCardAdapter.OnLinkClickListener() {
            @Override
            public void onLinkItemClick(String link) {
            }

            @Override
            public void onMoreClick(Object messageBean) {
                showBottomSheetDialog(messageBean);
            }
        });
        linkRecyclerView.setAdapter(chatGalleryCardAdapter);

        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * A new dialog is inflated per tap, and the messageBean is captured by each row's click
     * listener. With the reminder and delete rows hidden, the sheet offers go to chat room,
     * forward, save to safe box and cancel.
     */
    private void showBottomSheetDialog(Object messageBean) {

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }


        final View view = getLayoutInflater().inflate(R.layout.chat_gallery_sheet_list, null);
        view.findViewById(R.id.lyt_reminder).setVisibility(View.GONE);

        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToChatRoomClicked(messageBean);
            }
        });

        view.findViewById(R.id.lyt_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forwardClicked(messageBean);
            }
        });


        view.findViewById(R.id.lyt_safebox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToSafeBoxClicked(messageBean);
            }
        });

        view.findViewById(R.id.lyt_delete).setVisibility(View.GONE);

        view.findViewById(R.id.lyt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBottomSheetDialog.dismiss();
            }
        });
        // Replaces the field with this new dialog. The forward, go-to-room and safe-box handlers
        // dismiss the dialog through this field.
        mBottomSheetDialog = new BottomSheetDialog((Context) mContext);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss makes the later null checks in forwardClicked,
        // goToChatRoomClicked and handleSafeBoxByMsgType skip dismissal once the sheet is gone.
        mBottomSheetDialog.setOnDismissListener(dialogInterface -> {
            mBottomSheetDialog = null;
        });
    }

    private void addToSafeBoxClicked(Object messageBean) {
        safeToSafeBox(messageBean);
    }

    /**
     * Stops with a no-permission alert when the safe box is disabled. Otherwise it picks the
     * one-to-one or group path from the bean's class and reloads the message from the database by
     * local id. The saved copy therefore comes from the stored row, not from the adapter's object.
     */
    private void safeToSafeBox(Object messageBean) {
        if (!GlobalData.isEnableSafeBox()) {
            this.showAlertDialog(null, this.getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        boolean isChatMessage = messageBean instanceof ChatMessage;

        // Any bean that is not a ChatMessage is cast to GroupChatMessage here.
        long msgId = isChatMessage ? ((ChatMessage) messageBean).getId() : ((GroupChatMessage) messageBean).getId();
        if (isChatMessage) {
            ChatMessage message = dbManager.getMessageById(msgId);
            safeDefaultMsgToSaveBox(message);
        } else {
            GroupChatMessage message = dbManager.getGroupMessageById(msgId);
            safeGroupMsgToSaveBox(message);
        }
    }

    // 儲存一般非群聊訊息到保險箱
    private void safeDefaultMsgToSaveBox(ChatMessage message) {
        // The check repeats here because safeToSafeBox is not the only possible caller of this
        // method.
        if (!GlobalData.isEnableSafeBox()) {
            this.showAlertDialog(null, this.getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        Tools.setMarketingMissionLog(12L, account);
        // The message fields are copied into locals on the calling thread, and the worker lambda
        // captures only these values and the message itself.
        long insGlobalMsgId = message.getGlobalId();
        long insServerTime = message.getServerTime();
        int insMsgType = message.getMsgType();
        String insMsg = message.getMsg();
        long insChatRoomId = message.getChatRoomId();
        // The row's time is the local device clock, while insServerTime keeps the message's own
        // server time.
        long insTime = System.currentTimeMillis();
        String insOwner = message.getOwner();

        Thread thread = new Thread(() -> {
            try {
                // The -1L, 1, "" and 0L arguments match the group path's call; only the group flag
                // differs, false here and true there. The returned id is the new safe box row's
                // key.
                long msgId = SecureCommDBManager.getInstance(this.account).saveSafeBoxMessages(insGlobalMsgId, -1L, insServerTime, insMsgType, insMsg, insChatRoomId, insTime, insOwner, 1, false, "", 0L);
                // The bean repeats the values just inserted under the returned id, so
                // SyncKeepModel and the status update below address that same row.
                SafeBoxMessageBean safeBoxMessageBean = new SafeBoxMessageBean(msgId, insGlobalMsgId, -1L, insServerTime, insMsgType, insMsg, insChatRoomId, insTime, insOwner, 1, false, "", 0L);
                handleSafeBoxByMsgType(insMsgType, message, safeBoxMessageBean);
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        });

        thread.start();
    }

    /**
     * Called on the worker threads started by the two save methods. It shows the success toast
     * through the host, so the host activity must be a BaseActivity, or the cast throws.
     */
    private String handleSafeBoxByMsgType(int msgType, Object messageBean, SafeBoxMessageBean safeBoxMessageBean) {
        BaseMessageBean baseMessageBean = messageBean instanceof ChatMessage ? (ChatMessage) messageBean : (GroupChatMessage) messageBean;
        String filePath = "";
        // Context.getDir creates the named private directory if it is absent. The returned File is
        // not kept, so the call is made only for that side effect.
        mActivity.getDir(ConstantUtil.getFilePath(this.account, "safebox"), Context.MODE_PRIVATE);
        ((BaseActivity) mActivity).showSavedSuccessfullyToast();
        if (this.mBottomSheetDialog != null)
            this.mBottomSheetDialog.dismiss();

        try {
            // Type 0 queues an upload of the new row by id and then sets that row's status to 100.
            // Types 2, 6 and 8 pass both the original message and the safe box bean to
            // SyncKeepModel's image, video and file savers. Other types get no work beyond the
            // inserted row.
            switch (msgType) {
                case 0:
                    SyncKeepModel.getInstance(this.account).uploadSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                    SecureCommDBManager.getInstance(this.account).updateSafeBoxStatusById(safeBoxMessageBean.getId(), 100);
                    break;
                case 2:
                    SyncKeepModel.getInstance(this.account).saveSafeBoxImage(baseMessageBean, safeBoxMessageBean, account);
                    break;
                case 6:
                    SyncKeepModel.getInstance(this.account).saveSafeBoxVideo(baseMessageBean, safeBoxMessageBean, account);
                    break;
                case 8:
                    SyncKeepModel.getInstance(this.account).saveSafeBoxFile(baseMessageBean, safeBoxMessageBean, account);
                    break;
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Group version of the safe box copy: the group id fills the room column and the group flag is
     * true. The rest matches safeDefaultMsgToSaveBox.
     */
    private void safeGroupMsgToSaveBox(GroupChatMessage message) {
        if (!GlobalData.isEnableSafeBox()) {
            this.showAlertDialog(null, this.getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        Tools.setMarketingMissionLog(12L, account);
        long insGlobalMsgId = message.getGlobalId();
        long insServerTime = message.getServerTime();
        int insMsgType = message.getMsgType();
        String insMsg = message.getMsg();
        long insChatRoomId = message.getGroupId();
        long insTime = System.currentTimeMillis();
        String insOwner = message.getOwner();
        Thread thread = new Thread(() -> {
            try {
                long msgId = SecureCommDBManager.getInstance(this.account).saveSafeBoxMessages(insGlobalMsgId, -1L, insServerTime, insMsgType, insMsg, insChatRoomId, insTime, insOwner, 1, true, "", 0L);
                SafeBoxMessageBean safeBoxMessageBean = new SafeBoxMessageBean(msgId, insGlobalMsgId, -1L, insServerTime, insMsgType, insMsg, insChatRoomId, insTime, insOwner, 1, true, "", 0L);
                handleSafeBoxByMsgType(insMsgType, message, safeBoxMessageBean);

            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        });

        thread.start();
    }

    /**
     * Wraps the single chosen message in a one-element list and hands it to the host, which
     * performs the forward.
     */
    private void forwardClicked(Object messageBean) {
        if (this.mBottomSheetDialog != null)
            this.mBottomSheetDialog.dismiss();
        ArrayList<Object> messageList = new ArrayList<Object>();
        messageList.add(messageBean);
        mListener.forwardMessage(messageList);
    }

    private void sortListNew(List<Object> msgList) {
        Collections.sort(msgList, (o1, o2) -> {
            int result = 0;
            if (o1 instanceof ChatMessage) {
                long t1 = ((ChatMessage) o1).getTime();
                long t2 = ((ChatMessage) o2).getTime();
                if (t1 < t2) {
                    result = -1;
                } else if (t1 > t2) {
                    result = 1;
                }
            } else if (o1 instanceof GroupChatMessage) {
                long t1 = ((GroupChatMessage) o1).getTime();
                long t2 = ((GroupChatMessage) o2).getTime();
                if (t1 < t2) {
                    result = -1;
                } else if (t1 > t2) {
                    result = 1;
                }
            }
            return result;
        });
    }

    private void sortList(List<ChatMessage> msgList) {
        Collections.sort(msgList, (o1, o2) -> {
            long t1 = o1.getTime();
            long t2 = o2.getTime();

            int result = 0;
            if (t1 < t2) {
                result = -1;
            } else if (t1 > t2) {
                result = 1;
            }
            return result;
        });
    }

    private void sortGroupList(List<GroupChatMessage> msgList) {
        Collections.sort(msgList, (o1, o2) -> {
            long t1 = o1.getTime();
            long t2 = o2.getTime();

            int result = 0;
            if (t1 < t2) {
                result = -1;
            } else if (t1 > t2) {
                result = 1;
            }
            return result;
        });
    }

    /**
     * Loads on every resume while needReloadData is true, which covers the first display and
     * returns from other screens.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (needReloadData) {
            loadData();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Unlike loadData, this starts a new loader even while one is running, and it does not call
     * showRefreshProgress. The newer thread becomes mLoadChatGalleryThread, so postIfCurrent shows
     * its result and drops the older one.
     */
    public void refreshMediaData() {
        // interrupt() only sets a flag that mRunnable never checks, so the old load can still
        // finish and post its list, but only the latest load thread's list is shown.
        if (mLoadChatGalleryThread != null && mLoadChatGalleryThread.isAlive()) {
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
     * Starts a loader only when none is alive. A call during a running load returns without effect
     * and relies on that load's result.
     */
    private void loadData() {
        if (mLoadChatGalleryThread == null || !mLoadChatGalleryThread.isAlive()) {
            mLoadChatGalleryThread = new Thread(mRunnable);
            mLoadChatGalleryThread.start();
            showRefreshProgress();
        }
    }


    private List<Object> getPreMessageList(int preCount, long lastTime) {
        List<ChatMessage> dataList = new ArrayList<ChatMessage>();
        ArrayList<ChatMessage> resultList = dbManager.getMessagesChatGalleryMedia(roomId, lastTime);
        dataList = new ArrayList<ChatMessage>(resultList);
        return new ArrayList<Object>(dataList);
    }

    private List<Object> getPreGroupMessageList(int preCount, long lastTime) {
        List<GroupChatMessage> dataList = new ArrayList<GroupChatMessage>();
        ArrayList<GroupChatMessage> resultList = dbManager.getGroupMessagesChatGalleryMedia(roomId, lastTime);
        dataList = new ArrayList<GroupChatMessage>(resultList);
        return new ArrayList<Object>(dataList);
    }

    /**
     * Both branches build a fresh list, fill it from getLinkMessageByRoomId with the matching
     * group flag, and post it under REFRESH_CHAT_LINK_ADAPTER. No shared list is touched off the
     * main thread.
     */
    private Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (isGroup) {
                List<LinkMessage> list = new ArrayList<LinkMessage>();
                handleChatLinkGroupList(list);
                Log.i(TAG, "group chat gallery load data");
                // The Message never enters the handler's queue. postIfCurrent passes it straight
                // to handleMessage inside a posted Runnable.
                Message msg = new Message();
                msg.what = REFRESH_CHAT_LINK_ADAPTER;
                msg.obj = list;
                postIfCurrent(msg);
            } else {
                List<LinkMessage> list = new ArrayList<LinkMessage>();
                handleChatLinkList(list);
                Log.i(TAG, "chat gallery load data");
                Message msg = new Message();
                msg.what = REFRESH_CHAT_LINK_ADAPTER;
                msg.obj = list;
                postIfCurrent(msg);
            }
        }
    };

    /**
     * Records the calling loader thread, then posts to the main handler. The posted code compares
     * that thread with the current mLoadChatGalleryThread when it runs. Example: loader A is
     * running, refreshMediaData starts B, and A finishes first. A's post then finds B in the field
     * and is dropped, so neither the list nor hideRefreshProgress is touched for A.
     */
    private void postIfCurrent(Message message) {
        Thread loader = Thread.currentThread();
        mHandler.post(() -> {
            if (loader == mLoadChatGalleryThread) {
                mHandler.handleMessage(message);
            }
        });
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs the
     * fragment. postIfCurrent uses it to move loader results onto that thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH_CHAT_LINK_ADAPTER) {
                handleRefreshChatLinkAdapter(msg);
            }
            // Runs after any message that reaches this method, whatever its what-code.
            hideRefreshProgress();
        }
    };

    /**
     * A null dbManager leaves the list empty, so the refresh shows the no-data layout instead of
     * failing.
     */
    private void handleChatLinkList(List<LinkMessage> list) {
        List<LinkMessage> tempList = new ArrayList<LinkMessage>();
        if (dbManager == null)
            return;
        tempList = dbManager.getLinkMessageByRoomId(roomId, false);
        list.addAll(tempList);
    }

    private void handleChatLinkGroupList(List<LinkMessage> list) {
        List<LinkMessage> tempList = new ArrayList<LinkMessage>();
        if (dbManager == null)
            return;
        tempList = dbManager.getLinkMessageByRoomId(roomId, true);
        list.addAll(tempList);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void hideRefreshProgress() {
    }

    private void showRefreshProgress() {
    }

    /**
     * Runs on the handler's thread with the list a current loader produced. An empty result shows
     * the no-data layout and does not call setItems, so the adapter keeps its earlier items hidden
     * behind that layout.
     */
    public void handleRefreshChatLinkAdapter(Message msg) {
        isNeedLoadMore = true;
        // mRunnable's list is an ArrayList of LinkMessage. Because generic types are erased at
        // runtime, this cast to ArrayList<Object> succeeds.
        chatMessageList = (ArrayList<Object>) msg.obj;
        if (chatMessageList.size() == 0) {
            showNoDataLayout();
        } else {

            noDataLayout.setVisibility(View.INVISIBLE);
            linkRecyclerView.setVisibility(View.VISIBLE);

            // The adapter gets its own copy, so a later reassignment of chatMessageList does not
            // change the shown items. The scroll then moves to the last index, for example
            // position 11 for 12 links.
            chatGalleryCardAdapter.setItems(new ArrayList<>(chatMessageList));
            linkRecyclerView.scrollToPosition(chatMessageList.size() - 1);
        }
    }

    private void showNoDataLayout() {
        noDataLayout.setVisibility(View.VISIBLE);
        linkRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Entry point of the reminder flow. isChatRoom selects GroupChatMessage casts in setReminder,
     * and false selects ChatMessage.
     */
    protected void customizeClicked(Object messageBean, String displayName, boolean isChatRoom) {
        showReminderScheduleTimeSelector(messageBean, displayName, isChatRoom);
    }

    /**
     * Builds a three-wheel picker for day, hour and minute. On confirm it turns the choice into an
     * absolute time, checks it with checkTaskTimeValid, and passes it to setReminder with the
     * custom code 1000.
     */
    private void showReminderScheduleTimeSelector(Object messageBean, String displayName, boolean isChatRoom) {
        View taskView = getLayoutInflater().inflate(R.layout.schedule_time_picker, null); //自定义layout
        Calendar reminderCalendar = Calendar.getInstance();


        NumberPicker datePicker = taskView.findViewById(R.id.numberPicker1);
        NumberPicker hourPicker = taskView.findViewById(R.id.numberPicker2);
        NumberPicker minutePicker = taskView.findViewById(R.id.numberPicker3);
        datePicker.setMinValue(0);
        // Thirty day entries, indices 0 to 29, labelled by Tools.getDateDisplayStr().
        datePicker.setMaxValue(29);
        datePicker.setDisplayedValues(Tools.getDateDisplayStr());
        // The wheels start ten minutes ahead of the current clock. For example, at 09:55 the hour
        // wheel shows 10 and the minute wheel shows 5.
        reminderCalendar.add(Calendar.MINUTE, 10);
        int hour = reminderCalendar.get(Calendar.HOUR_OF_DAY);
        int minute = reminderCalendar.get(Calendar.MINUTE);

        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setDisplayedValues(Tools.getNumberDisplayStr(24));
        hourPicker.setValue(hour);

        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(59);
        minutePicker.setDisplayedValues(Tools.getNumberDisplayStr(60));
        minutePicker.setValue(minute);
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(getString(R.string.title_schedule_msg));
        builder.setView(taskView);
        builder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Calendar calendar = Calendar.getInstance();
                int sHour = hourPicker.getValue();
                int sMinute = minutePicker.getValue();
                // Index 0 means today, taken from the current calendar. A later index is parsed
                // from its displayed label instead.
                if (datePicker.getValue() > 0) {
                    String selectDate = datePicker.getDisplayedValues()[datePicker.getValue()];
                    // The label is split on "-" into year, month and day. The month is reduced by
                    // 1 because Calendar months start at 0, so a month part of 3 becomes index 2.
                    calendar.set(Integer.parseInt(selectDate.split("-")[0]),
                            Integer.parseInt(selectDate.split("-")[1]) - 1,
                            Integer.parseInt(selectDate.split("-")[2]), sHour, sMinute);
                } else {
                    // This set call leaves seconds and milliseconds at their values from
                    // Calendar.getInstance(), so the trigger keeps the current second within the
                    // chosen minute.
                    calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), sHour, sMinute);
                }
                long triggerTime = calendar.getTimeInMillis();
                boolean isTimeValid = checkTaskTimeValid(triggerTime);
                if (isTimeValid) {
                    // The code 1000 selects setReminder's custom-time branch, which waits until
                    // triggerTime.
                    setReminder(1000, messageBean, displayName, isChatRoom, triggerTime);
                }
            }
        }).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

                dialog.cancel();

            }

        });
        AlertDialog ad = builder.create();
        ad.show();
        ad.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
    }

    /**
     * Rejects times earlier than eight minutes (480000 ms) past SyncTimeUtil's clock, and shows an
     * alert when it does. For example, with the clock at 10:00:00, 10:07 fails and 10:08:30
     * passes.
     */
    private boolean checkTaskTimeValid(long time) {
        boolean isValid = true;
        if (time < SyncTimeUtil.getTime() + 60 * 1000 * 8) {
            isValid = false;
            showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
        }
        return isValid;
    }

    /**
     * The preset codes 5, 15, 60, 180, 360 and 720 are minutes from now, and 1000 means the
     * absolute remindTime. The method computes the delay and the trigger time, records the
     * reminder, and enqueues a RemindWorker carrying the notification data.
     */
    protected void setReminder(int minute, Object messageBean, String displayName, boolean isChatRoom, long remindTime) {
        long remindId;
        long msgId;
        long selectedTime = 0;
        String message;
        int msgType;
        msgId = isChatRoom ? ((GroupChatMessage) messageBean).getId() : ((ChatMessage) messageBean).getId();
        message = isChatRoom ? ((GroupChatMessage) messageBean).getMsg() : ((ChatMessage) messageBean).getMsg();
        msgType = isChatRoom ? ((GroupChatMessage) messageBean).getMsgType() : ((ChatMessage) messageBean).getMsgType();
        selectedTime = remindTime;
        long scheduleTime = SyncTimeUtil.getTime();
        // For the preset codes, scheduleTime becomes now plus that many minutes in milliseconds.
        // For example, code 15 adds 900000.
        switch (minute) {
            case 5:
                scheduleTime += 5 * 60 * 1000;
                break;
            case 15:
                scheduleTime += 15 * 60 * 1000;
                break;
            case 60:
                scheduleTime += 60 * 60 * 1000;
                break;
            case 180:
                scheduleTime += 180 * 60 * 1000;
                break;
            case 360:
                scheduleTime += 360 * 60 * 1000;
                break;
            case 720:
                scheduleTime += 720 * 60 * 1000;
                break;
            default:
                break;
        }

        long delayTime = 0;
        TimeUnit timeUnit = TimeUnit.HOURS;
        long delayMinute = 0;
        // Preset codes delay by their own number of minutes and take scheduleTime as the trigger
        // time. Only the custom code measures its delay in milliseconds from the chosen moment.
        switch (minute) {
            case 5:


                delayTime = 5;
                delayMinute = scheduleTime;
                timeUnit = TimeUnit.MINUTES;
                break;
            case 15:
                delayTime = 15;
                delayMinute = scheduleTime;
                timeUnit = TimeUnit.MINUTES;
                break;
            case 60:
                delayTime = 60;
                delayMinute = scheduleTime;
                timeUnit = TimeUnit.MINUTES;
                break;
            case 180:
                delayTime = 180;
                delayMinute = scheduleTime;
                timeUnit = TimeUnit.MINUTES;
                break;
            case 360:
                delayTime = 360;
                delayMinute = scheduleTime;
                timeUnit = TimeUnit.MINUTES;
                break;
            case 720:
                delayTime = 720;
                delayMinute = scheduleTime;
                timeUnit = TimeUnit.MINUTES;
                break;
            case 1000:
                // custom time: wait until the selected moment
                delayTime = Math.max(0, selectedTime - SyncTimeUtil.getTime());
                // Example: with the clock at T and a selection at T + 1800000, the work waits
                // 1800000 ms and the confirmation shows the selected time.
                delayMinute = selectedTime;
                timeUnit = TimeUnit.MILLISECONDS;
                break;
            default:
                break;
        }


        // The message row is marked with note type 1 before the reminder row is saved. The saved
        // row stores delayMinute as its trigger time.
        if (isChatRoom) {
            dbManager.updateGroupMessageNoteType(msgId, 1);
            remindId = saveRemindMessage((GroupChatMessage) messageBean, delayMinute);
        } else {
            dbManager.updateMessageNoteType(msgId, 1);
            remindId = saveRemindMessage((ChatMessage) messageBean, delayMinute);
        }
        String account = PreferenceUtil.getInstance().getMainAccount();
        String text = getNotifyText(message, msgType, account);
        // RemindWorker receives the account, the app name as title, the reminder text, the
        // sender's display name, the local message id, and the reminder row id returned above.
        Data.Builder data = new Data.Builder();
        data.putString("account", account);
        data.putString("title", getString(R.string.app_name));
        data.putString("text", text);
        data.putString("sender", displayName);
        data.putLong("msgId", msgId);
        data.putLong("id", remindId);

        Data mData = data.build();
        // A one-time request that WorkManager holds for delayTime in timeUnit before running
        // RemindWorker.
        OneTimeWorkRequest mWorkRequest = new OneTimeWorkRequest.Builder(RemindWorker.class)
                .setInputData(mData)
                .setInitialDelay(delayTime, timeUnit)
                .build();
        WorkManager.getInstance().enqueue(mWorkRequest);

        // delayMinute is an absolute epoch-millisecond time, so it can be formatted directly for
        // the confirmation dialog.
        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(delayMinute));
        showAlertDialog(getString(R.string.title_note), getString(R.string.text_remind_added, timeStr), R.string.btn_remind_ok);
        Log.writeEventLogToFireBase(Log.K_set_reminder, null, mContext);

        Tools.setMarketingMissionLog(8L, account);
    }

    /**
     * Gives a generic reminder line unless the account's notify mode is 2. In mode 2 the text
     * comes from DataGenerator.getFullDisplayText for this message and type.
     */
    private String getNotifyText(String message, int msgType, String account) {
        String text = getString(R.string.btn_reminder) + ": " + getString(R.string.notify_msg);
        if (PreferenceUtil.getInstance().getNotifyMode(account) == 2) {
            text = getString(R.string.btn_reminder) + ": " + DataGenerator.getFullDisplayText(message, msgType);
        }
        return text;
    }


    /**
     * The reminder row stores the message's global id and owner, with the current synced time as
     * send time and `time` as the trigger time. The group overload below differs only in using the
     * group id and passing true.
     */
    private long saveRemindMessage(ChatMessage message, long time) {
        long roomId = message.getChatRoomId();
        long msgId = message.getGlobalId();
        String msg = message.getMsg();
        int msgType = message.getMsgType();
        String account = message.getOwner();
        long sendTime = SyncTimeUtil.getTime();
        long remindId = dbManager.saveRemindMessage(roomId, msgId, msg, msgType, account, sendTime, time, false);
        return remindId;
    }

    private long saveRemindMessage(GroupChatMessage message, long time) {
        long roomId = message.getGroupId();
        long msgId = message.getGlobalId();
        String msg = message.getMsg();
        int msgType = message.getMsgType();
        String account = message.getOwner();
        long sendTime = SyncTimeUtil.getTime();
        long remindId = dbManager.saveRemindMessage(roomId, msgId, msg, msgType, account, sendTime, time, true);
        return remindId;
    }


    /**
     * Uses the platform AlertDialog. The button colour is set after show(), because getButton
     * returns the button only once the dialog has been shown.
     */
    private void showAlertDialog(String title, String message, int res) {
        android.app.AlertDialog ad = new android.app.AlertDialog.Builder(mContext).setTitle(title).setMessage(message).setPositiveButton(res, null).setCancelable(true).show();
        ad.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
    }


    /**
     * A group tab accepts only GroupChatMessage and a one-to-one tab only ChatMessage; other beans
     * get the message-gone dialog. In the one-to-one branch a missing room record does nothing but
     * close the sheet.
     */
    private void goToChatRoomClicked(Object messageBean) {
        long msgId;
        if (messageBean == null) {
            showMessageNotExistsDialog();
        } else if (isGroup && messageBean instanceof GroupChatMessage) {
            msgId = ((GroupChatMessage) messageBean).getId();
            GroupInfo groupInfo = dbManager.getGroupInfoById(roomId);
            goGroupChatRoom(groupInfo, msgId);
        } else if (!isGroup && messageBean instanceof ChatMessage) {

            ChatRoom roomBean = dbManager.getChatRoomByID(roomId);
            if (roomBean != null) {
                Contact contact = dbManager.getContactById(roomBean.getContactId());
                msgId = ((ChatMessage) messageBean).getId();
                goChatRoom(contact, roomBean, msgId);
            }
        } else {
            showMessageNotExistsDialog();
        }
        if (mBottomSheetDialog != null)
            mBottomSheetDialog.dismiss();
    }

    /**
     * Ends the gallery activity with RESULT_OK and an intent that carries the action name and the
     * local message id under PARAM_MSG_ID, for the caller to scroll to.
     */
    private void goChatRoom(Contact mContact, ChatRoom mChatRoomBean, long msgId) {
        Intent data = new Intent();
        data.setAction("ACTION_GOTO_CHATROOM_MSGID");
        data.putExtra(PARAM_MSG_ID, msgId);
        mActivity.setResult(Activity.RESULT_OK, data);
        mActivity.finish();
    }

    /**
     * Group counterpart of goChatRoom; the message id travels under PARAM_GROUP_MSG_ID with the
     * group action name.
     */
    private void goGroupChatRoom(GroupInfo groupInfo, long msgId) {
        Intent data = new Intent();
        data.setAction("ACTION_GOTO_GROUP_CHATROOM_MSGID");
        data.putExtra(PARAM_GROUP_MSG_ID, msgId);
        mActivity.setResult(Activity.RESULT_OK, data);
        mActivity.finish();
    }

    private void showMessageNotExistsDialog() {
        AlertDialog ad = new AlertDialog.Builder(mContext).
                setTitle("").setMessage(getString(R.string.search_message_disappeared))
                .setPositiveButton(getString(R.string.btn_ok), null).show();
    }

    /**
     * Interrupts the loader if one exists; the note at refreshMediaData explains what that
     * interrupt does.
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
     * Lets the host choose whether the next onResume reloads the list.
     */
    public void needReloadData(boolean needRefresh){
        needReloadData = needRefresh;
    }


    /**
     * Callbacks from the SendMessageManager made in onCreate, one method per SendMessageCallBack
     * event.
     */
    @Override
    public void resendTimeOut() {

    }

    @Override
    public void sendMessageSuccess() {

    }

    @Override
    public void toastMessage(int msgNum) {

    }

    @Override
    public void showErrorToast() {

    }

    @Override
    public void deliveryComplete() {

    }

    @Override
    public void sendScheduleMessageSuccess(long serverTime) {

    }

    @Override
    public void sendScheduleMessageFail(int msgId, int resultCode) {

    }

    @Override
    public void deleteScheduleMessageSuccess() {

    }

    @Override
    public void deleteScheduleMessageFail(int msgId, int resultCode) {

    }

    @Override
    public void saveMessageDone() {

    }

    @Override
    public void sendPinMessageSuccess() {

    }

    @Override
    public void refreshRoomUI() {

    }

    @Override
    public void setFileUploadingProgress(long localId, int progress, boolean isGroupChat) {

    }

    @Override
    public void setVideoUploadingProgress(long localId, int progress, boolean isGroupChat) {

    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface OnChatGalleryFragmentInteractionListener {
        /**
         * Receives the one-element list built by forwardClicked.
         */
        void forwardMessage(ArrayList<Object> messageList);

        void showStfalconImageViewer(Object messageBean, int position, int list);

        void onPlayVideoUri(Uri uri, Object messageBean);

        void onDownloadFile(Object messageBean);

        void onDownloadVideo(Object messageBean);

        void onOpenFile(File file, String fileType);

        void showProgressDialog();

        void hideProgressDialog();

        void onShowImageDetail(Object messageBean);
    }
}
