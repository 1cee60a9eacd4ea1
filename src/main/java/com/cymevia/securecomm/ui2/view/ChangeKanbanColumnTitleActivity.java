/*
 * Lets the user rename a kanban board, reusing the nickname-edit layout. The kanban id, board id
 * and current title come from intent extras, and the title is edited with a 30-character cap and a
 * live counter. Save sends the new title through AccountManager.kanbanPutBoardTitle. A response
 * status of 1 closes the activity. Any other status, or a request error, hides the progress dialog
 * and shows an error toast with that status, or -1 for an error.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import io.reactivex.rxjava3.schedulers.Schedulers;

/**
 * 칸반 보드 제목 변경
 */
public class ChangeKanbanColumnTitleActivity extends BaseActivity {
    private final static String TAG = "ChangeKanbanColumnTitleActivity";
    public final static String PARAM_KANBAN_ID = "PARAM_KANBAN_ID";
    public final static String PARAM_BOARD_ID = "PARAM_BOARD_ID";
    public final static String PARAM_KANBAN_BOARD_TITLE = "PARAM_KANBAN_BOARD_TITLE";

    private String kanbanBoardTitle;
    private long kanbanId;
    private long boardId;

    Toolbar toolbar;
    EditText editNickname;
    TextView textCount;
    private String lastNickName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_nickname);

        toolbar = findViewById(R.id.toolbar);
        editNickname = findViewById(R.id.editNickname);
        textCount = findViewById(R.id.textCount);

        // Without extras the ids stay 0 and the title stays null, and a null title shows as an
        // empty field.
        if (getIntent().getExtras() != null) {
            kanbanId = getIntent().getExtras().getLong(PARAM_KANBAN_ID);
            boardId = getIntent().getExtras().getLong(PARAM_BOARD_ID);
            kanbanBoardTitle = getIntent().getExtras().getString(PARAM_KANBAN_BOARD_TITLE);
        }
        findViewById(R.id.btnSave).setOnClickListener(v -> changeKanbanBoardTitle());

        initView();
        initEvent();
    }

    // 칸반 보드 제목 변경 API
    private void changeKanbanBoardTitle() {
        // An empty title returns before the progress dialog is shown, so there is nothing to hide.
        if (editNickname.getText().toString().isEmpty()){
            return;
        }

        showProgressDialog();

        AccountManager.getInstance().kanbanPutBoardTitle(PreferenceUtil.getInstance().getAccountId(account),
                        PreferenceUtil.getInstance().getToken(account), kanbanId, boardId, editNickname.getText().toString())
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.newThread())
                .subscribe(response -> {
                    // Status 1 finishes at once. Any other status hides the progress dialog and
                    // passes the code to showErrorToast, while thrown errors pass -1 instead.
                    int status = response.getInt("status");
                    if (status == 1) {
                        // 성공
                        finishWithAnimate();
                        return;
                    }

                    hideProgressDialog();
                    showErrorToast(status);
                }, throwable -> {
                    hideProgressDialog();
                    throwable.printStackTrace();
                    FirebaseCrashlytics.getInstance().recordException(throwable);
                    showErrorToast(-1);
                });
    }
    private void initEvent() {
        editNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The limit of 30 is hard-coded here, in initView and in the counter text, so all
                // three must change together. An over-limit edit restores lastNickName, which
                // re-enters this method within the limit and refreshes the counter.
                if(s.length()>30){
                    editNickname.setText(lastNickName);
                } else  {
                    lastNickName = s.toString();
                    setNicknameLength();
                }
            }
        });
    }

    private void initView() {
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // This runs before initEvent attaches the watcher, so lastNickName is set here directly.
        editNickname.setText(kanbanBoardTitle);            // 현재값 넣기
        // A title longer than 30 is shown but not kept as the fallback. With a 35-character title,
        // lastNickName is "", so deleting one character (34, still over) clears the field.
        // Restoring the long title instead would exceed the limit again and fire the watcher with
        // the same text.
        lastNickName = editNickname.getText().length() > 30 ? "" : editNickname.getText().toString();
        editNickname.setSelection(editNickname.getText().length());  // 커서 맨 뒤로 넣기
        setNicknameLength();
    }

    private void setNicknameLength() {
        // The counter shows the current length over the fixed limit, e.g. "12 / 30". An over-long
        // initial title shows as "35 / 30" until its first edit.
        textCount.setText(editNickname.getText().length() + " / 30");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus and the keyboard are requested 200 ms after resume through the field's message
        // queue, rather than directly in onResume.
        editNickname.postDelayed(() -> {
            editNickname.requestFocus();
            InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(editNickname,0);
        }, 200);

    }
}
