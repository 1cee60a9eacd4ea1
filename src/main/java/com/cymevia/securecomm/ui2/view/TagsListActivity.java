/*
 * Shows the account's tags as stored in the local database and reloads them on every resume, so
 * tags created or changed elsewhere appear when the user returns. A long press offers Delete,
 * which asks for confirmation and then asks the server to delete the tag. The local record is
 * removed only after the server answers with an accepted status. Tapping a tag opens its details
 * screen, and the Tags frame opens the create screen. A separate delete frame removes checked tags
 * from the local database only.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.TagBean;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.TagInfoAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class TagsListActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {
    private final static String TAG = "TagsListActivity";
    private SecureCommDBManager mDbManager;
    private ListView memberList;
    /**
     * This is the same list given to the adapter, so onItemClick can index it by row position.
     */
    private ArrayList<TagBean> mTagInfoList;
    private TagInfoAdapter mAdapter;

    private ViewGroup frameTagDelete;
    private ViewGroup frameTags;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tags_list);
        mDbManager = SecureCommDBManager.getInstance(account);
        initToolbar();
        initComponent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading here picks up tags added by TagsCreateActivity, which finishes on success.
        refreshTagList();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final int position = adapterMenuInfo.position;
            Object member = mAdapter.getItem(position);
            if (member == null) {
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putInt("position", position);
            bundle.putString("data_type", "tag_data");

            Intent intent = new Intent();
            intent.putExtra("data", bundle);

            menu.add(Menu.NONE, v.getId(), Menu.NONE, R.string.btn_delete)
                    .setIntent(intent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent = menuItem.getIntent();
        if (intent == null) {
            return true;
        }

        Bundle bundle = intent.getBundleExtra("data");
        Log.d(TAG, "onContextItemSelected: bundle is null? " + (bundle == null) + " button= " + menuItem.getTitle().toString());
        if (bundle == null) {
            return true;
        }

        // The position is looked up again when the item is chosen. The member is cast to TagBean
        // because this adapter holds tags.
        if (bundle.getString("data_type").equals("tag_data")) {
            final int position = bundle.getInt("position");
            final Object member = mAdapter.getItem(position);
            if (member == null) {
                return true;
            }

            // confirm deletion
            new AlertDialog.Builder(TagsListActivity.this, Tools.getResourceId(this, R.attr.customDialogStyleMoreWidth))
                    .setTitle(getString(R.string.item_delete_tag))
                    .setMessage(getString(R.string.item_tags_msg1))
                    .setPositiveButton(R.string.btn_ok, (dialog, i) -> {
                        deleteTag(((TagBean) member).getTagId());
                    })
                    .setNegativeButton(R.string.btn_cancel, null)
                    .show();
        }

        return true;
    }

    private void deleteTag(long tagId) {
        showProgressDialog();
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {

            @Override
            public void onRequestSuccess(Object response) {
                JSONObject json = (JSONObject) response;
                try {
                    final int status = json.getInt("status");
                    // Statuses 1 and 800 are both treated as success, so the local record is
                    // removed in both cases.
                    if (status == 1 || status == 800) {

                        // marketing mission log
                        Tools.setMarketingMissionLog(29, account);

                        // The local record goes first, then the change is flagged and the list is
                        // reloaded from the database so the deleted row disappears.
                        mDbManager.deleteTagInfo(tagId);
                        setTagMemberChanged();
                        hideProgressDialog();
                        refreshTagList();
                    } else {
                        Log.d(TAG, "deleteTag fail status = " + status);
                        hideProgressDialog();
                        showErrorToast(status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "deleteTag fail json error :" + json.toString());
                    hideProgressDialog();
                    showErrorToast(-2);
                }
            }

            @Override
            public void onRequestFail(Exception exception) {
                Log.d(TAG, "deleteTag timeout error :" + exception.getMessage());
                hideProgressDialog();
                showErrorToast(-1);
            }
        };

        // do request
        AccountManager.getInstance().deleteTag(listener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account),
                tagId);
    }

    private void initComponent() {
        memberList = findViewById(R.id.listTags);
        memberList.setOnItemClickListener(this);

        mAdapter = new TagInfoAdapter(this);

        frameTagDelete = findViewById(R.id.frameTagDelete);
        frameTags = findViewById(R.id.frameTags);
        // The delete frame starts hidden and is hidden again after each use.
        frameTagDelete.setVisibility(View.GONE);
        frameTagDelete.setOnClickListener(this);
        frameTags.setOnClickListener(this);
        registerForContextMenu(memberList);
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.item_tags));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.frameTagDelete) {
            frameTagDelete.setVisibility(View.GONE);
            mAdapter.setShowCheckBox(false);
            List<TagBean> list = mAdapter.getTagCheckedList();
            // This path deletes only the local records of the checked tags and sends no server
            // request.
            removeTags(list);
            showToast("Tag Deleted");
            refreshTagList();
        } else if (id == R.id.frameTags) {
            goActivity(TagsCreateActivity.class, null);
        }
    }

    private void removeTags(List<TagBean> list) {
        for (TagBean tagBean : list) {
            // Try To Delete Local Cache Data
            mDbManager.deleteTagInfo(tagBean.getTagId());
        }
    }

    private void refreshTagList() {
        // runOnUiThread runs the block at once on the UI thread or posts it there otherwise, so
        // the database read and adapter update happen on the UI thread whichever method calls
        // this.
        runOnUiThread(() -> {
                    mTagInfoList = mDbManager.getTagInfo();
                    mAdapter.setTagInfoList(mTagInfoList);
                    memberList.setAdapter(mAdapter);
                });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This indexes mTagInfoList directly, which matches the rows only while the adapter shows
        // that same list.
        TagBean tagBean = mTagInfoList.get(position);
        Intent intent = new Intent(this, TagsInfoActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("PARAM_TAG_NAME", tagBean.getTagName());
        bundle.putLong("PARAM_TAG_ID", tagBean.getTagId());
        intent.putExtras(bundle);
        goActivityForResult(intent, 36);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any child result of 800 reloads the list, whatever the request code.
        if (resultCode == 800) {
            refreshTagList();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }
}
