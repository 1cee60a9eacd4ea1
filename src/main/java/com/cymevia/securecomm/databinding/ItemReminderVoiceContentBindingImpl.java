/*
 * Binds a reminder voice item layout. The constructor gathers the ripple root and four child views
 * with ids into a five-slot array, passes the children to the superclass fields, and requests a
 * first rebind. The reminder bean and view model variables are accepted through typed setters or
 * through setVariable by numeric id, and they are kept only in fields. The dirty-flag long is read
 * and written under a lock on this by invalidateAll, hasPendingBindings and executeBindings, and
 * clearing it is the whole effect of a rebind.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;

public class ItemReminderVoiceContentBindingImpl extends ItemReminderVoiceContentBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.reminderVoiceContentLayout, 1);
        sViewsWithIds.put(R.id.reminderVoiceStatusImg, 2);
        sViewsWithIds.put(R.id.reminderVoiceDurationTxt, 3);
        sViewsWithIds.put(R.id.reminderTimeTxt, 4);
    }
    // views
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout rippleRootLayout;
    /**
     * The all-ones start value makes the binding pending from construction; invalidateAll then
     * narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public ItemReminderVoiceContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 5 slots covers the root plus four ids; every slot number in sViewsWithIds must stay
        // below it.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemReminderVoiceContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // No observable local fields, so onFieldChange has nothing to react to. The casts follow
        // the slot table: 4 is the time text, 1 the layout, 3 the duration text and 2 the status
        // image.
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatTextView) bindings[4]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            );
        this.rippleRootLayout = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        // Drops the tag the root carried, and setRootTag then links this binding to the root view.
        this.rippleRootLayout.setTag(null);
        setRootTag(root);
        // Placed after all view fields are set, so the scheduled rebind sees a complete object.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets bit 0x4, which keeps hasPendingBindings true until executeBindings sets the
                // flags back to 0.
                mDirtyFlags = 0x4L;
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
        // Returns false for ids other than the two handled here. A mismatched value type for a
        // handled id fails with ClassCastException.
        if (6 == variableId) {
            setReminderContentData((com.cymevia.securecomm.db.data.ReminderBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setReminderContentData(@Nullable com.cymevia.securecomm.db.data.ReminderBean ReminderContentData) {
        // Assignment only: this neither marks anything dirty nor requests a rebind.
        this.mReminderContentData = ReminderContentData;
    }
    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel viewModel) {
        this.mViewModel = viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound to views, so resetting the flags is all the rebind does.
            mDirtyFlags = 0;
        }
    }
}
