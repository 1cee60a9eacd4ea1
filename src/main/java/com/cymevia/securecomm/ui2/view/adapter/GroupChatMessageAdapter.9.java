package com.cymevia.securecomm.ui2.view.adapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.SecureCommApplication;
import com.cymevia.securecomm.db.data.GroupChatMessage;
import com.cymevia.securecomm.db.data.UrlPreviewLinksBean;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.GroupChatMessageHolder;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.ParseLinksUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.GroupChatRoomActivity;
import com.cymevia.securecomm.ui2.view.util.Executors;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class GroupChatMessageAdapter extends BaseMessageAdapter {

    private static float defaultSize = -1.0F;
    private int PADDING_BUBBLE;
    private boolean highLight;
    private int leftTextMaxWidthPx;
    private long targetGlobalId;
    private int textDefaultColor;
    private int textEditColor;
    private boolean fNeedRefresh = false;
    private HashMap<Long, Integer> messageReadCount = new HashMap<>();
    private HashMap<Long, String> noLinkMsgMap = new HashMap<>();
    private String account;
    private GroupChatRoomActivity mChatRoomActivity;
    private BaseActivity context;
    private ImageCache imageCache;
    private Handler mHandler;

    /**
     * Renders a new-comment message on the right when sent by this user and on the left otherwise.
     * URL preview and delete notice are always hidden, and the sending or read indicator is set
     * before the comment content.
     */
    private void handleMsgTypeNewComment(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean msgContentBean, boolean isSendOut) {

        LinearLayout messageFrame;
        if (isSendOut) {
            messageFrame = holder.textMessageFrameRight;
        } else {
            messageFrame = holder.textMessageFrameLeft;
        }
        if(isSendOut){
            holder.textDelMessageRight.setVisibility(View.GONE);
        }
        else{
            holder.textDelMessageLeft.setVisibility(View.GONE);
        }
        showContentFrameByType(holder, messageFrame);

        if (isSendOut) {

            enableDialogRightFrame(holder, messageFrame);
            handleRightForwardedMsgUI(holder, message, holder.textMessageFrameRight);

            holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        } else {
            enableDialogLeftFrame(holder, messageFrame);
            handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);

            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);

        }

        // Rows with getFromDevice() equal to 3 ignore status and always show the schedule icon
        // with empty read text.
        if (message.getFromDevice() == 3) {
            holder.textRead.setVisibility(View.INVISIBLE);
            holder.textRead.setText("");
            holder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            holder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            // status 0 shows the sending / failed state, 1 to 3 the read count
            switch (message.getStatus()) {
                case 0:
                    holder.textRead.setVisibility(View.INVISIBLE);
                    holder.imgProgress.setVisibility(View.VISIBLE);
                    // 900000 ms is 15 minutes. A message still at status 0 after that long since
                    // getTrTime() shows the failure icon instead of the sending icon.
                    if (SyncTimeUtil.getTime() - message.getTrTime() > 900000L) {
                        holder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // refresh once later so a stuck message can turn into a failure
                        if (!fNeedRefresh) {
                            // The flag is shared by every row, so one bind pass queues at most one
                            // delayed callback. The callback clears the flag before
                            // notifyDataSetChanged(), so rows still sending in the next pass can
                            // schedule the next check 10 s later.
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                fNeedRefresh = false;
                                notifyDataSetChanged();
                            }, 10000L);
                        }
                        holder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    int readCount = getMessageReadCount(message);
                    if (readCount == 0) {
                        holder.imgProgress.setVisibility(View.GONE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setVisibility(View.VISIBLE);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            holder.textRead.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        holder.imgProgress.setVisibility(View.GONE);
                        holder.textRead.setVisibility(View.VISIBLE);
                        if (message.isReadToDeleteMsg()) {
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0, 0, 0);
                            holder.textRead.setText(message.getReadToDeleteCountString(SyncTimeUtil.getTime()));
                        } else {
                            // Counts above 99 are capped, e.g. 150 shows " 99+" and 7 shows " 7".
                            // The leading space separates the number from the icon.
                            holder.textRead.setText(readCount > 99 ? " 99+" : " " + readCount);
                            holder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0, 0, 0);
                        }
                    }
                    break;
                default:
                    holder.textRead.setText("");
                    break;
            }
        }
        handleNewComment(holder, msgContentBean, isSendOut);
    }

    /**
     * Renders an incoming text message, always on the left side.
     */
    private void handleMsgTypeMsg(GroupChatMessageHolder holder, GroupChatMessage message, MsgContentBean msgContentBean) {
        LinearLayout messageFrame = holder.textMessageFrameLeft;

        showContentFrameByType(holder, messageFrame);

        enableDialogLeftFrame(holder, messageFrame);

        // Every bind resets size, line count, drawables and widths because holders are recycled.
        // The emoji path below doubles the size and CUSTOM_STYLE sets its own, and without this
        // reset a reused row would keep them.
        holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
        holder.textMessageLeft.setMaxLines(Integer.MAX_VALUE);
        holder.textMessageLeft.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        holder.textMessageLeft.setMinWidth(0);
        holder.textMessageLeft.setMaxWidth(leftTextMaxWidthPx);

        holder.textMessageLeft.setVisibility(View.VISIBLE);
        holder.textDelMessageLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);
        holder.textHtmlMessageLeft.setVisibility(View.GONE);
        if (message.getEdit() == 1) {
            holder.textMessageLeft.setTextColor(textEditColor);
        } else {
            holder.textMessageLeft.setTextColor(textDefaultColor);
        }
        handleLeftForwardedMsgUI(holder, message, holder.textMessageFrameLeft);

        handleQuoteMsg(holder, msgContentBean, false);

        if (msgContentBean.isQuoteMsg()) {
            holder.frameQuoteLeft.setVisibility(View.VISIBLE);
            holder.textQuoteTitleLeft.setText(msgContentBean.getQuoteDisplayName());
            holder.textQuoteContentLeft.setText(msgContentBean.getQuoteContent());
        } else {
            holder.frameQuoteLeft.setVisibility(View.GONE);
        }

        // getParseMode() must not be null, because a switch on a null String throws
        // NullPointerException. Any mode other than "HTML" and "CUSTOM_STYLE" takes the default
        // branch.
        switch (msgContentBean.getParseMode()) {
            case "HTML":
                holder.textMessageLeft.setVisibility(View.GONE);
                String content2 = transferHtmlTag(msgContentBean.getMsg());
                holder.textHtmlMessageLeft.setVisibility(View.VISIBLE);
                // The flagged overload of Html.fromHtml exists only from API 24 (N). Older devices
                // use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(content2, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    holder.textHtmlMessageLeft.setText(Html.fromHtml(content2));
                }
                handleHtmlBackground(holder, false);
                break;
            default:
                if (msgContentBean.getLocationInfo() != null) {
                    holder.mapViewLayoutLeft.setVisibility(View.VISIBLE);

                    holder.mapViewLeft.setTag(msgContentBean.getLocationInfo());
                    File mediaDir = SecureCommApplication.getContext().getDir(ConstantUtil.getFilePath(PreferenceUtil.getInstance().getMainAccount(), "media"), Context.MODE_PRIVATE);
                    String filePath = Tools.getLocationImagePath(msgContentBean.getLocationInfo());
                    File fileImage = new File(mediaDir, filePath);
                    if (fileImage.exists()) {
                        SecureKeyUtil.getInstance();
                        String pathName = fileImage.getAbsolutePath();
                        // The cache key is the Base64 of the absolute path bytes. The rounded copy
                        // is looked up under the same key with the "_0_0" suffix.
                        pathName = SecureKeyUtil.encodeMessageToBase64(pathName.getBytes());
                        Bitmap hqBitmap = ImageCache.getInstance().getBitmapFromCache(pathName);

                        holder.mapImageViewLeft.setVisibility(View.VISIBLE);

                        if (hqBitmap == null) {
                            int vw = holder.mapViewLayoutLeft.getLayoutParams().width;
                            int vh = holder.mapViewLayoutLeft.getLayoutParams().height;
                            imageCache.newTask(context, holder.mapImageViewLeft).executeOnExecutor(Executors.getInstance(), fileImage.getAbsolutePath(), Integer.toString(vw), Integer.toString(vh), Long.toString(0), Long.toString(0));
                        } else {
                            Bitmap bitmap = imageCache.getBitmapFromCache(pathName + "_" + 0 + "_" + 0);
                            if (bitmap == null) {
                                // 8 dp corner radius in pixels, e.g. 16 px at density 2.0.
                                bitmap = Tools.getRoundedCornerBitmap(hqBitmap, (int) (8f * SecureCommApplication.getContext().getResources().getDisplayMetrics().density), false, false);
                            }
                            holder.mapImageViewLeft.setImageBitmap(bitmap);
                        }
                    } else {
                        // With no stored screenshot a live MapView is used. onCreate must run
                        // before getMapAsync, and the ready callback captures the map to
                        // fileImage's path, so later binds take the static image branch above.
                        holder.mapViewLeft.onCreate(null);
                        holder.mapViewLeft.setVisibility(View.VISIBLE);
                        holder.mapViewLeft.getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                MapsInitializer.initialize(context);
                                holder.map = googleMap;
                                setMapLocation(holder, false);
                                takeMapScreenShot(holder, fileImage.getAbsolutePath(), false);
                            }
                        });
                    }
                    // The frame loses its padding while the text keeps bubble padding, so the map
                    // reaches the frame edges.
                    holder.textMessageFrameLeft.setPadding(0, 0, 0, 0);
                    holder.textMessageLeft.setPadding(PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE, PADDING_BUBBLE);
                }
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                break;
            case "CUSTOM_STYLE":
                holder.textMessageLeft.setText(msgContentBean.getMsg());
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_SP, msgContentBean.getCustomFontSize());
                break;
        }

        String temp = msgContentBean.getMsg();
        // a message made of exactly two emoji characters is shown at double size
        if (temp.length() > 0 && RegexUtil.isEmojiCharacter(temp.charAt(0))) {
            int count = 0;
            for (int i = 0; i < temp.length(); i++) {
                int type = Character.getType(temp.charAt(i));
                if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) {
                    count = 3;
                    break;
                } else {
                    ++count;
                    if (count > 2) {
                        break;
                    }
                }
            }
            // count is the number of UTF-16 chars up to a third. A single emoji outside the Basic
            // Multilingual Plane, such as U+1F600, is one surrogate pair and gives 2, so it is
            // doubled. Two such emoji give 4 and "😀a" gives 3, so neither is doubled.
            if (count == 2) {
                // getTextSize() returns pixels, so the doubled value is set with COMPLEX_UNIT_PX.
                // With SP it would be scaled by the font density a second time.
                float size = holder.textMessageLeft.getTextSize() * 2;
                holder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                // The bubble background is dropped only when the row is not the highlighted
                // target, not forwarded and not a quote. getForwardFrom() must be non-null here.
                if (!(highLight && (holder.message.getGlobalId() == targetGlobalId)) && msgContentBean.getForwardFrom().isEmpty()
                        && !msgContentBean.isQuoteMsg()) {
                    holder.textMessageFrameLeft.setBackground(null);
                }
            }
        }

        checkKeywordAnimation(message, msgContentBean.getMsg());

        if (ConstantUtil.ENABLE_CHAT_MESSAGE_URL_PREVIEW &&
                !isBotSendHtml(msgContentBean, message)) {
            holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
            // A preview shows only for a message already parsed that has at least one link bean.
            // Otherwise parseMsg runs, and the preview stays hidden until a later bind.
            if (ParseLinksUtil.getInstance(account).checkMsgIsParsed(holder.message.getMsg())) {
                if (ParseLinksUtil.getInstance(account).checkMsgHasLink(holder.message.getMsg())) {
                    holder.urlPreviewFrameLayoutLeft.setVisibility(View.VISIBLE);
                    List<UrlPreviewLinksBean> urlPreviewLinksBeanList = ParseLinksUtil.getInstance(account).getUrlPreviewLinksBeanList(holder.message.getMsg());
                    if (urlPreviewLinksBeanList.size() > 0) {
                        handleUrlPreviewLinkLayoutLeft(holder, urlPreviewLinksBeanList);
                    } else {
                        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                    }
                } else {
                    holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
                }
            } else {
                if (ParseLinksUtil.getInstance(account).parseMsg(holder.message)) {
                    // Only the first text stored for a message id is kept.
                    if (!noLinkMsgMap.containsKey(holder.message.getId())) {
                        noLinkMsgMap.put(holder.message.getId(), holder.message.getMsg());
                    }
                }
            }
        }
    }

    /**
     * Renders a call placed by this user on the right. Statuses 0 to 3 show a label with the
     * cancelled icon, and 4 shows the duration with the call icon.
     */
    private void handleMsgTypeCallOwn(GroupChatMessageHolder holder, GroupChatMessage message) {
        LinearLayout messageFrame = holder.textMessageFrameRight;
        showContentFrameByType(holder, messageFrame);

        holder.textForwardFrameRight.setVisibility(View.GONE);

        holder.urlPreviewFrameLayoutRight.setVisibility(View.GONE);

        holder.framePostCommentRight.setVisibility(View.GONE);

        SpannableStringBuilder text = new SpannableStringBuilder();
        switch (message.getStatus()) {
            case 0:
                // The leading space is a placeholder. The ImageSpan over range 0 to 1 draws the
                // icon in its place, so the space must be appended before the label.
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_canceled));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 1:
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_declined));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 2:
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_missed));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 3:
                text.append(" ");
                text.append(mChatRoomActivity.getString(R.string.call_history_no_answer));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_cancelled), 0, 1, 0);
                break;
            case 4:
                // the message body holds the call duration
                text.append(" ");
                // For status 4 the body must be a decimal number, or Long.parseLong throws
                // NumberFormatException. Statuses outside 0 to 4 leave the text empty.
                text.append(getCountDownString(Long.parseLong(message.getMsg())));
                text.setSpan(new ImageSpan(mChatRoomActivity, R.drawable.recording_call), 0, 1, 0);
                break;
        }


        holder.textMessageRight.setText(text);
    }

    /**
     * Shows an incoming call row with empty text and the quote, forward, preview and comment
     * frames hidden.
     */
    private void handleMsgTypeCall(GroupChatMessageHolder holder) {
        LinearLayout messageFrame = holder.textMessageFrameLeft;
        showContentFrameByType(holder, messageFrame);
        holder.frameQuoteLeft.setVisibility(View.GONE);
        holder.textForwardFrameLeft.setVisibility(View.GONE);
        holder.urlPreviewFrameLayoutLeft.setVisibility(View.GONE);
        holder.framePostCommentLeft.setVisibility(View.GONE);

        SpannableStringBuilder text = new SpannableStringBuilder();

        holder.textMessageLeft.setText(text);
    }

    /**
     * Sizes the image detail frame and its time text together. An image narrower than detailWidth
     * gets the fixed width and a background chosen by forward type, and the method returns true.
     * Otherwise both take the image width with a transparent background and it returns false.
     */
    private boolean handleImageAndTextWidth(boolean isSendOut, GroupChatMessageHolder holder, GroupChatMessage message, int detailWidth, int imageWidth) {
        boolean changeBackground = false;
        RelativeLayout imageDetailFrame = isSendOut ? holder.imageDetailFrameRightLayout : holder.imageDetailFrameLeftLayout;
        TextView timeText = isSendOut ? holder.imageMsgRight : holder.imageMsgLeft;
        // The fixed 234 dp is converted to pixels, e.g. 702 px at density 3.0.
        int width = (int) (234 * context.getResources().getDisplayMetrics().density);
        if (imageWidth < detailWidth) {

            imageDetailFrame.getLayoutParams().width = width;
            timeText.getLayoutParams().width = width;

            if (getForwardType(message) == 0) {
                imageDetailFrame.setBackgroundResource(R.drawable.dialog_frame_square_gray);
            } else {
                imageDetailFrame.setBackgroundResource(R.color.imageMsgBackground);
            }

            changeBackground = true;
        } else {
            imageDetailFrame.getLayoutParams().width = imageWidth;
            imageDetailFrame.setBackgroundResource(R.color.transparent);

            timeText.getLayoutParams().width = imageWidth;
            changeBackground = false;
        }

        return changeBackground;
    }

    /**
     * Builds a throwaway MsgContentBean from the raw message. A non-empty gif key or gif path
     * marks a GIF.
     */
    private boolean isGifMessage(GroupChatMessage message) {
        MsgContentBean tempMsgContentBean = new MsgContentBean(message.getMsg(), message.getMsgType(), 0);

        if (!tempMsgContentBean.getGif_key().isEmpty() ||
                !tempMsgContentBean.getGif_path().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

}
