/*
 * Connects the file-reminder row layout to typed view fields and holds a ReminderBean and a
 * ReminderViewModel for it. The public constructor has mapBindings walk the root view into a
 * six-slot array. The private constructor casts each slot to its view type and then sets the dirty
 * mask so that a rebind is pending. setVariable routes numbered variables to the two setters,
 * which only store the objects. executeBindings clears the mask without writing to any view, so
 * hasPendingBindings turns false after the first pass.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.balysv.materialripple.MaterialRippleLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.db.data.ReminderBean;
import com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel;

public class ItemReminderFileContentBindingImpl extends ItemReminderFileContentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each view id to its slot in the bindings array, here slots 1 to 5, which leaves
        // slot 0 for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.reminderFileContentLayout, 1);
        sViewsWithIds.put(R.id.reminderFileImg, 2);
        sViewsWithIds.put(R.id.reminderFileNameTxt, 3);
        sViewsWithIds.put(R.id.reminderFileSizeTxt, 4);
        sViewsWithIds.put(R.id.reminderTimeTxt, 5);
    }
    @NonNull
    private final MaterialRippleLayout rootLayout;

    public ItemReminderFileContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Six slots: slot 0 for the root and slots 1 to 5 for the ids listed above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 6, sIncludes, sViewsWithIds));
    }
    private ItemReminderFileContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The zero declares no observable local fields, which matches onFieldChange reporting no
        // change.
        super(bindingComponent, root, 0
            , (LinearLayout) bindings[1]
            , (ImageView) bindings[2]
            , (TextView) bindings[3]
            , (TextView) bindings[4]
            , (AppCompatTextView) bindings[5]
            );
        this.rootLayout = (MaterialRippleLayout) bindings[0];
        // Clears the root's own tag, then setRootTag ties this binding to the root view so it can
        // be found again from that view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        // Runs after the field initializer has set every bit, so the mask ends as 0x4 and a rebind
        // is requested.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is non-zero, so hasPendingBindings reports true until executeBindings resets
                // it.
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
        // Unknown ids leave variableSet false, which tells the caller the variable does not belong
        // to this layout; no cast is attempted for them.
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
     * Stores the bean only; no dirty bit is set and no rebind is requested, so the views do not
     * change on this call.
     */
    public void setReminderContentData(@Nullable ReminderBean ReminderContentData) {
        this.mReminderContentData = ReminderContentData;
    }
    public void setViewModel(@Nullable ReminderViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Resetting to zero is the whole binding step: neither variable is read and no view is
            // written.
            mDirtyFlags = 0;
        }
    }
    /**
     * Starts with all 64 bits set; the constructor then overwrites it through invalidateAll.
     */
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
