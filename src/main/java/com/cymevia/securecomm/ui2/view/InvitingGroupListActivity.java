/*
 * Lists the groups returned by the database's inviting list, reloading them on every resume. For
 * each group the user can view its picture, join, reject or block it through a dialog from
 * FunctionViewUtil. Joining calls addFriend, records relation 1 in memory, in DataManager and in
 * the database, then opens the group chat through MainActivity and finishes with RESULT_OK.
 * Rejecting and blocking each call the server, delete the group locally, close the dialog and
 * reload, and a reload that finds no groups finishes the screen. Each request shows a progress
 * dialog before it starts.
 */
package com.cymevia.securecomm.ui2.view;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.InviteeData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.InvitingGroupListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class InvitingGroupListActivity extends BaseActivity implements InvitingGroupListAdapter.EventListener{

    private static final String TAG = InvitingGroupListActivity.class.getSimpleName();

    private RecyclerView memberList;


    /**
     * Replaced with a fresh list from the database on each reload rather than edited in place.
     */
    private ArrayList<GroupInfo> invitingGroup = new ArrayList<>();

    private InvitingGroupListAdapter listAdapter;

    private SecureCommDBManager dbManager;
    private StfalconImageViewer mStfalconImageViewer;
    private Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inviting_group_list);

        dbManager = SecureCommDBManager.getInstance(account);

        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadInvitingGroupData();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        memberList = findViewById(R.id.invitingList);
        memberList.setHasFixedSize(true);
        memberList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        memberList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

    }

    /**
     * The adapter is created on the first load only; later loads hand it the new list through
     * setData. The title shows the count, for example "… 3". When the count is 0, such as after
     * the last invite is rejected or blocked, the screen closes itself.
     */
    private void loadInvitingGroupData() {

        invitingGroup = dbManager.getGroupInvitingOrderList();

        if (listAdapter == null) {
            listAdapter = new InvitingGroupListAdapter(this, invitingGroup, this, account);
            memberList.setAdapter(listAdapter);
        } else {
            listAdapter.setData(invitingGroup);
        }
        toolbar.setTitle(getString(R.string.text_invited_groups)+" "+invitingGroup.size());
        if (invitingGroup.size() == 0) finishWithAnimate();
    }

    /**
     * optLong falls back to 0 for entries that are not numbers, and 0 is never treated as a match,
     * so an id of 0 always returns false. Example: for [12, "x", 7] and id 7, 12 does not match,
     * "x" becomes 0 and is skipped, and 7 returns true.
     */
    private boolean isContains(JSONArray data, long id) {
        for (int i = 0; i < data.length(); i++) {
            long success = data.optLong(i, 0L);

            if (success != 0 && success == id) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void onGroupClick(int position) {
        // The four callbacks handed to the dialog are, in order: view picture, join, reject and
        // block.
        GroupInfo groupInfo = listAdapter.getItem(position);

        FunctionViewUtil.getInstance().showInvitingGroupDialog(
                InvitingGroupListActivity.this,
                groupInfo,
                v -> {
                    goGroupThumbDetailView(groupInfo);
                },
                v -> {
                    joinTheGroup(groupInfo);
                },
                v -> {
                    rejectTheGroup(groupInfo);
                },
                v -> {
                    blockTheGroup(groupInfo);
                },
        account);
    }

    /**
     * Opens the chat through the MainActivity singleton, then closes this list with RESULT_OK.
     */
    public void goGroupChatRoom(GroupInfo groupInfo) {

        MainActivity.getInstance().goGroupChatRoom(groupInfo, true);

        setResult(RESULT_OK);
        finish();
    }

    private void goGroupThumbDetailView(GroupInfo groupInfo){
        // An empty path means no viewer is opened.
        String thumbPath =  PictureUtil.getGroupThumbPath(this, String.valueOf(groupInfo.getId()), "o", account);
        if (!thumbPath.isEmpty()) {
            showGroupContactImageViewer(thumbPath);
        }
    }

    /**
     * The toolbar is turned black while the full-screen viewer is open. The dismiss listener
     * restores the themed action-bar colour, sets the status bar style from the dark-mode
     * preference and refreshes the options menu.
     */
    private void showGroupContactImageViewer(String imagePath) {
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton)
                .setOnClickListener(v -> {
                    // The overlay's back button dismisses the viewer; the null check covers a tap
                    // before the builder has assigned the field.
                    if (mStfalconImageViewer != null)
                        mStfalconImageViewer.dismiss();
                });
        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_action_bar));
            if (PreferenceUtil.getInstance().getEnableDarkMode())
                Tools.setDarkStatusBar(this);
            else
                Tools.setLightStatusBar(this);
            invalidateOptionsMenu();};
        ArrayList<String> images = new ArrayList<>();
        images.add(imagePath);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, (imageView, image) -> loadImage(imageView, image))
                .withOverlayView(overlayView).withDismissListener(onDismissListener).allowSwipeToDismiss(true).show();

    }
    private void loadImage(ImageView imageView, String path){
        Tools.displayImageFromFilePathFull(this, imageView, path);
    }


    private void joinTheGroup(GroupInfo groupInfo){
        showProgressDialog();
        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account)
                        , PreferenceUtil.getInstance().getToken(account)
                        , String.valueOf(groupInfo.getId())
                        , 2)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    // optInt defaults to 0, so a missing status counts as failure. On success the
                    // relation is set to 1 in memory, in DataManager and in the database before
                    // navigating.
                    if (response.optInt("status", 0) == 1){
                        groupInfo.setRelation(1);
                        DataManager.getInstance().setCurrentGroup(groupInfo);
                        SecureCommDBManager.getInstance(account).updateGroupRelation(groupInfo.getId(), 1);
                        goGroupChatRoom(groupInfo);
                    } else {
                        showErrorToast();
                    }
                    hideProgressDialog();
                }, error -> {
                    handleErrorLog(error);
                });
    }

    private void rejectTheGroup(GroupInfo groupInfo){
        showProgressDialog();
        // The Handler is created here on the main thread, so handleMessage runs there. Message 29
        // carries an InviteeData result, and statuses 1, 31 and 51 are all accepted as success.
        // Message 30 shows an error toast that uses 30 as its code.
        AccountManager.getInstance().kickFromChatroom(new Handler(){
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);
                        hideProgressDialog();
                        switch (msg.what) {
                            case 29: {
                                InviteeData responseData = (InviteeData) msg.obj;

                                if (!(responseData.getStatus() == 1
                                        || responseData.getStatus() == 31
                                        || responseData.getStatus() == 51)) {

                                    hideProgressDialog();
                                    showErrorToast(responseData.getStatus());
                                } else {
                                    hideProgressDialog();
                                    // After a successful reject the group is removed locally, the
                                    // dialog is closed and the list is rebuilt from the database.
                                    SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                                    FunctionViewUtil.getInstance().hideDialog();
                                    loadInvitingGroupData();
                                }
                            }

                                break;
                            case 30:
                                hideProgressDialog();
                                showErrorToast(msg.what);
                                break;
                        }
                    }
                }
                , account
                , PreferenceUtil.getInstance().getToken(account)
                , groupInfo.getId()
                , account);
    }

    private void blockTheGroup(GroupInfo groupInfo){

        showProgressDialog();
        // The request body is a one-element array that asks to block this chatroom by its id.
        JSONArray contacts = new JSONArray();
        try{
            JSONObject contact = new JSONObject();
            contact.put("contactType", "chatroom");
            contact.put("targetId", groupInfo.getId());
            contact.put("isBlock", 1);

            contacts.put(contact);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account)
                        , PreferenceUtil.getInstance().getToken(account)
                        , contacts)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    try {
                        if (response.getInt("status") == 1) {
                            JSONObject message = response.getJSONObject("message");
                            // The group is deleted only if the server lists its id in
                            // message.successes. With status 1 and no matching id, nothing changes
                            // and no message is shown. A missing key throws, is caught below,
                            // shows the service-error toast and is recorded in Crashlytics.
                            if (isContains(message.getJSONArray("successes"), groupInfo.getId())) {
                                SecureCommDBManager.getInstance(account).deleteGroup(groupInfo.getId());
                                FunctionViewUtil.getInstance().hideDialog();
                                loadInvitingGroupData();
                            }
                        } else {
                            showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        }
                    } catch (Exception ex) {
                        showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }
                    // Runs after the success branch, the failure branch and the catch alike.
                    hideProgressDialog();
                }, error -> {
                    hideProgressDialog();
                    showToast(R.string.info_service_error, Toast.LENGTH_SHORT);
                });
    }

}
