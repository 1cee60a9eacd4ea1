/*
 * Chat settings screen following a presenter/view split. Each onResume, ChatSettingPresenter
 * (backed by ChatSettingModel) loads stored values and pushes them back through the
 * IChatSettingView setters. Taps on most switches forward the new checked state to the presenter,
 * while the two sticker switches read and write PreferenceUtil directly. Cache sizes are computed
 * on a background queue and feed a bottom sheet that clears photo cache, other cache or both. A
 * confirm dialog deletes all chat data and, when sync delete is enabled, tells other devices
 * through RedoHandler.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.ChatSettingModel;
import com.cymevia.securecomm.ui2.presenter.ChatSettingPresenter;
import com.cymevia.securecomm.ui2.presenter.IChatSettingPresenter;
import com.cymevia.securecomm.ui2.view.util.AndroidUtilities;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

public class ChatSettingActivity extends BaseActivity implements IChatSettingView {
    private static final String TAG = "ChatSettingActivity";

    /**
     * Created in onCreate before any setter can be called; load() runs in onResume, so the views
     * already exist by then.
     */
    private IChatSettingPresenter presenter;

    Toolbar toolbar;

    // 送出已觀看通知
    Switch switchNoRead;
    //自動刪除訊息 時間
    TextView textCurrentDeleteTime;
    //自動刪除訊息 設定
    LinearLayout autoDeleteFrame;
    FrameLayout autoDeleteFrameUnderLine; //auto_delete_frame 底下的線

    Switch switchStickerPreview;

    Switch switchStickerSuggestion;

    RelativeLayout stickerFrame;

    LinearLayout clearCacheFrame;

    Switch switchtextAudioMode;

    Switch switchtextAutoPlay;

    //字體大小 目前的大小
    TextView textCurrentSize;
    //自訂字體 switch
    Switch switchtextCustomFontSize;

    /**
     * Hidden together with chatBackupFrame for sub-accounts.
     */
    ViewGroup chatBackupDivider;
    ViewGroup chatBackupFrame;

    private TextView clearCacheDesTxt;

    /**
     * Written on the background queue by calculateCacheSize and read by the bottom sheet. The
     * sheet shows the last computed values, which are 0 until the first calculation finishes.
     */
    long photoFileSize = 0, otherFileSize = 0;

    /**
     * Behaviour of the in-layout bottomSheet view; it is only used to collapse that sheet before
     * the clear-cache dialog opens.
     */
    private BottomSheetBehavior mBehavior;
    /**
     * Non-null only while the clear-cache dialog is open; its dismiss listener sets it back to
     * null.
     */
    private BottomSheetDialog mBottomSheetDialog;

    /**
     * One listener serves every clickable row and switch, dispatching on view id. For a switch,
     * the toggle happens before onClick, so isChecked() is already the new state.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override public void onClick(View view) {
            switch (view.getId()) {
                case R.id.fontFrame:
                    goFontSettingActivity();
                    break;
                case R.id.sendHaveReadNotifySwitch:
                    presenter.doUpdateReadReceipts(switchNoRead.isChecked());
                    break;
                case R.id.btnReset:
                    showConfirmDeleteAllChatDialog();
                    break;
                case R.id.autoDeleteFrame:
                    goAutoDeleteSettingActivity();
                    break;
                case R.id.switchtextAudioMode:
                    presenter.doUpdateAudioMode(switchtextAudioMode.isChecked());
                    break;
                case R.id.switchtextAutoPlay:
                    presenter.doUpdateAutoPlay(switchtextAutoPlay.isChecked());
                    break;
                case R.id.switchtextCustomFontSize:
                    presenter.doUpdateCustomFontSize(switchtextCustomFontSize.isChecked());
                    break;
                case R.id.switchStickerPreview:
                    updateStickerPreview(switchStickerPreview.isChecked());
                    break;
                case R.id.switchStickerSuggestion:
                    updateStickerSuggestion(switchStickerSuggestion.isChecked());
                    break;
                case R.id.chatBackupFrame:
                    goChatBackupActivity();
                    break;
                case R.id.stickerFrame:
                    goStickersActivity();
                    break;
                case R.id.clearCacheFrame:
                    showClearCacheBottomSheet();
                    break;
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_setting);
        changeFontSize = false;
        presenter = new ChatSettingPresenter(this, new ChatSettingModel(this, account));
        // The bottomSheet view must be looked up before BottomSheetBehavior.from, which throws if
        // the view has no bottom-sheet behaviour in the layout.
        bottomSheet = findViewById(R.id.bottomSheet);
        mBehavior = BottomSheetBehavior.from(bottomSheet);

        initView();
    }

    @Override protected void onResume() {
        super.onResume();
        // Reloading on every resume makes values changed in the font or auto-delete screens show
        // up on return.
        presenter.load();
        calculateCacheSize();
    }

    private void calculateCacheSize() {
        // File sizes are summed off the UI thread and only the label update is posted back. For
        // example, 1,048,576 photo bytes plus 524,288 other bytes give a total of 1,572,864 passed
        // to getFileSizeDisplay.
        Tools.globalQueue.postRunnable(() -> {
            photoFileSize = Tools.getPhotoFileSize(account);
            otherFileSize = Tools.getOtherFileSize(account);
            long totalSize = photoFileSize + otherFileSize;
            AndroidUtilities.runOnUIThread(() -> {
                clearCacheDesTxt.setText(Tools.getFileSizeDisplay(totalSize));
            });
        });
    }

    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        textCurrentSize = findViewById(R.id.textCurrentSize);
        switchNoRead = findViewById(R.id.sendHaveReadNotifySwitch);
        textCurrentDeleteTime = findViewById(R.id.textCurrentDeleteTime);
        switchtextAudioMode = findViewById(R.id.switchtextAudioMode);
        switchtextAutoPlay = findViewById(R.id.switchtextAutoPlay);
        switchtextCustomFontSize = findViewById(R.id.switchtextCustomFontSize);

        autoDeleteFrame = findViewById(R.id.autoDeleteFrame);
        autoDeleteFrameUnderLine = findViewById(R.id.autoDeleteFrameUnderLine);

        switchStickerPreview = findViewById(R.id.switchStickerPreview);

        switchStickerSuggestion = findViewById(R.id.switchStickerSuggestion);

        stickerFrame = findViewById(R.id.stickerFrame);
        clearCacheFrame = findViewById(R.id.clearCacheFrame);

        //btnReset
        findViewById(R.id.btnReset).setOnClickListener(onClickListener);
        //fontFrame
        findViewById(R.id.fontFrame).setOnClickListener(onClickListener);

        switchNoRead.setOnClickListener(onClickListener);

        findViewById(R.id.autoDeleteFrame).setOnClickListener(onClickListener);

        switchtextAudioMode.setOnClickListener(onClickListener);
        switchtextAutoPlay.setOnClickListener(onClickListener);
        switchtextCustomFontSize.setOnClickListener(onClickListener);

        switchStickerPreview.setOnClickListener(onClickListener);

        switchStickerSuggestion.setOnClickListener(onClickListener);

        chatBackupDivider = findViewById(R.id.chatBackupDivider);
        chatBackupFrame = findViewById(R.id.chatBackupFrame);
        chatBackupFrame.setOnClickListener(onClickListener);

        stickerFrame.setOnClickListener(onClickListener);

        clearCacheFrame.setOnClickListener(onClickListener);

        clearCacheDesTxt = findViewById(R.id.clearCacheDesTxt);

        // Sub-accounts get no chat backup entry, so both the row and its divider are removed from
        // the layout.
        if (Tools.isSubAccount(account)) {
            chatBackupFrame.setVisibility(View.GONE);
            chatBackupDivider.setVisibility(View.GONE);
        }

        setSupportActionBar((Toolbar) toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The sticker switches are set only here, not in onResume, because they are not part of
        // the presenter's load.
        switchStickerPreview.setChecked(PreferenceUtil.getInstance().getStickerPreview());
        switchStickerSuggestion.setChecked(PreferenceUtil.getInstance().getStickerSuggestion());
    }

    private void showConfirmDeleteAllChatDialog() {
        String message = getResources().getString(R.string.confirm_clear_history);
        AlertDialog dialog = new AlertDialog.Builder(ChatSettingActivity.this,
            Tools.getResourceId(ChatSettingActivity.this, R.attr.customDialogStyle))
            .setMessage(message)
            .setPositiveButton(R.string.btn_delete, (dialog1, which) -> {
                // Local chat data is deleted first. When sync delete is on, the single key
                // "a-clear-history" with the current sync time is sent so other devices clear too.
                SecureCommDBManager.getInstance(account).deleteChatData();
                if (Tools.getSyncDelete(account)) {
                    ArrayList<String> keys = new ArrayList<>();
                    keys.add("a-clear-history");
                    RedoHandler.getInstance(account)
                        .sendSyncDeletedChatroom(keys, SyncTimeUtil.getTime());
                }
                // The screen closes after deleting.
                finishWithAnimate();
            })
            .setNegativeButton(R.string.btn_cancel, (dialog12, which) -> {

            })
            .setCancelable(true)
            .create();
        dialog.show();
        // AlertDialog creates its buttons only when shown, so the red colour is applied after
        // show(); earlier, getButton would return null.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
    }

    private void goStickersActivity() {
        // Request code 52 is not matched in onActivityResult, so that screen's result is ignored.
        goActivityForResult(new Intent(this, StickersActivity.class), 52);
    }

    private void updateStickerPreview(boolean checked) {
        PreferenceUtil.getInstance().setStickerPreview(checked);
    }

    private void updateStickerSuggestion(boolean checked) {
        PreferenceUtil.getInstance().setStickerSuggestion(checked);
    }

    private void goChatBackupActivity() {
        goActivity(new Intent(this, ChatBackupActivity.class));
    }

    private void goAutoDeleteSettingActivity() {
        // Request code 20 is not matched in onActivityResult either; the new delete time appears
        // through presenter.load() in onResume.
        goActivityForResult(new Intent(this, AutoDeleteSettingActivity.class), 20);
    }

    private void goFontSettingActivity() {
        Intent intent = new Intent(this, FontSettingActivity.class);
        // Request code 15 is the one onActivityResult reacts to.
        goActivityForResult(intent, 15);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a confirmed font change relaunches MainActivity; every other request code or result
        // is ignored.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            goActivity(new Intent(ChatSettingActivity.this, MainActivity.class));
        }
    }

    //interface
    @Override public void setReadSwitchOn(boolean isOn) {
        // setChecked does not fire the OnClickListener, so pushing loaded values into the switches
        // does not send them back to the presenter.
        this.switchNoRead.setChecked(isOn);
    }

    @Override public void setCurrentFontSize(String currentFontSizeStr) {
        this.textCurrentSize.setText(currentFontSizeStr);
    }
    @Override public void setCurrentMsgDeleteTime(String currentMsgDeleteTimeStr) {
        textCurrentDeleteTime.setText(currentMsgDeleteTimeStr);
    }

    @Override public void setAudioMode(boolean isOn) {
        switchtextAudioMode.setChecked(isOn);
    }

    @Override public void setAutoPlay(boolean isOn) {
        switchtextAutoPlay.setChecked(isOn);
    }

    @Override public void setCustomFontSize(boolean isOn) {
        switchtextCustomFontSize.setChecked(isOn);
    }

    @Override public void onBackPressed() {
        finishWithAnimate();
    }

    /**
     * Looked up in onCreate; its behaviour is held in mBehavior.
     */
    private View bottomSheet;

    private void showClearCacheBottomSheet() {
        // Collapses the in-layout sheet if it is expanded, so it does not stay open behind the
        // dialog.
        if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // A fresh view is inflated on each call, so checkbox state never carries over between
        // openings.
        View view = getLayoutInflater().inflate(R.layout.clear_cache_sheet_list, null);

        RelativeLayout photoFrame = view.findViewById(R.id.photoFrameLayout);
        RelativeLayout otherFrame = view.findViewById(R.id.otherFrameLayout);
        LinearLayout clearFrame = view.findViewById(R.id.clearCacheFrameLayout);

        CheckBox photoCheck = view.findViewById(R.id.photoFrameCheck);
        CheckBox otherCheck = view.findViewById(R.id.otherFrameCheck);

        TextView photoSizeText = view.findViewById(R.id.photoFrameSizeTxt);
        TextView otherSizeText = view.findViewById(R.id.otherFrameSizeTxt);

        // Uses the last values from calculateCacheSize; they can be stale if a calculation is
        // still running.
        photoSizeText.setText(Tools.getFileSizeDisplay(photoFileSize));
        otherSizeText.setText(Tools.getFileSizeDisplay(otherFileSize));

        // The whole row toggles its checkbox, not just the box itself.
        photoFrame.setOnClickListener(v -> {
            if (photoCheck.isChecked()) {
                photoCheck.setChecked(false);
            } else {
                photoCheck.setChecked(true);
            }
        });

        otherFrame.setOnClickListener(v -> {
            if (otherCheck.isChecked()) {
                otherCheck.setChecked(false);
            } else {
                otherCheck.setChecked(true);
            }
        });

        clearFrame.setOnClickListener(v -> {
            // Both boxes checked uses the single clear-all call; one box clears only that kind;
            // none checked clears nothing but still closes the sheet.
            if (photoCheck.isChecked() && otherCheck.isChecked()) {
                showNonCancelableProgress();
                // The clear runs on the UI thread between showing and hiding the progress dialog.
                Tools.clearAllCache(account);
                hideProgressDialog();
            } else if (photoCheck.isChecked()) {
                showNonCancelableProgress();
                Tools.clearPhotoCache(account);
                hideProgressDialog();
            } else if (otherCheck.isChecked()) {
                showNonCancelableProgress();
                Tools.clearOtherCache(account);
                hideProgressDialog();
            }
            // Non-null while the sheet is open, so sizes are recalculated before dismissing; the
            // dismissal then nulls the field through the listener.
            if (mBottomSheetDialog != null) {
                calculateCacheSize();
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // The translucent status bar flag is added only on Lollipop and later, and only when the
        // dialog has a window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        mBottomSheetDialog.show();
        // The listener is set after show(), and it is the only place the field is cleared, whether
        // the sheet is closed by the clear button or by swiping.
        mBottomSheetDialog.setOnDismissListener(dialog -> {
            mBottomSheetDialog = null;
        });
    }
}
