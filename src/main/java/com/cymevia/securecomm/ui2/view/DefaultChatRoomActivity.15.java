package com.cymevia.securecomm.ui2.view;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.TypingMessageBean;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.adapter.ChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.HashMap;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener {
    private static final String TAG;
    private Contact contact;
    private ChatMessageAdapter adapter;
    private SecureCommDBManager dbManager;
    private BottomSheetDialog mBottomSheetDialog;
    private StfalconImageViewer mStfalconImageViewer;
    private LinearLayout muteLayout, favoriteLayout, chatGalleryLayout, addMemberLayout, searchLayout, settingLayout;
    private ImageButton muteImgBtn, favoriteImgBtn, chatGalleryBtn, addMemberImgBtn, blockImgBtn;
    private View bottomSheet;
    private Button btnBlock;
    private TextView textAddFav, textBlock;
    private View blankSpaceAdd;
    private BottomSheetBehavior mBehavior;
    private ArrayList<TypingMessageBean> mTypingMessageList = new ArrayList<>();
    private final MyUiHandler myUiHandler = new MyUiHandler(this);

    /**
     * Only typing events on the typing topic are handled; other topics are ignored. Missing
     * "target" or "from" fields stay 0 and a missing "type" stays "", so any of these gaps makes
     * the event drop out below.
     */
    @Override
    public void OnMessageArrive(String topic, String text) {
        if (topic.equals(WebSocketManager.TOPIC_USER_TYPING)) {
            TypingMessageBean typingMessageBean = new TypingMessageBean();
            long targetId = 0;
            String type = "";
            long userId = 0;
            try {
                JSONObject jsonObject = new JSONObject(text);
                if (!jsonObject.isNull("target")) {
                    targetId = jsonObject.getLong("target");
                }
                if (!jsonObject.isNull("type")) {
                    type = jsonObject.getString("type");
                }
                if (!jsonObject.isNull("from")) {
                    userId = jsonObject.getLong("from");
                }
            } catch (Exception ex) {
                Log.d(TAG, "handling handleTypeMessage: parseFromJsonObject error");
                userId = 0;
            }
            if (userId != 0 && targetId != 0) {
                // Only typing from this room's contact with type "user" is accepted; events from
                // anyone else, or with another type, return here.
                if (userId == contact.getUserId() && type.equals("user")) {
                    ChatMessage lastSelfSendMessage = (ChatMessage) dbManager.getLastSelfMessage(contact.getAccountName());
                    // Show typing List only when last self message is read.
                    if (lastSelfSendMessage != null) {
                        // With no self-sent message at all the event still passes. With one, it
                        // must have a read count of at least 1.
                        if (lastSelfSendMessage.getReadCount() < 1) {
                            return;
                        }
                    }
                } else {
                    return;
                }

            } else {
                return;
            }

            typingMessageBean.target = targetId;
            typingMessageBean.from = userId;
            // This stamp uses the device clock (System.currentTimeMillis), not
            // SyncTimeUtil.getTime() as the saved messages do.
            long receiveDateTime = System.currentTimeMillis();
            typingMessageBean.receive_time = receiveDateTime;
            boolean isFound = false;
            // Upsert by sender: the list keeps at most one entry per "from", and a repeat event
            // replaces it with a fresh receive_time.
            for (int i = 0; i < mTypingMessageList.size(); i++) {
                if (mTypingMessageList.get(i).from == userId) {
                    mTypingMessageList.set(i, typingMessageBean);
                    isFound = true;
                    break;
                }
            }
            if (!isFound) {
                mTypingMessageList.add(typingMessageBean);
            }
            // Runs after every accepted event, whether the entry was new or replaced.
            myUiHandler.start();
        }
    }

    private void checkUpdateNoLinkMessages() {
        if (adapter == null) {
            return;
        }
        HashMap<Long, String> noLinkMsgMap = adapter.getNoLinkMsgMap();
        if (noLinkMsgMap.size() > 0) {
            SecureCommDBManager.getInstance(account).updateMessagesById(noLinkMsgMap);
            noLinkMsgMap.clear();
        }
    }

    private void checkUpdateKeywordMessages() {
        if (adapter == null) {
            return;
        }
        ArrayList<Long> needCheckKeywordList = adapter.getCheckedKeywordList();
        if (needCheckKeywordList.size() > 0) {
            SecureCommDBManager.getInstance(account).updateNeedCheckedKeywords(needCheckKeywordList);
            needCheckKeywordList.clear();
        }
    }

    /**
     * Makes sure a chat room exists (-1 means none, and one is created from the contact id), then
     * stores readCount as the text of a message. The second timestamp is now + 600000 ms, which is
     * ten minutes later. Each SyncTimeUtil.getTime() call is separate, so the stamps can differ by
     * a few milliseconds.
     */
    private void saveChangeReadToDeleteAnnounce(long readCount) {
        Long chatRoomId = dbManager.getChatRoomIdByAccountName(contact.getAccountName());
        // chatRoomId is a boxed Long and this comparison unboxes it, so the lookup must not return
        // null.
        if (chatRoomId == -1) {
            chatRoomId = dbManager.createNewChatRoom(Long.valueOf(contact.getId()));
        }
        dbManager.saveTextMessage(chatRoomId, 100, 0, 0L,
                "", String.valueOf(readCount), SyncTimeUtil.getTime(),
                0L, "", 1, false,
                SyncTimeUtil.getTime(), SyncTimeUtil.getTime() + 600000L,
                1, 500, SyncTimeUtil.getTime(), 0L,
                "", 0L);
    }

    /**
     * Switches the whole screen between blocked and unblocked. When blocked, the chat frame is
     * hidden, the unblock button is shown, menu entries are disabled and dimmed to 0.4 alpha, and
     * the title shows the block icon. Views that may be null are checked, so this can run before
     * they are assigned.
     */
    private void setBlockView() {
        if (contact.getBlock()) {
            btnUnBlock.setVisibility(View.VISIBLE);
            chatFrame.setVisibility(View.GONE);
            // Both branches hide botMenuFrame; only the blocked branch shows featureBarLayout.
            if (botMenuFrame != null) {
                botMenuFrame.setVisibility(View.GONE);
                Tools.safetySetVisibility(featureBarLayout, View.VISIBLE);
            }
            if (textBlock != null) {
                textBlock.setText(getString(R.string.btn_unblock));
                showEnableBlockImgBtn();
            }
            if (favoriteLayout != null) {
                favoriteLayout.setEnabled(false);
                favoriteLayout.setAlpha(0.4f);
            }
            if (muteLayout != null) {
                muteLayout.setEnabled(false);
                muteLayout.setAlpha(0.4f);
            }
            if (chatGalleryLayout != null) {
                chatGalleryLayout.setEnabled(false);
                chatGalleryLayout.setAlpha(0.4f);
            }
            if (addMemberLayout != null) {
                addMemberLayout.setEnabled(false);
                addMemberLayout.setAlpha(0.4f);
            }
            if (settingLayout != null) {
                settingLayout.setEnabled(false);
                settingLayout.setAlpha(0.4f);
            }
            if(btnRtcCall != null) {
                btnRtcCall.setEnabled(false);
            }
            if(btnPostDisplay != null) {
                btnPostDisplay.setEnabled(false);
            }
            if(btnTopFunction != null) {
                btnTopFunction.setEnabled(false);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(false);
                searchLayout.setAlpha(0.4f);
            }
            textTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_nav_block, 0);
            // For non-friends the add button and its spacer are hidden while blocked and shown
            // again on unblock.
            if (!contact.isFriend()) {
                btnBlock.setVisibility(View.GONE);
                blankSpaceAdd.setVisibility(View.GONE);
            }
        } else {
            btnUnBlock.setVisibility(View.GONE);
            chatFrame.setVisibility(View.VISIBLE);
            if (botMenuFrame != null) {
                botMenuFrame.setVisibility(View.GONE);
            }
            if (textBlock != null) {
                textBlock.setText(getString(R.string.btn_block));
                showDisableBlockImgBtn();
            }
            if (favoriteLayout != null) {
                favoriteLayout.setEnabled(true);
                favoriteLayout.setAlpha(1.0f);
            }
            if (muteLayout != null) {
                muteLayout.setEnabled(true);
                muteLayout.setAlpha(1.0f);
            }
            if (chatGalleryLayout != null) {
                chatGalleryLayout.setEnabled(true);
                chatGalleryLayout.setAlpha(1.0f);
            }
            if (addMemberLayout != null) {
                addMemberLayout.setEnabled(true);
                addMemberLayout.setAlpha(1.0f);
            }
            if (settingLayout != null) {
                settingLayout.setEnabled(true);
                settingLayout.setAlpha(1.0f);
            }
            if(btnRtcCall != null){
                btnRtcCall.setEnabled(true);
            }
            if(btnPostDisplay!=null){
                btnPostDisplay.setEnabled(true);
            }
            if(btnTopFunction != null) {
                btnTopFunction.setEnabled(true);
            }
            if (searchLayout != null) {
                searchLayout.setEnabled(true);
                searchLayout.setAlpha(1.0f);
            }
            // The title icon goes back to the no-disturb state only here; the blocked branch
            // overwrites it with the block icon.
            showNoDisturbIcon(getNoDisturbIconType(contact));
            if (!contact.isFriend()) {
                btnBlock.setVisibility(View.VISIBLE);
                blankSpaceAdd.setVisibility(View.VISIBLE);
            }
        }

        // A focus failure is reported to Crashlytics instead of being thrown.
        try {
            editMessage.requestFocus();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Sends a one-element array: bot accounts by bot id, others by user id, with isBlock as 1 or
     * 0. The request runs on the io scheduler and the result is handled on the main thread. The
     * progress dialog is hidden on every path.
     */
    private void blockContact(boolean isBlock) {
        showProgressDialog();
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("contactType", contact.isBotAccount() ? "bot" : "person");
            jsonObject.put("targetId", (contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId()));
            jsonObject.put("isBlock", (isBlock ? 1 : 0));
            jsonArray.put(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
        AccountManager.getInstance().setContactBlock(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), jsonArray).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(response -> {
            try {
                if (response.getInt("status") == 1) {
                    JSONArray array = response.getJSONObject("message").getJSONArray("successes");
                    // Local state changes only if the target id is listed in "successes". A status
                    // of 1 without it changes nothing and shows no toast.
                    if (Tools.isContains(array, contact.isBotAccount() ? contact.getBotAccountID() : contact.getUserId())) {
                        dbManager.updateContactStatusAndBlock(contact.getAccountName(), contact.getStaus(), isBlock);
                        // contact.setBlock must come before setBlockView, which reads
                        // contact.getBlock().
                        contact.setBlock(isBlock);
                        GlobalData.getInstance(account).addContact(contact);
                        setBlockView();
                    }
                } else {
                    showToast(R.string.info_service_error,Toast.LENGTH_SHORT);
                }
            } catch (Exception e) {
                showToast(R.string.info_service_error,Toast.LENGTH_SHORT);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            hideProgressDialog();
        }, error -> {
            hideProgressDialog();
            showToast(R.string.info_service_error,Toast.LENGTH_SHORT);
        });
    }

    /**
     * Collapses the in-layout sheet if it is expanded, then opens a dialog of preset reminders.
     * Each label's milliseconds match the minutes passed to setReminder, e.g. 10800000 ms = 180
     * min = three hours.
     */
    private void showReminderBottomSheet(ChatMessage messageEntity, String displayName) {
        // this part for bottom sheet show
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null) {
            if (mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        }
        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        ((TextView) view.findViewById(R.id.lyt_inFiveMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(300000L)));
        ((TextView) view.findViewById(R.id.lyt_inFifteenMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(900000L)));
        ((TextView) view.findViewById(R.id.lyt_inAnHourTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(3600000L)));
        ((TextView) view.findViewById(R.id.lyt_inThreeHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(10800000L)));
        ((TextView) view.findViewById(R.id.lyt_inSixHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(21600000L)));
        ((TextView) view.findViewById(R.id.lyt_inTwelveHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(43200000L)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(5, messageEntity, displayName, false, -1L);
        });
        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(15, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            setReminder(60, messageEntity, displayName, false, -1L);
            mBottomSheetDialog.dismiss();
        });
        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(180, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(360, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            setReminder(720, messageEntity, displayName, false, -1L);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
            customizeClicked(messageEntity, displayName, false);
        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) mBottomSheetDialog.dismiss();
        });

        // A new dialog is built on each call. The dismiss listener clears the field, so the null
        // checks in the click handlers skip a dialog that is already gone.
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        // this part for customize bottom sheet dialog
        if (Build.VERSION.SDK_INT >= 21) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * The contact parameter shadows the field. An empty thumbnail path opens no viewer.
     */
    private void goContactThumbDetailView(Contact contact) {
        String imagePath = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        if (imagePath.isEmpty()) {
            return;
        }
        showContactImageViewer(imagePath);
    }

    /**
     * The toolbar turns black while the viewer is open. The dismiss listener restores the themed
     * color and refreshes the options menu, whether the viewer is closed by the back button or by
     * a swipe.
     */
    private void showContactImageViewer(String imagePath) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(this);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null)
                mStfalconImageViewer.dismiss();
        });

        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(this, R.attr.color_bg_toolbar));
            invalidateOptionsMenu();
        };

        ArrayList<String> images = new ArrayList<>();
        images.add(imagePath);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();

        mStfalconImageViewer = new StfalconImageViewer.Builder<>(DefaultChatRoomActivity.this, images, this::loadImage)
                .withOverlayView(contactCardImageOverlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();
    }

    private void loadImage(ImageView imageView, String imagePath) {
        Tools.displayImageFromFilePathFull(this, imageView, imagePath);

    }

    /**
     * Only friends can be favorited; for others a dialog is shown and nothing changes. The toggle
     * is saved to the database and the cache before the label and icon are set from the new value.
     */
    private void onClickTxtAddFav() {
        if (contact.isFriend()) {
            contact.setFavorite(!contact.getFavorite());
            dbManager.updateFavorite(contact);
            GlobalData.getInstance(account).addContact(contact);

            if (contact.getFavorite()) {
                textAddFav.setText(R.string.btn_remove_favorite);
                showEnableFavoriteImgBtn();
            } else {
                textAddFav.setText(R.string.btn_add_favorite);
                showDisableFavoriteImgBtn();
            }

        } else {
            showAddFriendFirstDialog(getString(R.string.add_friend_first_favorite));
        }
    }

    /**
     * setHeader runs right away. When the mute sheet opens, the header is refreshed before any
     * duration is chosen.
     */
    private void onClickTxtMute() {
        handleClickMute();
        setHeader();
    }

    /**
     * A muted contact is unmuted at once by keeping mute for 0 ms; otherwise the sheet asks for a
     * duration.
     */
    private void handleClickMute() {
        if (Tools.isMute(contact)) {
            updateKeepMuteMillisecond(0L);
        } else {
            showMuteBottomSheet();
        }
    }

    /**
     * Icon helpers: the green attribute with the "_s" drawable marks the on state, white_black
     * with the plain drawable marks off. Each does nothing when its button is null.
     */
    private void showEnableFavoriteImgBtn() {
        if (favoriteImgBtn != null)
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_fav_s));
    }

    private void showDisableFavoriteImgBtn() {
        if (favoriteImgBtn != null)
            favoriteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_fav));
    }

    private void showEnableMuteImgBtn() {
        if (muteImgBtn != null)
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_mute_s));
    }

    private void showDisableMuteImgBtn() {
        if (muteImgBtn != null)
            muteImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_mute));
    }

    private void showEnableBlockImgBtn() {
        if (blockImgBtn != null)
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_menu_icon_green, R.drawable.ic_chat_menu_block_s));
    }

    private void showDisableBlockImgBtn() {
        if (blockImgBtn != null)
            blockImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_block));
    }

    private void setDefaultFireImgBtn() {
        if (chatGalleryBtn != null)
            chatGalleryBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_gallery));
    }

    private void setDefaultAddMemberImgBtn() {
        if (addMemberImgBtn != null)
            addMemberImgBtn.setImageDrawable(Tools.getVectorDrawableWithAttr(this, R.attr.color_bg_white_black, R.drawable.ic_chat_menu_add_member));
    }

}
