/*
 * Shows up to ten auto-reply entries for the main account and lets the user pick one, turn
 * auto-reply on or off, create, edit or delete entries. The entry list lives in PreferenceUtil as
 * a JSON array string; refreshView parses it, draws the rows and keeps the parsed copy in
 * replyList. The selected index and the enable flag also live in PreferenceUtil. A row tap or a
 * switch click goes through putAutoReply to AccountManager, and a successful reply updates the
 * preferences and redraws. Deleting an entry refetches the whole list through initAutoReply.
 * onAttach must set account before any request, and initView must bind the row views before
 * refreshView touches them.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PreferenceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment for the auto-reply status screen; each on-screen row i stands for element i of the
 * stored reply list.
 */
public class StatusFragment extends Fragment {
    public StatusFragment() {

    }

    /**
     * Tag passed to every Log call in this fragment.
     */
    private static final String TAG = "ProfileFragment";

    /**
     * Cached fragment handed out by getInstance; it is static and public, so it outlives any one
     * view and any caller can replace it.
     */
    public static StatusFragment instance = null;

    /**
     * Creates the fragment lazily on the first call and returns that same object afterwards, until
     * clearInstance or getNewInstance replaces it.
     */
    public static StatusFragment getInstance() {
        if (null == instance) {
            instance = StatusFragment.newInstance();
        }
        return instance;
    }

    /**
     * Always builds a fresh fragment and makes it the cached one, dropping any earlier instance.
     */
    public static StatusFragment getNewInstance() {
        instance = StatusFragment.newInstance();
        return instance;
    }

    /**
     * Drops the cached reference so the next getInstance call builds a new fragment.
     */
    public static void clearInstance() {
        instance = null;
    }

    private static StatusFragment newInstance() {
        StatusFragment fragment = new StatusFragment();

        return fragment;
    }

    /**
     * Caches the host activity and context here; the network callbacks later use mActivity to
     * reach the UI thread and the progress and error helpers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        mContext = getContext();

        secureCommApplication = SecureCommApplication.getInstance();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_status, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the ten registerForContextMenu calls made in initView, one per row.
        unregisterForContextMenu(frameStatus[0]);
        unregisterForContextMenu(frameStatus[1]);
        unregisterForContextMenu(frameStatus[2]);
        unregisterForContextMenu(frameStatus[3]);
        unregisterForContextMenu(frameStatus[4]);
        unregisterForContextMenu(frameStatus[5]);
        unregisterForContextMenu(frameStatus[6]);
        unregisterForContextMenu(frameStatus[7]);
        unregisterForContextMenu(frameStatus[8]);
        unregisterForContextMenu(frameStatus[9]);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Binds the views and listeners before the base call, so they are ready before onResume
        // calls refreshView.
        initView(view);
        super.onViewCreated(view, savedInstanceState);
    }

    private Activity mActivity;
    private Context mContext;
    private Switch switchAutoReply;
    private LinearLayout btnCreateNew;
    /**
     * Four parallel arrays indexed 0 to 9, filled from the frameStatus1..10, selectStatus1..10,
     * statusTitle1..10 and statusMessage1..10 ids. Index i shows reply list element i.
     */
    private LinearLayout[] frameStatus = new LinearLayout[10];
    private ImageView[] selectStatus = new ImageView[10];
    private TextView[] statusTitle = new TextView[10];
    private TextView[] statusMessage = new TextView[10];
    /**
     * Account key read in onAttach; every PreferenceUtil and AccountManager call in this fragment
     * is keyed by it.
     */
    private String account;
    /**
     * Last list parsed by refreshView; it stays null until refreshView has parsed the stored data
     * once.
     */
    private JSONArray replyList;
    private SecureCommApplication secureCommApplication;

    private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> {
        switch (buttonView.getId()) {
            case R.id.switchAutoReply:
                switchAutoReply(isChecked);
                break;
        }
    };

    /**
     * Maps the view that was clicked to an action: rows 1 to 10 select positions 0 to 9 with
     * auto-reply enabled, and the switch applies its new checked state.
     */
    private View.OnClickListener onClickListener = v -> {
        switch (v.getId()) {
            case R.id.btnCreateNew:
                createNew();
                break;
            case R.id.frameStatus1:
                putAutoReply(0, true);
                break;
            case R.id.frameStatus2:
                putAutoReply(1, true);
                break;
            case R.id.frameStatus3:
                putAutoReply(2, true);
                break;
            case R.id.frameStatus4:
                putAutoReply(3, true);
                break;
            case R.id.frameStatus5:
                putAutoReply(4, true);
                break;
            case R.id.frameStatus6:
                putAutoReply(5, true);
                break;
            case R.id.frameStatus7:
                putAutoReply(6, true);
                break;
            case R.id.frameStatus8:
                putAutoReply(7, true);
                break;
            case R.id.frameStatus9:
                putAutoReply(8, true);
                break;
            case R.id.frameStatus10:
                putAutoReply(9, true);
                break;
            case R.id.switchAutoReply:
                // A Switch toggles itself before its click listener runs, so isChecked here is the
                // state the user just asked for.
                handleSwitchAutoReply(switchAutoReply.isChecked());
                break;
        }
    };

    /**
     * Binds every row view by id, then routes clicks and long presses on the ten rows to this
     * fragment.
     */
    private void initView(@NonNull View view) {
        switchAutoReply = view.findViewById(R.id.switchAutoReply);
        btnCreateNew = view.findViewById(R.id.btnCreateNew);

        frameStatus[0] = view.findViewById(R.id.frameStatus1);
        frameStatus[1] = view.findViewById(R.id.frameStatus2);
        frameStatus[2] = view.findViewById(R.id.frameStatus3);
        frameStatus[3] = view.findViewById(R.id.frameStatus4);
        frameStatus[4] = view.findViewById(R.id.frameStatus5);
        frameStatus[5] = view.findViewById(R.id.frameStatus6);
        frameStatus[6] = view.findViewById(R.id.frameStatus7);
        frameStatus[7] = view.findViewById(R.id.frameStatus8);
        frameStatus[8] = view.findViewById(R.id.frameStatus9);
        frameStatus[9] = view.findViewById(R.id.frameStatus10);

        selectStatus[0] = view.findViewById(R.id.selectStatus1);
        selectStatus[1] = view.findViewById(R.id.selectStatus2);
        selectStatus[2] = view.findViewById(R.id.selectStatus3);
        selectStatus[3] = view.findViewById(R.id.selectStatus4);
        selectStatus[4] = view.findViewById(R.id.selectStatus5);
        selectStatus[5] = view.findViewById(R.id.selectStatus6);
        selectStatus[6] = view.findViewById(R.id.selectStatus7);
        selectStatus[7] = view.findViewById(R.id.selectStatus8);
        selectStatus[8] = view.findViewById(R.id.selectStatus9);
        selectStatus[9] = view.findViewById(R.id.selectStatus10);

        statusTitle[0] = view.findViewById(R.id.statusTitle1);
        statusTitle[1] = view.findViewById(R.id.statusTitle2);
        statusTitle[2] = view.findViewById(R.id.statusTitle3);
        statusTitle[3] = view.findViewById(R.id.statusTitle4);
        statusTitle[4] = view.findViewById(R.id.statusTitle5);
        statusTitle[5] = view.findViewById(R.id.statusTitle6);
        statusTitle[6] = view.findViewById(R.id.statusTitle7);
        statusTitle[7] = view.findViewById(R.id.statusTitle8);
        statusTitle[8] = view.findViewById(R.id.statusTitle9);
        statusTitle[9] = view.findViewById(R.id.statusTitle10);

        statusMessage[0] = view.findViewById(R.id.statusMessage1);
        statusMessage[1] = view.findViewById(R.id.statusMessage2);
        statusMessage[2] = view.findViewById(R.id.statusMessage3);
        statusMessage[3] = view.findViewById(R.id.statusMessage4);
        statusMessage[4] = view.findViewById(R.id.statusMessage5);
        statusMessage[5] = view.findViewById(R.id.statusMessage6);
        statusMessage[6] = view.findViewById(R.id.statusMessage7);
        statusMessage[7] = view.findViewById(R.id.statusMessage8);
        statusMessage[8] = view.findViewById(R.id.statusMessage9);
        statusMessage[9] = view.findViewById(R.id.statusMessage10);

        btnCreateNew.setOnClickListener(onClickListener);
        frameStatus[0].setOnClickListener(onClickListener);
        frameStatus[1].setOnClickListener(onClickListener);
        frameStatus[2].setOnClickListener(onClickListener);
        frameStatus[3].setOnClickListener(onClickListener);
        frameStatus[4].setOnClickListener(onClickListener);
        frameStatus[5].setOnClickListener(onClickListener);
        frameStatus[6].setOnClickListener(onClickListener);
        frameStatus[7].setOnClickListener(onClickListener);
        frameStatus[8].setOnClickListener(onClickListener);
        frameStatus[9].setOnClickListener(onClickListener);

        // Registration makes a long press on a row open a context menu, which onCreateContextMenu
        // fills.
        registerForContextMenu(frameStatus[0]);
        registerForContextMenu(frameStatus[1]);
        registerForContextMenu(frameStatus[2]);
        registerForContextMenu(frameStatus[3]);
        registerForContextMenu(frameStatus[4]);
        registerForContextMenu(frameStatus[5]);
        registerForContextMenu(frameStatus[6]);
        registerForContextMenu(frameStatus[7]);
        registerForContextMenu(frameStatus[8]);
        registerForContextMenu(frameStatus[9]);

        // Sets this fragment as the menu builder for each row, so onCreateContextMenu receives the
        // long-pressed row as v.
        frameStatus[0].setOnCreateContextMenuListener(this);
        frameStatus[1].setOnCreateContextMenuListener(this);
        frameStatus[2].setOnCreateContextMenuListener(this);
        frameStatus[3].setOnCreateContextMenuListener(this);
        frameStatus[4].setOnCreateContextMenuListener(this);
        frameStatus[5].setOnCreateContextMenuListener(this);
        frameStatus[6].setOnCreateContextMenuListener(this);
        frameStatus[7].setOnCreateContextMenuListener(this);
        frameStatus[8].setOnCreateContextMenuListener(this);
        frameStatus[9].setOnCreateContextMenuListener(this);

        // The switch reports clicks rather than checked changes, so setChecked calls from
        // refreshView and the callbacks send no request.
        switchAutoReply.setOnClickListener(onClickListener);
    }

    /**
     * Re-sends the currently selected entry with the requested enable state.
     */
    private void handleSwitchAutoReply(boolean isEnable) {
        putAutoReply(PreferenceUtil.getInstance().getAutoReplySelected(account), isEnable);
    }

    /**
     * Same effect as handleSwitchAutoReply: it reads the stored selection and passes it to
     * putAutoReply with the given state.
     */
    private void switchAutoReply(boolean isEnable) {
        int position = PreferenceUtil.getInstance().getAutoReplySelected(account);
        putAutoReply(position, isEnable);
    }

    /**
     * Makes entry position the selected one and sends its title, message, id and enable flag to
     * the server. Any exception here, such as a missing JSON key or a null replyList, is caught
     * and dropped with no message.
     */
    private void putAutoReply(int position, boolean isEnable) {
        try {
            // An index past the list end only resets the stored selection to 0 and sends nothing;
            // for example, with 3 entries, position 5 gives selection 0.
            if (replyList.length() <= position) {
                PreferenceUtil.getInstance().setAutoReplySelected(account, 0);
                return;
            }
            // Skips the request when the tapped row is already selected and already enabled. For
            // example, with selection 2 and auto-reply on, tapping the third row does nothing;
            // with auto-reply off, the same tap still sends an enable request.
            if ((PreferenceUtil.getInstance().getAutoReplySelected(account) == position) && isEnable &&
                    PreferenceUtil.getInstance().getAutoReplyEnable(account)) {
                return;
            }
            // The selection is saved before the request, so it stays changed even if the server
            // later rejects the request.
            PreferenceUtil.getInstance().setAutoReplySelected(account, position);
            if (mActivity instanceof BaseActivity) {
                ((BaseActivity) mActivity).showProgressDialog();
            }
            // title and message are read with getString and id with getLong; each throws
            // JSONException when its key is absent, which drops the request.
            JSONObject item = replyList.getJSONObject(position);

            String title = item.getString("title");
            String message = item.getString("message");
            long messageId = item.getLong("id");
            AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    // The response is cast to JSONObject, and only status 1 counts as success; any
                    // other status goes to showErrorToast as is.
                    JSONObject jsonObject = (JSONObject) response;
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            // success
                            PreferenceUtil.getInstance().setAutoReplyEnable(account, isEnable);
                            // refreshView posts to the UI thread itself, so this callback may call
                            // it from any thread.
                            refreshView();
                        } else {
                            // fail
                            mActivity.runOnUiThread(() -> switchAutoReply.setChecked(!isEnable));
                            ((BaseActivity) mActivity).showErrorToast(status);
                        }
                    } catch (Exception e) {
                        // An unreadable response reverts the switch and shows error code -2.
                        mActivity.runOnUiThread(() -> switchAutoReply.setChecked(!isEnable));
                        ((BaseActivity) mActivity).showErrorToast(-2);
                    }
                    // Hides the progress dialog after either the success or the failure branch has
                    // run.
                    if (mActivity instanceof BaseActivity) {
                        ((BaseActivity) mActivity).hideProgressDialog();
                    }
                }

                // The request itself failed: the switch is put back to its previous state and
                // error code -1 is shown.
                @Override
                public void onRequestFail(Exception e) {
                    // timeout error
                    mActivity.runOnUiThread(() -> {
                        switchAutoReply.setChecked(!isEnable);
                    });
                    if (mActivity instanceof BaseActivity) {
                        ((BaseActivity) mActivity).showErrorToast(-1);
                        ((BaseActivity) mActivity).hideProgressDialog();
                    }
                }
            };
            // Sends the account id and token from preferences, along with the chosen entry's
            // fields and the requested enable state.
            AccountManager.getInstance().putAutoReply(onResponseListener, PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account), title, message, isEnable, messageId);
        } catch (Exception e) {

        }
    }

    /**
     * Opens the editor for a new entry unless ten entries already exist, which is every row the
     * screen has. When replyList is still null the limit is not checked.
     */
    private void createNew() {
        if (replyList != null && replyList.length() >= 10) {
            AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                    .setTitle("")
                    .setMessage(mContext.getString(R.string.text_auto_reply_limit))
                    .setPositiveButton(mContext.getString(R.string.btn_close), null)
                    .show();
            // Returning here keeps the editor from opening once the dialog is shown.
            return;
        }
        ((BaseActivity) mActivity).goActivityForResult(EditAutoReplyActivity.class, null, 0);
    }

    /**
     * Maps the long-pressed row to its list index and offers Edit (order 0) and Delete (order 1)
     * for it. Each menu item uses the row's view id as its item id.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        /**
         * ContextMenu의 요소 추가
         */
        int position = -1;
        switch (v.getId()) {
            case R.id.frameStatus1:
                position = 0;
                break;
            case R.id.frameStatus2:
                position = 1;
                break;
            case R.id.frameStatus3:
                position = 2;
                break;
            case R.id.frameStatus4:
                position = 3;
                break;
            case R.id.frameStatus5:
                position = 4;
                break;
            case R.id.frameStatus6:
                position = 5;
                break;
            case R.id.frameStatus7:
                position = 6;
                break;
            case R.id.frameStatus8:
                position = 7;
                break;
            case R.id.frameStatus9:
                position = 8;
                break;
            case R.id.frameStatus10:
                position = 9;
                break;
        }
        // position stays -1 for any view other than the ten rows, and rows past the list end get
        // no menu items.
        if (position != -1 && replyList.length() > position) {
            // Copied into a final local so the two lambdas below can capture it.
            int finalPosition = position;
            menu.add(0, v.getId(), 0, getString(R.string.btn_edit)).setOnMenuItemClickListener(item -> {
                editAutoReply(finalPosition);
                return true;
            });
            menu.add(0, v.getId(), 1, R.string.btn_delete).setOnMenuItemClickListener(item -> {
                deleteAutoReply(finalPosition);
                return true;
            });
        }
    }

    /**
     * Opens the editor with request code 0 for an existing entry, telling it the index and whether
     * this entry is the one currently switched on.
     */
    private void editAutoReply(int position) {
        if (replyList.length() <= position) return;

        Bundle bundle = new Bundle();
        bundle.putInt("PARAM_EDIT_POSITION", position);
        // True only for the selected row while auto-reply is on; for example, with selection 1 and
        // auto-reply enabled, row 1 gets true and every other row gets false.
        bundle.putBoolean("PARAM_IS_ENABLE", (PreferenceUtil.getInstance().getAutoReplySelected(account) == position) && PreferenceUtil.getInstance().getAutoReplyEnable(account));
        ((BaseActivity) mActivity).goActivityForResult(EditAutoReplyActivity.class, bundle, 0);
    }

    /**
     * Deletes the entry on the server by its id, then shifts the stored selection so it still
     * points at the same entry and refetches the list. On success the progress dialog is left open
     * for initAutoReply to hide.
     */
    private void deleteAutoReply(int position) {
        try {
            if (replyList.length() <= position) return;
            if (mActivity instanceof BaseActivity) {
                ((BaseActivity) mActivity).showProgressDialog();
            }
            JSONObject item = replyList.getJSONObject(position);

            long messageId = item.getLong("id");
            AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
                @Override
                public void onRequestSuccess(Object response) {
                    JSONObject jsonObject = (JSONObject) response;
                    try {
                        int status = jsonObject.getInt("status");
                        if (status == 1) {
                            // success
                            if (PreferenceUtil.getInstance().getAutoReplySelected(account) == position) {
                                // if deleted item is the selected item
                                // selected status change
                                PreferenceUtil.getInstance().setAutoReplySelected(account, 0);
                                // Deleting the selected entry turns auto-reply off and moves the
                                // selection to the first entry.
                                PreferenceUtil.getInstance().setAutoReplyEnable(account, false);
                            } else if (PreferenceUtil.getInstance().getAutoReplySelected(account) > position) {
                                // Entries after the deleted one move down by one. For example,
                                // with selection 4 and entry 2 deleted, the selection becomes 3.
                                PreferenceUtil.getInstance().setAutoReplySelected(account,
                                        PreferenceUtil.getInstance().getAutoReplySelected(account) - 1);
                            }
                            // The refetch hides the progress dialog from both of its callbacks,
                            // which closes the dialog shown before the delete.
                            initAutoReply();
                        } else {
                            // fail
                            ((BaseActivity) mActivity).showErrorToast(status);
                            if (mActivity instanceof BaseActivity) {
                                ((BaseActivity) mActivity).hideProgressDialog();
                            }
                        }
                    } catch (Exception e) {
                        ((BaseActivity) mActivity).showErrorToast(-2);
                        if (mActivity instanceof BaseActivity) {
                            ((BaseActivity) mActivity).hideProgressDialog();
                        }
                    }
                }

                @Override
                public void onRequestFail(Exception e) {
                    // timeout error
                    if (mActivity instanceof BaseActivity) {
                        ((BaseActivity) mActivity).showErrorToast(-1);
                        ((BaseActivity) mActivity).hideProgressDialog();
                    }
                }
            };
            AccountManager.getInstance().deleteAutoReply(onResponseListener,
                    PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account),
                    messageId);
        } catch (Exception e) {

        }
    }

    /**
     * Fetches the full reply list from the server, stores it as a JSON string, derives the enable
     * flag and the selection from it, then redraws. On any failure it only logs, and the stored
     * list stays unchanged.
     */
    private void initAutoReply() {
        AccountManager.OnResponseListener onResponseListener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object obj) {
                JSONObject jsonObject = (JSONObject) obj;
                try {
                    int status = jsonObject.getInt("status");
                    if (status == 1) {
                        // This local list shadows the field; the field is updated later by
                        // refreshView, from the stored string.
                        JSONArray replyList = jsonObject.getJSONArray("replyList");
                        PreferenceUtil.getInstance().setAutoReplyData(account, replyList.toString());
                        // The isEnable flags sent by the server replace the locally stored enable
                        // state and selection.
                        checkAutoReplyEnable(replyList.toString());
                        refreshView();
                    } else {
                        // fail
                        Log.d(TAG, "getAutoReply fail status = " + status);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "getAutoReply fail json error :" + jsonObject.toString());
                }
                if (mActivity instanceof BaseActivity) {
                    ((BaseActivity) mActivity).hideProgressDialog();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                // timeout error
                Log.d(TAG, "getAutoReply timeout error :" + e.getMessage());
                if (mActivity instanceof BaseActivity) {
                    ((BaseActivity) mActivity).hideProgressDialog();
                }
            }
        };
        AccountManager.getInstance().getAutoReply(onResponseListener,
                PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account));
    }

    /**
     * The first entry whose isEnable is true decides the result. For example, flags [false, true,
     * true] give enabled with selection 1; all false gives disabled and leaves the selection
     * unchanged. A missing isEnable key throws before anything is stored.
     */
    private void checkAutoReplyEnable(String replyList) {
        try {
            JSONArray jsonArray = new JSONArray(replyList);
            int position = 0;
            boolean isEnable = false;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject item = jsonArray.getJSONObject(i);
                boolean bEnable = item.getBoolean("isEnable");
                if (bEnable) {
                    isEnable = true;
                    position = i;
                    break;
                }
            }
            PreferenceUtil.getInstance().setAutoReplyEnable(account, isEnable);
            if (isEnable) {
                PreferenceUtil.getInstance().setAutoReplySelected(account, position);
            }
        } catch (Exception e) {

        }
    }

    /**
     * account is read at attach time, which comes before onCreate and onViewCreated, so it is set
     * before any request or redraw.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        account = PreferenceUtil.getInstance().getMainAccount();
    }

    /**
     * Redraws from the stored data every time the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * A fragment shown through a show/hide transaction does not get onResume, so it redraws here
     * when it becomes visible again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // visible
            refreshView();
        }
    }

    /**
     * Rebuilds the rows from the stored JSON string on the UI thread and keeps the parsed list in
     * replyList. If parsing fails, the exception is logged and the earlier field value and views
     * stay as they were.
     */
    private void refreshView() {
        mActivity.runOnUiThread( () -> {
            try {
                JSONArray replyList = new JSONArray(PreferenceUtil.getInstance().getAutoReplyData(account));
                Log.i(TAG, "replyList = " + replyList.toString());
                // The loop is capped at 10 to match the view arrays; entries past the tenth are
                // not drawn.
                for (int i = 0; i < 10; i++) {
                    if (replyList.length() > i) {
                        JSONObject item = replyList.getJSONObject(i);

                        String title = item.getString("title");
                        String message = item.getString("message");
                        statusTitle[i].setText(title);
                        statusMessage[i].setText(message);
                        frameStatus[i].setVisibility(View.VISIBLE);
                    } else {
                        frameStatus[i].setVisibility(View.GONE);
                    }
                    // INVISIBLE clears every mark but keeps its layout space; one mark is shown
                    // again below.
                    selectStatus[i].setVisibility(View.INVISIBLE);
                }
                int position = PreferenceUtil.getInstance().getAutoReplySelected(account);
                // A stored selection past the list end is reset to 0 when entries exist. For
                // example, with 3 entries and selection 5, the selection becomes 0 and row 0 is
                // marked. An empty list marks nothing and keeps the selection.
                if (replyList.length() > position) {
                    selectStatus[position].setVisibility(View.VISIBLE);
                } else {
                    if (replyList.length() > 0) {
                        PreferenceUtil.getInstance().setAutoReplySelected(account, 0);
                        selectStatus[0].setVisibility(View.VISIBLE);
                    }
                }

                // setChecked does not fire the switch's click listener, so this sends no request.
                switchAutoReply.setChecked(PreferenceUtil.getInstance().getAutoReplyEnable(account));
                // Inside the lambda, this is the fragment, so the field is replaced only after all
                // the rows have been drawn.
                this.replyList = replyList;
            } catch (Exception e) {
                // Any parse or view error ends up here and is only logged.
                Log.i(TAG, e.getMessage());
            }
        } );
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The static instance is not cleared here; only clearInstance or getNewInstance replace it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
