/*
 * Screen for creating, editing or deleting one tag on a kanban board. The intent extras pick the
 * mode: a tag id of -1 means add, and any other id means edit. onCreate reads those extras, then
 * builds the toolbar, wires the views, attaches the name watcher, and finally applies the passed
 * tag bean, in that order. The color buttons write colorIndex and the text watcher writes
 * mLastTagName. The add, edit or delete call later sends those values through AccountManager. It
 * runs on the io scheduler, observes on the main thread, and on status 1 sets a result intent and
 * finishes.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class KanbanTagsEditActivity extends BaseActivity {
    private static final String TAG = "KanbanTagsEditActivity";

    /**
     * kanbanId is 0 when its extra is absent. A tagId of -1 marks add mode, and initToolbar,
     * onCreateOptionsMenu, initComponent, applyCurrentBubbleColor and the text watcher all test
     * for it.
     */
    private long kanbanId, tagId;
    /**
     * Index of the chosen color button, sent to the server as the tag color. It stays 0 unless a
     * tag bean or a button tap sets it.
     */
    private int colorIndex;
    private EditText editTagName;
    private BoardCardItem.TagBean mTagBean;
    private TextView textCount;
    private String mLabelTitle;
    /**
     * Last accepted name of at most 30 characters; this, not the live EditText text, is what add
     * and edit send. It starts empty, so adding without typing sends "".
     */
    private String mLastTagName = "";

    /**
     * Button N stands for color index N. The same 0 to 19 mapping is repeated in onClickListener
     * and in applyCurrentBubbleColor, so a change to one must be mirrored in the other.
     */
    private ImageButton chatBubbleBtn0, chatBubbleBtn1, chatBubbleBtn2, chatBubbleBtn3, chatBubbleBtn4,
        chatBubbleBtn5, chatBubbleBtn6, chatBubbleBtn7, chatBubbleBtn8, chatBubbleBtn9,
        chatBubbleBtn10, chatBubbleBtn11, chatBubbleBtn12, chatBubbleBtn13, chatBubbleBtn14,
        chatBubbleBtn15, chatBubbleBtn16, chatBubbleBtn17, chatBubbleBtn18, chatBubbleBtn19;

    private ViewGroup layoutDeleteTag, frameDeleteTag;
    /**
     * Set only in onCreateOptionsMenu and null before that. handleUI runs inside onCreate, before
     * the options menu is created, so every writer checks it for null first.
     */
    private MenuItem menuItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kanban_tags_edit);
        // Extras are read only when a bundle exists. Without one, the fields keep their Java
        // defaults, so tagId is 0 rather than -1 and the screen runs in edit mode.
        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getLongExtra(KanbanBoardActivity.PARAM_KANBAN_ID, 0);
            // The -1 fallback for a missing tag id is what switches the screen into add mode.
            tagId = getIntent().getLongExtra("PARAM_KANBAN_TAG_ID", -1);
            mTagBean = getIntent().getParcelableExtra("PARAM_KANBAN_TAG_BEAN");
            mLabelTitle = getIntent().getStringExtra("PARAM_TAG_TITLE");
        }
        // initToolbar needs tagId already read. initComponent must look up the views before
        // initEvent attaches the watcher and handleUI selects a button. Because handleUI runs
        // after the watcher is attached, its setText goes through the 30 character check and
        // refreshes the counter.
        initToolbar();
        initComponent();
        initEvent();
        handleUI(mTagBean);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_action:
                addKnbanTag();
                break;

            case R.id.edit_action:
                editKanbanTag();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts mLastTagName and colorIndex for kanbanId. A status of 1 returns RESULT_OK with an
     * intent whose action marks an add. Any other status, or a stream error, goes to
     * handleErrorLog and the screen stays open.
     */
    private void addKnbanTag() {
        AccountManager.getInstance().kanbanPostTag(PreferenceUtil.getInstance().getAccountId(account),
            PreferenceUtil.getInstance().getToken(account), kanbanId, mLastTagName, colorIndex)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(jsonObject -> {
                int status = jsonObject.getInt("status");
                if (status == 1) {
                    // The result intent carries only its action string, so the caller tells add,
                    // edit and delete apart by that action.
                    setResult(RESULT_OK, new Intent("ACTION_KANBAN_TAG_ADD"));
                    finishWithAnimate();
                } else {
                    handleErrorLog(status);
                }
            }, throwable -> handleErrorLog(throwable));
    }

    /**
     * Same flow as addKnbanTag, but the request also carries tagId so the server updates that
     * tag's name and color.
     */
    private void editKanbanTag() {
        AccountManager.getInstance().kanbanPutTag(PreferenceUtil.getInstance().getAccountId(account),
            PreferenceUtil.getInstance().getToken(account), kanbanId, tagId, mLastTagName, colorIndex)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(jsonObject -> {
                int status = jsonObject.getInt("status");
                if (status == 1) {
                    setResult(RESULT_OK, new Intent("ACTION_KANBAN_TAG_EDIT"));
                    finishWithAnimate();
                } else {
                    handleErrorLog(status);
                }
            }, throwable -> handleErrorLog(throwable));
    }

    /**
     * Sends only the board and tag ids. On status 1 the result intent also carries the tag id, so
     * the caller can drop that tag without reloading.
     */
    private void deleteKanbanTag() {
        AccountManager.getInstance().kanbanDeleteTag(PreferenceUtil.getInstance().getAccountId(account),
            PreferenceUtil.getInstance().getToken(account), kanbanId, tagId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(jsonObject -> {
                int status = jsonObject.getInt("status");
                if (status == 1) {
                    Intent intent = new Intent("ACTION_KANBAN_TAG_DELETE");
                    intent.putExtra("PARAM_KANBAN_TAG_ID", tagId);
                    setResult(RESULT_OK, intent);
                    finishWithAnimate();
                } else {
                    handleErrorLog(status);
                }
            }, throwable -> handleErrorLog(throwable));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SpannableString spannableString;
        if (tagId == -1) {
            getMenuInflater().inflate(R.menu.menu_add_action, menu);
            menuItem = menu.findItem(R.id.add_action);
            spannableString = new SpannableString(getString(R.string.btn_add));
        } else {
            getMenuInflater().inflate(R.menu.menu_edit_action, menu);
            menuItem = menu.findItem(R.id.edit_action);
            spannableString = new SpannableString(getString(R.string.btn_edit));
        }
        spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)),
            0, spannableString.length(), 0);
        menuItem.setTitle(spannableString);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The delete row is hidden in add mode. A title passed through PARAM_TAG_TITLE is copied into
     * mLastTagName here by hand, because the text watcher is not attached yet and would not record
     * it.
     */
    private void initComponent() {
        this.changeFontSize = false;
        editTagName = findViewById(R.id.editTagName);
        textCount = findViewById(R.id.textCount);
        frameDeleteTag = findViewById(R.id.frameDeleteTag);
        frameDeleteTag.setOnClickListener(onClickListener);
        layoutDeleteTag = findViewById(R.id.layoutDeleteTag);
        layoutDeleteTag.setOnClickListener(onClickListener);
        if (tagId == -1) {
            layoutDeleteTag.setVisibility(View.GONE);
        }

        if (mLabelTitle != null) {
            editTagName.setText(mLabelTitle);
            mLastTagName = mLabelTitle;
        }

        chatBubbleBtn0 = findViewById(R.id.chatBubbleBtn0);
        chatBubbleBtn0.setOnClickListener(onClickListener);
        chatBubbleBtn1 = findViewById(R.id.chatBubbleBtn1);
        chatBubbleBtn1.setOnClickListener(onClickListener);
        chatBubbleBtn2 = findViewById(R.id.chatBubbleBtn2);
        chatBubbleBtn2.setOnClickListener(onClickListener);
        chatBubbleBtn3 = findViewById(R.id.chatBubbleBtn3);
        chatBubbleBtn3.setOnClickListener(onClickListener);
        chatBubbleBtn4 = findViewById(R.id.chatBubbleBtn4);
        chatBubbleBtn4.setOnClickListener(onClickListener);
        chatBubbleBtn5 = findViewById(R.id.chatBubbleBtn5);
        chatBubbleBtn5.setOnClickListener(onClickListener);
        chatBubbleBtn6 = findViewById(R.id.chatBubbleBtn6);
        chatBubbleBtn6.setOnClickListener(onClickListener);
        chatBubbleBtn7 = findViewById(R.id.chatBubbleBtn7);
        chatBubbleBtn7.setOnClickListener(onClickListener);
        chatBubbleBtn8 = findViewById(R.id.chatBubbleBtn8);
        chatBubbleBtn8.setOnClickListener(onClickListener);
        chatBubbleBtn9 = findViewById(R.id.chatBubbleBtn9);
        chatBubbleBtn9.setOnClickListener(onClickListener);
        chatBubbleBtn10 = findViewById(R.id.chatBubbleBtn10);
        chatBubbleBtn10.setOnClickListener(onClickListener);
        chatBubbleBtn11 = findViewById(R.id.chatBubbleBtn11);
        chatBubbleBtn11.setOnClickListener(onClickListener);
        chatBubbleBtn12 = findViewById(R.id.chatBubbleBtn12);
        chatBubbleBtn12.setOnClickListener(onClickListener);
        chatBubbleBtn13 = findViewById(R.id.chatBubbleBtn13);
        chatBubbleBtn13.setOnClickListener(onClickListener);
        chatBubbleBtn14 = findViewById(R.id.chatBubbleBtn14);
        chatBubbleBtn14.setOnClickListener(onClickListener);
        chatBubbleBtn15 = findViewById(R.id.chatBubbleBtn15);
        chatBubbleBtn15.setOnClickListener(onClickListener);
        chatBubbleBtn16 = findViewById(R.id.chatBubbleBtn16);
        chatBubbleBtn16.setOnClickListener(onClickListener);
        chatBubbleBtn17 = findViewById(R.id.chatBubbleBtn17);
        chatBubbleBtn17.setOnClickListener(onClickListener);
        chatBubbleBtn18 = findViewById(R.id.chatBubbleBtn18);
        chatBubbleBtn18.setOnClickListener(onClickListener);
        chatBubbleBtn19 = findViewById(R.id.chatBubbleBtn19);
        chatBubbleBtn19.setOnClickListener(onClickListener);
        // Button 19 gets a listener but is hidden, so only indexes 0 to 18 can be tapped. Index 19
        // can still arrive through a tag bean's color, and then the selected button is not
        // visible.
        chatBubbleBtn19.setVisibility(View.GONE);
    }

    /**
     * One listener for the delete frame, the delete row and all color buttons. It matches view
     * ids, so each color case must pass the same index that applyCurrentBubbleColor uses for that
     * button.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.frameDeleteTag:
                    deleteKanbanTag();
                    break;

                case R.id.chatBubbleBtn0:
                    updateBoardCardColor(0);
                    break;

                case R.id.chatBubbleBtn1:
                    updateBoardCardColor(1);
                    break;

                case R.id.chatBubbleBtn2:
                    updateBoardCardColor(2);
                    break;

                case R.id.chatBubbleBtn3:
                    updateBoardCardColor(3);
                    break;

                case R.id.chatBubbleBtn4:
                    updateBoardCardColor(4);
                    break;

                case R.id.chatBubbleBtn5:
                    updateBoardCardColor(5);
                    break;

                case R.id.chatBubbleBtn6:
                    updateBoardCardColor(6);
                    break;

                case R.id.chatBubbleBtn7:
                    updateBoardCardColor(7);
                    break;

                case R.id.chatBubbleBtn8:
                    updateBoardCardColor(8);
                    break;

                case R.id.chatBubbleBtn9:
                    updateBoardCardColor(9);
                    break;

                case R.id.chatBubbleBtn10:
                    updateBoardCardColor(10);
                    break;

                case R.id.chatBubbleBtn11:
                    updateBoardCardColor(11);
                    break;

                case R.id.chatBubbleBtn12:
                    updateBoardCardColor(12);
                    break;

                case R.id.chatBubbleBtn13:
                    updateBoardCardColor(13);
                    break;

                case R.id.chatBubbleBtn14:
                    updateBoardCardColor(14);
                    break;

                case R.id.chatBubbleBtn15:
                    updateBoardCardColor(15);
                    break;

                case R.id.chatBubbleBtn16:
                    updateBoardCardColor(16);
                    break;

                case R.id.chatBubbleBtn17:
                    updateBoardCardColor(17);
                    break;

                case R.id.chatBubbleBtn18:
                    updateBoardCardColor(18);
                    break;

                case R.id.chatBubbleBtn19:
                    updateBoardCardColor(19);
                    break;

            }
        }
    };

    /**
     * Does nothing for a null bean. Otherwise it selects the bean's color and shows its title. The
     * watcher handles that setText, and the next line then stores the title in mLastTagName
     * directly.
     */
    private void handleUI(BoardCardItem.TagBean tagBean) {
        if (tagBean != null) {
            updateBoardCardColor(tagBean.getColor());
            editTagName.setText(tagBean.getTitle());
            mLastTagName = tagBean.getTitle();
        }
    }

    /**
     * The single entry point for changing color. For example, tapping chatBubbleBtn7 sets
     * colorIndex to 7, clears every button and marks only button 7 selected.
     */
    private void updateBoardCardColor(int index) {
        this.colorIndex = index;
        applyCurrentBubbleColor();
    }

    /**
     * In edit mode with the menu built, it reapplies the highlighted edit title. It then clears
     * all buttons and selects the one for colorIndex. A value outside 0 to 19 leaves every button
     * unselected, yet that value is still what add or edit would send.
     */
    private void applyCurrentBubbleColor() {
        if (tagId != -1 && menuItem != null) {
            SpannableString spannableString = new SpannableString(getString(R.string.btn_edit));
            spannableString.setSpan(new ForegroundColorSpan(Tools.getAttrColor(this, R.attr.color_text_highlight)),
                0, spannableString.length(), 0);
            menuItem.setTitle(spannableString);
        }

        // Clearing first keeps at most one button selected, whatever was selected before.
        resetAllBtn();
        switch (colorIndex) {
            case 0:
                chatBubbleBtn0.setSelected(true);
                break;

            case 1:
                chatBubbleBtn1.setSelected(true);
                break;

            case 2:
                chatBubbleBtn2.setSelected(true);
                break;

            case 3:
                chatBubbleBtn3.setSelected(true);
                break;

            case 4:
                chatBubbleBtn4.setSelected(true);
                break;

            case 5:
                chatBubbleBtn5.setSelected(true);
                break;

            case 6:
                chatBubbleBtn6.setSelected(true);
                break;

            case 7:
                chatBubbleBtn7.setSelected(true);
                break;

            case 8:
                chatBubbleBtn8.setSelected(true);
                break;

            case 9:
                chatBubbleBtn9.setSelected(true);
                break;

            case 10:
                chatBubbleBtn10.setSelected(true);
                break;

            case 11:
                chatBubbleBtn11.setSelected(true);
                break;

            case 12:
                chatBubbleBtn12.setSelected(true);
                break;

            case 13:
                chatBubbleBtn13.setSelected(true);
                break;

            case 14:
                chatBubbleBtn14.setSelected(true);
                break;

            case 15:
                chatBubbleBtn15.setSelected(true);
                break;

            case 16:
                chatBubbleBtn16.setSelected(true);
                break;

            case 17:
                chatBubbleBtn17.setSelected(true);
                break;

            case 18:
                chatBubbleBtn18.setSelected(true);
                break;

            case 19:
                chatBubbleBtn19.setSelected(true);
                break;

            default:
                break;
        }
    }

    /**
     * Clears the selected state on all twenty buttons so that applyCurrentBubbleColor can mark
     * exactly one.
     */
    private void resetAllBtn() {
        chatBubbleBtn0.setSelected(false);
        chatBubbleBtn1.setSelected(false);
        chatBubbleBtn2.setSelected(false);
        chatBubbleBtn3.setSelected(false);
        chatBubbleBtn4.setSelected(false);
        chatBubbleBtn5.setSelected(false);
        chatBubbleBtn6.setSelected(false);
        chatBubbleBtn7.setSelected(false);
        chatBubbleBtn8.setSelected(false);
        chatBubbleBtn9.setSelected(false);
        chatBubbleBtn10.setSelected(false);
        chatBubbleBtn11.setSelected(false);
        chatBubbleBtn12.setSelected(false);
        chatBubbleBtn13.setSelected(false);
        chatBubbleBtn14.setSelected(false);
        chatBubbleBtn15.setSelected(false);
        chatBubbleBtn16.setSelected(false);
        chatBubbleBtn17.setSelected(false);
        chatBubbleBtn18.setSelected(false);
        chatBubbleBtn19.setSelected(false);
    }

    /**
     * The title comes from tagId, so this must run after the extras are read. The up arrow is
     * shown while the home icon is hidden.
     */
    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(tagId == -1 ? R.string.item_add_label : R.string.item_edit_label));
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * The watcher keeps the name at 30 characters or fewer and refreshes the counter. In both
     * modes it also resets the action title to the highlighted add or edit label.
     */
    private void initEvent() {
        editTagName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                if (menuItem != null) {
                    SpannableString spannableString =
                        new SpannableString(getString(tagId == -1 ? R.string.btn_add : R.string.btn_edit));
                    spannableString.setSpan(new ForegroundColorSpan(
                            Tools.getAttrColor(KanbanTagsEditActivity.this, R.attr.color_text_highlight)),
                        0, spannableString.length(), 0);
                    menuItem.setTitle(spannableString);
                }
                // With a 30 character name, typing a 31st gives a length of 31. setText then
                // restores the previous 30 characters, which fires this watcher again with length
                // 30, so the else branch stores it and updates the counter. A paste that
                // overshoots is rejected as a whole, not trimmed.
                if (text.length() > 30) {
                    editTagName.setText(mLastTagName);
                } else {
                    mLastTagName = text;
                    setTagNameLength();
                }
            }
        });
        // Focus goes to the name field. The first count reflects any prefilled title, for example
        // "0 / 30" when empty.
        editTagName.requestFocus();
        setTagNameLength();
    }

    /**
     * Reads the live EditText length rather than mLastTagName. For example, a 12 character name
     * shows "12 / 30".
     */
    private void setTagNameLength() {
        textCount.setText(editTagName.getText().length() + " / 30");
    }
}
