/*
 * Lists kanban boards as cards, each showing a cover or background image, a last-update time, an
 * unread dot, card and due-soon counts, a preview of the latest card and a favorite star.
 * onBindViewHolder fills each row from a KanbanData. It resolves a blank title through DataManager
 * and gets the latest card's text from getCardMessage, which decrypts the payload with
 * decodeCardMsg and stores the result back on the item. Tapping a row goes to the
 * OnItemClickListener. Tapping the star posts or deletes the favorite on the server; on status 1
 * the listener is asked to reload the list.
 */
package com.cymevia.securecomm.ui2.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.api.account.AccountManager;
import com.cymevia.securecomm.data.DataGenerator;
import com.cymevia.securecomm.data.DataManager;
import com.cymevia.securecomm.db.data.KanbanData;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.MessageDateTimeConverter;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.SecureKeyUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class KanbanAllListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "KanbanAllListAdapter";

    /**
     * Replaced by the constructor's list, held by reference, and later by a copy in setItems.
     */
    private List<KanbanData> kanbanDataList = new ArrayList<>();
    private Context ctx;
    private OnItemClickListener mOnItemClickListener;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * Account used to look up the id and token sent with favorite requests.
     */
    private String account;


    /**
     * reloadKanbanList is called only after a favorite change returns status 1, which lets the
     * host refetch the data and pass it to setItems.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, KanbanData obj, int position);
        void reloadKanbanList();

    }

    public interface OnLoadMoreListener {
        void onLoadMore(int current_page);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.mOnItemClickListener = mItemClickListener;
    }

    public KanbanAllListAdapter(Context ctx, List<KanbanData> kanbanDataList, String account) {
        this.kanbanDataList = kanbanDataList;
        this.ctx = ctx;
        this.account = account;
    }

    /**
     * Holds every view of one row; the red dot starts hidden and onBindViewHolder shows it only
     * when it finds unread activity.
     */
    public class OriginalViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout kanbanItemLayout;
        public ImageView kanbanItemImg;
        public ImageView kanbanItemImgMask;
        public TextView kanbanItemTitleTxt;
        public TextView kanbanItemDesTxt;
        public LinearLayout kanbanItemCardIconLayout;
        public ImageView kanbanItemCardIconImg;
        public TextView kanbanItemCardCountTxt;
        public LinearLayout kanbanItemWillDueLayout;
        public ImageView kanbanItemWillDueIconImg;
        public TextView kanbanItemWillDueCountTxt;
        public View kanbanItemPromptRedDot;

        public CardView kanbanCardLayout;
        public TextView kanbanCardTitleTxt;
        public TextView kanbanCardContentTxt;
        public ImageButton kanbanItemFavorite;
        public RelativeLayout kanbanItemFavoriteLayout;

        public OriginalViewHolder(View v) {
            super(v);

            kanbanItemLayout = v.findViewById(R.id.kanbanItemLayout);
            kanbanItemImg = v.findViewById(R.id.kanbanItemImg);
            kanbanItemImgMask = v.findViewById(R.id.kanbanItemImgMask);
            kanbanItemTitleTxt = v.findViewById(R.id.kanbanItemTitleTxt);
            kanbanItemDesTxt = v.findViewById(R.id.kanbanItemDesTxt);
            kanbanItemCardIconLayout = v.findViewById(R.id.kanbanItemCardIconLayout);
            kanbanItemCardIconImg = v.findViewById(R.id.kanbanItemCardIconImg);
            kanbanItemCardCountTxt = v.findViewById(R.id.kanbanItemCardCountTxt);
            kanbanItemWillDueLayout = v.findViewById(R.id.kanbanItemWillDueLayout);
            kanbanItemWillDueIconImg = v.findViewById(R.id.kanbanItemWillDueIconImg);
            kanbanItemWillDueCountTxt = v.findViewById(R.id.kanbanItemWillDueCountTxt);
            kanbanItemPromptRedDot = v.findViewById(R.id.kanbanItemPromptRedDot);

            kanbanItemPromptRedDot.setVisibility(View.GONE);

            kanbanCardLayout = v.findViewById(R.id.kanbanCardLayout);
            kanbanCardTitleTxt = v.findViewById(R.id.kanbanCardTitleTxt);
            kanbanCardContentTxt = v.findViewById(R.id.kanbanCardContentTxt);
            kanbanItemFavorite = v.findViewById(R.id.kanbanItemFavorite);
            kanbanItemFavoriteLayout = v.findViewById(R.id.kanbanItemFavoriteLayout);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kanban_all_list, parent, false);
        return new KanbanAllListAdapter.OriginalViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final KanbanData p = kanbanDataList.get(position);
        if (holder instanceof OriginalViewHolder) {
            OriginalViewHolder vItem = (OriginalViewHolder) holder;
            String roomId = p.getRoomId();
            String title = p.getTitle();
            // A null or empty title falls back to the title DataManager keeps for the board's room
            // id.
            if (title == null || title.isEmpty()) {
                title = DataManager.getInstance().getKanbanTitle(roomId);
            }
            vItem.kanbanItemTitleTxt.setText(title);
            // A last log time of 0 or less hides the description line; otherwise it reads as the
            // formatted time followed by the localized refresh label.
            if (p.getLastLogTime() > 0) {
                String refreshTxt = ctx.getString(R.string.btn_refresh);
                String refreshTime = MessageDateTimeConverter.getDateTimeString(p.getLastLogTime()) + " " + refreshTxt;
                vItem.kanbanItemDesTxt.setText(refreshTime);
                vItem.kanbanItemDesTxt.setVisibility(View.VISIBLE);
            } else {
                vItem.kanbanItemDesTxt.setVisibility(View.GONE);
            }

            // The dot marks activity newer than the last read, so a log time of 2000 against a
            // read time of 1500 shows it, and equal times hide it.
            if (p.getLastLogTime() > p.getReadTime()) {
                vItem.kanbanItemPromptRedDot.setVisibility(View.VISIBLE);
            } else {
                vItem.kanbanItemPromptRedDot.setVisibility(View.GONE);
            }

            String coverObject = p.getCoverObject();
            // The mask is hidden first because a recycled holder may still show it from an earlier
            // row that had a cover.
            vItem.kanbanItemImgMask.setVisibility(View.GONE);
            if (coverObject != null && !coverObject.isEmpty()) {
                // The cover object is appended to the S3 base from ServerConstant to form the
                // image URL.
                String coverURL = ServerConstant.getServerS3() + coverObject;
                Tools.displayImageFromUrl(ctx, vItem.kanbanItemImg, coverURL);
                vItem.kanbanItemImgMask.setVisibility(View.VISIBLE);
            } else if (p.getBackground() == 0) {
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    vItem.kanbanItemImg.setImageResource(R.color.colorGray_2E);
                } else {
                    vItem.kanbanItemImg.setImageResource(R.color.colorGray_ED);
                }
            } else {
                List<Integer> images;
                if (PreferenceUtil.getInstance().getEnableDarkMode()) {
                    images = new ArrayList<>(DataGenerator.getDarkNatureImages(ctx));
                } else {
                    images = new ArrayList<>(DataGenerator.getNatureImages(ctx));
                }

                // A nonzero background indexes directly into the themed nature image list, so
                // background 3 shows the fourth image.
                int backgroundIndex = p.getBackground();
                Tools.displayImageOriginal(ctx, vItem.kanbanItemImg, images.get(backgroundIndex));
            }
            // The listener is checked at click time, so rows bound before setOnItemClickListener
            // still report clicks once a listener is set.
            vItem.kanbanItemLayout.setOnClickListener(v -> {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onItemClick(v, kanbanDataList.get(position), position);
                }
            });
            // The due-soon badge can only appear when the board has cards; with zero cards both
            // badges are hidden whatever the expire count is.
            if (p.getCardCount() > 0) {
                vItem.kanbanItemCardIconLayout.setVisibility(View.VISIBLE);
                vItem.kanbanItemCardCountTxt.setText(String.valueOf(p.getCardCount()));
                if (p.getExpireCardCount() > 0) {
                    vItem.kanbanItemWillDueLayout.setVisibility(View.VISIBLE);
                    vItem.kanbanItemWillDueCountTxt.setText(String.valueOf(p.getExpireCardCount()));
                } else {
                    vItem.kanbanItemWillDueLayout.setVisibility(View.GONE);
                }
            } else {
                vItem.kanbanItemCardIconLayout.setVisibility(View.GONE);
                vItem.kanbanItemWillDueLayout.setVisibility(View.GONE);
            }

            int cardTextColor = p.getLastCardColor();
            int colorIndex = 0;
            String colorName = "chat_bubble_" + colorIndex;
            // The preview card always takes the theme's base white color, resolved from the
            // context's attributes.
            vItem.kanbanCardLayout.setCardBackgroundColor(Tools.getAttrColor(ctx, R.attr.color_bg_base_white));

            String lastCardBubbleTitle = p.getLastCardTitle();
            // The text comes from getCardMessage, which decrypts only until the item is marked as
            // decoded.
            String lastCardBubbleContent = getCardMessage(p, roomId);
            vItem.kanbanCardTitleTxt.setText(lastCardBubbleTitle);
            vItem.kanbanCardContentTxt.setText(lastCardBubbleContent);
            // With favorites disabled the star is made invisible but keeps its space in the
            // layout; the click listeners below are attached in either case.
            if (ConstantUtil.ENABLE_KANBAN_FAVORITE) {

                if (p.getFavorite() == 1) {
                    vItem.kanbanItemFavorite.setImageResource(R.drawable.ic_icon_card_favorite_on);
                } else {
                    vItem.kanbanItemFavorite.setImageResource(R.drawable.ic_icon_card_favorite);
                }
            }
            else {
                vItem.kanbanItemFavorite.setVisibility(View.INVISIBLE);
            }

            // The favorite flag is read when the star is tapped and is not flipped here, so the
            // icon changes only when the row is bound again with new data.
            vItem.kanbanItemFavorite.setOnClickListener(v -> kanbanFavoriteChangedAction(p.getFavorite() == 1,
                    p.getKanbanId(), position));

            // The layout around the star starts the same toggle, which gives a larger tap target.
            vItem.kanbanItemFavoriteLayout.setOnClickListener(v -> kanbanFavoriteChangedAction(p.getFavorite() == 1,
                    p.getKanbanId(), position));
        }
    }

    /**
     * Returns the latest card's "msg" text. The item is marked decoded even when decryption yields
     * an empty string, so later binds return getLastCardContent() without retrying. A JSON parse
     * exception leaves the flag unset, and the next bind tries again.
     */
    protected String getCardMessage(KanbanData p, String roomId) {
        String tempMsg = "";
        boolean lastCardContentHasDecoded = p.isLastCardContentHasDecoded();
        if (!lastCardContentHasDecoded) {
            try {
                String lastCardBubblePayload = p.getLastCardPayload();
                String cardPayload = this.decodeCardMsg(lastCardBubblePayload, roomId);
                if (!cardPayload.isEmpty()) {
                    JSONObject cardPayloadObject = new JSONObject(cardPayload);
                    // A payload without "msg" gives an empty preview.
                    tempMsg = cardPayloadObject.optString("msg", "");
                    p.setLastCardContent(tempMsg);
                }
                p.setLastCardContentHasDecoded(true);
            }  catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            tempMsg = p.getLastCardContent();
        }
        return tempMsg;
    }

    /**
     * Decrypts a payload shaped like {"hash_content_key": ..., "hash_content": ...} with the
     * room's post AES key. Any exception, such as bad JSON, a missing field or a failed
     * decryption, leaves the result as an empty string.
     */
    protected String decodeCardMsg(String payload, String roomId) {
        String decodeString = "";
        try {
            DataManager dataManager = DataManager.getInstance();
            String serverSessionKey = dataManager.getPostAesKey(roomId);
            JSONObject objData = new JSONObject(payload);
            String hashContentKey = objData.getString("hash_content_key");
            String encryptedContent = objData.getString("hash_content");
            String security_key = "";
            String security_iv = "";
            // keyShuffle combines the room key with the per-card key and returns two hex strings:
            // index 0 is passed as the AES key and index 1 as the IV. Both are converted to bytes
            // before decryption.
            String[] key = SecureKeyUtil.getInstance().keyShuffle(serverSessionKey, hashContentKey);
            security_key = key[0];
            security_iv = key[1];
            decodeString = SecureKeyUtil.getInstance().decryptAESMessage (
                    SecureKeyUtil.getInstance().convertHexStringToByte(security_key),
                    SecureKeyUtil.getInstance().convertHexStringToByte(security_iv),
                    encryptedContent);
        } catch (Exception ignore) {}

        return decodeString;
    }

    @Override
    public int getItemCount() {
        return kanbanDataList.size();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    /**
     * Copies the given list so later edits to the caller's list do not change the rows, then
     * redraws all rows.
     */
    public void setItems(ArrayList<KanbanData> results) {
        this.kanbanDataList = new ArrayList<>(results);
        notifyDataSetChanged();
    }

    /**
     * isFavorite picks the request: false posts a new favorite and true deletes it, both sent with
     * the account's id and token. Requests run on the IO scheduler and results are handled on the
     * main thread. Only status 1 triggers reloadKanbanList, and the error consumer does nothing.
     */
    private void kanbanFavoriteChangedAction(boolean isFavorite, long kanbanId, int position) {
        if (!isFavorite) {
            AccountManager.getInstance().kanbanPostFavorite(
                    PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account),
                    kanbanId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(serverResponse -> {
                        int status = serverResponse.getInt("status");
                        if (status == 1) {
                            mOnItemClickListener.reloadKanbanList();
                        }
                    },
                    serverError -> {
                    });
        } else {
            AccountManager.getInstance().kanbanDeleteFavorite(
                    PreferenceUtil.getInstance().getAccountId(account),
                    PreferenceUtil.getInstance().getToken(account),
                    kanbanId)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(serverResponse -> {
                        int status = serverResponse.getInt("status");
                        if (status == 1) {
                            mOnItemClickListener.reloadKanbanList();
                        }
                    },
                    serverError -> {
                    });
        }
    }
}
