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
 * Chat room screen driven by groupInfo. It handles upload progress, reminders, sharing, contact
 * cards and group calls.
 */
public class AnonymousRoomActivity extends BaseChatRoomActivity
        implements View.OnClickListener, MqttCallback, AbsListView.OnScrollListener, AdapterView.OnItemClickListener, OnMediaClickListener, SendMessageCallBack, OnPinMessageClickListener, CalendarView.OnCalendarSelectListener, CalendarView.OnCalendarInterceptListener, CalendarView.OnMonthChangeListener, WebSocketManager.OnWebSocketMessageArriveListener, GroupChatMessageAdapter.EventListener {

    private GroupChatMessageAdapter adapter;
    private BottomSheetBehavior mBehavior;
    private View bottomSheet;
    private BottomSheetDialog mBottomSheetDialog;
    private StfalconImageViewer mStfalconImageViewer;
    private SecureCommDBManager dbManager;
    public GroupInfo groupInfo;
    private TelephonyManager telephonyManager;
    private UpdateProgressBarHandler updateProgressBarHandler;

    @Override
    public void setFileUploadingProgress(long timestamp, int progress, boolean isGroup) {

        // Progress is applied only while this activity is the current one. runOnUiThread keeps the
        // adapter change on the UI thread, whichever thread reports the progress.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            runOnUiThread(() -> adapter.setUploadFileProgress(timestamp, progress));
        }
    }

    @Override
    public void resendTimeOut() {
        // Like upload progress, a resend timeout refreshes the scroll bar only while this activity
        // is in front.
        if (SecureCommApplication.getInstance().getCurrentActivity() != null && SecureCommApplication.getInstance().getCurrentActivity().equals(this)) {
            handleScrollBar();
        }
    }

    private void goGroupCallActivity() {

        if (GlobalData.isEnableGroupCall()) {
            // All three checks must pass: no app call, no phone call and no group call in
            // progress. Otherwise the busy dialog is shown and nothing starts.
            if (isRtcCallStateIdle() && isTelephonyCallStateIdle() && GroupCallActivity.isGroupCallStateIdle()) {
                Intent intent = new Intent(this, GroupCallActivity.class);
                // The extra named GROUP_ID carries the whole groupInfo object, not just its id.
                intent.putExtra("GROUP_ID", groupInfo);
                goActivity(intent);
            } else {
                new AlertDialog.Builder(this)
                        .setTitle("")
                        .setMessage(getString(R.string.callout_busy))
                        .setPositiveButton(getString(R.string.btn_ok), null)
                        .show();
            }

        } else {
            showAlertDialog(null, getString(R.string.device_no_permission), R.string.btn_ok);
        }

    }

    private boolean isRtcCallStateIdle() {
        // Counts as idle if either the manager state is idle or no RtcCallActivity instance
        // exists. A stale non-idle state with no call screen open does not block a group call.
        return RtcPhoneManager.getState() == RtcPhoneManager.CallState.CallStateIdle || RtcCallActivity.getInstance() == null;
    }

    private boolean isTelephonyCallStateIdle() {
        // telephonyManager must be set before this runs.
        return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
    }

    private void showReminderBottomSheet(GroupChatMessage message, String userReplyString) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        // Collapses the persistent sheet so it is not left expanded under the dialog.
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        // Each label is built from milliseconds that match the minutes its click handler passes.
        // For example, 300000 / 60000 = 5 and 10800000 / 60000 = 180.
        final View view = getLayoutInflater().inflate(R.layout.reminder_sheet_list, null);
        ((TextView) view.findViewById(R.id.lyt_inFiveMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(300000L)));
        ((TextView) view.findViewById(R.id.lyt_inFifteenMinTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(900000L)));
        ((TextView) view.findViewById(R.id.lyt_inAnHourTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(3600000L)));
        ((TextView) view.findViewById(R.id.lyt_inThreeHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(10800000L)));
        ((TextView) view.findViewById(R.id.lyt_inSixHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(21600000L)));
        ((TextView) view.findViewById(R.id.lyt_inTwelveHoursTxt)).setText(getString(R.string.text_remind_selection, DataGenerator.getTimeName(43200000L)));

        view.findViewById(R.id.lyt_inFiveMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(5, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inFifteenMin).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(15, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inAnHour).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(60, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inThreeHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(180, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inSixHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(360, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_inTwelveHours).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            setReminder(720, message, userReplyString, true, -1L);
        });

        view.findViewById(R.id.lyt_customize).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            customizeClicked(message, userReplyString, true);

        });

        view.findViewById(R.id.lyt_cancel).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
        });

        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= 21) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }

        mBottomSheetDialog.show();
        // The field is cleared on dismiss, so the null checks in the handlers skip dialogs that
        // are already gone. The next show builds a fresh dialog.
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private void goContactThumbDetailView(Contact contact) {

        String filePath = PictureUtil.getThumbPath(contact.getAccountName(), "o", account);
        // An empty path opens no viewer.
        if (!filePath.isEmpty()) {
            showContactImageViewer(filePath);
        }
    }

    private void showContactImageViewer(String filePath) {
        ContactCardImageOverlayView contactCardImageOverlayView = new ContactCardImageOverlayView(this);
        contactCardImageOverlayView.findViewById(R.id.posterOverlayBackButton).setOnClickListener(v -> {
            if (mStfalconImageViewer != null) {
                mStfalconImageViewer.dismiss();
            }

        });
        OnDismissListener onDismiss = () -> {
            // Restores the themed toolbar colour that was replaced with black while the viewer was
            // open.
            toolbar.setBackgroundColor(Tools.getAttrColor(AnonymousRoomActivity.this, R.attr.color_bg_toolbar));
            invalidateOptionsMenu();
        };
        ArrayList<String> images = new ArrayList<>();
        images.add(filePath);
        // The toolbar turns black and the menu is rebuilt before the viewer opens, and both are
        // undone in onDismiss.
        toolbar.setBackgroundColor(Color.BLACK);
        invalidateOptionsMenu();
        // The viewer holds a single image and can be closed by swiping or by the overlay's back
        // button.
        mStfalconImageViewer = new StfalconImageViewer.Builder<>(this, images, this::loadImage).withOverlayView(contactCardImageOverlayView).withDismissListener(onDismiss).allowSwipeToDismiss(true).show();
    }

    private void loadImage(ImageView imageView, String url) {
        Tools.displayImageFromFilePathFull(AnonymousRoomActivity.this, imageView, url);
    }

    private void sendUpdateProgressBarMessage(Object messageId, int progress, long delayMills) {

        // what is 0, arg1 carries the progress and obj carries the message id.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = progress;
        msg.obj = messageId;
        // With no handler the progress message is dropped. The adapter is set again on every send
        // so the handler updates the one in use now.
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delayMills);
        }
    }

    private void sendRemoveProgressBarMessage(Object messageId, int progress, long delayMills) {

        // Builds the same message as sendUpdateProgressBarMessage: what 0, progress in arg1, id in
        // obj.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = progress;
        msg.obj = messageId;
        if (updateProgressBarHandler != null) {
            updateProgressBarHandler.setAdapter(adapter);
            updateProgressBarHandler.sendMessageDelayed(msg, delayMills);
        }
    }

    public void showShareFunctionBottomSheet(GroupChatMessage item) {
        mBehavior = BottomSheetBehavior.from(bottomSheet);
        if (mBehavior != null && mBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            mBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
        final View view = getLayoutInflater().inflate(R.layout.share_sheet_list, null);
        ((LinearLayout) view.findViewById(R.id.lyt_forward)).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            ArrayList<GroupChatMessage> items = new ArrayList<>();
            items.add(item);
            goForwardActivity(items);
        });
        ((LinearLayout) view.findViewById(R.id.lyt_add_post)).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onAddToPostClick(item);
        });
        ((LinearLayout) view.findViewById(R.id.lyt_add_to_safebox)).setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeBoxClick(item);
        });
        LinearLayout layout = (LinearLayout) view.findViewById(R.id.lyt_add_to_mobile);
        // The save-to-phone row appears only when the media file is on disk. This also limits
        // onSafeToMobile to the types checkIsFileExists accepts.
        layout.setVisibility(checkIsFileExists(item) ? View.VISIBLE : View.GONE);
        layout.setOnClickListener(v -> {
            if (mBottomSheetDialog != null) {
                mBottomSheetDialog.dismiss();
            }
            onSafeToMobile(item);
        });
        mBottomSheetDialog = new BottomSheetDialog(this);
        mBottomSheetDialog.setContentView(view);
        if (Build.VERSION.SDK_INT >= 21) {
            if (mBottomSheetDialog.getWindow() != null) {
                mBottomSheetDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        mBottomSheetDialog.show();
        mBottomSheetDialog.setOnDismissListener(dialog -> mBottomSheetDialog = null);
    }

    private boolean checkIsFileExists(GroupChatMessage message) {
        int msgType = message.getMsgType();
        // The path is read from the parsed message content, not from the message row.
        MsgContentBean msgContentBean = new MsgContentBean(message.getMsg(), msgType);
        // 2: image, 6: video, 8: file
        switch (msgType) {
            case 2:
                return new File(msgContentBean.getImage_path()).exists();
            case 6:
                return new File(msgContentBean.getVideo_path()).exists();
            case 8: {
                return new File(msgContentBean.getFile_path()).exists();

            }
        }
        // Every other message type counts as having no local file.
        return false;
    }

    private void onSafeToMobile(GroupChatMessage message) {
        int msgType = message.getMsgType();
        // Other types do nothing. Their row is hidden because checkIsFileExists returns false for
        // them.
        switch (msgType) {
            case 2:
                saveImageAction(message);
                break;
            case 6:
                saveVideoAction(message);
                break;
            case 8:
                saveFileAction(message);
                break;
        }
    }

    /**
     * This method will show contact card dialog according to If it is a friend
     */
    public void showContactCard(Contact contact) {

        // Three cards: friend bot, friend non-bot and non-friend. Each gets its own set of click
        // handlers.
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(this, contact,
                        v -> {
                            // Favorite toggle: flip the flag, persist it, refresh the cached
                            // contact, then swap the star icon if the clicked view is an
                            // ImageView.
                            contact.setFavorite(!contact.getFavorite());
                            dbManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> {
                            goSettingActivity(contact);
                        },
                        v -> {
                            goChatRoom(contact, SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName()));
                        },
                        v -> {
                            shareContact(contact);
                        },
                        false, account);
            } else {
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(this, contact, tagList,
                        v -> {
                            goContactThumbDetailView(contact);
                        },
                        v -> {
                            goTagActivity(contact);
                        },
                        v -> {
                            shareContact(contact);
                        },
                        v -> {

                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView) {
                                ((ImageView) v).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        },
                        v -> {
                            goSettingActivity(contact);
                        },
                        v -> {
                            // Chat needs a key unless the contact is a bot. Both call buttons need
                            // a key.
                            if (contact.haveKey() || contact.isBotAccount()) {
                                goChatRoom(contact, getOrCreateChatroom(contact));
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, false);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        v -> {
                            if (contact.haveKey()) {
                                freeCallAction(contact, true);
                            } else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account
                );
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(this, contact,
                    v -> {
                        showProgressDialog();
                        // The last argument is 0 for names starting with "@" and 1 for all others.
                        AccountManager.getInstance().addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(jsonObject -> (ContactData) DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class))
                                .subscribe(data -> {
                                    hideProgressDialog();
                                    // Only status 1 marks the contact as a friend. It updates the
                                    // in-memory contact, both database flags and the cache,
                                    // fetches the profile and drops the recommendation, in that
                                    // order. Then the card is closed.
                                    if (data.getStatus() == 1) {
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);
                                        dbManager.updateFriend(contact.getAccountName(), true);
                                        dbManager.updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);
                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                        FunctionViewUtil.getInstance().hideDialog();
                                    } else if (data.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(this);
                                    } else {
                                        showErrorToast();
                                    }
                                }, throwable -> {
                                    // The progress dialog is hidden on every outcome, including a
                                    // thrown error.
                                    hideProgressDialog();
                                    showErrorToast();
                                    throwable.printStackTrace();
                                });
                    },
                    v -> {
                        goContactThumbDetailView(contact);
                    },
                    account);
        }

    }

    private void shareContact(Contact contact) {

        // The shared message is built from the account name only. The card closes after
        // ForwardActivity starts.
        String content = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(this, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", content);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Opens tag editing for a single contact, not a group, and closes the card.
     */
    private void goTagActivity(Contact contact) {
        Intent intent = new Intent(this, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);
        goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        // type 2 is an announcement room
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(this, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        } else {
            // Only non-announcement rooms need a contact. With a null contact this returns early,
            // so the card stays open and the activity is not finished.
            if (contact == null) return;
            Intent intent = new Intent(this, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            startActivity(intent);
        }
        FunctionViewUtil.getInstance().hideDialog();
        // This room is closed once the other chat room is opened.
        finishWithAnimate();
    }

    private void goSettingActivity(Contact contact) {
        // Makes sure a room exists before its id is read for the settings screen.
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(this, ChatroomSettingActivity.class);
        // The room key is "c" followed by the account name. The result comes back with request
        // code 21.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // Keeps creating a room and reading it back until the lookup returns one, so callers
            // never get null from this method.
            do {
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            } while (chatRoom == null);

        }
        return chatRoom;
    }

    private void showNoKeyDialog() {
        new AlertDialog.Builder(this)
                .setTitle("")
                .setMessage(getString(R.string.no_key_friend))
                .setPositiveButton(getString(R.string.btn_ok), null)
                .show();
    }

    private void createPostAction() {
        Intent intent = new Intent(this, CreatePostActivity.class);
        // The group id is passed as a String. The result comes back with request code 37.
        intent.putExtra("EXTRA_ROOM_ID", String.valueOf(groupInfo.getId()));
        intent.putExtra("EXTRA_POST_TARGET", groupInfo.getGroupName());
        goActivityForResult(intent, 37);
    }
}
