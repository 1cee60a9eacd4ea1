/*
 * Shows one post of a room with its images, attached files and replies, and lets the user step to
 * the previous or next post, like it, comment with @-mentions, share it, edit it or delete it. The
 * post list is copied from GlobalData at creation, and nowIndex marks the entry on screen. Each
 * displayed post is refreshed through getPost, whose reply rebuilds postDetailDataList (the post,
 * then its replies) for PostDetailAdapter. File sorting and image loading run as messages on a
 * private HandlerThread, and their results reach the adapter through runOnUiThread. A bean with
 * noteId 0 is a local tutorial page, and getPost, liking and deleting handle it without a server
 * request.
 */
package com.cymevia.securecomm.ui2.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.CreateReplyData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.db.data.PostReplyBean;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.message.SendMessagePresenterImpl;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.model.PostDataModel;
import com.cymevia.securecomm.ui2.view.adapter.AtListAdapter;
import com.cymevia.securecomm.ui2.view.adapter.PostDetailAdapter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.EditText;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Activity that also receives clicks from its own buttons and the text changes of the comment box,
 * which drive the @-mention picker.
 */
public class PostDetailActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    private static final String TAG = "PostDetailActivity";
    /**
     * Size of the creator avatar, passed to ImageCache as a string key together with the thumbnail
     * path.
     */
    private static final int thumbSize = 46;
//    RecyclerView
    private PostDetailRecyclerView postDetailCardRecyclerView;
    private PostDetailAdapter postDetailAdapter;

    //List
    PostBean postBean;
    private ArrayList<PostBean> postBeanList;
    private PostDataModel mPostDataModel;
    private Context mContext;
    private String roomId;
    /**
     * Position of the shown post in postBeanList; -1 means the requested noteId was not found, and
     * the activity then finishes in onResume.
     */
    private int nowIndex = -1;
    /**
     * True while the server may hold older posts; set when the list has at least 20 entries and
     * cleared when a page returns fewer than 20.
     */
    private boolean hasMoreData = false;
    private List<PostFileBean> postFileBeanList = new ArrayList<>();
    /**
     * Image slots of the shown post in file order; each slot starts with an empty path that
     * UPDATE_IMAGE_ITEMS fills once the picture is on disk.
     */
    private ArrayList<Image> imageItems = new ArrayList<>();
    /**
     * Gates the full layout rebuild in onResume; onCreate sets it, and returning from the post
     * list or the file chooser clears it so the page is not rebuilt.
     */
    private boolean needReloadPage = false;
    private boolean isFromList = false;
    /**
     * Adapter data: index 0 is always the current PostBean, followed by one PostReplyBean per
     * reply in server order.
     */
    private List<Object> postDetailDataList = new ArrayList<>();
    private boolean canComment;
    private boolean isShowToturial;
    private Contact contact;
    private GroupInfo groupInfo;
    private boolean isGroup;
    //    view
    private ImageButton moreBtn;
    private View bottomSheet;
    private View parent_view;
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;
    private Button nextBtn;
    private Button previousBtn;
    private ImageView avatarImg;
    private TextView postCreatorTxt;
    private TextView postTutorialNameTxt;
    private TextView postCreateTimeTxt;
    private ImageView postTutorialImg;
    private TextView postTutorialContentTxt;
    private ImageButton btnSend;
    private EditText editMessage;
    private boolean isGroupAdmin;
    private ConstraintLayout atFunctionFrame;
    private ImageButton atCloseButton;
    /**
     * True from the moment an "@" starts a mention until a space, an empty box, a second "@" or a
     * picked contact ends it; while true each keystroke filters the mention list.
     */
    private boolean isInAtSearchMode;
    private RecyclerView atListRecycleView;
    private AtListAdapter atListAdapter;
    private FrameLayout maskBlankFrame;
    private String postTarget;

    //    Handler Thread
    private HandlerThread mHandlerThread;
    private Handler mBackgroundHandler;
    /**
     * Message codes for mBackgroundHandler; one looper runs them in queue order, so a
     * DISPATCH_FILES sent before LOAD_IMAGE and LOAD_POST_FILE has already refilled the lists when
     * the refresh messages run.
     */
    private static final int LOAD_IMAGE = 0;
    private static final int LOAD_POST_FILE = 1;
    private static final int DISPATCH_FILES = 2;
    private static final int UPDATE_IMAGE_ITEMS = 3;


    /**
     * Counterpart of showSoftKeyboard, which hides functionLayout and shows bottomFunctionLayout;
     * when the main frame grows again, for example as the keyboard closes, the like and comment
     * bar comes back.
     */
    public View.OnLayoutChangeListener onLayoutChange = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
                                   int oldTop, int oldRight, int oldBottom) {
            // A zero bottom means the view had not been laid out yet, so the first layout pass
            // never switches the bars.
            if (oldBottom != 0 && bottom != 0 && oldBottom < bottom) {
                // Layout grew taller: show the function bar instead of the input bar
                findViewById(R.id.bottomFunctionLayout).setVisibility(View.GONE);
                findViewById(R.id.functionLayout).setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Home closes with the activity's transition; the history item opens the post list. Every
     * item, handled or not, is reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithAnimate();
                return true;
            case R.id.action_post_list:
                goPostListActivity();
                break;
        }
        return true;
    }

    /**
     * The history menu is inflated only when the activity was not opened from the post list and
     * the room allows comments; otherwise the menu stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (isFromList) return super.onCreateOptionsMenu(menu);

        if (!canComment) {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.menu.post_detail, menu);
        MenuItem menuItem = menu.findItem(R.id.action_post_list);
        menuItem.setVisible(true);
        menuItem.setIcon(R.drawable.ic_nav_post_history);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Reads the post id, room id and flags from the extras, builds the navigable list, resolves
     * nowIndex and only then creates the views. With an unknown noteId it returns before any view
     * is set up, and onResume finishes the activity; its null-tolerant setVisibility helper keeps
     * that path from touching missing views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_detail);
        mContext = this;
        long noteId = 0;
        if (getIntent() != null && getIntent().getExtras() != null) {
            noteId = getIntent().getExtras().getLong("PARAM_POST_NOTE_ID");
            roomId = getIntent().getExtras().getString("EXTRA_ROOM_ID");
            isFromList = getIntent().getExtras().getBoolean("PARAM_POST_NOTE_FROM_LIST");
            postTarget = getIntent().getExtras().getString("EXTRA_POST_TARGET");
            isShowToturial = getIntent().getExtras().getBoolean("EXTRA_SHOW_TUTORIAL", false);
            // A copy, so the tutorial entry and pages added by loadMoreData do not change the list
            // held in GlobalData.
            postBeanList = new ArrayList<>(GlobalData.getInstance(account).getPostBeanList());
            setCanCommentAndIsAdmin(roomId);
            if (!PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt() || isShowToturial) {
                // Insert the tutorial entry (noteId 0) at the front unless it is already there
                if (postBeanList.size() == 0 || postBeanList.get(0).getNoteId() != 0L) {
                    postBean = createTutorialBean();
                    postBeanList.add(0, postBean);
                }
            }
            // Must follow the tutorial insertion, because the tutorial shifts every real post one
            // place to the right.
            setNowIndex(noteId);
            // A full list of 20 is taken to mean older posts may exist on the server, so Next will
            // try to page.
            if (postBeanList != null && postBeanList.size() >= 20) {
                hasMoreData = true;
            }
            if (nowIndex == -1) {
                postBean = null;
                return;
            } else {
                postBean = postBeanList.get(nowIndex);
            }
            // Marks the post as read before anything is shown and may set result code 100 for the
            // caller.
            setRead();
        }
        mPostDataModel = new PostDataModel(this, account);
        startHandlerThread();
        initToolbar();
        initComponent();
        needReloadPage = true;
        // Like and comment data are not ready until getPost answers; the adapter is handed the
        // cached bean first so the page is not empty meanwhile.
        postBean.setIsLikeCommentInfoReady(false);
        postDetailDataList.add(postBean);
        setData(postDetailDataList);

        // The mention list is built 50 ms later on the RxJava single scheduler because it may read
        // the database and create contacts; prepareAtFunction itself switches back to the UI
        // thread to attach the adapter.
        Observable.timer(50, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.single())
                .subscribe(tick -> prepareAtFunction());
    }

    /**
     * Resolves the room into either groupInfo or contact and derives the permissions. A group room
     * id yields canComment only if the group is in the local database; a direct room yields it
     * only if the peer's id is non-zero and the contact exists. Direct rooms are never admin
     * rooms.
     */
    private void setCanCommentAndIsAdmin(String roomId) {
        if (Tools.isGroupRoomId(roomId)) {
            isGroup = true;
            GroupInfo group = SecureCommDBManager.getInstance(account).getGroupInfoById(Long.parseLong(roomId));
            if (group == null) {
                canComment = false;
                isGroupAdmin = false;
                return;
            }
            groupInfo = group;
            isGroupAdmin = checkIsGroupAdmin(group);
            canComment = true;
        } else{
            isGroupAdmin = false;
            isGroup = false;
            // The peer's id is derived from the room id and this account's own id; 0 means no peer
            // could be derived.
            long senderId = Tools.getContactIdByRoomId(roomId, PreferenceUtil.getInstance().getAccountId(account));
            if (senderId == 0L) {
                canComment = false;
                return;
            }
            Contact contact = SecureCommDBManager.getInstance(account).getContactByUserId(senderId);
            if (contact == null) {
                canComment = false;
                return;
            }
            this.contact = contact;
            canComment = true;
        }
    }

    /**
     * Scans the group's JSON member list for this account and returns true when its position value
     * is 9 or more. It stops at the first matching member; any parse failure is swallowed and
     * gives false.
     */
    private boolean checkIsGroupAdmin(GroupInfo group ) {
        boolean isGroupAdmin = false;
        try {
            JsonParser parser = new JsonParser();
            JsonArray memberArray = parser.parse(group.getMemberList()).getAsJsonArray();
            for (int i = 0; i < memberArray.size(); i++) {
                JsonObject member = memberArray.get(i).getAsJsonObject();
                String name = Tools.getUerNameFromMemberList(member);
                if (!name.isEmpty() && name.equals(account)) {
                    int pos = Tools.getGroupPositionFromMemberList(member);
                    if (pos >= 9) {
                        isGroupAdmin = true;
                    }
                    return isGroupAdmin;
                }
            }
        } catch (Exception ex) {
        }
        return isGroupAdmin;
    }

    /**
     * Builds the placeholder post for the tutorial page. noteId 0 is the marker that onResume,
     * reloadPage, getPost, the like calls and the delete paths check; it is flagged as owned by
     * this account, so the more button shows its delete entry.
     */
    private PostBean createTutorialBean() {
        long noteId = 0L;
        long creatorId = 0L;
        String msg = "";
        String zipPassword = "";
        int messageClass = 0;
        long createTime = 0L;
        long modifyTime = 0L;
        ArrayList<PostFileBean> postFileArray = new ArrayList<PostFileBean>();
        Contact creator = null;
        long readTime = 0L;
        boolean isOwnerAccount = true;
        int likeCount = 0;
        boolean isLiked = false;
        long expireTime = 0L;
        PostBean bean = new PostBean(noteId, roomId, creatorId, msg, zipPassword, messageClass,
                createTime, modifyTime, postFileArray, creator, readTime, isOwnerAccount, likeCount, isLiked, expireTime);
        return bean;
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.action_post);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initComponent() {
        postDetailCardRecyclerView = findViewById(R.id.postDetailRecyclerView);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1);
        postDetailCardRecyclerView.setLayoutManager(layoutManager);
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) postDetailCardRecyclerView.getLayoutManager();
        avatarImg = findViewById(R.id.postCreatorImg);
        postCreatorTxt = findViewById(R.id.postCreatorTxt);
        postTutorialNameTxt = findViewById(R.id.postTutorialNameTxt);
        postCreateTimeTxt = findViewById(R.id.postCreateTimeTxt);
        moreBtn = findViewById(R.id.moreBtn);
        bottomSheet = findViewById(R.id.bottomSheet);

        postTutorialImg = findViewById(R.id.postTutorialImg);
        postTutorialContentTxt = findViewById(R.id.postTutorialContentTxt);
        postTutorialImg.setVisibility(View.GONE);
        postTutorialContentTxt.setVisibility(View.GONE);


        nextBtn = findViewById(R.id.nextBtn);
        previousBtn = findViewById(R.id.previousBtn);
        editMessage = findViewById(R.id.inputMessageEdt);
        btnSend = findViewById(R.id.bt_send);
        maskBlankFrame = findViewById(R.id.maskBlankFrame) ;
        atFunctionFrame = findViewById(R.id.atFunctionFrame);
        atListRecycleView = findViewById(R.id.at_list_recycler);
        atCloseButton = findViewById(R.id.imageButton);
        editMessage.addTextChangedListener(this);
        atCloseButton.setOnClickListener(this);
        nextBtn.setOnClickListener(this);
        previousBtn.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        maskBlankFrame.setOnClickListener(this);
        moreBtn.setOnClickListener(view -> {
            showMoreBottomSheet();
        });
        findViewById(R.id.mainFrame).addOnLayoutChangeListener(onLayoutChange);
        // Sets the initial enabled state of Previous and Next from nowIndex, which is already
        // resolved at this point.
        handlePreNextEnable();
    }
    /**
     * The tutorial page shows static content and skips the rest. Otherwise the post views are
     * restored, and on the first resume (or whenever needReloadPage is set) the files, sender,
     * images and file list are queued, followed by a server refresh of the post.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (postBean != null && postBean.getNoteId() == 0L) {
            loadTutorialPage();
            return;
        }

        setVisibility(postDetailCardRecyclerView, View.VISIBLE);
        setVisibility(postCreatorTxt, View.VISIBLE);
        setVisibility(postCreateTimeTxt, View.VISIBLE);
        setVisibility(postTutorialNameTxt, View.GONE);
        setVisibility(postTutorialImg, View.GONE);
        setVisibility(postTutorialContentTxt, View.GONE);

        // The finish is posted to this thread's looper, so it runs after onResume returns rather
        // than inside the lifecycle callback.
        if (postBean == null) {
            new Handler().post(() -> finishWithAnimate());
            return;
        }

        // The more button (edit or delete) is shown to the post's creator or to a group admin
        // only.
        if (!postBean.isOwnerAccount() && !isGroupAdmin) {
            setVisibility(moreBtn, View.GONE);
        }else{
            setVisibility(moreBtn, View.VISIBLE);
        }

        // The three message-based loads must follow handleFiles so that DISPATCH_FILES is queued
        // first on the background looper.
        if (needReloadPage) {
            handleFiles();
            loadSenderLayout();
            loadImageSlideLayout();
            loadFileLayout();
            needReloadPage = false;
            getPost(postBean.getNoteId());
        }
    }

    /**
     * Null-tolerant, because onResume can run after onCreate returned early without binding any
     * view.
     */
    private void setVisibility(View view, int visible) {
        if (view != null) {
            view.setVisibility(visible);
        }
    }

    /**
     * Queues the sort of the post's files on the background thread, clearing both lists and
     * refilling them from postBean.
     */
    private void handleFiles() {
        Message message = new Message();
        message.what = DISPATCH_FILES;
        mBackgroundHandler.sendMessage(message);
    }

    /**
     * Runs on the handler thread. Each file goes to imageItems when its lower-cased extension is
     * an image type, otherwise to postFileBeanList; every image slot starts a load via
     * getPreviewImage with its index, which later fills the slot's path.
     */
    private void dispatchFiles() {
        if (postBean != null) {
            postFileBeanList.clear();
            imageItems.clear();
            for (PostFileBean fileBean : postBean.getFiles()) {
                // The extension is taken from the last dot, for example " Photo.JPG " gives ".jpg"
                // and "backup.tar.gz" gives ".gz"; a name without a dot gives "" and counts as a
                // plain file.
                String displayFileName = fileBean.getFilename().trim().toLowerCase();
                String fileExt = displayFileName.contains(".")
                        ? displayFileName.substring(displayFileName.lastIndexOf(".")) : "";
                switch (fileExt) {
                    case ".jpg":
                    case ".png":
                    case ".bmp":
                    case ".jpeg":
                    case ".gif":
                        Image image = new Image();
                        image.imgPath = "";
                        image.noteId = postBean.getNoteId();
                        imageItems.add(image);
                        int index = imageItems.indexOf(image);
                        getPreviewImage(fileBean, postBean.getNoteId(), postBean.getZipPassword(), index);
                        break;
                    default:
                        postFileBeanList.add(fileBean);
                        break;
                }
            }
        }
    }


    /**
     * Fills avatar, creator name and time line. Own posts use this account's nickname; others use
     * the contact's display name, so a non-owned post needs a contact.
     */
    private void loadSenderLayout() {
        if (postBean == null) {
            return;
        }
        setCreatorThumb();
        if (postBean.isOwnerAccount()) {
            String nickName = PreferenceUtil.getInstance().getNickName(account);
            postCreatorTxt.setText(nickName);
        } else {
            String contactName = postBean.getContact().getNameForDisplay();
            postCreatorTxt.setText(contactName);
        }
        String createTime = MessageDateTimeConverter.getSafeBoxDateTimeString(postBean.getCreateTime());
        StringBuffer time = new StringBuffer();
        // A modify time later than the create time selects the edited wording with both times;
        // otherwise only the create time is shown.
        if (postBean.getModifyTime() > postBean.getCreateTime()) {
            String editTime = MessageDateTimeConverter.getSafeBoxDateTimeString(postBean.getModifyTime());
            time.append(getString(R.string.msg_post_edit_time, createTime,editTime));
        }
        else {
            time.append(getString(R.string.msg_post_time, createTime));
        }
        postCreateTimeTxt.setText(time.toString());
        postCreatorTxt.setVisibility(View.VISIBLE);
        postCreateTimeTxt.setVisibility(View.VISIBLE);
    }

    /**
     * Uses the stored small thumbnail when a photo key is set and the file exists and decodes;
     * every other case falls back to ImageCache.getPhoto with the account and display name.
     */
    private void setCreatorThumb() {
        if (postBean == null) {
            return;
        }
        Bitmap bitmap;
        if (postBean.isOwnerAccount()) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() &&
                    checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(thumbSize));
                if (bitmap != null) {
                    avatarImg.setImageBitmap(bitmap);
                } else {
                    avatarImg.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                }
            } else {
                bitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                avatarImg.setImageBitmap(bitmap);
            }
        } else {
            Contact contact = postBean.getContact();
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                if (PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                    bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(thumbSize));
                    if (bitmap != null) {
                        avatarImg.setImageBitmap(bitmap);
                    } else {
                        bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                        avatarImg.setImageBitmap(bitmap);
                    }
                } else {
                    bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    avatarImg.setImageBitmap(bitmap);
                }
            } else {
                bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                avatarImg.setImageBitmap(bitmap);
            }
        }
    }

    private boolean checkPhotoExists(String photoPath) {
        File file = new File(photoPath);
        return file.exists();
    }

    /**
     * Queues a push of the current image slots to the adapter; it runs after any DISPATCH_FILES
     * already queued.
     */
    private void loadImageSlideLayout() {
        Message message = new Message();
        message.what = LOAD_IMAGE;
        mBackgroundHandler.sendMessage(message);
    }

    /**
     * The looper thread owns the messages below; dispatchFiles and the image path updates change
     * imageItems and postFileBeanList there, and the UI only receives copies.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper()){
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                switch (message.what){
                    case LOAD_IMAGE:
                        refreshImageSlideImageAdapter(imageItems);
                        break;
                    case LOAD_POST_FILE:
                        refreshFilesLayoutAdapter();
                        break;
                    case DISPATCH_FILES:
                        dispatchFiles();
                        break;
                    case UPDATE_IMAGE_ITEMS:
                        String imagePath = (String) message.obj;
                        int index = message.arg1;
                        // arg1 is the slot index captured in dispatchFiles; the new path is
                        // written into that slot and the whole slot list is pushed again.
                        if( imageItems != null ){
                            Image image = imageItems.get(index);
                            image.setImgPath(imagePath);
                            refreshImageSlideImageAdapter(imageItems);
                        }
                        break;

                }
            }
        };
    }

    /**
     * Copies the list before switching threads so the adapter keeps a snapshot that later
     * background changes to imageItems do not alter.
     */
    private void refreshImageSlideImageAdapter(List<Image> imageItems) {
        if( imageItems == null ){
            return;
        }
        ArrayList<Image> tempList = new ArrayList<>(imageItems);
        runOnUiThread(() -> {
            postDetailAdapter.setImageItems(tempList);
        });
    }

    /**
     * The slot list is stored in GlobalData under the post's noteId for the full-screen viewer;
     * the toolbar title goes along as the display name.
     */
    public void goImageFullScreenActivity(View view, Image obj) {
        GlobalData.getInstance(account).putPostImageList(obj.noteId, imageItems);
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", obj);
        intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
        startActivityForResult(intent, 3);
    }
    /**
     * Same snapshot approach as the image list; the adapter may still be null if this runs before
     * setData.
     */
    private void refreshFilesLayoutAdapter() {
        ArrayList<PostFileBean> tempList = new ArrayList<>(postFileBeanList);
        runOnUiThread(() -> {
            if (postDetailAdapter != null) {
                postDetailAdapter.setFileItems(tempList);
            }
        });
    }

    private void loadFileLayout() {
        Message message = new Message();
        message.what = LOAD_POST_FILE;
        mBackgroundHandler.sendMessage(message);
    }

    /**
     * Send replies to the shown post, addressing the comment notice to this account for own posts
     * or to the creator's account otherwise.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_send:
                String target;
                if (postBean.isOwnerAccount()) {
                    target = account;
                } else {
                    target = postBean.getContact().getAccountName();
                }
                createReply(editMessage.getText().toString(), postBean.getNoteId(), target, roomId);
                break;
            case R.id.nextBtn:
                loadNextPost();
                break;
            case R.id.previousBtn:
                loadPreviousPost();
                break;
            case R.id.maskBlankFrame:
                hideSoftKeyboard();
                break;
            // Closes the mention picker; the missing break only falls into the empty default.
            case R.id.imageButton:
                atFunctionFrame.setVisibility(View.GONE);
            default:
                break;
        }
    }

    /**
     * At the first post only the button state is refreshed; otherwise the index moves back and the
     * page reloads.
     */
    private void loadPreviousPost() {
        if (nowIndex == 0) {
            handlePreNextEnable();
        } else {
            nowIndex -= 1;
            reloadPage();
        }
    }

    /**
     * At the last loaded post, a further page is fetched on a new thread when hasMoreData is set;
     * loadMoreData then calls this method again, which advances if the page added posts.
     */
    private void loadNextPost() {
        if (nowIndex >= (postBeanList.size() - 1)) {
            if (hasMoreData) {
                showNonCancelableProgress();
                new Thread(this::loadMoreData).start();
            } else {
                handlePreNextEnable();
                hideProgressDialog();
            }
        } else {
            nowIndex += 1;
            reloadPage();
        }
    }

    /**
     * Linear search by noteId; the first match wins and a miss, or a null list, leaves -1.
     */
    private void setNowIndex(long noteId) {
        if (postBeanList != null) {
            for (int index = 0; index < postBeanList.size(); index++) {
                if (postBeanList.get(index).getNoteId() == noteId) {
                    nowIndex = index;
                    return;
                }
            }
        }
        nowIndex = -1;
    }

    /**
     * Previous is disabled at index 0 and Next at the last loaded index, each with the matching
     * theme colour; a single-entry list disables both.
     */
    private void handlePreNextEnable() {
        if (nowIndex == 0) {
            previousBtn.setEnabled(false);
            previousBtn.setTextColor(Tools.getAttrColor(this, R.attr.color_btn_disable));
        } else {
            previousBtn.setEnabled(true);
            previousBtn.setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        }
        if (nowIndex == postBeanList.size() - 1) {
            nextBtn.setEnabled(false);
            nextBtn.setTextColor(Tools.getAttrColor(this, R.attr.color_btn_disable));
        } else {
            nextBtn.setEnabled(true);
            nextBtn.setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        }
    }

    /**
     * Requests the room's posts older than the last loaded noteId. A page under 20 posts clears
     * hasMoreData; the posts are appended and loadNextPost runs again on the UI thread. For
     * example, 20 loaded posts at index 19 plus 5 new ones give index 20 and no further paging.
     * Errors hide the progress dialog and show a toast.
     */
    private void loadMoreData() {
        long lastPostId = postBeanList.get(postBeanList.size() - 1).getNoteId();
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object successResult) {
                JSONObject jsonResult = (JSONObject) successResult;
                try {
                    int status = jsonResult.getInt("status");
                    if (status == 1) {
                        ArrayList<PostBean> addList = mPostDataModel.transferPostData(jsonResult);
                        if (addList.size() < 20) {
                            hasMoreData = false;
                        }
                        postBeanList.addAll(addList);
                        runOnUiThread(() -> loadNextPost());
                    } else {
                        runOnUiThread(() -> {
                            hideProgressDialog();
                            showErrorToast(status);
                        });
                    }
                } catch (Exception ex) {
                    runOnUiThread(() -> {
                        hideProgressDialog();
                        showErrorToast(-2);
                    });
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                runOnUiThread(() -> {
                    hideProgressDialog();
                    showErrorToast(-1);
                });
            }
        };
        AccountManager.getInstance().getRoomNoteList(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), roomId,false, lastPostId);
    }

    /**
     * Opens the room's post list with request code 40, whose result triggers a refetch of the
     * shown post.
     */
    private void goPostListActivity() {
        if (!canComment) {
            return;
        }
        Intent intent = new Intent(this, PostListActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", postTarget);
        startActivityForResult(intent, 40);
    }

    /**
     * Resolves one image of a post to a local file and reports its path to slot index. A cached
     * file at <post dir>/<noteId>/<objectId>/ is used directly; otherwise, or when that check
     * throws, the file is downloaded and, if a zip password is given, extracted next to the zip
     * into a folder named after the objectId.
     */
    private void getPreviewImage(PostFileBean postFileBean, Long noteId, String zipPassword, int index) {

        AccountManager.OnResponseListener imageResponseListener = new AccountManager.OnResponseListener() {
            // Failed downloads are retried with this same listener while retry is below 3 and the
            // error is not FileNotFoundException, so up to four attempts run before a single error
            // toast.
            int retry = 0;

            @Override
            public void onRequestSuccess(Object successResult) {
                new Thread(() -> {
                    if (zipPassword != null) {
                        try {
                            File zip = new File((String) successResult);
                            File folder = new File(zip.getParent(), postFileBean.getObjectId());
                            ZipUtil.extractAll((String) successResult, folder.getAbsolutePath(), zipPassword);
                            String[] paths = folder.list();
                            File fileImage = new File(folder, paths[0]);
                            Image image = new Image();
                            image.imgPath = fileImage.toString();
                            image.noteId = postBean.getNoteId();
                            // Drops the result when the user has moved to another post meanwhile,
                            // so a late image cannot land in the new post's slots.
                            if (noteId != postBean.getNoteId()) return;
                            Message message = new Message();
                            message.what = UPDATE_IMAGE_ITEMS;
                            message.obj = image.imgPath;
                            message.arg1 = index;
                            mBackgroundHandler.sendMessage(message);
                            // The downloaded zip is scheduled for removal when the JVM exits; the
                            // extracted image stays as the cache for later views.
                            new File(successResult.toString()).deleteOnExit();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception exception) {
                if (retry < 3 && !(exception instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadPostFile(this, postFileBean,null, account);
                } else {
                    showErrorToast();
                }
                retry++;
            }
        };
        // getDir with mode 0 is the private app directory for this account's post files.
        File file = getDir(ConstantUtil.getFilePath(account, "post"), 0);
        File mediaFolder = new File(file, String.valueOf(postFileBean.getNoteId()));
        try {
            if (mediaFolder.exists() && mediaFolder.isDirectory()) {
                File mediaFile = new File(mediaFolder, postFileBean.getObjectId());
                if (mediaFile.exists() && mediaFile.isDirectory()) {
                    // The first entry in the objectId folder is taken as the image; an empty or
                    // unreadable folder throws here and falls through to a fresh download.
                    File[] paths = mediaFile.listFiles();
                    File fileImage = paths[0];
                    if (fileImage.exists() && fileImage.isFile()) {
                        Image image = new Image();
                        image.imgPath = fileImage.toString();
                        if (noteId != postBean.getNoteId()) return;
                        Message message = new Message();
                        message.what = UPDATE_IMAGE_ITEMS;
                        message.obj = image.imgPath;
                        message.arg1 = index;
                        mBackgroundHandler.sendMessage(message);
                        return;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            getImageFile(imageResponseListener, postFileBean);
            return;
        }

        getImageFile(imageResponseListener, postFileBean);
    }
    private void getImageFile(AccountManager.OnResponseListener imageResponseListener, PostFileBean postFileBean) {
        FileManager.getInstance().downloadPostFile(imageResponseListener, postFileBean,null,account);
    }

    /**
     * Opens a non-image attachment: a cached file in the same folder layout opens at once,
     * otherwise it is downloaded with a progress dialog, extracted with the post's zip password
     * and handed to the chooser on the UI thread. Retries follow the same four-attempt rule as
     * images.
     */
    private void handleNoteFile(PostFileBean postFileBean) {
        AccountManager.OnResponseListener noteFileResponseListener = new AccountManager.OnResponseListener() {
            int retry = 0;

            @Override
            public void onRequestSuccess(Object successResult) {
                new Thread(() -> {
                    try {
                        if (postBean.getZipPassword() != null) {
                            File zip = new File((String) successResult);
                            File folder = new File(zip.getParent(), postFileBean.getObjectId());
                            ZipUtil.extractAll((String) successResult, folder.getAbsolutePath(), postBean.getZipPassword());
                            String[] paths = folder.list();
                            File fileNote = new File(folder, paths[0]);
                            new File(successResult.toString()).deleteOnExit();
                            hideProgressDialog();
                            runOnUiThread(() -> openFile(fileNote));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }

            @Override
            public void onRequestFail(Exception exception) {
                if (retry < 3 && !(exception instanceof FileNotFoundException)) {
                    FileManager.getInstance().downloadPostFile(this, postFileBean,null,account);
                } else {
                    showErrorToast();
                }
                retry++;
            }
        };
        File file = getDir(ConstantUtil.getFilePath(account, "post"), 0);
        File mediaFolder = new File(file, String.valueOf(postFileBean.getNoteId()));
        try {
            if(mediaFolder.exists() && mediaFolder.isDirectory()){
                File mediaFile = new File(mediaFolder,postFileBean.getObjectId());
                if (mediaFile.exists() && mediaFile.isDirectory()) {
                    File[] paths = mediaFile.listFiles();
                    File fileNote = paths[0];
                    if(fileNote.exists() && fileNote.isFile()){
                        openFile(fileNote);
                        return;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            getNoteFile(noteFileResponseListener, postFileBean);
            return;
        }

        getNoteFile(noteFileResponseListener, postFileBean);
    }
    /**
     * Always returns true; the chooser reports its own failures with a dialog.
     */
    private boolean openFile(File file) {

        openFileWhitChoser(file);
        return true;
    }
    /**
     * Shares the file through the app's FileProvider authority (package name plus ".fileprovider")
     * with read permission and starts a chooser with request code 39, which only clears
     * needReloadPage on return.
     */
    public void openFileWhitChoser(File file){
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri mediaUri = FileProvider.getUriForFile(this,  getPackageName() + ".fileprovider", file);
            intent.setData(mediaUri);
            Intent chooserIntent = Intent.createChooser(intent, "Choose an application to open with:");
            startActivityForResult(chooserIntent,39);
        } catch (Exception e) {
            e.printStackTrace();
            new AlertDialog.Builder(this)
                    .setTitle("")
                    .setMessage(getString(R.string.open_file_error))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .show();
        }
    }
    private void getNoteFile(AccountManager.OnResponseListener responseListener, PostFileBean postFileBean) {
        showProgressDialog();
        FileManager.getInstance().downloadPostFile(responseListener, postFileBean,null, account);
    }

    /**
     * Builds the post's action sheet. Edit is offered only on a real post owned by this account;
     * delete is always present, and its confirmation picks the owner or admin delete call.
     */
    private void showMoreBottomSheet() {
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.post_detail_more_sheet_list, null);
        LinearLayout lyt_delete_note = view.findViewById(R.id.lyt_edit_post);
        lyt_delete_note.setOnClickListener(v -> {
            doEditPost();
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });
        // Only the creator may edit, and the tutorial cannot be edited; admins reach this sheet
        // for delete only.
        if (postBean.getNoteId() != 0 && postBean.isOwnerAccount()) {
            lyt_delete_note.setVisibility(View.VISIBLE);
        } else {
            lyt_delete_note.setVisibility(View.GONE);
        }

        view.findViewById(R.id.lyt_delete_post).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            showConfirmDeletePostDialog();
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss lets the row handlers check for an open dialog before
        // dismissing it.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }
    /**
     * Owners use the plain delete call; anyone else reaching this dialog is an admin, so the admin
     * call is used.
     */
    private void showConfirmDeletePostDialog() {
        String message = getResources().getString(R.string.btn_delete)
                + " " + getResources().getString(R.string.action_post) + "?";
        AlertDialog.Builder builder = new AlertDialog.Builder(this, Tools.getResourceId( this, R.attr.customDialogStyleMoreWidth));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.btn_ok, (dialog, which) -> {
            if (postBean.isOwnerAccount()) {
                deletePost();
            }else{
                deletePostByAdmin();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, null);
        builder.show();
    }
    /**
     * Sheet for one of the user's own comments; its single row deletes the reply. The adapter
     * callback opens it only for replies created by this account.
     */
    private void showCommentBottomSheet(long creatorId, long replyId) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.post_detail_comment_sheet_list, null);
        view.findViewById(R.id.lyt_delete_post).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            deleteReply(creatorId, replyId);
        });
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    /**
     * Status 1 and 800 both count as success, after which the post is fetched again so the reply
     * list is rebuilt.
     */
    private void deleteReply(long creatorId, long replyId) {
        showProgressDialog();
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object successResult) {
                JSONObject jsonResult = (JSONObject) successResult;
                try {
                    int status = jsonResult.getInt("status");
                    if (status == 1 || status == 800) {
                        hideProgressDialog();
                        getPost(postBean.getNoteId());
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().deleteReply(listener,creatorId , PreferenceUtil.getInstance().getToken(account), replyId);
    }

    /**
     * On the tutorial, deleting only records that the tutorial has been seen and closes with
     * RESULT_OK. A real post is deleted through the admin call; status 31 gets a no-permission
     * dialog instead of the generic toast.
     */
    private void deletePostByAdmin() {
        if (postBean.getNoteId() == 0) {
            PreferenceUtil.getInstance().setHasCreatePostOrSeenNewFeaturePrompt(true);
            setResult(RESULT_OK);
            finishWithAnimate();
        } else {
            showProgressDialog();
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object successResult) {
                    JSONObject jsonResult = (JSONObject) successResult;
                    try {
                        int status = jsonResult.getInt("status");
                        if (status == 1 || status == 800) {
                            hideProgressDialog();
                            setResult(RESULT_OK);
                            finishWithAnimate();
                        } else {
                            if(status == 31) {
                                hideProgressDialog();
                                new AlertDialog.Builder(PostDetailActivity.this)
                                        .setTitle(getString(R.string.tittle_no_permission))
                                        .setMessage(getString(R.string.text_no_permission))
                                        .setPositiveButton(R.string.btn_ok, null)
                                        .show();
                                return;
                            }
                            hideProgressDialog();
                            showErrorToast(status);
                        }
                    } catch (Exception ex) {
                        hideProgressDialog();
                        showErrorToast(-2);
                    }
                }

                @Override
                public void onRequestFail(Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-1);
                }
            };
            AccountManager.getInstance().deletePostByAdmin(listener, PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account), roomId, postBean.getNoteId());
        }
    }

    /**
     * Same flow as deletePostByAdmin with the owner call and no special no-permission case.
     */
    private void deletePost() {
        if (postBean.getNoteId() == 0) {
            PreferenceUtil.getInstance().setHasCreatePostOrSeenNewFeaturePrompt(true);
            setResult(RESULT_OK);
            finishWithAnimate();
        } else {
            showProgressDialog();
            AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object successResult) {
                    JSONObject jsonResult = (JSONObject) successResult;
                    try {
                        int status = jsonResult.getInt("status");
                        if (status == 1 || status == 800) {
                            hideProgressDialog();
                            setResult(RESULT_OK);
                            finishWithAnimate();
                        } else {
                            hideProgressDialog();
                            showErrorToast(status);
                        }
                    } catch (Exception ex) {
                        hideProgressDialog();
                        showErrorToast(-2);
                    }
                }

                @Override
                public void onRequestFail(Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-1);
                }
            };
            AccountManager.getInstance().deletePost(listener, PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account), postBean.getNoteId());

        }
    }

    /**
     * 40 (post list) and 42 (edit, only when RESULT_OK) refetch the shown post and pass RESULT_OK
     * on to the caller; 39 (file chooser) only stops onResume from rebuilding the page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 40:
                needReloadPage = false;
                setResult(RESULT_OK);
                getPost(postBean.getNoteId());
                break;
            case 42:
                if (resultCode == RESULT_OK){
                    setResult(RESULT_OK);
                    getPost(postBean.getNoteId());
                }
                break;
            case 39:
                needReloadPage = false;
                break;
        }
    }

    /**
     * Fetches one post and rebuilds it locally; noteId 0, the tutorial, is never requested. On
     * status 1 the new bean replaces the list entry at nowIndex and in GlobalData, the replies are
     * rebuilt and the UI reloads; 800 shows a "post not found" dialog; other statuses, parse
     * errors (-2) and request failures (-1) show a toast.
     */
    private void getPost(long noteId) {
        if (noteId == 0L) {
            return;
        }
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object successResult) {
                // Ignores answers for a post the user has already left.
                if(postBean.getNoteId() != noteId){
                    return;
                }
                JSONObject jsonResult = (JSONObject) successResult;
                try {
                    int status = jsonResult.getInt("status");
                    if (status == 1) {
                        JSONObject note = jsonResult.getJSONObject("note");
                        long newNoteId = note.getLong("noteId");
                        String noteRoomId = note.getString("roomId");
                        long creatorId = note.getLong("creatorId");
                        String creatorName = note.getString("creatorName");
                        String msg = note.getString("payload");
                        int messsageClass = note.getInt("class");
                        long createTime = note.getLong("createTime");
                        long modifyTime = note.getLong("modifyTime");
                        long expireTime = note.getLong("expireTime");
                        int likeCount = 0;
                        // likeCount and isLiked are optional and default to 0 and false; the other
                        // note fields and the files array are required, and a missing one ends in
                        // the -2 toast.
                        if (note.has("likeCount")) {
                            likeCount = note.getInt("likeCount");
                        }
                        boolean isLiked = false;
                        if (note.has("isLiked")) {
                            isLiked = note.getBoolean("isLiked");
                        }
                        ArrayList<PostFileBean> postFileBeanList = new ArrayList<>();
                        JSONArray postFileList = note.getJSONArray("files");
                        if (postFileList != null && postFileList.length() > 0) {
                            for (int index = 0; index < postFileList.length(); index++) {
                                JSONObject object = postFileList.getJSONObject(index);
                                long fileNoteId = object.getLong("noteId");
                                String objectId = object.getString("objectId");
                                long fileCreatorId = object.getLong("creatorId");
                                String fileName = object.getString("filename");
                                long fileSize = object.getLong("size");
                                long fileCreateTime = object.getLong("createTime");
                                PostFileBean fileBean = new PostFileBean(fileNoteId, objectId, fileCreatorId, fileName, fileSize, fileCreateTime);
                                postFileBeanList.add(fileBean);
                            }
                        }

                        // Ownership is decided by comparing the creator id with this account's id;
                        // for other creators a contact is looked up by name or created.
                        boolean isOwner = false;
                        if (PreferenceUtil.getInstance().getAccountId(account) == creatorId) {
                            isOwner = true;
                        }

                        Contact contact = null;
                        if (!isOwner) {
                            contact = getOrCreateContact(creatorName, creatorId);
                        }
                        long readTime = SecureCommDBManager.getInstance(account).getPostReadTime(newNoteId);
                        // The null is the cover object; the bean decodes its zip password
                        // from the payload.
                        PostBean bean = new PostBean(newNoteId, noteRoomId, creatorId, msg,
                                null, messsageClass, createTime, modifyTime, postFileBeanList,
                                contact, readTime, isOwner, likeCount, isLiked, expireTime);

                        // Written at nowIndex, which still points at this post because of the
                        // noteId check above.
                        postBeanList.set(nowIndex, bean);
                        postBean = bean;
                        GlobalData.getInstance(account).putPostBean(postBean);
                        loadReplyList(note);
                        // Checked again on the UI thread, because navigation may have happened
                        // between parsing and this callback running.
                        runOnUiThread(() -> {

                            if(postBean.getNoteId() != newNoteId){
                                return;
                            }

                            postBean.setIsLikeCommentInfoReady(true);
                            loadAdapterView();
                        });

                    } else if (status == 800) {
                        hideProgressDialog();
                        runOnUiThread(() -> new AlertDialog.Builder(PostDetailActivity.this)
                                .setTitle("")
                                .setMessage(getString(R.string.msg_unable_to_find_this_post))
                                .setPositiveButton(getString(R.string.btn_ok), null)
                                .show());
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().getPost(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * Resets postDetailDataList to the refreshed post followed by its replies; a malformed reply
     * ends the loop, keeping the replies already added.
     */
    private void loadReplyList(JSONObject note) {
        postDetailDataList.clear();
        postDetailDataList.add(postBeanList.get(nowIndex));
        long noteId = postBean.getNoteId();
        if (note.has("replies")) {
            try {
                JSONArray replies = note.getJSONArray("replies");
                for (int index = 0; index < replies.length(); index++) {
                    JSONObject object = replies.getJSONObject(index);
                    long replyId = object.getLong("replyId");
                    long creatorId = object.getLong("creatorId");
                    String creatorName = object.getString("creatorName");
                    String msg = object.getString("payload");
                    String fileObjectId = object.getString("objectId");
                    long createTime = object.getLong("createTime");
                    // The reply's create time is passed for both of its time arguments.
                    PostReplyBean replyBean = new PostReplyBean(replyId, creatorId, creatorName, msg, fileObjectId,
                            createTime, createTime, noteId , roomId);
                    postDetailDataList.add(replyBean);
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Switches to postBeanList[nowIndex] on the UI thread. The cached bean is shown at once with
     * its like and comment data marked not ready, and getPost then refreshes it; the image slider
     * is reset so the new post starts at its first image.
     */
    private void reloadPage() {
        runOnUiThread(() -> {
            handlePreNextEnable();
            postBean = postBeanList.get(nowIndex);
            if (postBean.getNoteId() == 0) {
                loadTutorialPage();
                return;
            }
            if (!postBean.isOwnerAccount() && !isGroupAdmin) {
                moreBtn.setVisibility(View.GONE);
            }else {
                moreBtn.setVisibility(View.VISIBLE);
            }

            postDetailCardRecyclerView.setVisibility(View.VISIBLE);
            postCreatorTxt.setVisibility(View.VISIBLE);
            postCreateTimeTxt.setVisibility(View.VISIBLE);
            postTutorialNameTxt.setVisibility(View.GONE);
            postTutorialImg.setVisibility(View.GONE);
            postTutorialContentTxt.setVisibility(View.GONE);
            postBean.setIsLikeCommentInfoReady(false);

            postDetailDataList.clear();
            postDetailDataList.add(postBean);
            setRead();
            loadAdapterView();
            getPost(postBean.getNoteId());
            if(postDetailAdapter != null) {
                postDetailAdapter.resetImageSliderPosition();
            }
        });
    }

    /**
     * Same queued file and image loads as in onResume, followed by pushing postDetailDataList to
     * the adapter and closing any progress dialog.
     */
    private void loadAdapterView() {
        handleFiles();
        loadSenderLayout();
        loadImageSlideLayout();
        loadFileLayout();
        needReloadPage = false;
        setData(postDetailDataList);
        hideProgressDialog();
    }

    /**
     * Result code 100 tells the caller an unread update was seen: the post changed after its last
     * read time, is not the user's own, and was modified within the last week (7 * 24 * 60 * 60 *
     * 1000 = 604,800,000 ms). The read time is then set to now in every case.
     */
    private void setRead() {
        boolean overWeekPost = SyncTimeUtil.getTime() - postBean.getModifyTime() > 7 * 24 * 60 * 60 * 1000;
        if (postBean.getModifyTime() > postBean.getReadTime() && !postBean.isOwnerAccount() && !overWeekPost) {
            setResult(100);
        }
        SecureCommDBManager.getInstance(account).insertOrReplacePostReadTime(postBean.getNoteId(), System.currentTimeMillis());
    }

    /**
     * The post goes through GlobalData rather than the intent; request code 42 makes
     * onActivityResult refetch it on success.
     */
    private void doEditPost() {
        GlobalData.getInstance(account).putPostBean(postBean);
        Intent intent = new Intent(this, EditPostActivity.class);
        intent.putExtra("EXTRA_ROOM_ID", roomId);
        intent.putExtra("EXTRA_POST_TARGET", postTarget);
        intent.putExtra("PARAM_POST_NOTE_ID", postBean.getNoteId());
        goActivityForResult(intent, 42);
    }

    /**
     * An unknown creator is inserted as a contact with its account name as both names and no photo
     * key, and a profile fetch is requested so the details can be filled in later.
     */
    private Contact getOrCreateContact(String accountName, long contactId) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName,"", contactId, false,false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
        }
        return contact;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Quitting the looper drops any file or image messages still queued.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    /**
     * Shows the static tutorial card instead of the post views and records that it has been seen,
     * so onCreate will not insert it again unless asked to by the tutorial extra.
     */
    private void loadTutorialPage() {
        PreferenceUtil.getInstance().setHasCreatePostOrSeenNewFeaturePrompt(true);
        setResult(RESULT_OK);
        avatarImg.setImageResource(R.drawable.img_avatar_logo);
        String toturialTitleTxt = getResources().getString(R.string.post_detail_tutorial_title);
        String toturialDescriptionTxt = getResources().getString(R.string.post_detail_tutorial_description);
        postTutorialNameTxt.setVisibility(View.VISIBLE);
        postTutorialImg.setVisibility(View.VISIBLE);
        postTutorialContentTxt.setVisibility(View.VISIBLE);

        postTutorialContentTxt.setText(toturialTitleTxt + "\n" + toturialDescriptionTxt);
        postDetailCardRecyclerView.setVisibility(View.GONE);
        postCreatorTxt.setVisibility(View.GONE);
        postCreateTimeTxt.setVisibility(View.GONE);
    }

    /**
     * The first call creates the adapter and wires its callbacks into this activity; later calls
     * only hand over new data. canComment is copied in both cases.
     */
    private void setData(List<Object> postDetailItems) {
        if (postDetailAdapter == null) {
            postDetailAdapter = new PostDetailAdapter(this, postDetailItems, postDetailCardRecyclerView, account);

            postDetailAdapter.setOnItemClickListener(new PostDetailAdapter.OnItemClickListener() {

                @Override
                public void goImageFullScreen(View view, Image obj) {
                    goImageFullScreenActivity(view, obj);
                }
                @Override
                public void onHandleNoteFile(PostFileBean noteFile) {
                    handleNoteFile(noteFile);
                }
                @Override
                public void onShowErrorToast() {
                }

                @Override
                public void onLikeClicked() {
                    setLike(postBean.getIsLiked());
                }

                @Override
                public void onLikeDetailClicked() {
                    if(postBean.getLikeCount() > 0){
                        getLikeDetail(postBean.getNoteId());
                    }
                }

                @Override
                public void onCommentClicked() {
                    showSoftKeyboard();
                }

                @Override
                public void onShareClicked() {
                    goSharePost();
                }

                @Override
                public void showCommentSheet(long creatorId, long replyId) {
                    // Only the user's own comments open the delete sheet; taps on others' comments
                    // do nothing.
                    if(creatorId == PreferenceUtil.getInstance().getAccountId(account)) {
                        showCommentBottomSheet(creatorId, replyId);
                    }
                }
            });
            postDetailAdapter.canComment = canComment;
            postDetailCardRecyclerView.setAdapter(postDetailAdapter);

        } else {
            postDetailAdapter.canComment = canComment;
            postDetailAdapter.setData(postDetailItems);
        }
    }

    /**
     * Loads the account names of users who liked the post and opens them as a member list; the
     * adapter callback asks for it only when the like count is above 0.
     */
    private void getLikeDetail(long noteId) {
        if (noteId == 0L) {
            return;
        }
        showProgressDialog();
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object successResult) {
                if(postBean.getNoteId() != noteId){
                    return;
                }
                JSONObject jsonResult = (JSONObject) successResult;
                try {
                    int status = jsonResult.getInt("status");
                    if (status == 1) {
                        ArrayList<String> likeList = new ArrayList<>();
                        JSONArray jsonArray = jsonResult.getJSONArray("likes");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int index = 0; index < jsonArray.length(); index++) {
                                JSONObject object = jsonArray.getJSONObject(index);
                                String userName = object.getString("userName");
                                likeList.add(userName);
                            }
                        }
                        hideProgressDialog();
                        goLikeMemberActivity(likeList);
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                hideProgressDialog();
                showErrorToast(-1);
            }

        };
        AccountManager.getInstance().getLikeDetail(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), noteId);
    }

    /**
     * Reuses the group member screen in list mode; started on the UI thread because the like
     * callback may arrive on another thread.
     */
    private void goLikeMemberActivity(ArrayList<String> likeMemberList) {
        Intent intent = new Intent(this, GroupContactActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("KEY_SHOW_LIST", true);
        bundle.putStringArrayList("KEY_MEMBER_LIST", likeMemberList);
        intent.putExtras(bundle);
        runOnUiThread(() -> goActivity(intent));
    }

    /**
     * Shares the adapter's copy of the post as a JSON message through ForwardActivity; with no
     * post in the adapter nothing happens.
     */
    private void goSharePost() {
        PostBean bean = postDetailAdapter.getPostData();
        if (bean == null) {
            return;
        }
        String msg = createSharePostMessage(bean);
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.SharePost);
        bundle.putString("PARAM_MESSAGE", msg);
        intent.putExtras(bundle);
        goActivity(intent);
    }

    /**
     * The JSON carries the note id, the creator's account name, a display name when one is known,
     * the text, the like count and the file count, plus a sample image and file when the post has
     * files. JSON errors are swallowed, leaving whatever was put so far.
     */
    private String createSharePostMessage(PostBean bean) {
        String target;
        if (bean.isOwnerAccount()) {
            target = account;
        } else {
            target = bean.getContact().getAccountName();
        }
        JSONObject postObject = new JSONObject();
        try {
            postObject.put("note_id", bean.getNoteId());
            postObject.put("creator_name", target);

            if (target.equals(account)) {
                String name = PreferenceUtil.getInstance().getNickName(account);
                postObject.put("creator_display_name", name);
            } else {
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(target);
                if (contact != null) {
                    String name = contact.getDisplayName();
                    postObject.put("creator_display_name", name);
                }
            }
            postObject.put("msg", bean.getMsg());
            postObject.put("like_count", bean.getLikeCount());
            postObject.put("file_count", bean.getFiles().size());
            if (bean.getFiles().size() > 0) {
                addNoteFileAndImage(postObject, bean.getFiles(), bean.getZipPassword());
            }
        } catch (Exception ex) {
        }
        return postObject.toString();
    }

    /**
     * Picks the first image and the first non-image file by name and stops scanning once both are
     * found; for files [a.pdf, b.png, c.jpg] it takes b.png and a.pdf. Each one is described along
     * with the post's zip password so the receiver can open it.
     */
    private void addNoteFileAndImage(JSONObject postObject, List<PostFileBean> files, String zipPassword) {
        PostFileBean image = null;
        PostFileBean file = null;
        for (PostFileBean fileBean : files) {
            if (Tools.isImageFileName(fileBean.getFilename())) {
                if (image == null) {
                    image = fileBean;
                }
            } else {
                if (file == null) {
                    file = fileBean;
                }
            }
            if (image != null && file != null) {
                break;
            }
        }
        if (image != null) {
            try {
                JSONObject fileObject = new JSONObject();
                fileObject.put("file_name", image.getFilename());
                fileObject.put("object_id", image.getObjectId());
                fileObject.put("creator_id", image.getCreatorId());
                fileObject.put("size", image.getSize());
                fileObject.put("zip_password", zipPassword);
                postObject.put("img", fileObject);
            } catch (Exception ex) {
            }
        }
        if (file != null) {
            try {
                JSONObject fileObject = new JSONObject();
                fileObject.put("file_name", file.getFilename());
                fileObject.put("object_id", file.getObjectId());
                fileObject.put("creator_id", file.getCreatorId());
                fileObject.put("size", file.getSize());
                fileObject.put("zip_password", zipPassword);
                postObject.put("file", fileObject);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Toggles against the current state: a liked post is unliked, otherwise liked. The progress
     * dialog is shown first and closed by the request callback.
     */
    private void setLike(boolean isLiked){
        showNonCancelableProgress();
        if(isLiked) {
            deleteLike();
        }else{
            postLike();
        }
    }
    private void deleteLike(){
        if(postBean.getNoteId() == 0){
            return;
        }
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object successResult) {
                JSONObject jsonResult = (JSONObject) successResult;
                try {
                    int status = jsonResult.getInt("status");
                    if (status == 1) {
                        hideProgressDialog();
                        setResult(RESULT_OK);
                        postBean.setIsLiked(false);
                        // The count is changed locally by one instead of refetching the post, and
                        // the adapter gets the new state on the UI thread.
                        postBean.setLikeCount(postBean.getLikeCount() - 1);
                        runOnUiThread(() -> {
                            if (postDetailAdapter != null) {
                                postDetailAdapter.setIsLike(postBean.getIsLiked(), postBean.getLikeCount());
                            }
                        });
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().deleteLike(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), postBean.getNoteId());
    }
    private void postLike(){
        if(postBean.getNoteId() == 0){
            return;
        }
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object successResult) {
                JSONObject jsonResult = (JSONObject) successResult;
                try {
                    int status = jsonResult.getInt("status");
                    if (status == 1) {
                        hideProgressDialog();
                        setResult(RESULT_OK);
                        postBean.setIsLiked(true);
                        postBean.setLikeCount(postBean.getLikeCount() + 1);
                        runOnUiThread(() -> {
                            postDetailAdapter.setIsLike(postBean.getIsLiked(), postBean.getLikeCount());
                        });
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception ex) {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception ex) {
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        AccountManager.getInstance().postLike(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), postBean.getNoteId());
    }

    /**
     * After 200 ms the comment box is cleared, the input bar replaces the function bar and the
     * keyboard is requested; onLayoutChange swaps the bars back.
     */
    private void showSoftKeyboard() {
        editMessage.postDelayed(() -> {
            editMessage.setText("");
            findViewById(R.id.bottomFunctionLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.functionLayout).setVisibility(View.GONE);
            editMessage.requestFocusFromTouch();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(editMessage, 0);
        }, 200);
    }
    /**
     * Also delayed 200 ms; without a focused view there is no window token to hide the keyboard
     * from.
     */
    protected void hideSoftKeyboard() {
        editMessage.postDelayed(() -> {
            View focusView = getCurrentFocus();
            if (focusView == null) {
                return;
            }
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }, 200);
    }

    /**
     * Sends a comment: blank text is ignored, the text is wrapped as {"msg": ...} and encrypted
     * for the room, and a failed encryption stops with a toast. On status 1 a comment notice goes
     * to the room and the post is fetched again, which closes the progress dialog through
     * loadAdapterView.
     */
    private void createReply(String replyMsg, long noteId, String noteCreatorName, String roomId) {
        if (replyMsg == null || replyMsg.trim().isEmpty()) {
            return;
        }
        hideSoftKeyboard();
        showNonCancelableProgress();
        ArrayList<File> fileItems = new ArrayList<>();
        String replyInfo = createReplyInfo(replyMsg);
        // The room id serves as the target for the key lookup, so the comment is encrypted with
        // the room's post key.
        String encodeMessage = createEncodePostMsg(replyInfo, roomId);
        if (encodeMessage == null) {
            hideProgressDialog();
            showErrorToast();
            return;
        }
        FileManager.OnResponseListener responseListener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object successResult) {
                CreateReplyData createReplyData = (CreateReplyData) successResult;
                Log.i("createReply: ", createReplyData.toString());
                if (createReplyData.getStatus() == 1) {
                    Tools.setMarketingMissionLog(5L, account);
                    sendNewCommentMessage(noteId, replyMsg, noteCreatorName);
                    getPost(noteId);
                } else {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }
            @Override
            public void onRequestFail(String ex) {
                Log.i(TAG, "createReply onRequestFail: " + ex);
                hideProgressDialog();
                showErrorToast(-1);
            }
        };

        // The same empty list fills both file arguments, so a reply never carries attachments.
        FileManager.getInstance().createReply(responseListener, account, noteId,
                PreferenceUtil.getInstance().getToken(account), encodeMessage, fileItems, fileItems);
    }


    /**
     * Comment notices use custom message type 702, sent to the group or to the direct contact; if
     * neither is known no notice is sent, but the analytics event is still logged.
     */
    private void sendNewCommentMessage(long noteId, String msg, String noteCreatorName) {
        String content = createNewCommentMessage(noteId, msg, noteCreatorName);
        if (isGroup && groupInfo != null) {
            SecureCommApplication application = (SecureCommApplication) getApplication();
            SendGroupMessagePresenterImpl.getInstance(account).sendCustomMessage(groupInfo, content, 702);
        } else if(contact != null) {
            SecureCommApplication application = (SecureCommApplication) getApplication();
            SendMessagePresenterImpl.getInstance(account).sendCustomMessage(contact, content, 702);
        }
        Log.writeEventLogToFireBase(Log.k_post_comment, null, this);
    }

    /**
     * senderName is the post creator's account; the display name is included only for this
     * account's nickname or a known contact.
     */
    private String createNewCommentMessage(long noteId, String msg, String senderName) {
        JSONObject newMessageObject = new JSONObject();
        try {
            newMessageObject.put("creator_name", senderName);
            if (senderName.equals(account)) {
                String name = PreferenceUtil.getInstance().getNickName(account);
                newMessageObject.put("creator_display_name", name);
            } else {
                Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(senderName);
                if (contact != null) {
                    String name = contact.getDisplayName();
                    newMessageObject.put("creator_display_name", name);
                }
            }
            newMessageObject.put("note_id", noteId);
            newMessageObject.put("comment_msg", msg);
        } catch (Exception ex) {
        }
        return newMessageObject.toString();
    }
    /**
     * Derives a content key from the target and this account, reorders the target's stored post
     * keys with it, and encrypts noteInfo with the two resulting hex values converted to bytes.
     * The output JSON holds the ciphertext and the content key; any exception gives null.
     */
    private String createEncodePostMsg(String noteInfo, String targetAccount) {
        JSONObject object = new JSONObject();
        try{
            String hashContentKey = SecureKeyUtil.getInstance().createHashContentKey(targetAccount, account);
            String postAesKeys = DataManager.getInstance().getPostAesKey(targetAccount);
            String[] aesKeys = SecureKeyUtil.getInstance().keyShuffle(postAesKeys,hashContentKey);
            String hashContent = SecureKeyUtil.getInstance()
                    .encryptAESMessage(SecureKeyUtil.getInstance()
                            .convertHexStringToByte(aesKeys[0]),SecureKeyUtil.getInstance()
                            .convertHexStringToByte(aesKeys[1]),noteInfo);
            object.put("hash_content", hashContent);
            object.put("hash_content_key", hashContentKey);
        }catch (Exception ex){
            return null;
        }
        return object.toString();
    }
    private String createReplyInfo(String replyMsg) {
        JSONObject object = new JSONObject();
        try {
            object.put("msg", replyMsg);
        } catch (Exception ex) {
        }
        return object.toString();
    }

    /**
     * Builds the @-mention candidates: the "all" entry first, then, in a group, every other member
     * once; in a direct room, the peer. Members unknown to GlobalData are added to the database
     * and their profiles are requested in batches of at most 999 names.
     */
    private void prepareAtFunction() {

        ArrayList<Contact> atList = new ArrayList<Contact>();
        ArrayList<String> atNameList = new ArrayList<String>();
        ArrayList<String> tempForAddAtList = new ArrayList<String>();
        atList.add(Tools.getAtAllCotact());
        if (isGroup && groupInfo != null) {
            try {
                JsonParser parser = new JsonParser();
                JsonArray memberArray = parser.parse(groupInfo.getMemberList()).getAsJsonArray();
                for (int i = 0; i < memberArray.size(); i++) {
                    JsonObject member = memberArray.get(i).getAsJsonObject();
                    String name = Tools.getUerNameFromMemberList(member);
                    // Skips this account and repeated names so each member appears once.
                    if (!name.equals(account) && !atNameList.contains(name)) {
                        atNameList.add(name);
                    }
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            for (int i = 0; i < atNameList.size(); i++) {
                Contact tempContact = GlobalData.getInstance(account).getContact(atNameList.get(i));
                if (tempContact == null) {
                    tempContact = SecureCommDBManager.getInstance(account).addContact(atNameList.get(i), atNameList.get(i), "", 0L, false,false);
                    if (!atNameList.get(i).equals(account)) {
                        tempForAddAtList.add(atNameList.get(i));
                    }
                }
                atList.add(tempContact);
            }

            if(tempForAddAtList.size() > 0){
                Observable.fromIterable(Tools.choppedList(tempForAddAtList, 999))
                        .observeOn(Schedulers.single())
                        .subscribe(temp -> {
                    ArrayList<String> tempAddTempList = new ArrayList<String>(temp);
                    MqttClientManager.getInstance(account).getUserProfileFromNewAPI(tempAddTempList);
                });
            }

        } else {
            if(this.contact != null) {
                atList.add(this.contact);
            }
        }

        atListAdapter = new AtListAdapter(this, atList, account);

        // Choosing a candidate replaces the text after the last "@" with "@" plus the display name
        // and a space, then moves the cursor to the end; "hi @jo" becomes "hi @John ".
        atListAdapter.setOnItemClickListener(new AtListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Contact obj, int position) {
                isInAtSearchMode = false;
                if(editMessage.getText() != null){
                    String oldText = editMessage.getText().toString();
                    int atTextIndex = oldText.lastIndexOf( "@" );
                    String removedAtTxt =  oldText.substring( 0, atTextIndex );
                    editMessage.setText( removedAtTxt + "@" + obj.getDisplayName() + " ");
                }else{
                    editMessage.setText( "@" + obj.getDisplayName() + " ");
                }
                editMessage.setSelection(editMessage.getText().length());
            }

            @Override
            public void onDataSetChanged(int listLength) {
                ConstraintLayout.LayoutParams lp;
                lp  = new ConstraintLayout.LayoutParams((ViewGroup.LayoutParams) atListRecycleView.getLayoutParams());
                // The list grows 60 dp per entry up to three entries (three give 180 dp); four or
                // more are capped at 200 dp and scroll; an empty result hides the picker.
                if(listLength >= 4){
                    lp.height = Tools.dip2px(200);
                    atListRecycleView.setLayoutParams(lp);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                }else if(listLength >= 1){
                    int recyclerViewItemHeight = 60;
                    lp.height = Tools.dip2px(listLength*recyclerViewItemHeight);
                    atListRecycleView.setLayoutParams(lp);
                    atFunctionFrame.setVisibility(View.VISIBLE);
                }else{
                    atFunctionFrame.setVisibility(View.GONE);
                }
            }
        });

        AndroidUtilities.runOnUIThread(() -> {
            atListRecycleView.setAdapter(atListAdapter);
            atListRecycleView.setLayoutManager(new GridLayoutManager(this,1));
        });

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (s.toString().equals("@")|| s.toString().endsWith(" @")) {
            isInAtSearchMode = true;
        } else if (s.toString().equals("")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith(" ")) {
            isInAtSearchMode = false;
        } else if (s.toString().endsWith("@@")) {
            isInAtSearchMode = false;
        }
        // The keyword is everything after the last "@"; for "hi @ma" the list is filtered by "ma".
        // Outside mention mode the picker is hidden on every change.
        if (isInAtSearchMode) {
            int atTextIndex = s.toString().lastIndexOf( "@" );
            String keyword = s.toString().substring( atTextIndex + 1 );

            if (atListAdapter != null) {
                atListAdapter.getFilter().filter(keyword);
            }

        } else {
            atFunctionFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

}
