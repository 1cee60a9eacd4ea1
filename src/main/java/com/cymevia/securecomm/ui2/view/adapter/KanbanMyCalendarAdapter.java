/*
 * Shows a calendar-style RecyclerView list of kanban cards. The list is one flat sequence of three
 * row kinds, chosen by each item's section type: due-date headers, board-title headers and card
 * rows. getItemViewType maps the section type to a row kind, onCreateViewHolder inflates the
 * matching binding, and onBindViewHolder fills it; card rows go through helpers for due-date
 * colouring, attachment counts, delegate avatars and tags. Delegate avatars come from the
 * per-account contact database, which gains a new contact, and a profile request is made, when one
 * is missing. highlightTargetDate arms a one-time shake animation that the next bind of the
 * matching due-date header uses up.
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
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarBinding;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarDuedateSectionBinding;
import com.cymevia.securecomm.databinding.ItemKanbanCardCalendarTitleSectionBinding;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.model.data.KanbanCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * Headers and cards sit side by side in one list, so every row kind reads its data with
 * items.get(position) and no index translation.
 */
public class KanbanMyCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int thumbSize = 46;

    private Context ctx;

    /**
     * These view type codes are compared directly with KanbanCardItem.getSectionType(): 1 is a
     * due-date header, 2 is a board-title header, and any other section value becomes a card row.
     */
    private final int VIEW_ITEM = 0;
    private final int VIEW_SECTION_DUEDATE = 1;
    private final int VIEW_SECTION_KANBAN_TITLE = 2;
    private List<KanbanCardItem> items = new ArrayList<>();

    private OnItemClickListener mOnItemClickListener;

    /**
     * Set by highlightTargetDate and cleared after the first matching header is bound, so the
     * shake runs only once per request.
     */
    private boolean isHighlight;

    private String highlightDate;
    private int highlightIndex;

    public interface OnItemClickListener {
        void onItemClick(View view, KanbanCardItem kanbanCardItem, int position);
    }

    /**
     * The account selects the per-account database and MQTT manager, and a delegate whose key
     * equals it is shown with the user's own avatar.
     */
    private String account;

    private final static String TAG = "KanbanMyCalendarAdapter";


    /**
     * Keeps the caller's list object itself, so later changes to that list show up here, but only
     * after a notify call.
     */
    public KanbanMyCalendarAdapter(Context ctx, List<KanbanCardItem> items, String account) {
        this.items = items;
        this.ctx = ctx;
        this.account = account;
    }

    public void setOnItemClickListener(OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    /**
     * Copies the given list, so the caller can reuse or clear its own list without affecting the
     * rows shown; the full notify rebinds every row.
     */
    public void setData(ArrayList<KanbanCardItem> boardCardItemArrayList) {
        this.items = new ArrayList<>(boardCardItemArrayList);

        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any section type other than 1 or 2 falls through to VIEW_ITEM, so items without a header
        // marker render as cards.
        if(items.get(position).getSectionType() == VIEW_SECTION_DUEDATE) {
            return VIEW_SECTION_DUEDATE;
        } else if(items.get(position).getSectionType() == VIEW_SECTION_KANBAN_TITLE) {
            return VIEW_SECTION_KANBAN_TITLE;
        }
        else {
            return VIEW_ITEM;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type other than VIEW_ITEM or VIEW_SECTION_DUEDATE gets a title-section holder,
        // which matches getItemViewType returning only 0, 1 or 2.
        if (viewType == VIEW_ITEM) {

            ItemKanbanCardCalendarBinding binding =
                    ItemKanbanCardCalendarBinding.inflate(inflater, parent, false);
            return new KanbanMyCalendarAdapter.OriginalViewHolder(binding);
        } else if(viewType == VIEW_SECTION_DUEDATE) {

            ItemKanbanCardCalendarDuedateSectionBinding binding =
                    ItemKanbanCardCalendarDuedateSectionBinding.inflate(inflater, parent, false);
            return new KanbanMyCalendarAdapter.SectionDuedateViewHolder(binding);
        } else {

            ItemKanbanCardCalendarTitleSectionBinding binding =
                    ItemKanbanCardCalendarTitleSectionBinding.inflate(inflater, parent, false);
            return new KanbanMyCalendarAdapter.SectionTitleViewHolder(binding);

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's class decides how the row is bound. Every branch below sets each property
        // in both its shown and hidden case, because recycled holders otherwise keep the previous
        // card's text, colours and visibility.
        if(holder instanceof OriginalViewHolder) {
            KanbanCardItem kanbanCardItem = (KanbanCardItem) items.get(position);
            OriginalViewHolder viewHolder = (OriginalViewHolder)holder;
            viewHolder.bind(kanbanCardItem);

            viewHolder.binding.kanbanCardTitleTxt.setText(kanbanCardItem.getCardTitle());
            // The lambda captures this bind's position and item; setData's notifyDataSetChanged
            // causes a rebind, which refreshes both.
            viewHolder.binding.kanbanCardItemLayout.setOnClickListener(view -> mOnItemClickListener.onItemClick(view, kanbanCardItem, position));

            kanbanCardItem.getCardColor();
            viewHolder.binding.kanbanCardItemLayout.setBackgroundResource(R.drawable.round_background_kanban_item);


            // An expire value of 0 means the card has no due date, so the whole due-date block is
            // hidden and its text cleared.
            if(kanbanCardItem.getExpire() == 0) {
                viewHolder.binding.kanbanCardExpireTxt.setText("");

                viewHolder.binding.kanbanCardExpireLayout.setVisibility(View.GONE);
                viewHolder.binding.kanbanCardExpireImg.setVisibility(View.INVISIBLE);
            } else {

                // Overdue cards get a red background with white text and icon tint, and the text
                // has the overdue label before the formatted date.
                boolean thisCardIsExpire = isCardExpire(kanbanCardItem.getExpire());

                if (thisCardIsExpire) {
                    viewHolder.binding.kanbanCardExpireBg.setBackgroundResource(R.color.colorButtonRed);
                    viewHolder.binding.kanbanCardExpireTxt.setTextColor(ctx.getResources().getColor(R.color.colorWhite));
                    ImageViewCompat.setImageTintList(viewHolder.binding.kanbanCardExpireImg, ColorStateList.valueOf(ContextCompat.getColor(ctx, R.color.colorWhite)));
                    viewHolder.binding.kanbanCardExpireTxt.setText(ctx.getString(R.string.item_overdue) + " " + Tools.getDateTimeYMDHMStr(kanbanCardItem.getExpire()));
                } else {
                    viewHolder.binding.kanbanCardExpireBg.setBackgroundColor(Tools.getAttrColor(ctx, R.attr.kanban_card_bg));
                    viewHolder.binding.kanbanCardExpireTxt.setText(Tools.getDateTimeYMDHMStr(kanbanCardItem.getExpire()));

                    // Only reached when the card is not yet overdue, so the remaining time is
                    // non-negative here; under one day it turns the text and icon red on the
                    // normal card background.
                    boolean isWillExpired = isWillExpired(kanbanCardItem.getExpire());

                    if (isWillExpired) {
                        viewHolder.binding.kanbanCardExpireTxt.setTextColor(ctx.getResources().getColor(R.color.colorButtonRed));
                        ImageViewCompat.setImageTintList(viewHolder.binding.kanbanCardExpireImg, ColorStateList.valueOf(ctx.getResources().getColor(R.color.colorButtonRed)));
                    } else {
                        viewHolder.binding.kanbanCardExpireTxt.setTextColor(Tools.getAttrColor(ctx, R.attr.color_text_desc));
                        ImageViewCompat.setImageTintList(viewHolder.binding.kanbanCardExpireImg, ColorStateList.valueOf(Tools.getAttrColor(ctx, R.attr.color_text_desc)));
                    }
                }

                viewHolder.binding.kanbanCardExpireLayout.setVisibility(View.VISIBLE);
                viewHolder.binding.kanbanCardExpireImg.setVisibility(View.VISIBLE);
            }


            // The checklist badge shows "checked/total", e.g. 3 of 5 done gives "3/5", and it is
            // hidden when there is no count or the total is 0.
            if(kanbanCardItem.getChecklistCount() != null && kanbanCardItem.getChecklistCount().getTotal() > 0) {
                int total = kanbanCardItem.getChecklistCount().getTotal();
                int checked = kanbanCardItem.getChecklistCount().getChecked();

                viewHolder.binding.kanbanCardCheckIconLayout.setVisibility(View.VISIBLE);
                viewHolder.binding.kanbanCardCheckCountTxt.setText(String.format("%d/%d", checked, total));
            } else {
                viewHolder.binding.kanbanCardCheckIconLayout.setVisibility(View.GONE);
            }



            // Attachments are split by extension: photos are .jpg, .png or .gif and everything
            // else counts as a file. For example, 5 attachments with 2 images give a photo badge
            // of 2 and a file badge of 3.
            if(kanbanCardItem.getKanbanFileBeanList() != null && kanbanCardItem.getKanbanFileBeanList().size() > 0) {
                ArrayList<BoardCardItem.KanbanFileBean> kanbanPhotoList = getKanbanPhotoList(kanbanCardItem.getKanbanFileBeanList());
                int photoCount = kanbanPhotoList.size();
                int fileCount = kanbanCardItem.getKanbanFileBeanList().size() - photoCount;

                if(photoCount > 0) {
                    // The preview uses only the first photo, and its URL is the server base from
                    // ServerConstant.getServerS3() with the file's object id appended.
                    String kanbanFileName = kanbanPhotoList.get(0).getObjectId();
                    String picUrl = ServerConstant.getServerS3() + kanbanFileName;

                    viewHolder.binding.kanbanCardPreviewImg.setVisibility(View.VISIBLE);

                    String fileExt = Tools.getFileExt(kanbanPhotoList.get(0).getFilename());
                    if (fileExt.equals(".jpg") || fileExt.equals(".png") || fileExt.equals(".gif")) {
                        Tools.displayImageFromUrl(ctx, viewHolder.binding.kanbanCardPreviewImg, picUrl);
                    } else {
                        viewHolder.binding.kanbanCardPreviewImg.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.binding.kanbanCardPreviewImg.setVisibility(View.GONE);
                }

                // Each badge is hidden when its count is 0, so a card with only images shows no
                // file badge.
                if(photoCount > 0) {
                    viewHolder.binding.kanbanCardPhotoIconLayout.setVisibility(View.VISIBLE);
                    viewHolder.binding.kanbanCardPhotoCountTxt.setText(String.valueOf(photoCount));
                } else {
                    viewHolder.binding.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
                }

                if(fileCount > 0) {
                    viewHolder.binding.kanbanCardFileIconLayout.setVisibility(View.VISIBLE);
                    viewHolder.binding.kanbanCardFileCountTxt.setText(String.valueOf(fileCount));
                } else {
                    viewHolder.binding.kanbanCardFileIconLayout.setVisibility(View.GONE);
                }

            } else {
                viewHolder.binding.kanbanCardPreviewImg.setVisibility(View.GONE);

                viewHolder.binding.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
                viewHolder.binding.kanbanCardFileIconLayout.setVisibility(View.GONE);
            }


            viewHolder.binding.kanbanCardLayout.setOnClickListener(view -> {

            });





            // The delegate row is hidden for a null or empty list, so setDelegateView always
            // receives at least one delegate.
            List<BoardCardItem.DelegateBean> delegateBeanList = kanbanCardItem.getDelegateBeanList();
            if(delegateBeanList != null && delegateBeanList.size() > 0) {
                viewHolder.binding.kanbanCardExcutorListLayout.setVisibility(View.VISIBLE);
                setDelegateView(viewHolder, delegateBeanList);
            } else {
                viewHolder.binding.kanbanCardExcutorListLayout.setVisibility(View.GONE);
            }


            // setTagView handles a null list itself by hiding every tag slot.
            List<BoardCardItem.TagBean> tags = kanbanCardItem.getKanbanTagBeanList();
            setTagView(viewHolder, tags);


        }  else if(holder instanceof SectionDuedateViewHolder) {
            KanbanCardItem section = items.get(position);
            SectionDuedateViewHolder viewHolder = (SectionDuedateViewHolder) holder;
            viewHolder.bind(section);

            viewHolder.binding.titleSection.setText(section.getDuedateTitle());

            // Only the first bound due-date header whose title equals highlightDate shakes;
            // clearing the flag stops later rebinds of the same header from shaking again.
            if(isHighlight && section.getDuedateTitle().equals(highlightDate)) {
                Animation animShake = AnimationUtils.loadAnimation(ctx, R.anim.shake_x_two_percentage_animation);

                viewHolder.binding.titleSection.startAnimation(animShake);
                isHighlight = false;
            }
        } else if(holder instanceof SectionTitleViewHolder) {
            KanbanCardItem section = items.get(position);
            SectionTitleViewHolder viewHolder = (SectionTitleViewHolder) holder;
            viewHolder.bind(section);

            // The header text is looked up by the section's room id, and an empty result is
            // replaced with a placeholder title.
            String kanbanTitle = DataManager.getInstance().getKanbanTitle(section.getRoomId());
            if(kanbanTitle.isEmpty()) {
                kanbanTitle = "Unknow Title";
            }
            viewHolder.binding.titleSection.setText(kanbanTitle);
        }

    }

    /**
     * Fills the 20 tag slots in order: slot i shows tags[i] when it exists and is hidden
     * otherwise, so tags past the twentieth are not shown.
     */
    private void setTagView(OriginalViewHolder viewHolder, List<BoardCardItem.TagBean> tags) {
        for(int i = 0; i < viewHolder.tagTexts.length; i++) {
            if(tags != null && tags.size() > i) {
                BoardCardItem.TagBean tagBean = tags.get(i);
                viewHolder.tagTexts[i].setText(tagBean.getTitle());

                int saveColor = tagBean.getColor();
                // A non-zero color n is looked up as the theme attribute named "chat_bubble_n" and
                // passed to Tools.getCustomDialog with four values of 100; color 0 uses the
                // default tag background.
                String colorName = "chat_bubble_" + saveColor;

                if(saveColor == 0) {
                    viewHolder.tagTexts[i].setBackgroundResource(R.drawable.item_tag_background);
                } else {
                    viewHolder.tagTexts[i].setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(ctx, colorName), 100, 100, 100, 100));
                }

                viewHolder.tagTexts[i].setVisibility(View.VISIBLE);
            } else {
                viewHolder.tagTexts[i].setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the delegate slots left to right, hiding the slots that have no delegate. Each shown
     * slot is resized to 24 dp and its photo is clipped to its outline.
     */
    private void setDelegateView(OriginalViewHolder viewHolder, List<BoardCardItem.DelegateBean> delegateBeanList) {
        for(int i=0; i < viewHolder.delegateLayouts.length; i++) {

            if(delegateBeanList.size() > i) {
                if (i < maxDelegateCount) {
                    viewHolder.delegateLayouts[i].setVisibility(View.VISIBLE);
                    viewHolder.delegateLayouts[i].getLayoutParams().width = Tools.dpToPx(24);
                    viewHolder.delegateLayouts[i].getLayoutParams().height = Tools.dpToPx(24);

                    ImageView photoImg = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateImg);
                    photoImg.setClipToOutline(true);

                    ConstraintLayout countLayout = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateCountLayout);

                    // When there are more delegates than slots, the last slot turns into a count.
                    // With 13 delegates, slots 0 to 8 show avatars and slot 9 shows "+4", which
                    // counts the tenth delegate and the 3 after it. With exactly 10, all 10 show
                    // avatars.
                    if (i == (maxDelegateCount - 1) && delegateBeanList.size() > maxDelegateCount) {
                        countLayout.setVisibility(View.VISIBLE);
                        photoImg.setVisibility(View.GONE);

                        String countStr = "+" + (delegateBeanList.size() - maxDelegateCount + 1);

                        TextView countTxt = viewHolder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateTxt);
                        countTxt.setText(countStr);
                    } else {
                        countLayout.setVisibility(View.GONE);
                        photoImg.setVisibility(View.VISIBLE);

                        // The avatar comes from the stored contact, which getOrCreateContact
                        // creates when the user is not yet known.
                        Contact contact = getOrCreateContact(delegateBeanList.get(i).getUserName(), delegateBeanList.get(i).getUserId());
                        photoImg.setImageBitmap(getThumbBitmap(contact));
                    }
                } else {
                    viewHolder.delegateLayouts[i].setVisibility(View.GONE);
                }
            } else {
                viewHolder.delegateLayouts[i].setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        private final ItemKanbanCardCalendarBinding binding;
        /**
         * The delegate frames and tag views are looked up once here, so the bind loops can index
         * them without repeated findViewById calls.
         */
        RelativeLayout[] delegateLayouts = new RelativeLayout[10];
        private TextView[] tagTexts = new TextView[20];

        OriginalViewHolder(ItemKanbanCardCalendarBinding itemView) {
            super(itemView.getRoot());
            binding = itemView;


            delegateLayouts[0] = itemView.getRoot().findViewById(R.id.delegateFrame1);
            delegateLayouts[1] = itemView.getRoot().findViewById(R.id.delegateFrame2);
            delegateLayouts[2] = itemView.getRoot().findViewById(R.id.delegateFrame3);
            delegateLayouts[3] = itemView.getRoot().findViewById(R.id.delegateFrame4);
            delegateLayouts[4] = itemView.getRoot().findViewById(R.id.delegateFrame5);
            delegateLayouts[5] = itemView.getRoot().findViewById(R.id.delegateFrame6);
            delegateLayouts[6] = itemView.getRoot().findViewById(R.id.delegateFrame7);
            delegateLayouts[7] = itemView.getRoot().findViewById(R.id.delegateFrame8);
            delegateLayouts[8] = itemView.getRoot().findViewById(R.id.delegateFrame9);
            delegateLayouts[9] = itemView.getRoot().findViewById(R.id.delegateFrame10);

            tagTexts[0] = itemView.getRoot().findViewById(R.id.tagTitle1);
            tagTexts[1] = itemView.getRoot().findViewById(R.id.tagTitle2);
            tagTexts[2] = itemView.getRoot().findViewById(R.id.tagTitle3);
            tagTexts[3] = itemView.getRoot().findViewById(R.id.tagTitle4);
            tagTexts[4] = itemView.getRoot().findViewById(R.id.tagTitle5);
            tagTexts[5] = itemView.getRoot().findViewById(R.id.tagTitle6);
            tagTexts[6] = itemView.getRoot().findViewById(R.id.tagTitle7);
            tagTexts[7] = itemView.getRoot().findViewById(R.id.tagTitle8);
            tagTexts[8] = itemView.getRoot().findViewById(R.id.tagTitle9);
            tagTexts[9] = itemView.getRoot().findViewById(R.id.tagTitle10);
            tagTexts[10] = itemView.getRoot().findViewById(R.id.tagTitle11);
            tagTexts[11] = itemView.getRoot().findViewById(R.id.tagTitle12);
            tagTexts[12] = itemView.getRoot().findViewById(R.id.tagTitle13);
            tagTexts[13] = itemView.getRoot().findViewById(R.id.tagTitle14);
            tagTexts[14] = itemView.getRoot().findViewById(R.id.tagTitle15);
            tagTexts[15] = itemView.getRoot().findViewById(R.id.tagTitle16);
            tagTexts[16] = itemView.getRoot().findViewById(R.id.tagTitle17);
            tagTexts[17] = itemView.getRoot().findViewById(R.id.tagTitle18);
            tagTexts[18] = itemView.getRoot().findViewById(R.id.tagTitle19);
            tagTexts[19] = itemView.getRoot().findViewById(R.id.tagTitle20);
        }

        void bind(KanbanCardItem kanbanCardItem) {

            // Forces any pending data-binding updates to run now rather than on the next frame, so
            // a recycled row does not briefly show stale values.
            binding.executePendingBindings();
        }
    }

    public static class SectionDuedateViewHolder extends RecyclerView.ViewHolder {
        private final ItemKanbanCardCalendarDuedateSectionBinding binding;

        public SectionDuedateViewHolder(ItemKanbanCardCalendarDuedateSectionBinding itemView) {
            super(itemView.getRoot());
            binding = itemView;
        }

        void bind(KanbanCardItem kanbanCardItem) {
            // Sets the item as the layout's binding variable before forcing the update, so
            // expressions in the header layout read this item right away.
            binding.setKanbanCardItem(kanbanCardItem);
            binding.executePendingBindings();
        }
    }

    public static class SectionTitleViewHolder extends RecyclerView.ViewHolder {
        private final ItemKanbanCardCalendarTitleSectionBinding binding;

        public SectionTitleViewHolder(ItemKanbanCardCalendarTitleSectionBinding itemView) {
            super(itemView.getRoot());
            binding = itemView;
        }

        void bind(KanbanCardItem kanbanCardItem) {
            binding.setKanbanCardItem(kanbanCardItem);
            binding.executePendingBindings();
        }
    }



    /**
     * Limits how many delegate slots setDelegateView may use; it equals the 10 frames in
     * OriginalViewHolder.delegateLayouts.
     */
    private int maxDelegateCount = 10;

    /**
     * Compares against SyncTimeUtil.getTime() rather than the device clock. A card counts as
     * overdue only when the current time is strictly after expire.
     */
    private boolean isCardExpire(long expire) {
        long currentTime = SyncTimeUtil.getTime();

        return currentTime > expire;
    }

    /**
     * The threshold is 24*60*60*1000 = 86,400,000, one day when both times are in milliseconds.
     * For example, an expire 3 hours ahead gives 10,800,000, which is below the threshold, so the
     * result is true.
     */
    private boolean isWillExpired(long expire) {
        long currentTime = SyncTimeUtil.getTime();

        long timeInteval = expire - currentTime;

        if(timeInteval < 24 * 60 * 60 * 1000) {
            return  true;
        }

        return false;
    }

    /**
     * Keeps input order and returns a new list, so the first entry is the first image attachment
     * and the preview uses it.
     */
    private ArrayList<BoardCardItem.KanbanFileBean> getKanbanPhotoList(List<BoardCardItem.KanbanFileBean> kanbanFileBeans) {
        ArrayList<BoardCardItem.KanbanFileBean> kanbanPhotoList = new ArrayList<>();


        for(BoardCardItem.KanbanFileBean kanbanFileBean : kanbanFileBeans) {
            if(Tools.getFileExt(kanbanFileBean.getFilename()).equals(".jpg")
                    || Tools.getFileExt(kanbanFileBean.getFilename()).equals(".png")
                    || Tools.getFileExt(kanbanFileBean.getFilename()).equals(".gif")) {
                kanbanPhotoList.add(kanbanFileBean);
            }
        }

        return kanbanPhotoList;
    }

    /**
     * The user's own key resolves to the self contact without a database lookup. Other keys are
     * read from the per-account database.
     */
    private Contact getOrCreateContact(String userKey, long lastActiveTime) {

        if(account.equals(userKey)) {
            return Tools.getSelfContact(account);
        }

        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(userKey);
        if(contact == null) {
            // A missing user is stored with the key as its account and name and an empty third
            // field, and a profile fetch is started so the stored contact can be filled in later.
            contact = SecureCommDBManager.getInstance(account).addContact(userKey, userKey, "", lastActiveTime, false, false);
            MqttClientManager.getInstance(account).getUserProfileFromAPI(userKey);
        }

        return contact;
    }

    /**
     * Prefers a stored thumbnail file and falls back to ImageCache.getPhoto with the account and
     * display name whenever no thumbnail can be used.
     */
    private Bitmap getThumbBitmap(Contact contact) {
        Bitmap thumbBitmap;

        if(contact.getAccountName().equals(account)) {
            // The user's own thumbnail is used only when a thumbnail key is saved in preferences
            // and the file exists on disk; otherwise the nickname is passed to getPhoto.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                thumbBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
            } else {
                thumbBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            }

        } else {
            // For other contacts the file is tried only when the contact has a non-empty photo key
            // and the file exists, and a null result from the cache also falls back to getPhoto.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                Bitmap bitmap1 = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(24));
                if (bitmap1 != null) {
                    thumbBitmap =  bitmap1;
                } else {
                    thumbBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                }
            } else {
                thumbBitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            }
        }

        return thumbBitmap;
    }

    /**
     * Only stores the request; the shake happens when onBindViewHolder next binds the due-date
     * header whose title equals date, so the caller must make that row rebind or scroll into view.
     */
    public void highlightTargetDate(boolean isHighlight, String date, int index) {
        this.isHighlight = isHighlight;
        this.highlightDate = date;
        this.highlightIndex = index;
    }

}
