/*
 * Lets the user pick other tags and hands the merged members of those tags back to the calling
 * screen. onCreate reads which tag to leave out, and the list shows every other tag with a
 * checkbox. Each check switches the Done menu item between disabled and highlighted. Done reads
 * the members of every checked tag from the database and splits them into contact names and group
 * ids, without duplicates. It returns both lists with RESULT_OK and then finishes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.db.data.TagContactBean;
import com.cymevia.securecomm.ui2.view.adapter.TagInfoAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class TagsAddFromActivity extends BaseActivity implements TagInfoAdapter.onTagCheckedListener {
    private final static String TAG = "TagsAddFromActivity";
    private TagInfoAdapter mAdapter;
    private SecureCommDBManager mDbManager;
    private ArrayList<TagBean> mTagInfoList;
    /**
     * Tag to leave out of the list; stays -1 when the activity is started without extras.
     */
    private long mTagId = -1;
    private ListView memberList;
    /**
     * Set in onCreateOptionsMenu; onTagChecked writes to it, so the menu must exist before the
     * first check.
     */
    private MenuItem menuDoneItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_add_from);
        mDbManager = SecureCommDBManager.getInstance(account);
        if (getIntent().getExtras() != null) {
            // If extras are present but this key is absent, Bundle.getLong yields 0 rather than
            // -1.
            mTagId = getIntent().getExtras().getLong("PARAM_TAG_ID");
        }
        initToolbar();
        initComponent();
    }

    private void initComponent() {
        mTagInfoList = mDbManager.getTagInfoExceptThisTag(mTagId);
        mAdapter = new TagInfoAdapter(this);
        mAdapter.setTagInfoList(mTagInfoList);
        mAdapter.setOnTagCheckedListener(this);
        // Checkboxes are needed here, because onTagChecked and addFromTags both read the checked
        // set that they produce.
        mAdapter.setShowCheckBox(true);
        memberList = findViewById(R.id.listTags);
        memberList.setAdapter(mAdapter);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.item_add_from_tags));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done_action) {
            addFromTags();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        menuDoneItem = menu.findItem(R.id.done_action);
        SpannableString s = new SpannableString(getString(R.string.btn_done));
        // The span runs from 0 to the full length, so the whole Done title takes the disabled
        // color; the item also starts disabled because nothing is checked yet.
        s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(TagsAddFromActivity.this, R.attr.color_btn_disable)), 0, s.length(), 0);
        menuDoneItem.setTitle(s);
        menuDoneItem.setEnabled(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onTagChecked(long tag_id, boolean isCheck) {
        // Decides on the size of the checked set after the toggle, not on isCheck: unchecking one
        // of two checked tags still leaves one, so Done stays enabled.
        if (mAdapter.getTagCheckedList().size() == 0) {
            menuDoneItem.setEnabled(false);
            SpannableString s = new SpannableString(getString(R.string.btn_done));
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(TagsAddFromActivity.this, R.attr.color_btn_disable)), 0, s.length(), 0);
            menuDoneItem.setTitle(s);

        } else {
            menuDoneItem.setEnabled(true);
            String message = getString(R.string.btn_done);
            SpannableString s = new SpannableString(message);
            s.setSpan(new ForegroundColorSpan(Tools.getAttrColor(TagsAddFromActivity.this, R.attr.color_text_highlight)), 0, s.length(), 0);
            menuDoneItem.setTitle(s);
        }
    }

    private void addFromTags() {
        ArrayList<TagBean> selectList = mAdapter.getTagCheckedList();
        ArrayList<String> contactList = new ArrayList<>();
        ArrayList<String> groupList = new ArrayList<>();
        // Merges the members of every checked tag. Type 2 entries go to groupList as the user id
        // in text form, and types below 2 go to contactList by user name; higher types are
        // dropped. For example, tag A holding alice (type 1) and group 7 (type 2), plus tag B
        // holding alice and bot (type 0), gives contacts [alice, bot] and groups ["7"].
        for (int i = 0; i < selectList.size(); i++) {
            long tag_id = selectList.get(i).getTagId();
            ArrayList<TagContactBean> tagContactList = mDbManager.getTagContactInfo(tag_id);
            for (int j = 0; j < tagContactList.size(); j++) {
                TagContactBean tagContactBean = tagContactList.get(j);
                if (tagContactBean.getContactType() == 2) {
                    // Ids are compared as strings, so a group that sits in several checked tags is
                    // added once.
                    if (!groupList.contains(String.valueOf(tagContactBean.getUserId()))) {
                        groupList.add(String.valueOf(tagContactBean.getUserId()));
                    }
                } else if (tagContactBean.getContactType() < 2) {
                    if (!contactList.contains(tagContactBean.getUserName())) {
                        contactList.add(tagContactBean.getUserName());
                    }
                }
            }
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra("PARAM_TAG_ADD_CONTACTS", contactList);
        intent.putStringArrayListExtra("PARAM_TAG_ADD_GROUPS", groupList);
        // Both lists are returned under these keys, and either may be empty when the checked tags
        // hold no members of that kind.
        setResult(RESULT_OK, intent);
        finish();
    }
}
