/*
 * Lets the user pick a chat background for one group, for one chat room, or, when neither id is
 * nonzero, for the account-wide default. onCreate reads ids and a prefixed room descriptor from
 * the intent, then builds a three-column grid of built-in images with the current choice marked by
 * getWallpaperIndex. Grid taps, camera shots and gallery picks are forwarded to
 * ChatWallpaperDetailActivity. The avatar and admin options write the marker names
 * "avatar_wallpaper" or "admin_wallpaper" straight into the database or preferences.
 * mTakePhotoPath is kept in saved state so a camera result arriving after recreation can still be
 * forwarded.
 */
package com.cymevia.securecomm.ui2.view;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.GridImageAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.widget.SpacingItemDecoration;

import java.util.ArrayList;

public class ChatWallpaperActivity extends BaseActivity {
    private static String TAG = "ChatWallpaperActivity";
    /**
     * Passed as a string to ImageCache.getBitmap alongside the thumbnail path when loading the
     * avatar preview.
     */
    private int thumbSize = 72;
    private RecyclerView recyclerView;
    private GridImageAdapter mGridImageAdapter;
    private TextView targetPhotoTitle;
    /**
     * Set by takePhotoClicked before the camera opens, read back in onActivityResult request code
     * 2, and saved across recreation in onSaveInstanceState.
     */
    private String mTakePhotoPath;
    /**
     * Stays null only when the intent had no extras; Bundle.getLong returns 0 for a missing key,
     * so the checks below treat 0 as "no chat room".
     */
    private Long mChatRoomId;
    private Long mGroupId;
    /**
     * Holds whatever getRoomData resolved: a GroupInfo, a Contact, a Long, or null.
     */
    private Object roomData;
    private LinearLayout resetWallpaperLayout;
    private LinearLayout targetPhotoLayout;
    private LinearLayout adminWallpaperLayout;
    private ImageView targetPhotoCheck;
    private ImageView adminWallpaperCheck;
    private TextView newBadge;
    private boolean isDarkMode;
    private boolean isGroupWallpaperAdmin = false;
    private boolean isSecretBase;
    /**
     * Registered as a field initializer so registration happens before the activity starts, as
     * registerForActivityResult requires; on RESULT_OK from the detail screen this screen closes
     * too.
     */
    ActivityResultLauncher<Intent> chatWallpaperDetailLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if(result.getResultCode() == RESULT_OK){
                    // Group admin check wallpaper setted
                    finishWithAnimate();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_wallpaper);
        if (savedInstanceState != null) {
            mTakePhotoPath = savedInstanceState.getString("STATE_TAKE_PHOTO_PATH");
        }

        /* get chat info */
        if ((getIntent() != null) && (getIntent().getExtras() != null) ) {
            // Both ids become non-null (possibly 0) whenever extras exist, which is what hides the
            // reset option in initComponent.
            mChatRoomId = getIntent().getExtras().getLong("EXTRA_CHAT_ROOM_ID");
            mGroupId = getIntent().getExtras().getLong("EXTRA_GROUP_ID");
            // A missing "PARAM_ROOM_DATA" gives null here; getRoomData then throws inside its try
            // and returns null.
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
            isGroupWallpaperAdmin = getIntent().getExtras().getBoolean("EXTRA_IS_GROUP_ADMIN_WALLPAPER");
            isSecretBase = getIntent().getBooleanExtra("PARAM_SECRET_BASE", false);
        }
        // Chooses between the dark and light sets of built-in images in initComponent.
        isDarkMode = PreferenceUtil.getInstance().getEnableDarkMode();

        initToolbar();
        initComponent();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("STATE_TAKE_PHOTO_PATH", mTakePhotoPath);
    }

    /**
     * The first character picks the type: "g42" yields group 42, preferring DataManager's cached
     * current group when its id matches and querying the database otherwise; "c"+account name
     * yields a Contact; "l"+digits yields a Long. Any other prefix, a null string or a parse
     * failure yields null, because every exception is swallowed.
     */
    private Object getRoomData(String roomData) {
        Object targetRoomData = null;
        GroupInfo currentGroup;
        SecureCommDBManager dbManager;
        try {
            if (roomData.startsWith("g")) {
                Long gid = Long.parseLong(roomData.substring(1));
                currentGroup = DataManager.getInstance().getCurrentGroup();
                // Compares longValue() on both sides so two Long objects are compared by value,
                // not by identity.
                if (currentGroup == null || currentGroup.getId().longValue() != gid.longValue()) {
                    dbManager = SecureCommDBManager.getInstance(account);
                    currentGroup = dbManager.getGroupInfoById(gid);
                }

                targetRoomData = currentGroup;
            } else if (roomData.startsWith("c")) {
                dbManager = SecureCommDBManager.getInstance(account);
                targetRoomData = dbManager.getContactByAccountName(roomData.substring(1));
            } else if (roomData.startsWith("l")) {
                targetRoomData = Long.parseLong(roomData.substring(1));
            }
        } catch (Exception e) {
        }

        return targetRoomData;
    }

    // region - Init Component

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.chat_wallpaper);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void initComponent() {
        adminWallpaperLayout = findViewById(R.id.adminWallpaperLayout);
        // The admin wallpaper option appears only for a real (nonzero) group id.
        adminWallpaperLayout.setVisibility((mGroupId != null && mGroupId != 0) ? View.VISIBLE : View.GONE);

        resetWallpaperLayout = findViewById(R.id.resetWallpaperLayout);
        // Either id is non-null whenever the intent carried extras, so reset-all appears only when
        // the screen was opened without extras.
        if ((mChatRoomId != null) || (mGroupId != null))
            resetWallpaperLayout.setVisibility(View.GONE);

        targetPhotoLayout = findViewById(R.id.targetPhotoLayout);

        newBadge = findViewById(R.id.newBadge);
        targetPhotoCheck = findViewById(R.id.targetPhotoCheck);
        // Both check marks start hidden; getWallpaperIndex, called later, reveals at most one, so
        // the views must be found before it runs.
        targetPhotoCheck.setVisibility(View.INVISIBLE);
        adminWallpaperCheck = findViewById(R.id.adminWallpaperCheck);
        adminWallpaperCheck.setVisibility(View.INVISIBLE);
        targetPhotoTitle = findViewById(R.id.targetPhotoTitle);

        // 圖片List
        recyclerView = findViewById(R.id.selectChatGridView);

        // set layout manager
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));

        // spanCount must match the 3 columns given to GridLayoutManager above, or the decoration's
        // spacing math will not line up with the grid.
        final int spacing = 4;      // 圖片間距
        final int spanCount = 3;    // 每排顯示個數
        recyclerView.addItemDecoration(new SpacingItemDecoration(spanCount, Tools.dpToPx(this, spacing), true));

        // assign image data to adapter
        ArrayList defaultImageInfos;
        if (isDarkMode) {
            defaultImageInfos = new ArrayList<>(DataGenerator.getDarkNatureImages(this));
        } else {
            defaultImageInfos = new ArrayList<>(DataGenerator.getNatureImages(this));
        }

        // set title
        if ((mGroupId != null) && (mGroupId != 0)) {
            targetPhotoTitle.setText(R.string.item_group_profile_image);
        } else if ((mChatRoomId != null) && (mChatRoomId != 0)) {
            targetPhotoTitle.setText(R.string.item_friend_profile_image);
        } else {
            targetPhotoTitle.setText(R.string.item_group_or_friend_profile_image);
        }

        // The "new" badge is shown once: the preference is cleared as soon as it is displayed, so
        // the next visit hides it.
        if (PreferenceUtil.getInstance().isShowTargetPhotoNewBadge(account)) {
            newBadge.setVisibility(View.VISIBLE);
            PreferenceUtil.getInstance().setShowTargetPhotoNewBadge(account, false);
        } else {
            newBadge.setVisibility(View.GONE);
        }

        // set selected item
        int selectedItem = getWallpaperIndex();

        // A selected index of -1 means the current wallpaper is not one of the grid images, so no
        // cell is highlighted.
        mGridImageAdapter = new GridImageAdapter(this, defaultImageInfos, selectedItem);
        // set adapter
        recyclerView.setAdapter(mGridImageAdapter);

        // The clicked grid position is forwarded unchanged as "wallpaperIndex" to the detail
        // screen.
        mGridImageAdapter.setOnItemClickListener(((view, obj, position) -> {
            goChatWallpaperDetailActivity(position);
        }));

        // set show hide & click disable
        if(isGroupWallpaperAdmin){
            targetPhotoLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            adminWallpaperLayout.setVisibility(View.GONE);
        }

    }

    /**
     * 取得目前設定的壁紙
     * @return selected default wallpaper index, -1 if the wallpaper is not a default image
     */
    private int getWallpaperIndex() {
        // The name is looked up by priority: the group's wallpaper if the group id is nonzero,
        // else the chat room's, then the account default from preferences when the first lookup is
        // empty or null.
        int selectedItem;
        String bgImageFileName = "";
        if ((mGroupId != null) && (mGroupId != 0)) {
            bgImageFileName = SecureCommDBManager.getInstance(account).getGroupWallpaperNameById(mGroupId);
        } else if ((mChatRoomId != null) && (mChatRoomId != 0)) {
            bgImageFileName = SecureCommDBManager.getInstance(account).getChatRoomWallpaperNameById(mChatRoomId);
        }

        if ((bgImageFileName == null) || (bgImageFileName.isEmpty())) {
            bgImageFileName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
        }

        // An empty name, for example after resetWallpaper stores "", selects grid item 0.
        if ((bgImageFileName == null) || (bgImageFileName.isEmpty())) {
            selectedItem = 0;
        } else if (bgImageFileName.contains("avatar_wallpaper")) {
            // Besides returning -1, this branch has the side effect of showing the avatar check
            // mark; the admin branch below does the same for its own mark.
            targetPhotoCheck.setVisibility(View.VISIBLE);
            selectedItem = -1;
        } else if (bgImageFileName.contains("admin_wallpaper")) {
            adminWallpaperCheck.setVisibility(View.VISIBLE);
            selectedItem = -1;
        } else if (!Tools.checkIsDefaultResource(this, bgImageFileName)) {
            selectedItem = -1;
        } else {
            if (bgImageFileName.startsWith("DEFAULT_WALLPAPER_INDEX:")) {
                // The prefix is used as a regex here, but it contains no special characters, so it
                // is removed literally: "DEFAULT_WALLPAPER_INDEX:5" becomes "5", giving grid index
                // 5.
                bgImageFileName = bgImageFileName.replaceAll("DEFAULT_WALLPAPER_INDEX:", "");
                selectedItem = Integer.parseInt(bgImageFileName);
            } else {
                // Other accepted names are parsed as an integer and mapped to a grid position by
                // DataGenerator.getDefaultImageIndex.
                Integer index = Integer.valueOf(bgImageFileName);
                selectedItem = DataGenerator.getDefaultImageIndex(this, index);
            }
        }

        return selectedItem;
    }

    /**
     * 前往聊天背景詳細頁
     * @param index
     */
    private void goChatWallpaperDetailActivity(int index) {
        Intent chatWallpaperIntent = new Intent(this, ChatWallpaperDetailActivity.class);
        // "wallpaperDefault" tells the detail screen that the index refers to a built-in image;
        // the other types used are "wallpaperTakePhoto" and "wallpaperChooseFromPhoto" in
        // onActivityResult.
        chatWallpaperIntent.putExtra("wallpaperType", "wallpaperDefault");
        chatWallpaperIntent.putExtra("wallpaperIndex", index);
        chatWallpaperIntent.putExtra("EXTRA_CHAT_ROOM_ID", mChatRoomId);
        chatWallpaperIntent.putExtra("EXTRA_GROUP_ID", mGroupId);
        // The secret-base flag is only added when set, so the detail screen sees it as absent
        // rather than false.
        if (isSecretBase) {
            chatWallpaperIntent.putExtra("PARAM_SECRET_BASE", true);
        }
        goActivity(chatWallpaperIntent);
    }

    // endregion - Init Component

    // region - Button Clicked

    public void selectDefaultWallpaperClicked(View view) {
        // Opens the separate default-wallpaper picker with the same two ids.
        Intent chatWallpaperSelectDefaultIntent = new Intent(this, ChatWallpaperSelectDefaultActivity.class);
        chatWallpaperSelectDefaultIntent.putExtra("EXTRA_CHAT_ROOM_ID", mChatRoomId);
        chatWallpaperSelectDefaultIntent.putExtra("EXTRA_GROUP_ID", mGroupId);
        goActivity(chatWallpaperSelectDefaultIntent);
    }

    public void chooseFormPhotoClicked(View view) {
        String[] permissions = new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // Without both storage permissions, the activity sets useOutsideApp, requests them with
        // request code 0 and returns without opening the picker.
        if (!PermissionUtil.checkPermission(this, permissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }

        // The picked image comes back through onActivityResult, which handles request code 3 as
        // the photo-picker result.
        PictureUtil.launchInternalImageApp(this);
    }

    public void takePhotoClicked(View view) {
        String[] permissions = new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        // The camera path needs the camera permission as well as storage; it follows the same
        // request-and-return pattern as the gallery option.
        if (!PermissionUtil.checkPermission(this, permissions)) {
            useOutsideApp = true;
            PermissionUtil.askPermission(this, permissions, 0);
            return;
        }

        // The returned path is where the camera writes the photo; it is stored now because the
        // result intent is not read for it.
        mTakePhotoPath = PictureUtil.launchCameraApp(this);
    }

    /**
     * With no room data, the avatar marker is applied at once. For a group or contact, a missing
     * photo key, a missing large ("l") thumbnail file or a cache miss also applies it at once
     * without a preview. A Long room value matches no branch, so the tap does nothing.
     */
    public void targetPhotoClicked(View view) {
        if (roomData == null) {
            targetPhotoConfirm(view);
        } else if (roomData instanceof GroupInfo) {
            GroupInfo groupInfo = (GroupInfo)roomData;

            if ((groupInfo.getPhotoKey() == null) || groupInfo.getPhotoKey().isEmpty() ||
                    !PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "l", account))) {
                targetPhotoConfirm(view);
            } else {
                Bitmap srcBmp = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "l", account),
                                                                  String.valueOf(thumbSize));

                if (srcBmp == null) {
                    targetPhotoConfirm(view);
                    return;
                }

                // The preview is shown in grayscale inside the confirm dialog; only its confirm
                // callback applies the avatar wallpaper.
                Bitmap bitmap = PictureUtil.toGrayscale(srcBmp);
                FunctionViewUtil.getInstance().showTargetPhotoConfirm(this, bitmap, groupInfo.getGroupName(),
                                                                      confirmView -> targetPhotoConfirm(confirmView));
            }
        } else if (roomData instanceof Contact) {
            Contact contact = (Contact)roomData;

            if ((contact.getPhotoKey() == null) || contact.getPhotoKey().isEmpty() ||
                    !PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "l", account))) {
                targetPhotoConfirm(view);
            } else {
                Bitmap srcBmp = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "l", account),
                                                                  String.valueOf(thumbSize));

                if (srcBmp == null) {
                    targetPhotoConfirm(view);
                    return;
                }

                Bitmap bitmap = PictureUtil.toGrayscale(srcBmp);
                FunctionViewUtil.getInstance().showTargetPhotoConfirm(this, bitmap, contact.getNameForDisplay(),
                                                                      confirmView -> targetPhotoConfirm(confirmView));
            }
        }
    }

    public void adminWallpaperClicked(View view) {
        // Only a real group id gets the admin marker; the screen closes either way.
        if ((mGroupId != null) && (mGroupId != 0)) {
            SecureCommDBManager.getInstance(account).updateGroupRoomBackgroundFileName(mGroupId,
                    "admin_wallpaper");
        }

        finishWithAnimate();
    }

    public void targetPhotoConfirm(View view) {
        // Writes to the same scope, in the same priority, that getWallpaperIndex reads from: group
        // first, then chat room, then the account default.
        if ((mGroupId != null) && (mGroupId != 0)) {
            SecureCommDBManager.getInstance(account).updateGroupRoomBackgroundFileName(mGroupId,
                    "avatar_wallpaper");
        } else if ((mChatRoomId != null) && (mChatRoomId != 0)) {
            SecureCommDBManager.getInstance(account).updateChatRoomBackgroundFileName(mChatRoomId,
                    "avatar_wallpaper");
        } else {
            PreferenceUtil.getInstance().setDefaultChatBackgroundImageFileName(account,
                    "avatar_wallpaper");
        }

        finishWithAnimate();
    }

    public void globalWallpaperClicked(View view) {
    }

    // endregion - Button Clicked

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; any other item only shows its title as a toast. Both still fall
        // through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), item.getTitle(), Toast.LENGTH_SHORT).show();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 2: // camera
                // mTakePhotoPath may have been restored from saved state if the activity was
                // recreated while the camera was open.
                if (resultCode == RESULT_OK) {
                    Intent chatWallpaperIntent = new Intent(this, ChatWallpaperDetailActivity.class);
                    chatWallpaperIntent.putExtra("wallpaperType", "wallpaperTakePhoto");
                    chatWallpaperIntent.putExtra("takePhotoPath", mTakePhotoPath);
                    if (isSecretBase) {
                        chatWallpaperIntent.putExtra("PARAM_SECRET_BASE", true);
                    }
                    chatWallpaperIntent.putExtra("EXTRA_CHAT_ROOM_ID", mChatRoomId);
                    chatWallpaperIntent.putExtra("EXTRA_GROUP_ID", mGroupId);
                    // In admin mode the detail screen is launched through
                    // chatWallpaperDetailLauncher so its OK result also closes this screen;
                    // otherwise it is started with no result expected.
                    if(isGroupWallpaperAdmin){
                        // Group admin check 新的selectWallpaper
                        chatWallpaperIntent.putExtra("EXTRA_IS_GROUP_ADMIN_WALLPAPER", true);
                        chatWallpaperDetailLauncher.launch(chatWallpaperIntent);
                    }else {
                        // Old selectWallpaper
                        goActivity(chatWallpaperIntent);
                    }
                }
                break;

            case 3: // photo picker
                if (resultCode == RESULT_OK) {
                    // A missing result intent, or a content Uri that PictureUtil cannot turn into
                    // a file path, ends handling silently without opening the detail screen.
                    if (data == null)
                        return;

                    final Uri contentUri = data.getData();
                    // The detail screen is given a file path, not the content Uri.
                    String contentPath = PictureUtil.getPathFromInputStreamUri(this, contentUri);
                    if (contentPath == null)
                        return;

                    Intent chatWallpaperIntent = new Intent(this, ChatWallpaperDetailActivity.class);
                    chatWallpaperIntent.putExtra("wallpaperType", "wallpaperChooseFromPhoto");
                    chatWallpaperIntent.putExtra("imagePath", contentPath);
                    if (isSecretBase) {
                        chatWallpaperIntent.putExtra("PARAM_SECRET_BASE", true);
                    }
                    chatWallpaperIntent.putExtra("EXTRA_CHAT_ROOM_ID", mChatRoomId);
                    chatWallpaperIntent.putExtra("EXTRA_GROUP_ID", mGroupId);

                    if  (isGroupWallpaperAdmin) {
                        // Group admin check 新的selectWallpaper
                        chatWallpaperIntent.putExtra("EXTRA_IS_GROUP_ADMIN_WALLPAPER", true);
                        chatWallpaperDetailLauncher.launch(chatWallpaperIntent);
                    } else {
                        // Old selectWallpaper
                        goActivity(chatWallpaperIntent);
                    }
                }
                break;

            default:
                break;
        }
    }

    // region - Reset Wallpaper
    public void resetWallpaperClicked(View view) {
        // The reset runs only from the positive button; the negative button just dismisses the
        // dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.reset_wallpaper))
            .setPositiveButton(getString(R.string.btn_yes), (dialog, id) -> {
                resetWallpaper();
            })
            .setNegativeButton(getString(R.string.btn_no), null);
        builder.create().show();
    }

    private void resetWallpaper(){
        // Clears the wallpaper names of every chat room and every group for this account, then
        // blanks the default, so getWallpaperIndex falls back to grid item 0 everywhere.
        SecureCommDBManager.getInstance(account).resetChatRoomBackgroundFileName();
        SecureCommDBManager.getInstance(account).resetGroupRoomBackgroundFileName();
        PreferenceUtil.getInstance().setDefaultChatBackgroundImageFileName(account, "");
    }

    // endregion - Reset Wallpaper
}
