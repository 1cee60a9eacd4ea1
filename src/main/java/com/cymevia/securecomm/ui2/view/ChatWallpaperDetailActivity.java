/*
 * Previews one wallpaper candidate and, when the select action is chosen, saves it for a target
 * named in the launching intent. The candidate is a bundled default picked by index, a gallery
 * photo or a camera photo. Targets are tried in a fixed order: a group wallpaper uploaded by an
 * admin, a single chat room, a group room, a kanban board, and otherwise the account-wide default
 * chat background. Local saves copy a photo into the account's wallpaper folder under a
 * timestamped PNG name, or store a "DEFAULT_WALLPAPER_INDEX:" key for a default. The admin and
 * kanban paths upload the image first. Each path then opens the screen that owns its target.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.file.FileManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatWallpaperDetailActivity extends BaseActivity {

    private static final String TAG = ChatWallpaperDetailActivity.class.getSimpleName();
    /**
     * Intent extra keys shared with the activities that launch this one; the default selector sets
     * WALLPAPER_TYPE and WALLPAPER_INDEX.
     */
    public static final String WALLPAPER_TYPE = "wallpaperType";
    /**
     * The three values WALLPAPER_TYPE may hold; initComponent and the menu handler switch on them,
     * and any other value matches no case.
     */
    public static final String WALLPAPER_DEFAULT = "wallpaperDefault";
    public static final String WALLPAPER_CHOOSE_FROM_PHOTO = "wallpaperChooseFromPhoto";
    public static final String WALLPAPER_TAKE_PHOTO = "wallpaperTakePhoto";
    public static final String IMAGE_RESOURCE_ID = "imageResourceId";
    public static final String IMAGE_PATH = "imagePath";
    public static final String DOT_PNG = ".png";
    public static final String TAKE_PHOTO_PATH = "takePhotoPath";
    public static final String WALLPAPER_INDEX = "wallpaperIndex";
    private ImageView detailImageView;
    SecureCommDBManager dbManager;
    private int mImageResourceId = -1;
    /**
     * Starts as WALLPAPER_DEFAULT, but onCreate overwrites it with the WALLPAPER_TYPE extra
     * whenever the intent has extras.
     */
    private String mWallPaperType = WALLPAPER_DEFAULT;
    private String mImagePath;
    private String mTakePhotoPath;
    /**
     * Position in the bundled wallpaper list. It picks the preview image and becomes part of the
     * stored default key.
     */
    private int wallpaperIndex;
    /**
     * Read with Bundle.getLong, so an absent id arrives as 0; the menu handler treats 0 as "not
     * this target".
     */
    private Long mChatRoomId;
    private Long mGroupId;
    /**
     * When true, the photo is uploaded as the group's shared background and every other target is
     * ignored.
     */
    private boolean isGroupWallpaperAdmin = false;
    public static final int TYPE_CHATROOM_WALLPAPER = 1;
    public static final int TYPE_GROUP_ROOM_WALLPAPER = 2;
    public static final int TYPE_GROUP_ADMIN_WALLPAPER = 3;
    /**
     * A non-empty roomId selects the kanban path; kanbanId and title are sent along with the
     * uploaded background key.
     */
    private String roomId;
    private long kanbanId;
    private String title;
    private int background;
    /**
     * Forwarded to chat room settings only, and only when true.
     */
    private boolean isSecretBase;

    /**
     * Chooses whether wallpaperIndex refers to the dark or the light bundled set.
     */
    private boolean isDarkMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_wallpaper_detail);
        // All image and target data comes from the launching intent; without extras the fields
        // keep their initial values.
        if (getIntent() != null && getIntent().getExtras() != null) {
            mWallPaperType = getIntent().getExtras().getString(WALLPAPER_TYPE);
            mImageResourceId = getIntent().getExtras().getInt(IMAGE_RESOURCE_ID);
            mImagePath = getIntent().getExtras().getString(IMAGE_PATH);
            mTakePhotoPath = getIntent().getExtras().getString(TAKE_PHOTO_PATH);
            mChatRoomId = getIntent().getExtras().getLong("EXTRA_CHAT_ROOM_ID");
            mGroupId = getIntent().getExtras().getLong("EXTRA_GROUP_ID");
            // Defaults to -1 when the extra is missing, unlike the other int extras, which default
            // to 0.
            wallpaperIndex = getIntent().getExtras().getInt(WALLPAPER_INDEX, -1);
            roomId = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_ROOM_ID);
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
            title = getIntent().getExtras().getString(KanbanBoardActivity.PARAM_KANBAN_TITLE);
            background = getIntent().getExtras().getInt(KanbanBoardActivity.PARAM_KANBAN_BACKGROUND);
            isGroupWallpaperAdmin = getIntent().getExtras().getBoolean("EXTRA_IS_GROUP_ADMIN_WALLPAPER");
            isSecretBase = getIntent().getBooleanExtra("PARAM_SECRET_BASE", false);
        }
        // Must be read before initComponent, which uses it to choose the preview set.
        isDarkMode = PreferenceUtil.getInstance().getEnableDarkMode();
        initToolbar();
        initComponent();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // dbManager is set here, so initToolbar has to run before any menu action writes to the
        // database.
        dbManager = SecureCommDBManager.getInstance(account);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        detailImageView = findViewById(R.id.detailImage);
        // Photo types load the image from its file path. The default type resolves the index to a
        // drawable, e.g. index 3 in dark mode shows the fourth entry of the dark set.
        switch (mWallPaperType) {
            case WALLPAPER_CHOOSE_FROM_PHOTO:
                Tools.displayImageFromFilePath(ChatWallpaperDetailActivity.this, detailImageView, mImagePath);
                break;
            case WALLPAPER_TAKE_PHOTO:
                Tools.displayImageFromFilePath(ChatWallpaperDetailActivity.this, detailImageView, mTakePhotoPath);
                break;
            case WALLPAPER_DEFAULT:
                if (isDarkMode) {
                    detailImageView.setImageResource(DataGenerator.getDarkWallPaperResourceIdFromIndex(this, wallpaperIndex));
                } else {
                    detailImageView.setImageResource(DataGenerator.getWallPaperResourceIdFromIndex(this, wallpaperIndex));
                }
                break;
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_wallpaper, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen and the select action saves the wallpaper; any other item only
        // toasts its title. Every branch then returns the super result.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_select_wallpaper) {
            File imageFile;

            Log.d(TAG, "mChatRoomId: " + mChatRoomId + ", mGroupId: " + mGroupId + ", isGroupWallpaperAdmin: " + isGroupWallpaperAdmin);
            // One timestamp formatted as yyyyMMddHHmmss gives a fourteen-digit name plus ".png".
            // Names are therefore unique only to the second.
            Long timeMillis = System.currentTimeMillis();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
            Date currentDate = new Date(timeMillis);

            // The admin flag is checked first, so it overrides any chat room, group or kanban data
            // in the intent.
            if (isGroupWallpaperAdmin) {
                handleGroupAdminWallpaper(mGroupId);
            } else {
                // The chat room id is checked before the group id, so if both are non-zero the
                // chat room wins.
                if (mChatRoomId != 0) {
                    switch (mWallPaperType) {
                        case WALLPAPER_CHOOSE_FROM_PHOTO:
                            imageFile = new File(mImagePath);
                            String fileName = fmt.format(currentDate) + DOT_PNG;
                            DataGenerator.copyFilePath(imageFile, new File(PictureUtil.getChatWallpaperDirFile(this, account), fileName));
                            dbManager.updateChatRoomBackgroundFileName(mChatRoomId, fileName);
                            break;
                        case WALLPAPER_TAKE_PHOTO:
                            imageFile = new File(mTakePhotoPath);
                            String takePhotoFileName = fmt.format(currentDate) + DOT_PNG;
                            DataGenerator.copyFilePath(imageFile, new File(PictureUtil.getChatWallpaperDirFile(this, account), takePhotoFileName));
                            dbManager.updateChatRoomBackgroundFileName(mChatRoomId, takePhotoFileName);
                            break;
                        case WALLPAPER_DEFAULT:
                            // Defaults copy no file. Index 2, for example, stores
                            // "DEFAULT_WALLPAPER_INDEX:2" in the same background field that photo
                            // choices fill with a file name.
                            String defaultWallPaperKey = "DEFAULT_WALLPAPER_INDEX:" + wallpaperIndex;
                            dbManager.updateChatRoomBackgroundFileName(mChatRoomId, defaultWallPaperKey);

                            break;
                    }
                    // The database write above is synchronous, so the settings screen opens after
                    // the new name is stored.
                    goChatRoomSetting(mChatRoomId);
                } else if (mGroupId != 0) {
                    switch (mWallPaperType) {
                        case WALLPAPER_CHOOSE_FROM_PHOTO:
                            imageFile = new File(mImagePath);
                            String fileName = fmt.format(currentDate) + DOT_PNG;
                            DataGenerator.copyFilePath(imageFile, new File(PictureUtil.getChatWallpaperDirFile(this, account), fileName));
                            dbManager.updateGroupRoomBackgroundFileName(mGroupId, fileName);
                            break;
                        case WALLPAPER_TAKE_PHOTO:
                            imageFile = new File(mTakePhotoPath);
                            String takePhotoFileName = fmt.format(currentDate) + DOT_PNG;
                            DataGenerator.copyFilePath(imageFile, new File(PictureUtil.getChatWallpaperDirFile(this, account), takePhotoFileName));
                            dbManager.updateGroupRoomBackgroundFileName(mGroupId, takePhotoFileName);
                            break;
                        case WALLPAPER_DEFAULT:
                            String defaultWallPaperKey = "DEFAULT_WALLPAPER_INDEX:" + wallpaperIndex;
                            dbManager.updateGroupRoomBackgroundFileName(mGroupId, defaultWallPaperKey);
                            break;
                    }
                    goGroupRoomSetting(mGroupId);
                } else if (roomId != null && !roomId.isEmpty()) {
                    handleKanbanBackground();
                } else {
                    // With no target at all, the choice becomes the account's default chat
                    // background, kept in preferences instead of the database.
                    switch (mWallPaperType) {
                        case WALLPAPER_CHOOSE_FROM_PHOTO:
                            imageFile = new File(mImagePath);
                            String fileName = fmt.format(currentDate) + DOT_PNG;
                            DataGenerator.copyFilePath(imageFile, new File(PictureUtil.getChatWallpaperDirFile(this, account), fileName));
                            PreferenceUtil.getInstance().setDefaultChatBackgroundImageFileName(account, fileName);
                            break;
                        case WALLPAPER_TAKE_PHOTO:
                            imageFile = new File(mTakePhotoPath);
                            String takePhotoFileName = fmt.format(currentDate) + DOT_PNG;
                            DataGenerator.copyFilePath(imageFile, new File(PictureUtil.getChatWallpaperDirFile(this, account), takePhotoFileName));
                            PreferenceUtil.getInstance().setDefaultChatBackgroundImageFileName(account, takePhotoFileName);
                            break;
                        case WALLPAPER_DEFAULT:
                            String defaultWallPaperKey = "DEFAULT_WALLPAPER_INDEX:" + wallpaperIndex;
                            PreferenceUtil.getInstance().setDefaultChatBackgroundImageFileName(account, defaultWallPaperKey);
                            break;
                    }
                    goMainActivity();
                }
            }
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows progress, scales the chosen photo and uploads it as the group's wallpaper. On success,
     * the string form of the response is stored as the group's background key. Both outcomes set
     * RESULT_OK and close, so the caller learns of a failure only from the error toast.
     */
    private void handleGroupAdminWallpaper(long groupId) {
        showProgressDialog();
        File imageFile = new File("");
        switch (mWallPaperType) {
            case WALLPAPER_CHOOSE_FROM_PHOTO:
                imageFile = new File(mImagePath);
                break;
            case WALLPAPER_TAKE_PHOTO:
                imageFile = new File(mTakePhotoPath);
                break;
        }
        File compressFile = PictureUtil.getScaledImage(imageFile.getAbsolutePath(), account);
        FileManager.getInstance().uploadGroupWallpaper(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object object) {
                hideProgressDialog();
                String fileKey = object.toString();
                String path = PictureUtil.getGroupBackgroundPath(String.valueOf(groupId), fileKey, "o", account);
                File thumbnailFile = new File(path);
                SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
                dbManager.updateGroupBackgroundKey(groupId, fileKey);
                setResult(RESULT_OK);
                finishWithAnimate();
                // Deletes any file at the path PictureUtil derives for this group, the new key and
                // the "o" variant.
                thumbnailFile.delete();
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast();
                setResult(RESULT_OK);
                finishWithAnimate();
            }
        }, account, PreferenceUtil.getInstance().getToken(account), groupId, compressFile, null);
    }

    private void goMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        goActivity(intent);
    }

    public void goChatActivity() {
        Intent intent = new Intent(this, DefaultChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goActivity(intent);
    }

    public void goGroupChatActivity() {
        Intent intent = new Intent(this, GroupChatRoomActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        goActivity(intent);
    }

    /**
     * Builds PARAM_ROOM_DATA as "c" plus the account name of the room's contact. CLEAR_TOP brings
     * back an existing settings screen if one is in the task.
     */
    public void goChatRoomSetting(Long chatRoomId) {
        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
        ChatRoom chatroom = dbManager.getChatRoomByID(chatRoomId);
        Contact contact = dbManager.getContactByAccountName(chatroom.getAccountName());
        Intent intent = new Intent(ChatWallpaperDetailActivity.this, ChatroomSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoomId);
        if (isSecretBase) {
            intent.putExtra("PARAM_SECRET_BASE", true);
        }
        goActivity(intent);
    }

    /**
     * Group rooms are identified in PARAM_ROOM_DATA as "g" followed by the group id.
     */
    public void goGroupRoomSetting(Long groupId) {
        SecureCommDBManager dbManager = SecureCommDBManager.getInstance(account);
        GroupInfo groupInfo = dbManager.getGroupInfoById(groupId);
        Intent intent = new Intent(ChatWallpaperDetailActivity.this, ChatroomSettingActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("PARAM_ROOM_DATA", "g" + groupInfo.getId());
        goActivity(intent);
    }

    /**
     * Sends the uploaded file key in the kanban info update. A status of 1 means success. Every
     * outcome hides progress and returns to the board; a failure toasts the status, or -1 when the
     * request throws.
     */
    private void setKanbanBackground(String fileKey) {
        showProgressDialog();
        AccountManager.getInstance().kanbanPutInfo(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                kanbanId,
                title,
                0,
                fileKey
        ).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(jsonObject -> {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        hideProgressDialog();
                        goKanbanActivity(roomId);
                    } else {
                        hideProgressDialog();
                        showErrorToast(status);
                        goKanbanActivity(roomId);
                    }
                }, throwable -> {
                    hideProgressDialog();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    showErrorToast(-1);
                    goKanbanActivity(roomId);
                });
    }

    private void goKanbanActivity(String roomId) {
        Intent intent = new Intent(this, KanbanBoardActivity.class);
        intent.putExtra("PARAM_ROOM_ID", roomId);
        // CLEAR_TOP together with SINGLE_TOP reuses a board instance already on the stack instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        goActivity(intent);
    }

    /**
     * Uploads the chosen photo through a presigned link, then passes the returned key to
     * setKanbanBackground. The upload uses the scaled copy, or the original file when scaling
     * returns null.
     */
    private void handleKanbanBackground() {
        File imageFile = new File("");
        switch (mWallPaperType) {
            case WALLPAPER_CHOOSE_FROM_PHOTO:
                imageFile = new File(mImagePath);
                break;
            case WALLPAPER_TAKE_PHOTO:
                imageFile = new File(mTakePhotoPath);
                break;
        }
        List<File> files = new ArrayList<>();
        File compressFile = PictureUtil.getScaledImage(imageFile.getAbsolutePath(), account);
        if (compressFile != null) {
            files.add(compressFile);
        } else {
            files.add(imageFile);
        }
        // Only a status of 1 continues to the upload; any other status toasts it and returns to
        // the board.
        AccountManager.getInstance().getKanbanFilePresignedLink(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                1
        ).subscribeOn(Schedulers.io())
                .observeOn(Schedulers.single())
                .subscribe(jsonObject -> {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        List<Observable<JSONObject>> observableList = new ArrayList<>();
                        // Data entry i is paired with files.get(i), so the response must not list
                        // more entries than files holds.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject objectJSON = jsonArray.getJSONObject(i);
                            File file = new File(files.get(i).toString());
                            // Entries whose file is missing get no upload; if none remain, nothing
                            // further happens.
                            if (file.exists() && file.isFile()) {
                                Observable<JSONObject> uploadFileObservable = AccountManager.getInstance().uploadFileByPresignedLink(
                                        objectJSON.getString("url"),
                                        objectJSON.getJSONObject("fields"),
                                        file.getAbsolutePath()
                                );
                                observableList.add(uploadFileObservable);
                            }
                        }
                        if (observableList.size() > 0) {
                            // zip waits for every upload to finish. When every upload reports
                            // statusCode 204, the result is the key of the last upload.
                            Observable.zip(observableList, objects -> {
                                String fileKey = "";
                                for (Object obj : objects) {
                                    JSONObject objectJSON = (JSONObject) obj;
                                    int statusCode = objectJSON.getInt("statusCode");
                                    if (statusCode != 204) {
                                        return null;
                                    } else {
                                        fileKey = objectJSON.getString("key");
                                    }
                                }
                                return fileKey;
                            }).subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(fileKey -> {
                                        // Only a non-empty key goes on to the board update.
                                        if (!fileKey.isEmpty()) {
                                            setKanbanBackground(fileKey);
                                        }
                                    }, this::handleErrorLog);
                        }
                    } else {
                        showErrorToast(status);
                        goKanbanActivity(roomId);
                    }
                }, this::handleErrorLog);
    }

}
