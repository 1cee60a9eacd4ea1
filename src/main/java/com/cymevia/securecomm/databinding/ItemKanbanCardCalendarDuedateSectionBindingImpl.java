/*
 * Concrete binding for the due-date section layout, tracking a root LinearLayout in slot 0 and the
 * title_section TextView in slot 1, and storing a KanbanCardItem. invalidateAll sets bit 0 under
 * synchronized(this) and schedules a pass, while executeBindings only clears the flags. The stored
 * item is never written to a view here.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.BR;
import com.cymevia.securecomm.R;

public class ItemKanbanCardCalendarDuedateSectionBindingImpl extends ItemKanbanCardCalendarDuedateSectionBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps R.id.title_section to slot 1; slot 0 is left for the root.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title_section, 1);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public ItemKanbanCardCalendarDuedateSectionBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots: mapBindings puts the root in 0 and the view with id title_section in 1.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private ItemKanbanCardCalendarDuedateSectionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[1]
            );
        // The root must be a LinearLayout in the XML, or this cast throws ClassCastException.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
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

    /**
     * Only BR.kanbanCardItem is accepted; for other ids nothing is stored, and false tells the
     * caller the variable does not belong here.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (BR.kanbanCardItem == variableId) {
            setKanbanCardItem((com.cymevia.securecomm.ui2.model.data.KanbanCardItem) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Stores the item without setting a dirty bit or requesting a rebind.
     */
    @Override
    public void setKanbanCardItem(@Nullable com.cymevia.securecomm.ui2.model.data.KanbanCardItem KanbanCardItem) {
        this.mKanbanCardItem = KanbanCardItem;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
