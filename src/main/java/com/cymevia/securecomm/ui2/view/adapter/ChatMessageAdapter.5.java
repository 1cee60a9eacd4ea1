package com.cymevia.securecomm.ui2.view.adapter;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Binds chat rows into ChatMessageHolder. Your own messages use the right-hand views, others the
 * left. Every branch sets visibility on both paths because holders are reused.
 */
public class ChatMessageAdapter extends BaseMessageAdapter {
    private BaseActivity context;
    private ArrayList<ChatMessage> chatList;
    private OnMediaClickListener mediaClickListener;
    private SecureCommDBManager mDBManager;
    private boolean isSubAccount;
    private ImageCache imageCache;
    private Handler mHandler;
    /**
     * True while a delayed re-sort and redraw is pending. It keeps status-0 rows from queuing more
     * than one.
     */
    private boolean fNeedRefresh = false;
    /**
     * Quoted global id to quoted message. Values may be null when the message could not be found.
     */
    private HashMap<Long, ChatMessage> quoteMessageMap = new HashMap<>();
    private JsonParser jsonParser;
    private ChatMessage lastChatMessage;

    private String account;
    private Contact contact;

    /**
     * Binds a comment-type message: side frame, forwarded UI, read or sending status, then the
     * comment block.
     */
    private void handleMsgTypeNewComment(ChatMessageHolder holder, ChatMessage dMsg, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        LinearLayout frameTextMessage;
        if (isMsgFromSelf) {
            frameTextMessage = holder.textMessageFrameRight;
        } else {
            frameTextMessage = holder.textMessageFrameLeft;
        }

        showContentFrameByType(holder, frameTextMessage);
        if (isMsgFromSelf) {
            enableDialogRightFrame(holder, frameTextMessage);
            handleRightForwardedMsgUI(holder, dMsg, holder.textMessageFrameRight);
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
        } else {
            enableDialogLeftFrame(holder, frameTextMessage);
            handleLeftForwardedMsgUI(holder, dMsg, holder.textMessageFrameLeft);
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        }

        // For getFromDevice() == 3 the schedule icon is shown and the status switch is skipped
        // entirely.
        if (dMsg.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (dMsg.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 900000 ms is 15 minutes. A status-0 message whose trTime is older than that
                    // by the synced clock gets the failure icon. A newer one shows the sending
                    // icon and arranges a delayed refresh.
                    if (SyncTimeUtil.getTime() - dMsg.getTrTime() > 900000) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // fNeedRefresh allows only one pending 10 000 ms refresh, however many
                        // sending rows are bound. The refresh rebinds every row, so a row still in
                        // status 0 schedules the next one until it turns 15 minutes old or changes
                        // status.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            // 如果超過一次count 10秒發出的就需要更新排序並重畫畫面
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                // chatList is re-sorted before setUnsendMsgId and
                                // notifyDataSetChanged, so both see the new order.
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10000);

                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }

                    break;
                // The countdown text is computed from the synced time when the row is bound, so it
                // only changes when the row is bound again.
                case 1:

                    holder.imgProgress.setVisibility(View.GONE);

                    if (dMsg.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);

                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(dMsg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {

                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);

                    if (dMsg.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(dMsg.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);

                    }

                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        handleNewComment(holder, msgContentBean, isMsgFromSelf);
    }
    /**
     * Binds a point transfer message. The amount is read from the message JSON.
     */
    private void handleMsgTypeTransferPoint(ChatMessageHolder holder, ChatMessage dMsg, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        FrameLayout frameTransferPointMsg;
        if (isMsgFromSelf) {
            frameTransferPointMsg = holder.transferPointMsgRight;
        } else {
            frameTransferPointMsg = holder.transferPointMsgLeft;
        }
        showContentFrameByType(holder, frameTransferPointMsg);

        if (isMsgFromSelf) {
            enableDialogRightFrame(holder, frameTransferPointMsg);
        } else {
            enableDialogLeftFrame(holder, frameTransferPointMsg);
        }

        // amount stays "0" if the message is not a JSON object, has no amount, or the amount is
        // not a number; the exception is dropped.
        String amount = "0";
        try {
            JsonObject jsonObject = jsonParser.parse(dMsg.getMsg()).getAsJsonObject();
            long amountLong = jsonObject.get("amount").getAsLong();
            amount = String.valueOf(amountLong);
        } catch (Exception e) {
        }

        // The text is chosen by owner against account, not by isMsgFromSelf. contact is
        // dereferenced on this branch, so it must be set.
        if (dMsg.getOwner().equals(account)) {
            holder.transferPointTxtRight.setText(context.getString(R.string.msg_send_transfer_point, amount, contact.getNameForDisplay()));
        } else {
            holder.transferPointTxtLeft.setText(context.getString(R.string.msg_receive_transfer_point, amount));
        }

        // Only own messages get a status indicator. Statuses 0 to 2 look the same, a blank read
        // label.
        if (isMsgFromSelf) {
            switch (dMsg.getStatus()) {
                case 0:
                case 1:
                case 2:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }

        FrameLayout frameGoToCheck;
        if (isMsgFromSelf) {
            frameGoToCheck = holder.frameGoToCheckRight;
        } else {
            frameGoToCheck = holder.frameGoToCheckLeft;
        }
        // The go-to-check button is hidden for sub accounts.
        frameGoToCheck.setVisibility(isSubAccount ? View.GONE : View.VISIBLE);
        frameGoToCheck.setOnClickListener(v -> mediaClickListener.onGoToCheckClick());
    }

    /**
     * Shows the comment frame only for type 702 and hides it otherwise.
     */
    private void handleNewComment(ChatMessageHolder holder, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        ViewGroup framePostComment;
        if (isMsgFromSelf) {
            framePostComment = holder.framePostCommentRight;
        } else {
            framePostComment = holder.framePostCommentLeft;
        }
        TextView mTextPostCommentTitle;
        TextView mTextPostComment;
        TextView mTextMessage;
        RelativeLayout mFrameQuote;
        LinearLayout mLayoutQuote;
        if (isMsgFromSelf) {
            mTextPostCommentTitle = holder.textPostCommentTitleRight;
            mTextPostComment = holder.textPostCommentRight;
            mTextMessage = holder.textMessageRight;
            mFrameQuote = holder.frameQuoteRight;
            mLayoutQuote = holder.layoutQuoteRight;
        } else {
            mTextPostCommentTitle = holder.textPostCommentTitleLeft;
            mTextPostComment = holder.textPostCommentLeft;
            mTextMessage = holder.textMessageLeft;
            mFrameQuote = holder.frameQuoteLeft;
            mLayoutQuote = holder.layoutQuoteLeft;
        }
        // Type 702 replaces the plain text and quote views with the comment frame. Other types
        // only hide the comment frame.
        if (msgContentBean.getMsgType() == 702) {
            framePostComment.setVisibility(View.VISIBLE);
            mTextMessage.setVisibility(View.GONE);
            mLayoutQuote.setVisibility(View.GONE);
            mFrameQuote.setVisibility(View.GONE);
            String currentName = msgContentBean.getNoteCreatorName();
            // currentName must be non-null. Your own comment shows your nickname. Anyone else's
            // shows the contact's display name, or the raw account name if no contact is found.
            if (currentName.equals(account)) {
                currentName = PreferenceUtil.getInstance().getNickName(account);
            } else {
                Contact contact = mDBManager.getContactByAccountName(currentName);
                if (contact != null) {
                    currentName = contact.getNameForDisplay();
                }
            }
            mTextPostCommentTitle.setText(Tools.getHighlightStr(context.getString(R.string.msg_new_comment_6, currentName), currentName, Tools.getAttrColor(context, R.attr.color_text_title)));
            mTextPostComment.setText(msgContentBean.getNoteCommentMsg());
        } else {
            framePostComment.setVisibility(View.GONE);
        }
    }

    private void handleLastMessageSpace(ChatMessageHolder holder, ChatMessage dMsg) {
        // Types 300 and 100 never get the trailing space. Other rows get it only when their id
        // matches lastChatMessage.
        if (dMsg.getMsgType() == 300 || dMsg.getMsgType() == 100) {
            holder.lastMessageSpace.setVisibility(View.GONE);
        } else if (lastChatMessage != null && lastChatMessage.getId() == dMsg.getId()) {
            holder.lastMessageSpace.setVisibility(View.VISIBLE);
        } else {
            holder.lastMessageSpace.setVisibility(View.GONE);
        }
    }

    private void handleMsgTypeNewPost(ChatMessageHolder holder, ChatMessage dMsg) {
        //隱藏同時會顯示到到的UI
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);
        MsgContentBean msgContentBean = new MsgContentBean(dMsg.getMsg(), dMsg.getMsgType());

        handlePostUserName(holder, dMsg);
        handlePostThumbView(holder, dMsg);

        holder.imgPostMemberThumb.setClipToOutline(true);


        if (msgContentBean.isNoteHaveFile()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.textNoteFileName.setText(msgContentBean.getNoteFileName());
            // The extension is the text from the last dot, trimmed and lower-cased, for example
            // "Plan.Final.PDF " gives ".pdf". A name with no dot, or one ending in a dot, falls
            // through to the generic file icon. getNoteFileName must be non-null.
            final String fileName = msgContentBean.getNoteFileName().trim().toLowerCase();
            final String extension;
            if (fileName.contains(".")) {
                extension = fileName.substring(fileName.lastIndexOf("."));
            } else {
                extension = "";
            }
            final int imageResId;

            switch (extension) {
                case ".pdf":
                    imageResId = R.drawable.ic_chat_bubble_pdf;
                    break;
                case ".doc":
                case ".docx":
                    imageResId = R.drawable.ic_chat_bubble_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    imageResId = R.drawable.ic_chat_bubble_xls;
                    break;

                case ".txt":
                    imageResId = R.drawable.ic_chat_bubble_txt;
                    break;
                case ".ppt":
                case ".pptx":
                    imageResId = R.drawable.ic_chat_bubble_ppt;
                    break;
                case ".zip":
                    imageResId = R.drawable.ic_chat_bubble_zip;
                    break;
                case ".rec":
                    imageResId = R.drawable.ic_chat_bubble_rec;
                    break;
                default:
                    imageResId = R.drawable.ic_chat_bubble_file;
                    break;
            }
            holder.imageNoteFileIcon.setImageResource(imageResId);
        } else if (msgContentBean.isNoteHaveImage()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);
            holder.imageNoteFileIcon.setImageResource(R.drawable.ic_chat_bubble_img);
            holder.textNoteFileName.setText(msgContentBean.getNoteImageName());
        } else {
            holder.textNoteMessage.setVisibility(View.VISIBLE);
            holder.textNoteMessage.setText(msgContentBean.getNoteMsg());
            holder.centerContent.setVisibility(View.GONE);
        }
        // The badge counts the files beyond the first one shown, for example 3 files give "+2".
        if (msgContentBean.getNoteFileCount() > 1) {
            holder.frameFileCount.setVisibility(View.VISIBLE);
            holder.textNoteFileCount.setText("+" + (msgContentBean.getNoteFileCount() - 1));
        } else {
            holder.frameFileCount.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the quote block from the quoted message, or shows the unavailable text when the quote
     * cannot be shown.
     */
    private void handleQuoteMsg(ChatMessageHolder holder, MsgContentBean msgContentBean, boolean isMsgFromSelf) {
        RelativeLayout frameQuote;
        if (isMsgFromSelf) {
            frameQuote = holder.frameQuoteRight;
        } else {
            frameQuote = holder.frameQuoteLeft;
        }
        LinearLayout layoutQuote;
        if (isMsgFromSelf) {
            layoutQuote = holder.layoutQuoteRight;
        } else {
            layoutQuote = holder.layoutQuoteLeft;
        }
        TextView textQuoteTitle;
        if (isMsgFromSelf) {
            textQuoteTitle = holder.textQuoteTitleRight;
        } else {
            textQuoteTitle = holder.textQuoteTitleLeft;
        }
        TextView textQuoteContent;
        if (isMsgFromSelf) {
            textQuoteContent = holder.textQuoteContentRight;
        } else {
            textQuoteContent = holder.textQuoteContentLeft;
        }
        TextView textQuoteUnavailable;
        if (isMsgFromSelf) {
            textQuoteUnavailable = holder.textQuoteUnavailableRight;
        } else {
            textQuoteUnavailable = holder.textQuoteUnavailableLeft;
        }

        ViewGroup framePostComment;
        if (isMsgFromSelf) {
            framePostComment = holder.framePostCommentRight;
        } else {
            framePostComment = holder.framePostCommentLeft;
        }
        ImageView imageQuote;
        if (isMsgFromSelf) {
            imageQuote = holder.imageQuoteRight;
        } else {
            imageQuote = holder.imageQuoteLeft;
        }


        // The map view is always hidden here, whether or not the message is a quote.
        View mapView = isMsgFromSelf ? holder.mapViewLayoutRight : holder.mapViewLayoutLeft;
        mapView.setVisibility(View.GONE);
        if (msgContentBean.isQuoteMsg()) {
            layoutQuote.setVisibility(View.VISIBLE);
            frameQuote.setVisibility(View.VISIBLE);
            textQuoteUnavailable.setVisibility(View.GONE);
            framePostComment.setVisibility(View.GONE);
            boolean isQuoteMsgExist = false;
            ChatMessage quoteMsg = null;


            // Quoted messages are cached by quoted global id. chatList is searched first, then the
            // database. The database result is stored even when it is null, so a quote that cannot
            // be found is not looked up again: containsKey is true, get returns null, and the row
            // shows as unavailable.
            if (!quoteMessageMap.containsKey(msgContentBean.getQuoteGlobalId())) {

                for (ChatMessage m : chatList) {
                    if (m.getGlobalId() == msgContentBean.getQuoteGlobalId()) {
                        quoteMsg = m;
                        quoteMessageMap.put(msgContentBean.getQuoteGlobalId(), quoteMsg);
                        isQuoteMsgExist = true;
                        break;
                    }
                }
                if (!isQuoteMsgExist) {
                    quoteMsg = mDBManager.getMessageByGlobalId(msgContentBean.getQuoteGlobalId(), true);
                    quoteMessageMap.put(msgContentBean.getQuoteGlobalId(), quoteMsg);
                }

            } else {
                quoteMsg = quoteMessageMap.get(msgContentBean.getQuoteGlobalId());
            }

            // A quote is shown only if the message was found, its hashType is not 4, the quoted
            // global id is at least 1, and its type is not 400, 401 or 402. Anything else shows
            // only the unavailable text.
            if (quoteMsg != null && quoteMsg.getHashType() != 4
                    && msgContentBean.getQuoteGlobalId() >= 1
                    && quoteMsg.getMsgType() != 400
                    && quoteMsg.getMsgType() != 401
                    && quoteMsg.getMsgType() != 402) {
                textQuoteTitle.setText(msgContentBean.getQuoteDisplayName());

                MsgContentBean quoteMsgContent = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType());
                // In HTML parse mode the quoted message's own text is rendered as HTML. Otherwise
                // the quoting message's stored quote content is shown.
                if (quoteMsgContent.getParseMode().equals("HTML")) {
                    String htmlText = quoteMsgContent.getMsg();
                    // Html.fromHtml(String, int) exists only from API 24; older releases use the
                    // single-argument form.
                    if (Build.VERSION.SDK_INT >= 24) {
                        textQuoteContent.setText(Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT), TextView.BufferType.SPANNABLE);
                    } else {
                        textQuoteContent.setText(Html.fromHtml(htmlText), TextView.BufferType.SPANNABLE);
                    }
                } else {
                    textQuoteContent.setText(msgContentBean.getQuoteContent());

                }
                // The holder is reused across rows, so the drawable from an earlier quote type is
                // cleared here before the switch sets it again.
                textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);

                textQuoteUnavailable.setVisibility(View.GONE);
                imageQuote.setVisibility(View.GONE);
                int quoteMsgType = quoteMsg.getMsgType();
                switch (quoteMsgType) {
                    case 0:
                        break;
                    case 3:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
                        break;
                    case 7: {
                        // This parses getOriMsg rather than getMsg and is not inside a try, so a
                        // parse error here is not caught. Without gif_key the quote shows as
                        // unavailable. With gif_key but no gif_url, the quote stays visible with
                        // no image.
                        JsonObject jsonBeanGif = jsonParser.parse(quoteMsg.getOriMsg()).getAsJsonObject();
                        if (!jsonBeanGif.has("gif_key")) {
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        } else {
                            if (jsonBeanGif.has("gif_url")) {
                                String gifUrl = jsonBeanGif.get("gif_url").getAsString();
                                imageQuote.setVisibility(View.VISIBLE);
                                // Glide keeps its request in the view tag. Clearing a tag left by
                                // an earlier binding of this recycled view stops it from being
                                // read as a Glide request.
                                imageQuote.setTag(null);
                                GlideApp.with(context)
                                        .asBitmap()
                                        .load(gifUrl)
                                        .transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4)))
                                        .into(imageQuote);
                            }
                        }
                        break;
                    }
                    case 33: {
                        imageQuote.setVisibility(View.VISIBLE);
                        MsgContentBean msgContentBeanSticker = new MsgContentBean(quoteMsg.getMsg(), quoteMsg.getMsgType(),
                                0);
                        if (msgContentBean.IsValid()) {
                            // The sticker is read only from local storage. If the file is missing,
                            // the quote shows as unavailable.
                            File stickerFile = new File(GlobalData.getStickerPath(msgContentBeanSticker.getProductId(), msgContentBeanSticker.getStickerId()));
                            if (stickerFile.exists()) {
                                imageQuote.setBackgroundResource(android.R.color.transparent);

                                Tools.displayImageFromFilePathWithNoGlide(context, imageQuote, stickerFile.getAbsolutePath());
                            } else {
                                layoutQuote.setVisibility(View.GONE);
                                textQuoteUnavailable.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case 8:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
                        break;
                    case 2: {
                        imageQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader reader = new JsonReader(new StringReader(quoteMsg.getMsg()));
                            // The parse is lenient. Any failure, including a missing thumb_path,
                            // lands in the catch and shows the quote as unavailable.
                            reader.setLenient(true);
                            JsonParser parser = new JsonParser();
                            JsonObject obj = parser.parse(reader).getAsJsonObject();
                            File thumbFile = new File(obj.get("thumb_path").getAsString());
                            if (thumbFile.exists()) {
                                frameQuote.setBackgroundResource(android.R.color.transparent);

                                // The view's layout width and height are passed to the quote task
                                // as strings.
                                int widthSize = imageQuote.getLayoutParams().width;
                                int heightSize = imageQuote.getLayoutParams().height;
                                imageCache.newQuoteTask(context, imageQuote)
                                        .executeOnExecutor(Executors.getInstance(),
                                                thumbFile.getAbsolutePath(), String.valueOf(widthSize),
                                                String.valueOf(heightSize), String.valueOf(1),
                                                String.valueOf(1));
                            } else {
                                layoutQuote.setVisibility(View.GONE);
                                textQuoteUnavailable.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        }

                        break;
                    }
                    case 6: {
                        imageQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader reader = new JsonReader(new StringReader(quoteMsg.getMsg()));
                            reader.setLenient(true);
                            JsonParser parser = new JsonParser();
                            JsonObject obj = parser.parse(reader).getAsJsonObject();
                            File thumbFile = new File(obj.get("thumb_path").getAsString());
                            if (thumbFile.exists()) {
                                frameQuote.setBackgroundResource(android.R.color.transparent);

                                int widthSize = imageQuote.getLayoutParams().width;
                                int heightSize = imageQuote.getLayoutParams().height;
                                imageCache.newQuoteTask(context, imageQuote)
                                        .executeOnExecutor(Executors.getInstance(),
                                                thumbFile.getAbsolutePath(), String.valueOf(widthSize),
                                                String.valueOf(heightSize), String.valueOf(1),
                                                String.valueOf(1));
                            } else {
                                layoutQuote.setVisibility(View.GONE);
                                textQuoteUnavailable.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else {
                layoutQuote.setVisibility(View.GONE);
                textQuoteUnavailable.setVisibility(View.VISIBLE);
            }
        } else {
            layoutQuote.setVisibility(View.GONE);
            frameQuote.setVisibility(View.GONE);
        }
    }

}
