package com.cymevia.securecomm.ui2.view;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.GsonBuilder;
import com.haibin.calendarview.CalendarView;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.api.websocket.WebSocketManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.GroupInfo;
import com.cymevia.securecomm.message.SendMessageCallBack;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.rtc.present.manager.RtcPhoneManager;
import com.cymevia.securecomm.rtc.view.RtcCallActivity;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.adapter.GroupChatMessageAdapter;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.listener.OnPinMessageClickListener;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.cymevia.securecomm.ui2.view.widget.ContactCardImageOverlayView;
import com.stfalcon.imageviewer.StfalconImageViewer;
import com.stfalcon.imageviewer.listeners.OnDismissListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.io.File;
import java.util.ArrayList;
import org.eclipse.paho.client.mqttv3.MqttCallback;

/**
 * Group chat screen. Besides the UI it receives MQTT and WebSocket callbacks, upload progress,
 * schedule results and calendar events. Each callback that touches the UI first checks that this
 * activity is the application's current one.
 */
public class GroupChatRoomActivity extends BaseChatRoomActivity implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    public GroupInfo groupInfo;
    private TelephonyManager telephonyManager;
    private BottomSheetDialog mBottomSheetDialog;
    private BottomSheetBehavior mBehavior;
    private View bottomSheet;
    private StfalconImageViewer mStfalconImageViewer;
    private UpdateProgressBarHandler updateProgressBarHandler;
    private SecureCommDBManager dbManager;
    private GroupChatMessageAdapter adapter;


    /**
     * Handles only messageType 0 and 1; any other type is ignored. Only the foreground instance
     * reacts, so a failure reported while another screen is on top shows nothing and leaves its
     * progress dialog alone.
     */
    @Override
    public void deleteScheduleMessageFail(int messageType, int statusCode) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null
                && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            hideProgressDialog();
            if (messageType == 0) {
                showToast(getString(R.string.info_service_error) + " (" + statusCode + ")");
            } else if (messageType == 1) {
                // Status 21 on a type 1 delete gets its own explanatory dialog. Every other code
                // is shown raw in a toast, e.g. "(500)".
                if (statusCode == 21) {
                    showAlertDialog(getString(R.string.title_schedule), getString(R.string.text_schedule_delete_timemin), R.string.btn_ok);
                } else {
                    showToast(getString(R.string.info_service_error) + " (" + statusCode + ")");
                }
            }
        }
    }

    /**
     * isVideo is not used here. The adapter is updated through runOnUiThread, so the update
     * reaches it on the main thread whichever thread reports the progress.
     */
    @Override
    public void setVideoUploadingProgress(long messageId, int progress, boolean isVideo) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> adapter.setUploadVideoProgress(messageId, progress));
        }
    }

    /**
     * Same as the video variant, but it routes to the adapter's file progress. isVideo is likewise
     * unused.
     */
    @Override
    public void setFileUploadingProgress(long messageId, int progress, boolean isVideo) {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> adapter.setUploadFileProgress(messageId, progress));
        }
    }

    @Override
    public void resendTimeOut() {
        if (SecureCommApplication.getInstance().getCurrentActivity() != null
                && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            handleScrollBar();
        }
    }

    /**
     * A group call starts only when the feature is enabled and no 1:1 RTC call, phone call or
     * other group call is in progress. Otherwise a busy dialog is shown.
     */
    private void goGroupCallActivity() {
        if (!GlobalData.isEnableGroupCall()) {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
        } else {
            if (isRtcCallStateIdle() && isTelephonyCallStateIdle() && GroupCallActivity.isGroupCallStateIdle()) {
                Intent intent = new Intent(GroupChatRoomActivity.this, GroupCallActivity.class);
                // The extra is keyed "GROUP_ID", but it carries the whole groupInfo object, not an
                // id.
                intent.putExtra("GROUP_ID", groupInfo);
                goActivity(intent);
            } else
                new AlertDialog.Builder(GroupChatRoomActivity.this)
                        .setTitle("")
                        .setMessage(getString(R.string.callout_busy))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
        }
    }

    /**
     * Counts as idle when the RTC state is idle or when no RtcCallActivity instance exists. A
     * non-idle state with no activity left behind therefore does not block a new call.
     */
    private boolean isRtcCallStateIdle() {
        return RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle || RtcCallActivity.getInstance() == null;
    }

    /**
     * telephonyManager must be assigned before this runs, or the call throws.
     */
    private boolean isTelephonyCallStateIdle() {
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Offers fixed reminder delays plus a custom one for the given message. The persistent bottom
     * sheet is collapsed first so it does not sit expanded behind the dialog.
     */
    private void showReminderBottomSheet(GroupChatMessage groupChatMessage, String content) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        TextView inFiveMinTxt = view.findViewById(R.id.lyt_inFiveMinTxt);
        // Labels are built from millisecond durations. The trailing L makes the product a long,
        // e.g. 1000 * 60 * 5L = 300,000 ms and 1000 * 60 * 60 * 12L = 43,200,000 ms.
        inFiveMinTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 5L)));

        TextView inFifteenMinTxt = view.findViewById(R.id.lyt_inFifteenMinTxt);
        inFifteenMinTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 15L)));

        TextView inHourTxt = view.findViewById(R.id.lyt_inAnHourTxt);
        inHourTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60L)));

        TextView inThreeHoursTxt = view.findViewById(R.id.lyt_inThreeHoursTxt);
        inThreeHoursTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60 * 3L)));

        TextView inSixHoursTxt = view.findViewById(R.id.lyt_inSixHoursTxt);
        inSixHoursTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60 * 6L)));

        TextView inTwelveHoursTxt = view.findViewById(R.id.lyt_inTwelveHoursTxt);
        inTwelveHoursTxt.setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(1000 * 60 * 60 * 12L)));

        // Each option dismisses the dialog before acting. The first setReminder argument follows
        // its label: 5, 15, 60, 180, 360 and 720 against 5 min through 12 h above.
        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(5, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(15, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60 * 3, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60 * 6, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            setReminder(60 * 12, groupChatMessage, content, true, -1L);
        });
        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
            customizeClicked(groupChatMessage, content, true);
        });
        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null)
                mBottomSheetDialog.dismiss();
        });

        mBottomSheetDialog = new BottomSheetDialog(GroupChatRoomActivity.this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= 21) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        // Clearing the field on dismiss is what the null checks in the click listeners rely on. It
        // also lets the next sheet create a fresh dialog.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    /**
     * An empty thumbnail path means there is nothing to show, so no viewer opens. A null path
     * would throw here.
     */
    private void goContactThumbDetailView(Contact contact) {
        String thumbPath = PictureUtil.getThumbPath(contact.getAccountName(), "o", GroupChatRoomActivity.this.account);
        if (!thumbPath.isEmpty()) {
            showContactImageViewer(thumbPath);
        }
    }

    /**
     * While the viewer is open the toolbar is black. The dismiss listener restores the themed
     * color, and the options menu is rebuilt on both transitions.
     */
    private void showContactImageViewer(String filePath) {

        // Overlay View
        ContactCardImageOverlayView overlayView = new ContactCardImageOverlayView(this);
        overlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }
        });

        OnDismissListener onDismissListener = () -> {
            toolbar.setBackgroundColor(Tools.getAttrColor(GroupChatRoomActivity.this, R.attr.color_bg_toolbar));
            invalidateOptionsMenu();
        };

        // The viewer always gets a single-image list.
        ArrayList<String> imagesString = new ArrayList<>();
        imagesString.add(filePath);
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, imagesString, this::loadImage)
                .withOverlayView(overlayView)
                .withDismissListener(onDismissListener)
                .allowSwipeToDismiss(true)
                .show();

    }

    private void loadImage(ImageView imageView, String filePath) {
        Tools.displayImageFromFilePathFull(GroupChatRoomActivity.this, imageView, filePath);
    }

    /**
     * Packs what = 0, arg1 = percentage and obj = message id. The handler is given the current
     * adapter before each send. Without a handler nothing is posted.
     */
    private void sendUpdateProgressBarMessage(Object msg_id, int percentage, long delayTime) {
        Message message = new Message();
        message.what = 0;
        message.arg1 = percentage;
        message.obj = msg_id;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(message, delayTime);
        }
    }

    private void sendRemoveProgressBarMessage(Object msg_id, int percentage, long delayTime) {
        Message message = new Message();
        message.what = 0;
        message.arg1 = percentage;
        message.obj = msg_id;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(message, delayTime);
        }
    }

    /**
     * Builds the forward, add-to-post, safebox and save-to-mobile actions for one message. It uses
     * the same collapse, dismiss and null-on-dismiss handling as the reminder sheet.
     */
    public void showShareFunctionBottomSheet(GroupChatMessage chatMessage) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);
        LinearLayout lytForward = view.findViewById(R.id.lyt_forward);
        LinearLayout lytAddToPost = view.findViewById(R.id.lyt_add_post);
        LinearLayout lytAddToSafebox = view.findViewById(R.id.lyt_add_to_safebox);
        LinearLayout lytAddToMobile = view.findViewById(R.id.lyt_add_to_mobile);

        lytForward.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            ArrayList<GroupChatMessage> msgArrayList = new ArrayList<>();
            msgArrayList.add(chatMessage);
            goForwardActivity(msgArrayList);
        });

        lytAddToPost.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onAddToPostClick(chatMessage);
        });

        lytAddToSafebox.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeBoxClick(chatMessage);
        });

        // Save to mobile is offered only when the attachment file is present on disk.
        lytAddToMobile.setVisibility(checkIsFileExists(chatMessage) ? View.VISIBLE : View.GONE);
        lytAddToMobile.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeToMobile(chatMessage);
        });

        mBottomSheetDialog = new BottomSheetDialog(GroupChatRoomActivity.this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= 21) {
            if (mBottomSheetDialog.getWindow() != null)
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);

    }

    /**
     * Only types 2, 6 and 8 can have a local file. Every other type reports false, which hides the
     * save option.
     */
    private boolean checkIsFileExists(GroupChatMessage chatMessage) {
        int msgType = chatMessage.getMsgType();
        MsgContentBean msgContentBean = new MsgContentBean(chatMessage.getMsg(), msgType);
        // 2 = image, 6 = video, 8 = file
        switch (msgType) {
            case 2:
                File image = new File(msgContentBean.getImage_path());
                return image.exists();
            case 6:
                File video = new File(msgContentBean.getVideo_path());
                return video.exists();
            case 8:
                File file = new File(msgContentBean.getFile_path());
                return file.exists();
            default:
                return false;
        }
    }

    /**
     * Types other than 2, 6 and 8 do nothing. That matches checkIsFileExists, which keeps the
     * option hidden for them.
     */
    private void onSafeToMobile(GroupChatMessage chatMessage) {
        int msgType = chatMessage.getMsgType();
        switch (msgType) {
            case 2:
                saveImageAction(chatMessage);
                break;
            case 6:
                saveVideoAction(chatMessage);
                break;
            case 8:
                saveFileAction(chatMessage);
                break;
        }
    }

    /**
     * Three dialogs: friend bot, friend person, and non-friend. The last boolean passed to the
     * person dialog is true when the card is the user's own account.
     */
    public void showContactCard(Contact contact) {
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(GroupChatRoomActivity.this, contact,
                        favoriteView -> {
                            contact.setFavorite(!contact.getFavorite());
                            dbManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (favoriteView instanceof ImageView) {
                                ((ImageView) favoriteView).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        settingsFunctionView -> goSettingActivity(contact),
                        sendMessageFunctionView -> {
                            // This looks up an existing room without creating one. A null room
                            // makes goChatRoom open the default chat room.
                            ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
                            goChatRoom(contact, chatRoom);
                        },
                        shareFunctionView -> shareContact(contact),
                        false, account);
            } else {
                ArrayList tags = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(GroupChatRoomActivity.this, contact, tags,
                        avatarFunctionView -> goContactThumbDetailView(contact),
                        tagsFunctionView -> goTagActivity(contact),
                        shareFunctionView -> shareContact(contact),
                        favoriteView -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (favoriteView instanceof ImageView) {
                                ((ImageView) favoriteView).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        settingsFunctionView -> goSettingActivity(contact),
                        sendMessageFunctionView -> {
                            // Chatting needs the contact's key. Audio and video calls below need
                            // it too, otherwise the no-key dialog is shown.
                            if (contact.haveKey() || contact.isBotAccount()) {
                                goChatRoom(contact, getOrCreateChatroom(contact));
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        audioCallFunctionView -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, false);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        videoCallFunctionView -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account), account);
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(GroupChatRoomActivity.this, contact,
                    addFriendFunctionView -> {
                        showProgressDialog();
                        // The fourth argument is 1 for names without a leading "@" and 0 for names
                        // with one. observeOn comes before map, so the JSON parsing runs on the
                        // main thread.
                        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account),
                                        contact.getAccountName(), (!contact.getAccountName().startsWith("@") ? 1 : 0))
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(response -> DataManager.fromJson(new GsonBuilder().create(), response.toString(), ContactData.class))
                                .subscribe(contactData -> {
                                    hideProgressDialog();
                                    // Status 1 marks the contact as a new friend in memory, in the
                                    // database and in the GlobalData cache. It then fetches the
                                    // profile and drops the contact from recommendations. Status
                                    // 802 shows the friend-limit dialog. Every other status shows
                                    // an error toast.
                                    if (contactData.getStatus() == 1) {
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);
                                        dbManager.updateFriend(contact.getAccountName(), true);
                                        dbManager.updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);
                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                        FunctionViewUtil.getInstance().hideDialog();
                                    } else if (contactData.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(GroupChatRoomActivity.this);
                                    } else {
                                        showErrorToast();
                                    }
                                }, error -> {
                                    hideProgressDialog();
                                    showErrorToast();
                                    error.printStackTrace();
                                });
                    },
                    avatarFunctionView -> goContactThumbDetailView(contact), account);
        }
    }

    /**
     * Shares the contact as a ShareContact forward message built from its account name, then
     * closes the card dialog.
     */
    private void shareContact(Contact contact) {
        String msg = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(GroupChatRoomActivity.this, ForwardActivity.class);

        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", msg);

        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact) {
        Intent i = new Intent(GroupChatRoomActivity.this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        i.putExtras(bundle);
        goActivity(i);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Always finishes this activity after opening the target. The one exception is a
     * non-announcement room with a null contact, which returns early and leaves the dialog and
     * this screen in place.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // type 2 is an announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(GroupChatRoomActivity.this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        } else {
            if (contact == null) return;
            Intent intent = new Intent(GroupChatRoomActivity.this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        }

        FunctionViewUtil.getInstance().hideDialog();
        finishWithAnimate();
    }

    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);

        Intent i = new Intent(GroupChatRoomActivity.this, ChatroomSettingActivity.class);
        // Room data is "c" followed by the account name. The result comes back under request code
        // 21.
        i.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        i.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(i, 21);

        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Never returns null. If the contact has no room, creation and lookup repeat until the lookup
     * by the new id finds one.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            do {
                // Create New ChatRoom
                long id = SecureCommDBManager.getInstance(account).createNewChatRoom(Long.valueOf(contact.getId()));
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(id);
            } while (chatRoom == null);
        }
        return chatRoom;
    }
}
