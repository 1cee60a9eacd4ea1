/*
 * Binds the text-message reminder row. mapBindings gathers the root and three tagged views into a
 * four-slot array, the private constructor casts them into the parent's fields, and the root is
 * kept as a MaterialRippleLayout. The two setters, reached directly or through setVariable, only
 * store their values. The dirty mask is 0x4 after construction and is cleared by executeBindings
 * without writing to any view.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public class ItemReminderMsgContentBindingImpl extends ItemReminderMsgContentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots follow the parent constructor's order here: layout at 1, message text at 2, time
        // at 3.
        sViewsWithIds.put(R.id.reminderMsgContentLayout, 1);
        sViewsWithIds.put(R.id.reminderMsgContentTxt, 2);
        sViewsWithIds.put(R.id.reminderTimeTxt, 3);
    }
    @NonNull
    private final MaterialRippleLayout rootLayout;

    public ItemReminderMsgContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Four slots: the root at 0 and the three mapped views at 1 to 3.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemReminderMsgContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[1]
            , (TextView) bindings[2]
            , (TextView) bindings[3]
            );
        // Slot 0 must be a MaterialRippleLayout or the cast fails.
        this.rootLayout = (MaterialRippleLayout) bindings[0];
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs after the views are assigned and replaces the all-ones initial mask with 0x4.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A non-zero mask means a rebind is pending for hasPendingBindings.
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
        // Each handled id calls one setter; any other id returns false without a cast.
        if (6 == variableId) {
            setReminderContentData((ReminderBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((ReminderViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the bean only; no dirty bit or rebind request follows.
     */
    @Override
    public void setReminderContentData(@Nullable ReminderBean ReminderContentData) {
        this.mReminderContentData = ReminderContentData;
    }
    @Override
    public void setViewModel(@Nullable ReminderViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero local fields registered, there is no change to report.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the mask completes the rebind; neither variable is read.
            mDirtyFlags = 0;
        }
    }
    /**
     * All bits set until the constructor's invalidateAll narrows the mask to 0x4.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
