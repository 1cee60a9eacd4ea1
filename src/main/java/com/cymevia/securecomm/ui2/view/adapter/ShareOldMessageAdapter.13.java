package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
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

/**
 * Adapter for the share-old-message list. Besides binding, it opens the contact card, its
 * follow-up screens, and loads Giphy GIFs into bound holders.
 */
public class ShareOldMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;
    private String      account;
    private boolean     showCheckBox  = false;

    /**
     * Bound holders keyed by message id. loadGif looks its target up here, so a holder must be
     * stored before its GIF is loaded.
     */
    private HashMap<Long, ChatMessageHolder> holderMap = new HashMap<>();

    private JsonParser jsonParser;
    private GPHApi gphApi;
    /**
     * Giphy id to {url, width, height}, with the sizes kept as decimal strings and parsed back
     * with Integer.parseInt on every use.
     */
    private HashMap<String, String[]> giphyMap = new HashMap<>();

    /**
     * Measured pixel width keyed by the text alone. The text size is not part of the key, so a
     * later call with a different size gets the first width back.
     */
    private HashMap<String, Integer> textSizeMap = new HashMap<>();

    private int leftTextMaxWidthPx;

    private SecureCommDBManager mDBManager;

    private EventListener listener;

    /**
     * Gives every tappable view of both bubble sides, plus the center, full-screen, post-comment
     * and share-post views, the one shared listener.
     */
    private void setClickListner(ChatMessageHolder holder){
        holder.textMessageFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageRight.setOnClickListener(myClicklistener);
        holder.imageFrameRight.setOnClickListener(myClicklistener);
        holder.imgRightAudioStatus.setOnClickListener(myClicklistener);
        holder.videoFrameRight.setOnClickListener(myClicklistener);
        holder.gifFrameRight.setOnClickListener(myClicklistener);
        holder.fileFrameRight.setOnClickListener(myClicklistener);
        holder.stickerFrameRight.setOnClickListener(myClicklistener);
        holder.textMessageFrameLeft.setOnClickListener(myClicklistener);
        holder.textMessageLeft.setOnClickListener(myClicklistener);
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

    }

    /**
     * Measures str as a default-typeface, unpadded TextView at textSize px, capped at
     * leftTextMaxWidthPx, and memoises the result in textSizeMap.
     */
    private int getTextWidth(String str, float textSize){
        if(textSizeMap.containsKey(str)){
            return textSizeMap.get(str);
        }

        TextView textView = new TextView(context);
        textView.setPadding(0,0,0,0);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setText(str, TextView.BufferType.SPANNABLE);

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setMaxWidth(leftTextMaxWidthPx);
        // UNSPECIFIED for both axes lets the view take its natural single-pass size rather than a
        // parent's.
        textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int textWidth = textView.getMeasuredWidth();
        textSizeMap.put(str, textWidth);
        return textWidth;
    }

    /**
     * Must cover the same views as registerContextMenu so a holder can be fully switched between
     * modes.
     */
    private void unregisterContextMenu(ChatMessageHolder holder){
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
        context.unregisterForContextMenu(holder.frameQuoteLeft);
        context.unregisterForContextMenu(holder.frameQuoteRight);
        context.unregisterForContextMenu(holder.centerMessage);
        context.unregisterForContextMenu(holder.fullScreenImageMessage);
        context.unregisterForContextMenu(holder.framePostCommentLeft);
        context.unregisterForContextMenu(holder.framePostCommentRight);
        context.unregisterForContextMenu(holder.sharePostFrameLeft);
        context.unregisterForContextMenu(holder.sharePostFrameRight);
    }

    /**
     * Mirror of unregisterContextMenu. Add or remove views in both lists together.
     */
    private void registerContextMenu(ChatMessageHolder holder){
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
        context.registerForContextMenu(holder.frameQuoteLeft);
        context.registerForContextMenu(holder.frameQuoteRight);
        context.registerForContextMenu(holder.centerMessage);
        context.registerForContextMenu(holder.fullScreenImageMessage);
        context.registerForContextMenu(holder.framePostCommentLeft);
        context.registerForContextMenu(holder.framePostCommentRight);
        context.registerForContextMenu(holder.sharePostFrameLeft);
        context.registerForContextMenu(holder.sharePostFrameRight);
    }

    /**
     * Ignored while selection checkboxes are shown and for the user's own account. Otherwise it
     * shows one of three dialogs: bot friend, normal friend, or non-friend.
     */
    public void showContactCard(Contact contact){
        if(showCheckBox){
            return;
        }

        if(contact.getAccountName().equals(account)){
            return;
        }

        if (contact.isFriend()){
            if(contact.isBotAccount()){
                FunctionViewUtil.getInstance().showBotContactFunctionDialog(
                        context,
                        contact,
                        (btnFav) -> {
                            // Flip first, then persist and refresh the cache, so the icon below
                            // reflects the new state.
                            contact.setFavorite(!contact.getFavorite());
                            mDBManager.updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);

                            if(btnFav instanceof ImageView){
                                ((ImageView)btnFav).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on: R.drawable.ic_icon_card_favorite);
                            }
                        },
                        (editSetting) -> goSettingActivity(contact),
                        (contactInfo) -> FunctionViewUtil.getInstance().hideDialog(),
                        (share) -> shareContact(contact),
                        false,
                        account
                );
            }else {
                // Tags are read before the dialog so it can show them.
                ArrayList tagList = SecureCommDBManager.getInstance(account).getTagList(contact);
                FunctionViewUtil.getInstance().showContactFunctionDialog(
                        context,
                        contact,
                        tagList,
                        (contactInfo) -> {
                            listener.onContactCardThumbDetail(contact);
                        },
                        (tag) -> goTagActivity(contact),
                        (share) -> shareContact(contact),
                        (btnFav) -> {
                            contact.setFavorite(!contact.getFavorite());
                            SecureCommDBManager.getInstance(account).updateFavorite(contact);
                            GlobalData.getInstance(account).addContact(contact);

                            if(btnFav instanceof ImageView){
                                ((ImageView)btnFav).setImageResource(contact.getFavorite()? R.drawable.ic_icon_card_favorite_on: R.drawable.ic_icon_card_favorite);
                            }
                        },
                        (btnEdit) -> goSettingActivity(contact),
                        (chat) -> {
                            // Chat is allowed for bots without a key. Audio and video below always
                            // need a key.
                            if(contact.haveKey() || contact.isBotAccount()) {
                                listener.onGoChatRoom(contact, getOrCreateChatroom(contact), true);
                            }else {
                                showNoKeyDialog();
                            }
                        },
                        (audio) -> {
                            if(contact.haveKey()) {
                                goFreeCallActivity(contact, false);
                            }else {
                                showNoKeyDialog();
                            }
                        },
                        (video) -> {
                            if(contact.haveKey()) {
                                goFreeCallActivity(contact, true);
                            }else {
                                showNoKeyDialog();
                            }
                        },
                        contact.getAccountName().equals(account),
                        account
                );
            }
        }else{
            FunctionViewUtil.getInstance().showContactNotFriendFunctionDialog(
                    context,
                    contact,
                    (fav)-> {
                        // Progress dialog is hidden on both the success and the error path below.
                        context.showProgressDialog();
                        AccountManager.getInstance().addFriend(
                                PreferenceUtil.getInstance().getAccountId(account),
                                PreferenceUtil.getInstance().getToken(account),
                                contact.getAccountName(),
                                contact.getAccountName().startsWith("@") ? 0 : 1
                        )
                                .subscribeOn(Schedulers.io())
                                .observeOn(AndroidSchedulers.mainThread())
                                .map(jsonObject -> {
                                    return (ContactData) DataManager.fromJson(new GsonBuilder().create(), jsonObject.toString(), ContactData.class);
                                })
                                .subscribe((ContactData contactData)-> {
                                            context.hideProgressDialog();

                                            // Status 1 is success. Local flags, DB, the GlobalData
                                            // cache and the recommendation list are all updated,
                                            // and the profile is fetched.
                                            if (contactData.getStatus() == 1) {
                                                contact.setFriend(true);
                                                contact.setNewFriend(true);
                                                mDBManager.updateFriend(contact.getAccountName(), true);
                                                mDBManager.updateNewFriend(contact.getAccountName(), true);
                                                GlobalData.getInstance(account).addContact(contact);
                                                MqttClientManager.getInstance(account).getUserProfileFromAPI(contact.getAccountName());
                                                RecommendContactUtil.removeRecommendContactByName(contact.getAccountName(), account);
                                                // Bots close the card. Other new friends go straight
                                                // to the tag picker.
                                                if(contact.isBotAccount()){
                                                    FunctionViewUtil.getInstance().hideDialog();
                                                }else {
                                                    goTagActivity(contact);
                                                }
                                            } else if (contactData.getStatus() == 802) {
                                                FunctionViewUtil.getInstance().hideDialog();
                                                DialogUtil.getInstance().showFriendTooMuchWarringDialog(context);
                                            } else {
                                                Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                        , (Throwable throwable) -> {
                                            context.hideProgressDialog();
                                            Toast.makeText(context, R.string.info_service_error, Toast.LENGTH_LONG).show();
                                            throwable.printStackTrace();
                                        });


                    },
                    (contactInfo) -> {
                        listener.onContactCardThumbDetail(contact);
                    },
                    account
            );
        }
    }

    /**
     * The room is created if needed because its id is passed on. The context must be a
     * DefaultChatRoomActivity or the cast below throws. The result comes back under request code
     * 21.
     */
    private void goSettingActivity(Contact contact) {
        ChatRoom chatRoom = getOrCreateChatroom(contact);
        Intent intent = new Intent(context, ChatroomSettingActivity.class);
        // Room data is the contact's account name with a "c" prefix.
        intent.putExtra("PARAM_ROOM_DATA", "c" + contact.getAccountName());
        intent.putExtra("EXTRA_CHAT_ROOM_ID", chatRoom.getId());
        ((DefaultChatRoomActivity)context).goActivityForResult(intent, 21);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Sends a contact-info message for this contact to the forward screen. Like goSettingActivity,
     * it needs a DefaultChatRoomActivity context.
     */
    private void shareContact(Contact contact){
        String msg = MqttMessageUtil.createContactInfoMessage(contact.getAccountName());
        Intent intent = new Intent(context, ForwardActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("PARAM_MESSAGE_TYPE", ForwardActivity.MessageType.ShareContact);
        extras.putString("PARAM_MESSAGE", msg);

        intent.putExtras(extras);
        ((DefaultChatRoomActivity)context).goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    private void goTagActivity(Contact contact){
        Intent intent = new Intent(context, TagsCheckActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("PARAM_TAG_IS_GROUP", false);
        extras.putParcelable("PARAM_TAG_CONTACT", contact);

        intent.putExtras(extras);
        context.goActivity(intent);
        FunctionViewUtil.getInstance().hideDialog();
    }

    /**
     * Never returns null. If no room exists, it creates one and re-reads it by the returned id
     * until the read succeeds.
     */
    private ChatRoom getOrCreateChatroom(Contact contact){
        ChatRoom chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByAccountName(contact.getAccountName());
        if(chatRoom == null) {
            do {
                long roomId = SecureCommDBManager.getInstance(account).createNewChatRoom(contact.getId());
                chatRoom = SecureCommDBManager.getInstance(account).getChatRoomByID(roomId);
            }while (chatRoom == null);
        }
        return chatRoom;
    }

    /**
     * Only messages whose JSON has "gif_key" are handled. The lookup order is the in-memory cache,
     * then a url stored in the message, then the Giphy API.
     */
    private void getMediaByGiphyId(ChatMessage chatMessage, boolean isRight){
        JsonObject jsonObject = jsonParser.parse(chatMessage.getOriMsg()).getAsJsonObject();
        if(!jsonObject.has("gif_key")){
            return;
        }
        String giphyId = jsonObject.get("gif_key").getAsString();
        if(giphyMap.containsKey(giphyId)){
            loadGif(
                    chatMessage.getId(),
                    giphyMap.get(giphyId)[0],
                    Integer.parseInt(giphyMap.get(giphyId)[1]),
                    Integer.parseInt(giphyMap.get(giphyId)[2]),
                    isRight
            );
        }else {
            // A stored "gif_url" is expected to come with "gif_width" and "gif_height". This path
            // avoids a network call.
            if(jsonObject.has("gif_url")){
                String url = jsonObject.get("gif_url").getAsString();
                int with = jsonObject.get("gif_width").getAsInt();
                int height = jsonObject.get("gif_height").getAsInt();

                String[] data = new String[]{url, String.valueOf(with), String.valueOf(height)};
                giphyMap.put(giphyId, data);

                loadGif(
                        chatMessage.getId(),
                        giphyMap.get(giphyId)[0],
                        Integer.parseInt(giphyMap.get(giphyId)[1]),
                        Integer.parseInt(giphyMap.get(giphyId)[2]),
                        isRight
                );
                return;
            }

            // On success the url and size are written back into the message and DB, so later binds
            // take the stored-url path. A null result or exception leaves the GIF unloaded.
            gphApi.gifById(giphyId, (resultType, e) -> {
                if(resultType != null && resultType.getData() != null){
                    try{
                        // Drops any previous entry before the fresh data is put below.
                        giphyMap.remove(giphyId);

                        String url = resultType.getData().getImages().getFixedHeight().getGifUrl();
                        int with = resultType.getData().getImages().getFixedHeight().getWidth();
                        int height = resultType.getData().getImages().getFixedHeight().getHeight();

                        // update to db.
                        jsonObject.addProperty("gif_url", url);
                        jsonObject.addProperty("gif_width", with);
                        jsonObject.addProperty("gif_height", height);

                        // The in-memory message and the DB row get the same JSON, keeping them in
                        // step.
                        chatMessage.setMsg(jsonObject.toString());
                        mDBManager.updateMessageById(chatMessage.getId(), jsonObject.toString());

                        String[] data = new String[]{url, String.valueOf(with), String.valueOf(height)};
                        giphyMap.put(giphyId, data);

                        loadGif(
                                chatMessage.getId(),
                                giphyMap.get(giphyId)[0],
                                Integer.parseInt(giphyMap.get(giphyId)[1]),
                                Integer.parseInt(giphyMap.get(giphyId)[2]),
                                isRight
                        );

                    }catch (Exception exc){
                        exc.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fits the GIF inside a 200dp square by dividing both sides by the larger ratio. This enlarges
     * small GIFs as well as shrinking big ones.
     */
    private void loadGif(long msgId, String url, int width, int height, boolean rightGif){
        int viewWidth = (int)(200 * context.getResources().getDisplayMetrics().density);
        int viewHeight = (int)(200 * context.getResources().getDisplayMetrics().density);

        // Example at density 2: the box is 400px. A 480x200 GIF gives scaleW 1.2 and scaleH 0.5,
        // so scale is 1.2 and the view is 400x166. A 100x50 GIF gives scale 0.25 and a 400x200
        // view.
        float scaleW = ((width * 1.0f) / viewWidth) * 1.0f;
        float scaleH = ((height * 1.0f) / viewHeight) * 1.0f;
        float scale = Math.max(scaleW, scaleH);

        // The holder for msgId must be in holderMap, or this dereferences null.
        ChatMessageHolder holder = holderMap.get(msgId);
        ImageView imageView = (rightGif)? holder.gifRight : holder.gifLeft;

        imageView.getLayoutParams().width = (int)(width/scale);
        imageView.getLayoutParams().height = (int)(height/scale);
        GlideApp.with(context)
                .asGif()
                .transform(new GlideRoundTransform(2))
                .load(url)
                .into(imageView);
    }

    /**
     * Tags each interactive view of both sides with the bound message so handlers can read it from
     * the view. Each call overwrites the tags, so a view always carries the message last bound to
     * it.
     */
    private void setMessageToTag(ChatMessageHolder holder, ChatMessage message){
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
        holder.frameQuoteLeft.setTag(message);
        holder.frameQuoteRight.setTag(message);

        holder.centerMessage.setTag(message);
        holder.fullScreenImageMessage.setTag(message);

        holder.framePostCommentLeft.setTag(message);
        holder.framePostCommentRight.setTag(message);

        holder.sharePostFrameRight.setTag(message);
        holder.sharePostFrameLeft.setTag(message);

        holder.transferPointMsgRight.setTag(message);
        holder.transferPointMsgLeft.setTag(message);

        holder.mapViewLayoutLeft.setTag(message);
        holder.mapViewLayoutRight.setTag(message);
    }

}
