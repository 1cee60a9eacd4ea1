/*
 * Lets the user choose tags for a board card: the top list shows the chosen tags as wrapping chips
 * with a text field, and the bottom list shows every tag of the board loaded from the server,
 * filtered by that text. Tapping a bottom row toggles it in mSelectedTagBeanList, while tapping a
 * chip or pressing backspace in an empty field removes one; after each change the selection is
 * pushed to both adapters again. Creating or editing a tag opens KanbanTagsEditActivity with
 * request code 78, and an OK result reloads the tags and matches the selection to them according
 * to the returned action. Done returns the selection to the caller.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.adapter.KanbanTagDeleteAdapter;
import com.cymevia.securecomm.ui2.view.adapter.KanbanTagSelectAdapter;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.json.JSONArray;

public class KanbanTagsCreateActivity extends BaseActivity
        implements View.OnClickListener, TextWatcher, View.OnKeyListener {

    private static final String TAG = "KanbanTagsCreateActivity";

    private MenuItem menuDoneItem;
    private long kanbanId;
    /**
     * Every tag of the board as last fetched; it is cleared and refilled on each successful load.
     */
    private ArrayList<BoardCardItem.TagBean> mTagBeanList;
    /**
     * Tags the user has chosen, in the order they were added. It is seeded from the launching
     * intent, matched by tag id rather than by object, and returned when Done is pressed.
     */
    private ArrayList<BoardCardItem.TagBean> mSelectedTagBeanList;

    private ViewGroup frameCreateNewTag;
    private RecyclerView topRecyclerView;
    private RecyclerView bottomRecyclerView;
    private KanbanTagDeleteAdapter topAdapter;
    private KanbanTagSelectAdapter bottomAdapter;
    private TextView textLabel;

    /**
     * Put in front of the typed text in textLabel.
     */
    private final String prefix = "：";
    /**
     * Latest text of the tag field, sent as the title when a new tag is created.
     */
    private String mLabelTitle = "";

    /**
     * Once the board holds this many tags, the create-new-tag row is hidden.
     */
    public final int MAX_FINAL_SIZE = 20;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_kanban_tags_create);

        // Without extras the selection starts empty and kanbanId stays 0.
        if (getIntent().getExtras() != null) {
            mSelectedTagBeanList = getIntent().getParcelableArrayListExtra("PARAM_KANBAN_TAG_LIST");
            kanbanId = getIntent().getLongExtra(KanbanBoardActivity.PARAM_KANBAN_ID, 0L);
        }

        // The list extra can be absent even when other extras exist, so both lists are made
        // non-null before the adapters receive them.
        if (mSelectedTagBeanList == null) {
            mSelectedTagBeanList = new ArrayList<>();
        }
        if (mTagBeanList == null) {
            mTagBeanList = new ArrayList<>();
        }

        // The views and adapters must exist before the fetch, because its callback writes to both
        // adapters and to frameCreateNewTag.
        initToolbar();
        initComponent();
        getKanbanTagData(null);
    }

    /**
     * Loads the tags on an io thread and handles them on the main thread. A null data means the
     * first load, where the bottom list is given the selection so chosen rows show as marked;
     * otherwise the action in data decides how the selection is matched to the fresh list.
     */
    private void getKanbanTagData(Intent data) {
        showProgressDialog();
        AccountManager.getInstance().kanbanGetTag(
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), kanbanId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(res -> {
                    // Any status other than 1 goes to handleErrorLog; a response without a data
                    // array leaves both lists and the create row unchanged.
                    if (res.getInt("status") == 1) {
                        if (res.has("data")) {
                            JSONArray list = res.getJSONArray("data");
                            if (list != null) {
                                mTagBeanList.clear();
                                for (int i = 0; i < list.length(); i++) {
                                    mTagBeanList.add(new BoardCardItem.TagBean(list.getJSONObject(i)));
                                }
                                if (data != null && data.getAction() != null) {
                                    String ACTION = data.getAction();
                                    // After an edit, the selected entries are swapped for the
                                    // refetched beans with the same id, so a changed name or color
                                    // shows in the chips.
                                    if (ACTION.equals("ACTION_KANBAN_TAG_EDIT")) {
                                        updateTagBeanList(mSelectedTagBeanList, mTagBeanList);
                                        topAdapter.setItems(mSelectedTagBeanList);
                                        bottomAdapter.setItems(mTagBeanList);
                                    } else if (ACTION.equals("ACTION_KANBAN_TAG_DELETE")) {
                                        // A bean holding only the id is enough, because
                                        // removeItemFromList compares ids alone; a missing extra
                                        // gives id 0.
                                        BoardCardItem.TagBean tmpItem = new BoardCardItem.TagBean();
                                        tmpItem.setTagId(data.getLongExtra("PARAM_KANBAN_TAG_ID", 0L));
                                        removeItemFromList(mSelectedTagBeanList, tmpItem);
                                        topAdapter.setItems(mSelectedTagBeanList);
                                        bottomAdapter.setItems(mTagBeanList, mSelectedTagBeanList);
                                    } else {
                                        bottomAdapter.setItems(mTagBeanList);
                                        topAdapter.clearTagEdit(true);
                                    }
                                } else {
                                    bottomAdapter.setItems(mTagBeanList, mSelectedTagBeanList);
                                }

                                // For example, 19 tags keep the create row visible, while 20 or
                                // more hide it.
                                if (mTagBeanList.size() < MAX_FINAL_SIZE) {
                                    frameCreateNewTag.setVisibility(View.VISIBLE);
                                } else { frameCreateNewTag.setVisibility(View.GONE); }
                            }
                        }
                        hideProgressDialog();
                    } else {
                        handleErrorLog(res.getInt("status"));
                    }
                }, this::handleErrorLog);
    }

    private void initComponent() {
        changeFontSize = false;

        frameCreateNewTag = findViewById(R.id.frameCreateNewTag);
        frameCreateNewTag.setOnClickListener(this);

        textLabel = findViewById(R.id.textLabel);

        topRecyclerView = findViewById(R.id.topRecyclerView);

        topRecyclerView.setHasFixedSize(true);

        // Chips flow left to right and wrap onto new rows, aligned to the start.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexboxLayoutManager.setFlexWrap(FlexWrap.WRAP);
        flexboxLayoutManager.setAlignItems(AlignItems.FLEX_START);
        topRecyclerView.setLayoutManager(flexboxLayoutManager);

        // The activity listens to the top adapter's field as well: afterTextChanged filters the
        // bottom list and onKey handles backspace.
        topAdapter = new KanbanTagDeleteAdapter(this, account);
        topAdapter.setTextWatcher(this);
        topAdapter.setOnKeyListener(this);
        topRecyclerView.setAdapter(topAdapter);
        topAdapter.setItems(mSelectedTagBeanList);
        topAdapter.setOnItemClickListener((v, obj, position) -> {
            // The adapters are refreshed only when a matching id was actually removed.
            if (removeItemFromList(mSelectedTagBeanList, obj)) {
                topAdapter.setItems(mSelectedTagBeanList);
                bottomAdapter.setSelectedItems(mSelectedTagBeanList);
            }

        });

        bottomRecyclerView = findViewById(R.id.bottomRecyclerView);
        bottomRecyclerView.setHasFixedSize(true);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        bottomRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(bottomRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        bottomRecyclerView.addItemDecoration(dividerItemDecoration);
        bottomAdapter = new KanbanTagSelectAdapter(this, account);
        bottomRecyclerView.setAdapter(bottomAdapter);
        bottomAdapter.setOnItemClickListener(new KanbanTagSelectAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, BoardCardItem.TagBean item, int position) {
                // Tapping a row adds the tag if its id is not selected, or removes it if it is.
                AddOrRemoveItem(mSelectedTagBeanList, item);
                topAdapter.setItems(mSelectedTagBeanList);
                bottomAdapter.setSelectedItems(mSelectedTagBeanList);
            }

            @Override
            public void onEditItemClick(View v, BoardCardItem.TagBean item, int position) {
                goKanbanTagEditActivity(item);
            }
        });
    }

    /**
     * Removes the first bean with the same tag id and returns true, or appends item and returns
     * false. For example, with ids [3, 7], item 7 gives [3] and true, and item 9 gives [3, 7, 9]
     * and false.
     */
    private boolean AddOrRemoveItem(ArrayList<BoardCardItem.TagBean> lstBeans, BoardCardItem.TagBean item) {
        boolean isAvailable = false;
        for (Iterator<BoardCardItem.TagBean> iterator = lstBeans.iterator(); iterator.hasNext(); ) {
            BoardCardItem.TagBean bean = iterator.next();
            if (bean.getTagId() == item.getTagId()) {
                isAvailable = true;
                iterator.remove();
                break;
            }
        }
        if (!isAvailable) {
            lstBeans.add(item);
        }
        return isAvailable;
    }

    /**
     * Removes only the first bean whose tag id matches and reports whether one was found.
     */
    private boolean removeItemFromList(ArrayList<BoardCardItem.TagBean> lstBeans, BoardCardItem.TagBean item) {
        for (Iterator<BoardCardItem.TagBean> iterator = lstBeans.iterator(); iterator.hasNext(); ) {
            BoardCardItem.TagBean bean = iterator.next();
            if (bean.getTagId() == item.getTagId()) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces each entry of lstBeans in place with the bean in list that has the same id; entries
     * with no match keep their old object. For example, a selected id 5 named "old" becomes the
     * fetched id 5 bean named "new".
     */
    private void updateTagBeanList(ArrayList<BoardCardItem.TagBean> lstBeans, ArrayList<BoardCardItem.TagBean> list) {
        for (ListIterator<BoardCardItem.TagBean> i = lstBeans.listIterator(); i.hasNext(); ) {
            BoardCardItem.TagBean bean = i.next();
            for (BoardCardItem.TagBean item : list) {
                if (bean.getTagId() == item.getTagId()) {
                    i.set(item);
                    break;
                }
            }
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.item_create_new_tag));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the edit screen triggers a reload, and the result intent is
        // passed on so that its action chooses how the selection is updated.
        if (requestCode == 78 && resultCode == RESULT_OK) {
            getKanbanTagData(data);
        }
    }

    /**
     * Opens the edit screen for an existing tag, passing both its id and the whole bean.
     */
    private void goKanbanTagEditActivity(BoardCardItem.TagBean beanItem) {
        Intent intent = new Intent(this, KanbanTagsEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
        bundle.putLong("PARAM_KANBAN_TAG_ID", beanItem.getTagId());
        bundle.putParcelable("PARAM_KANBAN_TAG_BEAN", beanItem);
        intent.putExtras(bundle);
        goActivityForResult(intent, 78);
    }

    /**
     * Opens the same screen to create a tag, seeding it with the text typed so far instead of a
     * tag.
     */
    private void goKanbanTagEditActivity() {
        Intent intent = new Intent(this, KanbanTagsEditActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong(KanbanBoardActivity.PARAM_KANBAN_ID, kanbanId);
        bundle.putString("PARAM_TAG_TITLE", mLabelTitle);
        intent.putExtras(bundle);
        goActivityForResult(intent, 78);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.frameCreateNewTag) {
            goKanbanTagEditActivity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Done hands back the current selection under the same key the activity was launched with.
        if (item.getItemId() == R.id.done_action) {
            Intent data = new Intent();
            data.putParcelableArrayListExtra("PARAM_KANBAN_TAG_LIST", mSelectedTagBeanList);
            setResult(RESULT_OK, data);
            finishWithAnimate();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done_action, menu);
        menuDoneItem = menu.findItem(R.id.done_action);

        // The Done title is colored with the theme highlight color over its full length.
        SpannableString spNext = new SpannableString(getString(R.string.btn_done));
        spNext.setSpan(new ForegroundColorSpan(
                        Tools.getAttrColor(this, R.attr.color_text_highlight)),
                0, spNext.length(), 0);
        menuDoneItem.setTitle(spNext);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // An empty field clears the label so the prefix is not shown alone.
        if (s.length() == 0) {
            textLabel.setText("");
        } else {
            textLabel.setText(prefix + s.toString());
        }
        mLabelTitle = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Filtering runs after every change using the whole current text, so clearing the field
        // shows all tags again.
        bottomAdapter.getFilter().filter(s.toString());
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Backspace in an empty tag field removes the last selected tag
        if ((keyCode == KeyEvent.KEYCODE_DEL) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // The cast assumes this listener is attached only to an EditText. The ACTION_DOWN
            // check keeps one key press from removing two tags through its down and up events.
            EditText editText = (EditText) view;
            if (editText.length() == 0 && mSelectedTagBeanList.size() > 0) {
                mSelectedTagBeanList.remove(mSelectedTagBeanList.size() - 1);
                topAdapter.setItems(mSelectedTagBeanList);
                bottomAdapter.setSelectedItems(mSelectedTagBeanList);
            }
        }
        // Returning false lets the key go on to the field's own handling.
        return false;
    }
}
