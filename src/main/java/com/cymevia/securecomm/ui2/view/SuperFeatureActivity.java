/*
 * Provides a panel of support and diagnostic actions: buttons that open the kanban screens, a
 * switch that flips a process-wide relay flag, a switch that stores a chat-bubble color
 * preference, and a text field whose lowercased input the log button handles. When
 * ConstantUtil.getTestApiCount() is true, the words "count", "reset" and "report" read or clear
 * API-call records in the main account's database. "filesize" and "allcontacts" write text
 * reports, one line per entry, into timestamped files. Any other non-empty text is taken as a user
 * name, and getLog sends that user both a message on their MessageBox topic and a notify push.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.CustomEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperFeatureActivity extends BaseActivity {

    private static String TAG = SuperFeatureActivity.class.getSimpleName();

    Toolbar toolbar;

    private Button trelloBtn, cardBtn;
    private CustomEditText accountNameEdTxt;
    private Button getLogBtn;
    private Switch feature1Switch, feature2Switch;
    private Activity mActivity;

    /**
     * Static, so the value outlives this activity instance for as long as the process runs;
     * initView sets the switch from it each time the screen opens.
     */
    public static boolean UseForceRelay = false;
    public static boolean IgnoreAudioMaxBitrate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_super_feature);
        changeFontSize = false;
        mActivity = this;
        initView();
    }

    /**
     * One listener serves every button and switch, branching on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.trelloBtn: {
                    Intent intent = new Intent(mActivity, KanbanBoardActivity.class);
                    SuperFeatureActivity.this.startActivity(intent);
                }
                break;
                case R.id.cardBtn: {
                    Intent intent = new Intent(mActivity, KanbanCardCreateActivity.class);
                    SuperFeatureActivity.this.startActivity(intent);
                }
                break;
                case R.id.getLogBtn: {
                    // Lowercasing makes the keywords case-insensitive, and empty input does
                    // nothing at all.
                    String name = accountNameEdTxt.getText().toString().toLowerCase();
                    if (name.length() > 0) {
                        // When the test flag is off, "count", "reset" and "report" are not matched
                        // here and fall through to getLog like any other name.
                        if (ConstantUtil.getTestApiCount()) {
                            if (name.equals("count")) {
                                long currentTime = SyncTimeUtil.getTime();
                                // 1000 * 60 * 60 * 24 = 86,400,000 ms, so the window covers the 24
                                // hours before the synced current time; the long literal keeps the
                                // arithmetic in long.
                                long before24HourTime = currentTime - (1000l * 60 * 60 * 24);
                                int apiCount = SecureCommDBManager.getInstance(PreferenceUtil.getInstance().getMainAccount()).getApiCountByTime(before24HourTime, currentTime);
                                showToast(String.valueOf(apiCount));
                                accountNameEdTxt.setText("");
                                return;
                            }
                            if (name.equals("reset")) {
                                SecureCommDBManager.getInstance(PreferenceUtil.getInstance().getMainAccount()).resetApiCount();
                                showToast("Reset count");
                                accountNameEdTxt.setText("");
                                return;
                            }
                            if (name.equals("report")) {
                                long currentTime = SyncTimeUtil.getTime();
                                long before24HourTime = currentTime - (1000l * 60 * 60 * 24);
                                ArrayList<String> report = SecureCommDBManager.getInstance(PreferenceUtil.getInstance().getMainAccount()).getApiCountReport(before24HourTime, currentTime);
                                // Without storage permission it asks, with request code 0, and
                                // returns; the report already fetched is dropped, and the user
                                // must tap again after granting.
                                if (!PermissionUtil.checkPermission(SuperFeatureActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"})) {
                                    PermissionUtil.askPermission(SuperFeatureActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
                                    return;
                                }
                                try {
                                    // The report folder sits directly under the shared external
                                    // storage root and is created on first use.
                                    File rootFile = new File(Environment.getExternalStorageDirectory(), "LetsTalkReport");
                                    if (!rootFile.exists()) {
                                        rootFile.mkdirs();
                                    }
                                    // SimpleDateFormat prints the full year for any run of y
                                    // letters except exactly two. Underscores between the fields
                                    // keep the timestamp usable in a file name.
                                    SimpleDateFormat formatter = new SimpleDateFormat("yyy_MM_dd_HH_mm_ss");
                                    long time = SyncTimeUtil.getTime();
                                    File logFile = new File(rootFile, "report_" + formatter.format(new Date(time)) + ".txt");
                                    if (!logFile.exists()) {
                                        logFile.createNewFile();
                                    }
                                    // Opening the stream without append mode truncates the file,
                                    // so a rerun within the same second overwrites the earlier
                                    // report.
                                    FileOutputStream fos = new FileOutputStream(logFile.getAbsolutePath());
                                    OutputStreamWriter writer = new OutputStreamWriter(fos);
                                    for (String message : report) {
                                        writer.write(message + "\n");
                                    }
                                    writer.close();
                                } catch (IOException e) {
                                    showErrorToast();
                                    return;
                                }
                                showToast("Save report");
                                accountNameEdTxt.setText("");
                                return;
                            }
                        }

                        // Lists the entries of the parent of the app's private "safebox"
                        // directory. getDir creates that directory, so its parent is the app's
                        // data directory.
                        if (name.equals("filesize")) {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyy_MM_dd_HH_mm_ss");
                            ArrayList<String> list = new ArrayList<String>();
                            File rootFile = getDir(ConstantUtil.getFilePath(account, "safebox"), Context.MODE_PRIVATE).getParentFile();
                            if (rootFile.isDirectory()) {
                                for (File file : rootFile.listFiles()) {
                                    // Directories show the total size from Tools.getFileSize.
                                    // Plain files show their own length and last-modified time,
                                    // formatted with the same pattern as the file name.
                                    if (file.isDirectory()) {
                                        list.add(file.getAbsolutePath() + "  <dir> (" + Tools.getFileSizeDisplay(Tools.getFileSize(file)) + ")");
                                    } else {
                                        list.add(file.getAbsolutePath() + "  (" + Tools.getFileSizeDisplay(file.length()) + ") lastModified: " + formatter.format(new Date(file.lastModified())));
                                    }
                                }
                            }
                            try {
                                // This report is written to the same shared report folder as the
                                // API count report.
                                File rootFile2 = new File(Environment.getExternalStorageDirectory(), "LetsTalkReport");
                                if (!rootFile2.exists()) {
                                    rootFile2.mkdirs();
                                }
                                long time = SyncTimeUtil.getTime();
                                File logFile = new File(rootFile2, "filesize_" + formatter.format(new Date(time)) + ".txt");
                                if (!logFile.exists()) {
                                    logFile.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(logFile.getAbsolutePath());
                                OutputStreamWriter writer = new OutputStreamWriter(fos);
                                for (String message : list) {
                                    writer.write(message + "\n");
                                }
                                writer.close();
                            } catch (IOException e) {
                                showErrorToast();
                                return;
                            }
                            showToast("Save fileSize report");
                            accountNameEdTxt.setText("");
                            return;
                        }

                        // A blocking progress dialog covers the database read and the file write,
                        // and it is hidden on both the success and the error path.
                        if (name.equals("allcontacts")) {
                            SimpleDateFormat formatter = new SimpleDateFormat("yyy_MM_dd_HH_mm_ss");
                            ArrayList<String> list = new ArrayList<String>();
                            showNonCancelableProgress();
                            for (Contact data : SecureCommDBManager.getInstance(account).getAllContacts(false)) {
                                list.add(data.toString());
                            }
                            try {
                                // Unlike the other reports, this one goes under the app-specific
                                // external files directory, and its file name includes the main
                                // account.
                                File rootFile2 = new File(getExternalFilesDir(null), "LetsTalkReport");
                                if (!rootFile2.exists()) {
                                    rootFile2.mkdirs();
                                }
                                long time = SyncTimeUtil.getTime();
                                File logFile = new File(rootFile2, "allcontacts_" + PreferenceUtil.getInstance().getMainAccount() + "_" + formatter.format(new Date(time)) + ".txt");
                                if (!logFile.exists()) {
                                    logFile.createNewFile();
                                }
                                FileOutputStream fos = new FileOutputStream(logFile.getAbsolutePath());
                                OutputStreamWriter writer = new OutputStreamWriter(fos);
                                for (String message : list) {
                                    writer.write(message + "\n");
                                }
                                writer.close();
                            } catch (IOException e) {
                                hideProgressDialog();
                                showErrorToast();
                                return;
                            }
                            hideProgressDialog();
                            showToast("Save allcontacts report");
                            accountNameEdTxt.setText("");
                            return;
                        }

                        // Anything that matched no keyword is treated as the name of the user to
                        // whom the log request is sent.
                        getLog(name);
                    }
                }
                break;
                case R.id.feature1Switch:

                    // Flips the static flag rather than reading the switch, so the two stay in
                    // step only because initView sets the switch from the flag.
                    UseForceRelay = !UseForceRelay;
                    break;
                case R.id.feature2Switch:
                    // Reads the switch's checked state and stores it as this account's
                    // bubble-color preference.
                    setDisplayColorfulChatBubble(feature2Switch.isChecked());
                    break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        accountNameEdTxt = findViewById(R.id.accountNameEdTxt);
        getLogBtn = findViewById(R.id.getLogBtn);
        getLogBtn.setOnClickListener(onClickListener);
        trelloBtn = findViewById(R.id.trelloBtn);
        trelloBtn.setOnClickListener(onClickListener);
        feature1Switch = findViewById(R.id.feature1Switch);
        feature1Switch.setChecked(UseForceRelay);
        feature1Switch.setOnClickListener(onClickListener);
        feature2Switch = findViewById(R.id.feature2Switch);
        feature2Switch.setOnClickListener(onClickListener);
        cardBtn = findViewById(R.id.cardBtn);
        cardBtn.setOnClickListener(onClickListener);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private void getLog(String name) {
        // Sends the MessageBox message and the push separately, both addressed to the same name.
        sendLogMsg(name);
        sendLogPush(name);
    }

    private void sendLogPush(String name) {
        // The push uses the current account's stored token, the same one sendLogMsg uses.
        AccountManager.getInstance().messageNotify(account, PreferenceUtil.getInstance().getToken(account), name);
    }

    /**
     * A success dialog appears only when the response is a JSONObject with status 1. Any other
     * status, a missing field or a failed cast goes to the error toast, and so does a failed
     * request.
     */
    private void sendLogMsg(String name) {
        JSONObject jsonObject = getSendFeedbackJSON(name);
        AccountManager.getInstance().sendMessage(new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object data) {
                try {
                    JSONObject obj = (JSONObject) data;
                    int status = obj.getInt("status");
                    if (status == 1) {
                        showSuccess();
                    } else {
                        showErrorToast();
                    }
                } catch (Exception e) {
                    showErrorToast();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                showErrorToast();
            }
        }, account, PreferenceUtil.getInstance().getToken(account), jsonObject);
    }

    private void showSuccess() {
        // The dialog and the text-field reset are posted to the UI thread because the response
        // listener may be called from another thread.
        runOnUiThread(() -> {
            new AlertDialog.Builder(SuperFeatureActivity.this)
                    .setTitle("")
                    .setMessage("success")
                    .setPositiveButton(getResources().getString(R.string.btn_ok), null)
                    .show();
            accountNameEdTxt.setText("");
        });
    }

    /**
     * Example: for the name "abc" the body is
     * {"messages":[{"topic":"user/abc/MessageBox","type":1000,"echo":"k#<synced
     * time>","duedate":0,"payload":"<content>"}]}, where content carries type 1000 plus this
     * account's user id and uuid.
     */
    private JSONObject getSendFeedbackJSON(String name) {
        JSONObject json = new JSONObject();
        try {
            JSONObject content = new JSONObject();
            content.put("type", 1000);
            content.put("user_id", account);
            content.put("uuid", PreferenceUtil.getInstance().getUUID(account));

            JSONObject object1 = new JSONObject();
            object1.put("topic", String.format("user/%s/MessageBox", name));
            object1.put("type", 1000);
            object1.put("echo", "k#" + SyncTimeUtil.getTime());
            object1.put("duedate", 0);
            // The payload is stored as a JSON string rather than a nested object, so the receiver
            // has to parse it a second time.
            object1.put("payload", content.toString());

            JSONArray messages = new JSONArray();
            messages.put(object1);

            json.put("messages", messages);
        } catch (Exception e) {
        }
        return json;
    }

    private void setDisplayColorfulChatBubble(boolean bool) {
        PreferenceUtil.getInstance().setEnableDisplayBubbleColor(account, bool);
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // An OK result for request code 15 opens MainActivity through goActivity.
        if (requestCode == 15) {
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent(SuperFeatureActivity.this, MainActivity.class);
                goActivity(intent);
            }
        }
    }
}
