/*
 * Binds the image-content reminder row. mapBindings collects the root and four tagged views into a
 * five-slot array, the private constructor casts them into the parent's fields, and the root is
 * kept as a MaterialRippleLayout. A ReminderBean and a ReminderViewModel can be set directly or
 * through setVariable by numeric id, and the setters only store them. The dirty mask is set to 0x4
 * at construction and cleared by executeBindings, which writes nothing to the views.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;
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

public class ItemReminderImageContentBindingImpl extends ItemReminderImageContentBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slot 3 feeds reminderImageContent, the first view argument to the parent constructor,
        // while the layout view sits in slot 1.
        sViewsWithIds.put(R.id.reminderImageContentLayout, 1);
        sViewsWithIds.put(R.id.reminderImageLost, 2);
        sViewsWithIds.put(R.id.reminderImageContent, 3);
        sViewsWithIds.put(R.id.reminderTimeTxt, 4);
    }
    @NonNull
    private final MaterialRippleLayout rootLayout;

    public ItemReminderImageContentBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: the root at 0 and the four mapped views at 1 to 4.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemReminderImageContentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (ImageView) bindings[3]
            , (LinearLayout) bindings[1]
            , (ImageView) bindings[2]
            , (TextView) bindings[4]
            );
        this.rootLayout = (MaterialRippleLayout) bindings[0];
        // Clears the root's tag before setRootTag links this binding to the root view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any non-zero value makes hasPendingBindings true; 0x4 is the only bit used here.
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
        // Returns true for the two handled ids and false otherwise, without casting an unknown
        // variable.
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
     * Implements the parent's abstract setter by storing the bean; nothing is rebound.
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
            // Marks the pending rebind as done without reading either variable.
            mDirtyFlags = 0;
        }
    }
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
