/*
 * Lets the user choose contacts and groups to receive content shared into the app, then hands that
 * content to the presenter to send. onCreate creates the presenter and reads the shared text,
 * single paths and path lists from the intent. initView then asks the presenter to load data. The
 * presenter answers through setData, which builds the adapter, ties the selection count to the
 * send button and warns about oversized files or long file names. Each send runs on a new thread,
 * and the presenter reports success through forwardSuccess, which closes the screen on the UI
 * thread. The toolbar search box filters the adapter's rows.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.presenter.ProcessShareDataPresenter;
import com.cymevia.securecomm.ui2.view.adapter.ProcessShareDataAdapter;
import com.cymevia.securecomm.ui2.view.util.FontSizeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.ArrayList;

public class ProcessShareDataActivity extends BaseActivity implements IForwardView{

    /**
     * Intent extra keys that callers use to pass the shared content. The list keys carry several
     * strings of one kind, and the single keys carry one item.
     */
    public static final String PARAM_SHARE_TEXT = "PARAM_SHARE_TEXT";
    public static final String PARAM_SHARE_IMAGE_URI = "PARAM_SHARE_IMAGE_URI";
    public static final String PARAM_SHARE_FILE_URI = "PARAM_SHARE_FILE_URI";
    public static final String PARAM_SHARE_VIDEO_URI = "PARAM_SHARE_VIDEO_URI";
    public static final String PARAM_SHARE_VOICE_URI = "PARAM_SHARE_VOICE_URI";
    public static final String PARAM_SHARE_IMAGE_URI_LIST = "PARAM_SHARE_IMAGE_URI_LIST";
    public static final String PARAM_SHARE_FILE_URI_LIST = "PARAM_SHARE_FILE_URI_LIST";
    public static final String PARAM_SHARE_VIDEO_URI_LIST = "PARAM_SHARE_VIDEO_URI_LIST";
    public static final String PARAM_SHOW_SECRET_BASE = "PARAM_SHOW_SECRET_BASE";

    private static final String TAG = "ProcessShareDataActivity";
    private String shareText;
    private String shareImageUri;
    private String shareFileUri;
    private String shareVideoUri;
    private String shareVoiceUri;
    private ArrayList<String> shareImageUriList;
    private ArrayList<String> shareFileUriList;
    private ArrayList<String> shareVideoUriList;
    /**
     * Read from the intent with a default of false, and only passed on to the adapter.
     */
    private boolean isNeedShowSecretBase;
    private ProcessShareDataPresenter processShareDataPresenter;
    private ProcessShareDataAdapter processShareDataAdapter;

    Toolbar toolbar;
    AppBarLayout appBar;
    RecyclerView listContact;
    Button btnForward;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process_share_data);
        // The Handler is created here, on the main thread, so it is bound to the main looper;
        // account is the inherited field.
        processShareDataPresenter = new ProcessShareDataPresenter((SecureCommApplication)getApplication(), this, new Handler(), account);
        shareText = getIntent().getStringExtra(PARAM_SHARE_TEXT);
        shareImageUri = getIntent().getStringExtra(PARAM_SHARE_IMAGE_URI);
        shareFileUri = getIntent().getStringExtra(PARAM_SHARE_FILE_URI);
        shareVideoUri = getIntent().getStringExtra(PARAM_SHARE_VIDEO_URI);
        shareVoiceUri = getIntent().getStringExtra(PARAM_SHARE_VOICE_URI);
        // getStringArrayListExtra returns null when the extra is absent, and those nulls decide
        // which kind of send the button performs.
        shareImageUriList = getIntent().getStringArrayListExtra(PARAM_SHARE_IMAGE_URI_LIST);
        shareFileUriList = getIntent().getStringArrayListExtra(PARAM_SHARE_FILE_URI_LIST);
        shareVideoUriList = getIntent().getStringArrayListExtra(PARAM_SHARE_VIDEO_URI_LIST);
        isNeedShowSecretBase = getIntent().getBooleanExtra(PARAM_SHOW_SECRET_BASE, false);
        initView();
    }

    private void initView(){
        toolbar = findViewById(R.id.toolbar);
        appBar = findViewById(R.id.appBar);
        listContact = findViewById(R.id.listContact);
        btnForward = findViewById(R.id.btnForward);
        // Exactly one presenter call is chosen, in this priority: image list, file list, video
        // list, single voice, and otherwise doSend with the single image, file, text and video
        // together. For example, an intent holding both an image list and text sends only the
        // images. Each branch shows the progress dialog and then sends on a fresh background
        // thread.
        btnForward.setOnClickListener(v -> {
            Tools.setMarketingMissionLog(13L, account);
            if(shareImageUriList != null){
                showProgressDialog();
                new Thread(() -> {
                    // The selected contacts are read from the adapter when the thread runs, not
                    // when the button is clicked.
                    processShareDataPresenter.doSendMultipleImage(processShareDataAdapter.getSelectContact(), shareImageUriList);
                }).start();
            } else {
                if(shareFileUriList != null){
                    showProgressDialog();
                    new Thread(() -> {
                        processShareDataPresenter.doSendMultipleFile(processShareDataAdapter.getSelectContact(), shareFileUriList);
                    }).start();
                } else {
                    if(shareVideoUriList != null){
                        showProgressDialog();
                        new Thread(() -> {
                            processShareDataPresenter.doSendMultipleVideo(processShareDataAdapter.getSelectContact(), shareVideoUriList);
                        }).start();
                    } else {
                        if(shareVoiceUri != null){
                            showProgressDialog();
                            new Thread(() -> {
                                processShareDataPresenter.doSendVoice(processShareDataAdapter.getSelectContact(), shareVoiceUri);
                            }).start();
                        } else {
                            showProgressDialog();
                            new Thread(() -> {
                                // Any of these four values may be null and is passed on unchanged.
                                processShareDataPresenter.doSend(processShareDataAdapter.getSelectContact(), shareImageUri, shareFileUri, shareText, shareVideoUri);
                            }).start();
                        }
                    }
                }
            }
        });
        setSupportActionBar(toolbar);
        // Nothing is listed until the presenter calls setData, because that is where the adapter
        // is created.
        processShareDataPresenter.doLoadData();
    }

    /**
     * Builds the adapter from the four loaded lists and attaches it to the RecyclerView with a
     * vertical layout and dividers. The file checks run only after the list is in place.
     */
    @Override
    public void setData(ArrayList<Object> attachData, ArrayList<Object> recentData,
                        ArrayList<GroupInfo> groupList, ArrayList<Contact> userList) {
        processShareDataAdapter = new ProcessShareDataAdapter(this, attachData, recentData, groupList, userList, account, isNeedShowSecretBase);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(listContact.getContext(), layoutManager.getOrientation());
        // With an empty selection the button is greyed out and disabled. Otherwise its label gains
        // the count, so three selected rows show the btn_send text followed by " (3)".
        processShareDataAdapter.setListener(listContactView -> {
            if(listContactView.size() == 0){
                btnForward.setBackgroundResource(R.drawable.disable_square_button_selector);
                btnForward.setText(getString(R.string.btn_send));
            } else {
                btnForward.setBackgroundResource(R.drawable.square_button_selector);
                btnForward.setText(getString(R.string.btn_send) + " (" + listContactView.size() + ")");
            }
            btnForward.setEnabled(listContactView.size() > 0);
        });
        listContact.addItemDecoration(dividerItemDecoration);
        listContact.setLayoutManager(layoutManager);
        listContact.setAdapter(processShareDataAdapter);
        checkFileSize();
    }

    /**
     * Warns about files larger than 100 MiB and about names longer than 130 bytes. The path list
     * takes precedence, and the single path is checked only when the list is null. An oversized
     * file skips the name check. The names of oversized files are joined with commas, so a.zip and
     * b.mp4 give "a.zip,b.mp4". Only one dialog appears, and the size warning wins over the name
     * warning. File.length() returns 0 for a missing file, so such a path passes the size check.
     */
    private void checkFileSize(){
        boolean isNameTooLong = false;
        String name = "";
        if(shareFileUriList != null){
            for (String filePath : shareFileUriList) {
                File file = new File(filePath);
                // 100 * 1024 * 1024 is 104,857,600 bytes, and the test is strictly greater, so a
                // file of exactly that size passes.
                if(file.length() > 100 * 1024 * 1024){
                    if(name.length() > 0){
                        name += ",";
                    }
                    name += file.getName();
                    continue;
                }
                // getBytes() uses the platform default charset, so this counts encoded bytes
                // rather than characters, and names with multibyte characters reach the limit
                // sooner.
                if(file.getName().getBytes().length > 130){
                    isNameTooLong = true;
                }
            }
        } else {
            if(shareFileUri != null){
                File file = new File(shareFileUri);
                if(file.length() > 100 * 1024 * 1024){
                    name =  file.getName();
                } else if(file.getName().getBytes().length > 130){
                    isNameTooLong = true;
                }
            }
        }

        // Dismisses any progress dialog before a warning is shown. The warnings only inform the
        // user and do not change the selection or the button.
        hideProgressDialog();
        if(!name.isEmpty()){
            new AlertDialog.Builder(ProcessShareDataActivity.this)
                    .setTitle(getString(R.string.title_size))
                    .setMessage(getString(R.string.text_sizeovered, name))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
        } else if(isNameTooLong){
            new AlertDialog.Builder(ProcessShareDataActivity.this)
                    .setMessage(getString(R.string.file_name_is_too_long))
                    .setPositiveButton(getString(R.string.btn_ok), null)
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * The presenter calls this after sending, which starts on a background thread, so the UI work
     * is posted to the main thread.
     */
    @Override
    public void forwardSuccess(ArrayList<Object> container) {
        runOnUiThread(() -> {
            hideProgressDialog();
            finishWithAnimate();
        });

    }

    /**
     * Sets the search field's text and hint colours from a theme attribute and the menu font size
     * from preferences. Both submitted and typed queries go to the adapter's filter.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search_real).getActionView();
        EditText e = searchView.findViewById(R.id.search_src_text);
        e.setTextColor(Tools.getAttrColor(this, R.attr.color_text_menu));
        e.setHintTextColor(Tools.getAttrColor(this, R.attr.color_text_menu));

        FontSizeUtil.setTextSize(this, menu, PreferenceUtil.getInstance().getFontSize());
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // TextUtils.isEmpty is true for null as well as "", so the filter never receives
                // null, and an empty query gets "".
                if (TextUtils.isEmpty(s)) {
                    processShareDataAdapter.getFilter().filter("");
                } else {
                    processShareDataAdapter.getFilter().filter(s);
                }
                // Returning false leaves SearchView's default handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if (TextUtils.isEmpty(s)) {
                    processShareDataAdapter.getFilter().filter("");
                } else {
                    processShareDataAdapter.getFilter().filter(s);
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
