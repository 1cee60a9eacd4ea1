package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.ShareOldMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * ChatRoom GUI
 */
public class ShareOldMessageActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback,
        AbsListView.OnScrollListener, AdapterView.OnItemClickListener,
        OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener,
        CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener,
        CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {

    private BottomSheetBehavior mBehavior;
    private BottomSheetDialog mBottomSheetDialog;
    private View bottomSheet;
    private ImageButton favoriteImgBtn;
    private ImageButton muteImgBtn;
    private ImageButton blockImgBtn;

    private ImageButton searchImgBtn;
    private ImageButton chatGalleryBtn;
    private ImageButton addMemberImgBtn;
    private ImageButton deleteImgBtn;
    private ImageButton settingImgBtn;
    private StfalconImageViewer mStfalconImageViewer;
    private TextView textAddFav;

    private Contact contact;
    private SecureCommDBManager dbManager;
    private ShareOldMessageAdapter adapter;
    private WebviewDialogFragment webviewDialogFragment;

    private FrameLayout chatWebViewFrame;

    private Handler mHandler;
    private UpdateProgressBarHandler updateProgressBarHandler;

    private String websiteUrl = "";
    private boolean isShowingWebViewDialog = false;

    private void showReminderBottomSheet(final ChatMessage chatMessage, final String roomId) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        // Collapse the persistent sheet first so it is not left expanded behind the modal dialog.
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);

        ((TextView) view.findViewById(R.id.lyt_inFiveMinTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(300000L)));
        ((TextView) view.findViewById(R.id.lyt_inFifteenMinTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(900000L)));
        ((TextView) view.findViewById(R.id.lyt_inAnHourTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(3600000L)));
        ((TextView) view.findViewById(R.id.lyt_inThreeHoursTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(10800000L)));
        ((TextView) view.findViewById(R.id.lyt_inSixHoursTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(21600000L)));
        ((TextView) view.findViewById(R.id.lyt_inTwelveHoursTxt)).setText(this.getString(R.string.text_remind_selection, DataGenerator.getTimeName(43200000L)));

        // Each label's millisecond value matches the minutes passed to setReminder below, e.g.
        // 300000 ms = 5 min and 43200000 ms = 720 min (12 hours).
        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 5;
            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 15;
            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(view1 -> {
            int minute = 60;
            setReminder(minute, chatMessage, roomId, false, -1L);
            mBottomSheetDialog.dismiss();
        });
        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 60 * 3;
            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 60 * 6;

            setReminder(minute, chatMessage, roomId, false, -1L);
        });
        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            int minute = 60 * 12;

            setReminder(minute, chatMessage, roomId, false, -1L);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            customizeClicked(chatMessage, roomId, false);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // The translucent status bar flag is only applied on API 21 and later, and only when the
        // dialog has a window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // The dialog field is nulled on dismiss, which is why the option handlers null-check it
        // before dismissing.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void goContactThumbDetailView(Contact contact) {
        String photoId = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        // The viewer opens only when a thumbnail path was produced.
        if (!photoId.isEmpty()) {
            showContactImageViewer(photoId);
        }
    }


    private void showContactImageViewer(String imageUrl) {

        // The overlay's back button closes the viewer if one is showing.
        ContactCardImageOverlayView view = new ContactCardImageOverlayView(this);
        View earAutPoster = view.findViewById(R.id.posterOverlayBackButton);
        earAutPoster.setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        // This restores the toolbar to white after the viewer is closed. The menu is rebuilt so
        // its icons suit the restored background.
        final OnDismissListener mOnDismissListener = () -> {
            toolbar.setBackgroundColor(Color.WHITE);
            invalidateOptionsMenu();
        };

        // The viewer shows exactly one image.
        final ArrayList<String> imageList = new ArrayList<>();

        imageList.add(imageUrl);

        // The toolbar is darkened while the full-screen viewer is open.
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imageList, this::loadImage)
                .withOverlayView(view)
                .withDismissListener(mOnDismissListener)
                .allowSwipeToDismiss(true)

                .show();

    }

    private void loadImage(ImageView imageView, String image) {
        Tools.displayImageFromFilePathFull(this, imageView, image);
    }


    /**
     * Only friends can be favorited. The flag is toggled, saved to the database and then pushed
     * into the GlobalData copy, so both see the new value before the button label and icon are
     * updated.
     */
    private void onClickTxtAddFav() {
        if (contact.isFriend()) {
            contact.setFavorite(!contact.getFavorite());
            dbManager.updateFavorite(contact);
            GlobalData.getInstance(account).addContact(contact);
            if (contact.getFavorite()) {
                textAddFav.setText(getString(R.string.btn_remove_favorite));
                showEnableFavoriteImgBtn();
            } else {
                textAddFav.setText(getString(R.string.btn_add_favorite));
                showDisableFavoriteImgBtn();
            }
        } else {
            showAddFriendFirstDialog(getString(R.string.add_friend_first_favorite));
        }
    }

    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    /**
     * An active mute is cleared by setting the period to 0. Otherwise the sheet opens to choose a
     * mute period.
     */
    private void handleClickMute() {
        if (Tools.isMute(contact)) {
            updateKeepMuteMillisecond(0);
        } else {
            showMuteBottomSheet();
        }
    }

    /**
     * These icon helpers do nothing while their button is null. Enabled states use the green menu
     * tint with the "_s" drawable, and disabled states use the plain tint.
     */
    private void showEnableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
        }
    }

    private void showDisableFavoriteImgBtn() {
        if (favoriteImgBtn != null) {
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
        }
    }

    private void showEnableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
        }
    }

    private void showDisableMuteImgBtn() {
        if (muteImgBtn != null) {
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
        }
    }

    private void showEnableBlockImgBtn() {
        if (blockImgBtn != null) {
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_block_s));

        }
    }

    private void showDisableBlockImgBtn() {
        if (blockImgBtn != null) {
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(ShareOldMessageActivity.this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_block));
        }
    }

    private void setDefaultFireImgBtn() {
        if (chatGalleryBtn != null) {
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_gallery));
        }
    }

    private void setDefaultAddMemberImgBtn() {
        if (addMemberImgBtn != null) {
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_add_member));
        }
    }

    private void setDefaultSettingImgBtn() {
        if (settingImgBtn != null) {
            settingImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_settings));
        }
    }

    private void setDefaultClearImgBtn() {
        if (deleteImgBtn != null) {
            deleteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_delete));

        }
    }

    private void setDefaultSearchImgBtn() {
        if (searchImgBtn != null) {
            searchImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_icon_chat_search));
        }
    }

    /**
     * The adapter is re-attached before every message so the handler updates the current list.
     * Nothing is queued when no handler exists. The message carries the percentage in arg1 and the
     * item in obj.
     */
    private void sendUpdateProgressBarMessage(Object data, int percentage, long delay) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = percentage;
        msg.obj = data;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delay);
        }
    }

    /**
     * This queues a message with the same layout as sendUpdateProgressBarMessage: what 0,
     * percentage in arg1, item in obj.
     */
    private void sendRemoveProgressBarMessage(Object data, int percentage, long delay) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = percentage;
        msg.obj = data;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delay);
        }
    }


    /**
     * Opens the forward and add-to-post choices for one message. Each choice closes the dialog
     * before acting.
     */
    public void showShareFunctionBottomSheet(ChatMessage chatMessage) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }

        View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);

        LinearLayout forwardLl = (LinearLayout) view.findViewById(R.id.lyt_forward);
        forwardLl.setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            // Forwarding expects a list, so the single message is wrapped.
            ArrayList<ChatMessage> shareList = new ArrayList<>();
            shareList.add(chatMessage);
            goForwardActivity(shareList);
        });

        LinearLayout addPostLl = (LinearLayout) view.findViewById(R.id.lyt_add_post);
        addPostLl.setOnClickListener(view1 -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            onAddToPostClick(chatMessage);
        });

        // messages of type 6 cannot be added to a post
        if (chatMessage.getMsgType() == 6) {
            addPostLl.setVisibility(View.GONE);
        }

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void createPostAction() {
        // Nothing happens when no contact is set.
        if (contact != null) {
            String contactAccountName = contact.getAccountName();
            Intent intent = new Intent(this, CreatePostActivity.class);
            // The room id is derived from this account's id and the contact's user id. The result
            // comes back under request code 37.
            intent.putExtra("EXTRA_ROOM_ID", getRoomIdByUserId(PreferenceUtil.getInstance().getAccountId(account), contact.getUserId()));
            intent.putExtra("EXTRA_POST_TARGET", contactAccountName);
            goActivityForResult(intent, 37);
        }
    }

    @Override
    protected void sendIsTypingMessage() {
        // Typing notices are not sent to bot accounts.
        if (!contact.isBotAccount()) {
            WebSocketManager.getInstance(account).sendTypingMsg(WebSocketManager.CHATROOM_TYPE0, contact.getUserId());
        }
    }

    private void showWebViewDialog() {
        // Set before the transaction so the flag is already true while the fragment is being
        // added.
        isShowingWebViewDialog = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        webviewDialogFragment = new WebviewDialogFragment();
        webviewDialogFragment.setContext(this);
        webviewDialogFragment.setActivity(this);
        webviewDialogFragment.setWebSiteUrl(websiteUrl);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // commitAllowingStateLoss lets the fragment be added even after state was saved, without
        // throwing. In that case the fragment is not restored if the activity is recreated.
        transaction.add(android.R.id.content, webviewDialogFragment).addToBackStack(null).commitAllowingStateLoss();
        webviewDialogFragment.setOnCallbackResult(() -> {
            // The callback only acts while the fragment is still attached. The dismiss runs 100 ms
            // later on mHandler.
            if (webviewDialogFragment != null && webviewDialogFragment.isAdded()) {
                mHandler.postDelayed(() -> {
                    // The flag is only cleared here, so it stays true until this delayed dismiss
                    // runs.
                    isShowingWebViewDialog = false;
                    webviewDialogFragment.dismiss();
                    chatWebViewFrame.getLayoutParams().height = 1;
                    chatWebViewFrame.requestLayout();
                }, 100);


            }
        });

    }

    private void showCustomTimeSelector() {
        View dialogView = getLayoutInflater().inflate(R.layout.delete_time_picker, null);
        NumberPicker picker1 = dialogView.findViewById(R.id.numberPicker1);
        NumberPicker picker2 = dialogView.findViewById(R.id.numberPicker2);
        NumberPicker picker3 = dialogView.findViewById(R.id.numberPicker3);

        // Each displayed-values array holds one entry per value from 0 to max (31, 24 and 60).
        // NumberPicker needs at least that many labels for its range.
        picker1.setMinValue(0);
        picker1.setMaxValue(30);
        picker1.setDisplayedValues(Tools.getNumberDisplayStr(31));

        picker2.setMinValue(0);
        picker2.setMaxValue(23);
        picker2.setDisplayedValues(Tools.getNumberDisplayStr(24));

        picker3.setMinValue(0);
        picker3.setMaxValue(59);
        picker3.setDisplayedValues(Tools.getNumberDisplayStr(60));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(this.getString(R.string.btn_cutomize));

        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false).setPositiveButton(getString(R.string.btn_done), (dialog, id) -> {
            long day = picker1.getValue();
            long hour = picker2.getValue();
            long min = picker3.getValue();

            // An all-zero selection closes the dialog without changing the mute period.
            if (day == 0 && hour == 0 && min == 0) {
                dialog.cancel();
            } else {
                // The picker values are converted to milliseconds, e.g. 1 day, 2 hours and 30
                // minutes = 86400000 + 7200000 + 1800000 = 95400000 ms. The largest value is 30
                // days, 23 hours and 59 minutes.
                long period = day * 86400000L + hour * 3600000L + min * 60000L;
                updateKeepMuteMillisecond(period);
            }
        }).setNegativeButton(getString(R.string.btn_cancel), (dialog, id) -> dialog.cancel());

        AlertDialog fileDialog = dialogBuilder.create();
        fileDialog.show();
        (fileDialog.getButton(AlertDialog.BUTTON_NEGATIVE)).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
        (fileDialog.getButton(AlertDialog.BUTTON_POSITIVE)).setTextColor(Tools.getAttrColor(this, R.attr.color_text_highlight));
    }

}
