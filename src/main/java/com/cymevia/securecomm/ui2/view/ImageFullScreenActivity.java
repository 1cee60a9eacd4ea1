/*
 * Shows the images of one conversation, broadcast tag, announcement set or post full screen,
 * starting at the item passed in the intent. onCreate reads that item and builds the sibling list
 * from the database or GlobalData, then opens a StfalconImageViewer on it, with a three-column
 * grid behind it that the grid button reveals. Each page goes through loadPicture, which either
 * shows a local file or downloads it, writes the new path back into the message JSON, and decodes
 * a size-capped bitmap on a background HandlerThread. startPosition is shared state: it tracks the
 * visible page and is the target of share, save, forward, safe box and delete. Deletes and
 * incoming MQTT messages of type 4 reload the list; the MQTT listener is registered in onResume
 * and removed in onStop.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Announce;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.message.DataSendMessage;
import com.cymevia.securecomm.message.SendDataMessagePayload;
import com.cymevia.securecomm.message.SendMessageManager;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.service.DownloadService;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.view.adapter.ImageRecyclerViewAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ImageOverlayView;
import com.cymevia.securecomm.widget.SpacingItemDecoration;
import com.cymevia.securecomm.worker.SyncKeepModel;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnBackPressListener;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import com.stfalcon.imageviewer.listeners.OnImageChangeListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own touch listener for the pinch-zoom and drag logic in onTouch, and as an MQTT
 * callback so new messages for the open conversation can be appended while the activity is
 * visible.
 */
public class ImageFullScreenActivity extends BaseActivity implements View.OnTouchListener, MqttCallback {
    private static final String TAG = ImageFullScreenActivity.class.getSimpleName();
    /**
     * Extra holding the Parcelable starting item. Its runtime type (ChatMessage, GroupChatMessage,
     * BroadcastMessage, Announce or Image) chooses the branch in nearly every method below,
     * because the whole list is assumed to be of that same type.
     */
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";
    public static final String PARAM_DISPLAY_NAME = "PARAM_DISPLAY_NAME";
    /**
     * Extra holding a Contact or a GroupInfo. This decides whether delete-for-everyone is
     * published to a contact or to a group, and which MQTT topics trigger a reload.
     */
    public static final String PARAM_CONTACT_GROUPINFO = "PARAM_CONTACT_GROUPINFO";
    /**
     * Only read for BroadcastMessage items, where its tag id selects the broadcast image list; for
     * that type it must be present.
     */
    public static final String PARAM_TAG_BEAN = "PARAM_TAG_BEAN";
    private String displayName = "";

    /**
     * Gesture states for onTouch: NONE between gestures, DRAG after one finger goes down, ZOOM
     * once a second finger lands more than 10 px from the first.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    private int mode = NONE;

    /**
     * Screen point where the current one-finger drag began; each move measures its offset from
     * this point.
     */
    private PointF start = new PointF();
    private PointF mid = new PointF();
    /**
     * Finger distance when the second pointer went down; every zoom ratio in a move is computed
     * against this fixed value.
     */
    private float oldDist = 1f;
    /**
     * Accumulated view scale. onTouch clamps it so it never drops below 1.
     */
    private float scaleScale = 1;
    /**
     * Current translation of the touched view in pixels; it stays at 0,0 while the scale is 1.
     */
    private Point scalePosition = new Point(0, 0);
    /**
     * Display size captured once in onCreate and used as the drag boundary.
     */
    private Point screenSize;

    /**
     * The starting item. Its type stands for the type of every entry in chatMessages, and
     * updateMessageById also keeps its in-memory JSON current.
     */
    private Object chatMessage;
    /**
     * Shared list behind both the viewer and the grid adapter. loadChatMessages swaps in a new
     * ArrayList rather than mutating this one, so both views must be handed the new reference
     * afterwards.
     */
    private ArrayList<Object> chatMessages = new ArrayList<>();
    /**
     * Held as Object because it can be either a Contact or a GroupInfo; it is checked with
     * instanceof before each use.
     */
    private Object contactData;
    private SecureCommDBManager dbManager;


    /**
     * Index in chatMessages of the page the user is looking at. The image-change listener, grid
     * clicks, reloads and download callbacks update it; every overlay action reads it to pick its
     * target.
     */
    private int startPosition = 0;
    /**
     * Size of the current list, shown as the denominator of the counter in the overlay.
     */
    private int totalCount = 0;

    private RecyclerView imgRecyclerView;
    private ImageRecyclerViewAdapter mAdapter;
    /**
     * Set only by the grid button just before dismissing the viewer, so the dismiss listener can
     * tell that dismissal apart from any other.
     */
    private boolean isGridClicked = false;
    private StfalconImageViewer mStfalconImageViewer;
    private TagBean tagBean;
    private ProgressBar progressBar;
    private TextView overlayTextCount;

    private Activity mActivity;
    /**
     * Dedicated looper that setImage uses for bitmap decoding; onDestroy quits it.
     */
    private HandlerThread mHandlerThread;
    private Handler mBackgroundHandler;
    /**
     * In-flight downloads keyed by original image URL, or by image key when there is no URL. A
     * present key means a request is running. The value is null, or the ImageView that asked again
     * while the request was running and should receive the result.
     */
    private HashMap<String, ImageView> downloadingMap = new HashMap<>();
    private ProgressDialog progressDialog;
    /**
     * Becomes true the first time the grid is revealed. From then on, pressing back in the viewer
     * no longer finishes the activity.
     */
    private boolean hasEnterGridBefore = false;

    /**
     * Reads the extras, starts the decode thread, caches the display size and wires up the views,
     * then loads the list and opens the viewer either on a worker thread or inline.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_fullscreen);
        // Without extras chatMessage stays null, no branch in loadChatMessages matches, and the
        // viewer opens on an empty list.
        if (getIntent() != null && getIntent().getExtras() != null) {
            chatMessage = getIntent().getExtras().getParcelable(PARAM_MESSAGE);
            displayName = getIntent().getExtras().getString(PARAM_DISPLAY_NAME);
            contactData = getIntent().getExtras().getParcelable(PARAM_CONTACT_GROUPINFO);
            tagBean = getIntent().getExtras().getParcelable(PARAM_TAG_BEAN);
        }
        // The decode handler must exist before any page binds, because setImage posts to it
        // without a null check.
        startHandlerThread();
        mActivity = this;
        dbManager = SecureCommDBManager.getInstance(account);
        // Display size is read here once; onTouch reuses it rather than querying the display on
        // every move event.
        Display display = getWindowManager().getDefaultDisplay();
        screenSize = new Point();
        display.getSize(screenSize);
        initToolbar();
        initView();
        // With the progress flag on, the database query runs off the main thread through
        // reloadFirst. Otherwise it runs inline. Both paths end the same way: the viewer is shown
        // at startPosition with the grid visible behind it.
        if (ConstantUtil.ENABLE_IMAGE_LOADING_PROGRESS) {
            reloadFirst();
        } else {
            loadChatMessages();
            showStfalconImageViewer();
            imgRecyclerView.setVisibility(View.VISIBLE);
            imgRecyclerView.scrollToPosition(startPosition);
            mAdapter.setData(chatMessages);
        }
    }

    /**
     * Creates and starts a named HandlerThread and binds a Handler to its looper. setImage then
     * posts its decode jobs to the front of that queue, so the most recently requested page
     * decodes first.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("loadImageThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper());
    }

    /**
     * Uses the passed display name as the title and enables the up arrow; onOptionsItemSelected
     * handles that arrow as a finish.
     */
    private void initToolbar() {
        Toolbar toolbar;
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(displayName);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Rebuilds chatMessages from the source that matches the starting item's type and sets
     * totalCount. startPosition becomes the index of the starting item, matched by id, or by
     * imgPath for post images. For example, ids [5, 9, 12] with a starting id of 9 give
     * startPosition 1 and totalCount 3. If the item is not found, startPosition keeps its old
     * value. Because this always looks up the starting item, callers that need the visible page
     * reset startPosition from the viewer afterwards.
     */
    private void loadChatMessages() {
        if (chatMessage instanceof ChatMessage) {
            ArrayList<ChatMessage> messageList = dbManager.getImageMessages(((ChatMessage) chatMessage).getChatRoomId());
            totalCount = messageList.size();
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).getId() == ((ChatMessage) chatMessage).getId()) {
                    startPosition = i;
                    break;
                }
            }
            // toArray followed by Arrays.asList turns the typed list into a list of Objects.
            // Wrapping it in a new ArrayList yields a mutable, independent list that the adapter
            // and viewer can hold.
            chatMessages = new ArrayList<>(Arrays.asList(messageList.toArray()));
        } else if (chatMessage instanceof GroupChatMessage) {
            ArrayList<GroupChatMessage> messageList = dbManager.getGroupImageMessages(((GroupChatMessage) chatMessage).getGroupId());
            totalCount = messageList.size();
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).getId() == ((GroupChatMessage) chatMessage).getId()) {
                    startPosition = i;
                    break;
                }
            }
            chatMessages = new ArrayList<>(Arrays.asList(messageList.toArray()));
        } else if (chatMessage instanceof BroadcastMessage) {
            // Broadcast images are grouped by tag rather than by chat room, which is why tagBean
            // has to be present for this type.
            ArrayList<BroadcastMessage> list = dbManager.getBroadcastImageMessages(tagBean.getTagId());
            totalCount = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == ((BroadcastMessage) chatMessage).getId()) {
                    startPosition = i;
                    break;
                }
            }
            chatMessages = new ArrayList<>(Arrays.asList(list.toArray()));
        } else if (chatMessage instanceof Announce) {
            // Announcement images are filtered by both chat room and owner name, so only that
            // owner's announcements appear.
            ArrayList<Announce> list = dbManager.getAnnounceImage(((Announce) chatMessage).getChatRoomId(), ((Announce) chatMessage).getOwnerName());
            totalCount = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == ((Announce) chatMessage).getId()) {
                    startPosition = i;
                    break;
                }
            }
            chatMessages = new ArrayList<>(Arrays.asList(list.toArray()));
        } else if (chatMessage instanceof Image) {
            Image image = ((Image) chatMessage);
            // Post images come from the in-memory GlobalData cache by note id, not from the
            // database. They are matched by path because Image carries no id.
            ArrayList<Image> list = GlobalData.getInstance(account).getPostImageList(image.noteId);
            totalCount = list.size();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).imgPath.equals(image.imgPath)) {
                    startPosition = i;
                    break;
                }
            }
            chatMessages = new ArrayList<>(Arrays.asList(list.toArray()));
        }
    }

    /**
     * Image loader invoked by the viewer for each page bind. getMessage returns the message JSON,
     * the "image" marker for post images, or "" for unknown types, which leaves the page blank.
     * For messages, MsgContentBean parses the JSON together with the message type, and the GIF
     * fields decide between the static-image path and the GIF download path.
     */
    private void loadPicture(ImageView imageView, Object myMessage) {
        String content = getMessage(myMessage);
        if (content.isEmpty()) {
            return;
        }
        // The marker identifies post Image items, whose imgPath is a local file; if that file is
        // missing, the page stays empty.
        if (content.equals("image")) {
            File file = new File(((Image) myMessage).imgPath);
            if (file.exists()) {
                setImage(imageView, file);
            }
        } else {
            MsgContentBean msgContentBean = new MsgContentBean(content, getMsgType(myMessage));
            File mFile = new File(msgContentBean.getGif_path());
            // Decision table: no GIF key and no GIF path means a static image through loadImage; a
            // GIF key without a path means the GIF has never been downloaded; a path whose file
            // still exists is shown directly; a path whose file is gone triggers another download.
            if (msgContentBean.getGif_key().isEmpty() && msgContentBean.getGif_path().isEmpty()) {
                loadImage(imageView, myMessage);
            } else if (msgContentBean.getGif_path().isEmpty()) {
                handleDownloadGif(msgContentBean, imageView, myMessage);
            } else {
                if (mFile.exists()) {
                    // GIFs are shown through Tools rather than setImage, so this path does not
                    // call loadImageEnd and does not use ImageCache.
                    Tools.displayImageFromFilePathFull(this, imageView, mFile.toString());
                } else {
                    handleDownloadGif(msgContentBean, imageView, myMessage);
                }
            }
        }
    }

    /**
     * Shows the static image of a message and downloads it when needed. If image_path is set and
     * the file exists, it is decoded directly. Otherwise the file is fetched from S3 by
     * original_image_url, or from the file service by image_key. isDownloading collapses duplicate
     * requests into one. The success listener stores the local path in the message JSON, persists
     * it, reloads the list and shows the file; the failure listener clears the in-flight marker
     * and may mark the file as expired.
     */
    private void loadImage(ImageView imageView, Object myMessage) {
        String content = getMessage(myMessage);
        // Captured now so the callbacks can compare the item's index against whatever
        // startPosition is when they run; the result is -1 if the item is not in the list.
        int loadPosition = chatMessages.indexOf(myMessage);
        AccountManager.OnResponseListener mOnResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                try {
                    // The stored JSON from getOriMsg is the base that gets rewritten; getMsgId and
                    // getOriMsg only return real values for the three chat message types.
                    String myMessage1 = getOriMsg(myMessage);
                    long MsgID = getMsgId(myMessage);
                    JsonObject myMessageJson = new JsonParser().parse(myMessage1).getAsJsonObject();
                    // handle zip file
                    if (myMessageJson.has("zip_password")) {
                        String zipPass = myMessageJson.get("zip_password").getAsString();
                        ZipUtil.extractAll(obj.toString(), obj + "_folder", zipPass);
                        File unzipFile = new File(obj + "_folder");
                        // Takes the first name that list() returns; an archive with several
                        // entries contributes only that one.
                        File uncompressFile = new File(unzipFile, unzipFile.list()[0]);
                        File filePath = getDir(ConstantUtil.getFilePath(account, "download"), 0);
                        File destinationFile = new File(filePath, unzipFile.list()[0]);
                        try {
                            DataGenerator.copyFilePath(uncompressFile, destinationFile);
                            myMessageJson.addProperty("image_path", destinationFile.getAbsolutePath());
                            if (uncompressFile.exists()) {
                                uncompressFile.delete();
                            }
                            File file = new File(obj.toString());
                            file.deleteOnExit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        myMessageJson.addProperty("image_path", obj.toString());
                    }
                    // Persists the rewritten JSON for the starting item's type. Reloading then
                    // refreshes every page's JSON. The reload resets startPosition to the starting
                    // item's index, so the next line restores it from the viewer's current page.
                    updateMessageById(MsgID, myMessageJson.toString());
                    loadChatMessages();
                    startPosition = mStfalconImageViewer.currentPosition();
                    File file = new File(myMessageJson.get("image_path").getAsString());
                    if (file.exists()) {
                        MsgContentBean msgContentBean = new MsgContentBean(myMessage1, getMsgType(myMessage));
                        // Uses the same key choice as the request start (URL first, then image
                        // key), so setDownloadFinish finds the same downloadingMap entry and fills
                        // any ImageView that asked in the meantime.
                        if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                            setDownloadFinish(msgContentBean.getOriginal_image_url(), file);
                        } else {
                            setDownloadFinish(msgContentBean.getImage_key(), file);
                        }
                        setImage(imageView, file);
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while processing a finished download clears the in-flight
                    // marker, so a later bind of the page can retry, and closes the spinner.
                    MsgContentBean failedBean = new MsgContentBean(content, getMsgType(myMessage));
                    downloadingMap.remove(failedBean.getOriginal_image_url().isEmpty() ? failedBean.getImage_key() : failedBean.getOriginal_image_url());
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }


            }

            @Override
            public void onRequestFail(Exception error) {
                // Clears the in-flight marker with the same URL-or-key choice used when the
                // download started, so the page can request the file again.
                MsgContentBean msgContentBean = new MsgContentBean(content, 2);
                if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                    downloadingMap.remove(msgContentBean.getOriginal_image_url());
                } else {
                    downloadingMap.remove(msgContentBean.getImage_key());
                }
                // The expiry marking and toasts only happen while a spinner is showing and the
                // activity is still usable; otherwise the failure has no visible effect.
                if (progressDialog != null && progressDialog.isShowing() && !isInvalidContext()) {
                    progressDialog.dismiss();
                    // A FileNotFoundException is recorded as "expired": 1 in the stored JSON for
                    // the three chat message types. The expiry toast only appears when the failed
                    // item is the page currently at startPosition; any other error shows a generic
                    // service toast.
                    if (error instanceof FileNotFoundException) {
                        String myMessage1 = getOriMsg(myMessage);
                        long MsgID = getMsgId(myMessage);
                        JsonObject myMessageJson = new JsonParser().parse(myMessage1).getAsJsonObject();
                        myMessageJson.addProperty("expired", 1);
                        if (myMessage instanceof ChatMessage) {
                            dbManager.updateMessageById(MsgID, myMessageJson.toString());
                        } else if (myMessage instanceof GroupChatMessage) {
                            dbManager.updateGroupMessageById(MsgID, myMessageJson.toString());
                        } else if (myMessage instanceof BroadcastMessage) {
                            dbManager.updateBroadcastMessageById(MsgID, myMessageJson.toString());
                        }
                        if(loadPosition == startPosition) {
                            Toast.makeText(ImageFullScreenActivity.this, R.string.text_file_expire_content, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(ImageFullScreenActivity.this, R.string.info_service_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        // The first branch handles an image that has never been downloaded, the second a recorded
        // file that still exists, and the third a recorded path whose file is gone; the first and
        // third download the same way.
        MsgContentBean msgContentBean = new MsgContentBean(content, getMsgType(myMessage));
        File file = new File(msgContentBean.getImage_path());
        if (msgContentBean.getImage_path().isEmpty()) {
            // The spinner is created only when none is showing and the item being bound is the
            // visible page, so binds for other pages do not pop dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
                if(loadPosition == startPosition) {
                    progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogStyle);
                    progressDialog.show();
                    progressDialog.setCancelable(true);
                    if (progressDialog.getWindow() != null) {
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }
             }
            if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                // isDownloading registers the key and returns true when the same file is already
                // being fetched. In that case it records this ImageView for setDownloadFinish and
                // skips a second request.
                if (isDownloading(msgContentBean.getOriginal_image_url(), imageView)) {
                    return;
                }
                FileManager.getInstance().downloadFileFromS3(mOnResponseListener, msgContentBean.getOriginal_image_url(), null, account);
            } else {
                if (isDownloading(msgContentBean.getImage_key(), imageView)) {
                    return;
                }
                FileManager.getInstance().downloadFile(mOnResponseListener, account, PreferenceUtil.getInstance().getToken(account), msgContentBean.getImage_key(), msgContentBean.getImage_key(), null, account);
            }
        } else if (file.exists()) {
            setImage(imageView, file);
        } else {
            if (progressDialog == null || !progressDialog.isShowing()) {
                if(loadPosition == startPosition) {
                    progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogStyle);
                    progressDialog.show();
                    progressDialog.setCancelable(true);
                    if (progressDialog.getWindow() != null) {
                        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                }
            }
            if (!msgContentBean.getOriginal_image_url().isEmpty()) {
                if (isDownloading(msgContentBean.getOriginal_image_url(), imageView)) {
                    return;
                }
                FileManager.getInstance().downloadFileFromS3(mOnResponseListener, msgContentBean.getOriginal_image_url(), null, account);
            } else {
                if (isDownloading(msgContentBean.getImage_key(), imageView)) {
                    return;
                }
                FileManager.getInstance().downloadFile(mOnResponseListener, account, PreferenceUtil.getInstance().getToken(account), msgContentBean.getImage_key(), msgContentBean.getImage_key(), null, account);
            }
        }
    }


    /**
     * Queues the GIF download with DownloadService and tracks the result. On success it reloads
     * the list, restores startPosition from the viewer, and re-reads the message by id, because
     * the service has written gif_path into the stored JSON. It then shows the GIF, or falls back
     * to loadImage when no GIF file is present. The spinner is dismissed on either outcome, except
     * on the fallback, where loadImage takes over the dialog.
     */
    private void handleDownloadGif(MsgContentBean msgContentBean, ImageView imageView, Object myMessage) {
        // -1 when the item is not in the list, in which case no spinner is shown for it.
        int loadPosition = chatMessages.indexOf(myMessage);
        if (progressDialog == null || !progressDialog.isShowing()) {
            if(loadPosition == startPosition) {
            progressDialog = new ProgressDialog(this, R.style.CustomAlertDialogStyle);
            progressDialog.show();
            progressDialog.setCancelable(true);
            if (progressDialog.getWindow() != null) {
                progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
            }
        }
        DownloadService.getInstance(account).addDownloadTask(getMsgId(myMessage), account, 6, myMessage, msgContentBean.getGif_key(),
                new DownloadService.DownloadServiceListener() {
                    @Override
                    public void onDownloaded(long messageId) {
                        loadChatMessages();
                        // loadChatMessages resets startPosition to the starting item, so it is put
                        // back to the page actually on screen.
                        startPosition = mStfalconImageViewer.currentPosition();
                        MsgContentBean msgContentBean;
                        File file = null;
                        // Types other than the three chat message types leave file null and drop
                        // into the loadImage fallback.
                        if (myMessage instanceof ChatMessage) {
                            ChatMessage chatMessage = dbManager.getMessageById(messageId);
                            msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                            file = new File(msgContentBean.getGif_path());
                        } else if (myMessage instanceof GroupChatMessage) {
                            GroupChatMessage chatMessage = dbManager.getGroupMessageById(messageId);
                            msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                            file = new File(msgContentBean.getGif_path());
                        } else if (myMessage instanceof BroadcastMessage) {
                            BroadcastMessage chatMessage = dbManager.getBroadcastMessageById(messageId);
                            msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
                            file = new File(msgContentBean.getGif_path());
                        }
                        if (file != null && file.exists()) {
                            Tools.displayImageFromFilePathFull(ImageFullScreenActivity.this, imageView, file.toString());
                        } else {
                            // request download image if fail to download gif
                            loadImage(imageView, myMessage);
                            return;
                        }
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    @Override
                    public void onDownloadFailed(long messageId, String errorMess) {
                        // On a failed GIF download only the spinner is closed; the page stays as
                        // it was.
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Runs under the activity's monitor together with isDownloading, so the check-and-update of
     * the map cannot interleave. It delivers the file to the ImageView queued by a duplicate
     * request, if there is one.
     */
    private synchronized void setDownloadFinish(String url, File myFile) {
        if (downloadingMap.containsKey(url)) {
            ImageView imageView = downloadingMap.get(url);
            if (imageView != null) {
                setImage(imageView, myFile);
            }
        }
        // Removing the entry ends the in-flight state whether or not a view was waiting.
        downloadingMap.remove(url);
    }

    /**
     * First call for a key stores null and returns false, which tells the caller to download.
     * Later calls overwrite the value with their ImageView and return true. For example, a bind
     * for key K gives {K: null} and false; a second bind from view B gives {K: B} and true; when K
     * finishes, B receives the image. Only the latest waiting view is kept.
     */
    private synchronized boolean isDownloading(String url, ImageView imageView) {
        if (downloadingMap.containsKey(url)) {
            downloadingMap.put(url, imageView);
            return true;
        } else {
            downloadingMap.put(url, null);
            return false;
        }
    }

    /**
     * Dispatches on the starting item's type because the list holds one type only. It writes the
     * JSON to the matching table and also updates the in-memory starting item, so later reads of
     * chatMessage see the stored path.
     */
    private void updateMessageById(long messageId, String messageJson) {
        if (chatMessage instanceof ChatMessage) {
            dbManager.updateMessageById(messageId, messageJson);
            ((ChatMessage) chatMessage).setMsg(messageJson);
        } else if (chatMessage instanceof GroupChatMessage) {
            dbManager.updateGroupMessageById(messageId, messageJson);
            ((GroupChatMessage) chatMessage).setMsg(messageJson);
        } else if (chatMessage instanceof BroadcastMessage) {
            dbManager.updateBroadcastMessageById(messageId, messageJson);
            ((BroadcastMessage) chatMessage).setMsg(messageJson);
        }
    }

    /**
     * Returns 0 for Announce and Image items, which have no id accessor here.
     */
    private long getMsgId(Object myMessage) {
        if (myMessage instanceof ChatMessage) {
            return ((ChatMessage) myMessage).getId();
        } else if (myMessage instanceof GroupChatMessage) {
            return ((GroupChatMessage) myMessage).getId();
        } else if (myMessage instanceof BroadcastMessage) {
            return ((BroadcastMessage) myMessage).getId();
        }
        return 0;
    }

    /**
     * Returns the stored JSON for the three chat message types and "" for everything else.
     */
    private String getOriMsg(Object myMessage) {
        if (myMessage instanceof ChatMessage) {
            return ((ChatMessage) myMessage).getOriMsg();
        } else if (myMessage instanceof GroupChatMessage) {
            return ((GroupChatMessage) myMessage).getOriMsg();
        } else if (myMessage instanceof BroadcastMessage) {
            return ((BroadcastMessage) myMessage).getOriMsg();
        }
        return "";
    }

    /**
     * Yields the content string used for parsing, the "image" marker for post images, or "" for
     * unknown types, which loadPicture treats as nothing to show.
     */
    private String getMessage(Object myMessage) {
        if (myMessage instanceof ChatMessage) {
            return ((ChatMessage) myMessage).getMsg();
        } else if (myMessage instanceof GroupChatMessage) {
            return ((GroupChatMessage) myMessage).getMsg();
        } else if (myMessage instanceof BroadcastMessage) {
            return ((BroadcastMessage) myMessage).getMsg();
        }else if (myMessage instanceof Announce) {
            return ((Announce) myMessage).getContent();
        }else if (myMessage instanceof Image) {
            // Marker string that loadPicture compares against to route post images to their local
            // path.
            return "image";
        }
        return "";
    }

    /**
     * Message type passed to MsgContentBean; 0 for items without a type.
     */
    private int getMsgType(Object myMessage) {
        if (myMessage instanceof ChatMessage) {
            return ((ChatMessage) myMessage).getMsgType();
        } else if (myMessage instanceof GroupChatMessage) {
            return ((GroupChatMessage) myMessage).getMsgType();
        } else if (myMessage instanceof BroadcastMessage) {
            return ((BroadcastMessage) myMessage).getMsgType();
        }
        return 0;
    }

    /**
     * Sets up the grid behind the viewer, hidden until the viewer is first opened. Tapping a cell
     * makes it the current position and opens a fresh viewer at that index.
     */
    private void initView() {
        imgRecyclerView = findViewById(R.id.imgRecyclerView);
        imgRecyclerView.setVisibility(View.GONE);
        // Three columns; the spacing decoration below is given the same span count.
        imgRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        imgRecyclerView.addItemDecoration(new SpacingItemDecoration(3, Tools.dpToPx(this, 2), true));
        // The adapter starts with the empty initial list, so setData must be called after loading
        // to show anything.
        mAdapter = new ImageRecyclerViewAdapter(this, chatMessages, account);
        // Each grid tap builds and shows a new viewer instance, replacing mStfalconImageViewer and
        // the counter view.
        mAdapter.setClickListener((view, position) -> {
            startPosition = position;
            showStfalconImageViewer();
        });
        imgRecyclerView.setAdapter(mAdapter);

        // The progress bar is only looked up when the flag is on; otherwise it stays null and
        // loadImageEnd does nothing.
        if (ConstantUtil.ENABLE_IMAGE_LOADING_PROGRESS) {
            progressBar = findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The toolbar's up arrow finishes with a slide-out animation; super still runs for every item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a file's bitmap, using ImageCache keyed by the Base64 of the absolute path plus "_F".
     * A cache hit is set at once on the calling thread. A miss decodes on the HandlerThread: a
     * bounds-only pass, a power-of-two sample size, scaling so no side exceeds 2048, rotation,
     * caching of the rotated bitmap, and finally setting it back on the UI thread.
     */
    private void setImage(ImageView imageView, File file) {
        // The "_F" suffix keeps this full-screen entry apart from any other cache entry for the
        // same path.
        String key = SecureKeyUtil.getInstance().encodeStringToBase64(file.getAbsolutePath() + "_F");
        Bitmap bitmap = ImageCache.getInstance().getBitmapFromCache(key);
        if (bitmap == null) {
            // Posting at the front of the queue lets a page the user just swiped to jump ahead of
            // older decode requests.
            mBackgroundHandler.postAtFrontOfQueue(() -> {
                Display display = getWindowManager().getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);
                int width = size.x;
                int height = size.y;
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first pass fills only outWidth and outHeight, so the sample size is chosen
                // without allocating pixels.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                int imageWidth = options.outWidth;
                int imageHeight = options.outHeight;
                int inSampleSize = 1;

                // Doubles the sample size only while both halved dimensions stay at or above 2048.
                // For example, 8000×6000: at 1 the halves are 4000×3000, so the size becomes 2; at
                // 2 they are 2000×1500, so it stops. A 10000×1000 image keeps sample 1 because its
                // height fails the test.
                while (imageWidth / inSampleSize / 2 >= 2048 && imageHeight / inSampleSize / 2 >= 2048) {
                    inSampleSize *= 2;
                }

                // Second pass decodes actual pixels at the chosen sample size.
                options.inJustDecodeBounds = false;
                options.inSampleSize = inSampleSize;
                options.inPurgeable = true;
                Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                // A file the decoder cannot read returns null; the page stays empty and the
                // progress bar stays up.
                if (decoded == null) {
                    return;
                }
                // Final cap on the longer side. Continuing the example, the 4000×3000 result gets
                // ratio min(0.512, 0.683) = 0.512, giving 2048×1536; the 10000×1000 image becomes
                // 2048×204.
                if (decoded.getWidth() > 2048 || decoded.getHeight() > 2048) {
                    float ratio = Math.min((float) 2048 / decoded.getWidth(), (float) 2048 / decoded.getHeight());
                    decoded = Bitmap.createScaledBitmap(decoded, (int) (decoded.getWidth() * ratio), (int) (decoded.getHeight() * ratio), false);
                }
                // Orientation is corrected from the file by PictureUtil before caching, so cache
                // hits need no rotation.
                Bitmap rotated = PictureUtil.getRotatedBitmap(decoded, file.getAbsolutePath());
                ImageCache.getInstance().addBitmapToCache(key, rotated);
                AndroidUtilities.runOnUIThread(() -> {
                    setImageBitmap(imageView, rotated);
                });
            });
        } else {
            setImageBitmap(imageView, bitmap);
        }
    }

    /**
     * Only delegates to super; the MQTT listener is removed in onStop instead.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Every bitmap shown also hides the initial progress bar, so the first decoded page ends the
     * loading state.
     */
    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        loadImageEnd();
    }

    /**
     * Marks this activity as the application's last one and registers for MQTT. Removing first
     * prevents a duplicate registration when onResume runs again without an onStop in between.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ((SecureCommApplication) getApplication()).setLastActivity(this);
        MqttClientManager.getInstance(account).removeMqttListener(this);
        MqttClientManager.getInstance(account).addMqttListener(this);
    }

    /**
     * Unregistering here means reloads from MQTT only happen while the activity is visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MqttClientManager.getInstance(account).removeMqttListener(this);
    }

    /**
     * Quitting the looper stops the decode thread; any decode jobs still queued are not run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandlerThread != null)
            mHandlerThread.quit();
    }

    /**
     * Broadcasts a media-scan request for the file so gallery apps pick up the copied image.
     */
    private void galleryAddPic(File f) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        sendBroadcast(mediaScanIntent);
    }

    /**
     * True only for the MEDIA_MOUNTED state, meaning shared storage is mounted with read and write
     * access.
     */
    public boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Determine the space between the first two fingers
     */
    private float spacing(MotionEvent event) {
        // Euclidean distance in view pixels; for example, fingers at (0,0) and (30,40) are 50
        // apart.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Calculate the mid point of the first two fingers
     */
    private void midPoint(PointF point, MotionEvent event) {
        // Average of the first two pointers; (0,0) and (30,40) give (15,20).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    /**
     * Gesture state machine for drag and pinch. A down event starts a drag, a second pointer
     * switches to zoom, and lifting any pointer ends the gesture. Moves translate or scale the
     * touched view and keep the state in the fields above.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down point is stored so every drag move can measure its offset from it.
                start.set(event.getX(), event.getY());
                mode = DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Zoom is entered only when the fingers are more than 10 px apart, which keeps the
                // later newDist/oldDist ratio away from a near-zero divisor.
                oldDist = spacing(event);
                if (oldDist > 10f) {
                    midPoint(mid, event);
                    mode = ZOOM;
                }
                break;

            case MotionEvent.ACTION_UP:
            // Lifting either finger ends the gesture, so releasing one of two fingers stops the
            // zoom without turning into a drag.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // dx and dy are measured from the down point, not from the previous move, and
                    // are added to the offset on each move event.
                    float dx = event.getX() - start.x;
                    float dy = event.getY() - start.y;

                    // At scale 1 the horizontal offset is pinned to 0. When zoomed, the offset
                    // moves by dx unless the scaled right edge would come inside the screen width.
                    // For example, at scale 2 with a 1000 px view on a 1080 px screen, x = 0 and
                    // dx = -50 gives 1950 ≥ 1080, so x becomes -50.
                    if (scalePosition.x + dx != 0 && scaleScale == 1) {
                        scalePosition.x = 0;
                    } else if (!(scalePosition.x + (v.getWidth() * scaleScale) + dx < screenSize.x)) {
                        scalePosition.x += dx;
                    }

                    // The same pin-or-move rule is applied to the vertical offset.
                    if (scalePosition.y + dy != 0 && scaleScale == 1) {
                        scalePosition.y = 0;
                    } else if (!(scalePosition.y + (v.getHeight() * scaleScale) + dy < screenSize.x)) {
                        scalePosition.y += dy;
                    }

                    // Position is set even at scale 1, which snaps the view back to the origin.
                    v.setX(scalePosition.x);
                    v.setY(scalePosition.y);

                } else if (mode == ZOOM) {
                    // Both distances must exceed 10 px before a ratio is taken. For example, with
                    // scaleScale 1, oldDist 100 and newDist 150, the ratio is 1.5, the view is
                    // scaled to 1.5 and scaleScale becomes 1.5.
                    float newDist = spacing(event);
                    if (newDist > 10f) {
                        float scale = newDist / oldDist;
                        // Any ratio that would take the scale below 1 resets both the view and
                        // scaleScale to exactly 1, so the image never shrinks below its fitted
                        // size.
                        if (scaleScale * scale < 1) {
                            scaleScale = 1;
                            v.setScaleX(1);
                            v.setScaleY(1);
                        } else {
                            v.setScaleX(scaleScale * scale);
                            v.setScaleY(scaleScale * scale);
                            scaleScale *= scale;
                        }

                    }

                }
        }

        // Always consumes the event, so the view keeps receiving the rest of the gesture stream.
        return true;
    }

    /**
     * Builds a new overlay (title, counter and buttons) and a new viewer over chatMessages at
     * startPosition. Every call replaces mStfalconImageViewer and overlayTextCount, which
     * refreshCount and the listeners then use.
     */
    private void showStfalconImageViewer() {
        ImageOverlayView overlayView = new ImageOverlayView(this);

        TextView textTitle = overlayView.findViewById(R.id.overlay_toolbar_title);
        textTitle.setText(displayName);
        overlayTextCount = overlayView.findViewById(R.id.overlay_toolbar_count);
        // The counter is one-based; with startPosition 0 and 12 items it reads "1/12".
        String countText = "" +
                (startPosition + 1) + "/" +
                totalCount; //image you are currently viewing.
        overlayTextCount.setText(countText);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(view -> {
            finishActivity();
        });

        // getImagePath returns "" after requesting storage permission, so the user has to tap
        // again once permission is granted. If the URI cannot be built, null comes back and
        // nothing is started.
        overlayView.findViewById(R.id.posterOverlayShareButton).setOnClickListener(view -> {
            Intent shareImg = getShareImageIntent(getApplicationContext(), getImagePath());
            if (shareImg != null) {
                startActivity(shareImg);
            }
        });
        overlayView.findViewById(R.id.posterOverlayDownloadButton).setOnClickListener(view -> {
            ImageFullScreenActivity.this.saveImage();
        });
        overlayView.findViewById(R.id.posterOverlayForwardButton).setOnClickListener(view -> {
            forwardMsg();
        });
        overlayView.findViewById(R.id.posterOverlaySafeBoxButton).setOnClickListener(view -> {
            safeToSafeBox();
        });
        overlayView.findViewById(R.id.posterOverlayDeleteButton).setOnClickListener(view -> {
            deleteImage();
        });
        // The flag must be set before dismiss, because the dismiss listener reads it to decide
        // whether to reveal the grid.
        overlayView.findViewById(R.id.posterOverlayGridButton).setOnClickListener(view -> {
            // back to grid view
            isGridClicked = true;
            mStfalconImageViewer.dismiss();
        });
        // Uses getMsgImagePath, which skips the storage-permission check, and does nothing when no
        // path is recorded.
        overlayView.findViewById(R.id.posterDrawButton).setOnClickListener(view -> {
            String path = getMsgImagePath();
            if (!path.isEmpty()) {
                PictureUtil.launchImageAppDrawDialog(mActivity, path);
            }
        });

        // Only a grid-button dismissal reveals the grid. It is scrolled to the last page viewed,
        // and hasEnterGridBefore is set so back no longer closes the whole activity.
        OnDismissListener onDismissListener = () -> {
            if (isGridClicked) {
                isGridClicked = false;
                hasEnterGridBefore = true;
                imgRecyclerView.setVisibility(View.VISIBLE);
                imgRecyclerView.scrollToPosition(mStfalconImageViewer.currentPosition());
                refreshCount();
            }
        };

        // Until the grid has been shown, back in the viewer finishes the activity with a result;
        // after that, back is left to the viewer alone, which returns the user to the grid.
        OnBackPressListener onBackPressListener = () -> {
            if(!hasEnterGridBefore) {
                finishActivity();
            }
        };

        // Keeps startPosition in step with swipes, so every overlay action targets the visible
        // page, and rewrites the counter.
        OnImageChangeListener onImageChangeListener = i -> {
            this.startPosition = mStfalconImageViewer.currentPosition();
            String mCountText = "" +
                    (this.startPosition + 1) + "/" +
                    this.totalCount;
            overlayTextCount.setText(mCountText);
        };

        // For post images and broadcasts, only back, share, save and grid remain usable.
        if (this.chatMessage instanceof Image || this.chatMessage instanceof BroadcastMessage) {
            // hide these buttons for post images and broadcast messages
            overlayView.findViewById(R.id.posterDrawButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayForwardButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlaySafeBoxButton).setVisibility(View.GONE);
            overlayView.findViewById(R.id.posterOverlayDeleteButton).setVisibility(View.GONE);
        }

        // Each page bind calls loadPicture. Swipe-to-dismiss is off, so the viewer closes only
        // through back, the back button or the grid button.
        this.mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, chatMessages,
                (imageView, image) -> loadPicture(imageView, image))
                .withStartPosition(startPosition)
                .withDismissListener(onDismissListener)
                .withBackPressListener(onBackPressListener)
                .withImageChangeListener(onImageChangeListener)
                .withOverlayView(overlayView)
                .allowSwipeToDismiss(false)
                .show();
    }

    /**
     * progressBar exists only when the progress flag is on; otherwise this does nothing.
     */
    private void loadImageEnd() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Returns RESULT_OK with needReloadData false to the caller before finishing.
     */
    private void finishActivity() {
        Intent returnIntent = new Intent();
        returnIntent.putExtra("needReloadData", false);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Resolves the file path of the visible page for sharing. Without storage permission it sets
     * useOutsideApp, requests permission and returns "". Post images return imgPath directly. Chat
     * items re-read their message from the database by id, so a path written after a download is
     * picked up, and then read image_path from its JSON.
     */
    private String getImagePath() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return "";
        }
        String myMessage = "";
        // The starting item's type decides how the entry at startPosition is cast, relying on the
        // list being homogeneous.
        if (chatMessage instanceof Image) {
            return ((Image) chatMessages.get(startPosition)).imgPath;
        } else if (chatMessage instanceof ChatMessage) {
            long msgId = ((ChatMessage) chatMessages.get(startPosition)).getId();
            myMessage = dbManager.getMessageById(msgId).getMsg();
        } else if (chatMessage instanceof GroupChatMessage) {
            long msgId = ((GroupChatMessage) chatMessages.get(startPosition)).getId();
            myMessage = dbManager.getGroupMessageById(msgId).getMsg();
        } else if (chatMessage instanceof BroadcastMessage) {
            long msgId = ((BroadcastMessage) chatMessages.get(startPosition)).getId();
            myMessage = dbManager.getBroadcastMessage(msgId).getMsg();
        }
        // Announce items and unmatched types reach this point with "" and return no path.
        if (myMessage.isEmpty()) {
            return "";
        }
        JsonObject myMessageJson = new JsonParser().parse(myMessage).getAsJsonObject();
        return myMessageJson.get("image_path").getAsString();
    }

    /**
     * Same lookup as getImagePath without the permission step; used by the draw button.
     */
    private String getMsgImagePath() {
        String path = "";
        if (chatMessage instanceof Image) {
            return ((Image) chatMessages.get(startPosition)).imgPath;
        } else if (chatMessage instanceof ChatMessage) {
            long msgId = ((ChatMessage) chatMessages.get(startPosition)).getId();
            path = dbManager.getMessageById(msgId).getMsg();
        } else if (chatMessage instanceof GroupChatMessage) {
            long msgId = ((GroupChatMessage) chatMessages.get(startPosition)).getId();
            path = dbManager.getGroupMessageById(msgId).getMsg();
        } else if (chatMessage instanceof BroadcastMessage) {
            long msgId = ((BroadcastMessage) chatMessages.get(startPosition)).getId();
            path = dbManager.getBroadcastMessage(msgId).getMsg();
        }
        if (path.isEmpty()) {
            return "";
        }
        JsonObject myMessageJson = new JsonParser().parse(path).getAsJsonObject();
        return myMessageJson.get("image_path").getAsString();
    }

    /**
     * Saves the visible image to the album directory named after the app. Without permission it
     * requests it and returns. Post images are copied synchronously behind a non-cancelable
     * progress dialog and announced with a media-scan broadcast. Chat messages are re-read from
     * the database and passed to the MsgContentBean overload.
     */
    private void saveImage() {
        if (!PermissionUtil.checkPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            return;
        }

        String myMessage = "";
        int msgType = 0;
        // Only post images take this branch; an empty imgPath returns without any feedback.
        if(chatMessage instanceof Image) {
            Image image = (Image)chatMessages.get(startPosition);
            if (!image.imgPath.isEmpty()) {
                if (isExternalStorageWritable()) {
                    progressDialog = android.app.ProgressDialog.show(this, getString(R.string.msg_loading), getString(R.string.msg_wait_2));
                    progressDialog.setCancelable(false);
                    File lastFileSend = new File(image.imgPath);
                    File newFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), lastFileSend.getName());
                    try {
                        // When the source already lies at the destination, the copy and scan are
                        // skipped, but success is still shown.
                        if (!lastFileSend.getPath().equals(newFile.getPath())) {
                            DataGenerator.copyFilePath(lastFileSend, newFile);
                            galleryAddPic(newFile);
                        }

                        showSavedSuccessfullyToast();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT)
                                .show();
                    }
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                } else {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT)
                            .show();
                }
            }
            return;
        } else if (chatMessage instanceof ChatMessage) {
            long msgId = ((ChatMessage) chatMessages.get(startPosition)).getId();
            ChatMessage message = dbManager.getMessageById(msgId);
            myMessage = message.getMsg();
            msgType = message.getMsgType();
        } else if (chatMessage instanceof GroupChatMessage) {
            long msgId = ((GroupChatMessage) chatMessages.get(startPosition)).getId();
            GroupChatMessage message = dbManager.getGroupMessageById(msgId);
            myMessage = message.getMsg();
            msgType = message.getMsgType();
        } else if (chatMessage instanceof BroadcastMessage) {
            long msgId = ((BroadcastMessage) chatMessages.get(startPosition)).getId();
            BroadcastMessage message = (BroadcastMessage) dbManager.getBroadcastMessage(msgId);
            myMessage = message.getMsg();
            msgType = message.getMsgType();
        }
        // Announce items and unknown types leave myMessage empty and save nothing.
        if (myMessage.isEmpty()) {
            return;
        }
        JsonObject myMessageJson = new JsonParser().parse(myMessage).getAsJsonObject();
        saveImage(new MsgContentBean(myMessage, msgType));
    }

    /**
     * Prefers a GIF that exists on disk over the static image. Otherwise the static image is
     * saved, with ".jpg" appended when the name lacks it: "abc123" becomes "abc123.jpg", while
     * "photo.jpg" is unchanged. The copy is followed by MediaScannerConnection.scanFile, and the
     * success toast comes from the scan callback.
     */
    private void saveImage(MsgContentBean msgContentBean) {
        String imagePath = msgContentBean.getImage_path();
        String gifPath = msgContentBean.getGif_path();
        File image = new File(imagePath);
        File gif = new File(gifPath);
        File destFile;
        File srcFile;
        // A gif_path whose file is missing falls through to the static image path.
        if (gif.exists()) {
            destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), gif.getName());
            srcFile = gif;
        } else {
            String fileName = image.getName();
            if(!fileName.contains(".jpg")) {
                fileName = fileName + ".jpg";
            }
            destFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), fileName);
            srcFile = image;
        }
        // The copy is attempted only when shared storage is mounted read-write.
        if (isExternalStorageWritable()) {
            DataGenerator.copyFilePathGallery(srcFile, destFile, this);

            // The MIME type comes from the destination's extension, for example jpg gives
            // image/jpeg. When no type is found, null is passed and the scanner infers it from the
            // extension.
            String extension = MimeTypeMap.getFileExtensionFromUrl(destFile.getAbsolutePath());
            String mimeType = null;
            if (extension != null) {
                mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            }
            try {
                MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{destFile.getAbsolutePath()}, new String[]{mimeType}, (path, uri) -> {
                    showSavedSuccessfullyToast();
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Toast.makeText(this, "External Storage is Not Available", Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Builds an ACTION_SEND intent for one image, exposed through this app's FileProvider with
     * authority packageName + ".fileprovider". The read-grant flag lets the receiving app open the
     * content URI. Any exception is recorded in Crashlytics and null is returned.
     */
    public Intent getShareImageIntent(Context context, String imagePath) {
        Intent contentShareIntent = new Intent(Intent.ACTION_SEND);
        // Without this grant, the target app could not read the content URI.
        contentShareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            File fileWithinMyDir = new File(imagePath);
            // The path must fall under a root configured for the provider; otherwise this call
            // throws and the catch returns null.
            Uri uriFile = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", fileWithinMyDir);
            contentShareIntent.setDataAndType(uriFile, "image/*");
            contentShareIntent.putExtra(Intent.EXTRA_STREAM, uriFile);
            return contentShareIntent;
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }

    /**
     * Popup menu from R.menu.img_overlay with forward and delete actions. They behave like the
     * overlay buttons, and any starting item that is not a ChatMessage is treated as a
     * GroupChatMessage.
     */
    private void showPopupMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(item -> {
            int itemId = item.getItemId();
            if (itemId == R.id.action_forward) {
                long msgId;
                if (chatMessage instanceof ChatMessage) {
                    msgId = ((ChatMessage) chatMessages.get(startPosition)).getId();
                } else {
                    msgId = ((GroupChatMessage) chatMessages.get(startPosition)).getId();
                }
                if (chatMessage instanceof ChatMessage) {
                    ChatMessage msg = dbManager.getMessageById(msgId);
                    ArrayList<ChatMessage> messageList = new ArrayList<>();
                    messageList.add(msg);
                    ImageFullScreenActivity.this.goForwardActivityDefault(messageList);
                } else {
                    GroupChatMessage msg = dbManager.getGroupMessageById(msgId);
                    ArrayList<GroupChatMessage> messageList = new ArrayList<>();
                    messageList.add(msg);
                    ImageFullScreenActivity.this.goForwardActivityGroup(messageList);
                }
                return true;
            } else if (itemId == R.id.action_delete) {
                long msgId2;
                if (chatMessage instanceof ChatMessage) {
                    msgId2 = ((ChatMessage) chatMessages.get(startPosition)).getId();
                } else {
                    msgId2 = ((GroupChatMessage) chatMessages.get(startPosition)).getId();
                }
                if (chatMessage instanceof ChatMessage) {
                    ChatMessage msg = dbManager.getMessageById(msgId2);
                    ArrayList<ChatMessage> messageList = new ArrayList<>();
                    messageList.add(msg);
                    ImageFullScreenActivity.this.showDeleteSelectionDialogDefault(messageList);
                } else {
                    GroupChatMessage msg = dbManager.getGroupMessageById(msgId2);
                    ArrayList<GroupChatMessage> messageList = new ArrayList<>();
                    messageList.add(msg);
                    ImageFullScreenActivity.this.showDeleteSelectionDialogGroup(messageList);
                }
                return true;
            }
            return false;
        });
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.img_overlay, popup.getMenu());
        popup.show();
    }

    /**
     * Only one-to-one and group messages can be deleted. The visible entry is re-read from the
     * database by id and passed as a one-element list to the matching delete dialog.
     */
    private void deleteImage() {
        if (!(this.chatMessage instanceof ChatMessage || this.chatMessage instanceof GroupChatMessage)) {
            return;
        }
        long msgId;
        if (this.chatMessage instanceof ChatMessage) {
            msgId = ((ChatMessage) this.chatMessages.get(startPosition)).getId();
        } else {
            msgId = ((GroupChatMessage) this.chatMessages.get(startPosition)).getId();
        }
        if (this.chatMessage instanceof ChatMessage) {
            ChatMessage msg = dbManager.getMessageById(msgId);
            ArrayList<ChatMessage> messageList = new ArrayList<>();
            messageList.add(msg);
            showDeleteSelectionDialogDefault(messageList);
        } else {
            GroupChatMessage msg = dbManager.getGroupMessageById(msgId);
            ArrayList<GroupChatMessage> messageList = new ArrayList<>();
            messageList.add(msg);
            showDeleteSelectionDialogGroup(messageList);
        }
    }

    /**
     * Opens ForwardActivity with the message type enum and a one-element Parcelable list, using
     * request code 14.
     */
    private void goForwardActivityDefault(ArrayList<ChatMessage> msg) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", msg);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    private void goForwardActivityGroup(ArrayList<GroupChatMessage> msg) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.GroupMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", msg);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    /**
     * Builds the delete dialog: three entries (for me, for everyone, cancel) when deleting for
     * everyone is allowed, otherwise two (for me, cancel). Labels use the singular text for one
     * message and the count form for more.
     */
    private void showDeleteSelectionDialogDefault(ArrayList<ChatMessage> messageList) {
        String msg = getString(R.string.delete_selection_title);
        // The array size is the only record of whether "everyone" is allowed; the click handler
        // checks the length again for that reason.
        final CharSequence dialogSelection[] = new CharSequence[enableDeleteForEveryone(messageList) ? 3 : 2];
        for (int i = 0; i < dialogSelection.length; i++) {
            if (i == 0) {    // delete for me
                dialogSelection[i] = messageList.size() <= 1 ? getString(R.string.text_delete_for_me_1) : getString(R.string.text_delete_for_me_2, messageList.size());
            } else if (i == dialogSelection.length - 1) {
                dialogSelection[i] = getString(R.string.btn_cancel);
            } else {        // delete for everyone
                dialogSelection[i] = messageList.size() <= 1 ? getString(R.string.text_delete_for_everyone_1) : getString(R.string.text_delete_for_everyone_2, messageList.size());
            }

        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);

        builder1.setTitle(msg);
        builder1.setCancelable(false);
        // Index 1 means "everyone" only in the three-entry layout; in the two-entry layout it is
        // cancel and does nothing.
        builder1.setItems(dialogSelection, (dialog, which) -> {
            if (which == 0) {    // delete for me
                doDeleteMessage(messageList, false);
            } else if (which == 1 && dialogSelection.length > 2) {    // delete for everyone
                doDeleteMessage(messageList, true);
            }
        });

        AlertDialog dialog1 = builder1.create();
        dialog1.show();
    }

    /**
     * One-to-one eligibility is decided by Tools; the group version below has its own rules.
     */
    private boolean enableDeleteForEveryone(ArrayList<ChatMessage> messageList) {
        return Tools.enableDeleteForEveryone(messageList, account);
    }

    /**
     * Allows delete-for-everyone only when every message is owned by this account, is not of type
     * 1, 700, 702 or 800, has a global id of at least 1, does not come from device 3, and is not
     * both older than one hour and already read. An empty list returns true.
     */
    private boolean enableDeleteGroupForEveryone(ArrayList<GroupChatMessage> messageList) {
        // The cutoff is one hour before the synchronized clock. A message sent two hours ago with
        // a read count of 0 still qualifies; with a read count of 1 it does not.
        long sendTime = SyncTimeUtil.getTime() - 60 * 60 * 1000;
        for (GroupChatMessage msg : messageList) {
            if (!msg.getOwner().equals(account))
                return false;
            if (msg.getMsgType() == 1
                    || msg.getMsgType() == 700
                    || msg.getMsgType() == 702
                    || msg.getMsgType() == 800
                    || msg.getGlobalId() < 1)
                return false;
            if (msg.getServerTime() < sendTime && msg.getReadCount() > 0)
                return false;
            else if (msg.getFromDevice() == 3)
                return false;
        }
        return true;
    }

    /**
     * Delete for everyone logs the event, records marketing mission 10 and publishes the delete.
     * Delete for me logs the event and, if sync-delete is enabled, records it on the server.
     * Either way the local rows are deleted and the list is fully reloaded.
     */
    private void doDeleteMessage(ArrayList<ChatMessage> messageList, boolean everyone) {
        if (everyone) {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_everyone, null, this);
            Tools.setMarketingMissionLog(10L, account);
            publishDeleteMessage(messageList);
        } else {
            Log.writeEventLogToFireBase(Log.k_1v1_delete_for_me, null, this);
            if (Tools.getSyncDelete(account)) {
                syncDeletedMessages(messageList);
            }
        }
        // Local deletion happens even when the publish or sync step could not run.
        dbManager.deleteMessage(messageList);
        reload(false);
    }

    /**
     * Publishes only when contactData is a Contact, sending the delete JSON array as message type
     * 70 through the presenter.
     */
    private void publishDeleteMessage(ArrayList<ChatMessage> messageList) {
        if (contactData instanceof Contact) {
            Contact contact = ((Contact) contactData);
            JsonArray messageArray = MqttMessageUtil.getDeleteMessageJsonString(account, messageList);
            SendMessagePresenterImpl.getInstance(account).sendMessage(contact, messageArray.toString(), null, "", 70);
        }
    }

    /**
     * Sends the group delete as a type-70 data message addressed to the group id with receiver
     * "*". The read-to-delete time comes from the GroupInfo, and the due date is the current
     * synced time plus the group's send due date.
     */
    private void publishDeleteGroupMessage(ArrayList<GroupChatMessage> messageList) {
        if (contactData instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo) contactData;
            JsonArray messageArray = MqttMessageUtil.getDeleteGroupMessageJsonString(account, messageList);
            SendDataMessagePayload payload = new SendDataMessagePayload(
                    account,
                    PreferenceUtil.getInstance().getNickName(account),
                    -1L, -1L, 70,
                    -1, "", "", -1L,
                    messageArray.toString(), 0, -1, "*",
                    SyncTimeUtil.getTime(), PreferenceUtil.getInstance().getUUID(account),
                    groupInfo.getRead_to_delete_millisecond(), SyncTimeUtil.getTime() + groupInfo.getSendDueDate());

            // The trailing true is passed through to DataSendMessage along with the group id as a
            // string.
            DataSendMessage dataSendMessage = new DataSendMessage(
                    0L, 70, groupInfo.getId().toString(), payload, true);
            SendMessageManager.getInstance(account).sendTextMessage(dataSendMessage);
        }
    }

    /**
     * Same dialog layout as the one-to-one version, but eligibility comes from
     * enableDeleteGroupForEveryone.
     */
    private void showDeleteSelectionDialogGroup(ArrayList<GroupChatMessage> selectedMessage) {
        String msg = getString(R.string.delete_selection_title);
        final CharSequence dialogSelection[] = new CharSequence[enableDeleteGroupForEveryone(selectedMessage) ? 3 : 2];
        for (int i = 0; i < dialogSelection.length; i++) {
            if (i == 0) {    // delete for me
                dialogSelection[i] = selectedMessage.size() <= 1 ? getString(R.string.text_delete_for_me_1) : getString(R.string.text_delete_for_me_2, selectedMessage.size());
            } else if (i == dialogSelection.length - 1) {
                dialogSelection[i] = getString(R.string.btn_cancel);
            } else {        // delete for everyone
                dialogSelection[i] = selectedMessage.size() <= 1 ? getString(R.string.text_delete_for_everyone_1) : getString(R.string.text_delete_for_everyone_2, selectedMessage.size());
            }

        }
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(msg);
        builder1.setCancelable(false);
        builder1.setItems(dialogSelection, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {    // delete for me
                    doDeleteMessageGroup(selectedMessage, false);
                } else if (which == 1 && dialogSelection.length > 2) {    // delete for everyone
                    doDeleteMessageGroup(selectedMessage, true);
                }
            }
        });

        AlertDialog dialog1 = builder1.create();
        dialog1.show();
    }

    /**
     * Group counterpart of doDeleteMessage; unlike the one-to-one path, it records no marketing
     * mission.
     */
    private void doDeleteMessageGroup(ArrayList<GroupChatMessage> messageList, boolean everyone) {
        if (everyone) {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_everyone, null, this);
            publishDeleteGroupMessage(messageList);
        } else {
            Log.writeEventLogToFireBase(Log.k_group_delete_for_me, null, this);
            if (Tools.getSyncDelete(account)) {
                syncDeletedGroupMessages(messageList);
            }
        }
        dbManager.deleteGroupMessage(messageList);
        reload(false);
    }

    /**
     * Records group deletions on the server. The chat room is "g-" plus the first message's group
     * id. Each global id above 0 is collected and saved as deleted locally. The request is stored
     * first as an unfinished task of type 72 and then sent. For example, ids 101 and 102 in group
     * 7 give {"chatroomName":"g-7","requestBody":{"globalId":[101,102]}}.
     */
    private void syncDeletedGroupMessages(ArrayList<GroupChatMessage> messageList) {
        try {
            // An empty list throws here, and the exception is only logged by the catch below.
            String chatroom = "g-" + messageList.get(0).getGroupId();
            JSONArray globalIds = new JSONArray();
            for (GroupChatMessage msg : messageList) {
                if (msg.getGlobalId() > 0) {
                    globalIds.put(msg.getGlobalId());
                    dbManager.saveDeletedMessage(msg.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            // Messages never assigned a global id are unknown to the server, so nothing is sent
            // when none remain.
            if (globalIds.length() == 0) return;

            JSONObject requestBodyData = new JSONObject();
            requestBodyData.put("globalId", globalIds);

            JSONObject taskBody = new JSONObject();
            taskBody.put("chatroomName", chatroom);
            taskBody.put("requestBody", requestBodyData);

            // Saving the task before the request keeps a record that survives a failed call;
            // setDeletedMessages removes it only on confirmation.
            long taskId = dbManager.saveUnfinishedTask(72L, taskBody.toString());
            setDeletedMessages(taskId, chatroom, requestBodyData);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }
    }

    /**
     * One-to-one version of the server sync. The chat room name is derived from the first
     * message's owner; the rest of the flow matches the group method.
     */
    private void syncDeletedMessages(ArrayList<ChatMessage> messageList) {
        try {
            String chatroom;
            // An owner starting with "#secretbase_" in any case maps to "sb-" plus the text after
            // those 12 characters, so "#SecretBase_abc" gives "sb-abc". Any other owner gives "p-"
            // plus the owner.
            if (messageList.get(0).getOwner().toLowerCase().startsWith("#secretbase_")) {
                chatroom = "sb-" + messageList.get(0).getOwner().substring(12);
            } else {
                chatroom = "p-" + messageList.get(0).getOwner();
            }

            // Only global ids above 0 are sent, and each is also saved to the local
            // deleted-message table.
            JSONArray globalIds = new JSONArray();
            for (ChatMessage msg : messageList) {
                if (msg.getGlobalId() > 0) {
                    globalIds.put(msg.getGlobalId());

                    // save to deleted db
                    dbManager.saveDeletedMessage(msg.getGlobalId(), SyncTimeUtil.getTime(), 1);
                }
            }
            if (globalIds.length() == 0) return;

            JSONObject requestBodyData = new JSONObject();
            requestBodyData.put("globalId", globalIds);

            JSONObject taskBody = new JSONObject();
            taskBody.put("chatroomName", chatroom);
            taskBody.put("requestBody", requestBodyData);

            long taskId = dbManager.saveUnfinishedTask(72L, taskBody.toString());
            setDeletedMessages(taskId, chatroom, requestBodyData);
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
        }

    }

    /**
     * Sends the deletion request with the account id and token. The stored task is removed only
     * when the response status is 1; a failure, another status or a parse error leaves the task
     * row in place.
     */
    private void setDeletedMessages(long taskId, String chatroom, JSONObject requestBodyData) {
        AccountManager.getInstance().setDeletedMessages(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                try {
                    JSONObject jsonObject = (JSONObject) response;
                    int status = jsonObject.getInt("status");
                    // The response is cast to JSONObject; any other shape throws and is swallowed
                    // by the empty catch.
                    if (status == 1) {
                        dbManager.removeUnfinishedTask(taskId);
                    }
                } catch (Exception e) {

                }
            }

            @Override
            public void onRequestFail(Exception error) {
            }
        }, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                chatroom, requestBodyData);
    }

    /**
     * Refreshes the list and pushes it to the grid and the viewer. Append mode, used for incoming
     * MQTT messages, notifies only the inserted range at the end; for example, going from 10 to 12
     * items calls notifyItemRangeInserted(10, 2). The full mode, used after deletes, redraws the
     * whole grid.
     */
    private void reload(boolean needAppend) {
        if (needAppend) {
            int prevSize = chatMessages.size();
            loadChatMessages();
            int currSize = chatMessages.size();
            mAdapter.setData(chatMessages);
            // Append mode assumes new items arrive at the end; a list that shrank or changed
            // earlier entries is not signalled here.
            if (currSize > prevSize) {
                mAdapter.notifyItemRangeInserted(prevSize, currSize - prevSize);
            }
            mStfalconImageViewer.updateImages(chatMessages);
            // Taken from the viewer because loadChatMessages reset startPosition to the starting
            // item's index.
            startPosition = mStfalconImageViewer.currentPosition();
            refreshCount();
        } else {
            loadChatMessages();
            mAdapter.setData(chatMessages);
            mAdapter.notifyDataSetChanged();
            mStfalconImageViewer.updateImages(chatMessages);
            startPosition = mStfalconImageViewer.currentPosition();
            refreshCount();
        }
    }

    /**
     * Runs the database query on a new thread, then posts viewer creation, grid display and
     * setData to the UI thread, so they see the loaded list and startPosition.
     */
    private void reloadFirst() {
        new Thread(() -> {
            loadChatMessages();
            AndroidUtilities.runOnUIThread(() -> {
                showStfalconImageViewer();
                imgRecyclerView.setVisibility(View.VISIBLE);
                imgRecyclerView.scrollToPosition(startPosition);
                mAdapter.setData(chatMessages);
            });
        }).start();
    }

    /**
     * Writes the counter into the overlay of the most recently built viewer; it needs
     * showStfalconImageViewer to have run at least once.
     */
    private void refreshCount() {
        String countText = "" + (startPosition + 1) + "/" + totalCount; //image you are currently viewing.
        overlayTextCount.setText(countText);
    }

    @Override
    public void connectionLost(Throwable cause) {

    }

    /**
     * Reacts to MQTT messages for the open conversation. For one-to-one topics it reloads in
     * append mode when a type 4 message comes from, or is addressed to, the current contact. For
     * group topics it reloads on type 4 messages for this group, except this account's own
     * messages sent with from 0.
     */
    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // An empty topic cannot be classified and is ignored.
        if (topic.isEmpty()) return;
        boolean needReloadFragmentData = false;
        switch (MqttMessageUtil.handleTopic(topic)) {
            case MessageBox:
                String msgContent = new String(message.getPayload());
                // Empty payloads and the refreshBotMenu and refreshPost signals are not JSON
                // messages, so they return before parsing.
                if (msgContent.equals("") || msgContent.equals("refreshBotMenu") || msgContent.equals("refreshPost")) {
                    return;
                }
                JsonObject jsonObject = (JsonObject) new JsonParser().parse(msgContent);
                String userId = jsonObject.get("user_id").getAsString();
                int type = jsonObject.get("type").getAsInt();
                if (contactData instanceof Contact) {
                    Contact contact = (Contact) contactData;
                    if (userId.equals(contact.getAccountName()) && type == 4) {
                        needReloadFragmentData = true;
                    }

                    if (jsonObject.has("receiver") && jsonObject.get("receiver").getAsString().equals(contact.getAccountName())
                            && type == 4) {
                        needReloadFragmentData = true;
                    }

                    if (needReloadFragmentData) {
                        reload(true);
                    }
                }
                break;
            case GroupMessageBox:
                if (contactData instanceof GroupInfo) {
                    String msgContent1 = new String(message.getPayload());
                    if (msgContent1.equals("") || msgContent1.equals("refreshBotMenu") || msgContent1.equals("refreshPost")) {
                        return;
                    }
                    // The group id is the second segment of the topic; a topic such as "x/42/y"
                    // gives 42.
                    long groupId = Long.parseLong(topic.split("/")[1]);
                    GroupInfo groupInfo = (GroupInfo) contactData;
                    if (groupInfo != null && groupId == groupInfo.getId()) {
                        JsonObject jsonObject1 = (JsonObject) new JsonParser().parse(msgContent1);
                        String userId1 = jsonObject1.get("user_id").getAsString();
                        int from = jsonObject1.get("from").getAsInt();
                        // Skips this account's own messages sent with from 0, so it does not
                        // reload for them.
                        if ((userId1.equals(account) && from == 0)) {
                            return;
                        }
                        int type1 = jsonObject1.get("type").getAsInt();
                        // Only type 4 messages trigger a reload; other types leave the list
                        // untouched.
                        if (type1 == 4) {
                            needReloadFragmentData = true;
                        }
                        if (needReloadFragmentData) {
                            reload(true);
                        }
                    }
                }
                break;

        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {

    }

    /**
     * Logs every result. For request code 3 with isSendImage set, the result is passed on to this
     * activity's caller and the activity finishes. Results for the forward request code 14 only
     * reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "on Activity Result:" + requestCode + ":" + resultCode + ":" + data);
        // Results without data, or with other request codes, do nothing further here.
        if (requestCode == 3 && data != null) {
            if (data.getBooleanExtra("isSendImage", false)) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }

    /**
     * Same single-message forward as the popup, limited to one-to-one and group items and using
     * the database copy of the visible entry.
     */
    private void forwardMsg() {
        if (!(chatMessage instanceof ChatMessage || chatMessage instanceof GroupChatMessage)) {
            return;
        }
        long msgId;
        if (chatMessage instanceof ChatMessage) {
            msgId = ((ChatMessage) chatMessages.get(startPosition)).getId();
        } else {
            msgId = ((GroupChatMessage) chatMessages.get(startPosition)).getId();
        }
        if (chatMessage instanceof ChatMessage) {
            ChatMessage msg = dbManager.getMessageById(msgId);
            ArrayList<ChatMessage> messageList = new ArrayList<>();
            messageList.add(msg);
            goForwardActivityDefault(messageList);
        } else {
            GroupChatMessage msg = dbManager.getGroupMessageById(msgId);
            ArrayList<GroupChatMessage> messageList = new ArrayList<>();
            messageList.add(msg);
            goForwardActivityGroup(messageList);
        }
    }

    /**
     * Stores the visible message in the safe box. It is limited to one-to-one and group messages
     * and requires safe-box support on the device; otherwise an alert is shown. The visible entry
     * is re-read from the database and handed to the type-specific saver.
     */
    private void safeToSafeBox() {
        if (!(chatMessage instanceof ChatMessage || chatMessage instanceof GroupChatMessage)) {
            return;
        }
        // This gate is repeated inside both savers because they can also be entered directly.
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        long msgId;
        if (chatMessage instanceof ChatMessage) {
            msgId = ((ChatMessage) chatMessages.get(startPosition)).getId();
        } else {
            msgId = ((GroupChatMessage) chatMessages.get(startPosition)).getId();
        }
        if (chatMessage instanceof ChatMessage) {
            ChatMessage msg = dbManager.getMessageById(msgId);
            safeDefaultMsgToSaveBox(msg);
        } else {
            GroupChatMessage msg = dbManager.getGroupMessageById(msgId);
            safeGroupMsgToSaveBox(msg);
        }
    }

    /**
     * Saves the message to the safe box and stores its file
     */
    private void safeDefaultMsgToSaveBox(ChatMessage message) {
        // Checked again here so a direct call cannot bypass the device restriction.
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }
        Tools.setMarketingMissionLog(12L, account);

        // save to db and get message id
        long globalId = message.getGlobalId();
        long localId = -1;
        long serverTime = message.getServerTime();
        int type = message.getMsgType();
        String msg = message.getMsg();
        long chatroomId = message.getChatRoomId();
        long timeStamp = System.currentTimeMillis();
        String chatroomName = message.getOwner();
        // The database insert and the file handling run on a new thread. The row uses local id -1,
        // status 1 and isGroup false; any exception shows the error toast.
        new Thread(() -> {
            try {
                long newId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId, localId, serverTime, type, msg, chatroomId, timeStamp, chatroomName, 1, false, "", 0L);
                SafeBoxMessageBean bean = new SafeBoxMessageBean(newId, globalId, localId, serverTime, type, msg, chatroomId, timeStamp, chatroomName, 1, false, "", 0L);
                handleSafeBoxByMsgType(type, message, bean);
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Saves the group message to the safe box and stores its file
     */
    private void safeGroupMsgToSaveBox(GroupChatMessage message) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // save to db and get message id
        long globalId = message.getGlobalId();
        long localId = -1;
        long serverTime = message.getServerTime();
        int type = message.getMsgType();
        String msg = message.getMsg();
        long chatroomId = message.getGroupId();
        long timeStamp = System.currentTimeMillis();
        String chatroomName = message.getOwner();
        Tools.setMarketingMissionLog(12L, account);

        new Thread(() -> {
            try {
                // Same insert as the one-to-one saver, but with isGroup true and the group id as
                // the chat room id.
                long newId = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(globalId, localId, serverTime, type, msg, chatroomId, timeStamp, chatroomName, 1, true, "", 0L);
                SafeBoxMessageBean bean = new SafeBoxMessageBean(newId, globalId, localId, serverTime, type, msg, chatroomId, timeStamp, chatroomName, 1, true, "", 0L);
                handleSafeBoxByMsgType(type, message, bean);
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Dispatches safe-box storage by message type after creating the safe-box directory with
     * getDir, which creates it if missing. Type 0 queues an upload task and then sets the row
     * status to 100; types 2, 6 and 8 go to the image, video and file savers. Other types keep
     * only the database row. Each step records exceptions in Crashlytics.
     */
    private String handleSafeBoxByMsgType(int msgType, Object message, SafeBoxMessageBean safeBoxMessageBean) {
        BaseMessageBean baseMessageBean;
        if (message instanceof ChatMessage) {
            baseMessageBean = (ChatMessage) message;
        } else {
            baseMessageBean = (GroupChatMessage) message;
        }

        // The directory has to exist before SyncKeepModel writes files into it.
        getDir(ConstantUtil.getFilePath(account, "safebox"), 0);
        showSavedSuccessfullyToast();
        // The success toast above is already shown before this step runs, so a failure here is
        // only recorded in Crashlytics.
        switch (msgType) {
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(safeBoxMessageBean.getId(), account);
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessageBean.getId(), 100);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(baseMessageBean, safeBoxMessageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(baseMessageBean, safeBoxMessageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(baseMessageBean, safeBoxMessageBean, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
        // Always returns an empty string; callers ignore the result.
        return "";
    }

}
