/*
 * Builds the no-exist summary binding. The view tree is mapped into four slots, the base-class
 * fields and ripple root are set from them, root is tagged, and invalidateAll flags a pending
 * rebind. Variables arrive through the setters, either called directly or through setVariable's id
 * switch. mDirtyFlags, guarded by synchronized(this), holds whether a rebind is pending, and
 * executeBindings resets it to zero.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemSummaryNoExistContentBindingImpl extends ItemSummaryNoExistContentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots 1 to 3 for the views with ids, with slot 0 kept for the root, so mapBindings is
        // told there are 4.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.summaryNoExistContentLayout, 1);
        sViewsWithIds.put(R.id.summaryTimeTxt, 2);
        sViewsWithIds.put(R.id.summaryNoExistContentTxt, 3);
    }
    // views
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout mboundView0;

    public ItemSummaryNoExistContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks root to fill an Object[4] from sViewsWithIds; there are no included
        // layouts because sIncludes is null.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemSummaryNoExistContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields. Slot 1 is cast to the layout, slot 3 to the content text and slot 2
        // to the time text, following the base constructor's parameter order.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[2]
            );
        this.mboundView0 = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        // Clears the ripple root's tag, then setRootTag stores this binding on root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Replaces the all-ones initial flags with 0x4 and asks for the first rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites the flags; any nonzero value reads as pending.
                mDirtyFlags = 0x4L;
        }
        // Called after releasing the lock, so scheduling does not hold this monitor.
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Uses the same monitor as the writers, so the reset from executeBindings is read
            // consistently.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 18 maps to setViewModel and 15 to setSummaryContentData; any other id returns false
        // untouched, and a wrong type for a known id throws ClassCastException.
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel) variable);
        }
        else if (15 == variableId) {
            setSummaryContentData((com.cymevia.securecomm.db.data.SummaryBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel ViewModel) {
        // Assigns only; mDirtyFlags stays as it was and no rebind is requested.
        this.mViewModel = ViewModel;
    }
    public void setSummaryContentData(@Nullable com.cymevia.securecomm.db.data.SummaryBean SummaryContentData) {
        this.mSummaryContentData = SummaryContentData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable is registered with a local field count of 0, so false is returned.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resets the flags to 0; the stored variables are left unread and no view changes.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
