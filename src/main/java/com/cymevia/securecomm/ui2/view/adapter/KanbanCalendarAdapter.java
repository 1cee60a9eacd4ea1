/*
 * Binds a list of board cards, interleaved with date section headers, into a RecyclerView, picking
 * the row layout from each item's section flag. For a card row, onBindViewHolder fills in the
 * title, the decrypted message, the expiry badge, the checklist count, the photo preview and
 * attachment counters, up to ten delegate avatars and up to twenty tags, passing parts of the work
 * to private helpers. Message text is decrypted with the room's post key once per item and then
 * stored on the item. Delegates are resolved to local contacts, and a contact is created and its
 * profile requested when none exists. A section whose title matches the date given to
 * highlightTargetDate shakes once, and the highlight is then cleared.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.databinding.ItemBoardCardCalendarBinding;
import com.cymevia.securecomm.databinding.ItemBoardCardCalendarSectionBinding;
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

public class KanbanCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder: 1 is a
     * card row and 0 is a section header.
     */
    private final int VIEW_ITEM = 1;
    private final int VIEW_SECTION = 0;
    /**
     * Highlight state set by highlightTargetDate; isHighlight is reset to false by the first
     * matching section bind, so one call gives at most one shake.
     */
    private boolean isHighlight;
    private String highlightDate;
    private int highlightIndex;
    private OnItemClickListener mOnItemClickListener;
    private final static String TAG = KanbanCalendarAdapter.class.getSimpleName();
    private Context ctx;

    private String account;
    private String roomId;

    private List<BoardCardItem> items = new ArrayList<>();
    /**
     * Matches the ten delegate frames in OriginalViewHolder; the last visible frame turns into a
     * "+N" counter when a card has more delegates than this.
     */
    private int maxDelegateCount = 10;

    private static final int thumbSize = 46;


    /**
     * Keeps the caller's list itself, so later edits to that list show up here; setData instead
     * works on its own copy.
     */
    public KanbanCalendarAdapter(Context ctx, List<BoardCardItem> data, String account, String roomId) {
        this.items = data;
        this.ctx = ctx;
        this.account = account;
        this.roomId = roomId;
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public void setData(ArrayList<BoardCardItem> items) {
        // Copies the list, so later changes to the caller's list have no effect until setData is
        // called again; notifyDataSetChanged then redraws every row.
        this.items = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item whose section flag is true becomes a header row; all other items become card
        // rows.
        return items.get(position).section ? VIEW_SECTION : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ItemBoardCardCalendarBinding itemBinding = ItemBoardCardCalendarBinding.inflate(inflater, parent, false);
        ItemBoardCardCalendarSectionBinding itemSectionBinding = ItemBoardCardCalendarSectionBinding.inflate(inflater, parent, false);
        switch (viewType) {
            case VIEW_ITEM:
                return new OriginalViewHolder(itemBinding);

            case VIEW_SECTION:
                return new SectionViewHolder(itemSectionBinding);
        }
        // Any unknown view type falls back to a section holder.
        return new SectionViewHolder(itemSectionBinding);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof OriginalViewHolder) {
            final BoardCardItem boardCardItem = items.get(position);
            OriginalViewHolder cardHolder = (OriginalViewHolder) holder;
            cardHolder.bind(boardCardItem);
            cardHolder.binding.kanbanCardTitleTxt.setText(boardCardItem.getTitle());
            String cardMessage = "";
            // When there is no payload, cardMessage stays empty and the content line is hidden
            // below.
            if(boardCardItem.getPayload() != null){
                cardMessage = getCardMessage(boardCardItem, roomId);
            }

            if (cardMessage.isEmpty()) {
                cardHolder.binding.kanbanCardContentTxt.setVisibility(View.GONE);
            } else {
                cardHolder.binding.kanbanCardContentTxt.setVisibility(View.VISIBLE);
                cardHolder.binding.kanbanCardContentTxt.setText(cardMessage);
            }
            // The listener is called without a null check, so setOnItemClickListener must be
            // called before a card can be tapped; position is the value captured at bind time.
            cardHolder.binding.kanbanCardItemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mOnItemClickListener.onItemClick(view, boardCardItem, position);
                }
            });
            int cardColor = boardCardItem.getColor();
            String colorName = "chat_bubble_" + 0;

            // The background is reset on every bind because holders are recycled between items.
            cardHolder.binding.kanbanCardItemLayout.setBackgroundResource(R.drawable.round_background_kanban_item);
            // setup expire view
            if (boardCardItem.getExpire() == 0) {
                cardHolder.binding.kanbanCardExpireTxt.setText("");
                cardHolder.binding.kanbanCardExpireLayout.setVisibility(View.GONE);
                cardHolder.binding.kanbanCardExpireImg.setVisibility(View.INVISIBLE);
            } else {
                // Past due: red badge with white text and icon, prefixed by the overdue string.
                // Not yet due: themed background, and the text and icon turn red when less than a
                // day is left. For example, expire = now + 3,600,000 gives a difference below
                // 86,400,000, so the text is red.
                if (isCardExpire(boardCardItem.getExpire())) {
                    cardHolder.binding.kanbanCardExpireBg.setBackgroundResource(R.color.colorButtonRed);
                    cardHolder.binding.kanbanCardExpireTxt.setTextColor(ctx.getResources().getColor(R.color.colorWhite));
                    ImageViewCompat.setImageTintList(cardHolder.binding.kanbanCardExpireImg, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorWhite)));
                    cardHolder.binding.kanbanCardExpireTxt.setText(ctx.getString(R.string.item_overdue) + " " + Tools.getDateTimeYMDHMStr(boardCardItem.getExpire()));
                } else {
                    cardHolder.binding.kanbanCardExpireBg.setBackgroundColor(Tools.getAttrColor(ctx, R.attr.kanban_card_bg));
                    cardHolder.binding.kanbanCardExpireTxt.setText(Tools.getDateTimeYMDHMStr(boardCardItem.getExpire()));
                    if (isWillExpired(boardCardItem.getExpire())) {
                        cardHolder.binding.kanbanCardExpireTxt.setTextColor(ctx.getResources().getColor(R.color.colorButtonRed));
                        ImageViewCompat.setImageTintList(cardHolder.binding.kanbanCardExpireImg, ColorStateList.valueOf(ctx.getResources().getColor(R.color.colorButtonRed)));
                    } else {
                        cardHolder.binding.kanbanCardExpireTxt.setTextColor(Tools.getAttrColor(ctx, R.attr.color_text_desc));
                        ImageViewCompat.setImageTintList(cardHolder.binding.kanbanCardExpireImg, ColorStateList.valueOf(Tools.getAttrColor(ctx, R.attr.color_text_desc)));

                    }
                }
                cardHolder.binding.kanbanCardExpireLayout.setVisibility(View.VISIBLE);
                cardHolder.binding.kanbanCardExpireImg.setVisibility(View.VISIBLE);
            }

            // The checklist icon is shown only when total is above 0; for example, 2 checked of 5
            // reads "2/5".
            if (boardCardItem.getChecklistCount() != null && boardCardItem.getChecklistCount().getTotal() > 0) {
                int checkItems = boardCardItem.getChecklistCount().getTotal();
                int checked = boardCardItem.getChecklistCount().getChecked();
                cardHolder.binding.kanbanCardCheckIconLayout.setVisibility(View.VISIBLE);
                cardHolder.binding.kanbanCardCheckCountTxt.setText(String.format("%d/%d", checked, checkItems));
            } else {
                cardHolder.binding.kanbanCardCheckIconLayout.setVisibility(View.GONE);
            }

            // setup kanbanPhotoList, kanbanFileList
            if (boardCardItem.getKanbanFileBeanList() != null && boardCardItem.getKanbanFileBeanList().size() > 0) {
                // Attachments are split by extension. For example, 5 files of which 2 are .png or
                // .jpg give photoCount 2 and fileCount 3, and each counter is hidden when its
                // value is 0.
                ArrayList<BoardCardItem.KanbanFileBean> kanbanPhotoList = getKanbanPhotoList(boardCardItem.getKanbanFileBeanList());
                int photoCount = kanbanPhotoList.size();
                int fileCount = boardCardItem.getKanbanFileBeanList().size() - photoCount;
                if (photoCount > 0) {
                    // Only the first photo is previewed, loaded from the S3 server base followed
                    // by its object id.
                    String imgUrl = ServerConstant.getServerS3() + kanbanPhotoList.get(0).getObjectId();
                    cardHolder.binding.kanbanCardPreviewImg.setVisibility(View.VISIBLE);
                    if (Tools.getFileExt(kanbanPhotoList.get(0).getFilename()).equals(".jpg")
                            || Tools.getFileExt(kanbanPhotoList.get(0).getFilename()).equals(".png")
                            || Tools.getFileExt(kanbanPhotoList.get(0).getFilename()).equals(".gif")) {

                        Tools.displayImageFromUrl(ctx, cardHolder.binding.kanbanCardPreviewImg, imgUrl);
                    } else {
                        cardHolder.binding.kanbanCardPreviewImg.setVisibility(View.GONE);
                    }
                } else {
                    cardHolder.binding.kanbanCardPreviewImg.setVisibility(View.GONE);
                }
                //display counter for photo
                if (photoCount > 0) {
                    cardHolder.binding.kanbanCardPhotoIconLayout.setVisibility(View.VISIBLE);
                    cardHolder.binding.kanbanCardPhotoCountTxt.setText(String.valueOf(photoCount));
                } else {
                    cardHolder.binding.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
                }

                // display counter for file, ignore image type
                if (fileCount > 0) {
                    cardHolder.binding.kanbanCardFileIconLayout.setVisibility(View.VISIBLE);
                    cardHolder.binding.kanbanCardFileCountTxt.setText(String.valueOf(fileCount));
                } else {
                    cardHolder.binding.kanbanCardFileIconLayout.setVisibility(View.GONE);
                }
            } else {
                // With no attachments, all three attachment views are hidden so a recycled holder
                // shows nothing stale.
                cardHolder.binding.kanbanCardPreviewImg.setVisibility(View.GONE);
                cardHolder.binding.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
                cardHolder.binding.kanbanCardFileIconLayout.setVisibility(View.GONE);
            }
            cardHolder.binding.kanbanCardLayout.setOnClickListener(view -> {

            });

            // setup delegate list
            List<BoardCardItem.DelegateBean> delegateList = boardCardItem.getDelegateBeanList();
            // The delegate strip is shown only when the list is non-empty; setDelegateView then
            // decides which frames to show.
            if (delegateList != null && delegateList.size() > 0) {
                cardHolder.binding.kanbanCardExcutorListLayout.setVisibility(View.VISIBLE);
                setDelegateView(cardHolder, delegateList);
            } else {
                cardHolder.binding.kanbanCardExcutorListLayout.setVisibility(View.GONE);
            }

            // Called even when the tag list is null, so that tags left over from a recycled holder
            // are hidden.
            setTagView(cardHolder, boardCardItem.getKanbanTagBeanList());
        } else if (holder instanceof SectionViewHolder) {
            BoardCardItem item = items.get(position);
            SectionViewHolder sectionViewHolder = (SectionViewHolder) holder;
            sectionViewHolder.bind(item);
            sectionViewHolder.binding.titleSection.setText(item.getTitle());
            // The shake runs only for the header whose title equals highlightDate, and clearing
            // isHighlight stops it from replaying when the row is bound again.
            if (isHighlight) {
                if (item.getTitle().equals(highlightDate)) {
                    Animation shake = AnimationUtils.loadAnimation(ctx, R.anim.shake_x_two_percentage_animation);
                    sectionViewHolder.binding.titleSection.startAnimation(shake);
                    isHighlight = false;
                }
            }
        }
    }

    /**
     * Only stores the request and does not notify; the shake happens the next time the matching
     * section row is bound.
     */
    public void highlightTargetDate(boolean isHighlight, String highlightDate, int highlightIndex) {
        this.isHighlight = isHighlight;
        this.highlightDate = highlightDate;
        this.highlightIndex = highlightIndex;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, BoardCardItem obj, int position);
    }

    /**
     * Walks all twenty tag slots, filling the first ones that have a tag and hiding the rest.
     * Color 0 uses the default tag drawable; any other color looks up the theme attribute named
     * chat_bubble_ followed by that number and builds a rounded background from it.
     */
    private void setTagView(OriginalViewHolder cardHolder, List<BoardCardItem.TagBean> kanbanTagBeanList) {
        for (int i = 0; i < cardHolder.tagTexts.length; i++) {
            if (kanbanTagBeanList != null && kanbanTagBeanList.size() > i) {
                BoardCardItem.TagBean bean = kanbanTagBeanList.get(i);
                cardHolder.tagTexts[i].setText(bean.getTitle());
                int tagColor = bean.getColor();
                String colorName = "chat_bubble_" + tagColor;

                if (tagColor == 0) {
                    cardHolder.tagTexts[i].setBackgroundResource(R.drawable.item_tag_background);
                } else {
                    cardHolder.tagTexts[i].setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(ctx, colorName), 100, 100, 100, 100));
                }
                cardHolder.tagTexts[i].setVisibility(View.VISIBLE);
            } else {
                cardHolder.tagTexts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * For each of the ten frames, it shows an avatar while delegates remain and hides the frame
     * otherwise. For example, 13 delegates show avatars in frames 0 to 8, and frame 9 shows "+4"
     * (13 - 10 + 1), which counts every delegate from the tenth onward.
     */
    private void setDelegateView(OriginalViewHolder cardHolder, List<BoardCardItem.DelegateBean> delegateList) {
        for (int i = 0; i < cardHolder.delegateLayouts.length; i++) {
            if (delegateList.size() > i) {
                if (i < maxDelegateCount) {
                    cardHolder.delegateLayouts[i].setVisibility(View.VISIBLE);
                    // The size is set to 24 dp on every bind; img.setClipToOutline makes the
                    // avatar take the shape of the frame's outline.
                    cardHolder.delegateLayouts[i].getLayoutParams().width = Tools.dpToPx(24);
                    cardHolder.delegateLayouts[i].getLayoutParams().height = Tools.dpToPx(24);
                    ImageView img = cardHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateImg);
                    img.setClipToOutline(true);
                    ConstraintLayout countTxtLayout = cardHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateCountLayout);
                    if (i == (maxDelegateCount - 1) && delegateList.size() > maxDelegateCount) {
                        countTxtLayout.setVisibility(View.VISIBLE);
                        img.setVisibility(View.GONE);
                        String countStr = "+" + ((delegateList.size() - maxDelegateCount) + 1);
                        ((TextView) cardHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateTxt)).setText(countStr);
                    } else {
                        countTxtLayout.setVisibility(View.GONE);
                        img.setVisibility(View.VISIBLE);
                        // Each avatar needs a contact first, which getOrCreateContact may insert
                        // into the database; getThumbBitmap then picks the image for that contact.
                        img.setImageBitmap(getThumbBitmap(getOrCreateContact(delegateList.get(i).getUserName(), delegateList.get(i).getUserId())));
                    }
                } else {
                    cardHolder.delegateLayouts[i].setVisibility(View.GONE);
                }
            } else {
                cardHolder.delegateLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        /**
         * Ten frames, the same as maxDelegateCount.
         */
        RelativeLayout delegateLayouts[] = new RelativeLayout[10];
        private final ItemBoardCardCalendarBinding binding;

        OriginalViewHolder(ItemBoardCardCalendarBinding binding) {
            super(binding.getRoot());
            this.binding = binding;

            // setup view keys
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

            tagTexts[0] = itemView.findViewById(R.id.tagTitle1);
            tagTexts[1] = itemView.findViewById(R.id.tagTitle2);
            tagTexts[2] = itemView.findViewById(R.id.tagTitle3);
            tagTexts[3] = itemView.findViewById(R.id.tagTitle4);
            tagTexts[4] = itemView.findViewById(R.id.tagTitle5);
            tagTexts[5] = itemView.findViewById(R.id.tagTitle6);
            tagTexts[6] = itemView.findViewById(R.id.tagTitle7);
            tagTexts[7] = itemView.findViewById(R.id.tagTitle8);
            tagTexts[8] = itemView.findViewById(R.id.tagTitle9);
            tagTexts[9] = itemView.findViewById(R.id.tagTitle10);
            tagTexts[10] = itemView.findViewById(R.id.tagTitle11);
            tagTexts[11] = itemView.findViewById(R.id.tagTitle12);
            tagTexts[12] = itemView.findViewById(R.id.tagTitle13);
            tagTexts[13] = itemView.findViewById(R.id.tagTitle14);
            tagTexts[14] = itemView.findViewById(R.id.tagTitle15);
            tagTexts[15] = itemView.findViewById(R.id.tagTitle16);
            tagTexts[16] = itemView.findViewById(R.id.tagTitle17);
            tagTexts[17] = itemView.findViewById(R.id.tagTitle18);
            tagTexts[18] = itemView.findViewById(R.id.tagTitle19);
            tagTexts[19] = itemView.findViewById(R.id.tagTitle20);
        }

        /**
         * Declared below the constructor, but field initializers run before the constructor body,
         * so the array already exists when the constructor fills it.
         */
        private TextView tagTexts[] = new TextView[20];

        void bind(BoardCardItem item) {
            // Sets the data-binding variable and runs the pending bindings at once, so the layout
            // expressions are applied before onBindViewHolder sets the views directly.
            binding.setUserProfile(item);
            binding.executePendingBindings();
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        private boolean isNeedJitter = false;
        private final ItemBoardCardCalendarSectionBinding binding;

        public SectionViewHolder(ItemBoardCardCalendarSectionBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
        }

        void bind(BoardCardItem item) {
            binding.setUserProfile(item);
            binding.executePendingBindings();
        }
    }

    /**
     * The first call decrypts the payload, parses it as JSON and keeps its "msg" field, storing
     * that on the item. The item is marked decoded even when decryption returns an empty string.
     * If parsing throws, the decoded flag stays false, so the next bind tries again. Later calls
     * return the stored display content without decrypting.
     */
    protected String getCardMessage(BoardCardItem item, String roomId) {
        String displayContent = "";
        if (!item.getHasDecoded()) {
            try {
                String cardToDecode = item.getPayload();
                String hashContent = "";
                String decryptData = decodeCardMsg(cardToDecode, roomId);
                if (!decryptData.isEmpty()) {
                    JSONObject jo = new JSONObject(decryptData);
                    hashContent = jo.optString("msg", "");
                    displayContent = hashContent;
                    item.setDisplayContent(displayContent);
                }
                item.setHasDecoded(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            displayContent = item.getDisplayContent();
        }
        return displayContent;
    }

    /**
     * The payload JSON must contain hash_content_key and hash_content. keyShuffle combines the
     * room's post key with the hash key into two hex strings, which are converted to bytes and
     * passed with the ciphertext to decryptAESMessage. Any exception, such as a missing field,
     * gives an empty string.
     */
    protected String decodeCardMsg(String cardContent, String roomId) {
        String plaintextMsg = "";
        try {
            String postKeyStrReversed = DataManager.getInstance().getPostAesKey(roomId);
            JSONObject o = new JSONObject(cardContent);
            String hashKey = o.getString("hash_content_key");
            String hashContent = o.getString("hash_content");

            String[] combinedKeys = SecureKeyUtil.getInstance().keyShuffle(postKeyStrReversed, hashKey);
            plaintextMsg = SecureKeyUtil.getInstance().decryptAESMessage(SecureKeyUtil.getInstance().convertHexStringToByte(combinedKeys[0]), SecureKeyUtil.getInstance().convertHexStringToByte(combinedKeys[1]), hashContent);
        } catch (Exception e) {
        }
        return plaintextMsg;
    }

    /**
     * The comparison is strictly greater than, so a card whose expire equals the synced current
     * time does not count as expired yet.
     */
    private boolean isCardExpire(long expire) {
        long expireTimestamp = expire;
        long currentTimestamp = SyncTimeUtil.getTime();
        return currentTimestamp > expireTimestamp;
    }

    /**
     * A negative difference is also below one day, but onBindViewHolder calls this only after
     * isCardExpire has returned false.
     */
    private boolean isWillExpired(long expire) {
        long expireTimestamp = expire;
        long currentTimestamp = SyncTimeUtil.getTime();
        long diffDay = expireTimestamp - currentTimestamp;
        // less than one day left
        return diffDay < 86400000L;
    }

    /**
     * Keeps the original order and checks extensions with exact equals against ".png", ".jpg" and
     * ".gif"; the caller derives the other-file count from the size of the list this returns.
     */
    private ArrayList<BoardCardItem.KanbanFileBean> getKanbanPhotoList(List<BoardCardItem.KanbanFileBean> kanbanFileList) {
        ArrayList<BoardCardItem.KanbanFileBean> kanbanPhotoList = new ArrayList<BoardCardItem.KanbanFileBean>();
        for (BoardCardItem.KanbanFileBean file : kanbanFileList) {
            if (Tools.getFileExt(file.getFilename()).equals(".png")
                    || Tools.getFileExt(file.getFilename()).equals(".jpg")
                    || Tools.getFileExt(file.getFilename()).equals(".gif")) {
                kanbanPhotoList.add(file);
            }
        }
        return kanbanPhotoList;
    }

    /******
     * Get the contact or create new one
     ******/
    private Contact getOrCreateContact(String accountName, long userId) {
        if(account.equals(accountName)){
            return Tools.getSelfContact(account);
        } else {
            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);

            if (contact == null) {
                //add new one
                contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", userId, false, false);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
            }
            return contact;
        }
    }

    /*****
     *  Get the thumb bitmap of a contact, falling back to a generated photo
     *****/
    private Bitmap getThumbBitmap(Contact contact) {
        if (contact.getAccountName().equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                return ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
            } else {
                return ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            }
        } else {
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                //fetch from cache
                Bitmap photo = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(24));
                if (photo != null) {
                    return photo;
                } else {
                    return ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                }
            } else {
                return ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            }
        }
    }
}
