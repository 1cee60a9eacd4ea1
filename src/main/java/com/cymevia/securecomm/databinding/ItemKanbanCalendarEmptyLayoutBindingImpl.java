/*
 * Builds the binding for the empty kanban calendar item, whose only view is the root
 * RelativeLayout; a user profile can be set by variable id or through its setter. Setting the
 * profile stores it without touching the dirty flags, and executeBindings only clears the flags,
 * so the profile changes no view here.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ItemKanbanCalendarEmptyLayoutBindingImpl extends ItemKanbanCalendarEmptyLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // No view other than the root needs an id lookup, so mapBindings gets no id table and a
        // single slot, which holds the root.
        sViewsWithIds = null;
    }

    public ItemKanbanCalendarEmptyLayoutBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ItemKanbanCalendarEmptyLayoutBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.RelativeLayout) bindings[0]
            );
        // Clears the root's marker tag so it is not mapped again, then records this binding on the
        // root.
        this.mainFrame.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Uses bit 0x2 rather than 0x1; any nonzero value makes hasPendingBindings report
                // true until executeBindings clears it.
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
    public boolean setVariable(int variableId, @Nullable Object variable) {
        boolean variableSet = true;
        // Only id 5 goes to setUserProfile; any other id returns false so the caller knows the
        // variable was not taken, and a non-BoardCardItem value at id 5 throws ClassCastException.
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
        // Stores the reference only; no rebind is requested, so the flags stay as they were.
        this.mUserProfile = UserProfile;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        // The snapshot is taken and the flags zeroed under the same lock that guards
        // invalidateAll.
        long dirtyFlags = 0;
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
