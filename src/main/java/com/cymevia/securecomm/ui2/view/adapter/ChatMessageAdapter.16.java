package com.cymevia.securecomm.ui2.view.adapter;
import android.graphics.Bitmap;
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
import androidx.constraintlayout.widget.ConstraintLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ChatMessage;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.data.GlobalData;
import com.cymevia.securecomm.mqtt.data.MsgContentBean;
import com.cymevia.securecomm.ui.holder.ChatMessageHolder;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.RegexUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.BaseActivity;
import com.cymevia.securecomm.ui2.view.listener.OnMediaClickListener;
import com.cymevia.securecomm.ui2.view.util.Tools;
import java.util.ArrayList;
import java.util.List;

/*
 * The adapter make the data connect to the stamp view
 */
public class ChatMessageAdapter extends BaseMessageAdapter
{
    private BaseActivity context;
    private String account;
    private ArrayList<ChatMessage> chatList;
    private OnMediaClickListener mediaClickListener;
    private Handler mHandler;
    /**
     * True while a delayed redraw for pending messages is queued in mHandler.
     */
    private boolean fNeedRefresh = false;
    private Contact contact;
    private long targetGlobalId;
    private boolean highLight;

    /*
     * do different action on the view, playing voice/show photo etc.
     */
    private void singleClick( ChatMessage chatMessage, boolean flagShowDialog )
    {
        // Posted to the UI thread, so callers may invoke this from any thread.
        context.runOnUiThread( ()->{

            // Type 3 goes to handleVoiceMsgPlayStatus and never reaches the listener.
            if ( chatMessage.getMsgType() == 3 )
            {
                handleVoiceMsgPlayStatus( chatMessage );
            }
            else if ( mediaClickListener != null )
            {
                if (flagShowDialog)
                    mediaClickListener.onMediaClick( chatMessage, true );
                else
                    mediaClickListener.onMediaClick( chatMessage, false );
            }
        } );
    }

    private void doubleClick( ChatMessage chatMessage )
    {
        // Bot contacts ignore double clicks. The contact field must be set before this runs.
        if ( contact.isBotAccount() )
            return;

        // The listed types never trigger onMediaDoubleClick. The listener check comes last, so a
        // null listener just does nothing.
        if ( chatMessage.getMsgType() != 1 &&
             chatMessage.getMsgType() != 900 &&
             chatMessage.getMsgType() != 901 &&
             chatMessage.getMsgType() != 902 &&
             chatMessage.getMsgType() != 903 &&
             chatMessage.getMsgType() != 904 &&
             chatMessage.getMsgType() != 700 &&
             chatMessage.getMsgType() != 701 &&
             chatMessage.getMsgType() != 906 &&
             chatMessage.getMsgType() != 702 &&
             mediaClickListener != null) {
            context.runOnUiThread(() -> mediaClickListener.onMediaDoubleClick(chatMessage));
        }
    }

    /**
     * Replaces only the first row with the same id. If no row matches, the list stays unchanged,
     * but the whole view still redraws.
     */
    public void updateMsgData( ChatMessage chatMessage )
    {
        for ( int i = 0; i < chatList.size(); i++ )
        {
            if ( chatList.get( i ).getId() == chatMessage.getId() )
            {
                chatList.set( i, chatMessage );
                break;
            }
        }
        notifyDataSetChanged();
    }

    private void handleMsgTypeSharePostOwn( ChatMessageHolder viewHolder, final ChatMessage chatMessage, MsgContentBean msgBean )
    {
        showContentFrameByType(viewHolder, viewHolder.sharePostFrameRight);
        enableDialogRightFrame( viewHolder, viewHolder.sharePostFrameRight );
        handlePostTextOwn(viewHolder, msgBean);
        handlePreviewImageOwn(viewHolder, msgBean);
        setThumbViewOwn(viewHolder, msgBean);
        handleLikeCountOwn(viewHolder, msgBean);

        String sSource = context.getString(R.string.msg_share_post_from, msgBean.getCreatorDisplayName());
        viewHolder.sharePostForwardFromRight.setText(sSource);
        viewHolder.sharePostForwardFrameRight.setVisibility(View.VISIBLE);
        viewHolder.sharePostFrameRight.setPadding(0,0,0,0);

        // fromDevice 3 always shows the schedule icon and hides the read text, whatever the
        // status.
        if (chatMessage.getFromDevice() == 3) {
            viewHolder.textRead.setVisibility(View.INVISIBLE);
            viewHolder.textRead.setText("");
            viewHolder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
            viewHolder.imgProgress.setVisibility(View.VISIBLE);
        } else {
            switch (chatMessage.getStatus()) {
                case 0:
                    viewHolder.textRead.setVisibility(View.INVISIBLE);
                    viewHolder.imgProgress.setVisibility(View.VISIBLE);

                    // Status 0 means not yet confirmed. After 900000 ms (15 minutes) since
                    // getTrTime the row shows the failure icon. Younger rows keep the sending icon
                    // and ask for a redraw in 10 s, so the 15-minute cutoff is checked again
                    // without any new data.
                    if ((SyncTimeUtil.getTime()-chatMessage.getTrTime()) > 900000L) {
                        viewHolder.imgProgress.setImageResource(R.drawable.chta_failure);
                    } else {
                        // The flag is shared by every row, so at most one delayed refresh is
                        // pending at a time. A screen with many pending rows still schedules a
                        // single notifyDataSetChanged every 10 s. The callback clears the flag
                        // first, so the redraw can schedule the next one.
                        if (!fNeedRefresh) {
                            fNeedRefresh = true;
                            mHandler.postDelayed(() -> {
                                        fNeedRefresh = false;
                                        notifyDataSetChanged();
                                    },
                                    10000);
                        }
                        viewHolder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                    }
                    break;

                case 1:
                case 2:
                    viewHolder.imgProgress.setVisibility(View.GONE);

                    // Statuses 1 and 2 show the read marker only for read-to-delete messages, with
                    // the countdown text.
                    if (chatMessage.isReadToDeleteMsg()) {
                        viewHolder.textRead.setVisibility(View.VISIBLE);
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                        String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                        viewHolder.textRead.setText(sReadDelete);
                    } else {
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        viewHolder.textRead.setVisibility(View.INVISIBLE);
                    }
                    break;

                case 3:
                    viewHolder.imgProgress.setVisibility(View.GONE);

                    viewHolder.textRead.setVisibility(View.VISIBLE);
                    // Status 3 always shows the read marker: a fire icon with countdown for
                    // read-to-delete, otherwise the read icon with no text.
                    if (chatMessage.isReadToDeleteMsg()) {
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0,0,0);
                        String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                        viewHolder.textRead.setText(sReadDelete);
                    }
                    else {
                        viewHolder.textRead.setText("");
                        viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0,0,0);
                    }
                    break;

                // Unknown statuses only clear the text; visibility and icons stay as the recycled
                // view had them.
                default:
                    viewHolder.textRead.setText("");
            }
        }
    }

    private void handleMsgTypeShareKanbanCard(
            ChatMessageHolder viewHolder, final ChatMessage chatMessage,
            MsgContentBean msgBean, boolean isOwn )
    {
        // isOwn picks the right-side views for own cards and the left-side views for incoming
        // ones.
        ViewGroup viewFrame = isOwn ?
                              viewHolder.shareKanbanCardFrameRight :
                              viewHolder.shareKanbanCardFrameLeft;
        TextView txtForwardFrom = isOwn ?
                                  viewHolder.shareKanbanCardForwardFromRight :
                                  viewHolder.shareKanbanCardForwardFromLeft;
        TextView txtTitle = isOwn ?
                            viewHolder.shareKanbanCardTitleTxtRight :
                            viewHolder.shareKanbanCardTitleTxtLeft;
        TextView txtTime = isOwn ?
                           viewHolder.shareKanbanCardTimeTxtRight :
                           viewHolder.shareKanbanCardTimeTxtLeft;
        LinearLayout delegateLayout = isOwn ?
                                      viewHolder.shareKanbanCardExecutorRight :
                                      viewHolder.shareKanbanCardExecutorLeft;

        showContentFrameByType(viewHolder, viewFrame);
        if (isOwn)
            enableDialogRightFrame( viewHolder, viewFrame );
        else
            enableDialogLeftFrame( viewHolder, viewFrame );

        txtTitle.setText(msgBean.getCardTitle());
        handleKanbanCardTimeStr( txtTime, msgBean );

        // The slots are looked up on every bind because the same holder may show the left or the
        // right card frame. setDelegateView reads these entries in this order, 0 to 7.
        viewHolder.delegateLayouts[0] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame1);
        viewHolder.delegateLayouts[1] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame2);
        viewHolder.delegateLayouts[2] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame3);
        viewHolder.delegateLayouts[3] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame4);
        viewHolder.delegateLayouts[4] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame5);
        viewHolder.delegateLayouts[5] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame6);
        viewHolder.delegateLayouts[6] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame7);
        viewHolder.delegateLayouts[7] = (RelativeLayout) delegateLayout.findViewById(R.id.delegateFrame8);
        List<BoardCardItem.DelegateBean> delegateBeans = msgBean.getDelegateBeans();
        if (delegateBeans != null && delegateBeans.size() > 0) {
            delegateLayout.setVisibility(View.VISIBLE);
            setDelegateView(viewHolder, delegateBeans);
        } else {
            delegateLayout.setVisibility(View.GONE);
        }

        String txtFrom = context.getString(R.string.item_kanban_card_from, msgBean.getKanbanTitle());
        txtForwardFrom.setText(txtFrom);

        // Send and read state is drawn only for own cards; incoming cards leave textRead and
        // imgProgress untouched.
        if (isOwn) {
            if (chatMessage.getFromDevice() == 3) {
                viewHolder.textRead.setVisibility(View.INVISIBLE);
                viewHolder.textRead.setText("");
                viewHolder.imgProgress.setImageResource(R.drawable.ic_schedule_small);
                viewHolder.imgProgress.setVisibility(View.VISIBLE);
            } else {
                switch (chatMessage.getStatus()) {
                    case 0:
                        viewHolder.textRead.setVisibility(View.INVISIBLE);
                        viewHolder.imgProgress.setVisibility(View.VISIBLE);

                        // Same rule as the shared-post branch: over 900000 ms pending shows
                        // failure; otherwise one shared 10 s redraw is queued through
                        // fNeedRefresh.
                        if ((SyncTimeUtil.getTime()-chatMessage.getTrTime()) > 900000L) {
                            viewHolder.imgProgress.setImageResource(R.drawable.chta_failure);
                        } else {
                            if (!fNeedRefresh) {
                                fNeedRefresh = true;
                                mHandler.postDelayed(() -> {
                                            fNeedRefresh = false;
                                            notifyDataSetChanged();
                                        },
                                        10000);
                            }
                            viewHolder.imgProgress.setImageResource(R.drawable.ic_sending_fill);
                        }
                        break;

                    case 1:
                    case 2:
                        viewHolder.imgProgress.setVisibility(View.GONE);

                        if (chatMessage.isReadToDeleteMsg()) {
                            viewHolder.textRead.setVisibility(View.VISIBLE);
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_fire_norma, 0, 0, 0);
                            String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            viewHolder.textRead.setText(sReadDelete);
                        } else {
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                            viewHolder.textRead.setVisibility(View.INVISIBLE);
                        }
                        break;

                    case 3:
                        viewHolder.imgProgress.setVisibility(View.GONE);

                        viewHolder.textRead.setVisibility(View.VISIBLE);
                        if (chatMessage.isReadToDeleteMsg()) {
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_fire, 0,0,0);
                            String sReadDelete = chatMessage.getReadToDeleteCountString(SyncTimeUtil.getTime());
                            viewHolder.textRead.setText(sReadDelete);
                        }
                        else {
                            viewHolder.textRead.setText("");
                            viewHolder.textRead.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_read, 0,0,0);
                        }
                        break;

                    default:
                        viewHolder.textRead.setText("");
                }
            }
        }

        viewFrame.setPadding(0,0,0,0);
    }
    private void setDelegateView( ChatMessageHolder viewHolder, List<BoardCardItem.DelegateBean> delegateBeans ){
        // Every slot is visited, and unused ones are hidden, so a recycled holder never keeps
        // avatars from an earlier card.
        for(int i=0; i< viewHolder.delegateLayouts.length; i++){
            if(delegateBeans.size()>i){
                if(i < 8){
                    viewHolder. delegateLayouts[i].setVisibility(View.VISIBLE);
                    viewHolder.delegateLayouts[i].getLayoutParams().width = getThumbUnitWidth();
                    viewHolder.delegateLayouts[i].getLayoutParams().height = getThumbUnitWidth();

                    ImageView bitmap = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateImg);
                    bitmap.setClipToOutline(true);

                    ConstraintLayout countLinear = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateCountLayout);
                    // The counter replaces the photo only when there are more than 8 delegates.
                    // With exactly 8, slot 7 shows the eighth photo.
                    if(i == 7 && delegateBeans.size()  > 8){
                        countLinear.setVisibility(View.VISIBLE);
                        bitmap.setVisibility(View.GONE);

                        // The last slot stands in for itself plus every delegate after it. For
                        // example, 10 delegates show photos in slots 0 to 6 and "+3" (10 - 8 + 1)
                        // in slot 7.
                        String cardCounts = "+" + (delegateBeans.size() - 8 + 1);
                        TextView dealCardCount = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateTxt);
                        dealCardCount.setText(cardCounts);
                    } else {
                        countLinear.setVisibility(View.GONE);
                        bitmap.setVisibility(View.VISIBLE);
                        getThumbBitmap(delegateBeans.get(i), bitmap);
                    }
                }else{
                    viewHolder.delegateLayouts[i].setVisibility(View.GONE);
                }
            }else{
                viewHolder.delegateLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * One delegate avatar slot is 24 dp square.
     */
    private int getThumbUnitWidth(){
        return Tools.dpToPx(24);
    }

    private void getThumbBitmap(BoardCardItem.DelegateBean delegrate, ImageView imageView){
        Bitmap photo =null;
        // Fallback order: the cached 24-size thumbnail if a key is set and the file exists, then
        // the generated picture if the cache returns null.
        if(delegrate.getUserName().equals(this.account)){
            if(!PreferenceUtil.getInstance().getThumbKey(this.account).isEmpty()
                    && checkPhotoExists(PictureUtil.getThumbPath(null,"s", this.account))){
                // The "24" size key matches the 24 dp slot size from getThumbUnitWidth.
                photo = ImageCache.getInstance().getBitmap(
                        PictureUtil.getThumbPath(null,"s", this.account)
                        ,String.valueOf(24));
                if(photo ==null){
                    photo = ImageCache.getInstance().getPhoto(this.account,
                            PreferenceUtil.getInstance().getNickName(this.account));
                }
            }else{
                photo = ImageCache.getInstance().getPhoto(this.account,
                        PreferenceUtil.getInstance().getNickName(this.account));
            }
        }else{
            // This local contact shadows the field; it is the delegate's contact, not the chat
            // partner.
            Contact contact = GlobalData.getInstance(this.account).getContact(delegrate.getUserName());
            if(contact!=null){
                if(contact.getPhotoKey()!=null && !contact.getPhotoKey().isEmpty()
                        && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", this.account))){
                    photo = ImageCache.getInstance().getBitmap(
                            PictureUtil.getThumbPath(contact.getAccountName(),"s", this.account),
                            String.valueOf(24));
                    if(photo ==null){
                        photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    }
                }else{
                    photo = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                }
            } else{
                // getPhoto must not be null. An empty value falls back to a picture built from the
                // user name and nick name.
                if(!delegrate.getPhoto().isEmpty()){
                    String photoUrl = String.format("https://ls3.photos.example/%s/", ServerConstant.PHOTO_DOC)+delegrate.getPhoto();
                    Tools.displayImageFromUrl(context, imageView, photoUrl);
                    // Returns before setImageBitmap, because photo is still null here and would
                    // overwrite what displayImageFromUrl puts in the view.
                    return;
                }else{
                    photo = ImageCache.getInstance().getPhoto(delegrate.getUserName(), delegrate.getNickName());
                }
            }
        }

        imageView.setImageBitmap(photo);
    }

    private void handleKanbanCardTimeStr(TextView txtTime,  MsgContentBean msgBean){
        String createTime = Tools.getDateTimeYMDStr(msgBean.getKanbanCardCreateTime());
        StringBuffer buffer = new StringBuffer();
        // A create time of 0 leaves the line empty. A modify time strictly later shows both times;
        // an equal or earlier one shows the create time only.
        if(msgBean.getKanbanCardCreateTime() == 0) {
            buffer.append("");
        }else {
            if (msgBean.getKanbanCardModifyTime() > msgBean.getKanbanCardCreateTime()){
                String modifyTime = Tools.getDateTimeYMDStr(msgBean.getKanbanCardModifyTime());
                buffer.append(context.getString(R.string.item_kanban_card_refresh_time, modifyTime, createTime));
            } else {
                buffer.append(context.getString(R.string.item_kanban_card_create_time, createTime));
            }
        }
        txtTime.setText(buffer.toString());
    }

    private void handleMsgTypeSharePost( ChatMessageHolder viewHolder, final ChatMessage chatMessage, MsgContentBean msgBean )
    {
        showContentFrameByType( viewHolder, viewHolder.sharePostFrameLeft );
        enableDialogLeftFrame( viewHolder, viewHolder.sharePostFrameLeft );

        msgBean.getNoteMsg();
        handlePostText(viewHolder, msgBean);

        handlePreviewImage(viewHolder, msgBean);
        setThumbView( viewHolder, msgBean );
        handleLikeCount(viewHolder, msgBean);

        // Both text views are reset before the switch because the HTML case swaps them, and the
        // holder may come from another row.
        viewHolder.textMessageLeft.setVisibility(View.VISIBLE);
        viewHolder.textHtmlMessageLeft.setVisibility(View.GONE);

        String sSource = context.getString( R.string.msg_share_post_from, msgBean.getCreatorDisplayName());
        viewHolder.sharePostForwardFromLeft.setText(sSource);
        viewHolder.sharePostForwardFrameLeft.setVisibility(View.VISIBLE);

        switch( msgBean.getParseMode() )
        {
            case "CUSTOM_STYLE":
                viewHolder.textMessageLeft.setText( msgBean.getMsg());
                viewHolder.textMessageLeft.setTextSize( TypedValue.COMPLEX_UNIT_SP, msgBean.getCustomFontSize() );

                break;
            case "HTML":
                viewHolder.textMessageLeft.setVisibility( View.GONE );
                viewHolder.textHtmlMessageLeft.setVisibility( View.VISIBLE );
                String sBody = transferHtmlTag(msgBean.getMsg());
                // The flag overload of fromHtml exists only from API 24; older releases use the
                // single-argument form.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
                    viewHolder.textHtmlMessageLeft.setText(
                            Html.fromHtml( sBody, Html.FROM_HTML_MODE_COMPACT ));
                else
                    viewHolder.textHtmlMessageLeft.setText( Html.fromHtml( sBody ));
                break;

            default:
                viewHolder.textMessageLeft.setText( msgBean.getMsg() );
                break;
            }

            //If message is a single emoji (two chars), make it as big font
            String s = msgBean.getMsg();
            // A message counts as a single emoji only when it starts with an emoji char and has
            // exactly two chars, each a surrogate or OTHER_SYMBOL. "😀" is one surrogate pair, so
            // the count is 2 and the text is enlarged. A one-char symbol counts 1 and is left
            // alone.
            if (s.length() > 0 && RegexUtil.isEmojiCharacter(s.charAt(0))) {
                int nEmojiLen = 0;
                for (int i=0; i<s.length(); i++) {
                    int chType = Character.getType(s.charAt(i));
                    if ((chType == Character.SURROGATE) || (chType == Character.OTHER_SYMBOL)) {
                        nEmojiLen++;
                        // 3 is used as a marker for "not a single emoji", so any length above 2
                        // ends the scan early.
                        if (nEmojiLen > 2) {
                            //Not smile, not process
                            nEmojiLen = 3;
                            break;
                        }
                        continue;
                    } else {
                        //Not smile, not process
                        nEmojiLen = 3;
                        break;
                    }
                }

                if (nEmojiLen == 2 ) {
                    //Smile or Animated Smile
                    float textSize = viewHolder.textMessageLeft.getTextSize() * 2;
                    viewHolder.textMessageLeft.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                    // The bubble background is kept while this row is the highlighted target, and
                    // for forwarded or quoted messages.
                    if (!highLight || viewHolder.message.getGlobalId() != targetGlobalId) {
                        if (msgBean.getForwardFrom().isEmpty() && !msgBean.isQuoteMsg()) {
                            //Emoji message without frame
                            viewHolder.textMessageFrameLeft.setBackground(null);
                        }
                    }
                }
            }

        viewHolder.sharePostFrameLeft.setPadding(0,0,0,0);
    }

    private void handlePostText(ChatMessageHolder viewHolder, MsgContentBean msgBean)
    {
        // Note text wins over the file name. Its colour depends on whether the note also carries a
        // file or image.
        if (!msgBean.getNoteMsg().isEmpty()) {
            if (msgBean.isNoteHaveFile() || msgBean.isNoteHaveImage()) {
                viewHolder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
            } else {
                viewHolder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_menu));
            }
            viewHolder.sharePostContentTxtLeft.setText(msgBean.getNoteMsg());
        } else {
            if (msgBean.isNoteHaveFile()) {
                viewHolder.sharePostContentTxtLeft.setTextColor(Tools.getAttrColor(context, R.attr.color_text_post));
                // The name is trimmed and lowercased, and a paperclip emoji is appended.
                String fileName = msgBean.getNoteFileName().trim().toLowerCase();
                int separatorIndex = fileName.contains(".") ? fileName.lastIndexOf(".") : fileName.length();
                String sFileExt = fileName.substring(separatorIndex);
                viewHolder.sharePostContentTxtLeft.setText(fileName+"\uD83D\uDCCE");
            } else {
                viewHolder.sharePostContentTxtLeft.setText("");
            }
        }
    }

}
