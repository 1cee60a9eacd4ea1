/*
 * Lets the user choose a card's cover, either one of 19 colour buttons or one of the card's
 * attached files, and attach more files from the gallery or camera. The cover is held as one
 * string in mCoverObject: "0" for none, a string of at most two characters for a colour index, or
 * a longer file identifier; handleCardCover redraws either the colour buttons or the grid from it.
 * In create mode every change stays local and goes back to the caller through onBackPressed.
 * Otherwise cover edits are sent with kanbanPutCardEdit, and new files are scaled, uploaded to
 * presigned links and registered with kanbanFileAdd, after which refreshFileBeanList writes their
 * object ids into imageList. imageList feeds the grid adapter, imageItems feeds the full-screen
 * viewer, and the add paths append to both and raise mCurrentFilesCount.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.Image;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem.FileBean;
import com.cymevia.securecomm.ui2.view.adapter.KanbanCardCoverAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class KanbanCoverActivity extends KanbanBaseActivity {

    private final static String TAG = KanbanCoverActivity.class.getSimpleName();
    private static final int thumbSize = 36;

    /**
     * Intent extra keys. The caller fills the card id, create-mode flag, cover, file list and file
     * count; onBackPressed returns the cover and the newly added files under PARAM_COVER_OBJECT
     * and PARAM_ADD_IMAGE_LIST.
     */
    public static String PARAM_CARD_ID = "PARAM_CARD_ID";
    public static String PARAM_CARD_CREATE_MODE = "PARAM_CARD_CREATE_MODE";
    public static String PARAM_COVER_OBJECT = "PARAM_COVER_OBJECT";
    public static String PARAM_IMAGE_LIST = "PARAM_IMAGE_LIST";
    public static String PARAM_ADD_IMAGE_LIST = "PARAM_ADD_IMAGE_LIST";
    public static String PARAM_CURRENT_FILE_COUNT = "PARAM_CURRENT_FILE_COUNT";
    private static AtomicInteger isLoadingKanban = new AtomicInteger();
    protected RecyclerView atListRecycleView;
    private ImageButton chatBubbleBtn1;
    private ImageButton chatBubbleBtn2;
    private ImageButton chatBubbleBtn3;
    private ImageButton chatBubbleBtn4;
    private ImageButton chatBubbleBtn5;
    private ImageButton chatBubbleBtn6;
    private ImageButton chatBubbleBtn7;
    private ImageButton chatBubbleBtn8;
    private ImageButton chatBubbleBtn9;
    private ImageButton chatBubbleBtn10;
    private ImageButton chatBubbleBtn11;
    private ImageButton chatBubbleBtn12;
    private ImageButton chatBubbleBtn13;
    private ImageButton chatBubbleBtn14;
    private ImageButton chatBubbleBtn15;
    private ImageButton chatBubbleBtn16;
    private ImageButton chatBubbleBtn17;
    private ImageButton chatBubbleBtn18;
    private ImageButton chatBubbleBtn19;
    private ViewGroup coverRemoveFrame;
    private BoardCardItem boardCardItem;
    private View bottomSheet;
    private BottomSheetBehavior mBehavior;
    private RecyclerView coverRecycleView;
    private KanbanCardCoverAdapter coverAdapter;
    private String mCurrentPhotoPath;
    private BottomSheetDialog mBottomSheetDialog;
    private int colorIndex = 0;
    private long kanbanId = 0;
    /**
     * Cover encoding shared by every path: "0" means no cover, "1" to "19" name a colour button,
     * and anything longer than two characters is a file identifier (a filename in create mode, an
     * objectId otherwise). On a saved card this value changes only after the server confirms an
     * edit, so redrawing from it restores the last confirmed cover.
     */
    private String mCoverObject = "0";
    private boolean isCreateMode = false;
    private long cardId = 0L;
    /**
     * Viewer entries, one per image, handed to ImageFullScreenActivity through GlobalData. The
     * list is kept beside imageList rather than derived from it, so the add paths must append to
     * both.
     */
    private ArrayList<Image> imageItems = new ArrayList<>();
    private Gson mGson = new Gson();
    /**
     * imageList is everything shown in the cover grid, seeded from the intent; addImageList
     * collects only files added on this screen and is returned to the caller on back.
     */
    private ArrayList<FileBean> imageList = new ArrayList<>();
    private ArrayList<FileBean> addImageList = new ArrayList<>();
    /**
     * Number of files on the card, used against the limit of 10. It starts from the intent value
     * and is raised by every accepted add.
     */
    private int mCurrentFilesCount = 0;
    private ArrayList<KanbanData> kanbanDatas = new ArrayList<>();

    /**
     * Hides the bottom function bar when the watched view's bottom edge moves down. Zero bottoms
     * are skipped so the first layout pass does nothing; for example oldBottom 1200 and bottom
     * 1800 hides it, while 1800 to 1200 leaves it alone.
     */
    public View.OnLayoutChangeListener onLayoutChange = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (oldBottom != 0 && bottom != 0 && oldBottom < bottom) {
                findViewById(R.id.bottomFunctionLayout).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Callbacks from the cover grid. Selecting a file cover also clears the colour buttons,
     * because a card has one cover that is either a colour or a file.
     */
    private KanbanCardCoverAdapter.KanbanCoverClickListener mKanbanCoverClickListener = new KanbanCardCoverAdapter.KanbanCoverClickListener() {
        @Override
        public void onCoverClick(View view, int position) {
            FileBean fileBean = coverAdapter.getItem(position);
            // Only image files open the full-screen viewer; taps on other file types do nothing.
            if (Tools.isImageFileName(fileBean.getFilename())) {
                goImageFullScreenActivity(fileBean);
            }
        }

        @Override
        public void onCoverSelectClick(View view, int position) {
            FileBean fileBean = coverAdapter.getItem(position);
            // In create mode nothing has been uploaded yet, so the filename stands in as the cover
            // id. On a saved card a file without an objectId is still uploading and cannot be
            // chosen, so the tap is ignored.
            if (isCreateMode) {
                doEditCoverObject(fileBean.getFilename());
                coverAdapter.setCoverObject(fileBean.getFilename());
            } else {
                if (fileBean.getObjectId() != null) {
                    doEditCoverObject(fileBean.getObjectId());
                    coverAdapter.setCoverObject(fileBean.getObjectId());
                }
            }
            resetAllBtn();
        }

        @Override
        public void onCoverUnSelectClick(View view, int position) {
            // Clearing the cover is the same as choosing colour "0".
            doEditCoverObject("0");
            coverAdapter.setCoverObject("0");
        }

        @Override
        public void onCoverAddClick() {
            showAddFileBottomSheet();
        }
    };

    /**
     * Maps each colour button to its index 1 to 19, and the remove frame to 0. updateCoverColor
     * turns a second tap on the current colour into 0 as well.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.chatBubbleBtn1:
                    updateCoverColor(1);
                    break;
                case R.id.chatBubbleBtn2:
                    updateCoverColor(2);
                    break;
                case R.id.chatBubbleBtn3:
                    updateCoverColor(3);
                    break;
                case R.id.chatBubbleBtn4:
                    updateCoverColor(4);
                    break;
                case R.id.chatBubbleBtn5:
                    updateCoverColor(5);
                    break;
                case R.id.chatBubbleBtn6:
                    updateCoverColor(6);
                    break;
                case R.id.chatBubbleBtn7:
                    updateCoverColor(7);
                    break;
                case R.id.chatBubbleBtn8:
                    updateCoverColor(8);
                    break;
                case R.id.chatBubbleBtn9:
                    updateCoverColor(9);
                    break;
                case R.id.chatBubbleBtn10:
                    updateCoverColor(10);
                    break;
                case R.id.chatBubbleBtn11:
                    updateCoverColor(11);
                    break;
                case R.id.chatBubbleBtn12:
                    updateCoverColor(12);
                    break;
                case R.id.chatBubbleBtn13:
                    updateCoverColor(13);
                    break;
                case R.id.chatBubbleBtn14:
                    updateCoverColor(14);
                    break;
                case R.id.chatBubbleBtn15:
                    updateCoverColor(15);
                    break;
                case R.id.chatBubbleBtn16:
                    updateCoverColor(16);
                    break;
                case R.id.chatBubbleBtn17:
                    updateCoverColor(17);
                    break;
                case R.id.chatBubbleBtn18:
                    updateCoverColor(18);
                    break;
                case R.id.chatBubbleBtn19:
                    updateCoverColor(19);
                    break;
                case R.id.coverRemoveFrame:
                    updateCoverColor(0);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kanban_cover);

        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            boardCardItem = getIntent().getExtras().getParcelable(KanbanBoardActivity.PARAM_BOARD_CARD_ITEM);
            cardId = getIntent().getExtras().getLong(PARAM_CARD_ID);
            isCreateMode = getIntent().getExtras().getBoolean(PARAM_CARD_CREATE_MODE);
            imageList = getIntent().getParcelableArrayListExtra(PARAM_IMAGE_LIST);
            // Defaults to "" when the extra is absent. handleCardCover treats "" as a colour
            // string, parsing fails, and no colour is selected.
            mCoverObject = getIntent().getExtras().getString(PARAM_COVER_OBJECT, "");
            mCurrentFilesCount = getIntent().getExtras().getInt(PARAM_CURRENT_FILE_COUNT, 0);
        }

        initToolbar();
        initComponent();
        handleImageLayout();
        handleCardCover();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Registers already-uploaded files with the card on the server. Status 1 fills the returned
     * object ids into imageList. Status 31 shows the no-permission dialog and closes the screen
     * when it is dismissed. Any other status or a thrown error is logged and the screen closes.
     */
    private void doAddKanbanFile(JSONArray fileArray) {
        AccountManager.getInstance().kanbanFileAdd(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                kanbanId,
                cardId,
                fileArray)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback -> {
                    if (callback.getInt("status") == 1) {
                        refreshFileBeanList(fileArray);
                    } else if (callback.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> {
                            finishWithAnimate();
                        });
                    } else {
                        handleErrorLog(callback.getInt("status"));
                        finishWithAnimate();
                    }
                }, throwable -> {
                    handleErrorLog(throwable);
                    finishWithAnimate();
                });
    }

    /**
     * For each registered file, finds the first imageList entry with the same filename and no
     * objectId yet and gives it the server objectId. The break keeps one server entry from
     * claiming two beans; for example two pending "a.jpg" beans and one returned "a.jpg" leave the
     * second bean still without an id.
     */
    private void refreshFileBeanList(JSONArray fileArray) {
        try {
            for (int i = 0; i < fileArray.length(); i++) {
                JSONObject fileObject = fileArray.getJSONObject(i);
                String fileName = fileObject.getString("filename");
                for (int j = 0; j < imageList.size(); j++) {
                    FileBean fileBean = imageList.get(j);
                    if (fileBean.getObjectId() == null && fileName.equals(fileBean.getFilename())) {
                        fileBean.setObjectId(fileObject.getString("objectId"));
                        break;
                    }
                }
            }
            coverAdapter.setDataList(imageList, mCoverObject);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * In create mode the new cover is only remembered. On a saved card a request is sent only when
     * the value differs from mCoverObject, and mCoverObject itself is updated later, in
     * doEditCard's success handler.
     */
    private void doEditCoverObject(String coverObject) {
        if (isCreateMode) {
            mCoverObject = coverObject;
        } else {
            if (!mCoverObject.equals(coverObject)) {
                // Only the cover argument is filled; the other fields are sent as -1 or null.
                doEditCard(-1, null, -1, null, -1, null, null, null, coverObject);
            }
        }
    }

    /**
     * Sends a card edit and then re-syncs the cover view with mCoverObject. Callers such as
     * updateCoverColor have already changed the buttons and adapter, so on status 31, other
     * failures or thrown errors handleCardCover puts the display back to the last confirmed cover.
     */
    private void doEditCard(long srcListId,
                            String title,
                            int position,
                            String description,
                            long dueTime,
                            ArrayList<Long> memberIds,
                            ArrayList<Long> labelIds,
                            ArrayList<Long> checkIds,
                            String coverObject) {
        AccountManager.getInstance().kanbanPutCardEdit(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                kanbanId,
                srcListId,
                cardId,
                title,
                position,
                description,
                dueTime,
                memberIds,
                labelIds,
                checkIds,
                coverObject)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback -> {
                    if (callback.getInt("status") == 1) {
                        // mCoverObject changes only for a confirmed cover edit. A null coverObject
                        // means the cover was not part of this edit.
                        if (coverObject != null) {
                            mCoverObject = coverObject;
                            handleCardCover();
                        }
                    } else if (callback.getInt("status") == 31) {
                        showNoEditPermissionDialog((dialog, which) -> {
                            handleCardCover();
                        });
                    } else {
                        handleErrorLog(callback.getInt("status"));
                        handleCardCover();
                    }
                }, throwable -> {
                    handleErrorLog(throwable);
                    handleCardCover();
                });
    }


    /**
     * Finds and wires the 19 colour buttons and the remove frame, and sets up a three-column grid
     * with an empty adapter. handleImageLayout replaces that adapter once the intent's file list
     * is ready.
     */
    private void initComponent() {

        changeFontSize = false;

        bottomSheet = findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        chatBubbleBtn1 = findViewById(R.id.chatBubbleBtn1);
        chatBubbleBtn1.setOnClickListener(onClickListener);
        chatBubbleBtn2 = findViewById(R.id.chatBubbleBtn2);
        chatBubbleBtn2.setOnClickListener(onClickListener);
        chatBubbleBtn3 = findViewById(R.id.chatBubbleBtn3);
        chatBubbleBtn3.setOnClickListener(onClickListener);
        chatBubbleBtn4 = findViewById(R.id.chatBubbleBtn4);
        chatBubbleBtn4.setOnClickListener(onClickListener);
        chatBubbleBtn5 = findViewById(R.id.chatBubbleBtn5);
        chatBubbleBtn5.setOnClickListener(onClickListener);
        chatBubbleBtn6 = findViewById(R.id.chatBubbleBtn6);
        chatBubbleBtn6.setOnClickListener(onClickListener);
        chatBubbleBtn7 = findViewById(R.id.chatBubbleBtn7);
        chatBubbleBtn7.setOnClickListener(onClickListener);
        chatBubbleBtn8 = findViewById(R.id.chatBubbleBtn8);
        chatBubbleBtn8.setOnClickListener(onClickListener);
        chatBubbleBtn9 = findViewById(R.id.chatBubbleBtn9);
        chatBubbleBtn9.setOnClickListener(onClickListener);
        chatBubbleBtn10 = findViewById(R.id.chatBubbleBtn10);
        chatBubbleBtn10.setOnClickListener(onClickListener);
        chatBubbleBtn11 = findViewById(R.id.chatBubbleBtn11);
        chatBubbleBtn11.setOnClickListener(onClickListener);
        chatBubbleBtn12 = findViewById(R.id.chatBubbleBtn12);
        chatBubbleBtn12.setOnClickListener(onClickListener);
        chatBubbleBtn13 = findViewById(R.id.chatBubbleBtn13);
        chatBubbleBtn13.setOnClickListener(onClickListener);
        chatBubbleBtn14 = findViewById(R.id.chatBubbleBtn14);
        chatBubbleBtn14.setOnClickListener(onClickListener);
        chatBubbleBtn15 = findViewById(R.id.chatBubbleBtn15);
        chatBubbleBtn15.setOnClickListener(onClickListener);
        chatBubbleBtn16 = findViewById(R.id.chatBubbleBtn16);
        chatBubbleBtn16.setOnClickListener(onClickListener);
        chatBubbleBtn17 = findViewById(R.id.chatBubbleBtn17);
        chatBubbleBtn17.setOnClickListener(onClickListener);
        chatBubbleBtn18 = findViewById(R.id.chatBubbleBtn18);
        chatBubbleBtn18.setOnClickListener(onClickListener);
        chatBubbleBtn19 = findViewById(R.id.chatBubbleBtn19);
        chatBubbleBtn19.setOnClickListener(onClickListener);
        coverRemoveFrame = findViewById(R.id.coverRemoveFrame);
        coverRemoveFrame.setOnClickListener(onClickListener);

        coverRecycleView = ((RecyclerView) findViewById(R.id.coverRecycleView));

        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
        coverRecycleView.setLayoutManager(gridLayoutManager);
        coverRecycleView.setHasFixedSize(true);

        coverAdapter = new KanbanCardCoverAdapter(this, new ArrayList<>(), "");
        coverAdapter.setCoverClickListener(mKanbanCoverClickListener);
        coverRecycleView.setAdapter(coverAdapter);
    }

    /**
     * Asks for storage permissions first and, if any are missing, returns without opening the
     * picker.
     */
    private void chooseFromPhotoClicked() {

        String[] permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (!PermissionUtil.checkPermission(this, permissions)) {
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }
        useOutsideApp = true;
        // A card holds up to 10 files; 10 - mCurrentFilesCount is how many the picker may still
        // add, e.g. 7 existing leaves 3. At 10 or more the limit toast is shown instead.
        if (mCurrentFilesCount < 10) {
            PictureUtil.launchImageAppFromCardCover(this, 10 - mCurrentFilesCount);
        } else {
            showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Checks the 10-file limit before any permission prompt, so a full card shows only the limit
     * toast.
     */
    private void chooseFormCameraClicked() {
        if (mCurrentFilesCount < 10) {
            takePhoto();
        } else {
            showToast(R.string.kanban_files_upper_limit_prompt, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Keeps the path returned by launchCameraApp in mCurrentPhotoPath, because the camera result
     * carries no path and handleReqTakePicture reads it from that field.
     */
    private void takePhoto() {
        String[] permissions = new String[]{Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        if (!PermissionUtil.checkPermission(this, permissions)) {
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }
        useOutsideApp = true;
        mCurrentPhotoPath = PictureUtil.launchCameraApp(this);
    }


    /**
     * Builds one viewer entry per intent file, then binds a fresh adapter to imageList itself, so
     * later changes to imageList appear after setDataList. The new adapter needs the click
     * listener set again.
     */
    private void handleImageLayout() {

        for (FileBean fileBean : imageList) {
            Image image = new Image();
            image.imgPath = fileBean.getFilePath();
            image.noteId = kanbanId;
            imageItems.add(image);
        }

        runOnUiThread(() -> {
            coverAdapter = new KanbanCardCoverAdapter(KanbanCoverActivity.this, imageList, mCoverObject);
            coverAdapter.setCoverClickListener(mKanbanCoverClickListener);
            coverRecycleView.setAdapter(coverAdapter);
        });
    }

    /**
     * Downloads one stored file, and on success appends it to imageList with its local path,
     * counts it, and updates the viewer entry at position.
     */
    private void getPreviewImage(FileBean fileBean, int position) {
        FileManager.getInstance().downloadKanbanFile(fileBean.getObjectId(), account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .retryWhen(throwable -> {
                    // Retry policy: a FileNotFoundException stops retrying at once. Other errors
                    // are retried after 1, 2 and then 3 seconds, because retry.get() is read after
                    // getAndIncrement. On the fourth error getAndIncrement returns 3, the
                    // predicate fails, and the retry stream completes, which ends the download
                    // without emitting a value.
                    AtomicInteger retry = new AtomicInteger();
                    return throwable.takeWhile(object -> !(object instanceof FileNotFoundException)
                            && !(retry.getAndIncrement() == 3))
                            .flatMap(object -> Observable.timer(retry.get(), TimeUnit.SECONDS));
                })
                .subscribe(last -> {
                    File previewImageFile = new File(last);
                    // Only a path that exists as a regular file is used; any other result leaves
                    // the lists unchanged.
                    if (previewImageFile.exists() && previewImageFile.isFile()) {
                        fileBean.setFilePath(previewImageFile.getAbsolutePath());
                        imageList.add(fileBean);
                        mCurrentFilesCount++;
                        if (imageItems != null) {
                            imageItems.get(position).setImgPath(last);
                        }
                        coverAdapter.setDataList(imageList, mCoverObject);
                    }
                }, throwable -> {
                    showErrorToast();
                });
    }

    /**
     * Handles a generic file pick: the content Uri is resolved to a local path, the file is
     * checked for size and name length, then uploaded and added to the lists. Unlike the picture
     * paths, non-image files get no viewer entry.
     */
    private void handleReqSelectFile(int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            Uri fileUri = data.getData();
            String filePath = PictureUtil.getPathFromInputStreamUri(SecureCommApplication.getContext(), fileUri);
            File file = new File(filePath);

            if (checkFileLengthIsValid(file)) {
                FileBean fileBean = new FileBean(file.getName(), file.length(), file.getAbsolutePath());

                uploadKanbanFiles(fileBean);

                if (Tools.isImageFileName(file.getName())) {
                    Image image = new Image();
                    image.noteId = kanbanId;
                    image.imgPath = file.getAbsolutePath();
                    imageItems.add(image);
                }

                if (imageList != null) {
                    imageList.add(fileBean);
                }
                addImageList.add(fileBean);

                mCurrentFilesCount++;

                coverAdapter.setDataList(imageList);
            }
        }
    }

    /**
     * Handles the gallery picker, which returns either one path in "imagePath" or several in
     * "data" joined by "|". A cancelled result or a missing intent does nothing.
     */
    private void handleReqSelectPicture(int resultCode, Intent data) {
        if (data == null) {
            return;
        }
        if (resultCode == RESULT_OK) {
            String picturePath = data.getStringExtra("imagePath");
            data.getStringExtra("imageMessage");

            if (picturePath != null && !picturePath.isEmpty()) {
                File file = new File(picturePath);

                if (checkFileLengthIsValid(file)) {
                    FileBean fileBean = new FileBean(file.getName(), file.length(), picturePath);

                    uploadKanbanFiles(fileBean);

                    Image image = new Image();
                    image.noteId = kanbanId;
                    image.imgPath = picturePath;
                    imageItems.add(image);

                    imageList.add(fileBean);
                    addImageList.add(fileBean);
                    mCurrentFilesCount++;
                    coverAdapter.setDataList(imageList);
                }
            } else if (data.getStringExtra("data") != null) {
                List<FileBean> fileBeans = new ArrayList<>();
                List<Image> images = new ArrayList<>();
                // The pipe is escaped because split takes a regex; "a.jpg|b.jpg" yields two paths.
                String[] filePaths = data.getStringExtra("data").split("\\|");

                for (String currentFilePath : filePaths) {
                    File file = new File(currentFilePath);
                    // The batch is all or nothing: the first file that fails validation shows its
                    // dialog and drops the whole selection, including files already checked before
                    // it.
                    if (!checkFileLengthIsValid(file)) {
                        return;
                    }

                    FileBean fileBean = new FileBean(file.getName(), file.length(), currentFilePath);

                    Image image = new Image();
                    image.noteId = kanbanId;
                    image.imgPath = currentFilePath;
                    images.add(image);

                    fileBeans.add(fileBean);
                }
                imageItems.addAll(images);

                // The multi-file upload is started on the single scheduler, so scaling each image
                // in uploadKanbanFiles runs off the UI thread. The lists below are updated right
                // away on the main thread without waiting for the upload.
                Observable.just(fileBeans)
                        .observeOn(Schedulers.single())
                        .subscribe(filePaths1 -> uploadKanbanFiles(filePaths1));

                imageList.addAll(fileBeans);
                addImageList.addAll(fileBeans);
                mCurrentFilesCount += fileBeans.size();
                coverAdapter.setDataList(imageList);

            }
        }
    }

    /**
     * Handles the camera result using the path saved by takePhoto. A missing or empty path means
     * no photo was prepared and nothing is added.
     */
    private void handleReqTakePicture(int resultCode) {
        if (resultCode == RESULT_OK) {
            if (mCurrentPhotoPath != null && !mCurrentPhotoPath.isEmpty()) {
                File file = new File(mCurrentPhotoPath);
                if (checkFileLengthIsValid(file)) {
                    FileBean fileBean = new FileBean(file.getName(), file.length(), mCurrentPhotoPath);

                    uploadKanbanFiles(fileBean);

                    Image image = new Image();
                    image.noteId = kanbanId;
                    image.imgPath = mCurrentPhotoPath;
                    imageItems.add(image);

                    imageList.add(fileBean);
                    addImageList.add(fileBean);
                    mCurrentFilesCount++;
                    coverAdapter.setDataList(imageList);
                }
            }
        }
    }

    /**
     * Rejects files larger than 314572800 bytes, or names whose byte length exceeds 130, and shows
     * a blocking dialog for either. The name is measured in bytes of the default charset, UTF-8 on
     * Android, so 50 CJK characters (150 bytes) fail even though 50 ASCII characters pass.
     */
    private boolean checkFileLengthIsValid(File file) {
        if (file.length() > 314572800L) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.title_size))
                    .setMessage(getString(R.string.text_sizeovered, file.getName()))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
            return false;
        } else if (file.getName().getBytes().length > 130) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.file_name_is_too_long))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
            return false;
        }
        return true;
    }

    /**
     * Wraps one file in a list so single and batch adds share the same upload path.
     */
    private void uploadKanbanFiles(FileBean fileBean) {
        List<FileBean> files = new ArrayList<>();
        files.add(fileBean);
        uploadKanbanFiles(files);
    }

    /**
     * In create mode the card does not exist on the server yet, so files are only kept locally and
     * returned on back. Otherwise each image is scaled, falling back to the original file when
     * scaling returns null, and one presigned link is requested for each file.
     */
    private void uploadKanbanFiles(List<FileBean> fileBeans) {
        if (isCreateMode) {
            return;
        }
        List<FileBean> newFileBeans = new ArrayList<>();

        for (FileBean fileBean : fileBeans) {
            File currentImageCompressedFile = PictureUtil.getScaledImage(fileBean.getFilePath(), account);
            if (currentImageCompressedFile != null) {
                newFileBeans.add(new FileBean(fileBean.getFilename(), currentImageCompressedFile.length(), currentImageCompressedFile.getAbsolutePath()));
            } else {
                newFileBeans.add(fileBean);
            }
        }

        AccountManager.getInstance().getKanbanFilePresignedLink(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                newFileBeans.size())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(callback -> {
                    if (callback.getInt("status") == 1) {
                        JSONArray dataArray = callback.getJSONArray("data");
                        List<Observable<JSONObject>> uploadedFilesObservable = new ArrayList<>();
                        // The i-th link is paired with the i-th file; a file that is gone from
                        // disk gets no upload.
                        for (int i = 0; i < dataArray.length(); i++) {
                            JSONObject dataObject = dataArray.getJSONObject(i);
                            File f = new File(newFileBeans.get(i).getFilePath());
                            if (f.exists() && f.isFile()) {
                                Observable<JSONObject> uploadedFile = AccountManager.getInstance().uploadFileByPresignedLink(
                                        Tools.getPresignedLinkUrl(dataObject.getString("url")),
                                        dataObject.getJSONObject("fields"),
                                        f.getAbsolutePath());
                                uploadedFilesObservable.add(uploadedFile);
                            }
                        }

                        if (uploadedFilesObservable.size() > 0) {
                            // zip waits for every upload and builds the kanbanFileAdd payload. For
                            // two uploads that both return 204 the array holds two objects of
                            // objectId (the upload key), filename and size. Any other status
                            // abandons the whole batch, so none of its files is registered, and
                            // the screen is closed.
                            Observable.zip(uploadedFilesObservable, objects -> {
                                JSONArray fileArray = new JSONArray();
                                for (int i = 0; i < objects.length; i++) {
                                    JSONObject object = (JSONObject) objects[i];
                                    FileBean fileBean = newFileBeans.get(i);
                                    if (object.getInt("statusCode") != 204) {
                                        return null;
                                    } else {
                                        JSONObject fileObject = new JSONObject();
                                        fileObject.put("objectId", object.getString("key"));
                                        fileObject.put("filename", fileBean.getFilename());
                                        fileObject.put("size", fileBean.getSize());
                                        fileArray.put(fileObject);
                                    }
                                }
                                return fileArray;
                            })
                                    .subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(fileArray -> {
                                        if (fileArray != null) {
                                            doAddKanbanFile(fileArray);
                                        } else {
                                            finishWithAnimate();
                                        }
                                    }, t -> {
                                        handleErrorLog(t);
                                        finishWithAnimate();
                                    });
                        }

                    }
                }, t -> {
                    handleErrorLog(t);
                    finishWithAnimate();
                });
    }

    /**
     * Redraws the cover from mCoverObject. A null becomes "0". Strings longer than two characters
     * mark a file in the adapter; anything shorter goes to the colour buttons, so "7" selects
     * button 7 and "0" or "" clears them all.
     */
    private void handleCardCover() {
        if (mCoverObject == null) mCoverObject = "0";

        if (mCoverObject.length() > 2) {
            coverAdapter.setCoverObject(mCoverObject);
        } else {
            setChatBubbleSelected(mCoverObject);
        }
    }

    /**
     * Shows the cover title with an up arrow, which onOptionsItemSelected routes to onBackPressed.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.kanban_card_cover);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 38) {
            handleReqSelectFile(resultCode, data);
        } else if (requestCode == 3) {
            handleReqSelectPicture(resultCode, data);
        } else if (requestCode == 2) {
            handleReqTakePicture(resultCode);
        }
    }

    /**
     * Collapses the persistent sheet if it is open, then shows a dialog offering gallery, camera
     * and cancel, with the open-file item hidden.
     */
    private void showAddFileBottomSheet() {
        if (this.mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            this.mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.add_file_sheet_list, null);
        view.findViewById(R.id.lytChooseGallery).setOnClickListener(view1 -> {
            // The dismiss listener set after show() nulls the field. The gallery and camera items
            // remove that listener before dismissing, so the field keeps pointing at the dismissed
            // dialog; cancel keeps it, so the field becomes null.
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            chooseFromPhotoClicked();
        });
        view.findViewById(R.id.itemOpenFile).setVisibility(View.GONE);
        view.findViewById(R.id.lytTakePhoto).setOnClickListener(view12 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.setOnDismissListener(null);
                mBottomSheetDialog.dismiss();
            }
            chooseFormCameraClicked();
        });
        view.findViewById(R.id.lytCancel).setOnClickListener(view13 -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        this.mBottomSheetDialog = new BottomSheetDialog(this);
        this.mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.mBottomSheetDialog.getWindow() != null) {
            this.mBottomSheetDialog.getWindow().addFlags(67108864);
        }

        this.mBottomSheetDialog.show();
        this.mBottomSheetDialog.setOnDismissListener(dialog -> this.mBottomSheetDialog = null);
    }

    /**
     * Opens the current cover file full-screen by matching mCoverObject against each file's
     * objectId. Only the first match is shown, and a colour cover or a file without an objectId
     * matches nothing, so no screen opens.
     */
    public void goCoverFullScreenActivity() {
        for (FileBean fileBean : imageList) {
            if (mCoverObject.equals(fileBean.getObjectId())) {
                Image image = new Image();
                image.imgPath = fileBean.getFilePath();
                image.noteId = kanbanId;
                // This local list shadows the imageList field; it holds the single cover image
                // that is stored in GlobalData for the viewer.
                ArrayList<Image> imageList = new ArrayList<>();
                imageList.add(image);
                GlobalData.getInstance(account).putPostImageList(image.noteId, imageList);
                Intent intent = new Intent(this, ImageFullScreenActivity.class);
                intent.putExtra("PARAM_MESSAGE", image);
                intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
                goActivity(intent);
                break;
            }
        }
    }

    /**
     * Stores every viewer entry under the board id and passes the tapped image separately, so the
     * viewer gets the whole set and the image to open.
     */
    public void goImageFullScreenActivity(FileBean fileBean) {
        Image image = new Image();
        image.imgPath = fileBean.getFilePath();
        image.noteId = kanbanId;
        GlobalData.getInstance(account).putPostImageList(image.noteId, imageItems);
        Intent intent = new Intent(this, ImageFullScreenActivity.class);
        intent.putExtra("PARAM_MESSAGE", image);
        intent.putExtra("PARAM_DISPLAY_NAME", getSupportActionBar().getTitle().toString());
        goActivity(intent);
    }

    /**
     * The item's intent carries a bundle with the row position and a data_type. "checkItem"
     * entries are ignored. Actions are chosen by comparing the item title with localised strings,
     * so they depend on the menu using exactly those strings.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i = item.getIntent();
        Bundle bundle = i.getBundleExtra("data");
        int position = bundle.getInt("position", 0);
        String dataType = bundle.getString("data_type", "");

        if (!dataType.equals("checkItem")) {
            if (dataType.equals("fileItem")) {
                FileBean fileBean = coverAdapter.getItem(position);
                // Files not yet registered on the server have no objectId, so none of these
                // actions apply to them.
                if (fileBean.getObjectId() == null || fileBean.getObjectId().isEmpty()) {
                    return true;
                }

                if (item.getTitle().toString().equals(getString(R.string.btn_delete))) {
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setMessage(R.string.item_kanban_file_delete_notify)
                            .setPositiveButton(getString(R.string.btn_delete), (dialog, which) -> {

                                // Deleting the current cover first resets it to "0" on the screen
                                // and on the card item, so no deleted file remains as the cover.
                                if (fileBean.getObjectId().equals(mCoverObject)) {
                                    mCoverObject = "0";
                                    boardCardItem.setCoverObject("0");
                                    handleCardCover();
                                }
                                removeItemFromList(imageList, fileBean);
                                coverAdapter.setDataList(imageList, mCoverObject);
                            }).setNegativeButton(getString(R.string.btn_cancel), null)
                            .show();
                } else if (item.getTitle().equals(getString(R.string.kanban_card_set_cover))) {
                    doEditCoverObject(fileBean.getObjectId());
                    coverAdapter.setCoverObject(fileBean.getObjectId());
                    resetAllBtn();
                } else if (item.getTitle().equals(getString(R.string.kanban_card_remove_cover))) {
                    doEditCoverObject("0");
                    coverAdapter.setCoverObject("0");
                }
            } else if (dataType.equals("coverItem")) {
                if (item.getTitle().equals(getString(R.string.kanban_card_remove_cover))) {
                    setChatBubbleSelected("0");
                    doEditCoverObject("0");
                    coverAdapter.setCoverObject("0");
                }
            }
        }
        return true;
    }

    /**
     * Parses a colour index and shows it as the single selected button. A non-numeric string falls
     * back to 0, which clears every button; an index outside 0 to 19 (such as 25) matches no case
     * and leaves the buttons unchanged. colorIndex keeps the last parsed value.
     */
    private void setChatBubbleSelected(String colorObject) {
        try {
            colorIndex = Integer.parseInt(colorObject);
        } catch (Exception e) {
            e.printStackTrace();
            colorIndex = 0;
        }
        String chatBubbleName = "chat_bubble_" + (colorIndex == 0 ? "default" : colorIndex);
        switch (colorIndex) {
            case 0:
                resetAllBtn();
                break;
            case 1:
                resetAllBtn();
                chatBubbleBtn1.setSelected(true);
                break;
            case 2:
                resetAllBtn();
                chatBubbleBtn2.setSelected(true);
                break;
            case 3:
                resetAllBtn();
                chatBubbleBtn3.setSelected(true);
                break;
            case 4:
                resetAllBtn();
                chatBubbleBtn4.setSelected(true);
                break;
            case 5:
                resetAllBtn();
                chatBubbleBtn5.setSelected(true);
                break;
            case 6:
                resetAllBtn();
                chatBubbleBtn6.setSelected(true);
                break;
            case 7:
                resetAllBtn();
                chatBubbleBtn7.setSelected(true);
                break;
            case 8:
                resetAllBtn();
                chatBubbleBtn8.setSelected(true);
                break;
            case 9:
                resetAllBtn();
                chatBubbleBtn9.setSelected(true);
                break;
            case 10:
                resetAllBtn();
                chatBubbleBtn10.setSelected(true);
                break;
            case 11:
                resetAllBtn();
                chatBubbleBtn11.setSelected(true);
                break;
            case 12:
                resetAllBtn();
                chatBubbleBtn12.setSelected(true);
                break;
            case 13:
                resetAllBtn();
                chatBubbleBtn13.setSelected(true);
                break;
            case 14:
                resetAllBtn();
                chatBubbleBtn14.setSelected(true);
                break;
            case 15:
                resetAllBtn();
                chatBubbleBtn15.setSelected(true);
                break;
            case 16:
                resetAllBtn();
                chatBubbleBtn16.setSelected(true);
                break;
            case 17:
                resetAllBtn();
                chatBubbleBtn17.setSelected(true);
                break;
            case 18:
                resetAllBtn();
                chatBubbleBtn18.setSelected(true);
                break;
            case 19:
                resetAllBtn();
                chatBubbleBtn19.setSelected(true);
                break;
        }
    }

    /**
     * Deselects all 19 colour buttons; called before selecting one and whenever a file becomes the
     * cover.
     */
    private void resetAllBtn() {
        chatBubbleBtn1.setSelected(false);
        chatBubbleBtn2.setSelected(false);
        chatBubbleBtn3.setSelected(false);
        chatBubbleBtn4.setSelected(false);
        chatBubbleBtn5.setSelected(false);
        chatBubbleBtn6.setSelected(false);
        chatBubbleBtn7.setSelected(false);
        chatBubbleBtn8.setSelected(false);
        chatBubbleBtn9.setSelected(false);
        chatBubbleBtn10.setSelected(false);
        chatBubbleBtn11.setSelected(false);
        chatBubbleBtn12.setSelected(false);
        chatBubbleBtn13.setSelected(false);
        chatBubbleBtn14.setSelected(false);
        chatBubbleBtn15.setSelected(false);
        chatBubbleBtn16.setSelected(false);
        chatBubbleBtn17.setSelected(false);
        chatBubbleBtn18.setSelected(false);
        chatBubbleBtn19.setSelected(false);
    }

    /**
     * Tapping the colour that is already the cover clears it: with mCoverObject "5", a tap on
     * button 5 sends "0". The adapter and buttons change at once, and doEditCoverObject then saves
     * the value or leaves it local in create mode.
     */
    private void updateCoverColor(int index) {
        if (String.valueOf(index).equals(mCoverObject)) {
            index = 0;
        }
        coverAdapter.setCoverObject(String.valueOf(index));
        setChatBubbleSelected(String.valueOf(index));
        doEditCoverObject(String.valueOf(index));
    }

    @Override
    public void onBackPressed() {

        Intent returnIntent = new Intent();
        returnIntent.putExtra(PARAM_COVER_OBJECT, mCoverObject);
        returnIntent.putParcelableArrayListExtra(PARAM_ADD_IMAGE_LIST, addImageList);
        setResult(RESULT_OK, returnIntent);

        finishWithAnimate();
    }

    /**
     * Grid spacing that puts space on the left, right and bottom of every item but on top of only
     * the item at position 0. Vertical neighbours are therefore separated by one bottom gap rather
     * than two; with space 8, item 0 gets a top of 8 and every other item a top of 0.
     */
    public static class SpacesItemDecoration extends RecyclerView.ItemDecoration {
        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                   @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space;
            } else {
                outRect.top = 0;
            }
        }
    }
}
