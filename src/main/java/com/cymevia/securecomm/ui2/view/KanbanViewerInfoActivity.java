/*
 * Shows one kanban viewer's name, account id, status message and thumbnail, and lets the user
 * remove that viewer or toggle their edit permission. The intent supplies the contact, the current
 * edit authority (1 checks the switch, and it defaults to 1) and the board id. Toggling the switch
 * sends a share invite with the new authority and flips the switch back if the request fails. A
 * successful removal returns RESULT_OK at once, and a successful permission change makes Back
 * return RESULT_OK, so either one makes the calling list reload.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;

public class KanbanViewerInfoActivity extends BaseActivity {

    public static final String PARAM_CONTACT = "PARAM_CONTACT";

    Toolbar toolbar;
    ImageView imgThumb;
    TextView textNickname;
    TextView textAccountID;
    TextView textStatus;
    ViewGroup frameViewerKick;
    Switch switchViewerEditable;

    private Contact contact;
    /**
     * Value 1 turns the switch on, and any other value leaves it off. It is updated only after the
     * server accepts a change, so the switch listener compares against the confirmed value.
     */
    private int editAuth;
    private long kanbanId;
    private long globalAdminLevel;
    /**
     * Set only by a successful permission change and read by onBackPressed.
     */
    private boolean isEdited = false;
    /**
     * The main account from preferences. It supplies the request credentials and tells whether the
     * shown contact is the current user.
     */
    private String account;
    /**
     * Passed as a string to ImageCache.getBitmap together with the thumbnail path.
     */
    private static final int thumbSize = 59;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = PreferenceUtil.getInstance().getMainAccount();

        setContentView(R.layout.activity_kanban_viewer_info);

        if (getIntent().getExtras() != null) {
            contact = getIntent().getExtras().getParcelable(PARAM_CONTACT);
            // The default of 1 matches the default the list screen uses for the same key.
            editAuth = getIntent().getIntExtra("PARAM_KANBAN_VIEWER_EADITABLE", 1);
            kanbanId = getIntent().getExtras().getLong(KanbanBoardActivity.PARAM_KANBAN_ID);
        }

        // initView dereferences contact, so the activity must be started with PARAM_CONTACT.
        initView();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        imgThumb = findViewById(R.id.imgThumb);
        textNickname = findViewById(R.id.textNickname);
        textAccountID = findViewById(R.id.textAccountID);
        textStatus = findViewById(R.id.textStatus);
        frameViewerKick = findViewById(R.id.frameViewerKick);
        switchViewerEditable = findViewById(R.id.switchViewerEditable);
        // The initial state is set before the listener is attached, so showing the screen sends no
        // request.
        switchViewerEditable.setChecked(editAuth == 1);

        frameViewerKick.setOnClickListener(onClickListener);
        switchViewerEditable.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Only a real change sends a request. For example, with editAuth 1 the user unchecks
            // the switch: false != true, so the request is sent; if it fails, setChecked(true)
            // fires the listener again with true == true, so the revert sends nothing.
            if (isChecked != (editAuth == 1)) {
                modifyUserPermission();
            }
        });

        setBtnView();
        setThumbView();

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

    }

    private void setBtnView() {
        String name;
        String statusMessage;
        // For the user's own account, the nickname and status message come from preferences rather
        // than from the contact record.
        if (contact.getAccountName().equals(account)) {
            name = PreferenceUtil.getInstance().getNickName(account);
            statusMessage = PreferenceUtil.getInstance().getStatusMessage(account);
        } else {
            name = contact.getNameForDisplay();
            statusMessage = contact.getStatusMessage();
        }

        textNickname.setText(name);
        textAccountID.setText(contact.getAccountName());
        textStatus.setText(statusMessage);
    }

    /**
     * Uses the cached bitmap of the local "l" thumbnail when it is available; otherwise it falls
     * back to ImageCache.getPhoto built from the account name and display name. The fallback is
     * used when there is no key, the file is missing, or the cache returns null.
     */
    private void setThumbView() {
        Bitmap photo;

        if (contact.getAccountName().equals(account)) {
            // The user's own thumbnail is used only when a thumb key is stored and the file
            // exists.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && new File(PictureUtil.getMyThumbPath("l", account)).exists()) {
                photo = ImageCache.getInstance().getBitmap(PictureUtil.getMyThumbPath("l", account), String.valueOf(thumbSize));

                if (photo != null) {
                    imgThumb.setImageBitmap(photo);
                } else {
                    photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                    imgThumb.setImageBitmap(photo);
                }
            } else {
                photo = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
                imgThumb.setImageBitmap(photo);
            }
        } else {
            // A null or empty photo key skips the file check and goes straight to the fallback.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "l", account))) {
                photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "l", account), String.valueOf(thumbSize));

                if (photo != null) {
                    imgThumb.setImageBitmap(photo);
                } else {
                    photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    imgThumb.setImageBitmap(photo);
                }
            } else {
                photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                imgThumb.setImageBitmap(photo);
            }
        }
    }

    private boolean checkPhotoExists(String path) {
        File imgFile = new  File(path);
        return imgFile.exists();
    }

    @Override
    public void onBackPressed() {
        // Without a permission change no result is set, so the list screen does not reload.
        if (isEdited) {
            setResult(Activity.RESULT_OK);
        }
        finishWithAnimate();
    }

    /**
     * Only the kick frame is registered with this listener, and it removes the viewer.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frameViewerKick:
                    removeViewer();
                    break;
            }
        }
    };

    /**
     * Returns a one-element list. For the user's own account it uses the announce id from
     * preferences instead of the contact's user id.
     */
    private ArrayList<Long> getUserIdList() {
        ArrayList<Long> userIdList = new ArrayList<>();
        if (contact.getAccountName().equals(account)) {
                userIdList.add(PreferenceUtil.getInstance().getAnnounceID(account));
        } else {
            userIdList.add(contact.getUserId());
        }
        return userIdList;
    }

    private void removeViewer() {
        showProgressDialog();
        // The result is observed on the main thread, so the callbacks can touch views and finish
        // the activity directly.
        AccountManager.getInstance().kanbanPutShareKick
                (PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), kanbanId, getUserIdList())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                            hideProgressDialog();
                            int status = jsonObject.getInt("status");

                            if (status == 1) {
                                // A successful removal ends this screen with RESULT_OK, which
                                // makes the list screen reload.
                                setResult(Activity.RESULT_OK);
                                finishWithAnimate();
                            } else {
                                showErrorToast(status);
                            }
                        },
                        throwable -> {
                            hideProgressDialog();
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            showErrorToast(-1);
                        });
    }

    private void modifyUserPermission() {
        showProgressDialog();
        // The authority sent is taken from the switch's current state: 1 when checked, otherwise
        // 0.
        AccountManager.getInstance().kanbanPutShareInvite
                (PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), kanbanId, getUserIdList(), switchViewerEditable.isChecked() ? 1 : 0)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {
                            hideProgressDialog();
                            int status = jsonObject.getInt("status");

                            if (status == 1) {
                                Tools.setMarketingMissionLog(19L, account);
                                // editAuth is synced to the switch so the next toggle is compared
                                // against the accepted value.
                                editAuth = switchViewerEditable.isChecked() ? 1 : 0;
                                isEdited = true;
                            } else {
                                // Revert the switch when the change was rejected
                                switchViewerEditable.setChecked(!switchViewerEditable.isChecked());
                                showErrorToast(status);
                            }
                        },
                        throwable -> {
                            hideProgressDialog();
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                            // A network failure reverts the switch in the same way as a rejected
                            // status.
                            switchViewerEditable.setChecked(!switchViewerEditable.isChecked());
                            showErrorToast(-1);
                        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // With no break this falls through to default, so every menu item is reported as
                // handled.
                onBackPressed();
            default:
                return true;
        }
    }

}
