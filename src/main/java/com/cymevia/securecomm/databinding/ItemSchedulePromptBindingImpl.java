/*
 * Binds the schedule prompt row's inflated views and tracks whether a rebind is pending. The
 * constructor collects the child views by id into a bindings array with mapBindings. It hands them
 * to the superclass in that class's parameter order, tags the root, and marks everything dirty.
 * After that, invalidateAll, hasPendingBindings and executeBindings share the mDirtyFlags bit set
 * under the instance lock. setVariable accepts id 18 and passes it to setViewModel, which stores
 * the model.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemSchedulePromptBindingImpl extends ItemSchedulePromptBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps each child view id to its slot in the bindings array. Slot 0 is left for the root,
        // which is found by its layout tag and not by an id, so the highest slot, 4, is why
        // mapBindings is asked for 5 entries.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.schedulePromptImg, 1);
        sViewsWithIds.put(R.id.schedulePromptCountTxt, 2);
        sViewsWithIds.put(R.id.schedulePromptTxt, 3);
        sViewsWithIds.put(R.id.signArrowRight, 4);
    }

    public ItemSchedulePromptBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemSchedulePromptBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts reorder the slots to match the superclass parameters: slot 2, the count text,
        // comes first, and slot 0, the root RelativeLayout, comes third. The 0 means no observable
        // fields are tracked.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (android.widget.RelativeLayout) bindings[0]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[4]
            );
        // Clears the root's layout tag, which mapBindings has already read, and then records this
        // binding on the root view. invalidateAll runs last so that the first rebind sees every
        // field set.
        this.schedulePromptLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x2 is nonzero, so hasPendingBindings reports true until executeBindings sets
                // the flags back to 0.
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
        // An id other than 18 returns false and changes nothing. A value that is not a
        // ChatRoomViewModel fails the cast with ClassCastException.
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ChatRoomViewModel ViewModel) {
        // Only stores the reference: no dirty bit is set and no rebind is requested.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so there is nothing to react to.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Binding consists of clearing the flags, so after a rebind hasPendingBindings returns
            // false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
