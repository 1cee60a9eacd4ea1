package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.giphy.sdk.core.network.api.GPHApi;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.api.account.data.ContactData;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.ChatRoom;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.mqtt.MqttMessageUtil;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.DialogUtil;
import com.cymevia.securecomm.ui.util.FunctionViewUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.ChatroomSettingActivity;
import com.cymevia.securecomm.ui2.view.DefaultChatRoomActivity;
import com.cymevia.securecomm.ui2.view.ForwardActivity;
import com.cymevia.securecomm.ui2.view.TagsCheckActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.RecommendContactUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import java.util.ArrayList;
import java.util.HashMap;

public class ChatMessageAdapter extends BaseMessageAdapter {
    private int leftTextMaxWidthPx;
    private EventListener listener;
    private boolean showCheckBox = false;
    /**
     * Holders by message id, looked up when an async GIF result arrives.
     */
    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();
    /**
     * Giphy gif_key mapped to {url, width, height}; it is filled both from the message JSON and
     * from Giphy lookups.
     */
    private HashMap<String, String[]> giphyMap = new HashMap<>();
    /**
     * Measured pixel width for each text string, filled by getTextWidth.
     */
    private HashMap<String, Integer> textSizeMap = new HashMap<>();
    private String account;
    private BaseActivity context;
    private JsonParser jsonParser;
    private GPHApi gphApi;
    private SecureCommDBManager mDBManager;

    public void showContactCard(Contact contact) {
        // Cards do nothing while message checkboxes are shown, and nothing for the signed-in
        // account's own name.
        if (showCheckBox) return;
        if (contact.getAccountName().equals(account)) return;
        if (contact.isFriend()) {
            // Bot friends get the shorter dialog, with no tags, chat or call actions.
            if (contact.isBotAccount())
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        context, contact,
                        v -> {
                            // Toggle order: flip the flag, persist it, refresh the GlobalData
                            // copy, then swap the icon if the tapped view is an ImageView.
                            contact.setFavorite(!contact.getFavorite());
                            mDBManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView)
                                ((ImageView)v).setImageResource(
                                        contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite
                                );
                        }, v -> goSettingActivity(contact),
                        v -> FunctionViewUtil.getInstance().hideDialog(), v -> shareContact(contact), false,
                        account
                );
            else {
                ArrayList tags = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        context, contact, tags,
                        v -> listener.onContactCardThumbDetail(contact), v -> goTagActivity(contact),
                        v -> shareContact(contact),
                        v -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);
                            if (v instanceof ImageView)
                                ((ImageView)v).setImageResource(
                                        contact.getFavorite() ? R.drawable.ic_icon_card_favorite_on : R.drawable.ic_icon_card_favorite
                                );
                        }, v -> goSettingActivity(contact),
                        v -> {
                            // Chat is open to contacts with a key and to bots. The call actions
                            // below need a key, bots included.
                            if (contact.haveKey() || contact.isBotAccount())
                                listener.onGoChatRoom(contact, getOrCreateChatroom(contact), true);
                            else showNoKeyDialog();
                        }, v -> {
                            if (contact.haveKey())
                                goFreeCallActivity(contact, false);
                            else {
                                showNoKeyDialog();
                            }
                        }, v -> {
                            if (contact.haveKey())
                                goFreeCallActivity(contact, true);
                            else {
                                showNoKeyDialog();
                            }
                        }, true, account
                );
            }
        } else {
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    context, contact,
                    v -> {
                        context.showProgressDialog();
                        // Names starting with "@" send 0 as the last argument, all others 1. The
                        // progress dialog shown above is hidden on every result and on error.
                        AccountManager.getInstance()
                                .addFriend(PreferenceUtil.getInstance().getAccountId(account), PreferenceUtil.getInstance().getToken(account), contact.getAccountName(), !contact.getAccountName().startsWith("@") ? 1 : 0)
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(responseBody -> DataManager.fromJson(new GsonBuilder().create(), responseBody.toString(), ContactData.class))
                                .subscribe(contactData -> {
                                    context.hideProgressDialog();
                                    // Status 1 is success, and 802 shows the too-many-friends
                                    // warning. Any other status, or an error, only shows a toast
                                    // and leaves the dialog open.
                                    if (contactData.getStatus() == 1) {
                                        // The local object and the database are both marked before
                                        // the contact is put into GlobalData, so the cached copy
                                        // carries the new friend flags.
                                        contact.setFriend(true);
                                        contact.setNewFriend(true);
                                        mDBManager.updateFriend(contact.getAccountName(), true);
                                        mDBManager.updateNewFriend(contact.getAccountName(), true);
                                        GlobalData.getInstance(account).addContact(contact);
                                        MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                        RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                        // Bots just close the dialog. Others go on to tag the new
                                        // friend, and goTagActivity also closes the dialog.
                                        if (contact.isBotAccount()) {
                                            FunctionViewUtil.getInstance().hideDialog();
                                        } else
                                            goTagActivity(contact);
                                    } else if(contactData.getStatus() == 802) {
                                        FunctionViewUtil.getInstance().hideDialog();
                                        DialogUtil.getInstance().showFriendTooMuchWarringDialog(context);
                                    } else {
                                        Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                    }
                                }, throwable -> {
                                    context.hideProgressDialog();
                                    Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                    throwable.printStackTrace();
                                });
                    }, v -> listener.onContactCardThumbDetail(contact),
                    account);
        }
    }

    private void goSettingActivity(Contact contact) {
        ChatRoom chatroom = getOrCreateChatroom(contact);
        Intent intent = new Intent(context, ChatroomSettingActivity.class);
        // Room data is the letter "c" followed by the account name. The room is created first if
        // it does not exist, so a valid id is always passed.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatroom.getId());
        ((DefaultChatRoomActivity) context).goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void shareContact(Contact contact) {
        String text = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());

        Intent forwardIntent = new Intent(context, ForwardActivity.class);
        Bundle forwardBundle = new Bundle();
        forwardBundle.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        forwardBundle.putString("PARAM_MESSAGE", text);
        forwardIntent.putExtras(forwardBundle);
        ((DefaultChatRoomActivity)context).goActivity(forwardIntent);

        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact) {
        Intent tagIntent = new Intent(context, TagsCheckActivity.class);
        Bundle tagBundle = new Bundle();
        tagBundle.putBoolean("PARAM_TAG_IS_GROUP", false);
        // Contact is passed as a Parcelable. PARAM_TAG_IS_GROUP false marks a single contact
        // rather than a group.
        tagBundle.putParcelable("PARAM_TAG_CONTACT", contact);
        tagIntent.putExtras(tagBundle);
        context.goActivity(tagIntent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private ChatRoom getOrCreateChatroom(Contact contact) {
        ChatRoom chatroom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if (chatroom == null) {
            // Returns only a non-null room. Each pass creates another room for contact.getId() and
            // stops once the new id can be read back.
            do {
                long chatroomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatroom = SecureCommDBManager.getInstance(account).getChatRoomByID(chatroomId);
            } while (chatroom == null);
        }
        return chatroom;
    }

    private void setClickListner(ChatMessageHolder holder) {
        // One listener object serves every bubble part on both sides, so it cannot tell messages
        // apart by itself.
        holder.textMessageFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageRight.setOnClickListener(myClicklistener);
        holder.textHtmlMessageRight.setOnClickListener(myClicklistener);
        holder.imageFrameRight.setOnClickListener(myClicklistener);
        holder.imgRightAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameRight.setOnClickListener(myClicklistener);
        holder.gifFrameRight.setOnClickListener(myClicklistener);
        holder.fileFrameRight.setOnClickListener(myClicklistener);
        holder.stickerFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageFrameLeft.setOnClickListener(myClicklistener);
        holder.textMessageLeft.setOnClickListener(myClicklistener);
        holder.textHtmlMessageLeft.setOnClickListener(myClicklistener);
        holder.imageFrameLeft.setOnClickListener(myClicklistener);
        holder.imgLeftAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameLeft.setOnClickListener(myClicklistener);
        holder.gifFrameLeft.setOnClickListener(myClicklistener);
        holder.fileFrameLeft.setOnClickListener(myClicklistener);
        holder.stickerFrameLeft.setOnClickListener(myClicklistener);
        holder.audioMessageRight.setOnClickListener(myClicklistener);
        holder.audioMessageLeft.setOnClickListener(myClicklistener);
        holder.textDurationRight.setOnClickListener(myClicklistener);
        holder.textDurationLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteLeft.setOnClickListener(myClicklistener);
        holder.frameQuoteRight.setOnClickListener(myClicklistener);
        holder.centerMessage.setOnClickListener(myClicklistener);
        holder.fullScreenImageMessage.setOnClickListener(myClicklistener);
        holder.framePostCommentRight.setOnClickListener(myClicklistener);
        holder.framePostCommentLeft.setOnClickListener(myClicklistener);
        holder.sharePostFrameLeft.setOnClickListener(myClicklistener);
        holder.sharePostFrameRight.setOnClickListener(myClicklistener);
        holder.transferPointMsgLeft.setOnClickListener(myClicklistener);
        holder.transferPointMsgRight.setOnClickListener(myClicklistener);
        holder.mapViewLayoutLeft.setOnClickListener(myClicklistener);
        holder.mapViewLayoutRight.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameLeft.setOnClickListener(myClicklistener);
        holder.shareKanbanCardFrameRight.setOnClickListener(myClicklistener);
    }

    private void getMediaByGiphyId(ChatMessage message, boolean isRight) {
        // Reads the original message body, which must be a JSON object. Without gif_key nothing is
        // loaded and the view keeps its current content.
        JsonObject json = jsonParser.parse(message.getOriMsg()).getAsJsonObject();
        if (!json.has("gif_key")) return;
        String gifKey = json.get("gif_key").getAsString();

        // find gif_key in Map
        if (giphyMap.containsKey(gifKey)) {
            loadGif(message.getId(), giphyMap.get(gifKey)[0], Integer.parseInt(giphyMap.get(gifKey)[1]), Integer.parseInt(giphyMap.get(gifKey)[2]), isRight);
        } else {
            // if json has gif_url, don't need to request gif url
            if (!json.has("gif_url")) {
                // request gif url by gif_key
                gphApi.gifById(gifKey, (result, e) -> {
                    // A null result or missing data leaves nothing cached, so the next bind of
                    // this message asks again. The error argument is not read.
                    if (result != null && result.getData() != null) {
                        try {
                            giphyMap.remove(gifKey);
                            // The width and height come from the same fixed-height rendition as
                            // the URL, so loadGif keeps that rendition's aspect ratio.
                            String gifUrl = result.getData().getImages().getFixedHeight().getGifUrl();
                            int gifWidth = result.getData().getImages().getFixedHeight().getWidth();
                            int gifHeight = result.getData().getImages().getFixedHeight().getHeight();
                            // The resolved URL and size go into the message JSON in memory and
                            // into the database row for this message id.
                            json.addProperty("gif_url", gifUrl);
                            json.addProperty("gif_width", gifWidth);
                            json.addProperty("gif_height", gifHeight);
                            message.setMsg(json.toString());
                            mDBManager.updateMessageById(message.getId(), json.toString());
                            // put gif url in Map
                            String[] array = new String[]{
                                    gifUrl,
                                    String.valueOf(gifWidth),
                                    String.valueOf(gifHeight)
                            };
                            giphyMap.put(gifKey, array);
                            loadGif(message.getId(), giphyMap.get(gifKey)[0], Integer.parseInt(giphyMap.get(gifKey)[1]), Integer.parseInt(giphyMap.get(gifKey)[2]), isRight);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                    }
                });
            } else {
                String gifUrl = json.get("gif_url").getAsString();
                int gifWidth = json.get("gif_width").getAsInt();
                int gifHeight = json.get("gif_height").getAsInt();
                // put gif url in Map
                String[] array = new String[]{
                        gifUrl,
                        String.valueOf(gifWidth),
                        String.valueOf(gifHeight)
                };
                giphyMap.put(gifKey, array);
                loadGif(message.getId(), giphyMap.get(gifKey)[0], Integer.parseInt(giphyMap.get(gifKey)[1]), Integer.parseInt(giphyMap.get(gifKey)[2]), isRight);
            }
        }
    }

    private void loadGif(long messageId, String url, int originalWidth, int originalHeight, boolean isRight) {
        // 200 dp turned into pixels for this screen; width and height share the same limit, so the
        // box is square.
        int maxWidth = (int) (200 * context.getResources().getDisplayMetrics().density);
        int maxHeight = (int) (200 * context.getResources().getDisplayMetrics().density);

        // Fits the GIF inside the square box by the larger of the two ratios, and scales small
        // GIFs up as well as large ones down. Example at density 2 (box 400 px): 600x300 gives
        // ratios 1.5 and 0.75, so 1.5, and the view becomes 400x200; 100x50 gives 0.25, so it
        // becomes 400x200 too.
        float resizingRate = Math.max((float)originalWidth * 1.0f / maxWidth * 1.0f, (float)originalHeight * 1.0f / maxHeight * 1.0f);
        // find holder by messageId
        ChatMessageHolder holder = holderMap.get(messageId);
        // load gif
        ImageView imgView = isRight ? holder.gifRight : holder.gifLeft;
        imgView.getLayoutParams().width = (int)(originalWidth / resizingRate);
        imgView.getLayoutParams().height = (int)(originalHeight / resizingRate);

        // Glide does not accept a destroyed activity, so the load is skipped once the screen is
        // gone; the view size above is still applied.
        if(!context.isDestroyed()) {
            GlideApp.with(context)
                    .asGif()
                    .transform(new GlideRoundTransform(2))
                    .load(url)
                    .into(imgView);
        }
    }

    /**
     * Every listed view is re-tagged on each call, so its tag always holds the message passed
     * last, never an older one.
     */
    private void setMessageToTag(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textMessageFrameRight.setTag(chatMessage);
        holder.textMessageFrameLeft.setTag(chatMessage);
        holder.textMessageRight.setTag(chatMessage);
        holder.textMessageLeft.setTag(chatMessage);
        holder.textHtmlMessageRight.setTag(chatMessage);
        holder.textHtmlMessageLeft.setTag(chatMessage);
        holder.textQuoteTitleRight.setTag(chatMessage);
        holder.textQuoteTitleLeft.setTag(chatMessage);
        holder.textQuoteContentRight.setTag(chatMessage);
        holder.textQuoteContentLeft.setTag(chatMessage);
        holder.textDelMessageLeft.setTag(chatMessage);
        holder.imageFrameLeft.setTag(chatMessage);
        holder.imageFrameRight.setTag(chatMessage);
        holder.audioMessageLeft.setTag(chatMessage);
        holder.audioMessageRight.setTag(chatMessage);
        holder.imgLeftAudioStatus.setTag(chatMessage);
        holder.imgRightAudioStatus.setTag(chatMessage);
        holder.videoFrameLeft.setTag(chatMessage);
        holder.videoFrameRight.setTag(chatMessage);
        holder.gifFrameLeft.setTag(chatMessage);
        holder.gifFrameRight.setTag(chatMessage);
        holder.fileFrameRight.setTag(chatMessage);
        holder.fileFrameLeft.setTag(chatMessage);
        holder.fileDownloadingFrameRight.setTag(chatMessage);
        holder.fileDownloadingFrameLeft.setTag(chatMessage);
        holder.stickerFrameRight.setTag(chatMessage);
        holder.stickerFrameLeft.setTag(chatMessage);
        holder.textDurationRight.setTag(chatMessage);
        holder.textDurationLeft.setTag(chatMessage);
        holder.frameQuoteLeft.setTag(chatMessage);
        holder.frameQuoteRight.setTag(chatMessage);
        holder.centerMessage.setTag(chatMessage);
        holder.fullScreenImageMessage.setTag(chatMessage);
        holder.framePostCommentLeft.setTag(chatMessage);
        holder.framePostCommentRight.setTag(chatMessage);
        holder.sharePostFrameRight.setTag(chatMessage);
        holder.sharePostFrameLeft.setTag(chatMessage);
        holder.shareKanbanCardFrameRight.setTag(chatMessage);
        holder.shareKanbanCardFrameLeft.setTag(chatMessage);
        holder.transferPointMsgRight.setTag(chatMessage);
        holder.transferPointMsgLeft.setTag(chatMessage);
        holder.mapViewLayoutLeft.setTag(chatMessage);
        holder.mapViewLayoutRight.setTag(chatMessage);
    }

    /**
     * Widths are cached by text alone. fontSize only matters the first time a string is measured;
     * later calls with the same text return that first width.
     */
    private int getTextWidth(String text, float fontSize) {
        if (textSizeMap.containsKey(text)) {
            return textSizeMap.get(text);
        } else {
            TextView textView = new TextView(context);
            textView.setPadding(0, 0, 0, 0);
            textView.setTypeface(Typeface.DEFAULT);
            textView.setText(text, TextView.BufferType.SPANNABLE);
            // The size is taken in pixels, not scaled sp.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            textView.setMaxWidth(leftTextMaxWidthPx);
            // unspecified measure specs
            textView.measure(0, 0);
            int width = textView.getMeasuredWidth();
            textSizeMap.put(text, width);
            return width;
        }
    }

    /**
     * Must list the same views as registerContextMenu. The map and kanban views are tagged but in
     * neither list, so they get no context menu.
     */
    private void unregisterContextMenu(ChatMessageHolder holder) {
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
        context.unregisterForContextMenu(holder.textHtmlMessageLeft);
        context.unregisterForContextMenu(holder.textHtmlMessageRight);
        context.unregisterForContextMenu(holder.stickerFrameLeft);
        context.unregisterForContextMenu(holder.stickerFrameRight);
        context.unregisterForContextMenu(holder.frameQuoteLeft);
        context.unregisterForContextMenu(holder.frameQuoteRight);
        context.unregisterForContextMenu(holder.centerMessage);
        context.unregisterForContextMenu(holder.fullScreenImageMessage);
        context.unregisterForContextMenu(holder.framePostCommentLeft);
        context.unregisterForContextMenu(holder.framePostCommentRight);
        context.unregisterForContextMenu(holder.sharePostFrameLeft);
        context.unregisterForContextMenu(holder.sharePostFrameRight);
        context.unregisterForContextMenu(holder.transferPointMsgLeft);
        context.unregisterForContextMenu(holder.transferPointMsgRight);

    }

    private void registerContextMenu(ChatMessageHolder holder) {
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
        context.registerForContextMenu(holder.textHtmlMessageLeft);
        context.registerForContextMenu(holder.textHtmlMessageRight);
        context.registerForContextMenu(holder.stickerFrameLeft);
        context.registerForContextMenu(holder.stickerFrameRight);
        context.registerForContextMenu(holder.frameQuoteLeft);
        context.registerForContextMenu(holder.frameQuoteRight);
        context.registerForContextMenu(holder.centerMessage);
        context.registerForContextMenu(holder.fullScreenImageMessage);
        context.registerForContextMenu(holder.framePostCommentLeft);
        context.registerForContextMenu(holder.framePostCommentRight);
        context.registerForContextMenu(holder.sharePostFrameLeft);
        context.registerForContextMenu(holder.sharePostFrameRight);
        context.registerForContextMenu(holder.transferPointMsgLeft);
        context.registerForContextMenu(holder.transferPointMsgRight);
    }
}
