/*
 * Shows the image messages of one direct or group chat room in a three-column grid, and lets the
 * user set timed reminders on a message or return a message id to the calling activity. Loading
 * runs off the main thread: loadData or refreshMediaData starts a thread running mRunnable, which
 * reads the room's image messages from the database and sorts them oldest first. postIfCurrent
 * hands the result to mHandler, and handleRefreshChatGalleryAdapter then swaps the list and the
 * adapter contents on the handler's thread. onAttach must run before onCreate, because it sets the
 * account that onCreate uses to open the database manager. Reminders go from a time picker dialog
 * through checkTaskTimeValid to setReminder. setReminder marks the message, stores a reminder row
 * and enqueues a delayed WorkManager job.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatGalleryMediaAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;
import com.cymevia.securecomm.worker.RemindWorker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the SendMessageCallBack for its own SendMessageManager. Every callback method below has
 * an empty body, so send events reported to this fragment change nothing on screen.
 */
public class ChatGalleryMediaTabFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, SendMessageCallBack {
  private static final String TAG = "ChatGalleryMediaTabFragment";

  /**
   * Extra keys of the result Intent that goChatRoom and goGroupChatRoom hand back to the calling
   * activity. Each carries the selected message id.
   */
  public static final String PARAM_MSG_ID = "PARAM_MSG_ID";
  public static final String PARAM_GROUP_MSG_ID = "PARAM_GROUP_MSG_ID";

  private OnChatGalleryFragmentInteractionListener mListener;

  private RecyclerView mediaRecyclerView;


  private LinearLayout noDataLayout;

  private TextView noDataDesTxt;
  private TextView noDataTitleTxt;


  private static final int thumbSize = 46;
  private static final int loadMoreCount = 15;

  /**
   * The what code mHandler checks. Only messages with this code trigger
   * handleRefreshChatGalleryAdapter.
   */
  private static final int REFRESH_SAFE_BOX_ADAPTER = 1;
  private static final int PRELOAD_SAFE_BOX_ADAPTER = 2;


  /**
   * isFragmentActive is true only between onCreateView and onDestroyView. isNeedLoadCache is
   * cleared in onPause and set in onDestroy. needReloadData decides whether onResume starts a
   * load.
   */
  private boolean isFragmentActive = false;
  private boolean isNeedLoadMore = true;
  private boolean isNeedLoadCache = false;
  private boolean needReloadData = true;
  private View bottomSheet;
  private BottomSheetBehavior mBehavior;
  private BottomSheetDialog mBottomSheetDialog;

  private ChatGalleryMediaAdapter chatGalleryMediaAdapter;

  /**
   * Latest loader thread. postIfCurrent compares against it when a result is delivered, so
   * replacing this field makes any older thread's result be dropped.
   */
  private Thread mLoadChatGalleryThread;
  private Dialog dialog = null;

  private SecureCommDBManager dbManager;
  /**
   * Starts empty and is handed to the adapter in onViewCreated. Each successful load replaces it
   * with the loaded list, and the click listener indexes into it. It must hold the same items, in
   * the same order, as the adapter's copy.
   */
  private ArrayList<Object> chatMessageList;
  private String account;

  public static ChatGalleryMediaTabFragment instance;

  /**
   * Both are read from the arguments in onCreateView. They select which DB queries run. If there
   * are no arguments, they keep their defaults of false and 0.
   */
  private boolean isGroup;
  private long roomId;

  private Context mContext;
  private Activity mActivity;
  private SendMessageManager sendMessageManager;


  public static ChatGalleryMediaTabFragment getNewInstance(boolean isGroup, long roomId) {
    // Same as newInstance. It adds no extra setup.
    return ChatGalleryMediaTabFragment.newInstance(isGroup, roomId);
  }

  /**
   * @return A new instance of fragment
   */
  public static ChatGalleryMediaTabFragment newInstance(boolean isGroup, long roomId) {
    ChatGalleryMediaTabFragment fragment = new ChatGalleryMediaTabFragment();
    Bundle args = new Bundle();
    // These keys must match the ones onCreateView reads. A mismatch silently yields isGroup false
    // and roomId 0.
    args.putBoolean("PARAMS_ISGROUP", isGroup);
    args.putLong("PARAMS_ROOMID", roomId);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Context context) {
    // Reads the main account here because onCreate needs it for SecureCommDBManager.getInstance.
    // The host context must implement the listener interface, or attaching throws a
    // RuntimeException.
    super.onAttach(context);

    account = PreferenceUtil.getInstance().getMainAccount();

    if (context instanceof OnChatGalleryFragmentInteractionListener) {
      mListener = (OnChatGalleryFragmentInteractionListener) context;
    } else {
      throw new RuntimeException(context.toString()
          + " must implement OnChatGalleryFragmentInteractionListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mContext = getContext();
    mActivity = getActivity();
    // The database manager is per account, so all queries and reminder writes in this fragment go
    // to the main account's data.
    dbManager = SecureCommDBManager.getInstance(account);
    chatMessageList = new ArrayList<Object>();
    // Registers this fragment as the send callback.
    sendMessageManager = new SendMessageManager(this, account);

  }

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_chat_gallery_media_tab, container, false);
    isFragmentActive = true;

    // The arguments are read here rather than in onCreate, so roomId and isGroup are valid only
    // once the view exists. mRunnable runs after that, through onResume.
    if (getArguments() != null) {
      isGroup = getArguments().getBoolean("PARAMS_ISGROUP");
      roomId = getArguments().getLong("PARAMS_ROOMID");
    }


    return root;
  }

  @Override
  public void onRefresh() {
    // Routes a swipe through loadData, so a refresh during a running load is ignored instead of
    // starting a second thread.
    this.loadData();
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

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    bottomSheet = view.findViewById(R.id.bottomSheet);
    mBehavior = BottomSheetBehavior.from(bottomSheet);

    noDataLayout = view.findViewById(R.id.noDataLayout);
    noDataTitleTxt = view.findViewById(R.id.noDataTitleTxt);
    noDataDesTxt = view.findViewById(R.id.noDataDesTxt);
    mediaRecyclerView = view.findViewById(R.id.mediaRecyclerView);

    // Three columns with 2dp spacing. The trailing true passed to SpacingItemDecoration is kept as
    // it stands.
    mediaRecyclerView.setLayoutManager(new GridLayoutManager(mContext, 3));
    mediaRecyclerView.addItemDecoration(new SpacingItemDecoration(3, Tools.dpToPx(mActivity, 2), true));

    chatGalleryMediaAdapter = new ChatGalleryMediaAdapter(mContext, chatMessageList, account);
    // The lambda reads the chatMessageList field when the click happens, not when the listener is
    // set. After a refresh, it therefore indexes the newly loaded list. The host receives the
    // item, its position and the total count.
    chatGalleryMediaAdapter.setClickListener((view1, position) -> {
      if (mListener != null) {
        mListener.showStfalconImageViewer(chatMessageList.get(position), position, chatMessageList.size());
      }
    });
    mediaRecyclerView.setAdapter(chatGalleryMediaAdapter);

    super.onViewCreated(view, savedInstanceState);
  }

  /**
   * Orders by getTime, ascending. The type of the first argument chooses the cast for both
   * arguments, so a list mixing ChatMessage and GroupChatMessage would throw ClassCastException.
   * Items of any other type compare as equal.
   */
  private void sortListNew(List<Object> itemList) {
    Collections.sort(itemList, (object, t1) -> {
      if (object instanceof ChatMessage) {
        if (((ChatMessage) object).getTime() < ((ChatMessage) t1).getTime()) {
          return -1;
        }
        if (((ChatMessage) object).getTime() > ((ChatMessage) t1).getTime()) {
          return 1;
        }
      } else if (object instanceof GroupChatMessage) {
        if (((GroupChatMessage) object).getTime() < ((GroupChatMessage) t1).getTime()) {
          return -1;
        }
        if (((GroupChatMessage) object).getTime() > ((GroupChatMessage) t1).getTime()) {
          return 1;
        }
      }

      return 0;
    });

  }

  /**
   * Ascending by time. For example, times 300, 100, 200 become 100, 200, 300. Comparing with < and
   * > avoids the overflow that casting a long difference to int could cause. Collections.sort is
   * stable, so messages with equal times keep their query order.
   */
  private void sortList(List<ChatMessage> chatMessages) {
    Collections.sort(chatMessages, (chatMessage, t1) -> {
      if (chatMessage.getTime() < t1.getTime()) {
        return -1;
      }
      if (chatMessage.getTime() > t1.getTime()) {
        return 1;
      }
      return 0;
    });
  }

  /**
   * Same ordering as sortList, for group messages.
   */
  private void sortGroupList(List<GroupChatMessage> chatMessages) {
    Collections.sort(chatMessages, (chatMessage, t1) -> {
      if (chatMessage.getTime() < t1.getTime()) {
        return -1;
      }
      if (chatMessage.getTime() > t1.getTime()) {
        return 1;
      }
      return 0;
    });
  }

  @Override
  public void onResume() {
    super.onResume();
    // needReloadData defaults to true, so every resume reloads the gallery unless the host has
    // turned it off through needReloadData(false).
    if (needReloadData) {
      loadData();
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Starts a new load even while one is running. The old thread is only interrupted, not joined,
   * and mRunnable never checks the interrupt flag. Both threads can therefore post a result, but
   * only the result of the latest load thread is applied.
   */
  public void refreshMediaData() {
    if (mLoadChatGalleryThread != null && mLoadChatGalleryThread.isAlive()) {
      mLoadChatGalleryThread.interrupt();
      mLoadChatGalleryThread = null;
      mLoadChatGalleryThread = new Thread(mRunnable);
      mLoadChatGalleryThread.start();
    } else {
      // No loader is running, so this just starts one. Unlike loadData, it does not call
      // showRefreshProgress.
      mLoadChatGalleryThread = new Thread(mRunnable);
      mLoadChatGalleryThread.start();
    }
  }

  private void loadData() {
    // Starts a load only when no loader thread is alive. A request made while one is running is
    // dropped, and the running load's result stands in for it.
    if (mLoadChatGalleryThread == null || !mLoadChatGalleryThread.isAlive()) {
      mLoadChatGalleryThread = new Thread(mRunnable);
      mLoadChatGalleryThread.start();
      showRefreshProgress();
    }
  }

  /**
   * Runs on the loader thread. The list is built, filled and sorted locally, and only then handed
   * over. The main thread therefore never sees a partly filled list.
   */
  private Runnable mRunnable = new Runnable() {
    @Override
    public void run() {
      if (isGroup) {
        List<GroupChatMessage> groupMessageList = new ArrayList<>();
        handleChatGalleryGroupList(groupMessageList);
        sortGroupList(groupMessageList);

        // The Message is never queued. postIfCurrent passes it straight to mHandler.handleMessage
        // inside a posted Runnable, so only what and obj matter.
        Message message = new Message();
        message.what = REFRESH_SAFE_BOX_ADAPTER;
        Log.i(TAG, "group chat gallery load data");

        message.obj = groupMessageList;
        postIfCurrent(message);
      } else {
        List<ChatMessage> messageList = new ArrayList<ChatMessage>();
        handleChatGalleryList(messageList);

        sortList(messageList);

        Message message = new Message();
        message.what = REFRESH_SAFE_BOX_ADAPTER;
        Log.i(TAG, "chat gallery load data");

        message.obj = messageList;
        postIfCurrent(message);
      }
    }
  };

  /**
   * Queries by the fragment's roomId field and earliestMsgId, then copies the result into a new
   * ArrayList typed as Object.
   */
  private List<Object> getPreMessageList(int chatRoomId, long earliestMsgId) {
    List<ChatMessage> messageList = new ArrayList<ChatMessage>();
    messageList = dbManager.getMessagesChatGalleryMedia(roomId, earliestMsgId);
    return new ArrayList<>(messageList);
  }

  /**
   * Group variant: queries by the roomId field, then copies into an Object list.
   */
  private List<Object> getPreGroupMessageList(int chatRoomId, long earliestMsgId) {
    List<GroupChatMessage> groupMessageList = new ArrayList<GroupChatMessage>();
    groupMessageList = dbManager.getGroupMessagesChatGalleryMedia(roomId, earliestMsgId);
    return new ArrayList<>(groupMessageList);
  }

  /**
   * Captures the loader thread that calls this method. The identity check runs later on the
   * handler's thread, against the field's value at that moment. Example: thread A is replaced by
   * thread B through refreshMediaData. A finishes first, but the field already holds B, so A's
   * list is discarded and only B's list reaches the adapter.
   */
  private void postIfCurrent(Message message) {
    Thread loader = Thread.currentThread();
    mHandler.post(() -> {
      if (loader == mLoadChatGalleryThread) {
        mHandler.handleMessage(message);
      }
    });
  }

  private void hideRefreshProgress(){

  }

  private void showRefreshProgress(){

  }
  /**
   * Appends to the caller's list instead of returning a new one. If dbManager is null, the list
   * stays empty, and the gallery ends up showing the no-data layout.
   */
  private void handleChatGalleryList(List<ChatMessage> messageList) {
    List<ChatMessage> itemList = new ArrayList<ChatMessage>();
    if (dbManager == null) return;
    messageList.addAll(dbManager.getImageMessages(roomId));
  }

  /**
   * Group variant: appends the group's image messages for roomId.
   */
  private void handleChatGalleryGroupList(List<GroupChatMessage> messageList) {
    List<GroupChatMessage> itemList = new ArrayList<GroupChatMessage>();
    if (dbManager == null) return;
    messageList.addAll(dbManager.getGroupImageMessages(roomId));
  }

  @Override
  public void onDetach() {
    super.onDetach();

  }

  /**
   * Runs on mHandler's thread. msg.obj must be an ArrayList. An empty result shows the no-data
   * layout and leaves the adapter's previous items unchanged. Otherwise the adapter gets a copy of
   * the list, and the grid scrolls to the last item, the newest, since loads are sorted ascending.
   * For example, 12 items scroll to position 11.
   */
  public void handleRefreshChatGalleryAdapter(Message msg) {
    isNeedLoadMore = true;
    // The unchecked cast works because the loader builds an ArrayList, and generic types are
    // erased at runtime.
    chatMessageList = (ArrayList<Object>) msg.obj;
    if (chatMessageList.size() == 0) {
      showNoDataLayout();
    } else {
      noDataLayout.setVisibility(View.INVISIBLE);
      mediaRecyclerView.setVisibility(View.VISIBLE);
      chatGalleryMediaAdapter.setItems(new ArrayList<Object>(chatMessageList));
      mediaRecyclerView.scrollToPosition(chatMessageList.size() - 1);
    }
  }

  private void showNoDataLayout() {
    // INVISIBLE rather than GONE, so each view keeps its layout space while hidden.
    noDataLayout.setVisibility(View.VISIBLE);
    mediaRecyclerView.setVisibility(View.INVISIBLE);
  }


  protected void customizeClicked(Object object, String title, boolean isGroup) {
    // Entry point for picking a custom reminder time. The object must be a GroupChatMessage when
    // isGroup is true and a ChatMessage otherwise, because setReminder casts it that way.
    showReminderScheduleTimeSelector(object, title, isGroup);
  }

  private void showReminderScheduleTimeSelector(Object message, String title, boolean isGroup) {
    View container = getLayoutInflater().inflate(R.layout.schedule_time_picker, null);

    Calendar calendar = Calendar.getInstance();

    NumberPicker monthAndDay = container.findViewById(R.id.numberPicker1);
    NumberPicker hour = container.findViewById(R.id.numberPicker2);
    NumberPicker minute = container.findViewById(R.id.numberPicker3);
    // Day picker indexes run from 0 to 29, and index 0 means today. Tools.getDateDisplayStr must
    // supply at least 30 labels, because NumberPicker rejects a displayed-values array shorter
    // than its range.
    monthAndDay.setMinValue(0);
    monthAndDay.setMaxValue(29);
    monthAndDay.setDisplayedValues(Tools.getDateDisplayStr());

    // Presets hour and minute to ten minutes from now. For example, at 14:55 the pickers show
    // 15:05. That clears the eight-minute minimum in checkTaskTimeValid with two minutes to spare.
    calendar.add(Calendar.MINUTE, 10);
    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    int minValue = calendar.get(Calendar.MINUTE);

    hour.setMinValue(0);//from array first value
    //Specify the maximum value/number of NumberPicker
    hour.setMaxValue(23);//to array last value
    hour.setDisplayedValues(Tools.getNumberDisplayStr(24));
    //Set current value
    hour.setValue(hourOfDay);

    minute.setMinValue(0);//from array first value
    //Specify the maximum value/number of NumberPicker
    minute.setMaxValue(59);//to array last value
    minute.setDisplayedValues(Tools.getNumberDisplayStr(60));
    //Set current value
    minute.setValue(minValue);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);

    dialogBuilder.setTitle(getString(R.string.title_schedule_msg));
    dialogBuilder.setView(container);

    dialogBuilder.setCancelable(false)
        .setPositiveButton(getString(R.string.btn_done), (dialogInterface, i) -> {
          Calendar time = Calendar.getInstance();
          int selectedHour = hour.getValue();
          int selectedMinute = minute.getValue();
          // For a day other than today, the label is split on '-' as year, month, day. The month
          // is lowered by one because Calendar months start at 0, so month 3 becomes index 2.
          if (monthAndDay.getValue() > 0) {
            String date = monthAndDay.getDisplayedValues()[monthAndDay.getValue()];
            int year = Integer.parseInt(date.split("-")[0]);
            int month = Integer.parseInt(date.split("-")[1]) -1;
            int day = Integer.parseInt(date.split("-")[2]);
            // Calendar.set leaves seconds and milliseconds as they were, so taskTime carries the
            // current second and millisecond.
            time.set(year, month, day, selectedHour, selectedMinute);
          }else{
            time.set(time.get(Calendar.YEAR), time.get(Calendar.MONTH), time.get(Calendar.DAY_OF_MONTH), selectedHour, selectedMinute);
          }

          long taskTime = time.getTimeInMillis();
          if(checkTaskTimeValid(taskTime)){
            // Mode 1000 tells setReminder to use taskTime as an absolute time instead of a preset
            // offset.
            setReminder(1000, message, title, isGroup, taskTime);
          }
        }).setNegativeButton(getString(R.string.btn_cancel), (dialogInterface, i) -> dialogInterface.cancel());
    AlertDialog alertDialog = dialogBuilder.create();
    alertDialog.show();
    // getButton returns the buttons only after show(), so the colors are set afterwards.
    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
  }

  /**
   * Requires the time to be at least 8 minutes (480,000 ms) after SyncTimeUtil's clock. The check
   * is strict <, so exactly 8 minutes passes. Example: with the clock at 10:00:30, 10:08:30 is
   * accepted and 10:07:30 shows the invalid-time dialog.
   */
  private boolean checkTaskTimeValid(long taskTime) {
    long currentTime = SyncTimeUtil.getTime();
    if(taskTime < currentTime + 1000 * 60 * 8){
      showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_time_invalid), R.string.btn_ok);
      return false;
    }
    return true;
  }

  /**
   * Modes 5, 15, 60, 180, 360 and 720 are delays in minutes from now. Mode 1000 uses customizeTime
   * as an absolute time. Any other mode leaves the delay and realExecTime at 0. The method then
   * marks the message, stores a reminder row, enqueues the worker, shows a confirmation and logs
   * events.
   */
  protected void setReminder(int mode, Object message, String title, boolean isGroup, long customizeTime) {
    long msgId = 0;
    if (isGroup) {
      msgId = ((GroupChatMessage) message).getId();

    } else {
      msgId = ((ChatMessage) message).getId();
    }

    String displayText = isGroup ? ((GroupChatMessage) message).getMsg() : ((ChatMessage) message).getMsg();
    int msgType = isGroup ? ((GroupChatMessage) message).getMsgType() : ((ChatMessage) message).getMsgType();

    long delayTime = 0;
    long realExecTime = 0;
    TimeUnit unit = TimeUnit.HOURS;

    switch (mode) {
      case 5:
        delayTime = 5;
        unit = TimeUnit.MINUTES;
        // delayTime is a long, so the product is computed in long arithmetic. Mode 60, for
        // example, yields 3,600,000 ms.
        realExecTime = SyncTimeUtil.getTime() + 1000 * 60 * delayTime;
        break;
      case 15:
        delayTime = 15;
        unit = TimeUnit.MINUTES;
        realExecTime = SyncTimeUtil.getTime() + 1000 * 60 * delayTime;
        break;
      case 60:
        delayTime = 60;
        unit = TimeUnit.MINUTES;
        realExecTime = SyncTimeUtil.getTime() + 1000 * 60 * delayTime;
        break;
      case 180:
        delayTime = 180;
        unit = TimeUnit.MINUTES;
        realExecTime = SyncTimeUtil.getTime() + 1000 * 60 * delayTime;
        break;
      case 360:
        delayTime = 360;
        unit = TimeUnit.MINUTES;
        realExecTime = SyncTimeUtil.getTime() + 1000 * 60 * delayTime;
        break;
      case 720:
        delayTime = 720;
        unit = TimeUnit.MINUTES;
        realExecTime = SyncTimeUtil.getTime() + 1000 * 60 * delayTime;
        break;
      case 1000:
        // The delay is the remaining time in milliseconds. A custom time 20 minutes ahead gives
        // 1,200,000.
        delayTime = customizeTime - SyncTimeUtil.getTime();
        unit = TimeUnit.MILLISECONDS;
        realExecTime = customizeTime;
        break;
      default:
        break;
    }

    // Sets the message's note type to 1, then saves the reminder. The returned reminder id travels
    // to the worker under "id".
    long reminderId = 0;
    if (isGroup) {
      dbManager.updateGroupMessageNoteType(msgId, 1);
      reminderId = saveRemindMessage((GroupChatMessage) message, realExecTime);
    } else {
      dbManager.updateMessageNoteType(msgId, 1);
      reminderId = saveRemindMessage((ChatMessage) message, realExecTime);
    }

    String myAccount = PreferenceUtil.getInstance().getMainAccount();
    // The text shown in the reminder notification depends on the account's notify mode (see
    // getNotifyText).
    String remindText = getNotifyText(displayText, msgType, myAccount);

    Data.Builder builder = new Data.Builder();
    builder.putString("account", myAccount);
    builder.putString("title", getString(R.string.app_name));
    builder.putString("text", remindText);
    builder.putString("sender", title);
    builder.putLong("msgId", msgId);
    builder.putLong("id", reminderId);

    Data myData = builder.build();

    // The initial delay is measured from enqueueing, so realExecTime is only approximate by the
    // time the work runs.
    OneTimeWorkRequest myWorkRequest =
        new OneTimeWorkRequest.Builder(RemindWorker.class)
            .setInputData(myData)
            .setInitialDelay(delayTime, unit)
            .build();
    WorkManager.getInstance().enqueue(myWorkRequest);

    // realExecTime is formatted in the default locale and time zone for the confirmation dialog.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
    String formattedDate = simpleDateFormat.format(new Date(realExecTime));

    String text = getString(R.string.text_remind_added, formattedDate);
    showAlertDialog(getString(R.string.title_note), text, R.string.btn_remind_ok);

    Log.writeEventLogToFireBase(Log.K_set_reminder, null, mContext);

    Tools.setMarketingMissionLog(8, myAccount);
  }

  /**
   * By default the text is a generic notice without message content. Only notify mode 2 includes
   * the message's full display text.
   */
  private String getNotifyText(String displayText, int msgType, String myAccount) {
    String text = getString(R.string.btn_reminder) + ": " + getString(R.string.notify_msg);
    if (PreferenceUtil.getInstance().getNotifyMode(myAccount) == 2) {
      text = getString(R.string.btn_reminder) + ": " + DataGenerator.getFullDisplayText(displayText, msgType);
    }
    return text;
  }

  /**
   * Stores the reminder under the chat room id. The final false marks it as a direct-chat
   * reminder. The send time comes from SyncTimeUtil, not the device clock.
   */
  private long saveRemindMessage(ChatMessage chatMessage, long reminderTime) {
    long receiver = chatMessage.getChatRoomId();
    long localId = chatMessage.getGlobalId();
    String message = chatMessage.getMsg();
    int messageType = chatMessage.getMsgType();
    String owner = chatMessage.getOwner();
    long sendTime = SyncTimeUtil.getTime();

    return dbManager.saveRemindMessage(receiver, localId, message, messageType, owner, sendTime, reminderTime, false);
  }

  /**
   * Stores the reminder under the group id. The final true marks it as a group reminder.
   */
  private long saveRemindMessage(GroupChatMessage chatMessage, long reminderTime) {
    long receiver = chatMessage.getGroupId();
    long localId = chatMessage.getGlobalId();
    String message = chatMessage.getMsg();
    int messageType = chatMessage.getMsgType();
    String owner = chatMessage.getOwner();
    long sendTime = SyncTimeUtil.getTime();

    return dbManager.saveRemindMessage(receiver, localId, message, messageType, owner, sendTime, reminderTime, true);
  }

  private void showAlertDialog(String title, String message, int resId) {
    android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(mContext)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButton(resId, null)
        .setCancelable(true).show();

    // Same as elsewhere: the button exists only after show().
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Tools.getAttrColor(mContext, R.attr.color_text_highlight));
  }

  /**
   * A null message, or one whose type does not match isGroup, shows the "message disappeared"
   * dialog. A direct message whose chat room is missing does nothing visible. In every case an
   * open bottom-sheet dialog is dismissed.
   */
  private void goToChatRoomClicked(Object message) {
    if (message == null) {
      showMessageNotExistsDialog();
    } else {
      if (isGroup && message instanceof GroupChatMessage) {
        long msgId = ((GroupChatMessage) message).getId();
        GroupInfo groupInfo = dbManager.getGroupInfoById(roomId);
        goGroupChatRoom(groupInfo, msgId);
      } else if (!isGroup && message instanceof ChatMessage) {
        ChatRoom chatRoom = dbManager.getChatRoomByID(roomId);
        if (chatRoom != null) {
          long msgId = ((ChatMessage) message).getId();
          Contact contact = dbManager.getContactById(chatRoom.getContactId());
          goChatRoom(contact, chatRoom, msgId);
        }
      } else {
        showMessageNotExistsDialog();
      }
    }
    if (mBottomSheetDialog != null) {
      mBottomSheetDialog.dismiss();
    }
  }

  /**
   * Only msgId goes into the result. The calling activity receives it with RESULT_OK, and this
   * activity then finishes.
   */
  private void goChatRoom(Contact contact, ChatRoom chatRoom, long msgId) {
    Intent intent = new Intent();
    intent.putExtra(PARAM_MSG_ID, msgId);
    mActivity.setResult(Activity.RESULT_OK, intent);
    mActivity.finish();
  }

  /**
   * Group variant: returns the message id under PARAM_GROUP_MSG_ID and finishes the activity.
   */
  private void goGroupChatRoom(GroupInfo groupInfo, long msgId) {
    Intent intent = new Intent();
    intent.putExtra(PARAM_GROUP_MSG_ID, msgId);
    mActivity.setResult(Activity.RESULT_OK, intent);
    mActivity.finish();
  }

  private void showMessageNotExistsDialog() {
    AlertDialog alertDialog = null;
    alertDialog = new AlertDialog.Builder(mContext).
        setTitle("")
        .setMessage(getString(R.string.search_message_disappeared))
        .setPositiveButton(getString(R.string.btn_ok), null).show();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Interrupting the loader does not stop its database query, because mRunnable never checks the
    // interrupt flag.
    isNeedLoadCache = true;

    if (mLoadChatGalleryThread != null) {
      mLoadChatGalleryThread.interrupt();
    }

  }

  @Override
  public void sendMessageSuccess() {

  }

  @Override
  public void sendScheduleMessageSuccess(long scheduleMessageLocalId) {

  }

  @Override
  public void sendScheduleMessageFail(int code, int localId) {

  }

  @Override
  public void resendTimeOut() {

  }

  @Override
  public void showErrorToast() {

  }

  @Override
  public void toastMessage(int code) {

  }

  @Override
  public void deliveryComplete() {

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
  public void deleteScheduleMessageSuccess() {

  }

  @Override
  public void deleteScheduleMessageFail(int code, int localId) {

  }

  @Override
  public void setFileUploadingProgress(long localId, int progress, boolean isGroup) {

  }

  @Override
  public void setVideoUploadingProgress(long localId, int progress, boolean isGroup) {

  }

  /**
   * Passing false makes onResume skip the reload. Loads still happen through onRefresh and
   * refreshMediaData.
   */
  public void needReloadData(boolean needs) {
    this.needReloadData = needs;
  }

  /**
   * The host activity must implement this interface, as onAttach enforces. Within this fragment,
   * only showStfalconImageViewer is called.
   */
  public interface OnChatGalleryFragmentInteractionListener {
    void showStfalconImageViewer(Object message, int position, int total);

    void onShowImageDetail(Object message);

    void onDownloadVideo(Object message);

    void onDownloadFile(Object message);

    void onOpenFile(File file, String fileName);

    void onPlayVideoUri(Uri uri, Object message);

    void showProgressDialog();

    void hideProgressDialog();

    void forwardMessage(ArrayList<Object> itemList);
  }

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the fragment.
   * postIfCurrent calls handleMessage directly from a posted Runnable. hideRefreshProgress runs
   * after every delivered message, whatever its what code.
   */
  private Handler mHandler = new Handler(){
    @Override
    public void handleMessage(@NonNull Message msg) {
      if(msg.what == REFRESH_SAFE_BOX_ADAPTER) {
        handleRefreshChatGalleryAdapter(msg);
      }
      hideRefreshProgress();
    }
  };
}
