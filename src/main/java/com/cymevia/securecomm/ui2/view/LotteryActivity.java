/*
 * Runs a random prize drawing among a group's candidate members and posts the winners to the group
 * chat. onCreate resolves the group from the "PARAM_ROOM_DATA" extra and loads the candidate list
 * saved in preferences for that group and account, falling back to the group's own member list
 * when nothing is saved. Start drawing shuffles the candidate contacts, takes the first N as
 * winners and stages everyone else in tempMemberList. Done saves that staged list as the new
 * candidates, sends the winner text to the group and resets the screen. The edit menu opens a
 * contact picker with request code 66, and the saved list is reloaded when it returns OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendGroupMessagePresenterImpl;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jsoup.helper.StringUtil;

public class LotteryActivity extends BaseActivity implements View.OnClickListener, TextWatcher {

    private static final String TAG = LotteryActivity.class.getSimpleName();

    Toolbar toolbar;
    private TextView textWinner, textMemberCount;
    private EditText textPrizeNumber;
    private Button btnDone, btnStartDrawing;

    private MenuItem menuEditItem;

    /**
     * Candidate list in the string form kept by PreferenceUtil; an empty string from preferences
     * means no list has been saved for this group yet.
     */
    private String memberList = "";
    /**
     * Candidates left after the latest drawing. It is written to preferences only by doActionDone,
     * so a drawing can be rerun without removing anyone.
     */
    private String tempMemberList = "";
    private final CompositeDisposable disposables = new CompositeDisposable();
    private GroupInfo groupInfo;
    /**
     * Contacts resolved from memberList. Its size is the shown count and the upper limit for the
     * prize number, and each drawing shuffles it in place.
     */
    List<Contact> memberContactList = new ArrayList<>();
    private String textMemberTitle;

    public LotteryActivity() {
        super();
        textMemberTitle = "符合抽獎資格人數:";
    }


    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lottery);
        changeFontSize = false;

        if (getIntent() != null){
            // The extra holds a prefixed key, and getRoomData decodes it; only a GroupInfo result
            // is kept, and anything else leaves groupInfo null.
            Object obj = getRoomData(getIntent().getExtras().getString("PARAM_ROOM_DATA"));
            groupInfo = (obj instanceof GroupInfo) ? ((GroupInfo) obj) : null;
        }

        // A saved candidate list takes priority, so winners removed by earlier drawings stay out
        // of later ones.
        memberList = PreferenceUtil.getInstance().getLotteryMemberList(groupInfo.getId(), account);
        if(memberList.isEmpty()){
            memberList = groupInfo.getMemberList();
        }

        // When both sources are empty, the contact list stays empty and the count shows 0.
        if(!memberList.isEmpty()){
            memberContactList = Tools.getMembersContact(memberList, account);
        }


        initView();
        initEvent();

    }

    /**
     * The first character of the key selects the lookup. For example, "g42" gives group 42, taken
     * from the in-memory current group when its id matches and from the database otherwise; "c"
     * plus an account name gives a Contact; "l" plus digits gives a Long. A null key, an unknown
     * prefix or any exception during parsing or lookup returns null.
     */
    private Object getRoomData(String uniqueKey){
        Object room = null;
        if (uniqueKey == null)
            return room;

        try {
            if (uniqueKey.startsWith("g")) {
                long id = Long.parseLong(uniqueKey.substring(1));

                GroupInfo group = DataManager.getInstance().getCurrentGroup();
                if (group != null && group.getId() == id) {
                    // group id should be the same
                    room = group;
                } else {
                    // query from db
                    room = SecureCommDBManager.getInstance(account).getGroupInfoById(id);
                }
            } else if (uniqueKey.startsWith("c")) {
                room = SecureCommDBManager.getInstance(account).getContactByAccountName(uniqueKey.substring(1));
            } else if (uniqueKey.startsWith("l")) {
                room = Long.parseLong(uniqueKey.substring(1));
            }
        } catch (Exception e) {
        }

        return room;
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        textWinner = findViewById(R.id.textWinner);
        textPrizeNumber = findViewById(R.id.textPrizeNumber);
        btnStartDrawing = findViewById(R.id.btnStartDrawing);
        btnDone = findViewById(R.id.btnDone);
        textMemberCount = findViewById(R.id.textMemberCount);

        // The label is the fixed title followed by the candidate count, e.g. the title then "12".
        textMemberCount.setText(textMemberTitle + memberContactList.size());

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lottery_action, menu);
        menuEditItem = menu.findItem(R.id.edit_action);
        SpannableString titleEdit = new SpannableString(getString(R.string.btn_edit));
        titleEdit.setSpan(new ForegroundColorSpan(
                Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, titleEdit.length(), 0);

        menuEditItem.setTitle(titleEdit);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.edit_action:
                // Opens the candidate picker, not another lottery screen; the result arrives in
                // onActivityResult with code 66.
                goLotteryActivity();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void initEvent(){
        btnDone.setOnClickListener(this);
        btnStartDrawing.setOnClickListener(this);
        textPrizeNumber.addTextChangedListener(this);
        // Done stays disabled until a drawing has produced a result, so nothing can be saved or
        // sent before then.
        btnDone.setEnabled(false);
    }




    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Runs after checkData has confirmed the field is not blank. The numeric and range checks
     * happen here, and each early return hides the progress dialog it opened.
     */
    private void startDrawing(){
        showProgressDialog();
        String prizeNumber = textPrizeNumber.getText().toString();
        // Disabled again at once so an earlier result cannot be committed while a new one is being
        // prepared.
        btnDone.setEnabled(false);

        try{
            // Non-numeric input throws NumberFormatException, which the outer catch reports as an
            // error toast.
            int prizeNum = Integer.parseInt(prizeNumber);

            // With 5 candidates, an input of 6 is rejected here. An input of 5 passes, everyone
            // wins, and the staged list becomes an empty JSON array.
            if(prizeNum > memberContactList.size()){
                showToast("獎品數量超過群組人數,請重新輸入!!");
                hideProgressDialog();
                return;
            }
            if(prizeNum <= 0){
                showToast("請輸入正整數!!");
                hideProgressDialog();
                return;
            }
            Tools.hideKeyboard(this);
            // Because the shuffle happens in place, the first prizeNum entries are a random pick.
            Collections.shuffle(memberContactList);
            textWinner.setText("");
            tempMemberList = memberList;
            StringBuffer winner = new StringBuffer();
            JsonArray mList = new JsonArray();
            winner.append("中獎名單：");

            // the first prizeNum shuffled members win, the rest stay candidates
            for (int i = 0; i<memberContactList.size(); i++){
                String name = "";
                String letstalkId = "";

                name = memberContactList.get(i).getDisplayName();
                letstalkId = memberContactList.get(i).getAccountName();

                if(i < prizeNum){
                    // A missing or empty display name falls back to the account ID, so every
                    // winner line has a name.
                    if(name == null || name.isEmpty()){
                        name = letstalkId;
                    }
                    winner.append('\n');
                    winner.append('\n');
                    winner.append(name);
                    winner.append('\n');
                    winner.append(" （Letstalk ID: ");
                    winner.append(letstalkId);
                    winner.append("）");
                }else{
                    // Non-winners are recorded as {"userName": accountName} entries and become the
                    // next candidate list.
                    try{
                        JsonObject obj = new JsonObject();
                        obj.addProperty("userName", letstalkId);
                        mList.add(obj);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }

            // Example: candidates A, B, C, D shuffled to C, A, D, B with prize number 2 give
            // winners C and A, and a staged list of [{"userName":"D"},{"userName":"B"}].
            tempMemberList = mList.toString();

            // Shows the result after a one-second delay on the main thread. The subscription is
            // kept in disposables so that onDestroy clears it.
            disposables.add(Observable.timer(1000, TimeUnit.MILLISECONDS)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(aLong -> {
                        hideProgressDialog();
                        textWinner.setText(winner.toString());
                        btnDone.setEnabled(true);
                    }));


        }catch (Exception e){
            e.printStackTrace();
            showErrorToast(e.getMessage());
            hideProgressDialog();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 66 is the request code used by goLotteryActivity.
            case 66:
                if (resultCode == Activity.RESULT_OK) {
                    textWinner.setText("");
                    // Unlike onCreate, there is no fallback to the group member list here, so an
                    // empty saved list gives a count of 0. Any drawing not yet confirmed is
                    // discarded.
                    memberList = PreferenceUtil.getInstance().getLotteryMemberList(groupInfo.getId(), account);
                    memberContactList = Tools.getMembersContact(memberList, account);
                    textPrizeNumber.setText("");
                    textMemberCount.setText(textMemberTitle + memberContactList.size());
                    btnDone.setEnabled(false);
                }
                break;
        }

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btnStartDrawing:
                if(checkData(true)){
                    startDrawing();
                }
                break;
            case R.id.btnDone:
                doActionDone();
                break;
        }
    }

    private void doActionDone(){
        showProgressDialog();
        // Winners drop out of the candidates because only the non-winners were staged.
        memberList = tempMemberList;
        PreferenceUtil.getInstance().setLotteryMemberList(memberList, groupInfo.getId(), account);

        String sendText = textWinner.getText().toString();
        // Sends exactly the text shown in textWinner, which is the winner list built in
        // startDrawing.
        SendGroupMessagePresenterImpl.getInstance(account).sendTextMessage(groupInfo, sendText, null, -1.0F, null);

        memberContactList = Tools.getMembersContact(memberList, account);
        textWinner.setText("");
        textPrizeNumber.setText("");
        textMemberCount.setText(textMemberTitle + memberContactList.size());
        btnDone.setEnabled(false);
        // This timer only hides the progress dialog; the reset above has already happened.
        disposables.add(Observable.timer(1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> {
                    hideProgressDialog();
                }));
    }

    /**
     * Checks only that the field is not blank. With showError false, it returns the result without
     * focusing the field or showing a toast.
     */
    private boolean checkData(boolean showError){
        View view;

        if(StringUtil.isBlank(textPrizeNumber.getText().toString())) {
            view = textPrizeNumber;
            if (view != null && showError) {
                view.requestFocus();
                showEmptyFieldToast((TextView) view);
            }
            return false;
        }
        return true;
    }

    private void showEmptyFieldToast(TextView view){
        // The field's hint doubles as the toast message, so the layout must give it one.
        showToast(view.getHint().toString());
    }

    private void goLotteryActivity(){
        Intent intent = new Intent(LotteryActivity.this, PickContactActivity.class);
        Bundle bundle = new Bundle();
        // Passes the picker type and the group so the picker can edit this group's lottery
        // candidates.
        bundle.putSerializable("PARAM_PICKER_TYPE", PickContactActivity.PickerType.LotteryCandidate);
        bundle.putParcelable("PARAM_GROUP_INFO", groupInfo);
        intent.putExtras(bundle);
        goActivityForResult(intent, 66);
    }



    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
