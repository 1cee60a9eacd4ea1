/*
 * Shows a topic's scheduled messages in two swipeable tabs, one built by FragmentScheduleUnSend
 * and one by FragmentScheduleSent, and handles the row actions those fragments pass back through
 * their interaction listeners. A row's sheet lets the user open an attached image, video, file or
 * voice clip, or delete the entry. Opening looks for a cached copy under the account's private
 * download directory first, and otherwise downloads it through PictureUtil before showing it.
 * Deleting goes through confirmation dialogs that remove the schedule on the server, remove the
 * local record, or also delete the sent message for the user or for everyone, then refresh both
 * tabs. Voice playback shares one MediaPlayer and a playing flag and position across the player
 * dialog, the countdown poller and the completion listener.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Dialog;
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.ViewModelProviders;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.databinding.ActivitySchedulePageBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.ScheduleBean;
import com.cymevia.securecomm.message.DataSendMessage;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.SafeBoxImageOverlayView;
import com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.internal.websocket.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both fragments' listener interfaces, so either tab can call showMoreBottomSheetDialog
 * on this host. Both fragments are created in setupViewPager with the topic read from the
 * launching intent.
 */
public class SchedulePageActivity extends BaseActivity
        implements FragmentScheduleUnSend.OnScheduleFragmentInteractionListener,
        FragmentScheduleSent.OnScheduleFragmentInteractionListener{

    public static final String TAG = SchedulePageActivity.class.getSimpleName();

    private ActivitySchedulePageBinding binding;
    private ScheduleViewModel scheduleViewModel;

    private ViewPager view_pager;
    private TabLayout tab_layout;
    TabLayout.Tab toBeSentTab;
    TabLayout.Tab sentTab;

    private BottomSheetDialog mBottomSheetDialog;

    /**
     * Topic, schedule id and selected time are set only from intent extras in onCreate. When the
     * intent has no extras they keep their Java defaults of null, null and 0.
     */
    private String topic;
    private String scheduleId;
    /**
     * Compared in onResume against the synced clock to decide which tab opens.
     */
    private long currentTimeSelected;

    /**
     * Kept so the overlay's back button can dismiss the image viewer that is currently shown.
     */
    private StfalconImageViewer mStfalconImageViewer;
    /**
     * References kept so the delete paths can schedule refreshContent on both tabs.
     */
    private FragmentScheduleUnSend fragmentScheduleUnSend;
    private FragmentScheduleSent fragmentScheduleSent;

    /**
     * Views inside the most recent voice player dialog. handleScheduleVoice replaces them each
     * time it opens a dialog, and the play/pause and countdown code writes to them.
     */
    private AppCompatImageView voiceStatusImg;
    private AppCompatTextView voiceDurationTxt;

    AudioManager audioManager;
    /**
     * When true, or when a headset is connected, playback turns the speakerphone off before
     * starting.
     */
    boolean audioMode = false;

    /**
     * A single player reused across voice dialogs. It is released and recreated in
     * handleScheduleVoice, reset on dismiss or completion, and released in onDestroy.
     */
    MediaPlayer mediaPlayer;
    /**
     * Together with currentMediaPosition this forms the play state: playing, paused at a nonzero
     * position, or stopped at 0. A position of 0 forces the data source to be loaded again on the
     * next play.
     */
    private boolean isVoicePlaying = false;
    int currentMediaPosition = 0;
    /**
     * Created lazily by handleVoiceCountDownUI and cleared when the voice dialog is dismissed, so
     * the next countdown creates a new one.
     */
    private Handler mHandler;

    /**
     * Non-null only while the delete-options sheet is showing; its dismiss listener sets the field
     * back to null.
     */
    private BottomSheetDialog deleteBottomSheetDialog;
    /**
     * Behavior of the layout's own bottom sheet. Both sheet dialogs collapse it first if it is
     * expanded.
     */
    private BottomSheetBehavior mBehavior;

    /**
     * Intent extra keys read in onCreate. The topic and schedule id are read as strings and the
     * selected time as a long.
     */
    public static final String PARAM_TOPIC = "PARAM_TOPIC";
    public static final String PARAM_SCHEDULE_ID = "PARAM_SCHEDULE_ID";
    public static final String PARAM_CURRENT_TIME_SELECTED = "PARAM_CURRENT_TIME_SELECTED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Extras are read before setContentView and initComponent because setupViewPager passes
        // topic into both fragment factories.
        if(getIntent().getExtras() != null){
            topic = getIntent().getExtras().getString(PARAM_TOPIC);
            scheduleId = getIntent().getExtras().getString(PARAM_SCHEDULE_ID);
            currentTimeSelected = getIntent().getExtras().getLong(PARAM_CURRENT_TIME_SELECTED);
        }

        // The ViewModel is obtained before binding so setViewModel receives a live instance. The
        // server and record deletes later run through it.
        scheduleViewModel = ViewModelProviders.of(this).get(ScheduleViewModel.class);
        binding = (ActivitySchedulePageBinding) DataBindingUtil.setContentView(this, R.layout.activity_schedule_page);
        binding.setViewModel(scheduleViewModel);
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.title_schedule);
        // add back arrow to toolbar
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * The pager gets its adapter before setupWithViewPager, since TabLayout builds its tabs from
     * the adapter's page titles. That is what lets getTabAt(0) and getTabAt(1) return the
     * to-be-sent and sent tabs.
     */
    private void initComponent() {
        this.mBehavior = BottomSheetBehavior.from(binding.bottomSheet);
        view_pager = findViewById(R.id.view_pager);
        setupViewPager(view_pager);

        tab_layout = findViewById(R.id.tab_layout);
        tab_layout.setupWithViewPager(view_pager);
        toBeSentTab = tab_layout.getTabAt(0);
        sentTab = tab_layout.getTabAt(1);
    }

    /**
     * Fragments are added in a fixed order: index 0 is the unsent tab and index 1 the sent tab.
     * initComponent's getTabAt calls and deleteClicked's position check both depend on that order.
     */
    private void setupViewPager(ViewPager viewPager) {

        fragmentScheduleUnSend = FragmentScheduleUnSend.newInstance(topic);
        fragmentScheduleSent = FragmentScheduleSent.newInstance(topic);

        // Add Fragments to Tabs
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(fragmentScheduleUnSend, getString(R.string.schedule_to_be_sent));
        adapter.addFragment(fragmentScheduleSent, getString(R.string.schedule_sent));

        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the screen reselects the tab. A selected time
        // at or after the value ConstantUtil.getStartTime gives for the synced clock picks the
        // to-be-sent tab; anything earlier picks the sent tab. For example, with no extras
        // currentTimeSelected is 0, which is earlier than any positive start time, so the sent tab
        // opens.
        tab_layout.selectTab(currentTimeSelected >= ConstantUtil.getStartTime(SyncTimeUtil.getTime()).getTime() ? toBeSentTab : sentTab);
    }

    @Override
    protected void onDestroy() {
        // Frees the shared player's resources together with the activity, and nulls the field to
        // mark it gone.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Keeps two parallel lists indexed by page position. getItem and getPageTitle read the same
     * index, so a page and its title must always be appended together.
     */
    private class SectionsPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public SectionsPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        /**
         * Appends to both lists at once so a page and its title always share an index.
         */
        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar adds no menu items of its own.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {
            finish(); // close this activity and return to previous activity (if there is any)
        } else {
            // Any other item just echoes its title in a short toast.
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by either fragment for a tapped row. A fresh sheet is built each time and kept in
     * mBottomSheetDialog so the row handlers can dismiss it. Its dismiss listener resets the field
     * to null, which is why those handlers null-check it.
     */
    @Override
    public void showMoreBottomSheetDialog(ScheduleBean scheduleBean) {
        Log.d(TAG,"showMoreBottomSheetDialog, scheduleBean: " + scheduleBean.toString());
        // Collapses the layout's own sheet so it is not left expanded behind the new dialog.
        if (this.mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            this.mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        Object messageObject = scheduleBean.getMessageObj();

        // The open row is shown only for the four types isNeedShowOpen accepts, which are the same
        // types openClicked dispatches.
        view.findViewById(R.id.lyt_open).setVisibility(isNeedShowOpen(scheduleBean.getType()) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.lyt_open).setOnClickListener(v -> {
            openClicked(scheduleBean);
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
        });

        if(messageObject == null) view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);
        view.findViewById(R.id.lyt_go_to_chat_room).setOnClickListener(v -> {

        });
        // This unconditional call hides the go-to-chat-room row for every bean, regardless of the
        // null check above.
        view.findViewById(R.id.lyt_go_to_chat_room).setVisibility(View.GONE);
        // Delete does not close the sheet here; deleteClicked dismisses it after showing the next
        // dialog.
        view.findViewById(R.id.lyt_delete).setOnClickListener(v -> deleteClicked(scheduleBean));
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> mBottomSheetDialog.dismiss());

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (mBottomSheetDialog.getWindow() != null)
            mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        mBottomSheetDialog.show();
        // The listener is attached after show(). It clears the field so later null checks skip a
        // sheet that is already closed.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * Dispatches by type: 604 goes to the image handler, 606 to video, 608 to file and 605 to
     * voice. Other types do nothing, matching isNeedShowOpen, so the open row only appears when a
     * handler exists.
     */
    private void openClicked(ScheduleBean scheduleBean) {
        Log.d(TAG, "openClicked, scheduleBean: " + scheduleBean.toString());
        switch (scheduleBean.getType()) {
            case 604:
                handleScheduleImage(scheduleBean);
                break;
            case 606:
                handleScheduleVideo(scheduleBean);
                break;
            case 608:
                handleScheduleFile(scheduleBean);
                break;
            case 605:
                handleScheduleVoice(scheduleBean);
                break;
            default:
                break;
        }
    }

    /**
     * Tab position 0 is the to-be-sent list, whose entries only get the server-delete
     * confirmation. Entries on the sent tab get the sheet with for-me, for-everyone and
     * record-only options. The more-sheet is dismissed after the next dialog has been shown.
     */
    private void deleteClicked(ScheduleBean scheduleBean){
        if(tab_layout.getSelectedTabPosition() == 0){
            scheduleDeleteServerConfirm(scheduleBean);
        }else {
            showDeleteBottomSheetDialog(scheduleBean);
        }
        if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();

        if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
    }

    /**
     * Opens a file attachment. The key, display name and archive password come from the schedule's
     * JSON content. If parsing fails they stay empty strings and the lookup below proceeds with
     * them.
     */
    private void handleScheduleFile(ScheduleBean scheduleBean){
        Log.d(TAG, "handleScheduleFile, scheduleBean: " + scheduleBean.toString());
        String _file_key = "";
        String _file_name = "";
        String _zip_password = "";

        String message = scheduleBean.getMessageContent();
        try {
            JSONObject mBody = new JSONObject(message);
            _file_key = mBody.optString("file_key");
            _file_name = mBody.optString("file_name");
            _zip_password = mBody.optString("zip_password");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // User and chatroom topics take the same path, except that chatroom topics parse the
        // folder segment as a long for the group download call. Topics of neither kind do nothing.
        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            // The second "/" segment names the per-peer folder; for a topic "a/b" it is "b". A
            // topic with no "/" has no second segment and throws here.
            String targetAccountString = scheduleBean.getTopic().split("/")[1];

            // The cached path is the private download dir, then the peer segment, then the
            // schedule id, then the Base64 of the file key. The schedule id and the encoded name
            // are also passed to the download calls below.
            File dir = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(dir, targetAccountString);
            String _file_name_encode64 = Base64.encode(_file_key);
            File file = new File(filePath, scheduleBean.getId() + "/" + _file_name_encode64);
            // A cached copy opens directly, with no network call.
            if (file.exists()) {
                onOpenFile(file, _file_name);
            } else {
                // When globalId is above 0, the bean's message object is cast to ChatMessage. The
                // key and display name then come from that message's content rather than the
                // schedule JSON, and the download call gets true. If there is no message object,
                // the not-exists dialog is shown instead.
                if (scheduleBean.getGlobalId() > 0) {
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "handleScheduleFile, chatMessage: " + chatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // The returned path is opened on the UI thread, because the listener may
                        // be called off it.
                        PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), contentBean.getVideo_key(), _zip_password, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePathName) {
                                AndroidUtilities.runOnUIThread(() -> onOpenFile(new File(filePathName), contentBean.getFile_name()));
                            }
                        }, true, _file_name_encode64, account);
                    } else {
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    // A globalId of 0 whose nextSendTime is already earlier than the synced clock
                    // is reported as missing, with no download attempt.
                    showMessageNotExists();
                } else {
                    // The remaining cases are a globalId of 0 with a send time not yet reached, or
                    // a negative globalId. They download with the schedule's own key and pass
                    // false. The name is copied to an effectively final local so the anonymous
                    // listener can capture it.
                    String finalFileName = _file_name;
                    PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), _file_key, _zip_password, new PictureUtil.OnFinishDownloadListener() {
                        @Override
                        public void finish(String filePathName) {
                            // On completion the precomputed cache file is opened with the
                            // schedule's display name.
                            AndroidUtilities.runOnUIThread(() -> onOpenFile(file, finalFileName));
                        }
                    }, false, _file_name_encode64, account);
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Uses the same folder layout as the user branch. The segment must be numeric, because
            // Long.parseLong reads it for the group download.
            String targetAccountString = scheduleBean.getTopic().split("/")[1];
            File dir = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(dir, String.valueOf(targetAccountString));
            String _file_name_encode64 = Base64.encode(_file_key);
            File file = new File(filePath, scheduleBean.getId() + "/" + _file_name_encode64);
            if (file.exists()) {
                onOpenFile(file, _file_name);
            } else {
                if (scheduleBean.getGlobalId() > 0) {
                    GroupChatMessage groupChatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupChatMessage != null) {
                        Log.d(TAG, "handleScheduleFile, groupchatMessage: " + groupChatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), contentBean.getVideo_key(), _zip_password, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePathName) {
                                AndroidUtilities.runOnUIThread(() -> onOpenFile(new File(filePathName), contentBean.getFile_name()));
                            }
                        }, true, _file_name_encode64, account);
                    } else {
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    showMessageNotExists();
                } else {
                    String finalFileName = _file_name;
                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), _file_key, _zip_password, new PictureUtil.OnFinishDownloadListener() {
                        @Override
                        public void finish(String filePathName) {
                            AndroidUtilities.runOnUIThread(() -> onOpenFile(file, finalFileName));
                        }
                    }, false, _file_name_encode64, account);
                }
            }
        }
    }

    /**
     * Opens the voice player dialog and starts fetching or playing at once. The previous
     * MediaPlayer is released and a new one created. The dialog's views replace voiceStatusImg and
     * voiceDurationTxt, so only the newest dialog is driven.
     */
    private void handleScheduleVoice(ScheduleBean scheduleBean){
        Log.d(TAG, "handleScheduleVoice, scheduleBean: " + scheduleBean.toString());
        final Dialog dialog = new Dialog(SchedulePageActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.item_voice_player);
        dialog.setCancelable(true);

        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        voiceStatusImg = dialog.findViewById(R.id.voiceStatusImg);
        voiceDurationTxt = dialog.findViewById(R.id.voiceDurationTxt);

        // The params copy the window's current attributes and change only width and height to wrap
        // content. They are applied after show().
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        String message = scheduleBean.getMessageContent();
        try {
            JSONObject messageBody = new JSONObject(message);
            // Missing fields fall back to a duration of 0 and an empty key and password. Invalid
            // JSON jumps to the outer catch before show(), so no dialog appears.
            long voiceDuration = messageBody.optLong("voice_duration", 0);
            String voiceKey = messageBody.optString("voice_key", "");
            String zipPassword = messageBody.optString("zip_password", "");

            try {
                // Shows the clip's full length before playback; if formatting throws, 0 is shown
                // instead.
                voiceDurationTxt.setText(Tools.getCountDownString(voiceDuration));
            } catch (Exception e) {
                e.printStackTrace();
                voiceDurationTxt.setText(Tools.getCountDownString(0L));
            }

            // Each tap re-enters handleVoiceFile, which either finds the cached file and toggles
            // play/pause or starts another download.
            voiceStatusImg.setOnClickListener(view -> {
                handleVoiceFile(scheduleBean, voiceKey, zipPassword);
            });

            dialog.show();
            dialog.getWindow().setAttributes(lp);

            // Dismissing stops and resets the player, so the countdown stops reposting and the
            // next dialog starts from position 0. The handler is also dropped.
            dialog.setOnDismissListener(dialogInterface -> {
                Log.d(TAG, "handleScheduleVoice, onDismiss");
                resetMediaStatus();
                mHandler = null;
            });

            // Called immediately, so opening the dialog starts playback or the download without a
            // tap.
            handleVoiceFile(scheduleBean, voiceKey, zipPassword);
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Uses the same cache-or-download logic as handleScheduleFile, but the result goes to
     * handlePlayPause and the cached name is just the Base64 of the voice key. When the bean has a
     * sent message, the key comes from that message's getVideo_key rather than the voice_key
     * field.
     */
    private void handleVoiceFile(ScheduleBean scheduleBean, String voiceKey, String zipPassword){
        Log.d(TAG, "handleVoiceFile, scheduleBean: " + scheduleBean);
        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            String targetAccountString = scheduleBean.getTopic().split("/")[1];

            File dir = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(dir, targetAccountString);
            String voice_key_encode64 = Base64.encode(voiceKey);
            File file = new File(filePath, scheduleBean.getId() + "/" + voice_key_encode64);
            if (file.exists()) {
                // Passing the cached file's absolute path toggles play/pause without downloading.
                handlePlayPause(file.getAbsolutePath());
            } else {
                if (scheduleBean.getGlobalId() > 0) {
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "handleVoiceFile, chatMessage: " + chatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), contentBean.getVideo_key(), zipPassword, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePathName) {
                                AndroidUtilities.runOnUIThread(() -> handlePlayPause(filePathName));
                            }
                        }, true, voice_key_encode64, account);
                    } else {
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    showMessageNotExists();
                } else {
                    // Reached for a globalId of 0 whose send time has not passed, or for a
                    // negative globalId. It uses the schedule's own voice key and passes false.
                    PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), voiceKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                        @Override
                        public void finish(String filePathName) {
                            AndroidUtilities.runOnUIThread(() -> handlePlayPause(filePathName));
                        }
                    }, false, voice_key_encode64, account);
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            // Chatroom topics use the same folder layout, with the segment parsed as a long for
            // the group download.
            String targetAccountString = scheduleBean.getTopic().split("/")[1];
            File dir = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(dir, String.valueOf(targetAccountString));
            String voice_key_encode64 = Base64.encode(voiceKey);
            File file = new File(filePath, scheduleBean.getId() + "/" + voice_key_encode64);
            if (file.exists()) {
                handlePlayPause(file.getAbsolutePath());
            } else {
                if (scheduleBean.getGlobalId() > 0) {
                    GroupChatMessage groupChatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupChatMessage != null) {
                        Log.d(TAG, "handleVoiceFile, groupchatMessage: " + groupChatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), contentBean.getVideo_key(), zipPassword, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                             public void finish(String filePathName) {
                                AndroidUtilities.runOnUIThread(() -> handlePlayPause(filePathName));
                            }
                        }, true, voice_key_encode64, account);
                    } else {
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    showMessageNotExists();
                } else {
                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), voiceKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                        @Override
                        public void finish(String filePathName) {
                            AndroidUtilities.runOnUIThread(() -> handlePlayPause(filePathName));
                        }
                    }, false, voice_key_encode64, account);
                }
            }
        }
    }

    /**
     * Toggles playback. Pausing stores the current position. Resuming from a nonzero position
     * restarts the loaded player and seeks there, while a position of 0 loads and prepares the
     * file from scratch. Example: pausing at 3200 ms stores 3200, and the next tap starts and
     * seeks to 3200. After completion resetMediaStatus sets 0, so the next tap reloads the file.
     */
    private void handlePlayPause(String voiceFile) {
        if(isVoicePlaying){
            mediaPlayer.pause();
            isVoicePlaying = false;
            currentMediaPosition = mediaPlayer.getCurrentPosition();
            showPlayBtn();
        }else {
            if (currentMediaPosition == 0) {
                try {
                    Uri myUri = Uri.parse(voiceFile); // initialize Uri here
                    // Plays on the voice-call stream. With audioMode set or a headset connected,
                    // the speakerphone is switched off first.
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    if (audioManager == null) {
                        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    }
                    if (audioMode || Tools.isHeadSetConnected(SchedulePageActivity.this)) {
                        audioManager.setSpeakerphoneOn(false);
                    }
                    // On completion the player is reset and the play icon restored. The position
                    // is also zeroed, so the next tap reloads the file.
                    mediaPlayer.setOnCompletionListener(mediaPlayer -> {
                        Log.d(TAG, "handlePlayPause media player onCompletion");
                        resetMediaStatus();
                        showPlayBtn();
                    });

                    // Stop and reset return the player to the idle state that setDataSource
                    // requires. prepare() is synchronous and returns once the file is ready to
                    // start.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }

                    mediaPlayer.reset();
                    mediaPlayer.setDataSource(SchedulePageActivity.this, myUri);
                    mediaPlayer.prepare();
                    mediaPlayer.start();
                    isVoicePlaying = true;
                    handleVoiceCountDownUI();
                    showPauseBtn();
                } catch (Exception e) {
                    // Any failure to load or start is only logged; the flags and icon keep their
                    // previous values.
                    Log.d(TAG, "playVoice error: " + e.toString());
                }
            } else {
                // voiceFile is not used on this path; the already loaded source resumes.
                mediaPlayer.start();
                isVoicePlaying = true;
                mediaPlayer.seekTo(currentMediaPosition);
                handleVoiceCountDownUI();
                showPauseBtn();
            }
        }
    }

    private void showPlayBtn(){
        // Both icon setters tint their vector through the color_chatroom_icon theme attribute.
        voiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(SchedulePageActivity.this, R.attr.color_chatroom_icon, R.drawable.button_send_voice_play));
    }

    private void showPauseBtn(){
        voiceStatusImg.setImageDrawable(Tools.getVectorDrawableWithAttr(SchedulePageActivity.this, R.attr.color_chatroom_icon, R.drawable.button_send_voice_pause));
    }

    /**
     * Stops only if playing, then resets to idle. Zeroing currentMediaPosition makes the next
     * handlePlayPause load the source again.
     */
    private void resetMediaStatus(){
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        mediaPlayer.reset();
        isVoicePlaying = false;
        currentMediaPosition = 0;
    }

    /**
     * Polls every 100 ms while the player is playing, writing the current position to the duration
     * text and to currentMediaPosition. Once playback pauses or ends, the runnable stops reposting
     * itself. A handler is created only when none exists.
     */
    private void handleVoiceCountDownUI(){
        if(mHandler == null){
            mHandler = new Handler();
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mediaPlayer.isPlaying()) {
                        voiceDurationTxt.setText(Tools.getCountDownString(mediaPlayer.getCurrentPosition()));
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
     * Opens a video attachment using the same cache-or-download layout. The cached name is the
     * Base64 of video_key plus ".mp4", and each download starts on a new Thread whose callback
     * plays the file on the UI thread.
     */
    private void handleScheduleVideo(ScheduleBean scheduleBean){
        Log.d(TAG, "handleScheduleVideo, scheduleBean: " + scheduleBean.toString());
        String message = scheduleBean.getMessageContent();

        String _video_key = "";
        String zipPassword = "";
        try {
            JSONObject mBody = new JSONObject(message);
            _video_key = mBody.optString("video_key");
            zipPassword = mBody.optString("zip_password");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Copies into effectively final locals so the thread lambdas can capture them.
        String finalZipPassword = zipPassword;
        String finalVideoKey = _video_key;
        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            String targetAccountString = scheduleBean.getTopic().split("/")[1];

            File directory = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(directory, targetAccountString);
            // For a key k the cached name is Base64(k) + ".mp4", stored under the schedule id
            // folder.
            String videoFileName = Base64.encode(_video_key) + ".mp4";
            File file = new File(filePath, scheduleBean.getId() + "/" + videoFileName);
            if (file.exists()) {
                onPlayVideoUri(file.getAbsolutePath());
            } else {
                // With a globalId above 0, the key comes from the attached ChatMessage content and
                // true is passed. A missing message object shows the not-exists dialog.
                if (scheduleBean.getGlobalId() > 0) {
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "handleScheduleVideo, chatMessage: " + chatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        (new Thread(() ->
                                PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), contentBean.getVideo_key(), finalZipPassword, new PictureUtil.OnFinishDownloadListener() {
                                    @Override
                                    public void finish(String filePathName) {
                                        AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(filePathName));
                                    }
                                }, true, videoFileName, account)
                        )).start();
                    } else {
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    // A globalId of 0 whose send time has already passed is reported as missing,
                    // without a download.
                    showMessageNotExists();
                } else {
                    (new Thread(() ->
                            PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), finalVideoKey, finalZipPassword, new PictureUtil.OnFinishDownloadListener() {
                                @Override
                                public void finish(String filePathName) {
                                    AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(filePathName));
                                }
                            }, false, videoFileName, account)
                    )).start();
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            Log.d(TAG, "handleScheduleVideo()-2");
            // Chatroom topics repeat the layout. Here the segment is parsed as a long inside the
            // download thread, not before it starts.
            String targetAccountString = scheduleBean.getTopic().split("/")[1];

            File directory = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(directory, String.valueOf(targetAccountString));
            String videoFileName = Base64.encode(_video_key) + ".mp4";
            File file = new File(filePath, scheduleBean.getId() + "/" + videoFileName);
            if (file.exists()) {
                onPlayVideoUri(file.getAbsolutePath());
            } else {
                if (scheduleBean.getGlobalId() > 0){
                    GroupChatMessage groupChatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if(groupChatMessage != null){
                        Log.d(TAG, "handleScheduleVideo, groupchatMessage: " + groupChatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                        (new Thread(() ->
                                PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), contentBean.getVideo_key(), finalZipPassword, new PictureUtil.OnFinishDownloadListener() {
                                    @Override
                                    public void finish(String filePathName) {
                                        AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(filePathName));
                                    }
                                }, true, videoFileName, account)
                        )).start();
                    }else{
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    showMessageNotExists();
                } else {
                    (new Thread(() ->
                            PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), finalVideoKey, finalZipPassword, new PictureUtil.OnFinishDownloadListener() {
                                @Override
                                public void finish(String filePathName) {
                                    AndroidUtilities.runOnUIThread(() -> onPlayVideoUri(filePathName));
                                }
                            }, false, videoFileName, account)
                    )).start();
                }
            }
        }
    }

    /**
     * Opens an image attachment in the full-screen viewer. A non-empty gif_key takes precedence
     * over image_key for the cache name and the schedule-key download.
     */
    private void handleScheduleImage(ScheduleBean scheduleBean) {
        Log.d(TAG, "handleScheduleImage, scheduleBean: " + scheduleBean.toString());
        String message = scheduleBean.getMessageContent();

        String imageKey = "";
        String zipPassword = "";
        try {
            JSONObject mBody = new JSONObject(message);
            imageKey = mBody.optString("image_key");
            String gifKey = mBody.optString("gif_key");
            // Example: content {"image_key":"a","gif_key":"b"} looks for the Base64 of "b" and
            // downloads "b" on the schedule-key path.
            if (!gifKey.isEmpty()) {
                imageKey = gifKey;
            }
            zipPassword = mBody.optString("zip_password");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (Tools.isUserTopic(scheduleBean.getTopic())) {
            String targetAccountString = scheduleBean.getTopic().split("/")[1];

            File directory = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(directory, targetAccountString);
            String imageFileName = Base64.encode(imageKey);
            File file = new File(filePath, scheduleBean.getId() + "/" + imageFileName);
            if (file.exists()) {
                onShowFullImage(file.getAbsolutePath());
            } else {
                if (scheduleBean.getGlobalId() > 0) {
                    ChatMessage chatMessage = (ChatMessage) scheduleBean.getMessageObj();
                    if (chatMessage != null) {
                        Log.d(TAG, "setScheduleContent, chatMessage: " + chatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                        // A sent message uses the ChatMessage's own image key, not gif_key from
                        // the schedule content.
                        PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), contentBean.getImage_key(), zipPassword, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePathName) {
                                AndroidUtilities.runOnUIThread(() -> onShowFullImage(filePathName));
                            }
                        }, true, imageFileName, account);
                    } else {
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    showMessageNotExists();
                } else {
                    PictureUtil.downloadScheduleResource(targetAccountString, scheduleBean.getId(), imageKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                        @Override
                        public void finish(String filePathName) {
                            AndroidUtilities.runOnUIThread(() -> onShowFullImage(filePathName));
                        }
                    }, false, imageFileName, account);
                }
            }
        } else if (Tools.isChatroomTopic(scheduleBean.getTopic())) {
            String targetAccountString = scheduleBean.getTopic().split("/")[1];
            File directory = SecureCommApplication.getInstance().getDir(ConstantUtil.getFilePath(account, "download"), Context.MODE_PRIVATE);
            File filePath = new File(directory, String.valueOf(targetAccountString));
            String imageFileName = Base64.encode(imageKey);
            File file = new File(filePath, scheduleBean.getId() + "/" + imageFileName);
            if (file.exists()) {
                onShowFullImage(file.getAbsolutePath());
            } else {
                if (scheduleBean.getGlobalId() > 0) {
                    GroupChatMessage groupChatMessage = (GroupChatMessage) scheduleBean.getMessageObj();
                    if (groupChatMessage != null) {
                        Log.d(TAG, "setScheduleContent, groupchatMessage: " + groupChatMessage.toString());
                        MsgContentBean contentBean = new MsgContentBean(groupChatMessage.getMsg(), groupChatMessage.getMsgType());
                        // Same rule for groups: the GroupChatMessage's image key is used, and the
                        // folder segment is parsed as a long.
                        PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), contentBean.getImage_key(), zipPassword, new PictureUtil.OnFinishDownloadListener() {
                            @Override
                            public void finish(String filePathName) {
                                AndroidUtilities.runOnUIThread(() -> onShowFullImage(filePathName));
                            }
                        }, true, imageFileName, account);
                    } else {
                        showMessageNotExists();
                    }
                } else if ((scheduleBean.getGlobalId() == 0) &&
                        (scheduleBean.getNextSendTime() < SyncTimeUtil.getTime())) {
                    showMessageNotExists();
                } else {
                    PictureUtil.downloadScheduleGroupResource(Long.parseLong(targetAccountString), scheduleBean.getId(), imageKey, zipPassword, new PictureUtil.OnFinishDownloadListener() {
                        @Override
                        public void finish(String filePathName) {
                            AndroidUtilities.runOnUIThread(() -> onShowFullImage(filePathName));
                        }
                    }, false, imageFileName, account);
                }
            }
        }
    }

    /**
     * Public entry used by cached lookups and download callbacks. runOnUiThread runs the work at
     * once when already on the UI thread and posts it otherwise.
     */
    public void onShowFullImage(String filePathName) {
        runOnUiThread(() -> {
            showFullImage(filePathName);
        });
    }

    /**
     * Shows one image in StfalconImageViewer with an overlay whose download, share and overflow
     * buttons are hidden. Only the back button stays visible, and it dismisses the viewer stored
     * in mStfalconImageViewer.
     */
    private void showFullImage(String selectedImage) {
        Log.i(TAG, "showFullImage, imagePath: " + selectedImage);
        View posterImageOverlayView = new SafeBoxImageOverlayView(SchedulePageActivity.this);
        posterImageOverlayView.findViewById(R.id.posterOverlayBackButton)
                .setOnClickListener(
                        v -> {
                            if (mStfalconImageViewer != null) {
                                mStfalconImageViewer.dismiss();
                            }
                        });
        posterImageOverlayView.findViewById(R.id.posterOverlayDownloadButton).setVisibility(View.GONE);
        posterImageOverlayView.findViewById(R.id.posterOverlayShareButton).setVisibility(View.GONE);
        posterImageOverlayView.findViewById(R.id.posterOverlayOverflowButton).setVisibility(View.GONE);

        // On dismiss the status bar style is reapplied from the dark-mode preference and the
        // options menu is rebuilt.
        OnDismissListener onDismissListener = () -> {
            if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                Tools.setDarkStatusBar(SchedulePageActivity.this);
            } else {
                Tools.setLightStatusBar(SchedulePageActivity.this);
            }
            invalidateOptionsMenu();
        };

        // The viewer takes a list; here it always holds the single path.
        ArrayList<String> listOfUsers = new ArrayList<>();
        listOfUsers.add(selectedImage);

        invalidateOptionsMenu();
        // The loader lambda receives each list element, here a file path, and hands it to
        // loadImage.
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(
                this,
                listOfUsers,
                (view, users) ->
                        loadImage(view, users))
                .withOverlayView(posterImageOverlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage(ImageView view, String imagePath) {
        Tools.displayImageFromFilePathFull(SchedulePageActivity.this, view, imagePath);
    }

    /**
     * Every branch that finds the resource unavailable ends here.
     */
    public void showMessageNotExists() {
        // Show dialog box
        showMessageNotExistsDialog();
    }

    /**
     * The display name is passed separately because the file on disk is named by the Base64 of its
     * key.
     */
    public void onOpenFile(File file, String file_name) {
        FileDownloader.openFileWhitChooser(SchedulePageActivity.this, file, file_name);
    }

    public void onPlayVideoUri(String videopath) {
        Log.d(TAG, "onPlayVideoUri(), videopath: " + videopath);
        // useOutsideApp is set before playback is handed to VideoDownloader with a converted Uri.
        useOutsideApp = true;
        VideoDownloader.playVideoUri(path2Uri(videopath), SchedulePageActivity.this, null);
    }

    private Uri path2Uri(String videopath) {
        File file = new File(videopath);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return FileProvider.getUriForFile(SchedulePageActivity.this, SecureCommApplication.getContext().getPackageName() + ".fileprovider", file);
        } else {
            return Uri.fromFile(file);
        }
    }

    /**
     * Builds the sent-tab delete sheet. Each option opens its own confirmation and dismisses this
     * sheet, and the field is reset to null on dismiss.
     */
    public void showDeleteBottomSheetDialog(ScheduleBean scheduleBean) {
        Log.d(TAG,"showDeleteBottomSheetDialog, scheduleBean: " + scheduleBean.toString());
        if (this.mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            this.mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.schedule_delete_sheet_list, null);

        view.findViewById(R.id.lyt_schedule_delete_for_me).setOnClickListener(v -> {
            scheduleDeleteForMeConfirm(scheduleBean);
            if (deleteBottomSheetDialog != null) deleteBottomSheetDialog.dismiss();
        });
        view.findViewById(R.id.lyt_schedule_delete_for_everyone).setOnClickListener(v -> {
            scheduleDeleteForEveryOneConfirm(scheduleBean);
            if (deleteBottomSheetDialog != null) deleteBottomSheetDialog.dismiss();
        });
        view.findViewById(R.id.lyt_schedule_delete_history).setOnClickListener(v -> {
            scheduleDeleteRecordConfirm(scheduleBean);
            if (deleteBottomSheetDialog != null) deleteBottomSheetDialog.dismiss();
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> deleteBottomSheetDialog.dismiss());

        deleteBottomSheetDialog = new BottomSheetDialog(this);
        deleteBottomSheetDialog.setContentView(view);
        if (deleteBottomSheetDialog.getWindow() != null)
            deleteBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        deleteBottomSheetDialog.show();
        deleteBottomSheetDialog.setOnDismissListener(dialog -> deleteBottomSheetDialog = null);
    }

    /**
     * Asks the ViewModel to delete on the server using the synced time, then schedules
     * refreshContent on both tabs 500 ms later through Tools.globalQueue.
     */
    private void deleteScheduleOnServer(ScheduleBean scheduleBean){
        scheduleViewModel.deleteScheduleOnServer(account, scheduleBean, SyncTimeUtil.getTime());
        if(fragmentScheduleUnSend != null)
            Tools.globalQueue.postRunnable(() -> fragmentScheduleUnSend.refreshContent(), 500);
        if(fragmentScheduleSent != null)
            Tools.globalQueue.postRunnable(() -> fragmentScheduleSent.refreshContent(), 500);
    }

    /**
     * Same as the server delete, but removes the schedule record instead, followed by the same
     * delayed refresh.
     */
    private void deleteScheduleRecord(ScheduleBean scheduleBean){
        scheduleViewModel.deleteScheduleRecord(account, scheduleBean, SyncTimeUtil.getTime());
        if(fragmentScheduleUnSend != null)
            Tools.globalQueue.postRunnable(() -> fragmentScheduleUnSend.refreshContent(), 500);
        if(fragmentScheduleSent != null)
            Tools.globalQueue.postRunnable(() -> fragmentScheduleSent.refreshContent(), 500);
    }

    /**
     * Confirms removing only the schedule record. The negative button's handler is empty, so it
     * just closes the dialog.
     */
    private void scheduleDeleteRecordConfirm(ScheduleBean scheduleBean) {
        String detailText = getResources().getString(R.string.schedule_delete_confirm);
        AlertDialog dialogNotSaved = new AlertDialog.Builder(this)
                .setMessage(detailText)
                .setPositiveButton(R.string.btn_delete, (dialogInterface, i) ->
                        scheduleDeleteRecord(scheduleBean))
                .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                }).create();
        dialogNotSaved.show();
        customizeDialog(dialogNotSaved);
    }

    private void scheduleDeleteRecord(ScheduleBean scheduleBean) {
        deleteScheduleRecord(scheduleBean);
    }

    /**
     * Used for to-be-sent entries; on confirm the schedule is deleted on the server.
     */
    private void scheduleDeleteServerConfirm(ScheduleBean scheduleBean) {
        String detailText = getResources().getString(R.string.schedule_delete_confirm);
        AlertDialog dialogNotSaved = new AlertDialog.Builder(this)
                .setMessage(detailText)
                .setPositiveButton(R.string.btn_delete, (dialogInterface, i) ->
                        scheduleDeleteServer(scheduleBean))
                .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                }).create();
        dialogNotSaved.show();
        customizeDialog(dialogNotSaved);
    }

    private void scheduleDeleteServer(ScheduleBean scheduleBean) {
        deleteScheduleOnServer(scheduleBean);
    }

    /**
     * On confirm the sent message is deleted for everyone first, then the schedule record is
     * removed, in that order on the UI thread.
     */
    private void scheduleDeleteForEveryOneConfirm(ScheduleBean scheduleBean) {
        String detailText = getResources().getString(R.string.schedule_delete_for_everyone_confirm);
        AlertDialog dialogNotSaved = new AlertDialog.Builder(this)
                .setMessage(detailText)
                .setPositiveButton(R.string.btn_delete, (dialogInterface, i) -> {
                    scheduleDeleteForEveryOne(scheduleBean);
                    scheduleDeleteRecord(scheduleBean);
                })
                .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                }).create();
        dialogNotSaved.show();
        customizeDialog(dialogNotSaved);
    }

    private void scheduleDeleteForEveryOne(ScheduleBean scheduleBean) {
        deleteScheduleMessage(scheduleBean, true);
    }

    /**
     * The for-me path follows the same order: the local message delete, with optional sync, then
     * record removal.
     */
    private void scheduleDeleteForMeConfirm(ScheduleBean scheduleBean) {
        String detailText = getResources().getString(R.string.schedule_delete_for_me_confirm);
        AlertDialog dialogNotSaved = new AlertDialog.Builder(this)
                .setMessage(detailText)
                .setPositiveButton(R.string.btn_delete, (dialogInterface, i) -> {
                    scheduleDeleteForMe(scheduleBean);
                    scheduleDeleteRecord(scheduleBean);
                })
                .setNegativeButton(R.string.btn_cancel, (dialogInterface, i) -> {
                }).create();
        dialogNotSaved.show();
        customizeDialog(dialogNotSaved);
    }

    private void scheduleDeleteForMe(ScheduleBean scheduleBean) {
        deleteScheduleMessage(scheduleBean, false);
    }

    /**
     * Must be called after show(), because the buttons and message view exist only then. The
     * message color is set by reading AppCompat AlertDialog's private mAlert field and its
     * controller's mMessageView through reflection. If those fields are absent, the exception is
     * caught and only the message keeps its default color; the buttons are still recolored.
     */
    private void customizeDialog(AlertDialog dialog) {
        // set message text color from the theme
        try {
            Field mAlert = AlertDialog.class.getDeclaredField("mAlert");
            mAlert.setAccessible(true);
            Object mAlertController = mAlert.get(dialog);
            Field mMessage = mAlertController.getClass().getDeclaredField("mMessageView");
            mMessage.setAccessible(true);
            TextView mMessageView = (TextView) mMessage.get(mAlertController);
            mMessageView.setTextColor(Tools.getAttrColor(this, R.attr.color_text_title));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Button buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        buttonPositive.setTextColor(Tools.getAttrColor(this, R.attr.color_text_red_logout));
        Button buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        buttonNegative.setTextColor(Tools.getAttrColor(this, R.attr.color_bg_btn_green_canceled));
    }

    /**
     * Deletes the schedule's sent message, whether a ChatMessage or a GroupChatMessage; any other
     * message object, including null, is ignored. Deleting for everyone publishes a delete notice,
     * while deleting for me syncs the deletion only when Tools.getSyncDelete is on. In both cases
     * the local database delete runs last.
     */
    private void deleteScheduleMessage(ScheduleBean scheduleBean, boolean isForEveryOne) {
        Log.d(TAG, "deleteMessage, isForEveryOne: " + isForEveryOne + ", scheduleBean: " + scheduleBean.toString());
        Object oMessage = scheduleBean.getMessageObj();

        if (oMessage instanceof ChatMessage) {
            ArrayList<ChatMessage> delMessageList = new ArrayList<>();
            ChatMessage chatMessage = (ChatMessage) oMessage;
            delMessageList.add(chatMessage);

            if (isForEveryOne) {
                Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, this);
                // Marketing
                Tools.setMarketingMissionLog(10L, account);
                publishDeleteChatMessage(scheduleBean.getContact(), delMessageList);

            } else {
                Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, this);

                // With sync-delete off, a for-me deletion stays local only.
                if (Tools.getSyncDelete(account)) {
                    syncDeletedMessages(scheduleBean.getContact(), delMessageList);
                }
            }
            // The delete mode is 1 only when deleting for everyone and
            // ConstantUtil.SHOW_DELETE_TYPE is true; otherwise it is 0, and the for-me path always
            // passes 0.
            SecureCommDBManager.getInstance(account).deleteMessage(delMessageList, (isForEveryOne && ConstantUtil.SHOW_DELETE_TYPE) ? 1 : 0);

        } else if (oMessage instanceof GroupChatMessage) {
            ArrayList<GroupChatMessage> delMessageList = new ArrayList<>();
            GroupChatMessage chatMessage = (GroupChatMessage) oMessage;
            delMessageList.add(chatMessage);

            if (isForEveryOne) {
                Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, this);
                // Marketing
                Tools.setMarketingMissionLog(10L, account);
                publishDeleteGroupMessage(scheduleBean.getGroupInfo(), delMessageList);

            } else {
                Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, this);

                if (Tools.getSyncDelete(account)) {
                    syncDeleteGroupMessages(scheduleBean.getGroupInfo(), delMessageList);
                }
            }
            // Same mode rule for groups; the extra false is passed through to deleteGroupMessage.
            SecureCommDBManager.getInstance(account).deleteGroupMessage(delMessageList, (isForEveryOne && ConstantUtil.SHOW_DELETE_TYPE) ? 1 : 0, false);
        }
    }

    /**
     * Builds the deleted message IDs as a JSON array and sends it to the contact through the
     * presenter, with the same 70 code the group path uses.
     */
    private void publishDeleteChatMessage(Contact contact, ArrayList<ChatMessage> deletedMessages) {
        JsonArray messageIDs = MqttMessageUtil.getDeleteMessageJsonString(account, deletedMessages);
        SendMessagePresenterImpl.getInstance(account).sendMessage(contact, messageIDs.toString(), null, "", 70);
    }

    /**
     * Builds a group payload with the sender's group name and display name and the ID array as its
     * content. It also carries the group's read-to-delete value and a time of the synced clock
     * plus getSendDueDate(), then queues it through SendMessageManager. The last DataSendMessage
     * flag is true for groups whose type is 1.
     */
    private void publishDeleteGroupMessage(GroupInfo groupInfo, ArrayList<GroupChatMessage> deletedMessages) {
        String myName = Tools.getGroupUserName(groupInfo, account);
        String myDisplayName = Tools.getGroupUserDisplayName(groupInfo, account);
        JsonArray messageIDs = MqttMessageUtil.getDeleteGroupMessageJsonString(myName, deletedMessages);
        SendDataMessagePayload sendDataMessagePayload = new SendDataMessagePayload(myName, myDisplayName, -1L, -1L, 70, -1, "", "", -1L, messageIDs.toString(), 0, -1, "*", SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account),
                groupInfo.getRead_to_delete_millisecond(),
                SyncTimeUtil.getTime() + groupInfo.getSendDueDate());
        DataSendMessage request = new DataSendMessage(0L, 70, groupInfo.getId().toString(), sendDataMessagePayload, true, groupInfo.getType() == 1);
        SendMessageManager.getInstance(account).sendTextMessage(request);
    }

    /**
     * Records each message with a positive globalId as deleted. If any were found, it saves an
     * unfinished task with code 72 holding the room name and the request body, then calls the
     * server. Messages without a positive globalId are skipped, and if none remain nothing is
     * saved or sent.
     */
    private void syncDeleteGroupMessages(GroupInfo groupInfo, ArrayList<GroupChatMessage> delGroupMessages) {
        try {
            // collect global ids of the deleted messages
            JSONArray globalIDs = new JSONArray();
            for (GroupChatMessage message : delGroupMessages) {
                if (message.getGlobalId() > 0) {
                    globalIDs.put(message.getGlobalId());
                    SecureCommDBManager.getInstance(account).saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if (globalIDs.length() == 0) {
                return;
            }

            // build request body
            JSONObject requestBody = new JSONObject();
            // The body has the form {"globalId":[id, ...]}, one entry per message with a positive
            // globalId.
            requestBody.put("globalId", globalIDs);

            // save unfinished task
            JSONObject data = new JSONObject();
            // For group id 42 the room name is "g-42".
            String chatroomName = "g-" + groupInfo.getId();
            data.put("chatroomName", chatroomName);
            data.put("requestBody", requestBody);

            // The task is saved before the request, so it stays in the database even if the
            // request never succeeds.
            long taskIdx = SecureCommDBManager.getInstance(account).saveUnfinishedTask(72L, data.toString());

            setDeletedMessages(taskIdx, chatroomName, requestBody);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Sends one room's globalId list to AccountManager with the account id and token. Only a
     * response whose status is 1 removes the saved task, so failures and other statuses leave it
     * in place.
     */
    private void setDeletedMessages(long taskIdx, String chatroomName, JSONObject requestBody) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                try {
                    JSONObject jo = (JSONObject) object;

                    int status = jo.getInt("status");

                    if (status == 1) {
                        SecureCommDBManager.getInstance(account).removeUnfinishedTask(taskIdx);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onRequestFail(Exception ex) {

            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, requestBody);
    }

    private void syncDeletedMessages(Contact contact, ArrayList<ChatMessage> delMessages) {
        try {
            // collect global ids of the deleted messages
            JSONArray globalIDs = new JSONArray();
            for (ChatMessage message : delMessages) {
                if (message.getGlobalId() > 0) {
                    globalIDs.put(message.getGlobalId());
                    // Each ID is stored as deleted with the synced time before the server is
                    // contacted.
                    SecureCommDBManager.getInstance(account).saveDeletedMessage(message.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }

            if (globalIDs.length() == 0) {
                return;
            }

            // build request body
            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", globalIDs);

            // save unfinished task
            JSONObject data = new JSONObject();
            String chatroomName;
            // The prefix check is case-insensitive, but the substring comes from the original
            // name. substring(12) drops exactly the 12 characters of "#secretbase_". Example:
            // "#SecretBase_abc" gives "sb-abc", while "bob" gives "p-bob".
            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                chatroomName = "sb-" + contact.getAccountName().substring(12);
            } else {
                chatroomName = "p-" + contact.getAccountName();
            }

            data.put("chatroomName", chatroomName);
            data.put("requestBody", requestBody);

            // The same task code and data shape as the group path, so both are saved the same way.
            long taskIdx = SecureCommDBManager.getInstance(account).saveUnfinishedTask(72L, data.toString());

            setDeletedMessages(taskIdx, chatroomName, requestBody);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * Accepts the same four types openClicked handles, so the open row appears only when a handler
     * exists.
     */
    private boolean isNeedShowOpen(int type){
        switch (type){
            case 604:
            case 606:
            case 608:
            case 605:
                return true;
            default:
                return false;
        }
    }
}
