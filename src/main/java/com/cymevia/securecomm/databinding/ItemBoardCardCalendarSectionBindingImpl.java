/*
 * Concrete binding for item_board_card_calendar_section. mapBindings fills a two-slot array: the
 * root LinearLayout, found by tag, goes into slot 0, and title_section, found by id, goes into
 * slot 1. Slot 1 goes to the super constructor, and slot 0 is kept privately as mboundView0.
 * Dirty-flag handling and variable id 5 routing work the same way as in the card binding:
 * invalidateAll sets a nonzero flag, executeBindings clears it under the lock, and setUserProfile
 * only stores the item.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemBoardCardCalendarSectionBindingImpl extends ItemBoardCardCalendarSectionBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // Null because the layout includes no other layouts.
        sIncludes = null;

        sViewsWithIds = new SparseIntArray();
        // The only id lookup. Slot 0 is left out of this table because the root is located by its
        // tag.
        sViewsWithIds.put(R.id.title_section, 1);
    }
    /**
     * Holds slot 0, the root LinearLayout; the abstract class exposes no field for it.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ItemBoardCardCalendarSectionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 2 is the array size, covering slot 0 for the root and slot 1 for title_section.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemBoardCardCalendarSectionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // Clears the root's lookup tag once the view is held in mboundView0.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value makes hasPendingBindings true until executeBindings resets the
                // flags.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable id of userProfile
        if (5 == variableId) {
            setUserProfile((com.cymevia.securecomm.ui2.model.data.BoardCardItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setUserProfile(@Nullable com.cymevia.securecomm.ui2.model.data.BoardCardItem UserProfile) {
        this.mUserProfile = UserProfile;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Returns false because no observable field is registered (local field count 0).
        return false;
    }

    @Override
    protected void executeBindings() {
        // Reads and zeroes the flags under the lock, so hasPendingBindings reports false
        // afterwards until invalidateAll runs again.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
