package com.cymevia.securecomm.ui2.view.adapter;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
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
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.transfrom.GlideRoundTransform;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShareOldMessageAdapter extends BaseMessageAdapter {

    /**
     * Static, so the size is shared by all instances. It is the px size restored on each bind of
     * an own text message.
     */
    private static float defaultSize = -1.0F;

    private ArrayList<ChatMessage> chatList;

    private Handler mHandler;

    /**
     * This stays true while a delayed refresh is queued in mHandler.
     */
    private boolean fNeedRefresh = false;

    private SecureCommDBManager mDBManager;
    private EventListener listener;

    private BaseActivity context;

    private int rightTextMaxWidthPx;
    private int textDefaultColor;
    private int textEditColor;

    private JsonParser jsonParser;
    private ImageCache imageCache;

    /**
     * Together with highLight, this marks the one message whose bubble background is kept for
     * emphasis.
     */
    private long targetGlobalId;
    private boolean highLight;
    private String account;

    /**
     * The only row that gets the trailing spacer in handleLastMessageSpace.
     */
    private ChatMessage lastChatMessage;

    private void handleNewComment(ChatMessageHolder holder, MsgContentBean contentBean, boolean isFromSelf) {
        ViewGroup framePostComment = isFromSelf ? holder.framePostCommentRight : holder.framePostCommentLeft;
        TextView textPostCommentTitle = isFromSelf ? holder.textPostCommentTitleRight : holder.textPostCommentTitleLeft;
        TextView textPostComment = isFromSelf ? holder.textPostCommentRight : holder.textPostCommentLeft;
        TextView rightMessage = isFromSelf ? holder.textMessageRight : holder.textMessageLeft;
        RelativeLayout frameQuote = isFromSelf ? holder.frameQuoteRight : holder.frameQuoteLeft;
        LinearLayout layoutQuote = isFromSelf ? holder.layoutQuoteRight : holder.layoutQuoteLeft;

        // For type 702, the comment frame replaces the text and quote views on the same side.
        if (contentBean.getMsgType() == 702) {
            framePostComment.setVisibility(View.VISIBLE);
            rightMessage.setVisibility(View.GONE);
            layoutQuote.setVisibility(View.GONE);
            frameQuote.setVisibility(View.GONE);
            String user = contentBean.getNoteCreatorName(); //username or nickname
            // The note creator may be this account. In that case the locally stored nickname is
            // used. Otherwise the contact's display name is used, and the raw name remains when no
            // contact matches.
            if (user.equals(account)) { // Nickname
                user = PreferenceUtil.getInstance().getNickName(account);
            } else {
                Contact contact = mDBManager.getContactByAccountName(user);
                if (contact != null) {
                    user = contact.getNameForDisplay();
                }
            }
            String title = context.getString(R.string.msg_new_comment_6, user);
            // Only the user name inside the title is colored.
            textPostCommentTitle.setText(Tools.getHighlightStr(title, user, Tools.getAttrColor(context, R.attr.color_text_title)));

            textPostComment.setText(contentBean.getNoteCommentMsg());
        } else {
            framePostComment.setVisibility(View.GONE);
        }
    }

    private void handleLastMessageSpace(ChatMessageHolder holder, ChatMessage chatMessage) {
        // Types 300 and 100 never get the trailing spacer. Other types get it only on the row
        // whose id matches lastChatMessage.
        if (chatMessage.getMsgType() == 300 || chatMessage.getMsgType() == 100) {
            holder.lastMessageSpace.setVisibility(View.GONE);
        } else if (lastChatMessage != null && lastChatMessage.getId() == chatMessage.getId()) {
            holder.lastMessageSpace.setVisibility(View.VISIBLE);
        } else {
            holder.lastMessageSpace.setVisibility(View.GONE);
        }
    }

    private void handleMsgTypeNewPost(ChatMessageHolder holder, ChatMessage chatMessage) {
        holder.textAnnounce.setVisibility(View.GONE);
        holder.leftMessage.setVisibility(View.GONE);
        holder.rightMessage.setVisibility(View.GONE);
        holder.centerMessage.setVisibility(View.VISIBLE);
        holder.fullScreenImageMessage.setVisibility(View.GONE);

        MsgContentBean mcb = new MsgContentBean(chatMessage.getMsg(), chatMessage.getMsgType());
        handlePostUserName(holder, chatMessage);
        handlePostThumbView(holder, chatMessage);
        // Clipping makes the thumbnail follow its background's outline shape.
        holder.imgPostMemberThumb.setClipToOutline(true);
        if (mcb.isNoteHaveFile()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);

            holder.textNoteFileName.setText(mcb.getNoteFileName());
            int iconId;
            // The extension is taken from the last dot, after trim and lowercasing. For example,
            // "Report.Final.PDF" gives ".pdf". A name with no dot, or one ending in a dot, falls
            // to the generic file icon.
            String fileName = mcb.getNoteFileName().trim().toLowerCase();
            String postfix;
            if (fileName.contains(".")) {
                postfix = fileName.substring(fileName.lastIndexOf("."));
            } else {
                postfix = "";
            }
            switch (postfix) {
                case ".pdf":
                    iconId = R.drawable.ic_chat_bubble_pdf;
                    break;
                case ".doc":
                case ".docx":
                    iconId = R.drawable.ic_chat_bubble_doc;
                    break;
                case ".xlsx":
                case ".xls":
                case ".csv":
                    iconId = R.drawable.ic_chat_bubble_xls;
                    break;
                case ".ppt":
                case ".pptx":
                    iconId = R.drawable.ic_chat_bubble_ppt;
                    break;
                case ".zip":
                    iconId = R.drawable.ic_chat_bubble_zip;
                    break;
                case ".txt":
                    iconId = R.drawable.ic_chat_bubble_txt;
                    break;
                case ".rec":
                    iconId = R.drawable.ic_chat_bubble_rec;
                    break;
                default:
                    iconId = R.drawable.ic_chat_bubble_file;
                    break;
            }
            holder.imageNoteFileIcon.setImageResource(iconId);
        } else if (mcb.isNoteHaveImage()) {
            holder.textNoteMessage.setVisibility(View.GONE);
            holder.centerContent.setVisibility(View.VISIBLE);

            holder.imageNoteFileIcon.setImageResource(R.drawable.ic_chat_bubble_img);
            holder.textNoteFileName.setText(mcb.getNoteImageName());
        } else {
            holder.textNoteMessage.setVisibility(View.VISIBLE);
            // The plain note text is shown only when the note has neither a file nor an image.
            holder.textNoteMessage.setText(mcb.getNoteMsg());
            holder.centerContent.setVisibility(View.GONE);
        }
        //file count notice
        if (mcb.getNoteFileCount() > 1) {
            holder.frameFileCount.setVisibility(View.VISIBLE);
            // The badge counts the files beyond the first one shown. A count of 3 displays "+2".
            holder.textNoteFileCount.setText("+" + (mcb.getNoteFileCount() - 1));
        } else {
            holder.frameFileCount.setVisibility(View.GONE);
        }
    }

    private void handleQuoteMsg(ChatMessageHolder holder, MsgContentBean contentBean, boolean isFromSelf) {
        RelativeLayout frameQuote = isFromSelf ? holder.frameQuoteRight : holder.frameQuoteLeft;
        LinearLayout layoutQuote = isFromSelf ? holder.layoutQuoteRight : holder.layoutQuoteLeft;
        TextView textQuoteTitle = isFromSelf ? holder.textQuoteTitleRight : holder.textQuoteTitleLeft;
        TextView textQuoteContent = isFromSelf ? holder.textQuoteContentRight : holder.textQuoteContentLeft;
        TextView textQuoteUnavailable = isFromSelf ? holder.textQuoteUnavailableRight : holder.textQuoteUnavailableLeft;
        ViewGroup framePostComment = isFromSelf ? holder.framePostCommentRight : holder.framePostCommentLeft;
        ImageView imageQuote = isFromSelf ? holder.imageQuoteRight : holder.imageQuoteLeft;

        if (contentBean.isQuoteMsg()) {
            layoutQuote.setVisibility(View.VISIBLE);
            frameQuote.setVisibility(View.VISIBLE);
            textQuoteUnavailable.setVisibility(View.GONE);
            framePostComment.setVisibility(View.GONE);
            ChatMessage targetQuoteMsg = mDBManager.getMessageByGlobalId(contentBean.getQuoteGlobalId(), true);
            // quoted message missing or not quotable
            if (targetQuoteMsg == null ||
                    targetQuoteMsg.getHashType() == 4 ||
                    contentBean.getQuoteGlobalId() < 1 ||
                    targetQuoteMsg.getMsgType() == 400 ||
                    targetQuoteMsg.getMsgType() == 401 ||
                    targetQuoteMsg.getMsgType() == 402) {
                layoutQuote.setVisibility(View.GONE);
                textQuoteUnavailable.setVisibility(View.VISIBLE);
            } else {
                textQuoteTitle.setText(contentBean.getQuoteDisplayName());
                textQuoteContent.setText(contentBean.getQuoteContent());
                textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
                textQuoteUnavailable.setVisibility(View.GONE);
                imageQuote.setVisibility(View.GONE);

                // Types not listed here, and type 0, show only the quoted title and text.
                switch (targetQuoteMsg.getMsgType()) {
                    case 0:
                        break;
                    case 8:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_file, 0, 0, 0);
                        break;
                    case 2:
                    case 6:
                        imageQuote.setVisibility(View.VISIBLE);
                        try {
                            JsonReader jsonReader = new JsonReader(new StringReader(targetQuoteMsg.getMsg()));
                            // The parse is lenient. Any parse error, or a missing "thumb_path"
                            // field, ends in the catch and shows the quote as unavailable.
                            jsonReader.setLenient(true);
                            JsonObject json = new JsonParser().parse(jsonReader).getAsJsonObject();
                            File thumbImage = new File(json.get("thumb_path").getAsString());

                            if (thumbImage.exists()) {
                                // The bubble color is cleared only when a thumbnail will actually
                                // be drawn.
                                frameQuote.setBackgroundResource(android.R.color.transparent);//remove bubble color

                                int defaultThumbWidth = imageQuote.getLayoutParams().width;
                                int defaultThumbHeight = imageQuote.getLayoutParams().height;
                                // The task takes only string arguments, so the size and the
                                // full-screen and rounded flags (1 = on) are passed as text.
                                int isFullScreen = 1, isRounded = 1;
                                imageCache.newQuoteTask(context, imageQuote).executeOnExecutor(Executors.getInstance(), thumbImage.getAbsolutePath(), String.valueOf(defaultThumbWidth), String.valueOf(defaultThumbHeight), String.valueOf(isFullScreen), String.valueOf(isRounded));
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
                    case 3:
                        textQuoteContent.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_reply_voice_message, 0, 0, 0);
                        break;
                    case 33:
                        imageQuote.setVisibility(View.VISIBLE);
                        MsgContentBean mcb = new MsgContentBean(targetQuoteMsg.getMsg(), targetQuoteMsg.getMsgType(), 0);
                        if (contentBean.IsValid()) {
                            // The sticker file path is built from the quoted message's product and
                            // sticker ids. If the file is not on disk, the quote shows as
                            // unavailable.
                            File file = new File(GlobalData.getStickerPath(mcb.getProductId(), mcb.getStickerId()));

                            if (file.exists()) {
                                imageQuote.setBackgroundResource(android.R.color.transparent);
                                Tools.displayImageFromFilePathWithNoGlide(context, imageQuote, file.getAbsolutePath());
                            } else {
                                layoutQuote.setVisibility(View.GONE);
                                textQuoteUnavailable.setVisibility(View.VISIBLE);
                            }
                        } else {
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        }
                        break;
                    case 7:
                        // This uses the original message, not getMsg. A parse failure here is not
                        // caught in this method.
                        JsonObject ajson = jsonParser.parse(targetQuoteMsg.getOriMsg()).getAsJsonObject();
                        if (ajson.has("gif_key")) {
                            // If gif_key is present without gif_url, the quote keeps its text and
                            // shows no image.
                            if (ajson.has("gif_url")) {
                                String gifUrl = ajson.get("gif_url").getAsString();
                                imageQuote.setVisibility(View.VISIBLE);
                                GlideApp.with(context).asGif().load(gifUrl).transform(new MultiTransformation(new CenterCrop(), new GlideRoundTransform(4))).into(imageQuote);
                            }
                        } else {
                            layoutQuote.setVisibility(View.GONE);
                            textQuoteUnavailable.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }
        } else {
            layoutQuote.setVisibility(View.GONE);
            frameQuote.setVisibility(View.GONE);
        }
    }

    private void handleMsgTypeMsgOwn(ChatMessageHolder holder, ChatMessage chatMessage, MsgContentBean contentBean) {
        showContentFrameByType(holder, holder.textMessageFrameRight);
        enableDialogRightFrame(holder, holder.textMessageFrameRight);
        holder.textMessageRight.setVisibility(View.VISIBLE);
        //reset
        holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageRight.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageRight.setMinWidth(0);
        holder.textMessageRight.setMaxWidth(rightTextMaxWidthPx);
        holder.textMessageRight.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        holder.framePostCommentRight.setVisibility(View.GONE);
        // Edited messages (edit == 1) use a separate text color.
        if (chatMessage.getEdit() == 1) {
            holder.textMessageRight.setTextColor(textEditColor);
        } else {
            holder.textMessageRight.setTextColor(textDefaultColor);
        }
        handleRightForwardedMsgUI(holder, chatMessage, holder.textMessageFrameRight);
        handleQuoteMsg(holder, contentBean, true);

        if (contentBean.getParseMode().equals("HTML")) {
            // FROM_HTML_MODE_COMPACT exists only from API 24. Older devices use the
            // single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.textMessageRight.setText(Html.fromHtml(contentBean.getMsg(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                holder.textMessageRight.setText(Html.fromHtml(contentBean.getMsg()));
            }
        } else if (contentBean.getParseMode().equals("CUSTOM_STYLE")) {
            holder.textMessageRight.setText(contentBean.getMsg());
            // The custom size is in sp and replaces the px size set by the reset.
            holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_SP, contentBean.getCustomFontSize());
        } else {
            holder.textMessageRight.setText(contentBean.getMsg());
        }
        // resize emoji
        String msgString = contentBean.getMsg();
        // A message gets large-emoji display only if it is exactly two chars, both SURROGATE or
        // OTHER_SYMBOL. One supplementary emoji such as U+1F600 is two surrogate chars, so i == 2.
        // Two such emoji are four chars and break at i == 3. Any other char sets i to 3. An empty
        // message is skipped.
        if (msgString.length() > 0 && RegexUtil.isEmojiCharacter(msgString.charAt(0))) {
            int type;
            int i = 0;
            for (int k = 0; k < msgString.length(); k++) {
                type = Character.getType(msgString.charAt(k));
                if (type == Character.SURROGATE || type == Character.OTHER_SYMBOL) {
                    i++;
                    if (i > 2) {
                        break;
                    }
                } else {
                    i = 3;
                    break;
                }
            }
            if (i == 2) {
                // This doubles the size the text already has, so it must come after the reset and
                // after any custom sp size above.
                holder.textMessageRight.setTextSize(TypedValue.COMPLEX_UNIT_PX, (holder.textMessageRight.getTextSize() * 2));
                // The bubble background is removed only for a plain message. It stays for the
                // highlighted search target and for forwarded or quoted messages, so their frame
                // stays visible.
                if (!(highLight && holder.message.getGlobalId() == targetGlobalId) && contentBean.getForwardFrom().isEmpty() && !contentBean.isQuoteMsg()) {
                    holder.textMessageFrameRight.setBackground(null);
                }
            }
        }
        checkKeywordAnimation(chatMessage, msgString);

        // Device values 3 and 4 show a fixed icon in place of the delivery status. textRead is
        // INVISIBLE, not GONE, so the row keeps its layout.
        if (chatMessage.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else if (chatMessage.getFromDevice() == 4) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_chat_bubble_boardcast);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (chatMessage.getStatus()) {
                //pending
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    long trTime = chatMessage.getTrTime();
                    long currentNtpTime = SyncTimeUtil.getTime();
                    // The limit is 1000 * 60 * 15 = 900000 ms. Both values are on the synced
                    // clock, so a skewed device clock does not mark fresh messages as failed.
                    if (currentNtpTime - trTime > 1000 * 60 * 15) {// 15 min timeout
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // At most one delayed refresh is queued at a time, however many pending
                        // rows are bound. After 10 s it re-sorts chatList, recomputes the unsent
                        // id and rebinds every row. Any row still pending within the timeout
                        // queues the next refresh, so the check repeats every 10 s until each
                        // message is sent or times out.
                        if (fNeedRefresh == false) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                Collections.sort(chatList);
                                setUnsendMsgId();
                                notifyDataSetChanged();
                            }, 10 * 1000);


                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 2:
                    // Status 2 shows textRead with empty text and no icon change.
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    holder.textRead.setText("");
                    break;
                //read
                case 3:
                    holder.imgProgress.setVisibility(View.GONE);
                    holder.textRead.setVisibility(View.VISIBLE);
                    // The read-to-delete countdown is rendered from the synced time at bind, so it
                    // changes only when the row is rebound.
                    if (chatMessage.isReadToDeleteMsg()) {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                        holder.textRead.setText(chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setText("");
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                    }
                    break;
                case 1:
                    holder.imgProgress.setVisibility(View.GONE);

                    if (chatMessage.isReadToDeleteMsg()) {
                        holder.textRead.setVisibility(View.VISIBLE);
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        holder.textRead.setText(chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                    } else {
                        holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;
                default:
                    // Only the text is cleared here. Visibility and icons keep whatever the holder
                    // last had.
                    holder.textRead.setText("");
                    break;
            }
        }

        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW) {
            // The preview is hidden first. It reappears only for a message already parsed that has
            // at least one link bean.
            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.VISIBLE);
                    List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    if (urlPreviewLinksBeanList.size() > 0) {
                        handleUrlPreviewLinkLayoutRight(holder, urlPreviewLinksBeanList);
                    } else {
                        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Matching is a case-sensitive substring test, and any one keyword is enough.
     */
    private boolean isLoveKeyword(String msg) {
        for (String keyword : ConstantUtil.KEYWORDS_LOVE) {
            if (msg.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private boolean isBirthdayKeyword(String msg) {
        for (String keyword : ConstantUtil.KEYWORDS_BIRTHDAY) {
            if (msg.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private void showLottieAnimation(String animationName) {
        // listener must be set before a keyword animation is triggered.
        listener.onShowLottieAnimation(animationName);//开启lottie动画
    }

}
