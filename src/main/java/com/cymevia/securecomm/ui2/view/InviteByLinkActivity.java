/*
 * Lets the user spread a group's invite link. They can copy it to the clipboard, send it through
 * the system share chooser, open the group's QR code screen, or ask the server for a new invite
 * token. The group arrives as a parcelable extra in onCreate and its id is kept. onResume then
 * reloads the group from the local database by that id, so every action reads the stored token.
 * Each link is built the same way: getGroupInviteContent wraps the token with two string
 * resources, and getFinalContent turns the result into the text that is copied, shared or
 * forwarded. A new token is written both to the database and to the in-memory group.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.QRCodeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import org.json.JSONObject;

public class InviteByLinkActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Extra key under which callers pass the GroupInfo parcelable; the same key carries the group
     * on to GroupQRCodeActivity.
     */
    public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";
    public static final String PARAM_GROUP_ID = "PARAM_GROUP_ID";
    public static final int REQ_UPDATE_QRCODE = 0;
    private static final String TAG = InviteByLinkActivity.class.getSimpleName();

    private ViewGroup frameShareLink;
    private ViewGroup frameCopyLink;
    private ViewGroup frameQRCode;
    private ViewGroup frameUpdateInviteCode;

    private GroupInfo groupInfo = null;
    /**
     * Copied from the passed group in onCreate and stays 0 when no extras were given; onResume and
     * updateInviteLink both address the group by this id.
     */
    private long groupId;
    private SecureCommDBManager dbManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_by_link);

        dbManager = SecureCommDBManager.getInstance(account);

        if (getIntent().getExtras() != null) {
            // Whenever extras are present they must hold the group under PARAM_GROUP_INFO, because
            // the id is read from it straight away.
            groupInfo = getIntent().getExtras().getParcelable(PARAM_GROUP_INFO);
            groupId = groupInfo.getId();
        }

        changeFontSize = false;
        initToolbar();
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Replaces the intent's copy on every resume, so copy, share and QR actions use the token
        // as currently stored in the database.
        groupInfo = dbManager.getGroupInfoById(groupId);
    }

    private void initToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.item_invite_by_link_qrcode);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onBackPressed(){
        Intent intent = new Intent();
        // Back always reports RESULT_CANCELED to the caller, with an empty intent.
        setResult(RESULT_CANCELED, intent);
        finishWithAnimate();
    }

    private void initComponent(){
        frameShareLink = findViewById(R.id.frameShareLink);
        frameShareLink.setOnClickListener(this);
        frameCopyLink = findViewById(R.id.frameCopyLink);
        frameCopyLink.setOnClickListener(this);
        frameQRCode = findViewById(R.id.frameQRCode);
        frameQRCode.setOnClickListener(this);
        frameUpdateInviteCode = findViewById(R.id.frameUpdateInviteCode);
        frameUpdateInviteCode.setOnClickListener(this);
        // Only admins get the token-refresh option; this check runs once, in onCreate, against the
        // group from the intent.
        frameUpdateInviteCode.setVisibility(Tools.isAdmin(groupInfo, account) ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.frameCopyLink:
                String content = QRCodeUtil.getGroupInviteContent(groupInfo.getQRCodeToken()
                        , getString(R.string.download_letstalk)
                        , getString(R.string.open_and_join_letstalk_group));
                String finalContent = QRCodeUtil.getFinalContent(content);

                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("link", finalContent);
                // getSystemService can return null, so the copy and the "copied" toast both happen
                // only when a clipboard service exists.
                if (clipboard != null) {
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(this, R.string.item_copied, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.frameQRCode:
                goGroupQRCodeActivity();
                break;
            case R.id.frameShareLink:
                shareInviteLink();
                break;
            case R.id.frameUpdateInviteCode:
                // The refresh is behind a confirmation dialog: only the positive button calls
                // updateInviteLink, and cancel just dismisses.
                new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                        .setTitle("")
                        .setMessage(getString(R.string.item_invite_by_link_qrcode_warring))
                        .setPositiveButton(R.string.btn_ok, (dialog, which) -> {
                            updateInviteLink();
                        })
                        .setNegativeButton(R.string.btn_cancel, null)
                        .show();
                break;
        }
    }

    public void shareInviteLink() {
        String url = QRCodeUtil.getGroupInviteContent(groupInfo.getQRCodeToken()
                , getString(R.string.download_letstalk)
                , getString(R.string.open_and_join_letstalk_group));
        // The shared text is the invitation sentence, a newline, then the same final link that the
        // copy action produces.
        String text = getResources().getString(R.string.invite_you_to_join_letstalk_group) + "\n" + QRCodeUtil.getFinalContent(url);

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.item_share_link));
        share.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(share, getResources().getString(R.string.item_share_link)));
    }
    /**
     * Sends the same final link to ForwardActivity as a ShareGroupInviteLink message, under the
     * keys PARAM_MESSAGE_TYPE and PARAM_MESSAGE.
     */
    private void goForwardActivity() {
        String content = QRCodeUtil.getGroupInviteContent(groupInfo.getQRCodeToken()
                , getString(R.string.download_letstalk)
                , getString(R.string.open_and_join_letstalk_group));
        String finalContent = QRCodeUtil.getFinalContent(content);

        Intent intent = new Intent(InviteByLinkActivity.this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareGroupInviteLink);
        bundle.putString("PARAM_MESSAGE", finalContent);
        intent.putExtras(bundle);
        goActivity(intent);
    }

    private void goGroupQRCodeActivity(){
        Intent intent = new Intent(InviteByLinkActivity.this, GroupQRCodeActivity.class);
        intent.putExtra(PARAM_GROUP_INFO, groupInfo);
        goActivityForResult(intent, REQ_UPDATE_QRCODE);
    }

    private void updateInviteLink(){
        showProgressDialog();
        // The request runs on the io scheduler and its result is handled on the main thread, where
        // the dialog, toast and database calls below run.
        AccountManager.getInstance().postQrcodeChatroom(PreferenceUtil.getInstance().getAccountId(account)
                , PreferenceUtil.getInstance().getToken(account)
                , groupId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // Status 1 means success, and the new token is read from data.token. It is
                    // stored both in the database and in groupInfo, so a copy or share before the
                    // next onResume already uses it. Any other status is passed to showErrorToast.
                    if (response.getInt("status") == 1){
                        JSONObject data = response.getJSONObject("data");
                        String token = data.getString("token");
                        dbManager.updateGroupQRCodeToken(groupId, token);
                        groupInfo.setQRCodeToken(token);
                    } else {
                        showErrorToast(response.getInt("status"));
                    }

                    // Reached on both status branches. If a JSON lookup above throws, RxJava sends
                    // that exception to the error consumer below, which also hides the dialog.
                    hideProgressDialog();
                }, err -> {
                    hideProgressDialog();
                    showErrorToast();
                    err.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(err);
                });
    }

}
