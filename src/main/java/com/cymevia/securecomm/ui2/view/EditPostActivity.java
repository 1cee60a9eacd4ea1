/*
 * Edits an existing post: it loads the post by its note id, splits the post's files into images,
 * shown in a swipeable slider, and other files, shown as a removable list, and lets the user add
 * or remove attachments and change the text. Loading, adding, removing and publishing run as
 * numbered messages on one background HandlerThread. Results reach the UI through runOnUiThread,
 * and the image lists are shared under mImageListLock with extra worker threads and click
 * handlers. Publishing is a chain of server calls: upload new files as password-zipped archives,
 * then delete removed files, then replace the encrypted text if it changed. Each step starts the
 * next only from its success callback.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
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
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.CreatePostData;
import com.cymevia.securecomm.api.account.data.DefaultData;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.PostBean;
import com.cymevia.securecomm.db.data.PostFileBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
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
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.json.JSONObject;
import org.jsoup.helper.StringUtil;

/**
 * The background handler must exist before onResume queues messages, so onCreate calls
 * startHandlerThread before any loading starts. Several worker threads and the UI thread touch the
 * image lists, which is why those lists are guarded by mImageListLock.
 */
public class EditPostActivity extends  BaseActivity {
    private static final String TAG = "EditPostActivity";
    private ScrollView postAreaLayout;
    private LinearLayout imageSlideLayout;
    private FrameLayout fileListLayout;
    private ImageButton chooseFormPhotoBtn;
    private ImageButton chooseFormCameraBtn;
    private ImageButton chooseFormFileBtn;
    private EditText editMessage;
    private String roomId;
    private String postTarget;
    private String postOriginContent;
    private TextView textTotalCount,textCurrentCount;
    private TextView textDisplayName;
    private ConstraintLayout publishPostPromptLayout;
    private LinearLayout layout_dots;
    private LinearLayout layout_numbers;
    private View parent_view;
    private ViewPager viewPager;
    private SparseArray<Object> postFileContentList= new SparseArray<>();
    private List<PostFileData> postFileDataList= new ArrayList<>();
    private boolean needLoadPage=false;
    private List<PostFileBean> postFileBeanList = new ArrayList<>();
    private List<PostFileBean> postDisplayImageItemList = new ArrayList<>();
    private List<PostFileBean> postOriginImageItemList = new ArrayList<>();
    private List<PostFileBean> postOriginFileItemList = new ArrayList<>();
    private List<PostFileBean> postNewImageItemList = new ArrayList<>();
    private List<PostFileBean> postNewFileItemList = new ArrayList<>();
    private List<PostFileBean> postRemoveImageItemList = new ArrayList<>();
    private List<PostFileBean> postRemoveFileItemList = new ArrayList<>();
    /**
     * Message codes for mBackgroundHandler. The looper handles them one at a time in arrival
     * order, so DISPATCH_FILES always fills the lists before a LOAD_IMAGE or LOAD_POST_FILE that
     * was queued after it.
     */
    private static final int ADD_POST_FILE = 1;
    private static final int REMOVE_POST_FILE = 2;
    private static final int SEND_POST = 3;
    private static final int LOAD_IMAGE = 4;
    private static final int LOAD_POST_FILE = 5;
    private static final int DISPATCH_FILES = 6;
    /**
     * mCurrentFilesCount counts every attachment currently shown, both original and new.
     * mCurrentAddFilesCount counts only attachments added on this screen, and the three add
     * buttons compare it against 10.
     */
    private int mCurrentFilesCount=0;
    private int mCurrentAddFilesCount=0;
    private Handler mBackgroundHandler;
    private HandlerThread mHandlerThread;
    private long noteId;
    /**
     * Looked up in GlobalData by noteId in onCreate and again on every onResume. Its zip password
     * and message feed both loading and publishing.
     */
    private PostBean postBean;
    private AdapterImageSlider adapterImageSlider;
    private MenuItem mMenuDoneItem;
    /**
     * Set by takePhoto to the path returned by the camera launcher and read back in
     * handleReqTakePicture once request code 2 comes back with RESULT_OK.
     */
    private String mCurrentPhotoPath;
    /**
     * Guards the display, origin, new and remove image lists and the counters changed alongside
     * them. Callers that iterate take a copy inside the lock and work on the copy outside it.
     */
    private final Object mImageListLock = new Object();

    /**
     * Hands the tapped image to the full-screen viewer through GlobalData as a one-element list
     * keyed by the image's noteId. The screen title goes along as the display name. The result
     * comes back under request code 3, which onActivityResult routes to handleReqSelectPicture.
     */
    public void goImageFullScreenActivity(View v, Image image) {
        ArrayList<Image> messageList = new ArrayList<>();
        messageList.add(image);
        GlobalData.getInstance(account).putPostImageList(image.noteId,messageList);
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", image);
        intent.putExtra("PARAM_DISPLAY_NAME",
                getSupportActionBar().getTitle().toString());
        startActivityForResult(intent, 3);
    }

    /**
     * ViewPager adapter that shows one page per Image path. Each page has a remove button and a
     * tap-to-enlarge handler, and both forward to the listener set by the activity.
     */
    private static class AdapterImageSlider extends PagerAdapter {

        private Activity act;
        private List<Image> items;

        private OnItemClickListener onItemClickListener;

        /**
         * onItemClick is fired by a page's remove icon, and goImageFullScreen by a tap anywhere on
         * the page.
         */
        private interface OnItemClickListener {
            void onItemClick(View view, Image image);
            void goImageFullScreen(View view, Image image);

        }

        /**
         * The click handlers in instantiateItem call this listener without a null check, so
         * initComponent sets it right after building the adapter and before any page exists.
         */
        public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.onItemClickListener = onItemClickListener;
        }

        // constructor
        private AdapterImageSlider(Activity activity, List<Image> items) {
            this.act = activity;
            this.items = items;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        public Image getItem(int pos) {
            return items.get(pos);
        }

        /**
         * Replaces the backing list reference rather than copying it, then asks the pager to
         * refresh its pages.
         */
        public void setItems(List<Image> items) {
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Both this method and destroyItem cast the page object to RelativeLayout, so the root
            // of item_slider_image has to stay a RelativeLayout.
            return view == ((RelativeLayout) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The Image is captured as final so each page's click handlers report the item that
            // page was built for, even after later setItems calls.
            final Image o = items.get(position);
            LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.item_slider_image, container, false);
            ImageView image = v.findViewById(R.id.image);
            ImageView imageRemoveImg= v.findViewById(R.id.imageRemoveImg);
            imageRemoveImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClickListener.onItemClick(v,o);
                }
            });
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    onItemClickListener.goImageFullScreen(v,o);
                }
            });
            // Loads the page's picture from its local file path. Every Image built by
            // reloadImageSlideLayout carries only imgPath.
            Tools.displayImageFromFilePathWithProgress(act, image,o.imgPath);

            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((RelativeLayout) object);
        }

    }

    /**
     * Titles the action bar with the edit-post string and shows the up arrow.
     * goImageFullScreenActivity later reads that title back as the display name.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.edit_post);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The keep-posts row starts hidden. mCurrentKeepPostsTime stays 0 until handleReqChooseDayTime
     * sets it, and updatePostContent always sends it along with the text.
     */
    private ViewGroup keepPostsLayout;
    private long mCurrentKeepPostsTime;
    private TextView textKeepPostsTime;
    /**
     * Binds the views and installs the slider's remove and full-screen callbacks, the text watcher
     * and the three add buttons. It reads postTarget, so onCreate must fill that from the intent
     * extras first.
     */
    private void initComponent(){
        layout_dots = findViewById(R.id.layout_dots);


        publishPostPromptLayout =  findViewById(R.id.publishPostPromptLayout);
        publishPostPromptLayout.setVisibility(View.GONE);

        imageSlideLayout =  findViewById(R.id.imageSlideLayout);
        imageSlideLayout.setVisibility(View.GONE);

        postAreaLayout = findViewById(R.id.postAreaLayout);

        viewPager = findViewById(R.id.pager);


        chooseFormPhotoBtn = findViewById(R.id.chooseFormPhotoBtn);
        chooseFormCameraBtn = findViewById(R.id.chooseFormCameraBtn);
        chooseFormFileBtn = findViewById(R.id.chooseFormFileBtn);

        textDisplayName = findViewById(R.id.textDisplayName);
        // A contact whose account name starts with the given prefix shows a fixed title string.
        // Any other known contact shows its display name, and an unknown target shows the raw
        // postTarget text.
        Contact targetContact = GlobalData.getInstance(account).getContact(postTarget);
        if(targetContact != null){
            if (targetContact.getAccountName().toLowerCase().startsWith("#secretbase_")){
                textDisplayName.setText(R.string.secret_base_title);
            }else {
                textDisplayName.setText(targetContact.getNameForDisplay());
            }
        }else {
            textDisplayName.setText(postTarget);
        }
        // no post target: hide the receiver row
        if(postTarget.isEmpty()){
            findViewById(R.id.chooseReceiverLayout).setVisibility(View.GONE);
        }

        textCurrentCount = findViewById(R.id.textCurrentCount);
        textTotalCount = findViewById(R.id.textTotalCount);

        // The adapter starts with an empty list. reloadImageSlideLayout later gives it the real
        // items and attaches it to the pager.
        adapterImageSlider = new AdapterImageSlider(EditPostActivity.this, new ArrayList<>());
        adapterImageSlider.setOnItemClickListener(new AdapterImageSlider.OnItemClickListener() {
            @Override
            public void onItemClick(View view, Image image) {
                // Matches by file path and walks copies, so removing from the real lists does not
                // break the loops. For example, removing an original image drops it from the
                // display list (mCurrentFilesCount goes down by one) and moves it from the origin
                // list to the remove list. The new list has no match, so mCurrentAddFilesCount
                // stays the same.
                synchronized (mImageListLock) {
                List<PostFileBean> removeList = new ArrayList<>(postDisplayImageItemList);
                for ( PostFileBean postFileBean: removeList){
                    if(postFileBean.getFilePath().equals(image.imgPath)){
                        postDisplayImageItemList.remove(postFileBean);
                        mCurrentFilesCount--;
                    }
                }
                // Only images added on this screen are in the new list, so only they give back one
                // of the 10 add slots.
                removeList = new ArrayList<>(postNewImageItemList);
                for ( PostFileBean postFileBean: removeList){
                    if(postFileBean.getFilePath().equals(image.imgPath)){
                        postNewImageItemList.remove(postFileBean);
                        mCurrentAddFilesCount--;
                    }
                }
                // Moving an original into postRemoveImageItemList is what makes SEND_POST delete
                // it on the server. Without this it would vanish from the slider but stay on the
                // post.
                removeList = new ArrayList<>(postOriginImageItemList);
                for ( PostFileBean postFileBean: removeList){
                    if(postFileBean.getFilePath().equals(image.imgPath)){
                        postOriginImageItemList.remove(postFileBean);
                        postRemoveImageItemList.add(postFileBean);
                    }
                }
                }
                // Rebuilds the slider from the shrunk display list. When the list is now empty,
                // the slider is hidden instead.
                reloadImageSlideLayout(postDisplayImageItemList);
            }

            @Override
            public void goImageFullScreen(View view, Image image) {
                goImageFullScreenActivity(view,image);
            }
        });
        fileListLayout =  findViewById(R.id.fileListLayout);
        editMessage =  findViewById(R.id.contentCreatePost);
        // Updates the Done item only when the edit is a pure insert (before is 0) or a pure delete
        // (count is 0). Typing one letter gives before=0, count=1 and runs checkContent, while
        // replacing a selection with other text does not.
        editMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (before == 0 || count == 0) {
                    checkContent();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Each picker first checks the 10-item limit on mCurrentAddFilesCount. The gallery button
        // checks storage permission before the limit, and the camera and file buttons check the
        // limit first.
        chooseFormPhotoBtn.setOnClickListener(view -> chooseFromPhotoClicked());
        chooseFormCameraBtn.setOnClickListener(view -> chooseFormCameraClicked());
        chooseFormFileBtn.setOnClickListener(view -> chooseFormFileClicked());

        textKeepPostsTime =  findViewById(R.id.textKeepPostsTime);
        keepPostsLayout =  findViewById(R.id.keepPostsLayout);
        // The keep-posts time and page-number rows start hidden. The number row becomes visible
        // only when the slider has more than one image.
        keepPostsLayout.setVisibility(View.GONE);

        layout_numbers =  findViewById(R.id.layout_numbers);
        layout_numbers.setVisibility(View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // If the intent has no extras, noteId stays 0 and postBean is not loaded here. onResume
        // looks it up again either way.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_post);
        if (getIntent() != null && getIntent().getExtras() != null) {
            roomId = getIntent().getExtras().getString("EXTRA_ROOM_ID");
            postTarget = getIntent().getExtras().getString("EXTRA_POST_TARGET");
            noteId = getIntent().getExtras().getLong("PARAM_POST_NOTE_ID");
            postBean = GlobalData.getInstance(account).getPostBean(noteId);
        }
        startHandlerThread();
        initToolbar();
        initComponent();
        // needLoadPage makes the first onResume load the post exactly once. Later resumes, such as
        // returning from a picker, must not queue DISPATCH_FILES again, or every original file
        // would be added to the lists a second time.
        needLoadPage=true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Queues DISPATCH_FILES, LOAD_IMAGE and LOAD_POST_FILE in that order on the single looper,
        // so the lists are filled before either view is built. loadTextContent runs at once on the
        // UI thread.
        postBean = GlobalData.getInstance(account).getPostBean(noteId);
        if(needLoadPage){
            handleFiles();
            loadImageSlideLayout();
            loadFileLayout();
            loadTextContent();
            // This is read after loadTextContent fills the editor, so it holds the post's message
            // as loaded. SEND_POST compares against this value to decide whether to update the text.
            postOriginContent=editMessage.getText().toString();
            needLoadPage=false;
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping the looper drops any messages still queued, so work queued but not yet run,
        // such as a publish, will not start after the screen is gone.
        super.onDestroy();
        if (mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    /**
     * Queues the slider build from postDisplayImageItemList on the background thread.
     */
    private void loadImageSlideLayout(){
        Message message = new Message();
        message.what = LOAD_IMAGE;
        mBackgroundHandler.sendMessage(message);
    }
    /**
     * Queues the rebuild of the non-image file list, which itself is posted back to the UI thread.
     */
    private void loadFileLayout(){
        Message message = new Message();
        message.what = LOAD_POST_FILE;
        mBackgroundHandler.sendMessage(message);
    }
    /**
     * Fills the editor with the post's stored message. onResume reads the editor right after this
     * to record the original text.
     */
    private void loadTextContent(){
        editMessage.setText(postBean.getMsg());
    }
    /**
     * Queues the sorting of the post's existing files into image and non-image lists.
     */
    private void handleFiles(){
        Message message = new Message();
        message.what = DISPATCH_FILES;
        mBackgroundHandler.sendMessage(message);
    }

    /**
     * Opens the keep-time picker with the current value. Its result comes back under request code
     * 45 and is handled by handleReqChooseDayTime.
     */
    private void goChooseDayTimeActivity() {
        Intent intent = new Intent(EditPostActivity.this, ChooseDayTimeActivity.class);
        intent.putExtra("PARAM_CURRENT_CHOOSE_TIME", mCurrentKeepPostsTime);
        intent.putExtra("PARAM_DAY_TIME_LIST_INDEX", 1);
        intent.putExtra("PARAM_DAY_TIME_TITLE", getString(R.string.item_keep_posts));
        goActivityForResult(intent, 45);
    }

    /**
     * Without storage permission this only asks for it and returns, so the user taps again after
     * granting. With permission, the gallery is opened with the slots left: 7 already added gives
     * a cap of 3.
     */
    private void chooseFromPhotoClicked() {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            }, 0);
        } else {
            // useOutsideApp is a BaseActivity field, set before leaving for another app. The
            // camera path sets it the same way.
            useOutsideApp = true;
            if (mCurrentAddFilesCount< 10) {
                PictureUtil.launchImageAppFromCreatePost(this, 10-mCurrentAddFilesCount);
            } else {
                showToast(R.string.post_files_upper_limit_prompt, Toast.LENGTH_SHORT);
            }
        }
    }

    /**
     * The limit is checked before the permission prompt, so a user at 10 added items sees the
     * limit toast and no permission dialog.
     */
    private void chooseFormCameraClicked() {
        if (mCurrentAddFilesCount< 10) {
            takePhoto();
        } else {
            showToast(R.string.post_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }


    /**
     * Asks for camera and storage permission together and returns if any is missing. Otherwise it
     * launches the camera and keeps the returned output path for handleReqTakePicture.
     */
    private void takePhoto() {
        if (!PermissionUtil.checkPermission(this, new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE})) {
            PermissionUtil.askPermission(this, new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            }, 0);
        } else {
            useOutsideApp = true;
            mCurrentPhotoPath=PictureUtil.launchCameraApp(this);
        }
    }

    /**
     * Opens the system file picker only while fewer than 10 items have been added.
     */
    private void chooseFormFileClicked() {
        if (mCurrentAddFilesCount< 10) {
            showFileChooser();
        } else {
            showToast(R.string.post_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Publishing runs off the UI thread through SEND_POST. Every other item falls through to
        // the base class.
        int id = item.getItemId();
        if (id == R.id.publish_action) {
            // The dialog is hidden when the screen finishes or when publishing stops early.
            showNonCancelableProgress();
            sendPost();
        }


        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The Done item starts disabled in the disabled colour. checkContent is what enables it,
        // and it does nothing until this method has stored mMenuDoneItem.
        getMenuInflater().inflate(R.menu.menu_post_action, menu);
        mMenuDoneItem = (MenuItem) menu.findItem(R.id.publish_action);
        SpannableString menuString = new SpannableString(getString(R.string.btn_done));
        menuString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, menuString.length(), 0);
        mMenuDoneItem.setTitle(menuString);
        mMenuDoneItem.setEnabled(false);

        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Done is enabled when at least one non-image file or shown image exists, or the text is not
     * blank. The title is recoloured to match, so the colour always follows the enabled state. It
     * returns false without touching anything while the menu is not yet created.
     */
    private boolean checkContent(){
        if (mMenuDoneItem == null) return false;
        boolean doneItemEnabled = true;
        if (postFileBeanList.size()==0&&postDisplayImageItemList.size()==0&& StringUtil.isBlank(editMessage.getText().toString())) {
            doneItemEnabled = false;
        }

        if (doneItemEnabled) {
            SpannableString menuString = new SpannableString(getString(R.string.btn_done));
            menuString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, menuString.length(), 0);
            mMenuDoneItem.setTitle(menuString);
        } else {
            SpannableString menuString = new SpannableString(getString(R.string.btn_done));
            menuString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, menuString.length(), 0);
            mMenuDoneItem.setTitle(menuString);
        }

        mMenuDoneItem.setEnabled(doneItemEnabled);

        return doneItemEnabled;
    }
    /**
     * Shows a one-based "current / total" counter only when there are two or more pages. For
     * example, size 4 at position 3 shows 4 of 4. With a single image it is INVISIBLE, not GONE,
     * so the layout keeps its space.
     */
    private void addBottomNumber(int size,int position) {
        if(size>1){
            layout_numbers.setVisibility(View.VISIBLE);
            textTotalCount.setText(String.valueOf(size));
            textCurrentCount.setText(String.valueOf(position+1));
        }else {
            layout_numbers.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Queues publishing on the background thread. The publish chain runs in SEND_POST and the
     * methods it calls.
     */
    private void sendPost() {
        Message message = new Message();
        message.what = SEND_POST;
        mBackgroundHandler.sendMessage(message);
    }

    /**
     * Called from the background looper, worker threads and click handlers. It copies the paths
     * under the lock and leaves the Done-state refresh and the adapter swap to the UI thread. On
     * an empty list it hides the slider and returns before any page listener is added.
     */
    private void reloadImageSlideLayout(List<PostFileBean> postFileBeanList){
        runOnUiThread(new Runnable() {
            public void run() {
                checkContent();
            }
        });
        List<Image> messageList = new ArrayList<>();
        synchronized (mImageListLock) {
        if(postFileBeanList.size()==0){
            imageSlideLayout.setVisibility(View.GONE);
            return;
        }
        for ( PostFileBean item:
                postFileBeanList) {
            Image message = new Image();
            message.imgPath = item.getFilePath();
            messageList.add(message);
        }
        }

        // The pager jumps to the last page so that a just-added image is the one shown. With 4
        // images it selects index 3 and the counter reads 4 of 4.
        runOnUiThread(new Runnable() {
            public void run() {
                adapterImageSlider.setItems(messageList);
                viewPager.setAdapter(adapterImageSlider);
                imageSlideLayout.setVisibility(View.VISIBLE);
                viewPager.setCurrentItem(messageList.size()-1);
                addBottomNumber(adapterImageSlider.getCount(),messageList.size()-1);
            }
        });
        // keep the page number indicator in sync with the pager
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                addBottomNumber(adapterImageSlider.getCount(),position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Builds a fresh vertical column with one row per file and adds it to parent. Callers clear
     * parent first so that only one column ever exists. Files with an empty name get no row. This
     * does not affect camera and gallery items, which go to the image lists.
     */
    private void addPostFileLayout(FrameLayout parent, List<PostFileBean> fileList){
        runOnUiThread(new Runnable() {
            public void run() {
                checkContent();
            }
        });
        LinearLayout parentLinear = new LinearLayout(EditPostActivity.this);
        LinearLayout.LayoutParams paramsForLinear = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        parentLinear.setLayoutParams(paramsForLinear);
        parentLinear.setOrientation(LinearLayout.VERTICAL);
        for (PostFileBean item:
                fileList) {
            if(!item.getFilename().isEmpty()){

            View view = LayoutInflater.from(EditPostActivity.this).inflate(R.layout.post_file_layout, parent, false);
            view.setBackgroundResource(R.drawable.post_file_background);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }

            });


            TextView textTitle = view.findViewById(R.id.postFileTitleTxt);


            ImageView itemIcon = view.findViewById(R.id.postFileImage);
            ImageView imageRemoveFile= view.findViewById(R.id.postFileRemove);
            imageRemoveFile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row disappears at once, but the list change happens later in
                    // REMOVE_POST_FILE on the background thread. One message is queued for every
                    // bean in postFileBeanList whose file name equals this row's name, so two
                    // files with the same name are both removed.
                    parentLinear.removeView(view);
                    for (PostFileBean postFileBean: postFileBeanList){
                        if(postFileBean.getFilename().equals(item.getFilename())){
                            Message message = new Message();
                            message.what = REMOVE_POST_FILE;
                            message.obj = postFileBean;
                            mBackgroundHandler.sendMessage(message);
                        }
                    }
                }
            });


            textTitle.setText(item.getFilename());
            itemIcon.setImageResource(Tools.getFileIconResource(item.getFilename()));

        parentLinear.addView(view);
        }

        }
        parent.addView(parentLinear);

    }

    /*****  File Chooser **************/

    private void showFileChooser() {
        // Accepts any MIME type but only openable content. The chosen Uri comes back under request
        // code 38.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(intent, "Select a File to Upload"),
                    38);
        } catch (ActivityNotFoundException e) {
            // Shown when no app can handle the picker intent.
            Toast.makeText(this, "Please install a File Manager.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Creates the single background looper that all numbered messages run on. Because there is one
     * thread, the message cases never overlap one another, but click handlers and other worker
     * threads still reach the same lists.
     */
    public void startHandlerThread() {
        mHandlerThread = new HandlerThread("HandlerThread");
        mHandlerThread.start();

        mBackgroundHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case ADD_POST_FILE:{
                        // Resolves the picked content Uri to a local file path through
                        // PictureUtil. The file's name becomes the bean's file name, which is what
                        // the file row displays and what the row's remove button matches on.
                        Uri result= (Uri) msg.obj;
                        File file = new File(
                                PictureUtil.getPathFromInputStreamUri(
                                        SecureCommApplication.getContext(),
                                        result));
                        PostFileBean data = new PostFileBean(0L,"",0L,file.getName(),0L,0L);
                        data.setFilePath(file.getPath());
                        if (postFileBeanList != null) {
                            // A picked file goes into both postFileBeanList, the shown list, and
                            // postNewFileItemList, which SEND_POST uploads. Both counters go up,
                            // so it uses one of the 10 add slots.
                            postFileBeanList.add(data);
                            mCurrentFilesCount++;
                            mCurrentAddFilesCount++;
                        }
                        if (postNewFileItemList != null) {
                            postNewFileItemList.add(data);
                        }

                        // The file column is rebuilt from scratch on the UI thread and scrolled to
                        // the bottom, so the new row is in view.
                        runOnUiThread(() -> {
                            if (fileListLayout != null) {
                                fileListLayout.removeAllViews();
                                addPostFileLayout(fileListLayout, postFileBeanList);
                                if (postAreaLayout != null)
                                    postAreaLayout.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                        break;
                    }

                    case REMOVE_POST_FILE:{
                        // The bean is always taken from postFileBeanList, so removing it by
                        // identity from that list succeeds.
                        PostFileBean picturePath=(PostFileBean)msg.obj;
                        if (postFileBeanList != null) {
                            postFileBeanList.remove(picturePath);
                            mCurrentFilesCount--;
                        }
                        List<PostFileBean> tempList = new ArrayList<>(postNewFileItemList);
                        for ( PostFileBean postFileBean: tempList){
                            if(postFileBean.getFilePath().equals(picturePath.getFilePath())){
                                // The add counter goes down only when the bean really was in the
                                // new list. An original file never gives back an add slot.
                                if (postNewFileItemList.remove(picturePath)) {
                                    mCurrentAddFilesCount--;
                                }
                            }
                        }
                        tempList = new ArrayList<>(postOriginFileItemList);
                        for ( PostFileBean postFileBean: tempList){
                            // Originals match by object id and are moved to
                            // postRemoveFileItemList, which SEND_POST turns into a server delete.
                            if(postFileBean.getObjectId().equals(picturePath.getObjectId())){
                                postOriginFileItemList.remove(picturePath);
                                postRemoveFileItemList.add(picturePath);
                            }
                        }
                        runOnUiThread(new Runnable() {
                            public void run() {
                                checkContent();
                            }
                        });
                        break;
                    }
                    case SEND_POST:{
                        ArrayList<PostFileBean> tempList;
                        // The removed images and files are merged into one snapshot. That snapshot
                        // is what deletePostFiles sends, now or after the upload succeeds.
                        synchronized (mImageListLock) {
                            tempList = new ArrayList<>(postRemoveImageItemList);
                        }
                        tempList.addAll(postRemoveFileItemList);
                        // content is too long
                        if (editMessage.getText().toString().length() > 5000){
                            // The early return ends this message like break does. The progress
                            // dialog is hidden so the user can shorten the text and publish again.
                            showTextLimitToast();
                            hideProgressDialog();
                            return;
                        }
                        // add file
                        if(postNewImageItemList.size()>0||postNewFileItemList.size()>0){
                            // Any new image or file starts the chain with the upload. addPostFile
                            // then runs the delete step and then the text step from its own
                            // success callback, so each server call starts only after the one
                            // before it succeeds.
                            addPostFile(tempList,postBean.getZipPassword());
                        }else {
                            // remove file
                            if(tempList.size()>0){
                                // With nothing to upload but something removed, the chain starts
                                // at the delete step. For example, deleting one original file and
                                // editing the text calls deletePostFiles and then
                                // updatePostContent.
                                deletePostFiles(tempList,postBean.getZipPassword());
                            }else {//update content
                                // The text is sent only when it differs from postOriginContent.
                                // When nothing changed at all, the screen closes with RESULT_OK
                                // and no server call is made.
                                if(!postOriginContent.equals(editMessage.getText().toString())){
                                    updatePostContent(editMessage.getText().toString(),postBean.getZipPassword());
                                }else {
                                    //無資料修改
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            hideProgressDialog();
                                            setResult(RESULT_OK);
                                            finishWithAnimate();
                                        }
                                    });
                                }
                            }
                        }
                        break;
                    }
                    case LOAD_IMAGE:{
                        // Runs after DISPATCH_FILES on the same looper, so images found in the
                        // local cache are already in the display list. Images still downloading
                        // add themselves and reload the slider when they arrive.
                        reloadImageSlideLayout(postDisplayImageItemList);
                        break;
                    }
                    case LOAD_POST_FILE:{
                        // Only fileListLayout is checked for null before the rebuild, which runs
                        // on the UI thread.
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if (fileListLayout != null) {
                                    fileListLayout.removeAllViews();
                                    addPostFileLayout(fileListLayout,postFileBeanList);
                                }
                            }
                        });

                        break;
                    }
                    case DISPATCH_FILES:{


                            // The file type is chosen from the text after the last dot of the
                            // trimmed, lower-cased name. "Photo.JPG " gives ".jpg" and becomes an
                            // image, "a.tar.gz" gives ".gz" and becomes a file, and a name with no
                            // dot gives "" and also becomes a file.
                            if(postBean!=null){
                                for(PostFileBean item:postBean.getFiles()){
                                    String extension = "";
                                    String filename = item.getFilename().trim().toLowerCase();
                                    if (filename.contains(".")) {
                                        extension = filename.substring(filename.lastIndexOf("."));
                                    }

                                    switch (extension) {
                                        case ".jpg":
                                        case ".jpeg":
                                        case ".png":
                                        case ".bmp":
                                        case ".gif":
                                            getPreviewImage(item);
                                            break;
                                        default:
                                            // Non-image originals are never downloaded here, so
                                            // their path is cleared. They are shown by name and
                                            // matched by object id when removed.
                                            item.setFilePath("");
                                            postFileBeanList.add(item);
                                            postOriginFileItemList.add(item);
                                            mCurrentFilesCount++;
                                            break;
                                    }
                                }
                            }

                        break;
                    }
                }
            }
        };
    }
    /**
     * Tries the local cache first, at the post directory, then a folder named after the note id,
     * then a folder named after the object id, using its first entry. A cache hit adds the image
     * at once with no slider reload, because LOAD_IMAGE is already queued after DISPATCH_FILES. A
     * miss downloads the file through the listener built here.
     */
    private void getPreviewImage(PostFileBean data){
        AccountManager.OnResponseListener mListener=new AccountManager.OnResponseListener(){
            // The retry counter lives in this anonymous listener, which passes itself to the
            // retried download, so all attempts for one file share the counter.
            int retry=0;
            @Override
            public void onRequestSuccess(Object t) {
                new Thread(() -> {
                    try {
                        // Only a post with a zip password is extracted and shown. With a null
                        // password the downloaded file is not added to any list.
                        if (postBean.getZipPassword() != null) {

                            File file = new File((String) t);
                            // The archive is extracted into a folder named after the object id,
                            // beside the downloaded file, and the first entry of that folder is
                            // taken as the image.
                            File parentFolder = new File(file.getParent(), data.getObjectId());
                            // 使用密码解压媒体到父目录下
                            ZipUtil.extractAll((String) t, parentFolder.getAbsolutePath(), postBean.getZipPassword());

                            String[] files = parentFolder.list();
                            File mediaFile = new File(parentFolder, files[0]);
                            // 更新目标路径
                            data.setFilePath(mediaFile.toString());
                            synchronized (mImageListLock) {
                                postOriginImageItemList.add(data);
                                postDisplayImageItemList.add(data);
                                mCurrentFilesCount++;
                            }
                            // Runs on this worker thread, after the image joined both the origin
                            // and display lists under the lock, so the slider now includes it.
                            reloadImageSlideLayout(postDisplayImageItemList);
                            // Clear source file
                            new File(t.toString()).deleteOnExit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }).start();
            }

            @Override
            public void onRequestFail(Exception e) {
                // Trace of a file that keeps failing: failures at retry 0, 1 and 2 start a new
                // download and raise the counter. The fourth failure sees retry 3 and shows the
                // error toast. That makes 4 attempts in all. A FileNotFoundException goes to the
                // toast at once.
                if (retry < 3 && !(e instanceof FileNotFoundException)) {
                    // 重新下载媒体文件
                    FileManager.getInstance().downloadPostFile(this, data, null, account);
                }else{
                    showErrorToast();
                }
                retry++;
            }
        };
        // 判断本地媒体是否存在
        File parentPostFile = getDir(ConstantUtil.getFilePath(account, "post"),
                Context.MODE_PRIVATE);
        // The note id and the object id together name the cache path checked here.
        File noteFile = new File(parentPostFile, String.valueOf(data.getNoteId()));
        try {
            // Any exception while checking the cache is only logged and falls through to a
            // download. For example, an empty object-id folder makes the first-entry lookup throw,
            // and the image is then fetched from the server.
            if (noteFile.exists() && noteFile.isDirectory()) {
                File mediaTempFile = new File(noteFile, data.getObjectId());
                if (mediaTempFile.exists() && mediaTempFile.isDirectory()) {
                    File mediaFile = mediaTempFile.listFiles()[0];
                    if (mediaFile.exists() && mediaFile.isFile()) {
                        data.setFilePath(mediaFile.toString());
                        synchronized (mImageListLock) {
                            postOriginImageItemList.add(data);
                            postDisplayImageItemList.add(data);
                            mCurrentFilesCount++;
                        }
                        // A cache hit returns before the download, so getImageFile runs only when
                        // no cached file was found.
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 本地媒体不存在，请求后台
        getImageFile(mListener,data);

    }
    /**
     * Starts the download. The result goes back to the given listener, whose success and failure
     * callbacks do the extraction and the retries.
     */
    private void getImageFile(AccountManager.OnResponseListener mListener,PostFileBean data){
        FileManager.getInstance().downloadPostFile(mListener, data, null, account);
    }

    /**
     * First step of the publish chain. Non-GIF new images are replaced by a scaled copy, while
     * GIFs and other files are sent as they are. The original file name is always the name sent.
     * Each file is zipped separately with the post's password and uploaded for this note.
     */
    private void addPostFile(ArrayList<PostFileBean> tempList,String password) {
        ArrayList<String> fileNames = new ArrayList<>();
        ArrayList<File> files;
        files = new ArrayList<>();
        List<PostFileBean> newImageItems;
        synchronized (mImageListLock) {
            // The new image list is copied under the lock, because worker threads from the pickers
            // may still be appending to it.
            newImageItems = new ArrayList<>(postNewImageItemList);
        }
        for (PostFileBean item : newImageItems) {
            File file = new File(item.getFilePath());
            if (Tools.isGifImageFileName(file.getName())) {
                files.add(file);
            } else {
                files.add(PictureUtil.getScaledImage(item.getFilePath(),account));
            }
            fileNames.add(file.getName());
        }
        for (PostFileBean item : postNewFileItemList) {
            File file = new File(item.getFilePath());
            files.add(file);
            fileNames.add(file.getName());
        }

        // 创建一个.zip文件
        ArrayList<File> zipFiles = createZipFile(files, password);
        // One failed archive makes the lists differ in length, and the whole upload is abandoned.
        // With 3 files and one ZipException, 2 archives come back and publishing stops before any
        // upload.
        if (zipFiles.size() != files.size()) {
            onPublishFailed();
            return;
        }
        FileManager.OnResponseListener mListener=new FileManager.OnResponseListener(){
            @Override
            public void onRequestSuccess(Object t) {
                CreatePostData createPostData = (CreatePostData) t;
                // tempList is the removal snapshot taken when SEND_POST ran, so removals made
                // while the upload was running are not part of this publish.
                if(tempList.size()>0){
                    deletePostFiles(tempList,password);
                }else {
                    if(!postOriginContent.equals(editMessage.getText().toString())){
                        updatePostContent(editMessage.getText().toString(),password);
                    }else {
                        //無資料修改
                        runOnUiThread(new Runnable() {
                            public void run() {
                                hideProgressDialog();
                                setResult(RESULT_OK);
                                finishWithAnimate();
                            }
                        });
                    }
                }
            }

            @Override
            public void onRequestFail(String msg) {
                Log.i(TAG, "onRequestFail: " + msg);
                onPublishFailed();
            }

        };
        FileManager.getInstance().addPostFiles(mListener,account,noteId,
                PreferenceUtil.getInstance().getToken(account),zipFiles, fileNames);
    }

    /**
     * The server identifies the files to delete by object id, so the name list holds object ids,
     * not file names. The password is only passed on to the text step.
     */
    private void deletePostFiles(ArrayList<PostFileBean> tempList,String password) {
        ArrayList<String> fileNames = new ArrayList<>();
        for (PostFileBean item : tempList) {
            fileNames.add(item.getObjectId());
        }

        FileManager.OnResponseListener mListener=new FileManager.OnResponseListener(){
            @Override
            public void onRequestSuccess(Object t) {
                DefaultData defaultData = (DefaultData) t;

                // The final text is compared with the original again, so an edit with no text
                // change finishes here with RESULT_OK.
                if(!postOriginContent.equals(editMessage.getText().toString())){
                    updatePostContent(editMessage.getText().toString(),password);
                }else {
                    //無資料修改
                    runOnUiThread(new Runnable() {
                        public void run() {
                            hideProgressDialog();
                            setResult(RESULT_OK);
                            finishWithAnimate();
                        }
                    });
                }

            }

            @Override
            public void onRequestFail(String msg) {
                Log.i(TAG, "onRequestFail: " + msg);
                onPublishFailed();
            }

        };
        FileManager.getInstance().deletePostFiles(mListener,account, fileNames,
                PreferenceUtil.getInstance().getToken(account));
    }
    /**
     * Wraps the text and the zip password into the post's media JSON and encrypts that into the
     * hash_content envelope. Then it replaces the post content on the server, sending the
     * keep-posts time with it.
     */
    private void updatePostContent(String msg,String password) {
        String mediaInfo =  createMediaInfo(msg,password);
        String content = createEncodePostMsg(mediaInfo);
        // createEncodePostMsg returns an empty JSON object when any step of the encryption throws,
        // so "{}" means encryption failed and nothing is sent.
        if ("{}".equals(content)) {
            onPublishFailed();
            return;
        }
        FileManager.OnResponseListener mListener=new FileManager.OnResponseListener(){
            @Override
            public void onRequestSuccess(Object t) {
                DefaultData defaultData = (DefaultData) t;
                // Logs marketing mission 4 for this account before the screen closes with
                // RESULT_OK.
                Tools.setMarketingMissionLog(4L,account);
                runOnUiThread(new Runnable() {
                    public void run() {
                        hideProgressDialog();
                        setResult(RESULT_OK);
                        finishWithAnimate();

                    }
                });
            }

            @Override
            public void onRequestFail(String msg) {
                Log.i(TAG, "onRequestFail: " + msg);
                onPublishFailed();
            }

        };
        FileManager.getInstance().updatePostContent(mListener,account,noteId,
                content, 0L,PreferenceUtil.getInstance().getToken(account),
                mCurrentKeepPostsTime);
    }

    /**
     * Used by every failing step of the chain. The screen stays open with its lists as they are,
     * so the user can publish again.
     */
    private void onPublishFailed() {
        hideProgressDialog();
        showErrorToast();
    }

    /**
     * Each file becomes its own archive beside it, named with ".zip" appended: /x/a.png becomes
     * /x/a.png.zip. Any old archive at that path is deleted first. A file that fails to zip is
     * logged and left out, so the result can be shorter than the input.
     */
    private ArrayList<File> createZipFile(ArrayList<File> files, String password) {
        ArrayList<File> resultFiles = new ArrayList<>();
        // 创建一个.zip文件
        for (File file : files) {
            File zipFile = new File(file.getAbsolutePath() + ".zip");
            if (zipFile.exists()) {
                zipFile.delete();
            }
            try {

                ZipUtil.zipFile(zipFile.getAbsolutePath(), file,password);
                resultFiles.add(zipFile);
            } catch (ZipException e) {
                e.printStackTrace();
            }
        }
        return resultFiles;
    }
    private String createEncodePostMsg(String msg){
        // 必须封装成 {"hash_content":"","hash_content_key":""} 这种格式,然后发送到服务端
        SecureKeyUtil secureKeyUtil=SecureKeyUtil.getInstance();
        JSONObject params = new JSONObject();

        try {
            // The content key is derived from the room id and the account and sent in clear next
            // to the ciphertext. decodePost uses it together with the room's post AES key to
            // rebuild the same two shuffled values.
            String hash_content_key = secureKeyUtil.createHashContentKey(roomId,account);
            String postAesKey = DataManager.getInstance().getPostAesKey(roomId);
            // keyShuffle returns two hex strings. Both are turned into bytes and passed as the
            // first two arguments of encryptAESMessage.
            String[] shuffleKey =secureKeyUtil.keyShuffle(postAesKey, hash_content_key);
            String hash_content=secureKeyUtil.encryptAESMessage(
                    secureKeyUtil.convertHexStringToByte(shuffleKey[0]),
                    secureKeyUtil.convertHexStringToByte(shuffleKey[1]),msg);
            params.put("hash_content", hash_content);
            params.put("hash_content_key", hash_content_key);

        } catch (Exception e) {

        }

        // If any call above throws, nothing was put into params and this returns "{}".
        // updatePostContent checks for that string.
        return params.toString();
    }
    /**
     * parse_mode is always sent as an empty string. A JSON failure here is swallowed, and the
     * possibly partial object is returned.
     */
    private String createMediaInfo(String msg, String password) {
        JSONObject json = new JSONObject();
        try {
            json.put("msg", msg);
            json.put("zip_password", password);
            json.put("parse_mode", "");

        } catch (Exception e) {

        }
        return json.toString();
    }
    /**
     * Reverses createEncodePostMsg. It reads both fields, decrypts hash_content with the same
     * shuffled key of the given room, writes the plain text back into the same object and returns
     * it as a JSON string. On any failure it returns "".
     */
    private String decodePost(String hashContent,String roomId){
        String message = "";
        try {
            SecureKeyUtil secureKeyUtil=SecureKeyUtil.getInstance();
            // get the aes key
            String postAesKey = DataManager.getInstance().getPostAesKey(roomId);
            JSONObject hashContentObject = new JSONObject(hashContent);
            String hash_content_key = hashContentObject.getString("hash_content_key");
            String hash_content = hashContentObject.getString("hash_content");
            String shuffleKey[] =secureKeyUtil.keyShuffle(postAesKey, hash_content_key);
            String hashContent2=secureKeyUtil.decryptAESMessage(
                    secureKeyUtil.convertHexStringToByte(shuffleKey[0]),
                    secureKeyUtil.convertHexStringToByte(shuffleKey[1]),hash_content);
            hashContentObject.put("hash_content", hashContent2);
            message = hashContentObject.toString();

        } catch (Exception e) {
        }
        return message;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes: 45 is the keep-time picker, 38 the file picker, 3 the image viewer or
        // selection screen, and 2 the camera.
        switch (requestCode) {
            case 45:
                handleReqChooseDayTime(resultCode, data);
                break;
            case 38:
                if (resultCode == RESULT_OK) {
                    try {
                        // A null data intent throws inside this try and is only logged. A valid
                        // Uri is handed to ADD_POST_FILE, because resolving it to a file runs on
                        // the background thread.
                        Uri result = data.getData();
                        Message message = new Message();
                        message.what = ADD_POST_FILE;
                        message.obj = result;
                        mBackgroundHandler.sendMessage(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 3:
                handleReqSelectPicture(resultCode, data);
                break;
            case 2:
                handleReqTakePicture(resultCode);
                break;
            default:
                break;
        }

    }

    // handle request code take picture
    private void handleReqTakePicture(int resultCode) {
        // Works on a separate thread. If the camera launch returned an empty path, nothing is
        // added. The new bean has an empty file name, so it belongs in the image lists only, never
        // in the file list.
        if (resultCode == RESULT_OK) {
            new Thread() {

                @Override
                public void run() {

                    if (!mCurrentPhotoPath.isEmpty()){
                        PostFileBean data = new PostFileBean(0L,"",0L,"",0L,0L);
                        data.setFilePath(mCurrentPhotoPath);
                        synchronized (mImageListLock) {
                            postDisplayImageItemList.add(data);
                            postNewImageItemList.add(data);
                            mCurrentFilesCount++;
                            mCurrentAddFilesCount++;
                        }
                        reloadImageSlideLayout(postDisplayImageItemList);
                    }
                }
            }.start();

        }
    }
    /**
     * A null intent returns before the result code is checked. A single "imagePath" extra adds one
     * image right away. Otherwise the "data" extra is split on '|' on a worker thread, so
     * "a.jpg|b.jpg" adds two images. Each image uses one of the add slots, and the slider reloads
     * once at the end.
     */
    private void handleReqSelectPicture(int resultCode, Intent data) {
        if (null == data) return;
        if (resultCode == RESULT_OK) {
            Log.writeEventLogToFireBase(Log.K_group_send_photo_msg, null, this);
            String imagePath = data.getStringExtra("imagePath");
            String message = data.getStringExtra("imageMessage");
            if (imagePath != null && !imagePath.isEmpty()) {
                PostFileBean picturePath = new PostFileBean(0L,"",0L,"",0L,0L);
                picturePath.setFilePath(imagePath);
                synchronized (mImageListLock) {
                    postDisplayImageItemList.add(picturePath);
                    postNewImageItemList.add(picturePath);
                    mCurrentFilesCount++;
                    mCurrentAddFilesCount++;
                }
                reloadImageSlideLayout(postDisplayImageItemList);

            } else {

                String allPathData = data.getStringExtra("data");
                if (allPathData != null) {
                    new Thread() {
                        @Override
                        public void run() {
                            String[] fileArray = allPathData.split("\\|");
                            for (String filePath : fileArray) {
                                PostFileBean picturePath = new PostFileBean(0L,"",0L,"",0L,0L);
                                picturePath.setFilePath(filePath);
                                synchronized (mImageListLock) {
                                    postDisplayImageItemList.add(picturePath);
                                    postNewImageItemList.add(picturePath);
                                    mCurrentFilesCount++;
                                    mCurrentAddFilesCount++;
                                }
                            }
                            reloadImageSlideLayout(postDisplayImageItemList);
                        }
                    }.start();
                }
            }
        }
    }

    /**
     * The chosen keep time is stored, shown as a label and included in the next text update. A
     * missing extra falls back to the constant given here, and a null intent changes nothing.
     */
    private void handleReqChooseDayTime(int resultCode, Intent data) {
        if (null == data) return;
        if (resultCode == RESULT_OK) {
            mCurrentKeepPostsTime = data.getLongExtra("PARAM_CURRENT_CHOOSE_TIME", 1261440000000L);
            textKeepPostsTime.setText(Tools.getCurrentTimeName(EditPostActivity.this,mCurrentKeepPostsTime));
            checkContent();

        }
    }
}
