/*
 * Binds one like-entry row. The constructor resolves the row's views into slots, and each
 * setSocialData call stores the bean, sets dirty bit 0 and schedules a rebind. When the rebind
 * runs, executeBindings takes and clears the dirty bits. If bit 0 or bit 1 is set, it copies the
 * bean's display name into the name text, or null when no bean is set.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemSocialLikeBindingImpl extends ItemSocialLikeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // Slots 2 to 4 come from ids. Slot 1, the name text, has no entry here because mapBindings
        // places it by its binding tag, and slot 0 is the root, giving 5 slots in all.
        sViewsWithIds.put(R.id.lyt_parent, 2);
        sViewsWithIds.put(R.id.thumbFrame, 3);
        sViewsWithIds.put(R.id.userThumbImg, 4);
    }
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout rootRipple;

    public ItemSocialLikeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemSocialLikeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.ImageView) bindings[4]
            );
        // The layout root must be a MaterialRippleLayout, or this cast throws.
        this.rootRipple = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        this.rootRipple.setTag(null);
        // The name text's tag was used only by mapBindings to place it, so it is cleared like the
        // root's.
        this.userNameTxt.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Bit 1 (0x2) is the no-variable flag. Because it is set here, the first
                // executeBindings writes the name even if setSocialData is never called.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 14 is also the id that setSocialData notifies, so both paths refer to the same
        // property.
        if (14 == variableId) {
            setSocialData((com.cymevia.securecomm.db.data.SocialLikeDataBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * The steps run in order: store the bean, set bit 0, notify listeners on id 14, then request
     * the rebind. This way the scheduled executeBindings sees both the new bean and its flag.
     */
    public void setSocialData(@Nullable com.cymevia.securecomm.db.data.SocialLikeDataBean SocialData) {
        this.mSocialData = SocialData;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(14);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // The bits are copied and reset under one lock. A setSocialData that runs during this
            // bind then leaves its bit for the next pass instead of having it wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.cymevia.securecomm.db.data.SocialLikeDataBean socialData = mSocialData;
        java.lang.String socialDataDisplayname = null;

        // Mask 0x3 covers bit 0 (bean set) and bit 1 (invalidateAll). For example, after
        // invalidateAll the flags are 0x2, and 0x2 & 0x3 = 2, so the name is read and written. A
        // null bean gives null text.
        if ((dirtyFlags & 0x3L) != 0) {
                if (socialData != null) {
                    // read socialData.displayname
                    socialDataDisplayname = socialData.getDisplayname();
                }
        }
        if ((dirtyFlags & 0x3L) != 0) {
            androidx.databinding.adapters.TextViewBindingAdapter.setText(this.userNameTxt, socialDataDisplayname);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): socialData
        flag 1 (0x2L): null
    flag mapping end*/
}
