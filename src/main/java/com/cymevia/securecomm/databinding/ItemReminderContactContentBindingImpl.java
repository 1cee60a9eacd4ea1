/*
 * Implements the reminder contact content binding. Five view ids are mapped to slots 1 to 5, and
 * the MaterialRippleLayout root takes slot 0 of a six-slot array. The constructor casts each slot
 * to its view type, hands the views to the parent class and schedules a first binding pass. One
 * dirty-bit long, locked on this object, is shared by invalidateAll, hasPendingBindings and
 * executeBindings: invalidating sets bit 0x4 and requests a rebind, and executing clears all bits.
 * setVariable dispatches the two variables by numeric id to setters that only store them.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemReminderContactContentBindingImpl extends ItemReminderContactContentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Slots must match the constructor's casts. For example, R.id.reminderContactGoImg goes to
        // slot 4, which is passed as the second view argument, reminderContactGoImg.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.reminderContactContentLayout, 1);
        sViewsWithIds.put(R.id.reminderContactUserImg, 2);
        sViewsWithIds.put(R.id.reminderContactUserNameTxt, 3);
        sViewsWithIds.put(R.id.reminderContactGoImg, 4);
        sViewsWithIds.put(R.id.reminderTimeTxt, 5);
    }
    // views
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout mboundView0;

    public ItemReminderContactContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 6 is slot 0 for the root plus the five ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemReminderContactContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Arguments follow the parent's parameter order, so the slots are read as 1, 4, 2, 3, 5.
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            );
        this.mboundView0 = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        // Clears the root's own tag so setRootTag can store this binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Leaves the dirty value non-zero, so a binding pass is pending as soon as the object
        // exists.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assignment, not OR, so earlier bits are dropped and only this one remains.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any non-zero value, the all-ones start included, means work is pending.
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
            // Ids other than 6 and 18, such as 1, store nothing and return false.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setReminderContentData(@Nullable com.cymevia.securecomm.db.data.ReminderBean ReminderContentData) {
        // Keeps the reference only; it marks nothing dirty and requests no rebind.
        this.mReminderContentData = ReminderContentData;
    }
    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, in line with the observed-field count of 0 passed to the parent.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Zeroes every dirty bit under the same lock as invalidateAll; no view is written.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
