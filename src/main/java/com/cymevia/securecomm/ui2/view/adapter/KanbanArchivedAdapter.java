/*
 * Shows archived board cards in a RecyclerView, with one placeholder row when the list is empty
 * and a progress row for any null entry. setData replaces the backing list; getItemCount and
 * getItemViewType pick each row's kind, onCreateViewHolder inflates the matching layout, and
 * onBindViewHolder fills a card row from its BoardCardItem. Binding decrypts each card's payload
 * only once, through getCardMessage and decodeCardMsg, and caches the text on the item itself.
 * Assignee avatars come from the per-account contact database, which gains a new contact (and a
 * profile request) for an unknown account name. A tap on a card calls the EventListener directly,
 * so setEventListener must run before rows can be tapped.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Extends the raw RecyclerView.Adapter so one adapter can return three different holder classes;
 * binding tells them apart with instanceof checks.
 */
public class KanbanArchivedAdapter extends RecyclerView.Adapter {

    /**
     * Row kinds from getItemViewType: EMPTY only when the list has no items at all, LOADING for a
     * null entry, DATA for any other entry.
     */
    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_LOADING = 1;
    private static final int VIEW_TYPE_DATA = 2;
    private static final String TAG = "KanbanArchivedAdapter";
    private final static int thumbSize = 36;
    /**
     * Starts empty, so before the first setData call the adapter reports one row and shows the
     * empty placeholder.
     */
    private ArrayList<BoardCardItem> boardCardItems = new ArrayList<>();
    private EventListener eventListener;
    /**
     * Account name that selects the per-account database and MQTT client, and that getThumbBitmap
     * compares against to find the user's own avatar.
     */
    private String account;
    /**
     * Used during binding for theme colours, strings and image loading; onCreateViewHolder uses
     * the parent view's context instead.
     */
    private Context context;
    /**
     * Room whose post AES key decodeCardMsg fetches to decrypt card payloads.
     */
    private String roomId;
    /**
     * Pixel width forced onto each card's outer layout on every bind.
     */
    private int layoutWidth;

    public KanbanArchivedAdapter(Context context, String accountName, String roomId, int layoutWidth) {
        account = accountName;
        this.context = context;
        this.roomId = roomId;
        this.layoutWidth = layoutWidth;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the rows, but the
     * BoardCardItem objects are shared and getCardMessage writes its decode cache into them. A
     * null argument throws from the ArrayList copy constructor; notifyDataSetChanged rebinds every
     * row.
     */
    public void setData(ArrayList<BoardCardItem> boardCardItems) {
        this.boardCardItems = new ArrayList<>(boardCardItems);
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
        View view;
        // This local shadows the context field; inflation uses the parent's context so the
        // inflated views get the parent's theme.
        final Context context = viewGroup.getContext();
        if (type == VIEW_TYPE_EMPTY) {
            view = LayoutInflater.from(context).inflate(R.layout.item_kanban_archived_empty_layout, viewGroup, false);
            return new EmptyViewHolder(view);
        } else if (type == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_progressbar, viewGroup, false);
            return new ViewHolderLoading(v);
        } else {
            // Any type other than EMPTY and LOADING, in practice VIEW_TYPE_DATA, gets the card
            // layout.
            view = LayoutInflater.from(context).inflate(R.layout.item_board_card, viewGroup, false);
            return new ViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolder) {
            final ViewHolder viewHolderChat = (ViewHolder) viewHolder;
            // Card holders are only created when the list is not empty, so the position is a valid
            // index here.
            final BoardCardItem boardCardItem = boardCardItems.get(position);
            viewHolderChat.kanbanCardTitleTxt.setText(boardCardItem.getTitle());
            // Content stays empty when there is no payload, and getCardMessage also returns empty
            // when decryption or JSON parsing fails; empty content hides the text view.
            String displayContent = "";
            if (boardCardItem.getPayload() != null) {
                displayContent = getCardMessage(boardCardItem, roomId);
            }
            if (displayContent.isEmpty()) {
                viewHolderChat.kanbanCardContentTxt.setVisibility(View.GONE);
            } else {
                viewHolderChat.kanbanCardContentTxt.setVisibility(View.VISIBLE);
                viewHolderChat.kanbanCardContentTxt.setText(displayContent);
            }
            // Width, text sizes and icon sizes are written on every bind instead of relying only
            // on the card layout's XML values.
            viewHolderChat.kanbanCardLayout.getLayoutParams().width = layoutWidth;
            viewHolderChat.kanbanCardLayout.setForegroundGravity(Gravity.CENTER_HORIZONTAL);
            viewHolderChat.kanbanCardTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            viewHolderChat.kanbanCardContentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
            viewHolderChat.kanbanCardExpireTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            viewHolderChat.kanbanCardFolderImg.getLayoutParams().width = Tools.dpToPx(32);
            viewHolderChat.kanbanCardFolderImg.getLayoutParams().height = Tools.dpToPx(32);
            viewHolderChat.kanbanCardExpireImg.getLayoutParams().width = Tools.dpToPx(16);
            viewHolderChat.kanbanCardExpireImg.getLayoutParams().height = Tools.dpToPx(16);


            // A colour of 0 uses the default rounded drawable; any other value names a theme
            // attribute, so colour 3 looks up "chat_bubble_3" and builds a custom background from
            // it with all four numeric arguments set to 4.
            final int backgroundColor = boardCardItem.getColor();
            String attr = "chat_bubble_" + backgroundColor;
            if (backgroundColor == 0) {
                viewHolderChat.kanbanCardItemLayout.setBackgroundResource(R.drawable.round_background_kanban_item);
            } else {
                viewHolderChat.kanbanCardItemLayout.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attr), 4, 4, 4, 4));
            }
            // An expire of 0 means the card has no deadline, so the badge is hidden and its text
            // cleared.
            if (boardCardItem.getExpire() == 0) {
                viewHolderChat.kanbanCardExpireTxt.setText("");
                viewHolderChat.kanbanCardExpireLayout.setVisibility(View.GONE);
                viewHolderChat.kanbanCardExpireImg.setVisibility(View.INVISIBLE);
            } else {
                // Overdue cards get a red badge, white text and white icon tint, with the overdue
                // label placed before the formatted date.
                if (isCardExpire(boardCardItem.getExpire())) {
                    viewHolderChat.kanbanCardExpireBg.setBackgroundResource(R.color.colorButtonRed);
                    viewHolderChat.kanbanCardExpireTxt.setTextColor(context.getResources().getColor(R.color.colorWhite));
                    ImageViewCompat.setImageTintList(viewHolderChat.kanbanCardExpireImg, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorWhite)));
                    viewHolderChat.kanbanCardExpireTxt.setText(context.getString(R.string.item_overdue) + " " + Tools.getDateTimeYMDHMStr(boardCardItem.getExpire()));
                } else {
                    // A card that is not yet due gets a badge background matching the card's own
                    // colour, built the same way as the card background above.
                    if (backgroundColor == 0) {
                        viewHolderChat.kanbanCardExpireBg.setBackgroundColor(Tools.getAttrColor(context, R.attr.kanban_card_bg));
                    } else {
                        viewHolderChat.kanbanCardExpireBg.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attr), 4, 4, 4, 4));
                    }
                    viewHolderChat.kanbanCardExpireTxt.setTextColor(Tools.getAttrColor(context, R.attr.color_text_desc));
                    ImageViewCompat.setImageTintList(viewHolderChat.kanbanCardExpireImg, ColorStateList.valueOf(Tools.getAttrColor(context, R.attr.color_text_desc)));
                    viewHolderChat.kanbanCardExpireTxt.setText(Tools.getDateTimeYMDHMStr(boardCardItem.getExpire()));
                }
                viewHolderChat.kanbanCardExpireLayout.setVisibility(View.VISIBLE);
                viewHolderChat.kanbanCardExpireImg.setVisibility(View.VISIBLE);
            }
            //檢查清單
            if (boardCardItem.getChecklistCount() != null && boardCardItem.getChecklistCount().getTotal() > 0) {
                int total = boardCardItem.getChecklistCount().getTotal();
                int checked = boardCardItem.getChecklistCount().getChecked();
                viewHolderChat.kanbanCardCheckIconLayout.setVisibility(View.VISIBLE);
                viewHolderChat.kanbanCardCheckCountTxt.setText(String.format("%d/%d", checked, total));
            } else {
                viewHolderChat.kanbanCardCheckIconLayout.setVisibility(View.GONE);
            }

            //封面
            String coverObject = boardCardItem.getCoverObject();
            // A cover string longer than two characters is an object key appended to the S3 base
            // URL and loaded as an image. One or two characters are parsed as a colour number: "7"
            // looks up "chat_bubble_7", "0" hides all three cover views, and a non-number such as
            // "ab" throws NumberFormatException, which is caught and also hides them.
            if (coverObject != null && !coverObject.isEmpty()) {
                if (coverObject.length() > 2) {//服務器文件
                    String coverUrl = ServerConstant.getServerS3() + coverObject;
                    viewHolderChat.kanbanCardPreviewImg.setVisibility(View.VISIBLE);
                    viewHolderChat.kanbanCardPreviewMask.setVisibility(View.VISIBLE);
                    viewHolderChat.kanbanCardPreviewColor.setVisibility(View.GONE);
                    Tools.displayImageFromUrl(context, viewHolderChat.kanbanCardPreviewImg, coverUrl);
                } else {//顏色
                    try {
                        int color = Integer.parseInt(coverObject);
                        String attrColor = "chat_bubble_" + color;
                        if (color == 0) {
                            viewHolderChat.kanbanCardPreviewImg.setVisibility(View.GONE);
                            viewHolderChat.kanbanCardPreviewMask.setVisibility(View.GONE);
                            viewHolderChat.kanbanCardPreviewColor.setVisibility(View.GONE);
                        } else {
                            // The colour strip's background uses the arguments 4, 4, 0, 0, unlike
                            // the 4, 4, 4, 4 of the card background.
                            viewHolderChat.kanbanCardPreviewColor.setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(context, attrColor), 4, 4, 0, 0));
                            viewHolderChat.kanbanCardPreviewImg.setVisibility(View.GONE);
                            viewHolderChat.kanbanCardPreviewMask.setVisibility(View.GONE);
                            viewHolderChat.kanbanCardPreviewColor.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        viewHolderChat.kanbanCardPreviewImg.setVisibility(View.GONE);
                        viewHolderChat.kanbanCardPreviewMask.setVisibility(View.GONE);
                        viewHolderChat.kanbanCardPreviewColor.setVisibility(View.GONE);
                    }
                }
            } else {
                viewHolderChat.kanbanCardPreviewImg.setVisibility(View.GONE);
                viewHolderChat.kanbanCardPreviewMask.setVisibility(View.GONE);
                viewHolderChat.kanbanCardPreviewColor.setVisibility(View.GONE);
            }

            // Photos are files whose extension is .jpg, .png or .gif, and all other files are
            // counted separately; 5 files with 2 images give a photo count of 2 and a file count
            // of 3.
            if (boardCardItem.getKanbanFileBeanList().size() > 0) {
                int photoCount = getKanbanPhotoList(boardCardItem.getKanbanFileBeanList()).size();
                int fileCount = boardCardItem.getKanbanFileBeanList().size() - photoCount;
                if (photoCount > 0) {
                    viewHolderChat.kanbanCardPhotoIconLayout.setVisibility(View.VISIBLE);
                    viewHolderChat.kanbanCardPhotoCountTxt.setText(String.valueOf(photoCount));
                } else {
                    viewHolderChat.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
                }

                if (fileCount > 0) {
                    viewHolderChat.kanbanCardFileIconLayout.setVisibility(View.VISIBLE);
                    viewHolderChat.kanbanCardFileCountTxt.setText(String.valueOf(fileCount));
                } else {
                    viewHolderChat.kanbanCardFileIconLayout.setVisibility(View.GONE);
                }

            } else {
                // With no files, this branch also hides the cover image and mask even when a
                // server cover was shown above, while the colour strip keeps the state set above.
                viewHolderChat.kanbanCardPreviewImg.setVisibility(View.GONE);
                viewHolderChat.kanbanCardPreviewMask.setVisibility(View.GONE);
                viewHolderChat.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
                viewHolderChat.kanbanCardFileIconLayout.setVisibility(View.GONE);
            }
            // The listener is replaced on each bind and captures this row's item, so a recycled
            // holder reports the card it currently shows.
            viewHolderChat.kanbanCardLayout.setOnClickListener(view -> {
                eventListener.clickBoardCard(boardCardItem);
            });

            //成員
            List<BoardCardItem.DelegateBean> delegateList = boardCardItem.getDelegateBeanList();
            if (delegateList.size() > 0) {
                viewHolderChat.kanbanCardExcutorListLayout.setVisibility(View.VISIBLE);
                setDelegateView(viewHolderChat, delegateList);
            } else {
                viewHolderChat.kanbanCardExcutorListLayout.setVisibility(View.GONE);
            }
        } else if (viewHolder instanceof ViewHolderLoading) {
            ViewHolderLoading loadingViewHolder = (ViewHolderLoading) viewHolder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    /**
     * Compares the extension returned by Tools.getFileExt exactly against ".jpg", ".png" and
     * ".gif"; the result is a new list, so the item's own list is not changed.
     */
    private ArrayList<BoardCardItem.KanbanFileBean> getKanbanPhotoList(List<BoardCardItem.KanbanFileBean> kanbanFileBeanList) {
        ArrayList<BoardCardItem.KanbanFileBean> photos = new ArrayList<>();
        for (BoardCardItem.KanbanFileBean bean : kanbanFileBeanList) {
            if (Tools.getFileExt(bean.getFilename()).equals(".jpg") || Tools.getFileExt(bean.getFilename()).equals(".png") || Tools.getFileExt(bean.getFilename()).equals(".gif")) {
                photos.add(bean);
            }
        }
        return photos;
    }

    /**
     * The first call decrypts the payload and sets hasDecoded to true even when decryption yields
     * nothing, so an empty result is not retried. If the JSON step throws, the flag stays false
     * and the next bind tries again. Later calls return the text cached on the item, so rebinding
     * during scrolling does no further crypto work. Protected so a subclass can replace the
     * decoding.
     */
    protected String getCardMessage(BoardCardItem boardCardItem, String roomId) {
        String displayContent = "";
        if (!boardCardItem.getHasDecoded()) {
            try {
                String decodeMessageData = decodeCardMsg(boardCardItem.getPayload(), roomId);
                if (!decodeMessageData.isEmpty()) {
                    // The decrypted text is itself JSON, and only its "msg" field is displayed,
                    // defaulting to empty when absent.
                    JSONObject jsonObject = new JSONObject(decodeMessageData);
                    displayContent = jsonObject.optString("msg", "");
                    boardCardItem.setDisplayContent(displayContent);
                }
                boardCardItem.setHasDecoded(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            displayContent = boardCardItem.getDisplayContent();
        }
        return displayContent;
    }

    /**
     * The payload is JSON holding "hash_content_key" and "hash_content". The room's post AES key
     * is shuffled with hash_content_key into two hex strings: the first becomes the AES key bytes
     * and the second the IV, which then decrypt hash_content. Any failure, such as a missing
     * field, bad hex or a decryption error, is swallowed and gives an empty string.
     */
    protected String decodeCardMsg(String payload, String roomId) {
        try {
            String postAesKey = DataManager.getInstance().getPostAesKey(roomId);
            JSONObject object = new JSONObject(payload);
            String hashContentKey = object.getString("hash_content_key");
            String key = postAesKey;
            String[] shuffleKey = SecureKeyUtil.getInstance().keyShuffle(key, hashContentKey);
            byte[] decodeKey = SecureKeyUtil.getInstance().convertHexStringToByte(shuffleKey[0]);
            byte[] ivData = SecureKeyUtil.getInstance().convertHexStringToByte(shuffleKey[1]);

            String hashContent = object.getString("hash_content");
            return SecureKeyUtil.getInstance().decryptAESMessage(decodeKey, ivData, hashContent);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * Uses the synced clock rather than the device clock, and the comparison is strict, so a card
     * whose expire equals the current time is not yet overdue.
     */
    private boolean isCardExpire(long expire) {
        return SyncTimeUtil.getTime() > expire;
    }

    /**
     * Walks all ten avatar frames, but at most eight are ever shown; frames past the list size or
     * at index 8 and above are hidden. With more than eight assignees, frame 7 shows a count
     * instead of an avatar, N = size − 7, so 12 assignees give avatars in frames 0–6 and "+5" in
     * frame 7. With exactly eight, frame 7 shows the eighth avatar.
     */
    private void setDelegateView(ViewHolder viewHolderChat, List<BoardCardItem.DelegateBean> delegateBeanList) {
        for (int index = 0; index < viewHolderChat.delegateLayouts.length; index++) {
            if (delegateBeanList.size() > index) {
                if (index < 8) {
                    viewHolderChat.delegateLayouts[index].setVisibility(View.VISIBLE);
                    // Each visible frame is a square of the thumb unit size, 24dp on each side.
                    viewHolderChat.delegateLayouts[index].getLayoutParams().width = getThumbUnitWidth();
                    viewHolderChat.delegateLayouts[index].getLayoutParams().height = getThumbUnitWidth();
                    ImageView imageView = viewHolderChat.delegateLayouts[index].findViewById(R.id.kanbanCardDelegateImg);
                    // Clipping to the outline makes the bitmap follow the shape of the image
                    // view's background.
                    imageView.setClipToOutline(true);
                    ConstraintLayout delegateCountLayout = viewHolderChat.delegateLayouts[index].findViewById(R.id.kanbanCardDelegateCountLayout);

                    if (index == 7 && delegateBeanList.size() > 8) {
                        int count = delegateBeanList.size() - (8 - 1);
                        delegateCountLayout.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.GONE);
                        String countStr = "+" + count;
                        TextView countTxt = viewHolderChat.delegateLayouts[index].findViewById(R.id.kanbanCardDelegateTxt);
                        countTxt.setText(countStr);
                        // When the overflow count is shown, the card's content text is also set to
                        // 13; the next bind resets it to 17sp before this method runs again.
                        viewHolderChat.kanbanCardContentTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                    } else {
                        delegateCountLayout.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                        BoardCardItem.DelegateBean delegateBean = delegateBeanList.get(index);
                        // This lookup may insert a contact and start a profile request; a null
                        // contact gives a null bitmap, which clears any avatar left from a
                        // recycled row.
                        Contact contact = getOrCreateContact(delegateBean.getUserName(), delegateBean.getUserId());
                        Bitmap bitmap = contact != null ? getThumbBitmap(contact) : null;
                        imageView.setImageBitmap(bitmap);
                    }
                } else {
                    viewHolderChat.delegateLayouts[index].setVisibility(View.GONE);
                }
            } else {
                viewHolderChat.delegateLayouts[index].setVisibility(View.GONE);
            }
        }
    }

    /**
     * For the signed-in account, a stored thumb file is used only when a thumb key is saved and
     * the file exists; otherwise ImageCache.getPhoto is called with the account and its saved
     * nickname. For other contacts, the thumb file is used when the contact has a photo key and
     * the file exists, and getPhoto with the display name is the fallback when the key is missing,
     * the file is absent or the cached bitmap comes back null.
     */
    private Bitmap getThumbBitmap(Contact contact) {
        Bitmap cBitmap;
        if (contact.getAccountName().equals(account)) {
            String thumbObject = PreferenceUtil.getInstance().getThumbKey(account);
            if (!thumbObject.isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                cBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
            } else {
                cBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance()
                        .getNickName(account));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                cBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(24));
                if (cBitmap == null) {
                    cBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                }
            } else {
                cBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            }
        }
        return cBitmap;
    }

    /**
     * With no account name, the contact is looked up only by user id, nothing is inserted, and the
     * result may be null. With an account name, a missing contact is inserted using the account
     * name for both name arguments, an empty string, the user id and two false flags. The
     * account's MQTT client is then asked to fetch that user's profile.
     */
    protected Contact getOrCreateContact(String accountName, long userId) {
        Contact contact = null;
        if (accountName == null) {
            contact = SecureCommDBManager.getInstance(account).getContactByUserId(userId);
        } else {
            contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
            if (contact == null) {
                contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", userId, false, false);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
            }
        }
        return contact;
    }

    /**
     * Converts 24dp to pixels through Tools.dpToPx; used for both the width and the height of each
     * avatar frame.
     */
    private int getThumbUnitWidth() {
        return Tools.dpToPx(24);
    }

    /**
     * Falls back to the raw user name when no contact with that account name is stored.
     */
    private String getDisplayName(String userName) {
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userName);
        if (contact != null) {
            return contact.getNameForDisplay();
        } else {
            return userName;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list still reports one row, so that the empty placeholder is drawn.
        if (boardCardItems.size() == 0) {
            return 1;
        } else {
            return boardCardItems.size();
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Null entries in the list become loading rows, which lets a caller append null to show a
        // progress spinner at that position.
        if (boardCardItems.size() == 0) {
            return VIEW_TYPE_EMPTY;
        } else {
            if (boardCardItems.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_DATA;
            }
        }
    }

    /**
     * Needed before any card row is tapped, because the click handler calls the listener without
     * checking for null.
     */
    public void setEventListener(KanbanArchivedAdapter.EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Static holder that looks up every card view once at creation, so binding avoids repeated
     * findViewById calls.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * Its length of 10 bounds the loop in setDelegateView, and the slots map in order to
         * delegateFrame1 through delegateFrame10.
         */
        RelativeLayout[] delegateLayouts = new RelativeLayout[10];
        TextView kanbanCardTitleTxt;
        TextView kanbanCardContentTxt;
        LinearLayout kanbanCardItemLayout;
        ImageView kanbanCardExpireImg;
        CardView kanbanCardExpireLayout;
        TextView kanbanCardExpireTxt;
        CardView kanbanCardLayout;
        ImageView kanbanCardFolderImg;
        LinearLayout kanbanCardExpireBg;
        LinearLayout kanbanCardExcutorListLayout;
        ImageView kanbanCardPreviewImg;
        private ImageView kanbanCardPreviewMask;
        private ImageView kanbanCardPreviewColor;
        LinearLayout kanbanCardFilePhotoLayout;
        LinearLayout kanbanCardPhotoIconLayout;
        LinearLayout kanbanCardFileIconLayout;
        TextView kanbanCardPhotoCountTxt;
        TextView kanbanCardFileCountTxt;
        LinearLayout kanbanCardCheckIconLayout;
        TextView kanbanCardCheckCountTxt;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            kanbanCardTitleTxt = itemView.findViewById(R.id.kanbanCardTitleTxt);
            kanbanCardContentTxt = itemView.findViewById(R.id.kanbanCardContentTxt);
            kanbanCardItemLayout = itemView.findViewById(R.id.kanbanCardItemLayout);
            kanbanCardExpireImg = itemView.findViewById(R.id.kanbanCardExpireImg);
            kanbanCardExpireLayout = itemView.findViewById(R.id.kanbanCardExpireLayout);
            kanbanCardExpireTxt = itemView.findViewById(R.id.kanbanCardExpireTxt);
            kanbanCardLayout = itemView.findViewById(R.id.kanbanCardLayout);
            kanbanCardFolderImg = itemView.findViewById(R.id.kanbanCardFolderImg);
            kanbanCardExpireBg = itemView.findViewById(R.id.kanbanCardExpireBg);
            kanbanCardExcutorListLayout = itemView.findViewById(R.id.kanbanCardExcutorListLayout);
            // The mask and colour strip start hidden, and the cover logic in onBindViewHolder sets
            // them again on every bind.
            kanbanCardPreviewMask = itemView.findViewById(R.id.kanbanCardPreviewMask);
            kanbanCardPreviewMask.setVisibility(View.GONE);
            kanbanCardPreviewColor = itemView.findViewById(R.id.kanbanCardPreviewColor);
            kanbanCardPreviewColor.setVisibility(View.GONE);

            delegateLayouts[0] = itemView.findViewById(R.id.delegateFrame1);
            delegateLayouts[1] = itemView.findViewById(R.id.delegateFrame2);
            delegateLayouts[2] = itemView.findViewById(R.id.delegateFrame3);
            delegateLayouts[3] = itemView.findViewById(R.id.delegateFrame4);
            delegateLayouts[4] = itemView.findViewById(R.id.delegateFrame5);
            delegateLayouts[5] = itemView.findViewById(R.id.delegateFrame6);
            delegateLayouts[6] = itemView.findViewById(R.id.delegateFrame7);
            delegateLayouts[7] = itemView.findViewById(R.id.delegateFrame8);
            delegateLayouts[8] = itemView.findViewById(R.id.delegateFrame9);
            delegateLayouts[9] = itemView.findViewById(R.id.delegateFrame10);
            kanbanCardPreviewImg = itemView.findViewById(R.id.kanbanCardPreviewImg);
            kanbanCardFilePhotoLayout = itemView.findViewById(R.id.kanbanCardFilePhotoLayout);
            kanbanCardPhotoIconLayout = itemView.findViewById(R.id.kanbanCardPhotoIconLayout);
            kanbanCardFileIconLayout = itemView.findViewById(R.id.kanbanCardFileIconLayout);
            kanbanCardPhotoCountTxt = itemView.findViewById(R.id.kanbanCardPhotoCountTxt);
            kanbanCardFileCountTxt = itemView.findViewById(R.id.kanbanCardFileCountTxt);
            kanbanCardCheckIconLayout = itemView.findViewById(R.id.kanbanCardCheckIconLayout);
            kanbanCardCheckCountTxt = itemView.findViewById(R.id.kanbanCardCheckCountTxt);
        }
    }


    /**
     * Holds only the progress bar, which binding sets to indeterminate.
     */
    class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public ViewHolderLoading(View view) {
            super(view);
            progressBar = view.findViewById(R.id.itemProgressbar);
        }
    }

    /**
     * The empty placeholder has no dynamic content, so onBindViewHolder leaves this holder
     * untouched.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(@NonNull View itemView) {
            super(itemView);

        }
    }

    /**
     * Receives the BoardCardItem of the row whose card layout was tapped.
     */
    public interface EventListener {
        void clickBoardCard(BoardCardItem boardCardItem);
    }

}
