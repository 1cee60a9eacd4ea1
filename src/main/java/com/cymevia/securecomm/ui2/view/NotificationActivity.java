/*
 * Shows and edits notification settings for the signed-in account: the push switch, the
 * incoming-call switch, the notification tone and the preview mode. All of these are read from and
 * written to PreferenceUtil. onCreate builds the tone and mode string tables before initView,
 * because initView already indexes them when it shows the stored tone and mode. setEvent then
 * makes this activity the one click and switch listener, and onClick and onCheckedChanged dispatch
 * on view id. Above Android P, the tone and in-app rows open the system page for the message
 * notification channel instead.
 */
package com.cymevia.securecomm.ui2.view;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.NotifyUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

public class NotificationActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "NotificationActivity";

    private RelativeLayout blockAllFrame;
    private LinearLayout contentFrame;

    private RelativeLayout inAppNotificationFrame;
    private Switch switchShowNotify;
    private Switch switchReceiveCall;
    private TextView textCurrentSound;
    private ImageView imgNotifyStatus;
    private RelativeLayout frameTone1;
    private RelativeLayout frameTone2;
    private RelativeLayout frameTone3;
    private RelativeLayout frameTone4;
    private RelativeLayout frameTone5;

    private RelativeLayout frameMode1;
    private RelativeLayout frameMode2;
    private RelativeLayout frameMode3;
    private RelativeLayout noDisturbFrame;
    private RelativeLayout frameNotificationMode;
    private LinearLayout notifyModeFrame;
    private TextView textCurrentMode;
    private ImageView imgNotifyMode;

    private TextView textMode1;
    private TextView textMode2;
    private TextView textMode3;
    private TextView[] textModes;

    private ImageView imgTone1;
    private ImageView imgTone2;
    private ImageView imgTone3;
    private ImageView imgTone4;
    private ImageView imgTone5;
    private ImageView[] imgTones;

    private LinearLayout soundFrame;

    private TextView textTone1;
    private TextView textTone2;
    private TextView textTone3;
    private TextView textTone4;
    private TextView textTone5;
    private TextView[] textTones;
    private RelativeLayout soundBaseFrame;

    private String[] soundFileName;
    private String[] soundDisplayName;
    private String[] previewMode;
    private MediaPlayer mp;

    private Toolbar toolbar;

    /**
     * Position i here matches tone index i in soundFileName, soundDisplayName, imgTones and
     * textTones, and the index stored as the push tone.
     */
    private int[] toneFrameId = new int[]{R.id.frameTone1, R.id.frameTone2, R.id.frameTone3, R.id.frameTone4, R.id.frameTone5};
    private int[] modeFrameId = new int[]{R.id.frameMode1, R.id.frameMode2, R.id.frameMode3};

    private boolean soundOpen = false;

        @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification2);

        changeFontSize = false;

        // Index i names the raw resource for tone i, and soundDisplayName[i] gives its label. Both
        // arrays must keep five entries in the same order as toneFrameId, because one tone index
        // is used across all of them.
        soundFileName = new String[]{
                getString(R.string.notify_tone_1),
                getString(R.string.notify_tone_2),
                getString(R.string.notify_tone_3),
                getString(R.string.notify_tone_4),
                getString(R.string.notify_tone_5)
        };

        soundDisplayName = new String[]{
                getString(R.string.notify_tone_dis_1),
                getString(R.string.notify_tone_dis_2),
                getString(R.string.notify_tone_dis_3),
                getString(R.string.notify_tone_dis_4),
                getString(R.string.notify_tone_dis_5)
        };

        // Indexed by notification mode 0 to 2, matching modeFrameId and textModes.
        previewMode = new String[]{
                getString(R.string.msg_notify_preview_mode_1),
                getString(R.string.msg_notify_preview_mode_2),
                getString(R.string.msg_notify_preview_mode_3)
        };

        // Created here so playCurrentTone always has a player to stop or release; each preview
        // replaces it with a new one.
        mp = new MediaPlayer();

        initView();
        setEvent();
    }

    /**
     * Must run after initView, which looks up every view attached here; this activity handles all
     * clicks and both switches.
     */
    private void setEvent() {
        switchShowNotify.setOnCheckedChangeListener(this);
        switchReceiveCall.setOnCheckedChangeListener(this);

        frameTone1.setOnClickListener(this);
        frameTone2.setOnClickListener(this);
        frameTone3.setOnClickListener(this);
        frameTone4.setOnClickListener(this);
        frameTone5.setOnClickListener(this);
        soundBaseFrame.setOnClickListener(this);
        inAppNotificationFrame.setOnClickListener(this);

        noDisturbFrame.setOnClickListener(this);

        frameMode1.setOnClickListener(this);
        frameMode2.setOnClickListener(this);
        frameMode3.setOnClickListener(this);
        frameNotificationMode.setOnClickListener(this);
    }

    /**
     * Looks up the views, then loads stored state into them: the push switch for account, which
     * also decides whether the sound row is shown; the call switch; the tone label; and the
     * current mode. onActivityResult also calls it again to reload settings changed on other
     * screens.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inAppNotificationFrame = findViewById(R.id.frameInAppNotification);
        switchShowNotify = findViewById(R.id.switchShowNotify);
        switchReceiveCall = findViewById(R.id.switchReceiveCall);

        contentFrame = findViewById(R.id.contentFrame);
        soundFrame = findViewById(R.id.soundFrame);

        imgTone1 = findViewById(R.id.imgTone1);
        imgTone2 = findViewById(R.id.imgTone2);
        imgTone3 = findViewById(R.id.imgTone3);
        imgTone4 = findViewById(R.id.imgTone4);
        imgTone5 = findViewById(R.id.imgTone5);
        imgNotifyStatus = findViewById(R.id.imgNotifyStatus);

        textTone1 = findViewById(R.id.textTone1);
        textTone2 = findViewById(R.id.textTone2);
        textTone3 = findViewById(R.id.textTone3);
        textTone4 = findViewById(R.id.textTone4);
        textTone5 = findViewById(R.id.textTone5);
        textTones = new TextView[]{textTone1, textTone2, textTone3, textTone4, textTone5};

        textCurrentSound = findViewById(R.id.textCurrentTone);
        frameTone1 = findViewById(R.id.frameTone1);
        frameTone2 = findViewById(R.id.frameTone2);
        frameTone3 = findViewById(R.id.frameTone3);
        frameTone4 = findViewById(R.id.frameTone4);
        frameTone5 = findViewById(R.id.frameTone5);
        imgTones = new ImageView[]{imgTone1, imgTone2, imgTone3, imgTone4, imgTone5};

        soundBaseFrame = findViewById(R.id.soundBaseFrame);

        frameMode1 = findViewById(R.id.frameMode1);
        frameMode2 = findViewById(R.id.frameMode2);
        frameMode3 = findViewById(R.id.frameMode3);
        frameNotificationMode = findViewById(R.id.frameNotificationMode);

        notifyModeFrame = findViewById(R.id.notifyModeFrame);
        textMode1 = findViewById(R.id.textMode1);
        textMode2 = findViewById(R.id.textMode2);
        textMode3 = findViewById(R.id.textMode3);
        textModes = new TextView[]{textMode1, textMode2, textMode3};

        textCurrentMode = findViewById(R.id.textCurrentMode);
        imgNotifyMode = findViewById(R.id.imgNotifyMode);

        switchShowNotify.setChecked(PreferenceUtil.getInstance().getEnablePush(account));
        soundBaseFrame.setVisibility(switchShowNotify.isChecked() ? View.VISIBLE : View.GONE);
        switchReceiveCall.setChecked(PreferenceUtil.getInstance().getReceiveCall());

        // The incoming-call row is shown only when account exactly equals an entry of
        // ConstantUtil.WHITE_LIST; otherwise it is hidden, though the stored switch value is still
        // loaded.
        boolean inWhitelist = false;
        for (String userAccount : ConstantUtil.WHITE_LIST) {
            if (account.equals(userAccount)) {
                inWhitelist = true;
                break;
            }
        }
        findViewById(R.id.receiveCallFrame).setVisibility(inWhitelist ? View.VISIBLE : View.GONE);

        refreshCurrentTone(PreferenceUtil.getInstance().getPushTone());

        // The mode is stored per main account, not per account. Passing isEvent false shows the
        // mode without writing it back.
        setCurrentMode(PreferenceUtil.getInstance().getNotifyMode(PreferenceUtil.getInstance().getMainAccount()), false);

        noDisturbFrame = findViewById(R.id.noDisturbFrame);
        blockAllFrame = findViewById(R.id.showNotifyFrame);
    }

    /**
     * mode must be 0 to 2. It picks the label shown in textCurrentMode and the one highlighted
     * row, and the other rows are grayed; for example, mode 1 highlights textMode2. The method
     * also hides the mode picker frame, and stores mode for the main account only when isEvent is
     * true, that is, after a user tap.
     */
    public void setCurrentMode(int mode, boolean isEvent) {
        textCurrentMode.setText(previewMode[mode]);
        for (int i = 0; i < textModes.length; i++) {
            if (i == mode) {
                textModes[i].setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
            } else {
                textModes[i].setTextColor(ContextCompat.getColor(this, R.color.colorGrayA9));
            }
        }
        notifyModeFrame.setVisibility(View.GONE);

        if (isEvent) {
            PreferenceUtil.getInstance().setNotifyMode(PreferenceUtil.getInstance().getMainAccount(), mode);
        }
    }

    /**
     * Above Android P the label is hidden, because the tone is chosen in the system channel
     * settings. Below it, index selects from soundDisplayName, so it must be 0 to 4.
     */
    public void refreshCurrentTone(int index) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            textCurrentSound.setVisibility(View.INVISIBLE);
        } else {
            textCurrentSound.setVisibility(View.VISIBLE);
            textCurrentSound.setText(soundDisplayName[index]);
        }
    }

    /**
     * Only persists the index; the callers update the label, play the preview and refresh the
     * channel.
     */
    public void setCurrentTone(int index) {
        PreferenceUtil.getInstance().setPushTone(index);
    }

    public void playCurrentTone(int index) {
        if (mp != null && mp.isPlaying()) {
            mp.stop();
        }

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/raw/" + soundFileName[index]);

        try {
            if (mp != null) {
                mp.release();
            }
            mp = new MediaPlayer();
            mp.setDataSource(getApplicationContext(), uri);
            mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
            mp.prepare();
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * frameId is a view id widened to long and matched against toneFrameId; an id not in the list
     * does nothing. For example, tapping frameTone3 gives index 2: the label becomes
     * soundDisplayName[2], soundFileName[2] plays, 2 is stored, and only then is the application's
     * refreshChannel(false) called.
     */
    public void handleFrameToneClick(long frameId) {
        int indexSelect = -1;
        for (int i = 0; i < toneFrameId.length; i++) {
            if (toneFrameId[i] == frameId) {
                indexSelect = i;
                break;
            }
        }
        if (indexSelect < 0) {
            return;
        }

        refreshCurrentTone(indexSelect);
        playCurrentTone(indexSelect);
        setCurrentTone(indexSelect);
        ((SecureCommApplication) getApplication()).refreshChannel(false);
    }

    /**
     * Uses the same lookup against modeFrameId; a match is shown and saved through setCurrentMode
     * with isEvent true.
     */
    public void handleFrameModeClick(long frameId) {
        int indexSelect = -1;
        for (int i = 0; i < modeFrameId.length; i++) {
            if (modeFrameId[i] == frameId) {
                indexSelect = i;
                break;
            }
        }
        if (indexSelect < 0) {
            return;
        }
        setCurrentMode(indexSelect, true);
    }


    @Override
    public void onClick(View view) {
        // Every view registered in setEvent shares this handler; ids without a case here are
        // ignored.
        switch (view.getId()) {
            case R.id.frameInAppNotification: {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
                    goToNotificationSettingChannedMessage();
                }else{
                    goActivity(InAppNotificationActivity.class,null);
                }
                break;
            }
            case R.id.soundBaseFrame: {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    // go to setting android notification page
                    goToNotificationSettingChannedMessage();
                } else {
                    showSoundDialog();
                }
                break;
            }
            case R.id.frameTone1:
            case R.id.frameTone2:
            case R.id.frameTone3:
            case R.id.frameTone4:
            case R.id.frameTone5: {
                handleFrameToneClick(view.getId());
                break;
            }
            case R.id.frameNotificationMode: {
                // Request code 33 makes onActivityResult rerun initView when the mode screen
                // returns.
                goActivityForResult(NotificationModeActivity.class, 33);
                break;
            }
            case R.id.frameMode1:
            case R.id.frameMode2:
            case R.id.frameMode3: {
                handleFrameModeClick(view.getId());
                break;
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen with the push-right transition; the item is still passed on to
        // super.
        if (item.getItemId() == android.R.id.home) {
            finishWithAnimate();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Releases the preview player. Nulling it makes the null checks in playCurrentTone skip
        // it.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.switchShowNotify: {
                if(isChecked){
                    soundBaseFrame.setVisibility(View.VISIBLE);
                }else{
                    soundBaseFrame.setVisibility(View.GONE);
                }
                PreferenceUtil.getInstance().setEnablePush(account, isChecked);
                break;
            }
            case R.id.switchReceiveCall: {
                PreferenceUtil.getInstance().setReceiveCall(isChecked);
                break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Wraps the class in an explicit Intent and hands it to the Intent overload with the same
     * request code.
     */
    public void goActivityForResult(Class cls, int requestCode) {
        Intent intent = new Intent(this, cls);
        goActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests 22 and 33 reload every shown setting from preferences by rerunning initView.
        // resultCode and data are not read, so a cancelled return also reloads.
        if (requestCode == 22 || requestCode == 33) {
            initView();
        }
    }

    /**
     * Holds the pending choice in the sound dialog: it starts at the stored tone, follows each
     * tap, and is saved only by Save.
     */
    private int mTouchIndex;
    AlertDialog mDialog;

    /**
     * Tone picker used at Android P and below. Tapping a row previews it. Save stores mTouchIndex,
     * updates the label and calls refreshChannel(false). Cancel closes the dialog without storing,
     * so the stored tone is unchanged.
     */
    private void showSoundDialog() {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this, Tools.getResourceId(this, R.attr.customDialogStyleLessWidth));

        builder.setTitle(getString(R.string.item_sound));
        mTouchIndex = PreferenceUtil.getInstance().getPushTone();

        builder.setSingleChoiceItems(soundDisplayName, mTouchIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mTouchIndex = which;

                        // preview the selected tone
                        playCurrentTone(mTouchIndex);

                    }
                });

        builder.setPositiveButton(getString(R.string.btn_save), (dialog, which) -> {
            setCurrentTone(mTouchIndex);
            refreshCurrentTone(mTouchIndex);
            ((SecureCommApplication) getApplication()).refreshChannel(false);
            dialog.dismiss();
        });

        builder.setNegativeButton(getString(R.string.btn_cancel), (dialog, which) -> dialog.cancel());

        mDialog = builder.create();
        mDialog.show();
    }

    /**
     * Opens the system settings page for one notification channel of this package. The channel id
     * is the stored last channel id concatenated with NotifyUtil.NOTIFICATION_CHANNEL_MESSAGE.
     * Callers reach this only when SDK_INT is above P, which meets the Android O requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void goToNotificationSettingChannedMessage() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
        intent.putExtra(Settings.EXTRA_CHANNEL_ID, PreferenceUtil.getInstance().getLastChannelID() + NotifyUtil.NOTIFICATION_CHANNEL_MESSAGE);
        intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }
}
