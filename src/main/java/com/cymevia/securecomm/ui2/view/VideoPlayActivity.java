/*
 * Plays one video full screen in ExoPlayer and offers share, save-to-gallery, forward and safe-box
 * actions for the message the video came from. The launching intent supplies the playback path and
 * a parcelled message of one of several types, and each action branches on that type; most
 * branches re-read the message from the database by id before using it. A player is built in
 * onStart/onResume and released in onPause/onStop, and position, window and play flag are kept in
 * fields so a new player resumes where the old one stopped. Safe-box saves write the database and
 * run type-specific follow-up on a background thread. The controller's visibility drives a fade of
 * the top button bar.
 */
package com.cymevia.securecomm.ui2.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BaseMessageBean;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.SafeBoxMessageBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.VideoDownloader;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.worker.SyncKeepModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.Locale;

public class VideoPlayActivity extends BaseActivity {
    private ExoPlayer player;
    private PlayerView playerView;
    /**
     * Starts true so the first player plays as soon as it is ready. After that, releasePlayer
     * overwrites it with the player's own flag.
     */
    private boolean playWhenReady = true;
    /**
     * Window index and position in ms saved by releasePlayer and restored by initializePlayer.
     * Both start at 0, so the first player starts at the beginning.
     */
    private int currentWindow;
    private long playbackPosition;
    public static final String PARAM_MESSAGE = "PARAM_MESSAGE";

    private static String TAG = "VideoPlayActivity";
    private ImageButton closeBtn, posterOverlayShareButton, posterOverlayDownloadButton, posterOverlayForwardButton, posterOverlaySafeBoxButton;
    RelativeLayout topFunctionLayout;
    /**
     * Fade length in ms for the top button bar, used for both hiding and showing.
     */
    int SHORT_ANINMATION_DURATION = 300;

    private Context mContext;

    Handler mHandler = new Handler();
    /**
     * Holds a ChatMessage, GroupChatMessage, BroadcastMessage, SafeBoxMessageBean or Image,
     * depending on the caller. The share, save, forward and safe-box paths all dispatch on its
     * runtime type.
     */
    private Object message;
    private SecureCommDBManager mDbManager;
    private String videoUri;
    /**
     * Parsed once from VIDEO_PATH and reused every time initializePlayer builds a media source.
     */
    private Uri uri;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Low-profile mode dims the system bars without hiding them, which suits a viewer screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.activity_video_play);

        if (getIntent() != null && getIntent().getExtras() != null) {
            videoUri = getIntent().getStringExtra("VIDEO_PATH");
            message = getIntent().getExtras().getParcelable(PARAM_MESSAGE);
        }
        mDbManager = SecureCommDBManager.getInstance(account);

        uri = Uri.parse(videoUri);
        playerView = findViewById(R.id.video_view);
        topFunctionLayout = findViewById(R.id.topFunctionLayout);
        closeBtn = findViewById(R.id.bt_close);
        posterOverlayShareButton = findViewById(R.id.posterOverlayShareButton);
        posterOverlayDownloadButton = findViewById(R.id.posterOverlayDownloadButton);
        posterOverlayForwardButton = findViewById(R.id.posterOverlayForwardButton);
        posterOverlaySafeBoxButton = findViewById(R.id.posterOverlaySafeBoxButton);

        posterOverlayShareButton.setOnClickListener(v -> {
            Intent shareIntent = getShareVideoIntent(VideoPlayActivity.this.getApplicationContext(), getVideoPath());
            if (shareIntent != null) {
                startActivity(shareIntent);
            }
        });
        posterOverlayDownloadButton.setOnClickListener(v -> saveVideo());
        posterOverlayForwardButton.setOnClickListener(v -> forwardMsg());
        posterOverlaySafeBoxButton.setOnClickListener(v -> safeToSafeBox());

        // A broadcast gets neither safe-box nor forward. safeToSafeBox relies on this, because it
        // only handles chat and group messages.
        if (message instanceof BroadcastMessage) {
            posterOverlaySafeBoxButton.setVisibility(View.GONE);
            posterOverlayForwardButton.setVisibility(View.GONE);
        }

        // Safe-box items and local images keep forwarding, but cannot be stored in the safe box
        // again.
        if (message instanceof SafeBoxMessageBean || message instanceof Image) {
            posterOverlaySafeBoxButton.setVisibility(View.GONE);
        }

    }

    /**
     * The button is hidden for broadcast, safe-box and image messages, so here anything that is
     * not a ChatMessage is cast to GroupChatMessage. The message is then re-read from the database by
     * id, so what gets saved is the stored copy rather than the one parcelled into the intent.
     */
    private void safeToSafeBox() {
        // Checked before any database read, so a disabled safe box costs no lookup. The two
        // helpers repeat the same check.
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        long messageId;
        if (message instanceof ChatMessage) {
            messageId = ((ChatMessage) message).getId();
        } else {
            messageId = ((GroupChatMessage) message).getId();
        }

        // call db to get message
        if (message instanceof ChatMessage) {
            ChatMessage chatMessage = mDbManager.getMessageById(messageId);
            safeDefaultMsgToSaveBox(chatMessage);
        } else {
            GroupChatMessage chatMessage = mDbManager.getGroupMessageById(messageId);
            safeGroupMsgToSaveBox(chatMessage);
        }
    }

    private void safeDefaultMsgToSaveBox(ChatMessage chatMessage) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        // All values are copied out on the calling thread, and the worker thread only uses these
        // locals and the message object.
        long originGlobalId = chatMessage.getGlobalId();
        long originServerTime = chatMessage.getServerTime();
        int originMsgType = chatMessage.getMsgType();
        String originMsg = chatMessage.getMsg();
        long destId = chatMessage.getChatRoomId();
        long createTime = System.currentTimeMillis();
        String currentAccount = chatMessage.getOwner();
        Tools.setMarketingMissionLog(12, this.account);
        new Thread(() -> {
            try {
                long result;
                // The -1 and the trailing arguments are fixed for every save from this screen.
                // Compared with the group variant, only destId (chat room id here, group id there)
                // and the boolean (false here, true there) differ.
                result = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(originGlobalId, -1, originServerTime, originMsgType, originMsg, destId, createTime, currentAccount, 1, false, "", 0);
                // The returned row id becomes the bean's id, and the other constructor arguments
                // mirror the insert. The follow-up step therefore sees the same values that were
                // just stored.
                handleSafeBoxByMsgType(originMsgType, chatMessage, new SafeBoxMessageBean(result, originGlobalId, -1, originServerTime, originMsgType, originMsg, destId, createTime, currentAccount, 1, false, "", 0));
            } catch (Exception e) {
                // Any failure in the insert or the follow-up ends up here, so a partly finished
                // save still shows the error toast.
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    private void safeGroupMsgToSaveBox(GroupChatMessage chatMessage) {
        if (!GlobalData.isEnableSafeBox()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
            return;
        }

        long originGlobalId = chatMessage.getGlobalId();
        long originServerTime = chatMessage.getServerTime();
        int originMsgType = chatMessage.getMsgType();
        String originMsg = chatMessage.getMsg();
        long destId = chatMessage.getGroupId();
        long createTime = System.currentTimeMillis();
        String currentAccount = chatMessage.getOwner();
        Tools.setMarketingMissionLog(12, this.account);
        new Thread(() -> {
            try {
                long result;
                result = SecureCommDBManager.getInstance(account).saveSafeBoxMessages(originGlobalId, -1, originServerTime, originMsgType, originMsg, destId, createTime, currentAccount, 1, true, "", 0);
                handleSafeBoxByMsgType(originMsgType, chatMessage, new SafeBoxMessageBean(result, originGlobalId, -1, originServerTime, originMsgType, originMsg, destId, createTime, currentAccount, 1, true, "", 0));
            } catch (Exception e) {
                showErrorToast();
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Runs on the worker thread started by either save helper. The type codes 0, 2, 6 and 8 choose
     * the follow-up, and any other type gets only the database row.
     */
    private String handleSafeBoxByMsgType(int orignMsgType, Object chatMessage, SafeBoxMessageBean safeBoxMessage) {
        String currentFilePath = "";
        // Both message classes are treated as BaseMessageBean, so the SyncKeepModel calls below
        // accept either kind.
        BaseMessageBean baseMessage = (chatMessage instanceof ChatMessage) ? (ChatMessage) chatMessage : (GroupChatMessage) chatMessage;
        // Context.getDir creates the private directory if it is absent. The returned File is not
        // used here.
        this.getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE);
        // The success toast is shown before the type-specific work starts. Errors in that work are
        // only recorded and printed, not shown to the user.
        showSavedSuccessfullyToast();
        switch (orignMsgType) {
            case 0:
                try {
                    SyncKeepModel.getInstance(account).uploadSafeBoxFileTask(safeBoxMessage.getId(), account);
                    // The status is set to 100 only when the upload call returns without throwing.
                    // If the upload throws, the catch below skips this line.
                    SecureCommDBManager.getInstance(account).updateSafeBoxStatusById(safeBoxMessage.getId(), 100);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 2:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxImage(baseMessage, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 6:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxVideo(baseMessage, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
            case 8:
                try {
                    SyncKeepModel.getInstance(account).saveSafeBoxFile(baseMessage, safeBoxMessage, account);
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                    e.printStackTrace();
                }
                break;
        }
        return currentFilePath;
    }

    /**
     * Chat, group and broadcast messages are re-read by id so that the stored copy is forwarded. A
     * safe-box item is forwarded as parcelled, and an Image matches no branch, so the click then
     * does nothing.
     */
    private void forwardMsg() {
        if (message instanceof ChatMessage) {
            long messageId = ((ChatMessage) message).getId();

            // call db to get message
            ChatMessage chatMessage = mDbManager.getMessageById(messageId);
            ArrayList<ChatMessage> objectList = new ArrayList<>();
            objectList.add(chatMessage);
            goForwardActivityDefault(objectList);

        } else if (message instanceof GroupChatMessage) {
            long messageId = ((GroupChatMessage) message).getId();

            // call db to get message
            GroupChatMessage chatMessage = mDbManager.getGroupMessageById(messageId);
            ArrayList<GroupChatMessage> objectList = new ArrayList<>();
            objectList.add(chatMessage);
            goForwardActivityGroup(objectList);

        } else if (message instanceof BroadcastMessage) {
            long messageId = ((BroadcastMessage) message).getId();

            // call db to get message
            BroadcastMessage chatMessage = mDbManager.getBroadcastMessageById(messageId);
            ArrayList<BroadcastMessage> objectList = new ArrayList<>();
            objectList.add(chatMessage);
            goForwardActivityBroadcast(objectList);
        } else if (message instanceof SafeBoxMessageBean) {
            ArrayList<SafeBoxMessageBean> safeBoxMsg = new ArrayList<>();
            safeBoxMsg.add(((SafeBoxMessageBean) message));
            goForwardActivitySafeBox(safeBoxMsg);
        }
    }

    /**
     * The four forward helpers differ only in the MessageType tag stored beside the list. All of
     * them use request code 14, so the code alone does not tell the four apart.
     */
    private void goForwardActivitySafeBox(ArrayList<SafeBoxMessageBean> objectList) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.SafeBoxMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", objectList);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    private void goForwardActivityDefault(ArrayList<ChatMessage> objectList) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ChatMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", objectList);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    private void goForwardActivityGroup(ArrayList<GroupChatMessage> objectList) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.GroupMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", objectList);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }

    private void goForwardActivityBroadcast(ArrayList<BroadcastMessage> objectList) {
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.BroadcastMessage);
        bundle.putParcelableArrayList("PARAM_MESSAGE", objectList);
        intent.putExtras(bundle);
        goActivityForResult(intent, 14);
    }


    /**
     * If permission is missing, the method only asks for it and returns, and the user must tap
     * again once it is granted. A missing source file or unwritable storage also ends silently.
     */
    private void saveVideo() {
        if (!PermissionUtil.checkPermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            PermissionUtil.askPermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        } else {
            File imgFile;
            imgFile = new File(getVideoPath());
            // The copy keeps the source file name inside the app-named album directory.
            File saveFile = new File(Tools.getAlbumStorageDir(getString(R.string.app_name)), imgFile.getName());
            if (imgFile.exists()) {
                if (VideoDownloader.isExternalStorageWritable()) {
                    DataGenerator.copyFilePathGallery(imgFile, saveFile, this);
                    // getFileExtensionFromUrl can yield an empty extension, and the MIME lookup
                    // then gives null. MediaScannerConnection then falls back to the file
                    // extension.
                    String extension = MimeTypeMap.getFileExtensionFromUrl(saveFile.getAbsolutePath());
                    String mimeType = null;
                    if (extension != null) {
                        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    }

                    try {
                        MediaScannerConnection.scanFile(getApplicationContext(),
                                new String[]{saveFile.getAbsolutePath()},
                                new String[]{mimeType},
                                (path, uri) -> {
                                    showSavedSuccessfullyToast();
                                });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart and onResume both call this. The null check prevents a second player, but
        // prepare runs on each call.
        initializePlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializePlayer();
        // Setting the listener again on every resume just replaces the previous one.
        closeBtn.setOnClickListener(v1 -> this.finish());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause and onStop both release. Whichever runs second finds player null and does
        // nothing.
        releasePlayer();
    }

    @Override
    protected void onStop() {
        super.onStop();
        releasePlayer();
    }

    private void initializePlayer() {
        if (player == null) {
            // A new instance is built only after releasePlayer has nulled the field, for example
            // on first start or after returning from pause.
            player = ExoPlayerFactory.newSimpleInstance(this, new DefaultRenderersFactory(this),
                    new DefaultTrackSelector(), new DefaultLoadControl());
            playerView.setPlayer(player);
            playerView.setControllerVisibilityListener(visibilityListener);
            player.addListener(eventListener);
            player.setPlayWhenReady(playWhenReady);
            // The seek is made before prepare, and prepare passes resetPosition=false, so the
            // saved window and position survive. For example, releasing at 42000 ms makes the next
            // player start at 42000 ms.
            player.seekTo(currentWindow, playbackPosition);
        }
        MediaSource mediaSource = buildMediaSource(uri);
        player.prepare(mediaSource, false, false);
    }


    private Player.EventListener eventListener = new Player.EventListener() {
        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.i(TAG, "onTracksChanged");
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
            Log.i(TAG, "onLoadingChanged");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.i(TAG, "onPlayerStateChanged: playWhenReady = " + String.valueOf(playWhenReady)
                    + " playbackState = " + playbackState);
            switch (playbackState) {
                case Player.STATE_ENDED:
                    Log.i(TAG, "Playback ended!");
                    // return to start position
                    player.seekTo(0);
                    break;

                case Player.STATE_READY:
                    Log.i(TAG, "ExoPlayer ready! pos: " + player.getCurrentPosition()
                            + " max: " + stringForTime((int) player.getDuration()));
                    break;

                case Player.STATE_BUFFERING:
                    Log.i(TAG, "Playback buffering!");
                    break;

                case Player.STATE_IDLE:
                    Log.i(TAG, "ExoPlayer idle!");
                    break;
            }
        }


        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.i(TAG, "onPlaybackError: " + error.getMessage());
        }
    };


    PlayerControlView.VisibilityListener visibilityListener = new PlayerControlView.VisibilityListener() {
        @Override
        public void onVisibilityChange(int visibility) {
            if (visibility == View.GONE) {
                // animate alpha to 0
                mHandler.postDelayed(() -> {
                    topFunctionLayout.animate()
                            .alpha(0f)
                            .setDuration(SHORT_ANINMATION_DURATION)
                            .setListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    super.onAnimationEnd(animation);
                                    // The bar is set GONE only after the fade ends, so it stays
                                    // touchable while it fades.
                                    topFunctionLayout.setVisibility(View.GONE);
                                }
                            });
                }, 0);
            } else {
                // animate alpha to 1
                mHandler.postDelayed(() -> {
                    topFunctionLayout.setVisibility(View.VISIBLE);
                    // Alpha is reset to 0 so the fade-in always starts from transparent, even if a
                    // fade-out was only half done.
                    topFunctionLayout.setAlpha(0f);
                    topFunctionLayout.animate()
                            .alpha(1f)
                            .setDuration(SHORT_ANINMATION_DURATION)
                            .setListener(null);
                }, 0);
            }
        }
    };

    /**
     * Milliseconds are truncated to whole seconds. For example, 3725000 ms gives 3725 s, which is
     * 1 h, 2 min and 5 s, so "1:02:05". 95000 ms gives "01:35", because hours appear only when
     * above 0.
     */
    private String stringForTime(int timeMs) {
        StringBuilder formatBuilder = new StringBuilder();
        // The Formatter appends into formatBuilder and uses the default locale, so digit shapes
        // follow the device setting.
        Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        formatBuilder.setLength(0);
        return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : formatter.format("%02d:%02d", minutes, seconds).toString();
    }

    private MediaSource buildMediaSource(Uri uri) {
        // The source is built from a URI with default extractors and the user agent "ua", with no
        // event handler or listener (both null).
        return new ExtractorMediaSource(uri,
                new DefaultDataSourceFactory(this, "ua"), new DefaultExtractorsFactory(), null, null);
    }


    private void releasePlayer() {
        if (player != null) {
            // State is read before release, because the player cannot be queried afterwards. These
            // three fields are what initializePlayer restores.
            playbackPosition = player.getCurrentPosition();
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.release();
            // Nulling the field is what makes the next initializePlayer build a fresh instance,
            // and it turns a repeated release into a no-op.
            player = null;
        }
    }

    public Intent getShareVideoIntent(Context context, String strPath) {

        Intent waIntent = new Intent(Intent.ACTION_SEND);
        // The read grant lets the receiving app open the content URI that FileProvider produces.
        waIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            File file = new File(strPath);
            // The authority is the package name plus ".fileprovider". getUriForFile throws when
            // the path is not covered by the provider's configuration.
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
            waIntent.setDataAndType(uri, "video/*");
            waIntent.putExtra(Intent.EXTRA_STREAM, uri);
            return waIntent;
        } catch (Exception e) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.recordException(e);
        }
        // Reached only after an exception was recorded. The share click handler then skips
        // startActivity.
        return null;
    }


    private String getVideoPath() {
        // Without storage permission, this asks for it, marks useOutsideApp and returns "" instead
        // of a path, so the share or save attempt goes no further with a real file.
        if (!PermissionUtil.checkPermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
            return "";
        }
        String fullContent = "";
        long messageId;
        if (message instanceof Image) {
            // A local image item already carries its path, so no database read or JSON parsing is
            // needed.
            return ((Image) message).imgPath;
        } else if (message instanceof ChatMessage) {
            messageId = ((ChatMessage) message).getId();
            ChatMessage chatMessage = mDbManager.getMessageById(messageId);
            // The stored message text is JSON, and its "video_path" field is read at the end of
            // the method.
            fullContent = chatMessage.getMsg();

        } else if (message instanceof GroupChatMessage) {
            messageId = ((GroupChatMessage) message).getId();
            GroupChatMessage groupChatMessage = mDbManager.getGroupMessageById(messageId);
            fullContent = groupChatMessage.getMsg();
        } else if (message instanceof BroadcastMessage) {
            messageId = ((BroadcastMessage) message).getId();
            BroadcastMessage broadcastMessage = mDbManager.getBroadcastMessage(messageId);
            fullContent = broadcastMessage.getMsg();
        } else if (message instanceof SafeBoxMessageBean) {
            fullContent = ((SafeBoxMessageBean) message).getMsg();
            // Safe-box content is parsed by MsgContentBean with type 6, and the path is taken from
            // that bean rather than from the JSON read below.
            MsgContentBean contentBean = new MsgContentBean(fullContent, 6);
            return contentBean.getVideo_path();
        }

        JsonElement jsonElement = new JsonParser().parse(fullContent);
        // Shared by the chat, group and broadcast branches. It throws if the content is not a JSON
        // object or has no "video_path".
        return jsonElement.getAsJsonObject().get("video_path").getAsString();
    }


}
