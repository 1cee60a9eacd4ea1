/*
 * Shows the scheduled messages of one topic and lets the user open or delete them.
 * ScheduleViewModel loads the list on every resume, on pull-to-refresh and after a successful
 * delete, and LiveData observers switch the loading animation and the list on and off. Tapping an
 * item opens a bottom sheet whose open action sends the item by type to an image, voice, video or
 * file handler. Each handler first looks for a cached copy under the account's download directory,
 * keyed by topic id, schedule id and the Base64-encoded resource key, and downloads through
 * PictureUtil if it is missing. Voice playback keeps its state in the shared fields mediaPlayer,
 * isVoicePlaying, currentMediaPosition and mHandler.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.databinding.ActivityScheduleTopicDetailBinding;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.db.data.ScheduleMessageBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.adapter.ScheduleItemAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.SafeBoxImageOverlayView;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import java.io.File;
import java.util.ArrayList;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONObject;

/**
 * Extends BaseActivity, so account, changeFontSize, useOutsideApp and the toast and dialog helpers
 * used here come from the base class.
 */
public class ScheduleTopicDetailActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    private static final String TAG = ScheduleTopicDetailActivity.class.getSimpleName();
    /**
     * Intent extra keys, read once in onCreate; callers must put the values under these exact
     * names.
     */
    public static final String PARAM_CHATROOM_ID = "PARAM_CHATROOM_ID";
    public static final String PARAM_IS_GROUP = "PARAM_IS_GROUP";
    public static final String PARAM_TOPIC = "PARAM_TOPIC";

    private long chatRoomId;
    private boolean isGroup;
    private String topic;
    private double latitude = 0.0, longitude = 0.0;
          /**
           * Backing list handed to the adapter at construction; later data arrives through
           * mAdapter.setData from the view model observer.
           */
          private ArrayList<ScheduleBean> scheduleBeans = new ArrayList<>();
    private ActivityScheduleTopicDetailBinding binding;
    private ScheduleViewModel scheduleViewModel;
    private ScheduleItemAdapter mAdapter;
    /**
     * Behavior of the bottom sheet embedded in the layout; collapsed before the item action dialog
     * is shown.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Item action dialog currently on screen, or null once it is dismissed (its dismiss listener
     * clears it), which is why the action handlers null-check it before dismissing.
     */
    private BottomSheetDialog mBottomSheetDialog;
    private View bottomSheet;
    /**
     * Viewer currently showing a full-screen image; the overlay back button dismisses it through
     * this reference.
     */
    private StfalconImageViewer mStfalconImageViewer;

    
    AudioManager audioManager;
    /**
     * When true, or when a headset is connected, playback turns the speakerphone off before
     * starting; nothing in this class sets it.
     */
    boolean audioMode = false;
    /**
     * Voice playback state machine: true while playing; when false, a currentMediaPosition of 0
     * means start from the file and any other value means resume from that position.
     */
    private boolean isVoicePlaying = false;
    /**
     * Drives the 100 ms countdown refresh; created lazily, nulled when the voice dialog closes,
     * and its pending callbacks are removed in onDestroy.
     */
    private Handler mHandler;
    MediaPlayer mediaPlayer;

    /**
     * Last known playback position in milliseconds, updated by the countdown runnable and on
     * pause, and reset to 0 on completion or dismiss.
     */
    int currentMediaPosition = 0;

    
    /**
     * Views of the most recent voice dialog; the play/pause icon and countdown helpers write to
     * these, so they must be set in handleScheduleVoice before playback begins.
     */
    AppCompatImageView voiceStatusImg;
    AppCompatTextView voiceDurationTxt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the inherited changeFontSize flag before any layout is inflated.
        changeFontSize = false;

        // Without extras the fields keep their defaults (0, false, null topic), and the topic is
        // then passed as null to every getScheduleInfo call.
        if (getIntent().getExtras() != null) {
            chatRoomId = getIntent().getExtras().getLong(PARAM_CHATROOM_ID);
            isGroup = getIntent().getExtras().getBoolean(PARAM_IS_GROUP);
            topic = getIntent().getExtras().getString(PARAM_TOPIC);
        }

        // The view model is obtained before the binding is created so it can be handed to the
        // layout straight away.
        this.scheduleViewModel = ViewModelProviders.of(this).get(ScheduleViewModel.class);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_schedule_topic_detail);
        binding.setViewModel(scheduleViewModel);

        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        setSupportActionBar(binding.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.title_schedule);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Wires the list, the observers and the refresh control; it runs once from onCreate, and the
     * first load comes from onResume.
     */
    private void initComponent() {
        mBehavior = BottomSheetBehavior.from(binding.bottomSheet);

        binding.recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.recyclerView.setHasFixedSize(true);

        // The adapter gets the shared view model and account so its rows can act on them; item
        // clicks come back here through the listener below.
        mAdapter = new ScheduleItemAdapter(this, scheduleBeans, scheduleViewModel, account,  false );
        binding.recyclerView.setAdapter(mAdapter);

        mAdapter.setOnItemClickListener((view, scheduleBean) -> showMoreBottomSheetDialog(scheduleBean));


        this.scheduleViewModel.isLoading.observe(this, isLoading -> {
            if (isLoading) {
                showLoadingProgress();
            } else
                hideLoadingProgress();
        });

        // A status of 1 reloads the topic's schedule list so the deleted item disappears; any
        // other code is passed to showErrorToast.
        this.scheduleViewModel.deleteScheduleMsgStatus.observe(this, status -> {
            if (status == 1) {

                scheduleViewModel.getScheduleInfo(account, SyncTimeUtil.getTime(), topic);
            } else {
                showErrorToast(status);
            }
        });

        // On a null or empty result the list is only hidden, and the adapter keeps its previous
        // rows until the next non-empty result.
        scheduleViewModel.scheduleMessageBeans.observe(this, scheduleMessageBeans -> {
            if (scheduleMessageBeans != null && scheduleMessageBeans.size() > 0) {
                mAdapter.setData(scheduleMessageBeans);
                binding.recyclerView.setVisibility(View.VISIBLE);
            } else {
                binding.recyclerView.setVisibility(android.view.View.GONE);
            }
        });

        binding.refreshLayout.setOnRefreshListener(this);
        binding.refreshLayout.setColorSchemeResources(R.color.colorDarkGreenBlue,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_blue_dark);
    }

    /**
     * Back always leaves through finishWithAnimate rather than the default finish.
     */
    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reloads on every resume, so the list is fresh after returning from a viewer or another app.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        scheduleViewModel.getScheduleInfo(account, SyncTimeUtil.getTime(), topic);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Stops the countdown runnable and frees the player before the activity goes away, then resets
     * the playback state so nothing points to the released player.
     */
    @Override
    protected void onDestroy() {
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isVoicePlaying = false;
        currentMediaPosition = 0;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Posted to the UI thread, so it can be called from the isLoading observer or any other
     * thread; the animation is reset to progress 0 so each load plays it from the start.
     */
    public void showLoadingProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            binding.lottieAnimationView.setVisibility(View.VISIBLE);
            binding.lottieAnimationView.setAnimation("loading_green.json");
            binding.lottieAnimationView.setProgress(0);
            binding.lottieAnimationView.playAnimation();
        });
    }

    /**
     * Also stops the swipe-refresh spinner, so a pull-to-refresh ends when the view model reports
     * the load is finished; showRefreshProgress is not needed because the layout shows its own
     * spinner on pull.
     */
    public void hideLoadingProgress() {
        AndroidUtilities.runOnUIThread(() -> {
            binding.lottieAnimationView.setVisibility(View.GONE);

            hideRefreshProgress();
        });
    }

    /**
     * Pull-to-refresh triggers the same load as onResume, using the current synced time.
     */
    @Override
    public void onRefresh() {
        scheduleViewModel.getScheduleInfo(account, SyncTimeUtil.getTime(), topic);
    }

    private void showRefreshProgress() {
        binding.refreshLayout.setRefreshing(true);
    }

    private void hideRefreshProgress() {
        binding.refreshLayout.setRefreshing(false);
    }

    /**
     * Builds a fresh action dialog for one item each time, collapsing the embedded sheet first so
     * the two do not overlap.
     */
    private void showMoreBottomSheetDialog(ScheduleBean scheduleBean) {

        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        // Inflated with no parent because the view goes into the dialog's own container.
        @SuppressLint("InflateParams") View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);

        Object messageObj = scheduleBean.getMessageObj();

        // The open row appears only for types 604, 605, 606 and 608, the same codes openClicked
        // can route.
        view.findViewById(R.id.lyt_open).setVisibility(isNeedShowOpen(scheduleBean.getType()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lyt_open).setOnClickListener(view1 -> {
            openClicked(scheduleBean);
            if (this.mBottomSheetDialog != null) {
                this.mBottomSheetDialog.dismiss();
            }
        });

        if (messageObj == null) {
            view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);
        }
        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(view12 -> {
        });

        view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);

        view.findViewById(R.id.lyt_delete).setOnClickListener(view13 -> {
            deleteClicked(scheduleBean);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(view14 -> {
            mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (mBottomSheetDialog.getWindow() != null) {
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss keeps later null checks from dismissing a dialog that is
        // already gone.
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }

    /**
     * Asks the view model to delete by schedule id; the list reload follows from the
     * deleteScheduleMsgStatus observer, not from here.
     */
    private void deleteClicked(ScheduleBean scheduleBean) {
        scheduleViewModel.deleteSchedule(account, scheduleBean.getId(), SyncTimeUtil.getTime(), topic);
        if (this.mBottomSheetDialog != null) {
            this.mBottomSheetDialog.dismiss();
        }
    }

    /**
     * Copies the message text under the clip label "message"; the clipboard service is
     * null-checked before use.
     */
    private void copyClicked(ScheduleMessageBean scheduleMessageBean) {
        mBottomSheetDialog.dismiss();
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("message", scheduleMessageBean.getMsg());
        if (clipboard != null) {
            clipboard.setPrimaryClip(clip);
        }
    }

    /**
     * Routes by item type: 604 to images, 605 to voice, 606 to video, 608 to files; any other type
     * does nothing.
     */
    private void openClicked(ScheduleBean scheduleBean)
    {
        Log.d(TAG,  "openClicked, scheduleBean: " + scheduleBean.toString());

        switch (scheduleBean.getType()) {
            case 604:
                handleScheduleImage(scheduleBean);
                break;
            case 605:
                handleScheduleVoice(scheduleBean);
                break;
            case 606:
                handleScheduleVideo(scheduleBean);
                break;
            case 608:
                handleScheduleFile(scheduleBean);
                break;
            default:
                break;

        }
    }

    /**
     * Reads file_key, file_name and zip_password from the item's JSON content; if parsing fails
     * they stay empty and the lookup below continues with them.
     */
    private void handleScheduleFile(ScheduleBean scheduleBean)
    {
        Log.d(TAG, "handleScheduleFile, scheduleBean: " + scheduleBean.toString());;

        String messageContent = scheduleBean.getMessageContent();

        String fileName = "";
        String fileKey = "";
        String zipPassword = "";

        try {

                JSONObject jsonObject = new JSONObject(messageContent);
                fileKey = jsonObject.optString("file_key");
                fileName = jsonObject.optString("file_name");
                zipPassword = jsonObject.optString("zip_password");

        } catch (Exception e) {
            e.printStackTrace();
        }


        // User topics and chatroom topics follow the same four-step chain and differ only in the
        // download call, the cast of the linked message object, and whether the topic id is parsed
        // as a long.
        if (Tools.isUserTopic(scheduleBean.getTopic()))
        {
            // The topic id is the second "/"-separated segment; for a topic "t/42" it is "42", and
            // a topic with no "/" throws ArrayIndexOutOfBoundsException here.
            String topicId = scheduleBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, topicId);
            String encodedfileKey = Base64.encode(fileKey);
            // Cache layout is download dir / topicId / scheduleId / Base64(key); for schedule id 7
            // in topic "t/42" the file is .../42/7/<encoded key>.
            File filePath = new File(file,  scheduleBean.getId() + "/" + encodedfileKey);
            if(filePath.exists())
            {
                onOpenFile(filePath, fileName);
            }
            else if(scheduleBean.getGlobalId() > 0)
            {
                ChatMessage chatMessage = (ChatMessage)scheduleBean.getMessageObj();

                if (chatMessage != null)
                {
                    Log.d(TAG, "handleScheduleFile, chatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword,new PictureUtil.OnFinishDownloadListener(){
                        @Override
                        public void finish(String path) {
                            AndroidUtilities.runOnUIThread(() -> onOpenFile(new File(path), msgContentBean.getFile_name()));
                        }
                    }, true, encodedfileKey, account);

                }
                else
                {
                    showMessageNotExists();

                }
            }
            else if(scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())
            {
                showMessageNotExists();
            }
            else
            {
                // Copied into an effectively final local so the anonymous listener can capture it.
                String finalFileName = fileName;
                PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), fileKey, zipPassword, new PictureUtil.OnFinishDownloadListener(){
                    @Override
                    public void finish(String path) {
                        AndroidUtilities.runOnUIThread(() -> onOpenFile(filePath, finalFileName));
                    }
                }, false, encodedfileKey, account);

            }
        }
        else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {

            // The chatroom topic id must parse as a long for the group download calls below,
            // otherwise Long.parseLong throws NumberFormatException.
            String topicId = scheduleBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, String.valueOf(topicId));
            String encodedfileKey = Base64.encode(fileKey);
            File filePath = new File(file,  scheduleBean.getId() + "/" + encodedfileKey);
            if(filePath.exists())
            {
                onOpenFile(filePath, fileName);
            }
            else if(scheduleBean.getGlobalId() > 0)
            {
                GroupChatMessage chatMessage = (GroupChatMessage)scheduleBean.getMessageObj();

                if (chatMessage != null)
                {
                    Log.d(TAG, "handleScheduleFile, groupchatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword,new PictureUtil.OnFinishDownloadListener(){
                        @Override
                        public void finish(String path) {
                            AndroidUtilities.runOnUIThread(() -> onOpenFile(new File(path), msgContentBean.getFile_name()));
                        }
                    }, true, encodedfileKey, account);

                }
                else
                {
                    showMessageNotExists();

                }
            }
            else if(scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())
            {
                showMessageNotExists();
            }
            else
            {
                String finalFileName = fileName;
                PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), fileKey, zipPassword, new PictureUtil.OnFinishDownloadListener(){
                    @Override
                    public void finish(String path) {
                        AndroidUtilities.runOnUIThread(() -> onOpenFile(filePath, finalFileName));
                    }
                }, false, encodedfileKey, account);

            }
        }

    }


    /**
     * Opens a small voice dialog, replaces any previous MediaPlayer so only one exists at a time,
     * shows the stored duration and starts playback at once.
     */
    private void handleScheduleVoice(ScheduleBean scheduleBean) {
        Log.d(TAG, "handleScheduleVoice, scheduleBean: " + scheduleBean.toString());

        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.item_voice_player);
        dialog.setCancelable(true);

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        voiceStatusImg = dialog.findViewById(R.id.voiceStatusImg);
        voiceDurationTxt = dialog.findViewById(R.id.voiceDurationTxt);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        // The window size is prepared here but applied only after dialog.show(), when the window
        // has been set up.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        String messageContent = scheduleBean.getMessageContent();

        try {
            JSONObject jsonObject = new JSONObject(messageContent);
            // A missing voice_duration gives 0; if formatting the value throws, the label falls
            // back to the text for 0.
            long voiceDuration = jsonObject.optLong("voice_duration", 0);
            String voiceKey = jsonObject.optString("voice_key", "");
            String zipPassword = jsonObject.optString("zip_password", "");

            try {
                voiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
            } catch (Exception e) {
                e.printStackTrace();
                voiceDurationTxt.setText(Tools.getCountDownString(0));
            }

            // Tapping the status icon calls handleVoiceFile again; once the file is cached this
            // goes straight to handlePlayPause, so the icon toggles pause and resume.
            voiceStatusImg.setOnClickListener(view -> {
                handleVoiceFile(scheduleBean, voiceKey, zipPassword);
            });

            dialog.show();
            dialog.getWindow().setAttributes(layoutParams);
            // Closing the dialog stops and resets the player and drops the handler, so the next
            // dialog starts from position 0.
            dialog.setOnDismissListener(dialogInterface -> {
                Log.d(TAG, "handleScheduleVoice, onDismiss");
                resetMediaStatus();
                mHandler = null;
            });

            handleVoiceFile(scheduleBean, voiceKey, zipPassword);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same lookup chain as the file handler, but every outcome that finds or fetches the file ends
     * in handlePlayPause with its path.
     */
    private void handleVoiceFile(ScheduleBean scheduleBean, String voiceKey, String zipPassword) {
        Log.d(TAG, "handleVoiceFile, scheduleBean: " + scheduleBean);

        if (Tools.isUserTopic(scheduleBean.getTopic()))
        {
            String topicId = scheduleBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, topicId);
            String encodedvoiceKey = Base64.encode(voiceKey);
            File filePath = new File(file,  scheduleBean.getId() + "/" + encodedvoiceKey);
            if(filePath.exists())
            {
                handlePlayPause(filePath.getAbsolutePath());
            }
            else if(scheduleBean.getGlobalId() > 0)
            {
                ChatMessage chatMessage = (ChatMessage)scheduleBean.getMessageObj();

                if (chatMessage != null)
                {
                    Log.d(TAG, "handleVoiceFile, chatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword, path -> {
                        AndroidUtilities.runOnUIThread(() -> handlePlayPause(path));
                    }, true, encodedvoiceKey, account);

                }
                else
                {
                    showMessageNotExists();

                }
            }
            else if(scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())
            {
                showMessageNotExists();
            }
            else
            {

                PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), voiceKey, zipPassword, path -> {
                    AndroidUtilities.runOnUIThread(() -> handlePlayPause(path));
                }, false, encodedvoiceKey, account);
            }
        }
        else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {

            String topicId = scheduleBean.getTopic().split("/")[1];

            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, String.valueOf(topicId));
            String encodedvoiceKey = Base64.encode(voiceKey);
            File filePath = new File(file,  scheduleBean.getId() + "/" + encodedvoiceKey);
            if(filePath.exists())
            {
                handlePlayPause(filePath.getAbsolutePath());
            }
            else if(scheduleBean.getGlobalId() > 0)
            {
                GroupChatMessage chatMessage = (GroupChatMessage)scheduleBean.getMessageObj();

                if (chatMessage != null)
                {
                    Log.d(TAG, "handleVoiceFile, groupchatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), msgContentBean.getVideo_key(), zipPassword, path -> {
                        AndroidUtilities.runOnUIThread(() -> handlePlayPause(path));
                    }, true, encodedvoiceKey, account);

                }
                else
                {
                    showMessageNotExists();

                }
            }
            else if(scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())
            {
                showMessageNotExists();
            }
            else
            {
                PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), voiceKey, zipPassword, path -> {
                    AndroidUtilities.runOnUIThread(() -> handlePlayPause(path));
                }, false, encodedvoiceKey, account);
            }
        }
    }

    /**
     * The mediaPlayer used here is always created in handleScheduleVoice, the only entry into
     * handleVoiceFile, before this can run.
     */
    private void handlePlayPause(String filePath) {
        
        // Pausing saves the position so the next call resumes from it instead of reloading the
        // file.
        if (isVoicePlaying) { 
            mediaPlayer.pause();
            isVoicePlaying = false;
            currentMediaPosition = mediaPlayer.getCurrentPosition();
            showPlayBtn();
        } else { 
            // Position 0 means a fresh start: the player is reset, given the file, prepared
            // synchronously and started.
            if (currentMediaPosition == 0) { 
                try {
                    Uri uri = Uri.parse(filePath);
                    // Plays on the voice-call stream; with audioMode or a headset the speakerphone
                    // is forced off so the sound does not go to the loudspeaker.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    if (audioMode || Tools.isHeadSetConnected(ScheduleTopicDetailActivity.this)) {
                        if (audioManager == null) {
                            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                        }
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // On completion the player is reset and the position set to 0, so the next tap
                    // reloads the file from the start.
                    mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                        Log.d(TAG, "handlePlayPause media player onCompletion");
                        resetMediaStatus();
                        showPlayBtn();
                        return;
                    });
                    // The player is stopped if needed and reset before setDataSource, which would
                    // throw IllegalStateException on a player that already holds a source.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(ScheduleTopicDetailActivity.this, uri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isVoicePlaying = true;

                    handleVoiceCountDownUI();

                    showPauseBtn();
                    return;
                } catch (Exception e) {
                    Log.d(TAG, "playVoice error: " + e.toString());
                    return;
                }
            }
            // Resume path: start, then seek to the saved position, and restart the countdown
            // updates.
            mediaPlayer.start();
            isVoicePlaying = true;
            mediaPlayer.seekTo(currentMediaPosition);

            handleVoiceCountDownUI();

            showPauseBtn();
        }
    }

    private void showPlayBtn() {
        voiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
    }

    private void showPauseBtn() {
        voiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_chatroom_icon, R.drawable.button_send_voice_pause));
    }

    /**
     * Leaves the player reset with no data source, so any later start must go through the
     * position-0 branch of handlePlayPause.
     */
    private void resetMediaStatus()
    {
        if(mediaPlayer.isPlaying())
        {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();

        isVoicePlaying = false;

        currentMediaPosition = 0;
    }

    /**
     * Updates the label with the current position every 100 ms while the player is playing; once
     * it stops, the runnable does not post itself again, so one post per start or resume is
     * enough.
     */
    private void handleVoiceCountDownUI() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer.isPlaying()) {
                        voiceDurationTxt.setText(Tools.getCountDownString(mediaPlayer.getCurrentPosition()));
                        // Keeping the position current here means a pause or the completion
                        // handler always has a recent value.
                        currentMediaPosition = mediaPlayer.getCurrentPosition();
                        mHandler.postDelayed(this, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Video works like the other handlers, but the cached name adds ".mp4" to the encoded key and
     * each download is started on a new Thread.
     */
    private void handleScheduleVideo(ScheduleBean scheduleBean)
    {
        Log.d(TAG, "handleScheduleVideo, scheduleBean: " + scheduleBean.toString());;

        String messageContent = scheduleBean.getMessageContent();
        String videoKey = "";
        String zipPassword = "";

        try {
            JSONObject jsonObject = new JSONObject(messageContent);
            videoKey = jsonObject.optString("video_key");
            zipPassword = jsonObject.optString("zip_password");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Final copies so the download lambdas and threads can capture the parsed values.
        String finalZipPassword = zipPassword;
        String finalVideoKey = videoKey;
        if (Tools.isUserTopic(scheduleBean.getTopic()))
        {
            String topicId = scheduleBean.getTopic().split("/")[1];
            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, topicId);
            // The same ".mp4" name is used both for the existence check and as the name passed to
            // the download, so a finished download is found by the next check.
            String video_name = Base64.encode(finalVideoKey) + ".mp4";
            File filePath = new File(file,  scheduleBean.getId() + "/" + video_name);
            if(filePath.exists())
            {
                onPlayVideoUri(filePath.getAbsolutePath());
            }
            else if(scheduleBean.getGlobalId() > 0)
            {
                ChatMessage chatMessage = (ChatMessage)scheduleBean.getMessageObj();

                if (chatMessage != null)
                {
                    Log.d(TAG, "handleScheduleVideo, chatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    new Thread(() -> PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), msgContentBean.getVideo_key(), finalZipPassword, path -> {
                        AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(path));
                    }, true, video_name, account)).start();
                }
                else
                {
                    showMessageNotExists();

                }
            }
            else if(scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())
            {
                showMessageNotExists();
            }
            else
            {

                new Thread(()->PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), finalVideoKey, finalZipPassword, path -> {
                    AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(path));
                }, false, video_name, account)).start();
            }
        }
        else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            Log.d(TAG, "handleScheduleVideo()-2");

            String topicId = scheduleBean.getTopic().split("/")[1];

            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, String.valueOf(topicId));
            String video_name = Base64.encode(finalVideoKey) + ".mp4";
            File filePath = new File(file,  scheduleBean.getId() + "/" + video_name);
            if(filePath.exists())
            {
                onPlayVideoUri(filePath.getAbsolutePath());
            }
            else if(scheduleBean.getGlobalId() > 0)
            {
                GroupChatMessage chatMessage = (GroupChatMessage)scheduleBean.getMessageObj();

                if (chatMessage != null)
                {
                    Log.d(TAG, "handleScheduleVideo, groupchatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    new Thread(()-> PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), msgContentBean.getVideo_key(), finalZipPassword, path -> {
                        AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(path));
                    }, true, video_name, account)).start();
                }
                else
                {
                    showMessageNotExists();

                }
            }
            else if(scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())
            {
                showMessageNotExists();
            }
            else
            {

                new Thread(() -> PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), finalVideoKey, finalZipPassword, path -> {
                    AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(path));
                }, false, video_name, account)).start();
            }
        }
    }

    /**
     * Images take gif_key over image_key when gif_key is non-empty; for content
     * {"image_key":"A","gif_key":"G"} the key used is "G", and when gif_key is absent optString
     * yields "" and "A" is kept.
     */
    private void handleScheduleImage(ScheduleBean scheduleBean)
    {
        Log.d(TAG, "handleScheduleImage, scheduleBean: " + scheduleBean.toString());;

        String messageContent = scheduleBean.getMessageContent();
        String imageKey = "";
        String zipPassword = "";

        try {
            JSONObject jsonObject = new JSONObject(messageContent);
            imageKey = jsonObject.optString("image_key");
            String gifKey = jsonObject.optString("gif_key");
            if (!gifKey.isEmpty()) {
                imageKey = gifKey;
            }
            zipPassword = jsonObject.optString("zip_password");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Tools.isUserTopic(scheduleBean.getTopic())) {

            String topicId = scheduleBean.getTopic().split("/")[1];

            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, topicId);
            String encodedimageKey = Base64.encode(imageKey);
            File filePath = new File(file,  scheduleBean.getId() + "/" + encodedimageKey);
            if (filePath.exists()) {
                onShowFullImage(filePath.getAbsolutePath());
            } else if (scheduleBean.getGlobalId() > 0) {
                ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();

                if (chatMessage != null) {
                    Log.d(TAG, "setScheduleContent, chatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    // The linked-message path takes the key from getImage_key, unlike the file,
                    // voice and video handlers, which read getVideo_key.
                    PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), msgContentBean.getImage_key(), zipPassword, path -> {
                        AndroidUtilities.runOnUIThread(() -> onShowFullImage(path));
                    }, true, encodedimageKey, account);

                } else {
                    showMessageNotExists();

                }
            } else if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                showMessageNotExists();
            } else {
                PictureUtil.downloadScheduleResource(topicId, scheduleBean.getId(), imageKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                    @Override
                    public void finish(String path) {
                        AndroidUtilities.runOnUIThread(() -> onShowFullImage(path));
                    }
                }, false, encodedimageKey, account);

            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {

            String topicId = scheduleBean.getTopic().split("/")[1];

            File file = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), MODE_PRIVATE);
            file = new File(file, String.valueOf(topicId));
            String encodedimageKey = Base64.encode(imageKey);
            File filePath = new File(file,  scheduleBean.getId() + "/" + encodedimageKey);
            if (filePath.exists()) {
                onShowFullImage(filePath.getAbsolutePath());
            } else if (scheduleBean.getGlobalId() > 0) {
                GroupChatMessage chatMessage = (GroupChatMessage) scheduleBean.getMessageObj();

                if (chatMessage != null) {
                    Log.d(TAG, "setScheduleContent, groupchatMessage: " + chatMessage.toString());
                    MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), msgContentBean.getImage_key(), zipPassword, path -> {
                        AndroidUtilities.runOnUIThread(() -> onShowFullImage(path));
                    }, true, encodedimageKey, account);

                } else {
                    showMessageNotExists();

                }
            } else if (scheduleBean.getGlobalId() == 0 && scheduleBean.getNextSendTime() < SyncTimeUtil.getTime()) {
                showMessageNotExists();
            } else {
                PictureUtil.downloadScheduleGroupResource(Long.parseLong(topicId), scheduleBean.getId(), imageKey, zipPassword, path -> {
                    AndroidUtilities.runOnUIThread(() -> onShowFullImage(path));
                }, false, encodedimageKey, account);
            }
        }
    }

    /**
     * Wraps the viewer in runOnUiThread so it works both from download callbacks and from the
     * direct cache-hit call.
     */
    public void onShowFullImage(String path)
    {
        runOnUiThread(()-> showFullImage(path));
    }

    /**
     * Opens a one-image full-screen viewer with a custom overlay in which only the back button
     * stays visible.
     */
    private void showFullImage(String imagePath) {

        Log.i(TAG, "showFullImage, imagePath: " + imagePath);

        SafeBoxImageOverlayView safeBoxImageOverlayView = new SafeBoxImageOverlayView(this);
        safeBoxImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(size -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        safeBoxImageOverlayView.findViewById(R.id.posterOverlayDownloadButton).setVisibility(android.view.View.GONE);
        safeBoxImageOverlayView.findViewById(R.id.posterOverlayShareButton).setVisibility(android.view.View.GONE);
        safeBoxImageOverlayView.findViewById(R.id.posterOverlayOverflowButton).setVisibility(android.view.View.GONE);

        // On dismiss the status bar style is restored to match the dark-mode preference and kept
        // transparent, then the menu is rebuilt.
        OnDismissListener onDismissListener = () -> {
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(ScheduleTopicDetailActivity.this);
                transparentStatusBar();
            } else {
                Tools.setLightStatusBar(ScheduleTopicDetailActivity.this);
                transparentStatusBar();
            }
            invalidateOptionsMenu();
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(imagePath);

        invalidateOptionsMenu();

        // loadImage is the viewer's loader, called with each image path in the list, here just the
        // single path.
        mStfalconImageViewer = new StfalconImageViewer.Builder<String>(this, images, this::loadImage)
                .withOverlayView(safeBoxImageOverlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage(ImageView imageView, String path) {
        Tools.displayImageFromFilePathFull(this, imageView, path);
    }

    public  void showMessageNotExists()
    {
        showMessageNotExistsDialog();
    }

    public void onOpenFile(File file, String fileName)
    {
        FileDownloader.openFileWhitChooser(this, file, fileName);
    }

    /**
     * Sets the inherited useOutsideApp flag before handing the video to VideoDownloader for
     * playback.
     */
    public void onPlayVideoUri(String videopath)
    {
        Log.d(TAG, "onPlayVideoUri(), videopath: " + videopath);
        useOutsideApp = true;
        VideoDownloader.playVideoUri(path2Uri(videopath), this, null);
    }

    private Uri path2Uri(String videopath)
    {
        File file = new File(videopath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return FileProvider.getUriForFile(this, SecureCommApplication.getContext().getPackageName() + ".fileprovider", file);
        else
            return Uri.fromFile(file);
    }

    /**
     * Must stay in step with the cases in openClicked: a type listed here but not routed there
     * would show an open row that does nothing.
     */
    private boolean isNeedShowOpen(int type) {
        switch (type) {
            case 605:
            case 606:
            case 604:
            case 608:
                return true;
        }
        return false;
    }
}
