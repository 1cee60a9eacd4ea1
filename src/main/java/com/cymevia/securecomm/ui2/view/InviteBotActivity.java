/*
 * Lets the user choose one bot contact and add it to the group passed in PARAM_GROUP_INFO. The
 * list holds only contacts flagged as bot accounts, and the toolbar add item is enabled and
 * recoloured whenever the adapter reports a selection. The invite is posted through AccountManager
 * using RxJava: the request runs on the io scheduler and the reply is handled on the main thread.
 * A status of 1 refreshes the group from the API, appends the bot id to the locally stored group
 * record and closes the screen with RESULT_OK.
 */
package com.cymevia.securecomm.ui2.view;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.mqtt.handler.RetainMessageHandler;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.BotContactListAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;

public class InviteBotActivity extends BaseActivity implements BotContactListAdapter.OnMemberListChangeListener {

    public static final String PARAM_GROUP_INFO = "PARAM_GROUP_INFO";
    private static final String TAG = InviteBotActivity.class.getSimpleName();
    private BotContactListAdapter botContactListAdapter;

    private SecureCommDBManager dbManager;

    private MenuItem menuAddItem;
    private GroupInfo groupInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);

        dbManager = SecureCommDBManager.getInstance(account);

        if (getIntent().getExtras() != null) {
            groupInfo = getIntent().getExtras().getParcelable(PARAM_GROUP_INFO);
        }

        initToolbar();
        initComponent();
    }

    private void initComponent() {

        ArrayList<Contact> allContacts = dbManager.getAllContacts(true);
        ArrayList<Contact> showBotList = new ArrayList<>();
        // Only contacts flagged as bot accounts are offered.
        for (Contact c : allContacts) {
            if (c.isBotAccount())
                showBotList.add(c);
        }
        ListView listView = findViewById(R.id.listContact);
        botContactListAdapter = new BotContactListAdapter(this, showBotList, account);
        botContactListAdapter.setOnMemberChangListener(this);
        listView.setAdapter(botContactListAdapter);
        // This returns early while menuAddItem is still null; onCreateOptionsMenu sets the initial
        // disabled title instead.
        onMemberListChange();
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.item_add_official_account);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onMemberListChange() {
        if (menuAddItem == null)
            return;

        // The adapter holds at most one selection, and null means nothing is picked, which greys
        // out and disables the add item.
        if (botContactListAdapter.getSelectContact() == null) {
            menuAddItem.setEnabled(false);
            String disableText = getString(R.string.btn_add);
            SpannableString addText = new SpannableString(disableText);
            addText.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, addText.length(), 0);
            menuAddItem.setTitle(addText);
        } else {
            menuAddItem.setEnabled(true);
            String addString = getString(R.string.btn_add);
            SpannableString addText = new SpannableString(addString);
            addText.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)), 0, addText.length(), 0);
            menuAddItem.setTitle(addText);

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_action) {
            // A tap on the add item with nothing selected is ignored, so addBot can rely on a
            // non-null selection.
            if( botContactListAdapter.getSelectContact() != null)
                addBot();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_action, menu);
        // The item starts disabled-coloured until onMemberListChange sees a selection.
        menuAddItem = menu.findItem(R.id.add_action);
        String disableText = getString(R.string.btn_add);
        SpannableString addText = new SpannableString(disableText);
        addText.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_btn_disable)), 0, addText.length(), 0);
        menuAddItem.setTitle(addText);
        return super.onCreateOptionsMenu(menu);
    }

    private void addBot() {
        showProgressDialog();
        // The progress dialog is hidden on every reply and error; a status other than 1 just
        // leaves the screen open with no message.
        AccountManager.getInstance().postInviteBot(PreferenceUtil.getInstance().getAccountId(account),PreferenceUtil.getInstance().getToken(account), account,groupInfo.getId(), botContactListAdapter.getSelectContact().getAccountName())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(jsonObject -> {

                            hideProgressDialog();

                            if(jsonObject.getInt("status") ==1)
                            {
                                RetainMessageHandler.getInstance(account).getGroupInfoFromAPI(groupInfo.getId());
                                updateBotInfo();
                                setResult(RESULT_OK);
                                finishWithAnimate();
                            }
                        },
                        throwable -> {
                            hideProgressDialog();
                            throwable.printStackTrace();
                            FirebaseCrashlytics.getInstance().recordException(throwable);
                        });
    }

    /**
     * The group's bot ids are a JSON array string, or null when the group has none, which starts a
     * new array. The selected bot's id is appended as a number, for example "[12]" becomes
     * "[12,34]", then written to groupInfo and the database.
     */
    private void updateBotInfo()
    {
        JsonArray botList;
        if( groupInfo.getBotIds() != null)
         botList = new JsonParser().parse(groupInfo.getBotIds()).getAsJsonArray();
        else
            botList = new JsonArray();

        botList.add(Long.valueOf(botContactListAdapter.getSelectContact().getBotAccountID()));
        groupInfo.setBotIds(botList.toString());
        dbManager.updateGroupBotId(groupInfo.getId(), groupInfo.getBotIds());
    }

}
