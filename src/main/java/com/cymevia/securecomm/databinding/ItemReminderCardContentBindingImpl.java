/*
 * Implements the reminder card content binding. Four view ids are mapped to slots 1 to 4, and the
 * MaterialRippleLayout root takes slot 0 of a five-slot array. The constructor casts each slot to
 * its view type, passes the views to the parent class and then schedules a first binding pass. One
 * dirty-bit long, guarded by synchronized(this), is shared by invalidateAll, hasPendingBindings
 * and executeBindings: invalidating sets bit 0x4 and requests a rebind, and executing clears all
 * bits. setVariable routes the two variables by numeric id to setters that only store them.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemReminderCardContentBindingImpl extends ItemReminderCardContentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slot numbers must match the constructor's casts. For example, R.id.reminderContentTxt
        // goes to slot 3, which becomes the TextView passed as the second view argument.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.reminderContentLayout, 1);
        sViewsWithIds.put(R.id.reminderImageContent, 2);
        sViewsWithIds.put(R.id.reminderContentTxt, 3);
        sViewsWithIds.put(R.id.reminderTimeTxt, 4);
    }
    // views
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout mboundView0;

    public ItemReminderCardContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 5 covers the root in slot 0 plus the four ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemReminderCardContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Argument order follows the parent constructor, not slot order: slots 1, 3, 2, 4.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        this.mboundView0 = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        // Clears the root's own tag before setRootTag stores this binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Leaves a non-zero dirty value, so a binding pass is pending right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Plain assignment replaces any bits that were already set.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any non-zero bit, including the all-ones initial value, reports pending work.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable ids: 6 = reminderContentData, 18 = viewModel
        if (6 == variableId) {
            setReminderContentData((com.cymevia.securecomm.db.data.ReminderBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel) variable);
        }
        else {
            // An id such as 8 matches neither branch, so nothing is stored and false is returned.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setReminderContentData(@Nullable com.cymevia.securecomm.db.data.ReminderBean ReminderContentData) {
        // Stores the reference only; no dirty bit is set here.
        this.mReminderContentData = ReminderContentData;
    }
    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, which fits the observed-field count of 0 passed to the parent.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resets every dirty bit to zero under the lock; no view is updated here.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
