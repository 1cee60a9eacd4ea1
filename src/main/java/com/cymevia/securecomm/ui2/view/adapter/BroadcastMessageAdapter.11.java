package com.cymevia.securecomm.ui2.view.adapter;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import com.google.gson.GsonBuilder;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.BroadcastMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PermissionUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.AnnounceRoomActivity;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.ChangeNicknameActivity;
import com.cymevia.securecomm.ui2.view.ChatroomSettingActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ForwardActivity;
import com.cymevia.securecomm.ui2.view.TagsCheckActivity;
import com.cymevia.securecomm.ui2.view.holder.BroadcastMessageHolder;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for broadcast message rows. Its contact-card handlers route to other screens, and each
 * handler that leaves closes the open function dialog through FunctionViewUtil.hideDialog.
 */
public class BroadcastMessageAdapter extends BaseMessageAdapter {
    private EventListener listener;

    private String account;

    private BaseActivity context;

    private boolean showCheckBox = false;

    private SecureCommDBManager mDBManager;

    /**
     * Does nothing while selection checkboxes are shown or when the card is the user's own
     * account. Otherwise it opens one of three dialogs: bot friend, regular friend or not a
     * friend. The account name must be non-null, since equals is called on it.
     */
    public void showContactCard(Contact contact) {
        if (showCheckBox) return;
        if (contact.getAccountName().equals(account)) return;
        if (contact.isFriend()) {
            if (contact.isBotAccount()) {
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(context, contact, (view) -> {
                    // The favorite flag is flipped in memory first, then stored, then pushed into
                    // the GlobalData cache, so the stored, cached and displayed values all agree.
                    // The icon is refreshed only when the tapped view is an ImageView.
                    contact.setFavorite(!contact.getFavorite());
                    mDBManager.updateFavorite(contact);
                    GlobalData.getInstance(account).addContact(contact);
                    if (view instanceof ImageView) {
                        ((ImageView) view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                    }
                }, (view) -> {
                    this.goSettingActivity(contact);
                }, (view) -> {
                    // Here the room may be null. goChatRoom still opens a chat from the contact
                    // alone.
                    ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
                    this.goChatRoom(contact, chatRoom);
                }, (view) -> {
                    this.shareContact(contact);
                }, false, this.account);

            } else {
                // The tag list is passed to the dialog as read, with no filtering.
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(context, contact, tagList,
                        (view) -> {
                            listener.onContactCardThumbDetail(contact);
                        }, (view) -> {
                            this.goTagActivity(contact);
                        }, (view) -> {
                            this.shareContact(contact);
                        }, (view) -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (view instanceof ImageView) {
                                ((ImageView) view).setImageResource(contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite);
                            }
                        }, (view) -> {
                            this.goSettingActivity(contact);
                        }, (view) -> {
                            // A chat opens only when the contact has a key. Otherwise the user
                            // sees the no-key notice and the dialog stays open.
                            if (contact.haveKey() || contact.isBotAccount()) {
                                ChatRoom chatRoom = getOrCreateChatroom(contact);
                                this.goChatRoom(contact, chatRoom);
                            } else {
                                showNoKeyDialog();
                            }
                        }, (view) -> {
                            // Voice and video calls both require a key, the same as chat.
                            if (contact.haveKey()) {
                                this.goFreeCallActivity(contact, false);
                            } else {
                                this.showNoKeyDialog();
                            }
                        }, (view) -> {
                            if (contact.haveKey()) {
                                this.goFreeCallActivity(contact, true);
                            } else {
                                this.showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account), this.account);
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(context, contact, (view) -> {
                context.showProgressDialog();
                // The last argument is 0 for account names starting with "@" and 1 otherwise. The
                // request runs on the io scheduler. The map step comes after observeOn, so the
                // JSON parse runs on the main thread.
                AccountManager.getInstance()
                        .addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), contact.getAccountName().startsWith("@") ? 0 : 1)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map((object) -> (ContactData) DataManager.fromJson(new GsonBuilder().create(), object.toString(), ContactData.class))
                        .subscribe((result) -> {
                            context.hideProgressDialog();
                            // Status 1 marks the contact as a new friend in memory, in the
                            // database and in the cache, fetches its profile and drops it from
                            // recommendations. Bots just close the dialog. Others go on to tag
                            // selection, which closes the dialog itself.
                            if (result.getStatus() == 1) {
                                contact.setFriend(true);
                                contact.setNewFriend(true);
                                mDBManager.updateFriend(contact.getAccountName(), true);
                                mDBManager.updateNewFriend(contact.getAccountName(), true);
                                GlobalData.getInstance(account).addContact(contact);
                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                if (contact.isBotAccount()) {
                                    FunctionViewUtil.getInstance().hideDialog();
                                } else {
                                    goTagActivity(contact);
                                }
                            } else if (result.getStatus() == 802) {
                                FunctionViewUtil.getInstance().hideDialog();
                                DialogUtil.getInstance().showFriendTooMuchWarringDialog(context);
                            } else {
                                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            }
                        }, error -> {
                            // The progress dialog is hidden on both the success and error paths,
                            // so it never stays up after the request ends.
                            context.hideProgressDialog();
                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                            error.printStackTrace();
                        });
            }, (view) -> {
                listener.onContactCardThumbDetail(contact);
            }, this.account);
        }
    }

    /**
     * Settings need a room id, so a room is created first if none exists. The room data is "c"
     * followed by the account name. The screen's result comes back to the host activity under
     * request code 21.
     */
    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(context, ChatroomSettingActivity.class);
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        context.goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        String message = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(context, ForwardActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        bundle.putString("PARAM_MESSAGE", message);
        intent.putExtras(bundle);
        context.goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact) {
        Intent intent = new Intent(context, TagsCheckActivity.class);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        bundle.putParcelable("PARAM_TAG_CONTACT", contact);
        intent.putExtras(bundle);
        context.goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Returns the stored room for the contact or a newly created one, never null.
     */
    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatRoom == null) {
            // Keep creating until the new room can be read back
            do {
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(Long.valueOf(contact.getId()));
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            } while (chatRoom == null);
            return chatRoom;
        } else {
            return chatRoom;
        }
    }

    /**
     * Sets the bound message as the default tag on every child view. Rebinding a recycled holder
     * overwrites each tag, so no view keeps an earlier row's message.
     */
    private void setMessageToTag(BroadcastMessageHolder holder, BroadcastMessage message) {
        holder.textMessageFrameRight.setTag(message);
        holder.textMessageFrameLeft.setTag(message);
        holder.textMessageRight.setTag(message);
        holder.textMessageLeft.setTag(message);
        holder.textQuoteTitleRight.setTag(message);
        holder.textQuoteTitleLeft.setTag(message);
        holder.textQuoteContentRight.setTag(message);
        holder.textQuoteContentLeft.setTag(message);

        holder.textDelMessageLeft.setTag(message);
        holder.imageFrameLeft.setTag(message);
        holder.imageFrameRight.setTag(message);
        holder.audioMessageLeft.setTag(message);
        holder.audioMessageRight.setTag(message);
        holder.imgLeftAudioStatus.setTag(message);
        holder.imgRightAudioStatus.setTag(message);
        holder.videoFrameLeft.setTag(message);
        holder.videoFrameRight.setTag(message);
        holder.gifFrameLeft.setTag(message);
        holder.gifFrameRight.setTag(message);
        holder.fileFrameRight.setTag(message);
        holder.fileFrameLeft.setTag(message);
        holder.fileDownloadingFrameRight.setTag(message);
        holder.fileDownloadingFrameLeft.setTag(message);
        holder.stickerFrameRight.setTag(message);
        holder.stickerFrameLeft.setTag(message);
        holder.textDurationRight.setTag(message);
        holder.textDurationLeft.setTag(message);
        holder.textGroupCallMsg.setTag(message);
        holder.groupCallStartLeft.setTag(message);
        holder.groupCallStartRight.setTag(message);
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);

    }

    /**
     * Uses the keyed tag R.id.tag_dialog_type, so it sits next to the message in the default tag
     * and does not replace it.
     */
    private void setDialogTypeToTag(BroadcastMessageHolder holder, int dialogType) {
        holder.textMessageFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textMessageFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textMessageRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textMessageLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteTitleRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteTitleLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteContentRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textQuoteContentLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textDelMessageLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.imageFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.imageFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.audioMessageLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.audioMessageRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.imgLeftAudioStatus.setTag(R.id.tag_dialog_type, dialogType);
        holder.imgRightAudioStatus.setTag(R.id.tag_dialog_type, dialogType);
        holder.videoFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.videoFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.gifFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.gifFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileDownloadingFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.fileDownloadingFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.stickerFrameRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.stickerFrameLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textDurationRight.setTag(R.id.tag_dialog_type, dialogType);
        holder.textDurationLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.textGroupCallMsg.setTag(R.id.tag_dialog_type, dialogType);
        holder.groupCallStartLeft.setTag(R.id.tag_dialog_type, dialogType);
        holder.groupCallStartRight.setTag(R.id.tag_dialog_type, dialogType);
    }

    /**
     * Each step needs strictly more than 1024, so exactly 1024 shows as "1024.00Byte". 1536 shows
     * as "1.50KB" and 3145728 as "3.00MB". MB is the top unit, so larger files show as thousands
     * of MB. The number and the unit have no space between them.
     */
    private void setFileSize(TextView txtFileSize, double fileSize) {
        double mFileSize = fileSize;
        String label = "Byte";
        if (mFileSize > 1024) {
            mFileSize /= 1024;
            label = "KB";
        }
        if (mFileSize > 1024) {
            mFileSize /= 1024;
            label = "MB";
        }
        txtFileSize.setVisibility(View.VISIBLE);
        // Locale.ENGLISH keeps '.' as the decimal separator whatever the device language.
        txtFileSize.setText(context.getString(R.string.size) + ": " + String.format(Locale.ENGLISH, "%.2f", mFileSize) + label);
    }

    /**
     * Shows only exceptView and hides every other content frame. Every frame is reset on each call
     * because a recycled holder may still show a frame from its last row. A null exceptView, or
     * one not in this list, hides them all.
     */
    private void showContentFrameByType(BroadcastMessageHolder holder, View exceptView) {
        View[] views = new View[]{
                holder.audioMessageLeft,
                holder.textMessageFrameLeft,
                holder.imageFrameLeft,
                holder.videoFrameLeft,
                holder.fileFrameLeft,
                holder.audioMessageRight,
                holder.textMessageFrameRight,
                holder.imageFrameRight,
                holder.videoFrameRight,
                holder.fileFrameRight,
                holder.textDelMessageLeft,
                holder.gifFrameLeft,
                holder.gifFrameRight,
                holder.stickerFrameRight,
                holder.stickerFrameLeft,
                holder.groupCallStartLeft,
                holder.groupCallStartRight,
                holder.mapViewLayoutRight,
                holder.mapViewLayoutLeft,
        };

        for (View view : views) {
            view.setVisibility(view == exceptView ? View.VISIBLE : View.GONE);
        }
    }

    private void showNoKeyDialog() {
        // The dialog has an empty title, so only the message and the OK button show.
        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(context.getString(R.string.no_key_friend))
                .setPositiveButton(context.getString(R.string.btn_ok), null)
                .show();
    }

    private void goEditNickName(Contact contact) {
        Bundle bundle = new Bundle();
        // Update type 1 is read by ChangeNicknameActivity.
        bundle.putInt("PARAM_UPDATE_TYPE", 1);
        bundle.putParcelable("PARAM_CONTACT", contact);
        context.goActivity(ChangeNicknameActivity.class, bundle);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Rooms of type 2 open AnnounceRoomActivity. All other cases need a non-null contact. If
     * neither holds, the method returns without closing the dialog or finishing the screen.
     */
    public void goChatRoom(Contact contact, ChatRoom chatRoom) {
        if (chatRoom != null && chatRoom.getType() == 2) {
            Intent intent = new Intent(context, AnnounceRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            context.startActivity(intent);
        } else if (contact != null) {
            Intent intent = new Intent(context, DefaultChatRoomActivity.class);
            intent.putExtra("KEY_CONTACT", contact);
            context.startActivity(intent);
        } else return;
        // The dialog is closed and the transition set only after a screen has been started. The
        // host activity then finishes, so a back press does not return to it.
        FunctionViewUtil.getInstance().hideDialog();
        context.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        context.finish();
    }

    /**
     * Mirrors registerContextMenu. Keep both lists the same so no view stays registered after
     * unbinding.
     */
    private void unregisterContextMenu(BroadcastMessageHolder holder) {
        context.unregisterForContextMenu(holder.imageFrameLeft);
        context.unregisterForContextMenu(holder.imageFrameRight);
        context.unregisterForContextMenu(holder.gifFrameLeft);
        context.unregisterForContextMenu(holder.gifFrameRight);
        context.unregisterForContextMenu(holder.textDelMessageLeft);
        context.unregisterForContextMenu(holder.audioMessageLeft);
        context.unregisterForContextMenu(holder.audioMessageRight);
        context.unregisterForContextMenu(holder.videoFrameLeft);
        context.unregisterForContextMenu(holder.videoFrameRight);
        context.unregisterForContextMenu(holder.fileFrameRight);
        context.unregisterForContextMenu(holder.fileFrameLeft);
        context.unregisterForContextMenu(holder.textMessageRight);
        context.unregisterForContextMenu(holder.textMessageLeft);
        context.unregisterForContextMenu(holder.stickerFrameLeft);
        context.unregisterForContextMenu(holder.stickerFrameRight);
        context.unregisterForContextMenu(holder.groupCallMsgFrame);
        context.unregisterForContextMenu(holder.groupCallStartRight);
        context.unregisterForContextMenu(holder.groupCallStartLeft);
        context.unregisterForContextMenu(holder.frameQuoteLeft);
        context.unregisterForContextMenu(holder.frameQuoteRight);
    }

    /**
     * Each view listed here sends its long press to the host activity's context menu. The view's
     * tags identify the row.
     */
    private void registerContextMenu(BroadcastMessageHolder holder) {
        context.registerForContextMenu(holder.imageFrameLeft);
        context.registerForContextMenu(holder.imageFrameRight);
        context.registerForContextMenu(holder.gifFrameLeft);
        context.registerForContextMenu(holder.gifFrameRight);
        context.registerForContextMenu(holder.textDelMessageLeft);
        context.registerForContextMenu(holder.audioMessageLeft);
        context.registerForContextMenu(holder.audioMessageRight);
        context.registerForContextMenu(holder.videoFrameLeft);
        context.registerForContextMenu(holder.videoFrameRight);
        context.registerForContextMenu(holder.fileFrameRight);
        context.registerForContextMenu(holder.fileFrameLeft);
        context.registerForContextMenu(holder.textMessageRight);
        context.registerForContextMenu(holder.textMessageLeft);
        context.registerForContextMenu(holder.stickerFrameLeft);
        context.registerForContextMenu(holder.stickerFrameRight);
        context.registerForContextMenu(holder.groupCallMsgFrame);
        context.registerForContextMenu(holder.groupCallStartRight);
        context.registerForContextMenu(holder.groupCallStartLeft);
        context.registerForContextMenu(holder.frameQuoteLeft);
        context.registerForContextMenu(holder.frameQuoteRight);
    }

    /**
     * Both call types require camera and microphone permission together. useOutsideApp is set
     * before the system prompt opens. The prompt uses request code 0. After a grant nothing here
     * starts the call, so the user has to tap again.
     */
    private void goFreeCallActivity(Contact contact, boolean isVideo) {
        if (!PermissionUtil.checkPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO})) {
            context.useOutsideApp = true;
            PermissionUtil.askPermission(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, 0);
        } else {
            listener.onGoFreeCallActivity(contact, false);
            FunctionViewUtil.getInstance().hideDialog();
        }
    }
}
