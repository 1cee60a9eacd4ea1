/*
 * Shows a horizontal row of member avatars for a card. It fits as many fixed-size slots as the
 * measured width allows and turns the last slot into a "+N" count when members overflow. The row
 * is built in onMeasure once the width is known and is rebuilt only when that width changes or the
 * container is empty. Avatars come from cached thumbnails, generated placeholder photos or, in
 * anonymous rooms, a server image loaded with Glide. The member list, account, display mode,
 * anonymity flag and context field are set only by the five-argument constructor.
 */
package com.cymevia.securecomm.ui2.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.cymevia.securecomm.GlideApp;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.Contact;
import com.cymevia.securecomm.ui.util.ConstantUtil;
import com.cymevia.securecomm.ui.util.ImageCache;
import com.cymevia.securecomm.ui.util.Log;
import com.cymevia.securecomm.ui.util.PictureUtil;
import com.cymevia.securecomm.ui.util.PreferenceUtil;
import com.cymevia.securecomm.ui.util.ServerConstant;
import com.cymevia.securecomm.ui2.view.util.Tools;

import java.util.List;

public class GroupMemberThumbView extends LinearLayout {
    private final String TAG = GroupMemberThumbView.class.getSimpleName();

    /**
     * Members to show, in display order; read again at each rebuild.
     */
    private List<Contact> memberList;

    private Context context;
    /**
     * The viewing user's own account. A member whose account name equals it gets the user's own
     * thumbnail and nickname.
     */
    private String account;

    /**
     * When true, other members' photos are fetched from the server instead of the local thumbnail
     * files.
     */
    private boolean isAnonymousRoom;

    /**
     * Holds the one generated row; it is emptied before each rebuild.
     */
    private FrameLayout kanbanDelegateContainer;
    /**
     * Width in px that the current row was built for. It starts at 0, so the first measure pass
     * with a non-zero width always builds.
     */
    private int measureWidth;
    /**
     * Chooses the slot size and the size of the count text.
     */
    private ConstantUtil.KanbanDisplayMode displayMode;

    public GroupMemberThumbView(Context context) {
        super(context);

        init();
    }

    public GroupMemberThumbView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public GroupMemberThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public GroupMemberThumbView(Context context, List<Contact> memberList, String account, ConstantUtil.KanbanDisplayMode displayMode, boolean isAnonymousRoom) {
        super(context);

        this.memberList = memberList;
        this.context = context;
        this.account = account;
        this.displayMode = displayMode;
        this.isAnonymousRoom = isAnonymousRoom;

        init();
    }

    private void init() {
        // Inflating with this view as parent attaches the layout to it, so the container is looked
        // up inside the returned root.
        View root = inflate(getContext(), R.layout.kanban_card_delegates_layout, this);
        kanbanDelegateContainer = root.findViewById(R.id.kanbanDelegateContainer);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Only the size is used, whatever the spec mode. A width of 0 gives zero slots.
        int newWidth = MeasureSpec.getSize(widthMeasureSpec);

        Log.d(TAG, "onMeasure");
        // The row is built here because the number of slots depends on measureWidth. It is only
        // rebuilt when that width changes, replacing the previous row.
        if (newWidth != measureWidth || kanbanDelegateContainer.getChildCount() == 0) {
            measureWidth = newWidth;
            kanbanDelegateContainer.removeAllViews();
            addDelegatesLayout(kanbanDelegateContainer, memberList);
        }
    }

    //region private - Card Member

    private void addDelegatesLayout(@NonNull FrameLayout container, @NonNull List<Contact> viewList) {
        // Builds one horizontal LinearLayout holding one slot per visible member, then adds it to
        // container as the last step.
        LinearLayout layout = new LinearLayout(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.HORIZONTAL);

        int itemSize = 0;

        int insetValue = Tools.dpToPx(2);

        // NORMAL and NORMAL_GRID use 24 dp, SMALL uses 16 dp and SMALL_GRID uses 10 dp. A mode not
        // listed leaves itemSize at 0.
        switch (displayMode) {
            case NORMAL:
                itemSize = Tools.dpToPx(24);
                break;
            case SMALL:
                itemSize = Tools.dpToPx(16);
                break;
            case NORMAL_GRID:
                itemSize = Tools.dpToPx(24);
                break;
            case SMALL_GRID:
                itemSize = Tools.dpToPx(10);
                break;
        }

        // The 2 dp inset on each side is counted only for capacity; it is not applied to the slot
        // views. At density 2, NORMAL gives 4 + 48 + 4 = 56 px.
        int itemSizeWithInset = insetValue + itemSize + insetValue;

        // Integer division rounds down: a width of 300 px with 56 px slots gives 5 slots.
        int maxThumbCount = measureWidth / itemSizeWithInset;

        // A positive value means members overflow. For example, 8 members and 5 slots give 3.
        int moreCount = viewList.size() - maxThumbCount;

        if (moreCount > 0) {
            for (int i=0; i<maxThumbCount; i++) {
                // The container is passed only so the XML layout params are kept; the slot is
                // added to the row, not the container.
                View view = LayoutInflater.from(context).inflate(R.layout.kanban_card_delegate_layout, container, false);
                RelativeLayout delegateLayout = view.findViewById(R.id.kanbanCardDelegateLayout);
                ConstraintLayout delegateCountLayout = view.findViewById(R.id.kanbanCardDelegateCountLayout);
                ImageView delegateImg = view.findViewById(R.id.kanbanCardDelegateImg);
                TextView delegateTxt = view.findViewById(R.id.kanbanCardDelegateTxt);

                delegateLayout.setClipToOutline(true);
                delegateLayout.getLayoutParams().width = itemSize;
                delegateLayout.getLayoutParams().height = itemSize;

                // The count text size is set on every slot, though only the last slot in an
                // overflow row shows it.
                setMoreCountTxtByDisplayMode(delegateTxt, displayMode);

                Contact contact = viewList.get(i);

                if (i == maxThumbCount - 1) {
                    // add count text view
                    delegateCountLayout.setVisibility(View.VISIBLE);
                    delegateTxt.setVisibility(View.VISIBLE);
                    // The count slot also hides its own member, so the shown number is moreCount +
                    // 1. Eight members in 5 slots show 4 thumbnails and "+4". A moreCount of 98
                    // gives "+99", and 99 or more gives "99+".
                    String moreCountTxt = moreCount >= 99 ? "99+" : "+" + (moreCount + 1);
                    delegateTxt.setText(moreCountTxt);
                    delegateImg.setVisibility(View.GONE);
                } else {
                    // show member thumbnail
                    delegateCountLayout.setVisibility(View.GONE);
                    delegateTxt.setVisibility(View.GONE);

                    setThumbView(delegateImg, contact);
                    delegateImg.setVisibility(View.VISIBLE);
                }
                layout.addView(view);
            }
        } else {
            // Every member fits, so each slot shows a thumbnail and there is no count slot.
            for (int i=0; i<viewList.size(); i++) {
                View view = LayoutInflater.from(context).inflate(R.layout.kanban_card_delegate_layout, container, false);
                RelativeLayout delegateLayout = view.findViewById(R.id.kanbanCardDelegateLayout);
                ConstraintLayout delegateCountLayout = view.findViewById(R.id.kanbanCardDelegateCountLayout);
                ImageView delegateImg = view.findViewById(R.id.kanbanCardDelegateImg);

                delegateLayout.setClipToOutline(true);
                delegateLayout.getLayoutParams().width = itemSize;
                delegateLayout.getLayoutParams().height = itemSize;

                Contact contact = viewList.get(i);
                setThumbView(delegateImg, contact);
                delegateCountLayout.setVisibility(View.GONE);
                layout.addView(view);
            }
        }
        container.addView(layout);
    }

    /**
     * Own account: a cached small thumbnail if a thumb key and the file exist, otherwise a
     * generated photo from the nickname. Other members in normal rooms: a cached thumbnail if a
     * photo key and the file exist, otherwise a generated photo. In anonymous rooms the server
     * image is used. A photo key that is null, empty or "0" gives only the generated photo.
     */
    private void setThumbView(ImageView imageView, Contact contact) {
        if (contact.getAccountName().equals(account)) {
            if (!PreferenceUtil.getInstance().getThumbKey(account).isEmpty() && PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(null, "s", account))) {
                Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(null, "s", account), String.valueOf(24));
                // A null bitmap from the cache falls back to the generated photo.
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
                }
            } else {
                imageView.setImageBitmap(ImageCache.getInstance().getPhoto(account, PreferenceUtil.getInstance().getNickName(account)));
            }
        } else {
            if (!isAnonymousRoom) {
                if (contact != null && contact.getPhotoKey() != null && !contact.getPhotoKey().isEmpty()) {
                    if (PictureUtil.checkPhotoExists(PictureUtil.getThumbPath(contact.getAccountName(), "s", account))) {
                        Bitmap bitmap = ImageCache.getInstance().getBitmap(PictureUtil.getThumbPath(contact.getAccountName(), "s", account), String.valueOf(24));
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else {
                            imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                        }
                    } else {
                        imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                    }
                } else {
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                }
            } else {
                if (contact.getPhotoKey() == null || contact.getPhotoKey().isEmpty() || contact.getPhotoKey().equals("0")) {
                    imageView.setImageBitmap(ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay()));
                } else {
                    Bitmap bitmap = ImageCache.getInstance().getPhoto(contact.getAccountName(), contact.getNameForDisplay());
                    // For example, the key "k1" gives SERVER_S3 formatted with PHOTO_DOC, then "k1".
                    String imageUrl = String.format(ServerConstant.SERVER_S3, ServerConstant.PHOTO_DOC) + contact.getPhotoKey();
                    try {
                        // The generated photo is the placeholder until the download finishes and
                        // cross-fades in. DiskCacheStrategy.AUTOMATIC lets Glide choose what to
                        // cache on disk.
                        GlideApp.with(context)
                                .load(imageUrl)
                                .transition(DrawableTransitionOptions.withCrossFade())
                                .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                                .fitCenter()
                                .placeholder(new BitmapDrawable(context.getResources(), bitmap))
                                .into(imageView);
                    } catch (Exception ex) {
                        // If starting the load throws, the avatar image is hidden and the stack
                        // trace printed.
                        if (imageView != null) {
                            imageView.setVisibility(View.GONE);
                        }
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    private void setMoreCountTxtByDisplayMode(@NonNull TextView moreCountTxt, @NonNull ConstantUtil.KanbanDisplayMode displayMode) {
        // NORMAL modes use 13 sp and SMALL modes use 8 sp; any other mode leaves the text size
        // unchanged.
        switch (displayMode) {
            case NORMAL:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                break;
            case SMALL:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                break;
            case NORMAL_GRID:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                break;
            case SMALL_GRID:
                moreCountTxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                break;
        }
    }

    //endregion
}
