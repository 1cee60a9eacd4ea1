/*
 * Lets the user pick an auto-delete time for a chat room's messages and returns the choice to the
 * caller. onCreate decodes the "PARAM_ROOM_DATA" extra into a GroupInfo, Contact or Long and
 * builds the presenter. onResume asks the presenter to load, and setData fills the list adapter
 * with the choices. The done item branches on the "type" extra. "ADMIN_SETTING" sends the time to
 * the server for the group and updates the local database. "ADMIN_SETTING2" only returns the
 * chosen time as an "l" string. Any other type hands the change to the presenter on a background
 * thread, and doneChangeMsgDeleteSetting encodes the room back and finishes.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.AutoDeleteSettingModel;
import com.cymevia.securecomm.ui2.presenter.AutoDeleteSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.IAutoDeleteSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.MessagesController;
import com.cymevia.securecomm.ui2.view.adapter.AutoDeleteSettingAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class AutoDeleteSettingActivity extends BaseActivity implements IAutoDeleteSettingView, AutoDeleteSettingAdapter.EventListener {

    public static final String TAG = "AutoDeleteSettingActivity";
    Toolbar toolbar;
    MenuItem menuDoneItem;
    RecyclerView listDeleteTime;

    String type;

    /**
     * Holds a GroupInfo, Contact or Long decoded from the extra, or null when there were no extras
     * or decoding failed; both "ADMIN_SETTING" paths cast it to GroupInfo.
     */
    private Object roomData = null;
    private IAutoDeleteSettingPresenter presenter;
    private AutoDeleteSettingAdapter adapter;
    /**
     * Collects the server subscription made in doSetMessageSurvivalTime; onDestroy clears it so
     * the response handler no longer runs on a destroyed activity.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_delete_setting_activity);
        changeFontSize = false;

        if (getIntent().getExtras() != null) {
            // A missing "PARAM_ROOM_DATA" extra gives getRoomData a null string, which fails
            // inside its try block and leaves roomData null.
            roomData = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
            type = getIntent().getExtras().getString("type");
        }

        presenter = new AutoDeleteSettingPresenter(this, new AutoDeleteSettingModel(this, account));
        listDeleteTime = findViewById(R.id.listDeleteTime);
        initToolbar();
    }

    /**
     * Decodes a one-letter prefix followed by a value: "g42" gives group 42, "c" plus an account
     * name gives that contact, and "l3600" gives the Long 3600. Any other prefix gives null. So do
     * a null string and a non-numeric id, because the exception is swallowed.
     */
    private Object getRoomData(String roomDataParam) {
        Object roomData = null;
        try {
            if (roomDataParam.startsWith("g")) {
                long groupId = Long.parseLong(roomDataParam.substring(1));
                GroupInfo currentGroup = DataManager.getInstance().getCurrentGroup();
                // Reuses DataManager's in-memory current group when its id matches, so no database
                // lookup is made; otherwise the group is read from this account's database.
                if (currentGroup != null && currentGroup.getId().equals(groupId))
                    roomData = currentGroup;
                else
                    roomData = SecureCommDBManager.getInstance(account).getGroupInfoById(groupId);
            } else if (roomDataParam.startsWith("c"))
                roomData = SecureCommDBManager.getInstance(account).getContactByAccountName(roomDataParam.substring(1));
            else if (roomDataParam.startsWith("l"))
                roomData = Long.parseLong(roomDataParam.substring(1));
        }catch (Exception e){}
        return roomData;
    }

    private void initToolbar(){
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.auto_delete_timer);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // In admin mode the list is seeded from the group's send due date rather than from the
        // room itself, so roomData must be a GroupInfo here.
        if (type != null && type.equals("ADMIN_SETTING")) {
            presenter.load(((GroupInfo) roomData).getSendDueDate());
        }else{
            presenter.load(roomData);
        }
    }

    /**
     * Receives parallel arrays of delete times and their labels plus the time to mark as selected,
     * and rebuilds the vertical list with a new adapter.
     */
    @Override
    public void setData(long[] deleteTimeValue, String[] deleteTimeLabel, long currentDeleteTime) {
        LinearLayoutManager linearLayoutManagers = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration ItemDecor = new DividerItemDecoration(listDeleteTime.getContext(), linearLayoutManagers.getOrientation());
        listDeleteTime.setLayoutManager(linearLayoutManagers);
        // The divider is added only when none is present, so a repeated call does not stack
        // dividers.
        if (listDeleteTime.getItemDecorationCount() == 0) {
            listDeleteTime.addItemDecoration(ItemDecor);
        }
        // A current time of 0 means nothing is set, so the account's saved default delete time
        // from PreferenceUtil is shown as selected instead.
        if(currentDeleteTime == 0)
            currentDeleteTime = PreferenceUtil.getInstance().getMsgDeleteMillisecond(account);
        // The done actions read the selection from this adapter, so they rely on setData having
        // run before the user taps done.
        adapter = new AutoDeleteSettingAdapter(deleteTimeValue, deleteTimeLabel, currentDeleteTime, this, this);
        listDeleteTime.setAdapter(adapter);
    }

    /**
     * A null room finishes without calling setResult, so the caller gets no result intent.
     * Otherwise the room is encoded with the same prefixes getRoomData reads; for example, a Long
     * of 3600000 becomes "l3600000".
     */
    @Override
    public void doneChangeMsgDeleteSetting(Object roomData) {
        if(roomData != null){
            Intent intent = new Intent();
            if(roomData instanceof Contact)
                intent.putExtra("PARAM_ROOM_DATA", "c" + ((Contact) roomData).getAccountName());
            else if(roomData instanceof  GroupInfo)
                intent.putExtra("PARAM_ROOM_DATA", "g" + ((GroupInfo) roomData).getId());
            else if(roomData instanceof Long){
                intent.putExtra("PARAM_ROOM_DATA", "l" + roomData);
            }
            setResult(Activity.RESULT_OK, intent);
        }
        finishWithAnimate();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Each branch depends on the "type" extra given at launch; a null type takes the final
        // branch.
        if (itemId == R.id.done_action) { //DONE ACTION BUTTON
            showProgressDialog();
            if (type != null && type.equals("ADMIN_SETTING")) {
                doSetMessageSurvivalTime();
            }else if (type != null && type.equals("ADMIN_SETTING2")) {
                Intent intent = new Intent();
                intent.putExtra("PARAM_ROOM_DATA", "l" + adapter.getCurrentDeleteTime());
                setResult(Activity.RESULT_OK, intent);
                finishWithAnimate();
            } else {
                doChangeMsgDeleteSetting();
            }
        }
        // Super is still called after the done action has been handled, and its value is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        menuDoneItem = menu.findItem(R.id.done_action);
        SpannableString spanString = new SpannableString(getString(R.string.btn_done));
        spanString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, spanString.length(), 0);
        menuDoneItem.setTitle(spanString);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The adapter's done event always takes the presenter path, whatever the "type" extra says.
     */
    @Override
    public void onDoneClick() {
        doChangeMsgDeleteSetting();
    }

    /**
     * A plain thread keeps the presenter's work off the main thread; any view update made from
     * that work has to be posted back to the main thread.
     */
    private void doChangeMsgDeleteSetting(){
        new Thread(() ->
                presenter.doChangeMsgDeleteSetting(roomData, adapter.getCurrentDeleteTime())).start();
    }

    /**
     * Sends the new survival time for the group to the server on the io scheduler and handles the
     * reply on the main thread. Status 1 stores the time locally and returns an
     * "ACTION_SET_MESSAGE_SURVIVAL_TIME" intent. Any other status shows the reply's "message" code
     * in a toast. A failure shows a generic toast and is reported to Crashlytics.
     */
    private void doSetMessageSurvivalTime() {
        GroupInfo roomData = (GroupInfo) this.roomData;
        // The selection is captured before the async call so the value sent and the value stored
        // afterwards are the same even if the list changes meanwhile.
        final long currentDeleteTime = adapter.getCurrentDeleteTime();
        showProgressDialog();
        disposables.add(AccountManager.getInstance().setMessageSurvivalTime(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), roomData.getId(), currentDeleteTime).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(jsonObject -> {
            hideProgressDialog();
            int status = jsonObject.getInt("status");
            if (status == 1) {
                // The group's send due date is written first, then the due date of its existing
                // messages.
                SecureCommDBManager.getInstance(account).updateGroupSendDueDate(roomData.getId(), currentDeleteTime);
                updateGroupMessageDuedate(currentDeleteTime, roomData);

                Intent intent = new Intent();
                intent.setAction("ACTION_SET_MESSAGE_SURVIVAL_TIME");
                intent.putExtra("messageSurvivalTime", currentDeleteTime);
                setResult(Activity.RESULT_OK, intent);
                // This finishes without the animation used by the other exits.
                finish();
            } else {
                showErrorToast(jsonObject.getInt("message"));
            }
        }, throwable -> {
            hideProgressDialog();
            showErrorToast();
            FirebaseCrashlytics.getInstance().recordException(throwable);
        }));
    }

    /**
     * A null group does nothing. Otherwise the database rewrites the due date of the group's
     * messages, and MessagesController is told the new due date for that chat room.
     */
    private void updateGroupMessageDuedate(long duedate, GroupInfo groupInfo){
        if(groupInfo == null)
            return;
        SecureCommDBManager.getInstance(account).updateGroupMessageDuedateWithgroupId(duedate, groupInfo.getId());
        MessagesController.getInstance(account).updateOverTimeGroupMessageByChatRoom(groupInfo.getId(), duedate);
    }
}
