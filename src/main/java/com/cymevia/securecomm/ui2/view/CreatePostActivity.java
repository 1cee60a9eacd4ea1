/*
 * Runs the screen where a user writes a post for a room. The post can hold text, images and other
 * files, plus a keep-posts time. Pickers, camera and file-chooser results add paths to imgPathList
 * or PostFileData entries to postFileDataList, and mCurrentFilesCount tracks both. A single
 * background HandlerThread serialises adding files, removing files and sending. Sending scales
 * non-GIF images, zips every attachment with one fresh AES password, encrypts a JSON body with the
 * room's post key and uploads through FileManager. On success a JSON summary of the new post is
 * returned to the caller under PARAM_NEW_POST. onCreate must start the handler thread before any
 * UI callback can post to it.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.data.CreatePostData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ZipUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.model.PostFileData;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

public class CreatePostActivity extends BaseActivity {

    private static final String TAG = "CreatePostActivity";
    public static final String PARAM_NEW_POST = "PARAM_NEW_POST";
    /**
     * Message codes for mBackgroundHandler. ADD_POST_FILE carries a content Uri in obj,
     * REMOVE_POST_FILE carries the PostFileData to drop, and SEND_POST carries nothing.
     */
    private static final int ADD_POST_FILE = 1;
    private static final int REMOVE_POST_FILE = 2;
    private static final int SEND_POST = 3;
    /**
     * Read from the EXTRA_ROOM_ID extra. It selects the room's post AES key in createEncodePostMsg
     * and decodePost, and it is sent with the upload.
     */
    private String roomId;
    /**
     * Account name of the post target, read from EXTRA_POST_TARGET. initComponent looks it up to
     * show a display name.
     */
    private String postTarget;
    private ViewGroup keepPostsLayout;
    /**
     * Keep-posts value sent with the post. onCreate sets the default, and handleReqChooseDayTime
     * replaces it with the chooser's result; Tools.getCurrentTimeName turns it into the label
     * text.
     */
    private long mCurrentKeepPostsTime;
    private TextView textKeepPostsTime;
    private ScrollView postAreaLayout;
    private ImageButton chooseFormPhotoBtn;
    private ImageButton chooseFormCameraBtn;
    private ImageButton chooseFormFileBtn;
    private TextView textDisplayName;
    private TextView textCurrentCount;
    private TextView textTotalCount;
    private EditText editMessage;
    private ViewPager viewPager;
    private FrameLayout fileListLayout;
    private AdapterImageSlider adapterImageSlider;
    private LinearLayout layout_numbers;
    private LinearLayout imageSlideLayout;
    /**
     * Path returned by PictureUtil.launchCameraApp. It is read only when the camera result
     * (request code 2) arrives.
     */
    private String mCurrentPhotoPath;
    /**
     * Bound to mHandlerThread's looper, so the file-list changes and the send run one at a time in
     * the order they were posted.
     */
    private Handler mBackgroundHandler;
    private HandlerThread mHandlerThread;
    private SparseArray<Object> postFileContentList = new SparseArray<>();
    /**
     * Non-image attachments. CopyOnWriteArrayList lets the UI thread iterate in addPostFileLayout
     * and checkEnablePostBtn while the handler thread adds or removes entries; each iterator sees
     * a snapshot.
     */
    List<PostFileData> postFileDataList = new CopyOnWriteArrayList<>();
    private ConstraintLayout publishPostPromptLayout;
    private ImageView publishPostPromptRemoveImg;
    /**
     * Image attachments as file paths. The order here is the slider order and the order in which
     * handlePostFiles adds them to the upload, ahead of the other files.
     */
    private List<String> imgPathList = new ArrayList<>();
    /**
     * This holds a ChatMessage or GroupChatMessage passed in through the intent. loadFromMessage
     * copies it into the draft once and then clears it.
     */
    private Object extraMessage = null;
    /**
     * The publish menu item. It is null until onCreateOptionsMenu runs, and checkEnablePostBtn
     * does nothing while it is null.
     */
    private MenuItem mMenuDoneItem;

    /**
     * Combined count of images and files, checked against the limit of 10 before a picker opens.
     * It is raised and lowered next to each list change rather than recomputed from the list
     * sizes.
     */
    private int mCurrentFilesCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        // Extras are read before initComponent, which needs postTarget for its contact lookup.
        // Without extras, roomId and postTarget stay null.
        if (getIntent() != null && getIntent().getExtras() != null) {
            roomId = getIntent().getExtras().getString("EXTRA_ROOM_ID");
            postTarget = getIntent().getExtras().getString("EXTRA_POST_TARGET");
            if (getIntent().getExtras().getBoolean("EXTRA_POST_HAVE_MESSAGE", false)) {
                if (getIntent().getExtras().getBoolean("EXTRA_POST_MESSAGE_ISGROUP", false)) {
                    // Both branches read the same key. The object's runtime class later decides in
                    // loadFromMessage whether it is handled as a ChatMessage or a
                    // GroupChatMessage.
                    extraMessage = getIntent().getExtras().getParcelable("EXTRA_POST_MESSAGE");
                } else {
                    extraMessage = getIntent().getExtras().getParcelable("EXTRA_POST_MESSAGE");
                }
            }
        }
        // Default keep-posts value. handleReqChooseDayTime uses the same literal as its fallback.
        mCurrentKeepPostsTime = 1261440000000L;
        // Started before initComponent, so mBackgroundHandler exists before any click or activity
        // result can post to it.
        startHandlerThread();
        initToolbar();
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        editMessage.requestFocus();
        // This runs on every resume, but loadFromMessage applies the passed message only on the
        // first, so later resumes keep the draft as the user left it.
        loadFromMessage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandlerThread != null) {
            // quit discards messages still queued. A SEND_POST that has not started when the
            // screen is destroyed therefore never runs.
            mHandlerThread.quit();
        }
    }

    /**
     * Imports the message once on a plain worker thread. It wraps the message's text and type in a
     * MsgContentBean and branches on the type. Each branch ends by hiding the progress dialog,
     * including the invalid-message path.
     */
    private void loadFromMessage() {
        if (extraMessage == null) {
            return;
        }
        Object message = extraMessage;
        extraMessage = null;
        showProgressDialog();
        new Thread(() -> {
            int messageType = 0;
            String content = null;
            MsgContentBean msgContentBean = null;
            if (message instanceof ChatMessage) {
                ChatMessage chatMessage = (ChatMessage) message;
                messageType = chatMessage.getMsgType();
                msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());

            } else if (message instanceof GroupChatMessage) {
                GroupChatMessage chatMessage = (GroupChatMessage) message;
                messageType = chatMessage.getMsgType();
                msgContentBean = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
            }
            // Covers an object of neither class and a bean that reports itself invalid; only the
            // dialog is dismissed.
            if (msgContentBean == null || !msgContentBean.isValid()) {
                runOnUiThread(this::hideProgressDialog);
                return;
            }
            // Type 0: only the message text goes into the edit box.
            if (messageType == 0) {
                content = msgContentBean.getMsg();
                String finalContent = content;
                runOnUiThread(() -> {
                    editMessage.setText(finalContent);
                    hideProgressDialog();
                });
            } else if (messageType == 2) {
                if (!imgPathList.contains(msgContentBean.getImage_path())) {
                    imgPathList.add(msgContentBean.getImage_path());
                    mCurrentFilesCount++;
                    String finalContent = msgContentBean.getMsg();
                    runOnUiThread(() -> {
                        reloadImageSlideLayout(imgPathList);
                        if (!finalContent.isEmpty()) {
                            editMessage.setText(finalContent);
                        }
                    });
                }
                hideProgressDialog();
            } else if (messageType == 8) {
                File file = new File(msgContentBean.getFile_path());
                PostFileData data = new PostFileData(file.getName(), file.getPath(), 1,  Tools.getFileSize(file.getPath()));
                if (postFileDataList != null) {
                    postFileDataList.add(data);
                    mCurrentFilesCount++;
                }
                runOnUiThread(() -> {
                    if (fileListLayout != null) {
                        fileListLayout.removeAllViews();
                        addPostFileLayout(fileListLayout, postFileDataList);
                        if (postAreaLayout != null) {
                            postAreaLayout.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }
                    hideProgressDialog();
                });
            } else if (messageType == 6) {
                File file = new File(msgContentBean.getVideo_path());
                PostFileData data = new PostFileData(file.getName(), file.getPath(), 1,  Tools.getFileSize(file.getPath()));
                if (postFileDataList != null) {
                    postFileDataList.add(data);
                    mCurrentFilesCount++;
                }
                runOnUiThread(() -> {
                    if (fileListLayout != null) {
                        fileListLayout.removeAllViews();
                        addPostFileLayout(fileListLayout, postFileDataList);
                        if (postAreaLayout != null) {
                            postAreaLayout.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    }
                    hideProgressDialog();
                });
            } else {
                runOnUiThread(this::hideProgressDialog);
            }
        }).start();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The home arrow is handled in onOptionsItemSelected, which hides the keyboard and
        // finishes.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.create_post);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        layout_numbers = findViewById(R.id.layout_numbers);
        publishPostPromptLayout = findViewById(R.id.publishPostPromptLayout);
        boolean hasSeenCreatePostPrompt = PreferenceUtil.getInstance().getHasSeenCreatePostPrompt();
        boolean hasCreatePostOrSeenNewFeaturePrompt = PreferenceUtil.getInstance().getHasCreatePostOrSeenNewFeaturePrompt();
        // The prompt shows only while both preference flags are false. Dismissing it sets the
        // first flag, and sendPost sets the second.
        publishPostPromptLayout.setVisibility(hasSeenCreatePostPrompt || hasCreatePostOrSeenNewFeaturePrompt ? View.GONE : View.VISIBLE);
        publishPostPromptRemoveImg = findViewById(R.id.publishPostPromptRemoveImg);
        publishPostPromptRemoveImg.setOnClickListener(v -> {
            publishPostPromptLayout.setVisibility(View.GONE);
            PreferenceUtil.getInstance().setHasSeenCreatePostPrompt(true);
        });
        imageSlideLayout = findViewById(R.id.imageSlideLayout);
        imageSlideLayout.setVisibility(View.GONE);
        layout_numbers.setVisibility(View.GONE);
        postAreaLayout = findViewById(R.id.postAreaLayout);
        viewPager = findViewById(R.id.pager);
        chooseFormPhotoBtn = findViewById(R.id.chooseFormPhotoBtn);
        chooseFormCameraBtn = findViewById(R.id.chooseFormCameraBtn);
        chooseFormFileBtn = findViewById(R.id.chooseFormFileBtn);
        textDisplayName = findViewById(R.id.textDisplayName);
        textCurrentCount = findViewById(R.id.textCurrentCount);
        textTotalCount = findViewById(R.id.textTotalCount);
        // 取得用戶名稱
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(postTarget);
        if (contact != null) {
            // An account name starting with "#secretbase_" (any case) shows a fixed title instead
            // of the contact's name. An unknown contact falls back to the raw postTarget.
            if (contact.getAccountName().toLowerCase().startsWith("#secretbase_")) {
                textDisplayName.setText(R.string.secret_base_title);
            } else {
                textDisplayName.setText(contact.getNameForDisplay());
            }
        } else {
            textDisplayName.setText(postTarget);
        }
        // The adapter starts empty; reloadImageSlideLayout replaces its items each time the image
        // list changes.
        adapterImageSlider = new AdapterImageSlider(this, new ArrayList<>());
        adapterImageSlider.setOnItemClickListener(new AdapterImageSlider.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Image image) {
                // Iterates a copy so that removing from imgPathList inside the loop does not
                // disturb the iteration. Every entry equal to the tapped path is removed and
                // counted down, so two copies of one path lower the count by 2.
                for (String imagePath: new ArrayList<>(imgPathList)) {
                    if (imagePath.equals(image.imgPath)) {
                        imgPathList.remove(imagePath);
                        mCurrentFilesCount--;
                    }
                }
                reloadImageSlideLayout(imgPathList);
            }

            @Override
            public void goImageFullScreen(View view, Image image) {
                CreatePostActivity.this.goImageFullScreenActivity(view, image);
            }
        });
        fileListLayout = findViewById(R.id.fileListLayout);
        editMessage = findViewById(R.id.contentCreatePost);
        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits that both remove and insert characters (before and count both non-zero)
                // skip the check. Pure insertions and pure deletions re-evaluate the publish
                // button.
                if (before == 0 || count == 0) {
                    checkEnablePostBtn();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        chooseFormPhotoBtn.setOnClickListener(v -> chooseFromPhotoClicked());
        chooseFormCameraBtn.setOnClickListener(v -> chooseFormCameraClicked());
        chooseFormFileBtn.setOnClickListener(v -> chooseFormFileClicked());
        textKeepPostsTime = findViewById(R.id.textKeepPostsTime);
        keepPostsLayout = findViewById(R.id.keepPostsLayout);
        keepPostsLayout.setOnClickListener(v -> goChooseDayTimeActivity());
        // Shows the default label until a choice comes back through request code 45.
        textKeepPostsTime.setText(Tools.getCurrentTimeName(this, mCurrentKeepPostsTime));
    }

    /**
     * Passes the current value so the chooser can start from it. The result returns to
     * onActivityResult case 45 and then handleReqChooseDayTime.
     */
    private void goChooseDayTimeActivity() {
        Intent intent = new Intent(this, ChooseDayTimeActivity.class);
        intent.putExtra("PARAM_CURRENT_CHOOSE_TIME", mCurrentKeepPostsTime);
        intent.putExtra("PARAM_DAY_TIME_LIST_INDEX", 1);
        intent.putExtra("PARAM_DAY_TIME_TITLE", getString(R.string.item_keep_posts));
        goActivityForResult(intent, 45);
    }

    /**
     * Puts a one-image list into GlobalData under image.noteId before launching the viewer. The
     * toolbar title is passed as the display name. The result comes back under request code 3, the
     * same case that handleReqSelectPicture serves.
     */
    public void goImageFullScreenActivity(View v, Image image) {
        ArrayList<Image> imageList = new ArrayList<>();
        imageList.add(image);
        GlobalData.getInstance(account).putPostImageList(image.noteId, imageList);
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", image);
        intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
        startActivityForResult(intent, 3);
    }

    /**
     * When a permission is missing, it only asks and does not open the picker, so the user taps
     * again after granting. With permission, the picker's limit is the remaining slots: with 3
     * attached, it is told 7.
     */
    private void chooseFromPhotoClicked() {
        if (!PermissionUtil.checkPermission(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
            PermissionUtil.askPermission(this, new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        } else {
            useOutsideApp = true;
            if (mCurrentFilesCount < 10) {
                PictureUtil.launchImageAppFromCreatePost(this, 10 - mCurrentFilesCount);
            } else {
                showToast(R.string.post_files_upper_limit_prompt, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * Unlike the gallery path, the file limit is checked before the permissions.
     */
    private void chooseFormCameraClicked() {
        if (mCurrentFilesCount < 10) {
            takePhoto();
        } else {
            showToast(R.string.post_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    private void takePhoto() {
        if (!PermissionUtil.checkPermission(this, new String[]{"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"})) {
            PermissionUtil.askPermission(this, new String[] {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 0);
        } else {
            useOutsideApp = true;
            // Stored so handleReqTakePicture knows which file the camera wrote.
            mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
        }
    }

    private void chooseFormFileClicked() {
        if (mCurrentFilesCount < 10) {
            showFileChooser();
        } else {
            showToast(R.string.post_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Publish only queues SEND_POST; the result of the send arrives later through createPost's
     * listener. Every item still reaches super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == R.id.publish_action) {
            sendPost();
        } else if (itemId == android.R.id.home) {
            hideKeyboard();
            finishWithAnimate();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The item is created disabled and greyed. checkEnablePostBtn then corrects it right away,
     * because text or attachments may already be in place when the menu is built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_post_action, menu);
        mMenuDoneItem = menu.findItem(R.id.publish_action);
        SpannableString spanString = new SpannableString(getString(R.string.action_post));
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, spanString.length(), 0);
        mMenuDoneItem.setTitle(spanString);
        mMenuDoneItem.setEnabled(false);
        checkEnablePostBtn();
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The counter shows only with more than one image, and the position is zero-based. With 3
     * images at position 2, it reads 3 of 3. INVISIBLE keeps its space, whereas an empty list uses
     * GONE in reloadImageSlideLayout.
     */
    private void addBottomNumber(int imgCount, int pos) {
        if (imgCount > 1) {
            layout_numbers.setVisibility(View.VISIBLE);
            textTotalCount.setText(String.valueOf(imgCount));
            textCurrentCount.setText(String.valueOf(pos + 1));
        } else {
            layout_numbers.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes like the home arrow but does not hide the keyboard first.
        finishWithAnimate();
    }

    /**
     * Marks the new-feature prompt as handled. The actual work is queued to the handler thread so
     * that scaling, zipping and encryption do not run on the UI thread.
     */
    private void sendPost() {
        PreferenceUtil.getInstance().setHasCreatePostOrSeenNewFeaturePrompt(true);
        Message msg = new Message();
        msg.what = SEND_POST;
        mBackgroundHandler.sendMessage(msg);
    }

    /**
     * Pager adapter over Image items, one inflated item_slider_image page each. isViewFromObject
     * and destroyItem cast the page to RelativeLayout, so that layout's root must be one. Tapping
     * the remove icon reports onItemClick, and tapping the page reports goImageFullScreen.
     */
    private static class AdapterImageSlider extends PagerAdapter {

        private Activity act;
        private List<Image> items;
        private OnItemClickListener onItemClickListener;

        private interface OnItemClickListener {
            void onItemClick(View view, Image image);
            void goImageFullScreen(View view, Image image);
        }

        /**
         * Must be set before any page is instantiated, because the page click handlers call the
         * listener without a null check.
         */
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        private AdapterImageSlider(Activity activity, List<Image> items) {
            this.act = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public Image getItem(int pos) {
            return items.get(pos);
        }

        /**
         * Swaps the list reference and notifies the pager. reloadImageSlideLayout also re-sets the
         * adapter on the ViewPager after this.
         */
        public void setItems(List<Image> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            final Image o = items.get(position);
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_slider_image, container, false);

            final ImageView image = v.findViewById(R.id.image);
            ImageView imageRemoveImg = v.findViewById(R.id.imageRemoveImg);
            imageRemoveImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v, o);
                }
            });
            v.setOnClickListener(v1 -> onItemClickListener.goImageFullScreen(v1, o));
            // Loads the picture from its file path into the page's ImageView, with a progress
            // indicator.
            Tools.displayImageFromFilePathWithProgress(act, image, o.imgPath);

            container.addView(v);

            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }
    }

    /**
     * Called from the UI thread and from worker threads (camera and multi-select results). The
     * Image list is built on the calling thread, and the view changes are posted to the UI thread.
     * After an update the pager jumps to the last page, so the newest image shows: with 4 images
     * it selects item 3 and the counter reads 4 of 4.
     */
    private void reloadImageSlideLayout(List<String> imagePathList) {
        List<Image> imageList = new ArrayList<>();
        runOnUiThread(this::checkEnablePostBtn);
        // An empty list hides both the slider and the counter, and no adapter update is made.
        if (imagePathList.size() == 0) {
            imageSlideLayout.setVisibility(View.GONE);
            layout_numbers.setVisibility(View.GONE);
            return;
        }
        for (String imagePath: imagePathList) {
            Image image = new Image();
            image.imgPath = imagePath;
            imageList.add(image);
        }
        runOnUiThread(() -> {
            adapterImageSlider.setItems(imageList);
            viewPager.setAdapter(adapterImageSlider);
            imageSlideLayout.setVisibility(View.VISIBLE);
            layout_numbers.setVisibility(View.VISIBLE);
            viewPager.setCurrentItem(imageList.size() - 1);
            addBottomNumber(adapterImageSlider.getCount(), imageList.size() - 1);
        });
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                addBottomNumber(adapterImageSlider.getCount(), position);
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    /**
     * Builds one vertical LinearLayout with a row per entry and appends it to fileListLayout.
     * Callers clear fileListLayout first so rows are not duplicated. An entry with an empty name
     * or path gets no row but stays in the list and in the count.
     */
    private void addPostFileLayout(FrameLayout fileListLayout, List<PostFileData> postFileDataList) {
        checkEnablePostBtn();
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        for (PostFileData postFileData: postFileDataList) {
            if (postFileData.getFileName().isEmpty() || postFileData.getFilePath().isEmpty()) {
                continue;
            }
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View view = layoutInflater.inflate(R.layout.post_file_layout, fileListLayout, false);
            view.setBackgroundResource(R.drawable.post_file_background);
            // An empty listener makes the row clickable without doing anything.
            view.setOnClickListener(view1 -> {
            });
            TextView postFileTitleTxt = view.findViewById(R.id.postFileTitleTxt);
            TextView postFileSize = view.findViewById(R.id.postFileSize);
            ImageView postFileImage = view.findViewById(R.id.postFileImage);
            ImageView postFileRemove = view.findViewById(R.id.postFileRemove);
            postFileTitleTxt.setText(postFileData.getFileName());
            postFileSize.setText(getString(R.string.size) + ": " + Tools.getFileSizeDisplay(postFileData.getFileSize()));
            postFileImage.setImageResource(Tools.getFileIconResource(postFileData.getFileName()));
            // The tapped row is removed at once. Then a REMOVE_POST_FILE is queued for each list
            // entry whose file name matches, not only for the tapped entry.
            postFileRemove.setOnClickListener(view1 -> {
                linearLayout.removeView(view);
                for (PostFileData data: postFileDataList) {
                    if (data.getFileName().equals(postFileData.getFileName())) {
                        Message msg = new Message();
                        msg.what = REMOVE_POST_FILE;
                        msg.obj = data;
                        mBackgroundHandler.sendMessage(msg);
                    }
                }
            });
            linearLayout.addView(view);
        }
        fileListLayout.addView(linearLayout);
    }

    /**
     * Accepts any MIME type. CATEGORY_OPENABLE asks for a Uri that can be opened as a stream.
     * Request code 38 leads to ADD_POST_FILE, and a toast is shown when no activity can handle the
     * intent.
     */
    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"), 38);
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * One looper thread runs messages one at a time in arrival order. A removal queued before a
     * send is therefore applied before handlePostFiles reads the lists.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();
        mBackgroundHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case ADD_POST_FILE: {
                        Uri uri = (Uri) msg.obj;
                        Context context = SecureCommApplication.getContext();
                        // Resolves the chosen Uri to a local path. Name, path and size for the
                        // PostFileData come from that File.
                        String imagePath = PictureUtil.getPathFromInputStreamUri(context, uri);
                        File file = new File(imagePath);
                        PostFileData data = new PostFileData(file.getName(), file.getPath(), 1, Tools.getFileSize(file.getPath()));
                        if (postFileDataList != null) {
                            postFileDataList.add(data);
                            mCurrentFilesCount++;
                        }
                        // Rebuilds the whole file list on the UI thread and scrolls to the bottom
                        // so the new row is visible.
                        runOnUiThread(() -> {
                            if (fileListLayout != null) {
                                fileListLayout.removeAllViews();
                                addPostFileLayout(fileListLayout, postFileDataList);
                                if (postAreaLayout != null) {
                                    postAreaLayout.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            }
                        });
                        break;
                    }
                    case REMOVE_POST_FILE: {
                        PostFileData postFileData = (PostFileData) msg.obj;
                        if (postFileDataList != null) {
                            // Removes the entry by equals. The view row was already removed in the
                            // click handler, so only the publish button needs refreshing.
                            postFileDataList.remove(postFileData);
                            mCurrentFilesCount--;
                        }
                        runOnUiThread(() -> checkEnablePostBtn());
                        break;
                    }
                    case SEND_POST: {
                        // Built fresh for each send. The two lists stay index-aligned, so entry i
                        // of the names belongs to file i.
                        ArrayList<File> postFileContentList = new ArrayList<>();
                        ArrayList<String> namePostFileContentList = new ArrayList<>();
                        handlePostFiles(postFileContentList, namePostFileContentList);
                        // Text longer than 5000 chars shows a toast and sends nothing. The
                        // attachments prepared just above are not used in that case.
                        if (editMessage.getText().toString().length() > 5000) {
                            showTextLimitToast();
                        } else {
                            // The dialog cannot be cancelled. createPost's early exit and both
                            // listener callbacks hide it.
                            showNonCancelableProgress();
                            createPost(editMessage.getText().toString(), postFileContentList, namePostFileContentList, mCurrentKeepPostsTime);
                        }
                        break;
                    }
                }
            }
        };
    }

    /**
     * A GIF is sent as-is, and any other image is replaced by the file PictureUtil.getScaledImage
     * returns. In both cases the name list gets the original file's name. Other attachments follow
     * the images unchanged.
     */
    private void handlePostFiles(List<File> postFileContentList, List<String> namePostFileContentList) {
        for (String imagePath: imgPathList) {
            File imageFile = new File(imagePath);
            if (Tools.isGifImageFileName(imageFile.getName())) {
                postFileContentList.add(imageFile);
            } else {
                postFileContentList.add(PictureUtil.getScaledImage(imagePath, account));
            }
            namePostFileContentList.add(imageFile.getName());
        }
        for (PostFileData data: postFileDataList) {
            postFileContentList.add(new File(data.getFilePath()));
            // 傳給後台用
            namePostFileContentList.add(data.getFileName());
        }
    }

    /**
     * Enabled when there is any image, any file or non-blank text. jsoup's isBlank treats
     * whitespace-only text as blank, so "   " alone keeps the button disabled. Returns false
     * without changes while the menu is not built yet.
     */
    private boolean checkEnablePostBtn() {
        if (mMenuDoneItem == null) {
            return false;
        }
        boolean enable = true;
        if (imgPathList.size() == 0 && postFileDataList.size() == 0 && StringUtil.isBlank(editMessage.getText().toString())) {
            enable = false;
        }
        // Colour follows the state: the highlight attribute when enabled, the disabled-button
        // attribute otherwise.
        if (enable) {
            SpannableString spanString = new SpannableString(getString(R.string.action_post));
            spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
            mMenuDoneItem.setTitle(spanString);
        } else {
            SpannableString spanString = new SpannableString(getString(R.string.action_post));
            spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, spanString.length(), 0);
            mMenuDoneItem.setTitle(spanString);
        }
        mMenuDoneItem.setEnabled(enable);
        return enable;
    }

    private void createPost(String msg, ArrayList<File> fileList, ArrayList<String> nameFileList, long currentKeepPostsTime) {
        // A new random AES key is made for each post. It is both the password for every zip and
        // the value stored as zip_password in the encrypted body.
        String zipPwd = SecureKeyUtil.getInstance().createAesKey();
        // A file that throws ZipException is left out of the returned list, so this list can be
        // shorter than fileList; then, as when encryption fails, nothing is posted.
        ArrayList<File> zipFileList = createZipFile(fileList, zipPwd);
        // The body carries only the text, password and parse mode. The zip list is passed but not
        // read by createMediaInfo.
        String mediaInfo = createMediaInfo(msg, zipFileList, zipPwd);
        String postInfo = createEncodePostMsg(mediaInfo);
        // "{}" is what createEncodePostMsg returns when its encryption step throws, because no key
        // has been put at that point.
        if (zipFileList.size() != fileList.size() || "{}".equals(postInfo)) {
            hideProgressDialog();
            showErrorToast();
            return;
        }
        // Decrypts postInfo again with the same room key. The result serves only the length log
        // below, and a failed round trip yields an empty string, so it logs 0.
        String decodeText = decodePost(postInfo, roomId);
        // the decoded content holds the zip password, so only its length is logged
        Log.i(TAG, "decodeText length = " + decodeText.length());

        // A status of 1 counts as success. The listener then builds the summary, returns it with
        // RESULT_OK and finishes. Any other status shows error code -2, and a request failure
        // shows -1; every path hides the progress dialog first.
        FileManager.OnResponseListener listener = new FileManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                CreatePostData responseData = (CreatePostData) response;
                Log.i("createPost: ", response.toString());
                if (responseData.getStatus() == 1) {

                    // 行銷任務
                    Tools.setMarketingMissionLog(3L, account);

                    String newPostMsg = createNewPostMsg(responseData, msg, zipPwd);

                    Intent intent = new Intent();
                    intent.putExtra(PARAM_NEW_POST, newPostMsg);
                    hideProgressDialog();
                    setResult(RESULT_OK, intent);
                    finishWithAnimate();
                } else {
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(String error) {
                Log.i(TAG, "onRequestFail: " + error);
                hideProgressDialog();
                showErrorToast(-1);
            }
        };
        // Uploads the encrypted postInfo, the zips and the original names. The names line up with
        // the zips, since a count mismatch returned earlier.
        FileManager.getInstance().createPost(
                listener,
                account,
                roomId,
                PreferenceUtil.getInstance().getToken(account),
                postInfo,
                zipFileList,
                nameFileList,
                currentKeepPostsTime);
    }

    /**
     * Builds a local summary of the new post for the caller. The message is cut to its first 150
     * chars, so a 400-char post keeps 150. like_count starts at 0 and file_count is the number of
     * files the server reported. If a put throws, the JSON built so far is returned.
     */
    private String createNewPostMsg(CreatePostData responseData, String msg, String pwd) {
        if (msg.length() > 150) {
            msg = msg.substring(0, 150);
        }
        JSONObject noteObj = new JSONObject();
        try {
            noteObj.put("note_id", responseData.getNoteId());
            noteObj.put("creator_name", account);
            noteObj.put("creator_display_name", PreferenceUtil.getInstance().getNickName(account));
            noteObj.put("msg", msg);
            noteObj.put("like_count", 0);
            noteObj.put("file_count", responseData.getFiles().size());
            if (responseData.getFiles().size() > 0) {
                addNoteFileAndImage(noteObj, responseData.getFiles(), pwd);
            }
        } catch (Exception e) {
        }
        return noteObj.toString();
    }

    /**
     * Picks the first image-named file and the first other file from the server's list, and stops
     * once both are found. Each becomes an "img" or "file" object carrying the shared zip
     * password. For [a.jpg, b.png, c.pdf], img is a.jpg, file is c.pdf and b.png is left out of
     * the summary.
     */
    private void addNoteFileAndImage(JSONObject noteObj, List<PostFileBean> files, String pwd) {
        PostFileBean imageFileName = null;
        PostFileBean postFileName = null;
        for (PostFileBean pf : files) {
            if (Tools.isImageFileName(pf.getFilename())) {
                if (imageFileName == null)
                    imageFileName = pf;
            } else {
                if (postFileName == null)
                    postFileName = pf;
            }

            if (imageFileName != null && postFileName != null)
                break;
        }

        if (imageFileName != null) {
            try {
                JSONObject imgObj = new JSONObject();
                imgObj.put("file_name", imageFileName.getFilename());
                imgObj.put("object_id", imageFileName.getObjectId());
                imgObj.put("creator_id", imageFileName.getCreatorId());
                imgObj.put("size", imageFileName.getSize());
                imgObj.put("zip_password", pwd);
                noteObj.put("img", imgObj);
            } catch (Exception e) {
            }
        }

        if (postFileName != null) {
            try {
                JSONObject fileObj = new JSONObject();
                fileObj.put("file_name", postFileName.getFilename());
                fileObj.put("object_id", postFileName.getObjectId());
                fileObj.put("creator_id", postFileName.getCreatorId());
                fileObj.put("size", postFileName.getSize());
                fileObj.put("zip_password", pwd);
                noteObj.put("file", fileObj);
            } catch (Exception e) {
            }
        }
    }

    private ArrayList<File> createZipFile(ArrayList<File> fileList, String pwd) {
        ArrayList<File> zipFileList = new ArrayList<File>();
        for (File file : fileList) {
            // Zips go to the app-private "temp" directory as <n>_<name>.zip, n counting the zips
            // made so far, so same-named files from different folders get a zip each. Any earlier
            // zip with that name is deleted first so it is never reused.
            File dir = getDir("temp", Context.MODE_PRIVATE);
            File zipFile = new File(dir, zipFileList.size() + "_" + file.getName() + ".zip");
            if (zipFile.exists())
                zipFile.delete();

            try {
                // Each file is zipped alone with the shared password. The index in the name is
                // taken before the add, so if the second of three files fails, the third is named
                // 1_<name>.zip.
                ZipUtil.zipFile(zipFile.getAbsolutePath(), file, pwd);
                zipFileList.add(zipFile);
            } catch (ZipException e) {
                e.printStackTrace();
            }
        }

        return zipFileList;
    }

    /**
     * Derives a hash from roomId and account. keyShuffle combines it with the room's post key into
     * a hex key and IV, and the JSON body is AES-encrypted with them. The output holds the
     * ciphertext and the hash, so whoever has the room key can rebuild the same key and IV, as
     * decodePost does.
     */
    private String createEncodePostMsg(String msg) {
        JSONObject content = new JSONObject();
        try {
            String hash = SecureKeyUtil.getInstance().createHashContentKey(roomId, account);
            String roomDesAes = DataManager.getInstance().getPostAesKey(roomId);

            String[] keyIv = SecureKeyUtil.getInstance().keyShuffle(roomDesAes, hash);
            String encodeMsg = SecureKeyUtil.getInstance().encryptAESMessage(
                    SecureKeyUtil.getInstance().convertHexStringToByte(keyIv[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(keyIv[1]),
                    msg);

            content.put("hash_content", encodeMsg);
            content.put("hash_content_key", hash);
        } catch (Exception e) {
        }
        return content.toString();
    }

    /**
     * Builds the plain JSON body of a post (text, zip password and parse mode) before it is encrypted.
     */
    private String createMediaInfo(String msg_content, ArrayList<File> fileList, String pwd) {
        // parse_mode is always the empty string here.
        JSONObject mediaInfo = new JSONObject();
        String parseMode = "";
        try {
            mediaInfo.put("msg", msg_content);
            mediaInfo.put("zip_password", pwd);
            mediaInfo.put("parse_mode", parseMode);
        } catch (Exception e) {
        }
        return mediaInfo.toString();
    }

    /**
     * The reverse of createEncodePostMsg. It reads the hash from the JSON, rebuilds the key and IV
     * with keyShuffle, decrypts, and puts the plaintext back under hash_content. Any failure
     * returns an empty string.
     */
    private String decodePost(String postData, String roomId) {
        String ret = "";
        try {
            String roomDesAes = DataManager.getInstance().getPostAesKey(roomId);
            JSONObject postBean = new JSONObject(postData);
            String hash = postBean.getString("hash_content_key");
            String encodeMsg = postBean.getString("hash_content");

            String[] keyIv = SecureKeyUtil.getInstance().keyShuffle(roomDesAes, hash);
            String decodeMsg = SecureKeyUtil.getInstance().decryptAESMessage(
                    SecureKeyUtil.getInstance().convertHexStringToByte(keyIv[0]),
                    SecureKeyUtil.getInstance().convertHexStringToByte(keyIv[1]),
                    encodeMsg);

            postBean.put("hash_content", decodeMsg);
            ret = postBean.toString();
        } catch (Exception e) {

        }
        return ret;
    }

    private void hideKeyboard() {
        // Uses the edit box's window token, which is enough to close the keyboard whichever view
        // has focus.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editMessage.getWindowToken(), 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result whose Intent action is ACTION_ADD_POST_IMAGE is handled here whatever the
        // request code, and returns early. Only a non-empty imagePath adds an image.
        if (data != null) {
            String action = data.getAction();
            if (action != null && action.equals("ACTION_ADD_POST_IMAGE")) {
                String imagePath = data.getStringExtra("imagePath");
                if (imagePath != null && !imagePath.isEmpty()) {
                    handleReqSelectPicture(resultCode, data);
                }
                return;
            }
        }
        // Request codes match the launches: 3 for the image viewer or selection, 2 for the camera,
        // 38 for the file chooser and 45 for the keep-posts chooser.
        switch (requestCode) {
            case 3:
                handleReqSelectPicture(resultCode, data);
                break;
            case 2:
                // The camera case ignores data because the photo path was stored when the camera
                // was launched.
                handleReqTakePicture(resultCode);
                break;
            case 38: {
                if (resultCode == RESULT_OK) {
                    try {
                        // The Uri goes to the handler thread so that the path lookup and size read
                        // in ADD_POST_FILE run off the UI thread.
                        Uri uri = data.getData();
                        Message msg = new Message();
                        msg.what = ADD_POST_FILE;
                        msg.obj = uri;
                        mBackgroundHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case 45: {
                handleReqChooseDayTime(resultCode, data);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Acts only on RESULT_OK. The stored photo path is added on a plain thread, and
     * reloadImageSlideLayout posts the view changes to the UI thread.
     */
    private void handleReqTakePicture(int resultCode) {
        if (resultCode == Activity.RESULT_OK) {
            new Thread() {
                @Override
                public void run() {
                    if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
                        imgPathList.add(mCurrentPhotoPath);
                        mCurrentFilesCount++;
                        reloadImageSlideLayout(imgPathList);
                    }
                }
            }.start();
        }
    }

    /**
     * Logs a Firebase event for every OK result. A single path in the "imagePath" extra is added
     * directly. Otherwise the "data" extra is read as '|'-separated paths on a worker thread:
     * "/a.jpg|/b.jpg" adds two entries and raises the count by 2.
     */
    private void handleReqSelectPicture(int resultCode, Intent data) {
        if (data == null)
            return;
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, CreatePostActivity.this);
            String imagePath= data.getStringExtra("imagePath");
            data.getStringExtra("imageMessage");
            if (imagePath != null && !imagePath.isEmpty()) {
                imgPathList.add(imagePath);
                mCurrentFilesCount++;
                reloadImageSlideLayout(imgPathList);
            } else {
                new Thread() {
                    @Override
                    public void run() {
                        if (data.getStringExtra("data") == null)
                            return;

                        String[] allPath = data.getStringExtra("data").split("\\|");
                        for (String path:allPath) {
                            imgPathList.add(path);
                            mCurrentFilesCount++;
                        }
                        reloadImageSlideLayout(imgPathList);
                    }
                }.start();
            }
        }
    }

    /**
     * A missing extra falls back to the same default as onCreate. The label is refreshed from the
     * new value.
     */
    private void handleReqChooseDayTime(int resultCode, Intent data) {
        if (data == null)
            return;
        if (resultCode == Activity.RESULT_OK) {
            mCurrentKeepPostsTime = data.getLongExtra("PARAM_CURRENT_CHOOSE_TIME", 1261440000000L);
            textKeepPostsTime.setText(Tools.getCurrentTimeName(this, mCurrentKeepPostsTime));
        }
    }

}
