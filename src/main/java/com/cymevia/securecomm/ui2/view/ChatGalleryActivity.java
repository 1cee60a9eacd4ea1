/*
 * Shows a chat's or group's shared media through ChatGalleryFragment and carries out what the
 * fragment asks for: playing or downloading videos and files, opening images full screen,
 * forwarding, and a swipeable image viewer with share, save, forward, safe-box, delete and draw
 * actions. onCreate reads the contact or group from the intent extras, resolves the chat room or
 * group, attaches the fragment, and observes the shared VideoDownloader and FileDownloader live
 * data to push progress and finished states into it. The viewer keeps chatMessages, startPosition
 * and totalCount in step: loadChatMessages rebuilds them, and the overlay actions read the message
 * at startPosition. Images without a local file are downloaded, and downloadingMap merges repeated
 * requests for one key.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Observer;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.message.DataSendMessage;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.FileDownloader;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ImageOverlayView;
import com.cymevia.securecomm.worker.SyncKeepModel;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements the listener interfaces of four gallery fragments, so each of them calls back into
 * the same handlers below.
 */
public class ChatGalleryActivity extends BaseActivity
        implements ChatGalleryFragment.OnChatGalleryFragmentInteractionListener,
        ChatGalleryTabContentFragment.OnChatGalleryFragmentInteractionListener,
        ChatGalleryMediaTabFragment.OnChatGalleryFragmentInteractionListener,
        ChatGalleryLinkTabFragment.OnChatGalleryFragmentInteractionListener {

    public static final String TAG = "ChatGalleryActivity";

    /**
     * Public extra keys. PARAM_DISPLAY_NAME is read in onCreate, and PARAM_DISPLAY_NAME and
     * PARAM_CONTACT_GROUPINFO also label the extras sent to ImageFullScreenActivity.
     */
    public static final String PARAMS_ISGROUP = "PARAMS_ISGROUP";
    public static final String PARAMS_ROOMID = "PARAMS_ROOMID";
    public static final String PARAM_CONTACT_GROUPINFO = "PARAM_CONTACT_GROUPINFO";
    public static final String PARAM_DISPLAY_NAME = "PARAM_DISPLAY_NAME";

    FrameLayout chatGalleryContentLayout;
    /**
     * Set once by initFragment, either restored from the fragment manager or newly created; every
     * downloader observer and every cancel path writes progress or message data into it.
     */
    ChatGalleryFragment chatGalleryFragment;
    SecureCommDBManager dbManager;
    /**
     * Shared instance whose live data is observed in onCreate and whose handling flag gates video
     * taps; each actual video download uses its own instance kept in videoDownloaderHashMap.
     */
    VideoDownloader videoDownloader;
    FileDownloader fileDownloader;
    /**
     * Stays -1 for groups; for one-to-one chats onCreate looks it up by the contact's account
     * name. groupId is replaced from the extras, where an absent key reads as 0.
     */
    long chatRoomId = -1;
    long groupId = -1;
    Contact contact;
    boolean isGroup = false;
    /**
     * textTitle goes to ImageFullScreenActivity under PARAM_DISPLAY_NAME, while displayName is the
     * title shown in the image viewer overlay.
     */
    String textTitle = "";
    private String displayName = "";
    private ProgressDialog progressDialog;
    private TextView overlayTextCount;
    /**
     * Keyed by message id. Holds the VideoDownloader started for each video so a second tap during
     * the download can cancel that same instance; a new download for the same id replaces the
     * entry.
     */
    private HashMap<Long, VideoDownloader> videoDownloaderHashMap = new HashMap<Long, VideoDownloader>();
    /**
     * Keyed by message id like videoDownloaderHashMap; an entry for an id makes handleMsgTypeFile
     * and handleGroupMsgTypeFile end the call before any status handling.
     */
    private HashMap<Long, FileDownloader> fileDownloaderHashMap = new HashMap<Long, FileDownloader>();
    /**
     * Built while the activity is constructed on the main thread, so runnables posted to it after
     * a cancel run on the UI thread.
     */
    private Handler mHandler = new Handler();

    /**
     * Holds the Contact for one-to-one chats or the GroupInfo for groups; the publish methods send
     * a delete only when it holds the type they need.
     */
    private Object contactData;
    /**
     * Starts true, is replaced by the needReloadData extra of a request-3 result, and is handed to
     * the fragment on every onResume.
     */
    private boolean needReloadData = true;
    /**
     * Index in chatMessages of the image the viewer shows. Set by showStfalconImageViewer, moved
     * by loadChatMessages and the page-change listener, and read by every overlay action to choose
     * the message.
     */
    private int startPosition = 0;
    /**
     * Size of chatMessages after the last loadChatMessages, used as the denominator of the n/total
     * counter.
     */
    private int totalCount = 0;
    /**
     * Set when the grid button closes the viewer; the dismiss listener clears it again.
     */
    private boolean isGridClicked = false;
    /**
     * Maps a download key (the original image url, else the image key) to the ImageView waiting
     * for it. A key present with a null value means a download is running and no other view has
     * asked yet. Only the synchronized isDownloading and setDownloadFinish touch it.
     */
    private HashMap<String, ImageView> downloadingMap = new HashMap<>();
    /**
     * The viewer last opened by showStfalconImageViewer; its currentPosition is the source for
     * startPosition after reloads and page changes.
     */
    private StfalconImageViewer mStfalconImageViewer;
    /**
     * Null until the viewer is first shown.
     */
    private ArrayList<Object> chatMessages;

    /**
     * Order matters here: isGroup, chatRoomId and groupId must be set before initFragment, which
     * keys the fragment by them, and the observers are registered last because they call into the
     * fragment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_gallery);

        // getExtras() is dereferenced without a check, so the starting intent must carry extras.
        if (getIntent() != null) {
            contact = getIntent().getExtras().getParcelable("PARAM_CONTACT");
            groupId = getIntent().getExtras().getLong("PARAM_GROUP_ID");
            displayName = getIntent().getExtras().getString(PARAM_DISPLAY_NAME);
            textTitle = getIntent().getExtras().getString("PARAM_TEXT_TITLE");
        }

        // Bundle.getLong returns 0 when the key is absent, so a missing group id selects the
        // one-to-one path, which then needs a non-null PARAM_CONTACT.
        if (groupId != 0) {
            isGroup = true;
        }

        if (!isGroup) {
            // The chat room id comes from the database by the contact's account name; for groups
            // only the GroupInfo is loaded and chatRoomId stays -1.
            chatRoomId = SecureCommDBManager.getInstance(account).getChatRoomIdByAccountName(contact.getAccountName());
            contactData = contact;
        } else {
            GroupInfo groupInfo = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
            contactData = groupInfo;
        }

        initToolbar();

        chatGalleryContentLayout = findViewById(R.id.chatGalleryContentLayout);
        initFragment();

        dbManager = SecureCommDBManager.getInstance(account);

        // message type 6: video, 8: file; play status 4: downloaded, 2: downloading
        videoDownloader = VideoDownloader.getInstance();
        // LiveData observers bound to this activity deliver only while it is at least started and
        // are removed when it is destroyed. Updates of other message types are skipped, and
        // statuses other than 4 and 2 change nothing.
        videoDownloader.getDownloadMessageData().observe(this, (Observer<ChatMessage>) chatMessage -> {
            if (chatMessage.getMsgType() == 6) {
                if (chatMessage.getPlay_status() == 4) {
                    //this message already downloaded
                    chatGalleryFragment.updateMsgData(chatMessage);
                } else if (chatMessage.getPlay_status() == 2) {
                    chatGalleryFragment.setVideoProgress(chatMessage.getId(), chatMessage.getProgress());
                }
            }
        });

        // Group video updates follow the same routing but go to the fragment's group-specific data
        // and progress methods, since group rows are tracked apart from one-to-one rows.
        videoDownloader.getGroupDownloadMessageData().observe(this,
                (Observer<GroupChatMessage>) groupChatMessage -> {
                    if (groupChatMessage.getMsgType() == 6) {
                        if (groupChatMessage.getPlay_status() == 4) {
                            //this message already downloaded
                            chatGalleryFragment.updateGroupMsgData(groupChatMessage);
                        } else if (groupChatMessage.getPlay_status() == 2) {
                            chatGalleryFragment.setGroupVideoProgress(groupChatMessage.getId(), groupChatMessage.getProgress());
                        }
                    }
                });

        fileDownloader = FileDownloader.getInstance();
        // File updates route like video updates, with the fragment's file progress method for the
        // downloading state.
        fileDownloader.getDownloadMessageData().observe(this, (Observer<ChatMessage>) chatMessage -> {
            if (chatMessage.getMsgType() == 8) {
                if (chatMessage.getPlay_status() == 4) {
                    //this message already downloaded
                    chatGalleryFragment.updateMsgData(chatMessage);
                } else if (chatMessage.getPlay_status() == 2) {
                    chatGalleryFragment.setFileProgress(chatMessage.getId(), chatMessage.getProgress());
                }
            }
        });

        // Group file updates are routed the same way to the fragment's group data and group file
        // progress methods.
        fileDownloader = FileDownloader.getInstance();
        fileDownloader.getGroupDownloadMessageData().observe(this,
                (Observer<GroupChatMessage>) groupChatMessage -> {
                    if (groupChatMessage.getMsgType() == 8) {
                        if (groupChatMessage.getPlay_status() == 4) {
                            //this message already downloaded
                            chatGalleryFragment.updateGroupMsgData(groupChatMessage);
                        } else if (groupChatMessage.getPlay_status() == 2) {
                            chatGalleryFragment.setGroupFileProgress(groupChatMessage.getId(), groupChatMessage.getProgress());
                        }
                    }
                });
    }

    /**
     * Each return to the foreground tells the fragment whether to reload; after
     * ImageFullScreenActivity returns needReloadData false, the fragment is told not to.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (chatGalleryFragment != null) {
            chatGalleryFragment.needReloadData(needReloadData);
        }
    }

    /**
     * Fills chatMessages, totalCount and startPosition for the viewer. A ChatMessage loads every
     * image message of its chat room and a GroupChatMessage every image message of its group, then
     * the clicked one is found by id; if no id matches, startPosition keeps its old value.
     * Example: ids [10, 12, 15] with clicked id 12 give startPosition 1 and totalCount 3.
     */
    private void loadChatMessages(Object data) {
        if (data instanceof ChatMessage) {
            ArrayList<ChatMessage> imageMessages = dbManager.getImageMessages(((ChatMessage) data).getChatRoomId());
            totalCount = imageMessages.size();
            for (int i = 0; i < imageMessages.size(); i++) {
                if (imageMessages.get(i).getId() == ((ChatMessage) data).getId()) {
                    startPosition = i;
                    break;
                }
            }
            // Copies through toArray into an ArrayList<Object>, the element type the viewer
            // builder and the later casts work with.
            chatMessages = new ArrayList<>(Arrays.asList(imageMessages.toArray()));
        } else if (data instanceof GroupChatMessage) {
            ArrayList<GroupChatMessage> imageMessages = dbManager.getGroupImageMessages(((GroupChatMessage) data).getGroupId());
            totalCount = imageMessages.size();
            for (int i = 0; i < imageMessages.size(); i++) {
                if (imageMessages.get(i).getId() == ((GroupChatMessage) data).getId()) {
                    startPosition = i;
                    break;
                }
            }
            chatMessages = new ArrayList<>(Arrays.asList(imageMessages.toArray()));
        } else {
            // Other types, such as local images and broadcast messages, are shown on their own.
            chatMessages = new ArrayList<>();
            chatMessages.add(data);
            startPosition = 0;
            totalCount = 1;
        }
    }


    /**
     * Installs the layout's toolbar as the action bar with the gallery title and an up arrow; the
     * arrow arrives as android.R.id.home in onOptionsItemSelected.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.chat_gallery));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private synchronized void initFragment() {
        // The fragment is keyed by the group id for groups and by the chat room id otherwise. A
        // fragment restored with the saved state is reused.
        Object restored = getSupportFragmentManager().findFragmentById(R.id.chatGalleryContentLayout);
        if (restored instanceof ChatGalleryFragment) {
            chatGalleryFragment = (ChatGalleryFragment) restored;
        } else {
            chatGalleryFragment = ChatGalleryFragment.getNewInstance(isGroup, isGroup ? groupId : chatRoomId);
        }
        // isAdded keeps a restored fragment from being added twice. commitAllowingStateLoss lets
        // the commit go through even after state was saved, and any exception is recorded to
        // Crashlytics instead of being thrown.
        if (!chatGalleryFragment.isAdded()) {
            try {
                getSupportFragmentManager().beginTransaction().add(R.id.chatGalleryContentLayout, chatGalleryFragment)
                        .show(chatGalleryFragment)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
    }

    /**
     * Home closes the activity with a right-slide transition; every item, home included, still
     * goes to super, whose value is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finishWithAnimate();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the inherited useOutsideApp flag before VideoDownloader.playVideoUri is given this
     * activity to start playback.
     */
    @Override
    public void onPlayVideoUri(Uri uri, Object data) {
        useOutsideApp = true;
        VideoDownloader.playVideoUri(uri, this, data);
    }

    /**
     * Dispatches by message class; any other data type is ignored.
     */
    @Override
    public void onDownloadVideo(Object data) {
        if (data instanceof ChatMessage) {
            handleMsgTypeVideo((ChatMessage) data);
        } else if (data instanceof GroupChatMessage) {
            handleGroupMsgTypeVideo((GroupChatMessage) data);
        }
    }

    /**
     * Dispatches by message class like onDownloadVideo; other types are ignored.
     */
    @Override
    public void onDownloadFile(Object data) {
        if (data instanceof ChatMessage) {
            handleMsgTypeFile((ChatMessage) data);
        } else if (data instanceof GroupChatMessage) {
            handleGroupMsgTypeFile((GroupChatMessage) data);
        }
    }

    /**
     * Opens the image full screen through handleMsgTypeImage, whose result is handled under
     * request code 3.
     */
    @Override
    public void onShowImageDetail(Object data) {
        handleMsgTypeImage(data);
    }

    /**
     * Sets useOutsideApp and lets FileDownloader.openFileWhitChooser offer apps for the file.
     */
    @Override
    public void onOpenFile(File file, String fileName) {
        useOutsideApp = true;
        FileDownloader.openFileWhitChooser(this, file, fileName);
    }

    @Override
    public void forwardMessage(ArrayList<Object> msgList) {
        goForwardActivity(msgList);
    }

    /**
     * Copies the fragment's untyped selection into a typed list chosen by isGroup rather than by
     * the elements' classes, so every element must be a GroupChatMessage in a group and a
     * ChatMessage otherwise, or the loop's cast throws ClassCastException. The result of request
     * code 14 reaches onActivityResult, where only the action check applies to it.
     */
    private void goForwardActivity(ArrayList<Object> msgList) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        if (isGroup) {
            bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.GroupMessage);
            ArrayList<GroupChatMessage> list = new ArrayList<>();
            // The cast through Object gets past the generic type check; each element is actually
            // cast as the loop reads it.
            for (GroupChatMessage item : (ArrayList<GroupChatMessage>) (Object) msgList) {
                list.add(item);
            }
            bundle.putParcelableArrayList("PARAM_MESSAGE", list);
        } else {
            bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
            ArrayList<ChatMessage> list = new ArrayList<>();
            for (ChatMessage item : (ArrayList<ChatMessage>) (Object) msgList) {
                list.add(item);
            }
            bundle.putParcelableArrayList("PARAM_MESSAGE", list);
        }
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    /**
     * Starts ImageFullScreenActivity with request code 3, whose result supplies imagePath,
     * imageMessage and needReloadData. One-to-one chats pass the contact, groups pass a GroupInfo
     * loaded again by groupId; other data types start nothing.
     */
    private void handleMsgTypeImage(Object data) {
        if (data instanceof ChatMessage) {
            Intent intentImageFullScreen = new Intent(this, ImageFullScreenActivity.class);
            intentImageFullScreen.putExtra("PARAM_MESSAGE", (ChatMessage) data);
            intentImageFullScreen.putExtra(PARAM_DISPLAY_NAME, textTitle);
            intentImageFullScreen.putExtra(PARAM_CONTACT_GROUPINFO, contact);
            startActivityForResult(intentImageFullScreen, 3);
        } else if (data instanceof GroupChatMessage) {
            Intent intentImageFullScreen = new Intent(this, ImageFullScreenActivity.class);
            intentImageFullScreen.putExtra("PARAM_MESSAGE", (GroupChatMessage) data);
            intentImageFullScreen.putExtra(PARAM_DISPLAY_NAME, textTitle);
            intentImageFullScreen.putExtra(PARAM_CONTACT_GROUPINFO, SecureCommDBManager.getInstance(account)
                    .getGroupInfoById(Long.valueOf(groupId)));
            startActivityForResult(intentImageFullScreen, 3);
        }
    }

    /**
     * A non-empty video_path means the video is local: it is marked status 4 in the message and in
     * DataManager's shared status map and played. Otherwise the status decides: 2 cancels the
     * running download and resets to 1, 1 moves to 2 and starts a download, 4 starts one without
     * changing the status, 5 shows a failure toast, and any other status starts one as is.
     */
    private void handleMsgTypeVideo(ChatMessage downloadMessage) {
        // Returns at once while the shared downloader's handling flag is set; the flag is set here
        // before any branch runs.
        if (videoDownloader.isIsHandlingMsgTypeVideo()) {
            return;
        }

        videoDownloader.setIsHandlingMsgTypeVideo(true);
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());

        // Parses the message content as type 6; an empty video_path means no local copy exists.
        MsgContentBean msgContentBean = new MsgContentBean(downloadMessage.getMsg(), 6);
        String videoPath = msgContentBean.getVideo_path();

        //already downloaded
        if (!videoPath.isEmpty()) {

            //set play_status for download
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);

            File videoFile = new File(videoPath);
            Uri videoUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(
                        this,
                        SecureCommApplication.getContext().getPackageName() + ".fileprovider", videoFile);
            } else {
                videoUri = Uri.fromFile(videoFile);
            }

            useOutsideApp = true;
            VideoDownloader.playVideoUri(videoUri, this, downloadMessage);
        } else {
            switch (downloadMessage.getPlay_status()) {
                case 1:
                case 2:
                    //cancel download task
                    if (downloadMessage.getPlay_status() == 2) {
                        //set play_status as uninitially
                        DataManager.getInstance().getVideoMsgPlayStatusMap().
                                put(downloadMessage.getId(), 1);

                        // Only the downloader stored for this id when its download began can
                        // cancel it; without an entry the status is still reset to 1.
                        if (videoDownloaderHashMap.get(downloadMessage.getId()) != null) {
                            videoDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                        }
                        downloadMessage.setPlay_status(1);
                        //refresh ui
                        mHandler.post(() -> {
                            chatGalleryFragment.removeVideoProgress(downloadMessage.getId());
                            chatGalleryFragment.updateMsgData(downloadMessage);
                        });
                        return;
                    }

                    //set play_status for download
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                    downloadMessage.setPlay_status(2);
                    break;

                case 4:

                    break;

                case 5:
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    return;
            }

            // Each download gets its own VideoDownloader, replacing any older entry for the id;
            // downloadVideoNew's result becomes useOutsideApp.
            VideoDownloader videoDownloader = new VideoDownloader(ChatGalleryActivity.this);
            videoDownloaderHashMap.put(downloadMessage.getId(), videoDownloader);
            useOutsideApp = videoDownloader.downloadVideoNew(downloadMessage);

        }
    }

    /**
     * Same flow as handleMsgTypeVideo for a group message: it shares the video status map, the
     * handling flag and videoDownloaderHashMap, and refreshes the fragment's group progress and
     * data.
     */
    private void handleGroupMsgTypeVideo(GroupChatMessage downloadMessage) {
        if (videoDownloader.isIsHandlingMsgTypeVideo()) {
            return;
        }

        videoDownloader.setIsHandlingMsgTypeVideo(true);
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());

        MsgContentBean msgContentBean = new MsgContentBean(downloadMessage.getMsg(), 6);
        String videoPath = msgContentBean.getVideo_path();

        //already downloaded
        if (!videoPath.isEmpty()) {

            //set play_status for download
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 4);

            File videoFile = new File(videoPath);
            Uri videoUri;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                videoUri = FileProvider.getUriForFile(
                        this,
                        SecureCommApplication.getContext().getPackageName() + ".fileprovider", videoFile);
            } else {
                videoUri = Uri.fromFile(videoFile);
            }

            useOutsideApp = true;
            VideoDownloader.playVideoUri(videoUri, this, downloadMessage);
        } else {
            switch (downloadMessage.getPlay_status()) {
                case 1:
                case 2:
                    //cancel download task
                    if (downloadMessage.getPlay_status() == 2) {
                        //set play_status as uninitially
                        DataManager.getInstance().getVideoMsgPlayStatusMap().
                                put(downloadMessage.getId(), 1);

                        if (videoDownloaderHashMap.get(downloadMessage.getId()) != null) {
                            videoDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                        }
                        downloadMessage.setPlay_status(1);
                        //refresh ui
                        mHandler.post(() -> {
                            chatGalleryFragment.removeGroupVideoProgress(downloadMessage.getId());
                            chatGalleryFragment.updateGroupMsgData(downloadMessage);
                        });
                        return;
                    }

                    //set play_status for download
                    DataManager.getInstance().getVideoMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                    downloadMessage.setPlay_status(2);

                    break;

                case 4:

                    break;

                case 5:
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    return;
            }

            VideoDownloader videoDownloader = new VideoDownloader(ChatGalleryActivity.this);
            videoDownloaderHashMap.put(downloadMessage.getId(), videoDownloader);
            useOutsideApp = videoDownloader.downloadVideoNew(downloadMessage);
        }
    }

    /**
     * Same status flow as handleMsgTypeVideo, but with type 8 content and file state: a non-empty
     * file_path opens the file through onOpenFile under its file_name, otherwise status 1 or 2, 4
     * and 5 are handled as for videos through FileDownloader and the file status map.
     */
    private void handleMsgTypeFile(ChatMessage downloadMessage) {
        if (fileDownloaderHashMap.get(downloadMessage.getId()) != null) {
            return;
        }
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());

        MsgContentBean msgContentBean = new MsgContentBean(downloadMessage.getMsg(), 8);
        String filePath = msgContentBean.getFile_path();

        //already downloaded
        if (!filePath.isEmpty()) {

            //set play_status for download
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getFileMsgPlayStatusMap().put(downloadMessage.getId(), 4);

            File videoFile = new File(filePath);
            useOutsideApp = true;
            onOpenFile(videoFile, msgContentBean.getFile_name());
        } else {
            switch (downloadMessage.getPlay_status()) {
                case 1:
                case 2:
                    //cancel download task
                    if (downloadMessage.getPlay_status() == 2) {
                        //set play_status as uninitially
                        DataManager.getInstance().getFileMsgPlayStatusMap().
                                put(downloadMessage.getId(), 1);

                        if (fileDownloaderHashMap.get(downloadMessage.getId()) != null) {
                            fileDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                        }
                        downloadMessage.setPlay_status(1);
                        //refresh ui
                        mHandler.post(() -> {
                            chatGalleryFragment.removeFileProgress(downloadMessage.getId());
                            chatGalleryFragment.updateMsgData(downloadMessage);
                        });

                        return;
                    }

                    //set play_status for download
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                    downloadMessage.setPlay_status(2);

                    break;
                case 4:
                    break;
                case 5:
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    return;
            }

            // Unlike VideoDownloader, FileDownloader is built with the account; downloadFileNew's
            // result becomes useOutsideApp.
            FileDownloader fileDownloader = new FileDownloader(ChatGalleryActivity.this, account);
            fileDownloaderHashMap.put(downloadMessage.getId(), fileDownloader);
            useOutsideApp = fileDownloader.downloadFileNew(downloadMessage);
        }
    }

    /**
     * Group version of handleMsgTypeFile, refreshing the fragment's group file progress and group
     * data after a cancel.
     */
    private void handleGroupMsgTypeFile(GroupChatMessage downloadMessage) {
        if (fileDownloaderHashMap.get(downloadMessage.getId()) != null) {
            return;
        }
        Log.d(TAG, "onItemClick()... downloadMessage.getStatus()=" + downloadMessage.getStatus());

        MsgContentBean msgContentBean = new MsgContentBean(downloadMessage.getMsg(), 8);
        String fileFath = msgContentBean.getFile_path();

        //already downloaded
        if (!fileFath.isEmpty()) {
            //set play_status for download
            downloadMessage.setPlay_status(4);
            DataManager.getInstance().getFileMsgPlayStatusMap().put(downloadMessage.getId(), 4);

            File FileFile = new File(fileFath);
            useOutsideApp = true;
            onOpenFile(FileFile, msgContentBean.getFile_name());
        } else {
            switch (downloadMessage.getPlay_status()) {
                case 1:
                case 2:
                    //cancel download task
                    if (downloadMessage.getPlay_status() == 2) {
                        //set play_status as uninitially
                        DataManager.getInstance().getFileMsgPlayStatusMap().
                                put(downloadMessage.getId(), 1);

                        if (fileDownloaderHashMap.get(downloadMessage.getId()) != null) {
                            fileDownloaderHashMap.get(downloadMessage.getId()).cancelDownload(downloadMessage);
                        }
                        downloadMessage.setPlay_status(1);
                        //refresh ui
                        mHandler.post(() -> {
                            chatGalleryFragment.removeGroupFileProgress(downloadMessage.getId());
                            chatGalleryFragment.updateGroupMsgData(downloadMessage);
                        });
                        return;
                    }

                    //set play_status for download
                    DataManager.getInstance().getFileMsgPlayStatusMap().put(downloadMessage.getId(), 2);
                    downloadMessage.setPlay_status(2);

                    break;
                case 4:
                    break;
                case 5:
                    Toast.makeText(this, "download fail", Toast.LENGTH_SHORT).show();
                    return;
            }

            FileDownloader fileDownloader = new FileDownloader(ChatGalleryActivity.this, account);
            fileDownloaderHashMap.put(downloadMessage.getId(), fileDownloader);
            useOutsideApp = fileDownloader.downloadFileNew(downloadMessage);
        }
    }

    /**
     * Two separate checks run on each result. A result intent whose action is
     * ACTION_SEND_IMAGE_CHATROOM is passed up as this activity's OK result and the activity
     * finishes, whatever the request code. Then request code 3 stores needReloadData, default
     * true, and when both imagePath and imageMessage are present returns them as this activity's
     * result and finishes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (data != null) {
            String action = data.getAction();
            if (action != null) {
                switch (action) {
                    case "ACTION_SEND_IMAGE_CHATROOM":
                        setResult(RESULT_OK, data);
                        finishWithAnimate();
                        break;
                }
            }
        }

        switch (requestCode) {
            case 3:
                // A request-3 result without an intent carries nothing to read, so needReloadData
                // keeps its value.
                if (data == null)
                    return;
                if (resultCode == RESULT_OK) {
                    String imagePath = data.getStringExtra("imagePath");
                    String imageMessage = data.getStringExtra("imageMessage");
                    needReloadData = data.getBooleanExtra("needReloadData", true);
                    if (imagePath != null && imageMessage != null) {
                        Intent intent = new Intent();
                        intent.putExtra("imagePath", imagePath);
                        intent.putExtra("imageMessage", imageMessage);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }
                break;
        }
    }

    /**
     * Builds the overlay (title, n/total counter, action buttons) and opens the viewer over
     * chatMessages. The passed startPosition and totalCount only set the first counter text;
     * loadChatMessages then moves startPosition to the clicked message's index before the viewer
     * is built. Example: startPosition 0 and totalCount 5 first show 1/5.
     */
    @Override
    public void showStfalconImageViewer(Object data, int startPosition, int totalCount) {
        ImageOverlayView overlayView = new ImageOverlayView(this);
        TextView overlayTextView = overlayView.findViewById(R.id.overlay_toolbar_title);
        overlayTextView.setText(displayName);
        overlayTextCount = overlayView.findViewById(R.id.overlay_toolbar_count);

        this.startPosition = startPosition;
        overlayTextCount.setText(Integer.toString(this.startPosition + 1) + "/" + totalCount);

        // Back only dismisses the viewer; the gallery activity stays open.
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });
        // getImagePath may request storage permission and return an empty path for this tap;
        // getShareImageIntent returns null when the URI cannot be built, and then nothing starts.
        overlayView.findViewById(R.id.posterOverlayShareButton).setOnClickListener(v -> {
            Intent shareIntent = getShareImageIntent(getApplicationContext(), getImagePath(data));
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
        });
        overlayView.findViewById(R.id.posterOverlayDownloadButton).setOnClickListener(v -> saveImage(data));
        overlayView.findViewById(R.id.posterOverlayForwardButton).setOnClickListener(v -> forwardMsg(data));
        overlayView.findViewById(R.id.posterOverlaySafeBoxButton).setOnClickListener(v -> safeToSafeBox(data));
        overlayView.findViewById(R.id.posterOverlayDeleteButton).setOnClickListener(v -> deleteImage(data));
        // Closes the viewer and flags that the grid button did it, so the fragment grid shows
        // again.
        overlayView.findViewById(R.id.posterOverlayGridButton).setOnClickListener(view -> {
            isGridClicked = true;
            mStfalconImageViewer.dismiss();
        });
        // getMsgImagePath reads image_path of the current page's stored message; an empty path
        // means no downloaded file, and the draw dialog does not open.
        overlayView.findViewById(R.id.posterDrawButton).setOnClickListener(v -> {
            String imgPath = getMsgImagePath(data);
            if (!imgPath.isEmpty()) {
                PictureUtil.launchImageAppDrawDialog(ChatGalleryActivity.this, imgPath);
            }
        });

        OnDismissListener dismissListener = () -> {
            if (isGridClicked) {
                isGridClicked = false;
            }
        };

        // Takes the viewer's current page as startPosition and shows it 1-based against
        // this.totalCount, e.g. index 2 of 7 shows 3/7.
        OnImageChangeListener changeListener = newPosition -> {
            this.startPosition = mStfalconImageViewer.currentPosition();
            overlayTextCount.setText((this.startPosition + 1) + "/" + this.totalCount);
        };

        // Local images and broadcast messages keep only back, share, download and grid;
        // forwardMsg, safeToSafeBox and deleteImage cast the current item to ChatMessage or
        // GroupChatMessage.
        if (data instanceof Image || data instanceof BroadcastMessage) {
            overlayView.findViewById(R.id.posterDrawButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayForwardButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlaySafeBoxButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayDeleteButton).setVisibility(View.GONE);
        }

        // loadChatMessages rebuilds the list from the database for ChatMessage and
        // GroupChatMessage; for Image and BroadcastMessage it holds only the clicked item. It also
        // moves startPosition to the clicked message's index when found.
        loadChatMessages(data);

        // The viewer calls loadImage for each page it binds. Swipe-to-dismiss is off, so only the
        // back and grid buttons close it.
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, chatMessages, (view, image) -> loadImage(view, image))
                .withStartPosition(this.startPosition)
                .withDismissListener(dismissListener)
                .withImageChangeListener(changeListener)
                .withOverlayView(overlayView)
                .allowSwipeToDismiss(false)
                .show();
    }

    /**
     * For an Image the path is its imgPath. For messages data only selects the table: the message
     * at startPosition is reloaded by id, so the path follows the page on screen and reflects any
     * download stored since the list was built.
     */
    private String getMsgImagePath(Object data) {
        if (data instanceof Image) {
            return ((Image) data).imgPath;
        } else {
            String message = "";
            if (data instanceof ChatMessage) {
                long id = ((ChatMessage) (chatMessages.get(startPosition))).getId();
                ChatMessage chatMessage = dbManager.getMessageById(id);
                message = chatMessage.getMsg();
            } else if (data instanceof GroupChatMessage) {
                long id = ((GroupChatMessage) (chatMessages.get(startPosition))).getId();
                GroupChatMessage groupChatMessage = dbManager.getGroupMessageById(id);
                message = groupChatMessage.getMsg();
            } else if (data instanceof BroadcastMessage) {
                long id = ((BroadcastMessage) (chatMessages.get(startPosition))).getId();
                BroadcastMessage broadcastMessage = dbManager.getBroadcastMessage(id);
                message = broadcastMessage.getMsg();
            }
            // The stored content must be a JSON object holding image_path; otherwise parsing or
            // getAsString throws.
            JsonObject messageJson = new JsonParser().parse(message).getAsJsonObject();
            return messageJson.get("image_path").getAsString();
        }
    }

    /**
     * Builds an ACTION_SEND intent whose stream and data are a FileProvider content URI for path,
     * with read permission granted to the receiving app. If getUriForFile throws, for example for
     * a path outside the provider's configured roots, the exception goes to Crashlytics and null
     * is returned.
     */
    public Intent getShareImageIntent(Context context, String path) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            File file = new File(path);
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            shareIntent.setDataAndType(uri, "image/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            return shareIntent;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }


    /**
     * Same lookup as getMsgImagePath, but storage read and write permission come first: without
     * them they are requested with request code 0 and an empty path is returned. A
     * BroadcastMessage is reloaded by the passed item's id rather than the item at startPosition.
     */
    private String getImagePath(Object data) {
        boolean hasPermission = PermissionUtil.checkPermission(ChatGalleryActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});

        if (!hasPermission) {
            useOutsideApp = true;
            PermissionUtil.askPermission(ChatGalleryActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            return "";
        }

        String message = "";
        if (data instanceof Image) {
            return ((Image) data).imgPath;
        } else {
            if (data instanceof ChatMessage) {
                long id = ((ChatMessage) (chatMessages.get(startPosition))).getId();
                ChatMessage chatMessage = dbManager.getMessageById(id);
                message = chatMessage.getMsg();
            } else if (data instanceof GroupChatMessage) {
                long id = ((GroupChatMessage) (chatMessages.get(startPosition))).getId();
                GroupChatMessage groupChatMessage = dbManager.getGroupMessageById(id);
                message = groupChatMessage.getMsg();
            } else if (data instanceof BroadcastMessage) {
                long id = ((BroadcastMessage) data).getId();
                BroadcastMessage broadcastMessage = dbManager.getBroadcastMessage(id);
                message = broadcastMessage.getMsg();
            }
            JsonObject messageJson = new JsonParser().parse(message).getAsJsonObject();
            return messageJson.get("image_path").getAsString();
        }
    }

    /**
     * Gives loadImage its raw content: an Image yields the marker "image" that sends it down the
     * local-file path, and any unknown type yields an empty string, which loadImage skips.
     */
    private String getMessage(Object data) {
        if (data instanceof ChatMessage) {
            return ((ChatMessage) data).getMsg();
        } else if (data instanceof GroupChatMessage) {
            return ((GroupChatMessage) data).getMsg();
        } else if (data instanceof BroadcastMessage) {
            return ((BroadcastMessage) data).getMsg();
        } else if (data instanceof Announce) {
            return ((Announce) data).getContent();
        } else if (data instanceof Image) {
            return "image";
        }
        return "";
    }

    /**
     * Shows file at no more than 2048 px per side and caches the bitmap. The cache key is the
     * Base64 encoding, through SecureKeyUtil, of the absolute path plus "_F". On a miss a worker
     * thread reads the bounds only, picks a power-of-two sample size, decodes, scales down if
     * still too large, optionally rotates, caches, then sets the bitmap on the UI thread.
     */
    private void setImage(ImageView view, File file, boolean resetScale) {
        String memoryKey = SecureKeyUtil.getInstance().encodeStringToBase64(file.getAbsolutePath() + "_F");
        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(memoryKey);
        if (bitmap == null) {
            new Thread(() -> {
                Display display = getWindowManager().getDefaultDisplay();
                Point screenSize = new Point();
                display.getSize(screenSize);
                int screenWidth = screenSize.x;
                int screenHeight = screenSize.y;
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                int scaleFactor = 1;
                // Doubles the sample size while both halved sides stay at least 2048. For
                // 8192x6144: factor 1 gives 4096 and 3072, so 2; factor 2 gives 2048 and 1536, so
                // it stops at 2 and decodes about 4096x3072.
                while (imageWidth / scaleFactor / 2 >= 2048.0F && imageHeight / scaleFactor / 2 >= 2048.0F) {
                    scaleFactor *= 2;
                }
                options.inJustDecodeBounds = false;
                options.inSampleSize = scaleFactor;
                options.inPurgeable = true;
                Bitmap newBitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // decodeFile returns null for a file it cannot decode; the view is then left
                // unchanged and nothing is cached.
                if (newBitmap == null) {
                    return;
                }
                // Scales by the smaller ratio to keep the aspect: 4096x3072 gives min(0.5, 0.667)
                // = 0.5, so 2048x1536.
                if (newBitmap.getWidth() > 2048.0F || newBitmap.getHeight() > 2048.0F) {
                    float scale = Math.min(2048.0F / newBitmap.getWidth(),
                            2048.0F / newBitmap.getHeight());
                    int width = (int) (newBitmap.getWidth() * scale);
                    int height = (int) (newBitmap.getHeight() * scale);
                    newBitmap = Bitmap.createScaledBitmap(newBitmap, width, height, false);
                }
                // Every caller in this class passes true, so PictureUtil.getRotatedBitmap always
                // gets the chance to turn the bitmap using the file's data.
                if (resetScale) {
                    newBitmap = PictureUtil.getRotatedBitmap(newBitmap, file.getAbsolutePath());
                }
                ImageCache.getInstance().addBitmapToCache(memoryKey, newBitmap);
                final Bitmap finalBitmap = newBitmap;
                // Views may only be changed on the UI thread, so the decoded bitmap is posted back
                // with runOnUiThread.
                runOnUiThread(() -> view.setImageBitmap(finalBitmap));
            }).start();
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * Row id of a message type, 0 for anything else such as an Image.
     */
    private long getMsgId(Object data) {
        if (data instanceof ChatMessage) {
            return ((ChatMessage) data).getId();
        } else if (data instanceof GroupChatMessage) {
            return ((GroupChatMessage) data).getId();
        } else if (data instanceof BroadcastMessage) {
            return ((BroadcastMessage) data).getId();
        }
        return 0;
    }

    /**
     * Uses getOriMsg rather than getMsg; loadImage builds the updated content from this value.
     */
    private String getOriMsg(Object data) {
        if (data instanceof ChatMessage) {
            return ((ChatMessage) data).getOriMsg();
        } else if (data instanceof GroupChatMessage) {
            return ((GroupChatMessage) data).getOriMsg();
        } else if (data instanceof BroadcastMessage) {
            return ((BroadcastMessage) data).getOriMsg();
        }
        return "";
    }

    /**
     * Writes the new content to the matching table and to the in-memory object, so a later
     * getMessage on the same object sees the new image_path; other types are ignored.
     */
    private void updateMessageById(long id, String content, Object data) {
        if (data instanceof ChatMessage) {
            dbManager.updateMessageById(id, content);
            ((ChatMessage) data).setMsg(content);
        } else if (data instanceof GroupChatMessage) {
            dbManager.updateGroupMessageById(id, content);
            ((GroupChatMessage) data).setMsg(content);
        } else if (data instanceof BroadcastMessage) {
            dbManager.updateBroadcastMessageById(id, content);
            ((BroadcastMessage) data).setMsg(content);
        }
    }

    /**
     * Message type of the item, 0 for any class not listed; MsgContentBean parses the content by
     * this type.
     */
    private int getMsgType(Object data) {
        if (data instanceof ChatMessage) {
            return ((ChatMessage) data).getMsgType();
        } else if (data instanceof GroupChatMessage) {
            return ((GroupChatMessage) data).getMsgType();
        } else if (data instanceof BroadcastMessage) {
            return ((BroadcastMessage) data).getMsgType();
        }
        return 0;
    }

    /**
     * Loader the viewer calls per page. Local Image entries are decoded straight away. For
     * messages an existing image_path file is shown at once; an empty image_path or a missing file
     * starts a download by original_image_url when present, else by image_key, with a progress
     * dialog only for the page in front.
     */
    private void loadImage(final ImageView imageView, final Object data) {
        final String message = getMessage(data);
        // Position of this item in chatMessages; compared with startPosition so the dialog and the
        // expiry toast belong only to the page being viewed.
        final int loadPosition = chatMessages.indexOf(data);

        if (message.isEmpty()) {
            return;
        }
        if (message.equals("image")) {
            File file = new File(((Image) data).imgPath);
            if (file.exists()) {
                setImage(imageView, file, true);
            }
            return;
        }

        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                // response is the downloaded file's path. When the stored content carries
                // zip_password, the archive is extracted into "<path>_folder", the first entry is
                // copied into the account's private download directory and that copy becomes
                // image_path; otherwise the path itself is image_path.
                try {
                    String oriMsg = getOriMsg(data);
                    long msgId = getMsgId(data);
                    JsonObject messageJson = new JsonParser().parse(oriMsg).getAsJsonObject();
                    if (messageJson.has("zip_password")) {
                        String extraStorageDirPath = response + "_folder";
                        ZipUtil.extractAll((String) response, extraStorageDirPath,
                                messageJson.get("zip_password").getAsString());

                        File directory = new File(extraStorageDirPath);
                        // list() returns entries in no fixed order, so one file per archive is
                        // assumed; an empty folder throws here and ends in the outer catch.
                        String fileName = directory.list()[0];
                        File sourceFile = new File(directory, fileName);
                        File downloadDirectory = getDir(ConstantUtil.getFilePath(account, "download"),
                                Context.MODE_PRIVATE);
                        File destinationFile = new File(downloadDirectory, directory.list()[0]);
                        try {
                            DataGenerator.copyFilePath(sourceFile, destinationFile);
                            messageJson.addProperty("image_path", destinationFile.getAbsolutePath());
                            if (sourceFile.exists()) {
                                sourceFile.delete();
                            }
                            // The extracted copy is deleted now; the downloaded archive is only
                            // marked with deleteOnExit.
                            new File(response.toString()).deleteOnExit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        messageJson.addProperty("image_path", response.toString());
                    }

                    // The updated content is saved, then the list is rebuilt so other pages see
                    // the new path. loadChatMessages moves startPosition to this item's index, so
                    // it is read back from the viewer's current page.
                    updateMessageById(msgId, messageJson.toString(), data);
                    loadChatMessages(data);
                    startPosition = mStfalconImageViewer.currentPosition();
                    File file = new File(messageJson.get("image_path").getAsString());

                    // Any view queued in downloadingMap under the same key gets the image first,
                    // then this page's own view.
                    if (file.exists()) {
                        MsgContentBean msgContentBean = new MsgContentBean(oriMsg, getMsgType(data));

                        if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                            setDownloadFinish(msgContentBean.getOriginal_image_url(), file);
                        } else {
                            setDownloadFinish(msgContentBean.getImage_key(), file);
                        }
                        setImage(imageView, file);

                    }

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    // On any failure the download key, parsed here from message rather than
                    // oriMsg, is dropped so a later load can try again, and the dialog is closed.
                    e.printStackTrace();
                    MsgContentBean failedContentBean = new MsgContentBean(message, getMsgType(data));
                    if (!failedContentBean.getOriginal_image_url().isEmpty()) {
                        downloadingMap.remove(failedContentBean.getOriginal_image_url());
                    } else {
                        downloadingMap.remove(failedContentBean.getImage_key());
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            }

            @Override
            public void onRequestFail(Exception exception) {
                MsgContentBean msgContentBean = new MsgContentBean(message, 2);
                if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                    downloadingMap.remove(msgContentBean.getOriginal_image_url());
                } else {
                    downloadingMap.remove(msgContentBean.getImage_key());
                }
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();

                        if (exception instanceof FileNotFoundException) {
                            String oriMsg = getOriMsg(data);
                            long msgId = getMsgId(data);
                            JsonObject messageJson = new JsonParser().parse(oriMsg).getAsJsonObject();
                            messageJson.addProperty("expired", 1);

                            if (data instanceof ChatMessage) {
                                dbManager.updateMessageById(msgId, messageJson.toString());
                            } else if (data instanceof GroupChatMessage) {
                                dbManager.updateGroupMessageById(msgId, messageJson.toString());
                            } else if (data instanceof BroadcastMessage) {
                                dbManager.updateBroadcastMessageById(msgId, messageJson.toString());
                            }
                            if (loadPosition == startPosition) {
                                Toast.makeText(ChatGalleryActivity.this, R.string.text_file_expire_content, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ChatGalleryActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        };

        // Parsed from the current content with the item's own message type.
        final MsgContentBean msgContentBean = new MsgContentBean(message, getMsgType(data));
        File file = new File(msgContentBean.getImage_path());
        if (msgContentBean.getImage_path().isEmpty()) {
            // A new dialog is shown only when none is showing and this is the page in front; loads
            // for other pages run without one.
            if (progressDialog == null || !progressDialog.isShowing()) {
                if (loadPosition == startPosition) {
                    progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogStyle);
                    progressDialog.show();
                    progressDialog.setCancelable(true);
                    if (progressDialog.getWindow() != null)
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
            // isDownloading records this view under the key; if a download for it is already
            // running it returns true, and setDownloadFinish fills the view when that download
            // ends.
            if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                if (isDownloading(msgContentBean.getOriginal_image_url(), imageView)) {
                    return;
                }
                FileManager.getInstance().downloadFileFromS3(onResponseListener, msgContentBean.getOriginal_image_url(), null, account);
            } else {
                if (isDownloading(msgContentBean.getImage_key(), imageView)) {
                    return;
                }
                // downloadFile gets the image key in both its key arguments, plus the account's
                // saved token.
                FileManager.getInstance().downloadFile(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), msgContentBean.getImage_key(),
                        msgContentBean.getImage_key(), null, account);
            }
        } else {
            // image_path set and file present shows it at once; image_path set but file gone
            // downloads it again exactly as for an empty path.
            if (file.exists()) {
                setImage(imageView, file);
            } else {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    if (loadPosition == startPosition) {
                        progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogStyle);
                        progressDialog.show();
                        progressDialog.setCancelable(true);
                        if (progressDialog.getWindow() != null)
                            progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }
                if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                    if (isDownloading(msgContentBean.getOriginal_image_url(), imageView)) {
                        return;
                    }
                    FileManager.getInstance().downloadFileFromS3(onResponseListener, msgContentBean.getOriginal_image_url(), null, account);
                } else {
                    if (isDownloading(msgContentBean.getImage_key(), imageView)) {
                        return;
                    }
                    FileManager.getInstance().downloadFile(onResponseListener, account, PreferenceUtil.getInstance().getToken(account), msgContentBean.getImage_key(),
                            msgContentBean.getImage_key(), null, account);
                }
            }
        }
    }

    /**
     * Same as the three-argument form with rotation on.
     */
    private void setImage(ImageView view, File file) {
        setImage(view, file, true);
    }

    /**
     * Gives the finished file to the view queued under key, if any, then drops the key so the next
     * request downloads again. synchronized with isDownloading so no view can queue between the
     * lookup and the removal.
     */
    private synchronized void setDownloadFinish(String key, File file) {
        if (downloadingMap.containsKey(key)) {
            ImageView imageView = downloadingMap.get(key);
            if (imageView != null) {
                setImage(imageView, file);
            }
        }
        downloadingMap.remove(key);
    }

    /**
     * Test-and-set on downloadingMap. The first caller for a key stores a null placeholder and
     * gets false, meaning it must download; later callers store their view and get true. If pages
     * A then B ask for key k, A downloads, B waits, and B's view is the one filled when k
     * finishes.
     */
    private synchronized boolean isDownloading(String key, ImageView imageView) {
        if (downloadingMap.containsKey(key)) {
            downloadingMap.put(key, imageView);
            return true;
        } else {
            downloadingMap.put(key, null);
            return false;
        }
    }

    /**
     * Copies the shown image into the album directory named after the app and asks the media
     * scanner to index it. Storage permission comes first; without it it is requested with code 0
     * and the tap ends. For messages the current page's row is reloaded and its image_path used;
     * an empty path does nothing.
     */
    private void saveImage(Object data) {
        boolean hasPermission = PermissionUtil.checkPermission(ChatGalleryActivity.this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        if (!hasPermission) {
            useOutsideApp = true;
            PermissionUtil.askPermission(ChatGalleryActivity.this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
            return;
        }

        if (data instanceof Image) {
            if (!(((Image) data).imgPath.isEmpty())) {
                if (VideoDownloader.isExternalStorageWritable()) {
                    progressDialog = ProgressDialog.show(this, getString(R.string.msg_loading),
                            getString(R.string.msg_wait_2));
                    progressDialog.setCancelable(false);
                    File source = new File(((Image) data).imgPath);
                    File destination = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), source.getName());
                    try {
                        // When source and destination are the same path the copy and scan are
                        // skipped, but the success toast still shows.
                        if (!source.getPath().equals(destination.getPath())) {
                            DataGenerator.copyFilePath(source, destination);
                            galleryAddPic(destination);
                        }
                        showSavedSuccessfullyToast();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
                    }

                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } else {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            String message = "";
            if (data instanceof ChatMessage) {
                long id = ((ChatMessage) (chatMessages.get(startPosition))).getId();
                ChatMessage chatMessage = dbManager.getMessageById(id);
                message = chatMessage.getMsg();
            } else if (data instanceof GroupChatMessage) {
                long id = ((GroupChatMessage) (chatMessages.get(startPosition))).getId();
                GroupChatMessage groupChatMessage = dbManager.getGroupMessageById(id);
                message = groupChatMessage.getMsg();
            } else if (data instanceof BroadcastMessage) {
                long id = ((BroadcastMessage) data).getId();
                BroadcastMessage broadcastMessage = dbManager.getBroadcastMessage(id);
                message = broadcastMessage.getMsg();
            }
            // Same JSON rule as getMsgImagePath: the content must be an object holding image_path.
            JsonObject messageJson = new JsonParser().parse(message).getAsJsonObject();
            if (!messageJson.get("image_path").getAsString().isEmpty()) {
                if (VideoDownloader.isExternalStorageWritable()) {
                    progressDialog = ProgressDialog.show(this, getString(R.string.msg_loading),
                            getString(R.string.msg_wait_2));
                    progressDialog.setCancelable(false);
                    File source = new File(messageJson.get("image_path").getAsString());
                    File destination = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), source.getName());
                    try {
                        if (!source.getPath().equals(destination.getPath())) {
                            DataGenerator.copyFilePath(source, destination);
                            galleryAddPic(destination);
                        }
                        showSavedSuccessfullyToast();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
                    }
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                } else {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                    Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Broadcasts ACTION_MEDIA_SCANNER_SCAN_FILE with a file URI so the copied image gets indexed
     * for gallery apps.
     */
    private void galleryAddPic(File file) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(file);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }


    /**
     * Reloads the current page's message by id and forwards it as a one-item list with request
     * code 14. Anything that is not a ChatMessage is treated as a GroupChatMessage, which is why
     * the overlay hides forward for Image and BroadcastMessage.
     */
    private void forwardMsg(Object data) {
        long id;
        if (data instanceof ChatMessage) {
            id = ((ChatMessage) (chatMessages.get(startPosition))).getId();
        } else {
            id = ((GroupChatMessage) (chatMessages.get(startPosition))).getId();
        }
        ChatMessage message;
        if (data instanceof ChatMessage) {
            message = dbManager.getMessageById(id);
            ArrayList<ChatMessage> list = new ArrayList<>();
            list.add(message);
            goForwardActivityDefault(list);
        } else {
            GroupChatMessage groupMessage = dbManager.getGroupMessageById(id);
            ArrayList<GroupChatMessage> list = new ArrayList<>();
            list.add(groupMessage);
            goForwardActivityGroup(list);
        }
    }

    /**
     * Opens ForwardActivity for one-to-one messages with request code 14.
     */
    private void goForwardActivityDefault(ArrayList<ChatMessage> list) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", list);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    /**
     * Opens ForwardActivity for group messages with request code 14.
     */
    private void goForwardActivityGroup(ArrayList<GroupChatMessage> list) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.GroupMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", list);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    /**
     * Works only while the safe box is enabled globally, otherwise an alert is shown. Like
     * forwardMsg it reloads the current page's message and treats any non-ChatMessage as a group
     * message.
     */
    private void safeToSafeBox(Object data) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission),
                    R.string.btn_ok);
            return;
        }
        long id;
        if (data instanceof ChatMessage) {
            id = ((ChatMessage) (chatMessages.get(startPosition))).getId();
        } else {
            id = ((GroupChatMessage) (chatMessages.get(startPosition))).getId();
        }
        ChatMessage message;
        if (data instanceof ChatMessage) {
            message = dbManager.getMessageById(id);
            safeDefaultMsgToSaveBox(message);
        } else {
            GroupChatMessage groupMessage = dbManager.getGroupMessageById(id);
            safeGroupMsgToSaveBox(groupMessage);
        }
    }

    /**
     * Reads the fields on the calling thread, then a worker thread inserts the safe-box row and
     * builds a SafeBoxMessageBean from the returned id and the same fields, so row and bean agree.
     * One-to-one rows store the chat room id and false for the flag that group rows set true.
     */
    private void safeDefaultMsgToSaveBox(ChatMessage chatMessage) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission),
                    R.string.btn_ok);
            return;
        }
        Tools.setMarketingMissionLog(12L, account);
        long globalId = chatMessage.getGlobalId();
        long serverTime = chatMessage.getServerTime();
        int msgType = chatMessage.getMsgType();
        String msg = chatMessage.getMsg();
        long roomId = chatMessage.getChatRoomId();
        long safeboxTime = System.currentTimeMillis();
        String owner = chatMessage.getOwner();

        new Thread(() -> {
            try {
                long id = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId,
                        -1L, serverTime, msgType,
                        msg, roomId, safeboxTime, owner, 1, false, "", 0L);
                SafeBoxMessageBean safeBoxMessage = new SafeBoxMessageBean(id, globalId,
                        -1L, serverTime, msgType,
                        msg, roomId, safeboxTime, owner, 1, false, "", 0L);
                handleSafeBoxByMsgType(msgType, chatMessage, safeBoxMessage);
            } catch (Exception e) {
                // A failed insert or type handler is reported through showErrorToast and the stack
                // trace.
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Group version of safeDefaultMsgToSaveBox: the group id takes the room id's place and the
     * flag is true.
     */
    private void safeGroupMsgToSaveBox(GroupChatMessage groupChatMessage) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission),
                    R.string.btn_ok);
            return;
        }
        Tools.setMarketingMissionLog(12L, account);
        long globalId = groupChatMessage.getGlobalId();
        long serverTime = groupChatMessage.getServerTime();
        int msgType = groupChatMessage.getMsgType();
        String msg = groupChatMessage.getMsg();
        long roomId = groupChatMessage.getGroupId();
        long safeboxTime = System.currentTimeMillis();
        String owner = groupChatMessage.getOwner();

        new Thread(() -> {
            try {
                long id = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId,
                        -1L, serverTime, msgType,
                        msg, roomId, safeboxTime, owner, 1, true, "", 0L);
                SafeBoxMessageBean safeBoxMessage = new SafeBoxMessageBean(id, globalId,
                        -1L, serverTime, msgType,
                        msg, roomId, safeboxTime, owner, 1, true, "", 0L);
                handleSafeBoxByMsgType(msgType, groupChatMessage, safeBoxMessage);
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs on the safe-box worker thread. getDir creates the account's private safebox directory
     * if needed, and the success toast is shown before the type-specific step runs. Images, videos
     * and files go to SyncKeepModel; text is uploaded by safe-box id and its status set to 100;
     * other types stop after the toast. Each failure is recorded to Crashlytics and not passed on.
     * Always returns an empty string.
     */
    private String handleSafeBoxByMsgType(int msgType, Object message, SafeBoxMessageBean safeBoxMessage) {
        String newMessage = "";
        BaseMessageBean messageBean;
        if (message instanceof ChatMessage) {
            messageBean = (ChatMessage) message;
        } else {
            messageBean = (GroupChatMessage) message;
        }
        getDir(ConstantUtil.getFilePath(account, "safebox"),
                Context.MODE_PRIVATE);

        showSavedSuccessfullyToast();

        // message type 2: image, 6: video, 0: text, 8: file
        switch (msgType) {
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(messageBean, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(messageBean, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(safeBoxMessage.getId(), account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessage.getId(), 100);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(messageBean, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }
        return newMessage;
    }

    /**
     * Reloads the current page's message and opens the matching delete dialog; any non-ChatMessage
     * is treated as a GroupChatMessage, as in forwardMsg.
     */
    private void deleteImage(Object data) {
        long id;
        if (data instanceof ChatMessage) {
            id = ((ChatMessage) (chatMessages.get(startPosition))).getId();
        } else {
            id = ((GroupChatMessage) (chatMessages.get(startPosition))).getId();
        }
        ChatMessage message;
        if (data instanceof ChatMessage) {
            message = dbManager.getMessageById(id);
            ArrayList<ChatMessage> list = new ArrayList<>();
            list.add(message);
            showDeleteSelectionDialogDefault(list);
        } else {
            GroupChatMessage groupMessage = dbManager.getGroupMessageById(id);
            ArrayList<GroupChatMessage> list = new ArrayList<>();
            list.add(groupMessage);
            showDeleteSelectionDialogGroup(list);
        }
    }

    /**
     * Builds two or three items: index 0 is delete for me, the last is cancel, and index 1 is
     * delete for everyone only when there are three. Allowed with one message gives [for me, for
     * everyone, cancel]; not allowed gives [for me, cancel]. The selection size picks the singular
     * or counted strings.
     */
    private void showDeleteSelectionDialogDefault(final ArrayList<ChatMessage> seletedMessage) {
        String title = getString(R.string.delete_selection_title);
        final CharSequence[] buttons = new CharSequence[enableDeleteForEveryone(seletedMessage) ? 3 : 2];
        for (int i = 0; i < buttons.length; i++) {
            if (i == 0) {
                buttons[i] = seletedMessage.size() <= 1
                        ? getString(R.string.text_delete_for_me_1)
                        : getString(R.string.text_delete_for_me_2, seletedMessage.size());
            } else {
                if (i == buttons.length - 1) {
                    buttons[i] = getString(R.string.btn_cancel);
                } else {
                    buttons[i] = seletedMessage.size() <= 1
                            ? getString(R.string.text_delete_for_everyone_1)
                            : getString(R.string.text_delete_for_everyone_2, seletedMessage.size());
                }
            }
        }
        new AlertDialog.Builder(this).setTitle(title).setCancelable(false)
                .setItems(buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                doDeleteMessage(seletedMessage, false);
                                break;
                            case 1:
                                // With only two items index 1 is cancel, so it does nothing;
                                // cancel in either layout just closes the dialog.
                                if (buttons.length > 2)
                                    doDeleteMessage(seletedMessage, true);
                                break;
                        }

                    }
                }).create().show();
    }

    /**
     * Delegates the one-to-one rule to Tools.enableDeleteForEveryone with the account.
     */
    private boolean enableDeleteForEveryone(ArrayList<ChatMessage> chatMessages) {
        return Tools.enableDeleteForEveryone(chatMessages, account);
    }

    /**
     * True only if every message passes: own message, type not in the excluded list, a global id
     * of at least 1, not both older than one hour and read, and getFromDevice() not 3; an empty
     * list gives true. With now = 10,000,000 ms the cutoff is 6,400,000, so a message at 6,000,000
     * with readCount 2 blocks, and with readCount 0 it passes.
     */
    private boolean enableDeleteGroupForEveryone(ArrayList<GroupChatMessage> chatMessageBeans) {
        long nowTime = SyncTimeUtil.getTime();
        long oneHourBefore = nowTime - 60 * 60 * 1000L;

        for (GroupChatMessage item : chatMessageBeans) {
            // only the owner's own messages can be deleted for everyone
            if (!item.getOwner().equals(account)
                    || item.getMsgType() == 1
                    || item.getMsgType() == 700
                    || item.getMsgType() == 702
                    || item.getMsgType() == 800
                    || item.getGlobalId() < 1
                    || (item.getServerTime() < oneHourBefore && item.getReadCount() > 0)
                    || item.getFromDevice() == 3) {
                return false;
            }
        }
        return true;
    }


    /**
     * Delete for everyone publishes the deletion to the contact; delete for me syncs the deleted
     * global ids to the server only when the account's sync-delete setting is on. Both then delete
     * locally and reload the viewer, so the list must not be empty.
     */
    private void doDeleteMessage(final ArrayList<ChatMessage> seletedMessage, boolean deleteForEveryone) {
        if (deleteForEveryone) {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10L, account);
            publishDeleteMessage(seletedMessage);
        } else {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, this);
            if (Tools.getSyncDelete(account)) {
                syncDeletedMessages(seletedMessage);
            }
        }
        dbManager.deleteMessage(seletedMessage);
        // The first message only supplies its room id; its own id is gone from the reloaded list,
        // so reload takes startPosition from the viewer afterwards.
        reload(seletedMessage.get(0));
    }

    /**
     * Sends the delete JSON for the selection to the contact as message type 70 through
     * SendMessagePresenterImpl; nothing is sent unless contactData is a Contact.
     */
    private void publishDeleteMessage(ArrayList<ChatMessage> seletedMessage) {
        if (contactData instanceof Contact) {
            Contact contact = (Contact) contactData;
            JsonArray messageArray = MqttMessageUtil.getDeleteMessageJsonString(account, seletedMessage);
            SendMessagePresenterImpl.getInstance(account).sendMessage(contact, messageArray.toString(), null, "", 70);
        }
    }

    /**
     * Wraps the delete JSON in a SendDataMessagePayload with the sender's nickname and UUID, the
     * current synced time, the group's read-to-delete time and a due time of now plus the group's
     * send due date, then queues it as type 70 addressed to the group id.
     */
    private void publishDeleteGroupMessage(ArrayList<GroupChatMessage> seletedMessage) {
        if (contactData instanceof GroupInfo) {
            GroupInfo group = (GroupInfo) contactData;
            JsonArray messageArray = MqttMessageUtil.getDeleteGroupMessageJsonString(account, seletedMessage);
            SendDataMessagePayload dataPayload = new SendDataMessagePayload(account,
                    PreferenceUtil.getInstance().getNickName(account), -1L, -1L,
                    70, -1, "", "", -1L, messageArray.toString(), 0,
                    -1, "*", SyncTimeUtil.getTime(),
                    PreferenceUtil.getInstance().getUUID(account), group.getRead_to_delete_millisecond(),
                    SyncTimeUtil.getTime() + group.getSendDueDate());
            DataSendMessage message = new DataSendMessage(0L, 70, group.getId().toString(), dataPayload, true);
            SendMessageManager.getInstance(account).sendTextMessage(message);
        }
    }

    /**
     * Same item layout and index handling as showDeleteSelectionDialogDefault, with the group rule
     * deciding whether delete for everyone appears.
     */
    private void showDeleteSelectionDialogGroup(final ArrayList<GroupChatMessage> seletedMessage) {
        String title = getString(R.string.delete_selection_title);
        final CharSequence[] buttons = new CharSequence[enableDeleteGroupForEveryone(seletedMessage) ? 3 : 2];
        for (int i = 0; i < buttons.length; i++) {
            if (i == 0) {
                buttons[i] = seletedMessage.size() <= 1
                        ? getString(R.string.text_delete_for_me_1)
                        : getString(R.string.text_delete_for_me_2, seletedMessage.size());
            } else {
                if (i == buttons.length - 1) {
                    buttons[i] = getString(R.string.btn_cancel);
                } else {
                    buttons[i] = seletedMessage.size() <= 1
                            ? getString(R.string.text_delete_for_everyone_1)
                            : getString(R.string.text_delete_for_everyone_2, seletedMessage.size());
                }
            }
        }
        new AlertDialog.Builder(this).setTitle(title).setCancelable(false)
                .setItems(buttons, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0:
                                doDeleteMessageGroup(seletedMessage, false);
                                break;
                            case 1:
                                if (buttons.length > 2)
                                    doDeleteMessageGroup(seletedMessage, true);
                                break;
                        }

                    }
                }).create().show();
    }


    /**
     * Group version of doDeleteMessage; delete for everyone publishes to the group, delete for me
     * syncs only when the sync-delete setting is on.
     */
    private void doDeleteMessageGroup(final ArrayList<GroupChatMessage> seletedMessage, boolean deleteForEveryone) {
        if (deleteForEveryone) {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, this);
            publishDeleteGroupMessage(seletedMessage);
        } else {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, this);
            if (Tools.getSyncDelete(account)) {
                syncDeletedGroupMessages(seletedMessage);
            }
        }
        dbManager.deleteGroupMessage(seletedMessage);
        reload(seletedMessage.get(0));
    }

    /**
     * Collects global ids above 0, saving each as deleted with the synced time. If any remain, a
     * task of kind 72 with chatroomName and the request body is stored before the server call.
     * Group 42 with global ids 0 and 9001 gives chatroomName "g-42" and body {"globalId":[9001]}.
     * Any exception is logged at info level with its message only.
     */
    private void syncDeletedGroupMessages(ArrayList<GroupChatMessage> seletedMessage) {
        try {
            String chatroomName = "g-" + seletedMessage.get(0).getGroupId();
            JSONArray globalIds = new JSONArray();
            for (GroupChatMessage chatMessageBean : seletedMessage) {
                if (chatMessageBean.getGlobalId() > 0) {
                    globalIds.put(chatMessageBean.getGlobalId());
                    dbManager.saveDeletedMessage(chatMessageBean.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIds.length() == 0)
                return;

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", globalIds);

            JSONObject task = new JSONObject();
            task.put("chatroomName", chatroomName);
            task.put("requestBody", requestBody);
            long taskId = dbManager.saveUnfinishedTask(72L, task.toString());

            setDeletedMessages(taskId, chatroomName, requestBody);
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }
    }


    /**
     * The room name comes from the first message's owner: if it starts with "#secretbase_" in any
     * case, the text after those 12 characters, as written, follows "sb-", so "#SecretBase_abc"
     * gives "sb-abc"; otherwise it is "p-" plus the owner, so "user1" gives "p-user1". Ids and the
     * stored task then follow syncDeletedGroupMessages.
     */
    private void syncDeletedMessages(ArrayList<ChatMessage> seletedMessage) {
        try {
            String chatroomName;
            if (seletedMessage.get(0).getOwner().toLowerCase().startsWith("#secretbase_")) {
                chatroomName = "sb-" + seletedMessage.get(0).getOwner().substring(12);
            } else {
                chatroomName = "p-" + seletedMessage.get(0).getOwner();
            }
            JSONArray globalIds = new JSONArray();
            for (ChatMessage chatMessageBean : seletedMessage) {
                if (chatMessageBean.getGlobalId() > 0) {
                    globalIds.put(chatMessageBean.getGlobalId());
                    dbManager.saveDeletedMessage(chatMessageBean.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIds.length() == 0)
                return;

            JSONObject requestBody = new JSONObject();
            requestBody.put("globalId", globalIds);

            JSONObject task = new JSONObject();
            task.put("chatroomName", chatroomName);
            task.put("requestBody", requestBody);
            long taskId = dbManager.saveUnfinishedTask(72L, task.toString());

            setDeletedMessages(taskId, chatroomName, requestBody);
        } catch (Exception ex) {
            Log.i(TAG, ex.getMessage());
        }
    }

    /**
     * Sends the request with the account id and token. The stored task is removed only when the
     * reply is a JSON object with status 1; any other status, a parse error or a failed request
     * leaves it stored.
     */
    private void setDeletedMessages(final long taskId, String chatroomName, JSONObject requestBody) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JSONObject jsonObject = (JSONObject) response;
                    int statusCode = jsonObject.getInt("status");
                    if (statusCode == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception ex) {
                }
            }

            @Override
            public void onRequestFail(Exception exception) {
            }
        }, PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), chatroomName, requestBody);
    }

    /**
     * Rebuilds chatMessages around message, pushes the list into the open viewer, reads the
     * position back from it, updates the counter, and refreshes the fragment's all and media tabs.
     * The viewer must have been shown before, since mStfalconImageViewer is used directly.
     */
    private void reload(Object message) {
        loadChatMessages(message);
        mStfalconImageViewer.updateImages(chatMessages);
        startPosition = mStfalconImageViewer.currentPosition();
        refreshCount();
        if (chatGalleryFragment != null) {
            chatGalleryFragment.refreshTabAll();
            chatGalleryFragment.refreshTabMedia();
        }
    }

    /**
     * Shows the 1-based position over totalCount, e.g. startPosition 0 with 4 images shows 1/4.
     */
    private void refreshCount() {
        overlayTextCount.setText((this.startPosition + 1) + "/" + totalCount);
    }

}
