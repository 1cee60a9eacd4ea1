/*
 * Shows a card's delegates as one horizontal row of round avatar slots, sized to the width this
 * view is measured at. Each onMeasure pass records that width and rebuilds the row inside the
 * inflated container, removing the row from the previous pass first. For each delegate,
 * getOrCreateContact resolves a Contact from the account's local database, adding one and
 * requesting its profile when it is absent. getThumbBitmap then picks a thumbnail for that
 * contact. When more delegates exist than slots fit, the last slot becomes a count badge instead
 * of an avatar.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.SecureCommDBManager;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.mqtt.MqttClientManager;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui2.model.data.BoardCardItem;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.List;

public class KanbanCardDelegatesView extends LinearLayout {
    private final String TAG = KanbanCardDelegatesView.class.getSimpleName();
    /**
     * Width from the latest measure spec; addDelegatesLayout divides it by the slot width to get
     * the slot count.
     */
    private int measureWidth;
    private FrameLayout kanbanDelegateContainer;
    private List<BoardCardItem.DelegateBean> delegateBeans;
    private Context context;
    private String account;
    private ConstantUtil.KanbanDisplayMode displayMode;
    /**
     * Row added by the previous build, kept so the next build can remove it before adding its own.
     */
    private LinearLayout delegatesRow;
    public KanbanCardDelegatesView(Context context) {
        super(context);
        init();
    }

    public KanbanCardDelegatesView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public KanbanCardDelegatesView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Only this constructor sets the delegate list, context, account and display mode that row
     * building reads; the other constructors only inflate the container.
     */
    public KanbanCardDelegatesView(Context context, List<BoardCardItem.DelegateBean> delegates, String account, ConstantUtil.KanbanDisplayMode displayMode) {
        super(context);
        this.delegateBeans = delegates;
        this.context = context;
        this.account = account;
        this.displayMode = displayMode;
        init();
    }

    /**
     * Inflates the layout into this view and keeps its container, where every rebuilt row is
     * added.
     */
    private void init(){
        View view = inflate(getContext(), R.layout.kanban_card_delegates_layout,this);
        kanbanDelegateContainer = view.findViewById(R.id.kanbanDelegateContainer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureWidth  = MeasureSpec.getSize(widthMeasureSpec);
        // onMeasure runs again whenever the parent measures, so the row is rebuilt on each pass;
        // delegatesRow keeps these rebuilds from stacking rows.
        addDelegatesLayout(kanbanDelegateContainer, delegateBeans);
    }


    /**
     * Builds one horizontal row and puts it in the container in place of the row built before.
     * Slot size depends on displayMode and slot count on measureWidth.
     */
    private void addDelegatesLayout(FrameLayout kanbanCardWatcherContainer, List<BoardCardItem.DelegateBean> delegates) {
        // The container parameter is the one found in init; it serves as the inflation parent for
        // layout params, and the finished row is attached to it only at the end.
        LinearLayout outLayout =new LinearLayout(context);
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        outLayout.setLayoutParams(layoutParams);
        outLayout.setOrientation(LinearLayout.HORIZONTAL);

        int margin = Tools.dpToPx(2);
        int size = 0;
        // NORMAL and NORMAL_GRID give 24dp slots, SMALL 16dp and SMALL_GRID 10dp; the same mode
        // also picks the badge text size.
        switch (displayMode) {
            case NORMAL:
                size = Tools.dpToPx(24);  // 普通模式卡片成员大小
                break;
            case SMALL:
                size = Tools.dpToPx(16);  // 小尺寸模式卡片成员大小
                break;
            case NORMAL_GRID:
                size = Tools.dpToPx(24);  // 普通模式(网格)卡片成员大小
                break;
            case SMALL_GRID:
                size = Tools.dpToPx(10);  // 小尺寸模式(网格)卡片成员大小
                break;
        }
        // Each slot is budgeted as its size plus a margin on both sides, and integer division
        // drops the remainder. For example, with margin 2 px and size 24 px, a 140 px width gives
        // 140 / 28 = 5 slots.
        int canShowCount = measureWidth / (margin*2 + size);
        // Positive only when not every delegate fits; with 8 delegates and 5 slots it is 3.
        int otherCount = delegates.size() - canShowCount;
        if (otherCount > 0) {
            for (int i = 0; i < canShowCount; i++) {
                // Inflated against the container for its layout params but not attached, because
                // the view goes into outLayout instead.
                View view = LayoutInflater.from(context).inflate(R.layout.kanban_card_delegate_layout, kanbanCardWatcherContainer, false);
                RelativeLayout delegateLayout = view.findViewById(R.id.kanbanCardDelegateLayout);
                ConstraintLayout delegateCountLayout = view.findViewById(R.id.kanbanCardDelegateCountLayout);
                ImageView delegateImg = view.findViewById(R.id.kanbanCardDelegateImg);
                TextView delegateCountTxt = view.findViewById(R.id.kanbanCardDelegateTxt);

                delegateLayout.setClipToOutline(true);
                delegateLayout.getLayoutParams().width = size;
                delegateLayout.getLayoutParams().height = size;
                // Badge text size follows the mode so the count fits inside the slot size chosen
                // above.
                setMoreCountTxtByDisplayMode(delegateCountTxt, displayMode);
                BoardCardItem.DelegateBean bean = delegates.get(i);
                Contact delegate = getOrCreateContact(bean.getUserName(), bean.getUserId());
                Bitmap thumbImgBitmap = getThumbBitmap(delegate);

                // The last slot shows a badge instead of an avatar, so it hides one more delegate.
                // With 8 delegates and 5 slots, four avatars appear and the badge reads +4
                // (otherCount + 1); from otherCount 99 on it reads 99+.
                if (i == canShowCount - 1) {
                    delegateCountLayout.setVisibility(VISIBLE);
                    delegateCountTxt.setVisibility(VISIBLE);
                    String show = otherCount >= 99 ? "99+" : "+" + (otherCount + 1);
                    delegateCountTxt.setText(show);
                    delegateImg.setVisibility(View.GONE);
                } else {
                    delegateCountLayout.setVisibility(View.GONE);
                    delegateCountTxt.setVisibility(View.GONE);

                    if (thumbImgBitmap != null) {
                        delegateImg.setVisibility(VISIBLE);
                        delegateImg.setImageBitmap(thumbImgBitmap);
                    }
                }
                if (thumbImgBitmap != null) {
                    delegateImg.setImageBitmap(thumbImgBitmap);
                }

                outLayout.addView(view);
            }
        } else {
            // Every delegate fits here, but a delegate whose thumbnail lookup returns null gets no
            // slot, because the view is added only inside the null check.
            for (int i = 0; i < delegates.size(); i++) {
                View view = LayoutInflater.from(context).inflate(R.layout.kanban_card_delegate_layout, kanbanCardWatcherContainer, false);
                RelativeLayout delegateLayout = view.findViewById(R.id.kanbanCardDelegateLayout);
                ConstraintLayout delegateCountLayout = view.findViewById(R.id.kanbanCardDelegateCountLayout);
                ImageView delegateImg = view.findViewById(R.id.kanbanCardDelegateImg);

                delegateLayout.setClipToOutline(true);
                delegateLayout.getLayoutParams().width = size;
                delegateLayout.getLayoutParams().height = size;

                BoardCardItem.DelegateBean bean = delegates.get(i);
                Contact delegate = getOrCreateContact(bean.getUserName(), bean.getUserId());
                Bitmap thumbImgBitmap = getThumbBitmap(delegate);

                delegateCountLayout.setVisibility(View.GONE);
                if (thumbImgBitmap != null) {
                    delegateImg.setImageBitmap(thumbImgBitmap);
                    outLayout.addView(view);
                }
            }
        }




        // Removing the prior row keeps a single delegate row in the container, however many
        // measure passes run.
        if (delegatesRow != null) {
            kanbanCardWatcherContainer.removeView(delegatesRow);
        }
        delegatesRow = outLayout;
        kanbanCardWatcherContainer.addView(outLayout);
    }

    /**
     * Returns the self contact when name is the signed-in account. Otherwise it looks the name up
     * in this account's database. On a miss it inserts a contact that uses name for both name
     * arguments and carries the given userId, then asks MqttClientManager to fetch that user's
     * profile. account must be non-null because equals is called on it.
     */
    private Contact getOrCreateContact(String name, long userId) {
        if (account.equals(name)) {
            return Tools.getSelfContact(account);
        }
        Contact contact = SecureCommDBManager.getInstance(account).getContactByAccountName(name);
        if (contact == null) {
            contact = SecureCommDBManager.getInstance(account).addContact(name, name, "", userId, false, false);
            // 这里添加去请求该成员详细信息(例如：获取更新资料)
            MqttClientManager.getInstance(account).getUserProfileFromAPI(name);
        }
        return contact;
    }

    /**
     * For the own account, the stored thumbnail file is used when a thumb key is saved and the
     * file exists; otherwise ImageCache.getPhoto is called with the saved nickname. For other
     * contacts, the thumbnail file is used when the photo key is non-empty and the file exists. If
     * that cached load returns null, getPhoto is called with the display name instead.
     */
    private Bitmap getThumbBitmap(Contact mContact){
        Bitmap thumbImgBitmap;
        if (mContact.getAccountName().equals(account)){
            if(!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account)))
                thumbImgBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
            else
                thumbImgBitmap = ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account));
        } else {
            if (mContact.getPhotoKey()!= null && !mContact.getPhotoKey().isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(mContact.getAccountName(), "s", account))){
                thumbImgBitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(mContact.getAccountName(), "s", account), String.valueOf(24));
                if (thumbImgBitmap == null){
                    thumbImgBitmap = ImageCache.getInstance().getPhoto(mContact.getAccountName(), mContact.getNameForDisplay());
                }
            } else {
                thumbImgBitmap = ImageCache.getInstance().getPhoto(mContact.getAccountName(), mContact.getNameForDisplay());
            }
        }
        return thumbImgBitmap;
    }

    /**
     * 根据模式设置文字大小
     * @param textView
     */
    private void setMoreCountTxtByDisplayMode(TextView textView, ConstantUtil.KanbanDisplayMode displayMode) {
        // Normal modes use 13sp and small modes 8sp, pairing with the larger and smaller slot
        // sizes.
        switch (displayMode) {
            case NORMAL:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);  // 普通模式卡片成员数量文字大小
                break;
            case SMALL:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8); // 小尺寸模式卡片成员数量文字大小
                break;
            case NORMAL_GRID:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);  // 普通模式(网格)卡片成员数量文字大小
                break;
            case SMALL_GRID:
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8); // 小尺寸模式(网格)卡片成员数量文字大小
                break;
        }
    }

}
