/*
 * Binds kanban card items to views for a draggable vertical list whose size, fonts, icon sizes and
 * avatar counts follow one of four display modes. Each bind reads a BoardCardItem and sets the
 * title, a due-date badge, checklist and attachment counters, a cover image or colour strip, a row
 * of assignee avatars and up to twenty tags. Card text is decrypted with the room's post key and
 * cached on the item. Drag, drop, click and drag-position events go to an EventListener.
 * setLoadMore attaches a scroll listener that asks an OnLoadMoreListener for more data, and
 * setLoaded re-arms it.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.data.DataManagerCache;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui.util.SyncTimeUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;
import com.time.cat.dragboardview.adapter.VerticalAdapter;
import com.time.cat.dragboardview.helper.DragHelper;
import com.time.cat.dragboardview.model.DragItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BoardCardListAdapter extends VerticalAdapter<BoardCardListAdapter.ViewHolder> {
    private static final String TAG = "BoardCardListAdapter";

    /**
     * Name of the signed-in account; it selects per-account singletons and is compared with
     * assignee names to find the user's own avatar.
     */
    private String account;
    /**
     * Width in pixels of the list column; list modes give each card this width, and grid modes
     * give half of it plus MAGIC_ADJUST_WIDTH.
     */
    private int layoutWidth;
    /**
     * Current display mode; it drives every size switch in this adapter, so change it only through
     * setItemSize, which also recomputes maxDelegateCount.
     */
    private ConstantUtil.KanbanDisplayMode displayMode;
    /**
     * Receives clicks and drag events; the drag callbacks check it for null, but the card click
     * handler calls it directly.
     */
    EventListener eventListener;

    /**
     * Room id whose post AES key decrypts each card's payload.
     */
    private String roomId;

    /**
     * True from the moment a load-more request fires until setLoaded is called, so one request
     * goes out per scroll near the end.
     */
    private boolean isLoading = false;
    /**
     * Load more starts once the last visible position is within this many items of the total.
     */
    private int visibleThreshold = 5;
    /**
     * Written by the scroll listeners on each scroll event and read right away in the same
     * callback.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * One last-visible position per staggered-grid span; only the first span's entry is checked.
     */
    private int[] lastVisibleItems;
    /**
     * Set once by setOnLoadMoreListener; later calls leave it unchanged.
     */
    private OnLoadMoreListener onLoadMoreListener;

    private int firstVisibleItem;

    /**
     * Pixel amount added to half the layout width to get a card's width in the two grid modes,
     * e.g. 1080 / 2 + 30 = 570.
     */
    private static int MAGIC_ADJUST_WIDTH = 30;

    /**
     * How many avatar slots fit across one card in the current mode, worked out by
     * calcDelegateMaxCount from the card width and the avatar size.
     */
    private int maxDelegateCount;

    /**
     * Holds the views of one item_board_card layout, looked up once so that each bind only updates
     * them.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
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

        private ImageView kanbanCardPreviewImg;
        private ImageView kanbanCardPreviewMask;
        private ImageView kanbanCardPreviewColor;
        private LinearLayout kanbanCardFileIconLayout;
        private ImageView kanbanCardFileIconImg;
        private TextView kanbanCardFileCountTxt;
        private LinearLayout kanbanCardPhotoIconLayout;
        private ImageView kanbanCardPhotoIconImg;
        private TextView kanbanCardPhotoCountTxt;
        private LinearLayout kanbanCardCheckIconLayout;
        private ImageView kanbanCardCheckIconImg;
        private TextView kanbanCardCheckCountTxt;
        private LinearLayout kanbanCardAttachLayout;

        /**
         * Ten avatar frames and twenty tag labels, filled in id order below; these lengths cap how
         * many assignees and tags a card can show.
         */
        RelativeLayout[] delegateLayouts = new RelativeLayout[10];
        private TextView[] tagTexts = new TextView[20];


        public ViewHolder(View itemView) {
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

            // The preview views and the three counter layouts start hidden; onBindViewHolder shows
            // them only when the item has matching data.
            kanbanCardPreviewImg = itemView.findViewById(R.id.kanbanCardPreviewImg);
            kanbanCardPreviewImg.setVisibility(View.GONE);

            kanbanCardPreviewMask = itemView.findViewById(R.id.kanbanCardPreviewMask);
            kanbanCardPreviewMask.setVisibility(View.GONE);

            kanbanCardPreviewColor = itemView.findViewById(R.id.kanbanCardPreviewColor);
            kanbanCardPreviewColor.setVisibility(View.GONE);

            kanbanCardFileIconLayout = itemView.findViewById(R.id.kanbanCardFileIconLayout);
            kanbanCardFileIconLayout.setVisibility(View.GONE);

            kanbanCardFileIconImg = itemView.findViewById(R.id.kanbanCardFileIconImg);

            kanbanCardFileCountTxt = itemView.findViewById(R.id.kanbanCardFileCountTxt);

            kanbanCardPhotoIconLayout = itemView.findViewById(R.id.kanbanCardPhotoIconLayout);
            kanbanCardPhotoIconLayout.setVisibility(View.GONE);

            kanbanCardPhotoIconImg = itemView.findViewById(R.id.kanbanCardPhotoIconImg);

            kanbanCardPhotoCountTxt = itemView.findViewById(R.id.kanbanCardPhotoCountTxt);

            kanbanCardCheckIconLayout = itemView.findViewById(R.id.kanbanCardCheckIconLayout);
            kanbanCardCheckIconLayout.setVisibility(View.GONE);

            kanbanCardCheckIconImg = itemView.findViewById(R.id.kanbanCardCheckIconImg);

            kanbanCardCheckCountTxt = itemView.findViewById(R.id.kanbanCardCheckCountTxt);

            kanbanCardAttachLayout = itemView.findViewById(R.id.kanbanCardAttachLayout);

            // Index i holds delegateFrame(i+1), so setDelegateView can walk assignees and frames
            // with the same index.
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

            // Index i holds tagTitle(i+1); setTagView maps the i-th tag of an item to this label.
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

    }

    /**
     * Call after a load-more request completes so the scroll listener may fire again; otherwise
     * isLoading stays true and no further requests go out.
     */
    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Only the first non-null listener is kept; to replace it the field would have to be null
     * again, which nothing here does.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        if (this.onLoadMoreListener == null) {
            this.onLoadMoreListener = onLoadMoreListener;
        }
    }

    /**
     * Saves the sizing inputs and computes maxDelegateCount before any bind, since setDelegateView
     * relies on it.
     */
    public BoardCardListAdapter(String account, Context context,
                                DragHelper dragHelper,
                                ConstantUtil.KanbanDisplayMode displayMode,
                                int layoutWidth, String roomId) {
        super(context, dragHelper);
        this.account = account;
        this.displayMode = displayMode;
        this.layoutWidth = layoutWidth;
        this.roomId = roomId;

        calcDelegateMaxCount();
    }

    /**
     * Must be set before a card is clicked, because the click handler calls this listener without
     * a null check.
     */
    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /**
     * Updates mode and width together and recomputes the avatar capacity; views already bound keep
     * their old sizes until they are bound again.
     */
    public void setItemSize(ConstantUtil.KanbanDisplayMode displayMode, int layoutWidth) {
        this.displayMode = displayMode;
        this.layoutWidth = layoutWidth;

        calcDelegateMaxCount();
    }

    /**
     * Finds the usable width inside a card for the avatar row, then divides it by the width of one
     * avatar plus its margins to get maxDelegateCount.
     */
    private void calcDelegateMaxCount() {
        int gridFrameMargin = Tools.dpToPx(8);
        int size = 0;

        // List modes take the full width minus two 8dp margins and the folder icon size for that
        // mode; grid modes take two cards' margins and icons from the width and halve the rest. A
        // mode not listed leaves size at 0, which gives a count of 0.
        switch (displayMode) {
            case NORMAL:
                size = layoutWidth - (gridFrameMargin * 2 + Tools.dpToPx(32));
                break;

            case SMALL:
                size = layoutWidth - (gridFrameMargin * 2 + Tools.dpToPx(20));
                break;

            case NORMAL_GRID:
                // Example with dpToPx(8)=24 and dpToPx(32)=96 and a width of 1080: (1080 - (96 +
                // 192)) / 2 = 396 pixels for one grid card.
                size = (layoutWidth - (gridFrameMargin * 4 + Tools.dpToPx(32) * 2)) / 2;
                break;

            case SMALL_GRID:
                size = (layoutWidth - (gridFrameMargin * 4 + Tools.dpToPx(14) * 2)) / 2;
                break;

            default:
                break;
        }

        // Each slot is one thumb width plus 2dp on each side; e.g. a NORMAL width of 936 with
        // dpToPx(24)=72 and dpToPx(2)=6 gives 936 / 84 = 11 by integer division, though the holder
        // has only ten frames to fill.
        maxDelegateCount = size / (getThumbUnitWidth() + Tools.dpToPx(2) * 2);
    }

    /**
     * Avatar frame side length for each mode; setDelegateView applies it as both width and height,
     * and calcDelegateMaxCount uses it as the slot size.
     */
    private int getThumbUnitWidth() {
        int size = 0;
        switch (displayMode) {
            case NORMAL:
                size = Tools.dpToPx(24);
                break;

            case SMALL:
                size = Tools.dpToPx(16);
                break;

            case NORMAL_GRID:
                size = Tools.dpToPx(24);
                break;

            case SMALL_GRID:
                size = Tools.dpToPx(10);
                break;

            default:
                break;
        }
        return size;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view is inflated with mContext from the base adapter and attached to the parent only
        // later, so the parent's layout params still apply.
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_board_card, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Reapplies every visible property on each call because holders are recycled; any branch that
     * shows a view has a branch that hides it again, so a card never keeps another card's state.
     */
    @Override
    public void onBindViewHolder(Context context, ViewHolder holder, @NonNull DragItem item, int position) {

        // Long press starts a drag only when the account's kanban is editable; it returns true
        // either way, so the long press is always consumed.
        holder.itemView.setOnLongClickListener(v -> {
            if (DataManagerCache.getInstance(account).isKanbanEditbale()) {
                dragItem(holder);
            }
            return true;
        });

        // Items bound here are assumed to be BoardCardItem; any other DragItem would fail this
        // cast.
        BoardCardItem boardCardItem = (BoardCardItem) item;

        holder.kanbanCardTitleTxt.setText(boardCardItem.getTitle());

        String content = "";
        // The payload is still decrypted even though the text is hidden below, so the decoded
        // message gets cached on the item for later use.
        if (boardCardItem.getPayload() != null) {
            content = getCardMessage(boardCardItem, roomId);
        }

        if (content.isEmpty()) {
            holder.kanbanCardContentTxt.setVisibility(View.GONE);
        } else {
            holder.kanbanCardContentTxt.setVisibility(View.VISIBLE);
            holder.kanbanCardContentTxt.setText(content);
        }

        //修改content不顯示
        holder.kanbanCardContentTxt.setVisibility(View.GONE);

        // Each mode sets card width, text sizes in sp, icon sizes, preview heights and tag text
        // size; the values differ only in size, not in which views exist.
        switch (displayMode) {
            case NORMAL:
                // List modes use the full column width, while grid modes below use half of it plus
                // MAGIC_ADJUST_WIDTH.
                holder.kanbanCardLayout.getLayoutParams().width = layoutWidth;
                holder.kanbanCardTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                holder.kanbanCardContentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                holder.kanbanCardExpireTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                holder.kanbanCardFolderImg.getLayoutParams().width = Tools.dpToPx(32);
                holder.kanbanCardFolderImg.getLayoutParams().height = Tools.dpToPx(32);

                holder.kanbanCardExpireImg.getLayoutParams().width = Tools.dpToPx(18);
                holder.kanbanCardExpireImg.getLayoutParams().height = Tools.dpToPx(18);

                //preview
                holder.kanbanCardPreviewImg.getLayoutParams().height = Tools.dpToPx(165);
                holder.kanbanCardPreviewMask.getLayoutParams().height = Tools.dpToPx(165);
                holder.kanbanCardPreviewColor.getLayoutParams().height = Tools.dpToPx(40);

                holder.kanbanCardFileIconImg.getLayoutParams().height = Tools.dpToPx(18);
                holder.kanbanCardPhotoIconImg.getLayoutParams().height = Tools.dpToPx(18);
                holder.kanbanCardCheckIconImg.getLayoutParams().height = Tools.dpToPx(18);

                holder.kanbanCardFileIconImg.getLayoutParams().width = Tools.dpToPx(18);
                holder.kanbanCardPhotoIconImg.getLayoutParams().width = Tools.dpToPx(18);
                holder.kanbanCardCheckIconImg.getLayoutParams().width = Tools.dpToPx(18);

                holder.kanbanCardFileCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.kanbanCardPhotoCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                holder.kanbanCardCheckCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);

                // Only NORMAL gives tags a minimum width; other modes do not reset it, so the
                // minimum width set here stays on a recycled tag label after the mode changes.
                for (TextView tagTxt : holder.tagTexts) {
                    tagTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                    tagTxt.setMinWidth(Tools.dpToPx(40));
                }

                // With a due date the attachment row stacks vertically, otherwise its items sit
                // side by side; the grid modes always stack.
                if (boardCardItem.getExpire() != 0)
                    holder.kanbanCardAttachLayout.setOrientation(LinearLayout.VERTICAL);
                else
                    holder.kanbanCardAttachLayout.setOrientation(LinearLayout.HORIZONTAL);

                break;

            case SMALL:
                holder.kanbanCardLayout.getLayoutParams().width = layoutWidth;
                holder.kanbanCardTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.kanbanCardContentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.kanbanCardExpireTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

                holder.kanbanCardFolderImg.getLayoutParams().width = Tools.dpToPx(20);
                holder.kanbanCardFolderImg.getLayoutParams().height = Tools.dpToPx(20);

                holder.kanbanCardExpireImg.getLayoutParams().width = Tools.dpToPx(10);
                holder.kanbanCardExpireImg.getLayoutParams().height = Tools.dpToPx(10);

                //preview
                holder.kanbanCardPreviewImg.getLayoutParams().height = Tools.dpToPx(100);
                holder.kanbanCardPreviewMask.getLayoutParams().height = Tools.dpToPx(100);
                holder.kanbanCardPreviewColor.getLayoutParams().height = Tools.dpToPx(32);

                holder.kanbanCardFileIconImg.getLayoutParams().height = Tools.dpToPx(10);
                holder.kanbanCardPhotoIconImg.getLayoutParams().height = Tools.dpToPx(10);
                holder.kanbanCardCheckIconImg.getLayoutParams().height = Tools.dpToPx(10);

                holder.kanbanCardFileIconImg.getLayoutParams().width = Tools.dpToPx(10);
                holder.kanbanCardPhotoIconImg.getLayoutParams().width = Tools.dpToPx(10);
                holder.kanbanCardCheckIconImg.getLayoutParams().width = Tools.dpToPx(10);

                holder.kanbanCardFileCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                holder.kanbanCardPhotoCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                holder.kanbanCardCheckCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

                for (TextView tagTxt : holder.tagTexts) {
                    tagTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                }

                if (boardCardItem.getExpire() != 0)
                    holder.kanbanCardAttachLayout.setOrientation(LinearLayout.VERTICAL);
                else
                    holder.kanbanCardAttachLayout.setOrientation(LinearLayout.HORIZONTAL);

                break;

            case NORMAL_GRID:
                // Example: a column of 1080 pixels gives cards 540 + 30 = 570 pixels wide.
                holder.kanbanCardLayout.getLayoutParams().width = layoutWidth / 2 + MAGIC_ADJUST_WIDTH;
                holder.kanbanCardTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                holder.kanbanCardContentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                holder.kanbanCardExpireTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                holder.kanbanCardFolderImg.getLayoutParams().width = Tools.dpToPx(32);
                holder.kanbanCardFolderImg.getLayoutParams().height = Tools.dpToPx(32);

                holder.kanbanCardExpireImg.getLayoutParams().width = Tools.dpToPx(18);
                holder.kanbanCardExpireImg.getLayoutParams().height = Tools.dpToPx(18);

                //preview
                holder.kanbanCardPreviewImg.getLayoutParams().height = Tools.dpToPx(165);
                holder.kanbanCardPreviewMask.getLayoutParams().height = Tools.dpToPx(165);
                holder.kanbanCardPreviewColor.getLayoutParams().height = Tools.dpToPx(40);

                holder.kanbanCardFileIconImg.getLayoutParams().height = Tools.dpToPx(18);
                holder.kanbanCardPhotoIconImg.getLayoutParams().height = Tools.dpToPx(18);
                holder.kanbanCardCheckIconImg.getLayoutParams().height = Tools.dpToPx(18);

                holder.kanbanCardFileIconImg.getLayoutParams().width = Tools.dpToPx(18);
                holder.kanbanCardPhotoIconImg.getLayoutParams().width = Tools.dpToPx(18);
                holder.kanbanCardCheckIconImg.getLayoutParams().width = Tools.dpToPx(18);

                holder.kanbanCardFileCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.kanbanCardPhotoCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.kanbanCardCheckCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);

                for (TextView tagTxt : holder.tagTexts) {
                    tagTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                }

                // Grid cards are narrow, so the attachment row always stacks whether or not there
                // is a due date.
                holder.kanbanCardAttachLayout.setOrientation(LinearLayout.VERTICAL);

                break;

            case SMALL_GRID:
                holder.kanbanCardLayout.getLayoutParams().width = layoutWidth / 2 + MAGIC_ADJUST_WIDTH;
                holder.kanbanCardTitleTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.kanbanCardContentTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                holder.kanbanCardExpireTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 6);

                holder.kanbanCardFolderImg.getLayoutParams().width = Tools.dpToPx(14);
                holder.kanbanCardFolderImg.getLayoutParams().height = Tools.dpToPx(14);

                holder.kanbanCardExpireImg.getLayoutParams().width = Tools.dpToPx(10);
                holder.kanbanCardExpireImg.getLayoutParams().height = Tools.dpToPx(10);

                //preview
                holder.kanbanCardPreviewImg.getLayoutParams().height = Tools.dpToPx(100);
                holder.kanbanCardPreviewMask.getLayoutParams().height = Tools.dpToPx(100);
                holder.kanbanCardPreviewColor.getLayoutParams().height = Tools.dpToPx(32);

                holder.kanbanCardFileIconImg.getLayoutParams().height = Tools.dpToPx(10);
                holder.kanbanCardPhotoIconImg.getLayoutParams().height = Tools.dpToPx(10);
                holder.kanbanCardCheckIconImg.getLayoutParams().height = Tools.dpToPx(10);

                holder.kanbanCardFileIconImg.getLayoutParams().width = Tools.dpToPx(10);
                holder.kanbanCardPhotoIconImg.getLayoutParams().width = Tools.dpToPx(10);
                holder.kanbanCardCheckIconImg.getLayoutParams().width = Tools.dpToPx(10);

                holder.kanbanCardFileCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                holder.kanbanCardPhotoCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                holder.kanbanCardCheckCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

                for (TextView tagTxt : holder.tagTexts) {
                    tagTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                }

                holder.kanbanCardAttachLayout.setOrientation(LinearLayout.VERTICAL);

                break;

            default:
                break;
        }


        int colorIndex = boardCardItem.getColor();
        String colorTag = "chat_bubble_" + colorIndex;
        if (colorIndex == 0) colorTag = "chat_bubble_0";

        // The background drawable is reset on every bind, whatever colour index the item has.
        holder.kanbanCardItemLayout.setBackgroundResource(R.drawable.round_background_kanban_item);

        // An expire value of 0 means no due date: the badge is removed and the clock icon made
        // invisible, so it still takes up space.
        if (boardCardItem.getExpire() == 0) {
            holder.kanbanCardExpireTxt.setText("");
            holder.kanbanCardExpireLayout.setVisibility(View.GONE);
            holder.kanbanCardExpireImg.setVisibility(View.INVISIBLE);
        } else {
            // Overdue cards get a red badge with white text and icon and the overdue label in
            // front of the date, which is rebuilt from the expire time on every bind.
            if (isCardExpire(boardCardItem.getExpire())) {
                holder.kanbanCardExpireBg.setBackgroundResource(R.color.colorButtonRed);
                holder.kanbanCardExpireTxt.setTextColor(context.getResources().getColor(R.color.colorWhite));
                ImageViewCompat.setImageTintList(holder.kanbanCardExpireImg, ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorWhite)));
                holder.kanbanCardExpireTxt.setText(context.getString(R.string.item_overdue) + " " + Tools.getDateTimeYMDHMStr(boardCardItem.getExpire()));

            } else {
                // Badges not yet overdue use the theme's card colour, and only the text and icon
                // colour show urgency.
                holder.kanbanCardExpireBg.setBackgroundColor(Tools.getAttrColor(context, R.attr.kanban_card_bg));
                holder.kanbanCardExpireTxt.setText(Tools.getDateTimeYMDHMStr(boardCardItem.getExpire()));

                // Less than a day left makes text and icon red; for example, 10 hours left is
                // 36,000,000 ms, which is below 86,400,000, so it counts as due soon.
                if (isWillExpired(boardCardItem.getExpire())) {
                    holder.kanbanCardExpireTxt.setTextColor(context.getResources().getColor(R.color.colorButtonRed));
                    ImageViewCompat.setImageTintList(holder.kanbanCardExpireImg, ColorStateList.valueOf(context.getResources().getColor(R.color.colorButtonRed)));
                } else {
                    holder.kanbanCardExpireTxt.setTextColor(Tools.getAttrColor(context, R.attr.color_text_desc));
                    ImageViewCompat.setImageTintList(holder.kanbanCardExpireImg, ColorStateList.valueOf(Tools.getAttrColor(context, R.attr.color_text_desc)));
                }
            }
            holder.kanbanCardExpireLayout.setVisibility(View.VISIBLE);
            holder.kanbanCardExpireImg.setVisibility(View.VISIBLE);
        }

        // The checklist counter shows only when a count object exists and its total is positive; a
        // total of 0 hides it.
        if (boardCardItem.getChecklistCount() == null || boardCardItem.getChecklistCount().getTotal() <= 0) {
            holder.kanbanCardCheckIconLayout.setVisibility(View.GONE);
        } else {
            int total = boardCardItem.getChecklistCount().getTotal();
            int checked = boardCardItem.getChecklistCount().getChecked();
            holder.kanbanCardCheckIconLayout.setVisibility(View.VISIBLE);
            // Shows checked over total, e.g. 2 of 5 items done reads 2/5.
            holder.kanbanCardCheckCountTxt.setText(String.format("%d/%d", checked, total));
        }

        // The cover string has two meanings: longer than two characters it is an object path
        // loaded as an image, and one or two characters it is a colour index.
        String coverObject = boardCardItem.getCoverObject();
        if (coverObject != null && !coverObject.isEmpty()) {
            if (coverObject.length() > 2) {
                // The object path is appended directly to the S3 base URL from ServerConstant, so
                // it must not need an extra separator.
                String imgUrl = ServerConstant.getServerS3() + coverObject;

                holder.kanbanCardPreviewImg.setVisibility(View.VISIBLE);
                holder.kanbanCardPreviewMask.setVisibility(View.VISIBLE);
                holder.kanbanCardPreviewColor.setVisibility(View.GONE);

                Tools.displayImageFromUrl(context, holder.kanbanCardPreviewImg, imgUrl);

            } else {
                // A short cover is parsed as an integer index into the chat_bubble_N theme
                // colours; a value that does not parse lands in the catch and hides all preview
                // views.
                try {
                    int tint = Integer.parseInt(coverObject);
                    String attrName = "chat_bubble_" + tint;

                    // Index 0 means no cover, so image, mask and colour strip are all hidden.
                    if (tint == 0) {
                        holder.kanbanCardPreviewImg.setVisibility(View.GONE);
                        holder.kanbanCardPreviewMask.setVisibility(View.GONE);
                        holder.kanbanCardPreviewColor.setVisibility(View.GONE);
                    } else {
                        // The colour strip is drawn in the chat_bubble_N theme colour, with 4
                        // passed for the first two corner arguments and 0 for the last two.
                        holder.kanbanCardPreviewColor.setBackground(
                                Tools.getCustomDialog(Tools.getAttrColorByName(context, attrName), 4, 4, 0, 0));

                        holder.kanbanCardPreviewImg.setVisibility(View.GONE);
                        holder.kanbanCardPreviewMask.setVisibility(View.GONE);
                        holder.kanbanCardPreviewColor.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    holder.kanbanCardPreviewImg.setVisibility(View.GONE);
                    holder.kanbanCardPreviewMask.setVisibility(View.GONE);
                    holder.kanbanCardPreviewColor.setVisibility(View.GONE);
                }
            }


        } else {
            holder.kanbanCardPreviewImg.setVisibility(View.GONE);
            holder.kanbanCardPreviewMask.setVisibility(View.GONE);
            holder.kanbanCardPreviewColor.setVisibility(View.GONE);
        }

        // Attachments are split into photos and other files; for example three attachments where
        // one has a photo extension give photoCount 1 and fileCount 2.
        if (boardCardItem.getKanbanFileBeanList() != null && boardCardItem.getKanbanFileBeanList().size() > 0) {

            int photoCount = getKanbanPhotoList(boardCardItem.getKanbanFileBeanList()).size();
            // Files are whatever is left after photos, so every attachment lands in exactly one of
            // the two counters.
            int fileCount = boardCardItem.getKanbanFileBeanList().size() - photoCount;

            if (photoCount > 0) {
                holder.kanbanCardPhotoIconLayout.setVisibility(View.VISIBLE);
                holder.kanbanCardPhotoCountTxt.setText(String.valueOf(photoCount));
            } else {
                holder.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
            }

            if (fileCount > 0) {
                holder.kanbanCardFileIconLayout.setVisibility(View.VISIBLE);
                holder.kanbanCardFileCountTxt.setText(String.valueOf(fileCount));
            } else {
                holder.kanbanCardFileIconLayout.setVisibility(View.GONE);
            }

        } else {
            // With no attachments the cover image and mask are hidden again, overriding the cover
            // branch above; a colour-strip cover stays visible.
            holder.kanbanCardPreviewImg.setVisibility(View.GONE);
            holder.kanbanCardPreviewMask.setVisibility(View.GONE);
            holder.kanbanCardPhotoIconLayout.setVisibility(View.GONE);
            holder.kanbanCardFileIconLayout.setVisibility(View.GONE);
        }

        // The click goes to the card view, not the item view, so it does not clash with the long
        // press on the item view.
        holder.kanbanCardLayout.setOnClickListener(v -> {
            eventListener.clickBoardCard(boardCardItem);
        });



        // The avatar row is hidden for a null or empty assignee list; otherwise setDelegateView
        // fills the frames.
        List<BoardCardItem.DelegateBean> delegateIcons = boardCardItem.getDelegateBeanList();
        if (delegateIcons == null || delegateIcons.size() <= 0) {
            holder.kanbanCardExcutorListLayout.setVisibility(View.GONE);
        } else {
            holder.kanbanCardExcutorListLayout.setVisibility(View.VISIBLE);
            setDelegateView(holder, delegateIcons);
        }


        // Tags are always passed on, even when null, so setTagView can hide every label left over
        // from a recycled holder.
        List<BoardCardItem.TagBean> list = boardCardItem.getKanbanTagBeanList();
        setTagView(holder, list);

    }


    /**
     * Walks all twenty labels: label i shows tag i if it exists, otherwise it is hidden; tags
     * after the twentieth are not shown.
     */
    private void setTagView(ViewHolder holder, List<BoardCardItem.TagBean> tagBeans) {
        for (int i = 0; i < holder.tagTexts.length; i++) {
            // A null list is treated as empty, so every label is hidden.
            if (tagBeans == null || tagBeans.size() <= i) {
                holder.tagTexts[i].setVisibility(View.GONE);
            } else {
                BoardCardItem.TagBean tagBean = tagBeans.get(i);

                holder.tagTexts[i].setText(tagBean.getTitle());
                int colorIndex = tagBean.getColor();
                String colorTag = "chat_bubble_" + colorIndex;

                // Colour index 0 uses the default tag drawable; other indices use the
                // chat_bubble_N theme colour with 100 for every corner argument.
                if (colorIndex == 0) {
                    holder.tagTexts[i].setBackgroundResource(R.drawable.item_tag_background);
                } else {
                    holder.tagTexts[i].setBackground(Tools.getCustomDialog(Tools.getAttrColorByName(mContext, colorTag), 100, 100, 100, 100));
                }
                holder.tagTexts[i].setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Collects files whose extension from Tools.getFileExt equals .jpg, .png or .gif; only the
     * size of the result is used by the bind.
     */
    private ArrayList<BoardCardItem.KanbanFileBean> getKanbanPhotoList(List<BoardCardItem.KanbanFileBean> list) {
        ArrayList<BoardCardItem.KanbanFileBean> photoList = new ArrayList<>();
        for (BoardCardItem.KanbanFileBean kanbanFileBean : list) {
            if (Tools.getFileExt(kanbanFileBean.getFilename()).equals(".jpg") ||
                    Tools.getFileExt(kanbanFileBean.getFilename()).equals(".png") ||
                    Tools.getFileExt(kanbanFileBean.getFilename()).equals(".gif")) {
                photoList.add(kanbanFileBean);
            }
        }
        return photoList;
    }

    private int getKanbanPhotoCount(List<BoardCardItem.KanbanFileBean> list) {
        int count = 0;
        for (BoardCardItem.KanbanFileBean kanbanFileBean : list) {
            if (Tools.getFileExt(kanbanFileBean.getFilename()).equals(".jpg") ||
                    Tools.getFileExt(kanbanFileBean.getFilename()).equals(".png")) {
                count++;
            }
        }
        return count;
    }

    /**
     * Fills avatar frames from the assignee list, limited by both maxDelegateCount and the ten
     * frames; when assignees overflow, the last allowed frame shows a +N counter in place of an
     * avatar.
     */
    private void setDelegateView(ViewHolder holder, List<BoardCardItem.DelegateBean> delegates) {

        for (int i = 0; i < holder.delegateLayouts.length; i++) {

            // Frames beyond the number of assignees are hidden so recycled holders show nothing
            // left over.
            if (delegates.size() <= i) {
                holder.delegateLayouts[i].setVisibility(View.GONE);
            } else {
                // Frames past the mode's capacity are hidden even when there are assignees for
                // them.
                if (i < maxDelegateCount) {
                    holder.delegateLayouts[i].setVisibility(View.VISIBLE);
                    // The frame is resized on every bind because the thumb size depends on the
                    // display mode.
                    holder.delegateLayouts[i].getLayoutParams().width = getThumbUnitWidth();
                    holder.delegateLayouts[i].getLayoutParams().height = getThumbUnitWidth();

                    ImageView kanbanCardDelegateImg = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateImg);
                    kanbanCardDelegateImg.setClipToOutline(true);

                    ConstraintLayout kanbanCardDelegateCountLayout = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateCountLayout);

                    // The counter replaces the last slot only when there are more assignees than
                    // slots; with exactly maxDelegateCount assignees every slot shows an avatar.
                    if (i == (maxDelegateCount - 1) && delegates.size() > maxDelegateCount) {
                        kanbanCardDelegateCountLayout.setVisibility(View.VISIBLE);
                        kanbanCardDelegateImg.setVisibility(View.GONE);

                        // The count includes the person whose slot the counter takes: 7 assignees
                        // with 5 slots show 4 avatars and +3.
                        String countTxt = "+" + (delegates.size() - maxDelegateCount + 1);

                        TextView kanbanCardDelegateTxt = holder.delegateLayouts[i].findViewById(R.id.kanbanCardDelegateTxt);
                        kanbanCardDelegateTxt.setText(countTxt);
                        setMoreCountTxtByDisplayMode(kanbanCardDelegateTxt, displayMode);

                    } else {
                        kanbanCardDelegateCountLayout.setVisibility(View.GONE);
                        kanbanCardDelegateImg.setVisibility(View.VISIBLE);

                        kanbanCardDelegateImg.setImageBitmap(getThumbBitmap(
                                getOrCreateContact(delegates.get(i).getUserName(), delegates.get(i).getUserId())));
                    }
                } else {
                    holder.delegateLayouts[i].setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Sizes the +N counter text per mode in dip units, while the other card text uses sp.
     */
    private void setMoreCountTxtByDisplayMode(TextView moreCountTxt, ConstantUtil.KanbanDisplayMode displayMode) {
        switch (displayMode) {
            case NORMAL:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                break;

            case SMALL:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,8);
                break;

            case NORMAL_GRID:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
                break;

            case SMALL_GRID:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_DIP,6);
                break;

            default:
                break;
        }

    }

    /**
     * Returns the account's own contact for its own name; otherwise looks up the contact and, if
     * missing, inserts one and asks for its profile, so binding can write to the database and
     * start a network request.
     */
    private Contact getOrCreateContact(String accountName, long userId) {
        if (account.equals(accountName)) {
            return Tools.getSelfContact(account);
        } else {
            // The lookup is by account name only; userId is used only when the contact has to be
            // created.
            Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(accountName);
            if (contact == null) {
                // The new contact uses the account name as both its names and a blank third field
                // until the profile request fills it in.
                contact = SecureCommDBManager.getInstance(account).addContact(accountName, accountName, "", userId, false, false);
                MqttClientManager.getInstance(account).getUserProfileFromAPI(accountName);
            }
            return contact;
        }
    }

    /**
     * Picks the avatar bitmap: a stored thumbnail file when one exists, otherwise
     * ImageCache.getPhoto with the account name and a display name.
     */
    private Bitmap getThumbBitmap(Contact contact) {
        Bitmap thumb;

        // The user's own avatar depends on the thumb key in preferences and the nickname, not on
        // the contact record.
        if (contact.getAccountName().equals(account)) {
            // The thumbnail is used only when a thumb key is stored and the file at the thumb path
            // exists; the path for the user passes null as the contact name.
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                thumb = ImageCache.getInstance().getBitmap(
                        PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
            } else {
                thumb = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
            }
        } else {
            // Another person's thumbnail needs a non-empty photo key and an existing file; if the
            // cache still returns null, it falls back to getPhoto.
            if (contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty() &&
                    PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                thumb = ImageCache.getInstance().getBitmap(
                        PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(24));
                if (thumb == null) {
                    thumb = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                }
            } else {
                thumb = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
            }
        }

        return thumb;
    }

    /**
     * The base adapter handles the drag first, then the listener hears which position started
     * moving.
     */
    @Override
    public void onDrag(int position) {
        super.onDrag(position);

        if (eventListener != null)
            eventListener.dragBoardCardAction(position);
    }

    /**
     * The listener runs after the base adapter's drop handling and receives the list from
     * getData() together with the drop position and the touch point.
     */
    @Override
    public void onDrop(int fromPosition, int toPosition, DragItem item, float x, float y) {
        super.onDrop(fromPosition, toPosition, item, x, y);

        if (eventListener != null)
            eventListener.moveBoardCardAction(fromPosition, toPosition, item, getData(), x, y);

    }

    /**
     * Drag movement goes only to the listener; the base method is not called here.
     */
    @Override
    public void updateDraggingPosition(float x, float y) {
        if (eventListener != null) {
            eventListener.updateDraggingPosition(x, y);
        }
    }

    /**
     * Attaches a load-more scroll listener whose type matches the mode: list modes need a
     * LinearLayoutManager and grid modes a StaggeredGridLayoutManager, or the cast fails. Each
     * call adds a further listener, so call it once per RecyclerView.
     */
    public void setLoadMore(RecyclerView recyclerView) {
        switch (displayMode) {
            case NORMAL:
            case SMALL:
                // The layout manager is captured once, so a manager replaced later is not seen by
                // this listener.
                final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = linearLayoutManager.getItemCount();
                        lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                        // Loading starts only when the list already holds at least 200 items and
                        // the last visible position is within five of the end, e.g. 200 items with
                        // position 195 visible: 200 <= 200.
                        if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold) && totalItemCount >= 200) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore(getData());
                            }

                            // Set even when no listener is registered, so nothing fires again
                            // until setLoaded is called.
                            isLoading = true;
                        }
                    }
                });
                break;

            case NORMAL_GRID:
            case SMALL_GRID:
                // The grid cast needs the RecyclerView to use a staggered grid manager when a grid
                // mode is active.
                final StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) recyclerView.getLayoutManager();

                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        totalItemCount = staggeredGridLayoutManager.getItemCount();
                        // Passing null lets the manager allocate a new array with one entry per
                        // span.
                        lastVisibleItems = staggeredGridLayoutManager.findLastVisibleItemPositions(null);

                        // Only the first span's last visible position is compared, with the same
                        // threshold and 200-item minimum as the list case.
                        if (!isLoading && totalItemCount <= (lastVisibleItems[0] + visibleThreshold) && totalItemCount >= 200) {
                            if (onLoadMoreListener != null) {
                                onLoadMoreListener.onLoadMore(getData());
                            }

                            isLoading = true;
                        }
                    }
                });

                break;

            default:
                break;
        }
    }

    /**
     * Returns the count from the base adapter unchanged.
     */
    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * Called with the current data list when the user scrolls near the end of a list of at least
     * 200 cards.
     */
    public interface OnLoadMoreListener {
        void onLoadMore(List<DragItem> list);
    }

    /**
     * Callbacks from card clicks and drag gestures to the screen hosting the board.
     */
    public interface EventListener {
        void clickBoardCard(BoardCardItem boardCardItem);

        void dragBoardCardAction(int fromPosition);

        void moveBoardCardAction(int fromPosition, int toPosition, DragItem item, List<DragItem> list, float x, float y);

        void updateDraggingPosition(float x, float y);
    }

    /**
     * Decrypts an item's payload once and caches the text: the msg field of the decrypted JSON
     * becomes the display content, and later binds read that cache.
     */
    protected String getCardMessage(BoardCardItem boardCardItem, String rid) {
        String msg = "";
        // Once hasDecoded is true the cached content is returned and nothing is decrypted again,
        // even if the first attempt produced an empty message.
        if (!boardCardItem.getHasDecoded()) {
            try {
                String content = decodeCardMsg(boardCardItem.getPayload(), rid);

                if (!content.isEmpty()) {
                    JSONObject contentObj = new JSONObject(content);
                    msg = contentObj.optString("msg", "");

                    // Display content is stored only when decryption gave non-empty text; an empty
                    // result still marks the item as decoded.
                    boardCardItem.setDisplayContent(msg);
                }
                // If the JSON parse throws, this line is skipped, so the item stays undecoded and
                // the next bind tries again.
                boardCardItem.setHasDecoded(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            msg = boardCardItem.getDisplayContent();
        }

        return msg;
    }

    /**
     * Decrypts a payload holding hash_content_key and hash_content: the room's post key and the
     * content key go to keyShuffle to get a hex key and IV, which decrypt the content with AES.
     * Any failure, such as a missing field, returns an empty string.
     */
    protected String decodeCardMsg(String payload, String rid) {
        String msg = "";
        try {
            // Looked up by room id on each call, so the room's key must already be in DataManager
            // before cards are bound.
            String c_key = DataManager.getInstance().getPostAesKey(rid);

            JSONObject output = new JSONObject(payload);
            String hash_content_key = output.getString("hash_content_key");
            String hash_content = output.getString("hash_content");

            // Element 0 of the result is used as the hex key and element 1 as the hex IV.
            String[] encodeKeys = SecureKeyUtil.getInstance().keyShuffle(c_key, hash_content_key);

            String key = encodeKeys[0];
            String iv = encodeKeys[1];

            byte[] decodeKey = SecureKeyUtil.getInstance().convertHexStringToByte(key);
            byte[] decodeIv = SecureKeyUtil.getInstance().convertHexStringToByte(iv);

            // The result is the decrypted text, which getCardMessage then parses as JSON.
            msg = SecureKeyUtil.getInstance().decryptAESMessage(decodeKey, decodeIv, hash_content);
        } catch (Exception e) {
        }

        return msg;
    }

    /**
     * Overdue means the synced current time is past the expire time; an equal time is not yet
     * overdue.
     */
    private boolean isCardExpire(long expireTime) {
        return SyncTimeUtil.getTime() > expireTime;
    }

    /**
     * Measures how long is left until expiry against SyncTimeUtil time; it is called only for
     * cards that are not yet overdue, so the difference is zero or more there.
     */
    private boolean isWillExpired(long expireTime) {
        long remainTime = (expireTime - SyncTimeUtil.getTime());
        // The limit is one day in milliseconds, 24 * 60 * 60 * 1000 = 86,400,000, so expire times
        // must use the same unit as SyncTimeUtil.getTime().
        return remainTime < (24 * 60 * 60 * 1000);
    }

}
