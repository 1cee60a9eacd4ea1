/*
 * Shows and edits one account's appearance settings: the current font size label, a chat wallpaper
 * thumbnail, a palette of twenty bubble colour buttons and a switch for colourful bubbles.
 * onCreate builds and wires the views once through initView, and onResume re-reads every stored
 * preference each time the screen comes back, so changes made in the font or wallpaper screens
 * appear on return. Picking a colour sends a request through AccountManager; the preference, the
 * selected button and the preview are updated only after a success response whose status is 1. The
 * inherited account field keys every preference read and write.
 */
package com.cymevia.securecomm.ui2.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.mqtt.handler.RedoHandler;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppearanceSettingActivity extends BaseActivity {
    private static String TAG = "AppearanceSettingActivity";
    Toolbar toolbar;
    TextView textCurrentSize;
    TextView newBadge;
    private ImageView chatWallpaperThumb;
    private RelativeLayout chatBubbleBg;
    private Switch chatBubblesSwitch;
    private ImageButton chatBubbleBtn0, chatBubbleBtn1, chatBubbleBtn2, chatBubbleBtn3,
            chatBubbleBtn4, chatBubbleBtn5, chatBubbleBtn6, chatBubbleBtn7, chatBubbleBtn8, chatBubbleBtn9,
            chatBubbleBtn10, chatBubbleBtn11, chatBubbleBtn12, chatBubbleBtn13, chatBubbleBtn14, chatBubbleBtn15,
            chatBubbleBtn16, chatBubbleBtn17, chatBubbleBtn18, chatBubbleBtn19;
    /**
     * Index of the bubble colour last loaded from preferences in applyCurrentBubbleColor; valid
     * palette values run from 0 to 19, one per button.
     */
    private int colorIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appearance_setting);
        // Resets the inherited changeFontSize flag before the views are built.
        changeFontSize = false;
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only the first, so the label follows a size chosen in
        // FontSettingActivity.
        setCurrentFontSize(getCurrentFontSize());
        String backgroundFileName = PreferenceUtil.getInstance().getDefaultChatBackgroundImageFileName(account);
        if (chatWallpaperThumb != null) {
            // Clips the thumbnail to its view outline so the wallpaper image follows the frame's
            // shape.
            chatWallpaperThumb.setClipToOutline(true);
            // A stored name containing "avatar_wallpaper" hides the thumbnail with INVISIBLE,
            // which keeps its layout space so the surrounding row does not shift; any other name
            // shows it.
            if (backgroundFileName.contains("avatar_wallpaper")) {
                chatWallpaperThumb.setVisibility(View.INVISIBLE);
            } else {
                chatWallpaperThumb.setVisibility(View.VISIBLE);
            }
        }
        // Unlike the thumbnail, the badge uses GONE, so it takes no space when hidden.
        if(PreferenceUtil.getInstance().isShowTargetPhotoNewBadge(account)) {
            newBadge.setVisibility(View.VISIBLE);
        }  else {
            newBadge.setVisibility(View.GONE);
        }
        // The thumbnail is redrawn after its visibility is set, and the bubble colour and switch
        // are refreshed from preferences in the same pass.
        applyCustomizeRoomWallpaper(backgroundFileName);
        applyCurrentBubbleColor();
        applyIsEnableBubbleColor();
    }

    /**
     * Syncs the switch with the stored per-account flag; setChecked does not fire the click
     * listener, so this never writes the flag back.
     */
    private void applyIsEnableBubbleColor() {
        chatBubblesSwitch.setChecked(PreferenceUtil.getInstance().getEnableDisplayBubbleColor(account));
    }

    /**
     * Reads the stored colour index, repaints the preview and marks the matching button as
     * selected. The attribute name is built from the index, for example index 5 gives
     * "chat_bubble_5", which Tools.getAttrColorByName resolves against the current theme. The same
     * shape arguments are passed here as in updateChatBubbleColor, so the preview looks the same
     * whether it comes from storage or a new choice. An index outside 0 to 19 repaints the preview
     * but selects no button.
     */
    private void applyCurrentBubbleColor() {
        colorIndex = PreferenceUtil.getInstance().getBubbleColor(account);
        String colorName = "chat_bubble_" + colorIndex;
        chatBubbleBg.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(this, colorName), 8, 0, 8, 8));
        // Only sets the stored colour's button; no other button is cleared here, unlike
        // setChatBubbleSelected.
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
     * Chooses one of three ways to draw the wallpaper thumbnail. An empty name gives the plain
     * white default; a name that Tools recognises as a bundled resource is drawn from that
     * resource; any other name is resolved to a file stored for this account, and if that lookup
     * returns an empty path the white default is used again. Protected so a subclass can change
     * how the thumbnail is drawn.
     */
    protected void applyCustomizeRoomWallpaper(String backgroundFileName) {
        if (backgroundFileName.isEmpty()) {
            Tools.applyDefaultWhiteWallpaper(chatWallpaperThumb);
            return;
        }
        if (Tools.checkIsDefaultResource(this, backgroundFileName)) {
            Tools.applyDefaultWallpaper(this, chatWallpaperThumb, backgroundFileName, true);
        } else {
            String thumbPath = Tools.getChatWallpaperFilePath(this, this.account, backgroundFileName);
            // An empty path means no usable stored file, so the white wallpaper is drawn instead
            // of leaving the old image.
            if (thumbPath.isEmpty()) {
                Tools.applyDefaultWhiteWallpaper(chatWallpaperThumb);
            } else {
                applyFilePathWallpaper(thumbPath);
            }
        }
    }

    /**
     * Loads the wallpaper image from the resolved file path into the thumbnail view.
     */
    private void applyFilePathWallpaper(String thumbPath) {
        Tools.displayImageFromFilePath(this, chatWallpaperThumb, thumbPath);
    }

    /**
     * Looks up every view and attaches the shared onClickListener to the font row, the bubble
     * switch and all twenty colour buttons. Must run after setContentView and before onResume,
     * since onResume dereferences these fields without null checks apart from the thumbnail.
     */
    private void initView() {
        toolbar = findViewById(R.id.toolbar);
        textCurrentSize = findViewById(R.id.textCurrentSize);
        chatWallpaperThumb = findViewById(R.id.chatWallpaperThumb);
        // The font row is only needed for its click, so no field keeps it.
        findViewById(R.id.fontFrame).setOnClickListener(onClickListener);
        chatBubblesSwitch = findViewById(R.id.chatBubblesSwitch);
        chatBubblesSwitch.setOnClickListener(onClickListener);
        chatBubbleBg = findViewById(R.id.chatBubbleBg);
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
        newBadge = findViewById(R.id.newBadge);
        // getSupportActionBar returns non-null only after setSupportActionBar has installed the
        // toolbar, so this order must be kept.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Shows the up arrow; the icon beside it stays hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Stores the colourful-bubble flag locally for this account right away; unlike a colour change
     * it makes no server request.
     */
    private void setDisplayColorfulChatBubble(boolean enable) {
        PreferenceUtil.getInstance().setEnableDisplayBubbleColor(account, enable);
    }

    /**
     * Moves the selection to the button for index: every button is cleared first, then only the
     * chosen one is set, so exactly one stays selected. An index outside 0 to 19 hits the default
     * branch and leaves the current selection untouched, since resetAllBtn is not called there.
     */
    private void setChatBubbleSelected(int index) {
        switch (index) {
            case 0:
                resetAllBtn();
                chatBubbleBtn0.setSelected(true);
                break;
            case 1:
                resetAllBtn();
                chatBubbleBtn1.setSelected(true);
                break;
            case 2:
                resetAllBtn();
                chatBubbleBtn2.setSelected(true);
                break;
            case 3:
                resetAllBtn();
                chatBubbleBtn3.setSelected(true);
                break;
            case 4:
                resetAllBtn();
                chatBubbleBtn4.setSelected(true);
                break;
            case 5:
                resetAllBtn();
                chatBubbleBtn5.setSelected(true);
                break;
            case 6:
                resetAllBtn();
                chatBubbleBtn6.setSelected(true);
                break;
            case 7:
                resetAllBtn();
                chatBubbleBtn7.setSelected(true);
                break;
            case 8:
                resetAllBtn();
                chatBubbleBtn8.setSelected(true);
                break;
            case 9:
                resetAllBtn();
                chatBubbleBtn9.setSelected(true);
                break;
            case 10:
                resetAllBtn();
                chatBubbleBtn10.setSelected(true);
                break;
            case 11:
                resetAllBtn();
                chatBubbleBtn11.setSelected(true);
                break;
            case 12:
                resetAllBtn();
                chatBubbleBtn12.setSelected(true);
                break;
            case 13:
                resetAllBtn();
                chatBubbleBtn13.setSelected(true);
                break;
            case 14:
                resetAllBtn();
                chatBubbleBtn14.setSelected(true);
                break;
            case 15:
                resetAllBtn();
                chatBubbleBtn15.setSelected(true);
                break;
            case 16:
                resetAllBtn();
                chatBubbleBtn16.setSelected(true);
                break;
            case 17:
                resetAllBtn();
                chatBubbleBtn17.setSelected(true);
                break;
            case 18:
                resetAllBtn();
                chatBubbleBtn18.setSelected(true);
                break;
            case 19:
                resetAllBtn();
                chatBubbleBtn19.setSelected(true);
                break;
            default:
                break;
        }
    }

    /**
     * Clears the selected state on all twenty colour buttons.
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
     * Sends the chosen colour index with the account id and token read from preferences, showing a
     * progress dialog until either callback hides it. On a response with status 1 it stores the
     * colour, moves the button selection, repaints the preview and sets RESULT_OK so the screen
     * that opened this one can tell a change was made. Any other status, a failed request, or a
     * parsing error shows an error toast and keeps the old colour.
     */
    private void updateChatBubbleColor(int bubbleColor) {
        showProgressDialog();
        AccountManager.OnResponseListener listener = new AccountManager.OnResponseListener() {
            @Override
            public void onRequestSuccess(Object response) {
                hideProgressDialog();
                try {
                    // A response that is not a JSONObject or lacks an integer "status" throws here
                    // and is caught below, giving the same toast as a rejected change.
                    JSONObject jsonObject = (JSONObject) response;
                    if (jsonObject.getInt("status") == 1) {
                        Tools.setMarketingMissionLog(27L, account);
                        // The preference is written before the UI is updated, so a later onResume
                        // reads the new index.
                        PreferenceUtil.getInstance().setBubbleColor(account, bubbleColor);
                        // set selected
                        setChatBubbleSelected(bubbleColor);
                        String colorName = "chat_bubble_" + bubbleColor;
                        chatBubbleBg.setBackground(
                                Tools.getCustomDialog(Tools.getAttrColorByName(AppearanceSettingActivity.this,
                                        colorName), 8, 0, 8, 8));
                        setResult(Activity.RESULT_OK);
                    } else {
                        showErrorToast();
                    }
                } catch (Exception e) {
                    showErrorToast();
                }
            }

            @Override
            public void onRequestFail(Exception e) {
                hideProgressDialog();
                showErrorToast();
            }
        };

        // The request is asynchronous; nothing after this call waits for the response, and all UI
        // changes happen in the listener.
        AccountManager.getInstance().changeBubbleColor(listener, PreferenceUtil.getInstance().getAccountId(account),
                PreferenceUtil.getInstance().getToken(account), bubbleColor);
    }

    /**
     * Opens the stickers screen with request code 52; onActivityResult takes no action for that
     * code.
     */
    private void goStickersActivity() {
        goActivityForResult(new Intent(this, StickersActivity.class), 52);
    }

    /**
     * Writes a flag that is not tied to an account, unlike the bubble settings.
     */
    private void updateStickerPreview(boolean isChecked) {
        PreferenceUtil.getInstance().setStickerPreview(isChecked);
    }

    /**
     * Public with a single View parameter, the signature Android requires for a handler named in a
     * layout's onClick attribute; it opens the wallpaper screen.
     */
    public void chatWallpaperClicked(View view) {
        goChatWallpaperActivity();
    }

    /**
     * One listener shared by every clickable view set up in initView, dispatching on the view id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.fontFrame:
                    goFontSettingActivity();
                    break;
                // The switch has already toggled when onClick fires, so isChecked gives the new
                // value to store.
                case R.id.chatBubblesSwitch:
                    setDisplayColorfulChatBubble(chatBubblesSwitch.isChecked());
                    break;
                case R.id.chatBackupFrame:
                    goChatBackupActivity();
                case R.id.stickerFrame:
                    goStickersActivity();
                    break;
                case R.id.autoDeleteFrame:
                    goAutoDeleteSettingActivity();
                    break;
                // Asks for confirmation; only the positive button has a handler, and the negative
                // button passes null.
                case R.id.btnReset:
                    FunctionViewUtil.getInstance().showTwoOptionDialog(AppearanceSettingActivity.this,
                            null, getString(R.string.confirm_clear_history),
                            getString(R.string.btn_yes), getString(R.string.btn_no), (dialog, which) -> {
                                // Deletes this account's local chat data before any sync message
                                // is sent.
                                SecureCommDBManager.getInstance(account).deleteChatData();
                                // When sync deletion is on, a single target "a-clear-history" is
                                // sent with the current sync time so the deletion can be passed
                                // on.
                                if (Tools.getSyncDelete(account)) {
                                    ArrayList<String> targets = new ArrayList<>();
                                    targets.add("a-clear-history");
                                    RedoHandler.getInstance(account).sendSyncDeletedChatroom(targets, SyncTimeUtil.getTime());
                                }
                                // Closes the screen after clearing, whether or not a sync message
                                // was sent.
                                finishWithAnimate();
                            }, null);
                    break;
                // Each colour button passes its own index, 0 to 19, which must match the attribute
                // suffix read in applyCurrentBubbleColor.
                case R.id.chatBubbleBtn0:
                    updateChatBubbleColor(0);
                    break;
                case R.id.chatBubbleBtn1:
                    updateChatBubbleColor(1);
                    break;
                case R.id.chatBubbleBtn2:
                    updateChatBubbleColor(2);
                    break;
                case R.id.chatBubbleBtn3:
                    updateChatBubbleColor(3);
                    break;
                case R.id.chatBubbleBtn4:
                    updateChatBubbleColor(4);
                    break;
                case R.id.chatBubbleBtn5:
                    updateChatBubbleColor(5);
                    break;
                case R.id.chatBubbleBtn6:
                    updateChatBubbleColor(6);
                    break;
                case R.id.chatBubbleBtn7:
                    updateChatBubbleColor(7);
                    break;
                case R.id.chatBubbleBtn8:
                    updateChatBubbleColor(8);
                    break;
                case R.id.chatBubbleBtn9:
                    updateChatBubbleColor(9);
                    break;
                case R.id.chatBubbleBtn10:
                    updateChatBubbleColor(10);
                    break;
                case R.id.chatBubbleBtn11:
                    updateChatBubbleColor(11);
                    break;
                case R.id.chatBubbleBtn12:
                    updateChatBubbleColor(12);
                    break;
                case R.id.chatBubbleBtn13:
                    updateChatBubbleColor(13);
                    break;
                case R.id.chatBubbleBtn14:
                    updateChatBubbleColor(14);
                    break;
                case R.id.chatBubbleBtn15:
                    updateChatBubbleColor(15);
                    break;
                case R.id.chatBubbleBtn16:
                    updateChatBubbleColor(16);
                    break;
                case R.id.chatBubbleBtn17:
                    updateChatBubbleColor(17);
                    break;
                case R.id.chatBubbleBtn18:
                    updateChatBubbleColor(18);
                    break;
                case R.id.chatBubbleBtn19:
                    updateChatBubbleColor(19);
                    break;
            }
        }
    };

    /**
     * Uses request code 20, the same code as the auto-delete screen; onActivityResult handles
     * neither.
     */
    private void goChatBackupActivity() {
        goActivityForResult(new Intent(this, ChatBackupActivity.class), 20);
    }

    private void goAutoDeleteSettingActivity() {
        goActivityForResult(new Intent(this, AutoDeleteSettingActivity.class), 20);
    }

    /**
     * Request code 15 is the only code onActivityResult acts on.
     */
    private void goFontSettingActivity() {
        goActivityForResult(new Intent(this, FontSettingActivity.class), 15);
    }

    /**
     * Started without a result; the new wallpaper shows because onResume redraws the thumbnail on
     * return.
     */
    private void goChatWallpaperActivity() {
        goActivity(new Intent(this, ChatWallpaperActivity.class));
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A font change confirmed with RESULT_OK opens MainActivity; a cancelled font screen just
        // returns here.
        if (requestCode == 15 && resultCode == Activity.RESULT_OK) {
            goActivity(new Intent(this, MainActivity.class));
        }
    }

    /**
     * Writes the given label into the font size text view; onResume passes it the result of
     * getCurrentFontSize.
     */
    public void setCurrentFontSize(String size) {
        textCurrentSize.setText(size);
    }

    /**
     * Maps the stored font size code to a label: 0 gives medium, 1 large, 2 slightly large, 4
     * extra large and 8 the largest. Any other code, for example 3, matches no branch and returns
     * an empty string, which leaves the label blank.
     */
    public String getCurrentFontSize() {
        int fontSize = PreferenceUtil.getInstance().getFontSize();
        String current_font_size = "";
        if (fontSize == 0) {
            current_font_size = this.getString(R.string.font_medium);
        } else if (fontSize == 1) {
            current_font_size = this.getString(R.string.font_large);
        } else if (fontSize == 2) {
            current_font_size = this.getString(R.string.slightly_large);
        } else if (fontSize == 4) {
            current_font_size = this.getString(R.string.font_extra_large);
        } else if (fontSize == 8) {
            current_font_size = this.getString(R.string.the_largest);
        }
        return current_font_size;
    }

    @Override
    public void onBackPressed() {
        finishWithAnimate();
    }

}
