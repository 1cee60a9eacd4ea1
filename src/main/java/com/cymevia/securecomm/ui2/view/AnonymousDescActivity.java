/*
 * Shows one group's thumbnail, name and introduction, and sends the room identifier back when the
 * user leaves. onCreate resolves the room string from the intent extras into roomData and binds
 * the views. Each onResume reloads the group from the database by id, so changes made while the
 * screen was paused appear, and closes the screen if the group is gone. onBackPressed returns
 * RESULT_OK with a prefixed room string built from whichever type roomData holds.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class AnonymousDescActivity  extends BaseActivity {
    private static final String TAG = AnonymousDescActivity.class.getSimpleName();
    Toolbar toolbar;
    RelativeLayout thumbFrame;
    ImageView imgThumb;
    private TextView anonGroupNameTxt;
    private TextView anonGroupDescTxt;

    /**
     * Holds whatever Tools.getRoomData returned; the code here only acts on GroupInfo or Contact.
     * It stays null when the intent has no extras, in which case onResume shows nothing.
     */
    private Object roomData;

    /**
     * Passed as a string to ImageCache.getBitmap, so the cached thumbnail is requested at size
     * "72".
     */
    private static final int thumbSize = 72;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anonymous_desc);

        changeFontSize = false;

        if (getIntent().getExtras() != null) {
            String strRoomData = getIntent().getExtras().getString("PARAM_ROOM_DATA", null);
            roomData =  Tools.getRoomData(strRoomData, account);
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (roomData instanceof GroupInfo) {
            // The fresh row replaces roomData, so later reads and the back result use current data
            // rather than the copy resolved in onCreate.
            GroupInfo roomGroup = SecureCommDBManager.getInstance(account).getGroupInfoById(((GroupInfo) roomData).getId());
            roomData = roomGroup;
            // The early return keeps setThumb from casting a null roomData.
            if (roomData == null) {
                finish();
                return;
            }
            GroupInfo group = (GroupInfo) roomData;
            setThumb();
            anonGroupNameTxt.setText(group.getGroupName());
            anonGroupDescTxt.setText(group.getIntroduction());
        }
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        thumbFrame = findViewById(R.id.thumbFrame);
        imgThumb = findViewById(R.id.imgThumb);
        anonGroupNameTxt = findViewById(R.id.anonGroupNameTxt);
        anonGroupDescTxt = findViewById(R.id.anonGroupDescTxt);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (roomData instanceof GroupInfo) {
            // The prefix tells the caller the room type; for example, group id 15 becomes "g15".
            // If roomData is neither type, the result intent has no extra but is still RESULT_OK.
            intent.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) roomData).getId());
        } else if (roomData instanceof Contact) {
            intent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) roomData).getAccountName());
        }
        setResult(RESULT_OK, intent);
        finishWithAnimate();
    }

    /**
     * Loads the cached large ("l") thumbnail only when the group has a non-empty photo key and
     * that file exists. A missing key, a missing file or a null bitmap from the cache all fall
     * back to the photo ImageCache builds from the group id and title.
     */
    private void setThumb() {
        if (((GroupInfo) roomData).getPhotoKey() != null && !((GroupInfo) roomData).getPhotoKey().isEmpty()
                && PictureUtil.checkPhotoExists(PictureUtil.getGroupThumbPath(AnonymousDescActivity.this, String.valueOf(((GroupInfo) roomData).getId()), "l", account))) {

            Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getGroupThumbPath(AnonymousDescActivity.this, String.valueOf(((GroupInfo) roomData).getId()), "l", account), String.valueOf(thumbSize));
            if (bitmap != null) {
                imgThumb.setImageBitmap(bitmap);
            } else {
                Bitmap defaultImage = ImageCache.getInstance().getGroupPhoto(((GroupInfo) roomData).getId(), ((GroupInfo) roomData).getTitle());
                imgThumb.setImageBitmap(defaultImage);
            }
        } else {
            Bitmap defaultImage = ImageCache.getInstance().getGroupPhoto(((GroupInfo) roomData).getId(), ((GroupInfo) roomData).getTitle());
            imgThumb.setImageBitmap(defaultImage);
        }
    }
}
