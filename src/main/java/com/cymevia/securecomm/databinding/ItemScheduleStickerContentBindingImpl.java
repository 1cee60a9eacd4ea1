/*
 * Wires the sticker row binding to an inflated view tree and tracks pending rebinds in a
 * dirty-flag bit set. The constructor maps views by id into a four-slot array and passes slots 1
 * to 3 to the superclass. It keeps slot 0, the MaterialRippleLayout root, in its own field, then
 * tags the root and invalidates. setVariable routes ids 9 and 18 to the schedule data and view
 * model setters, and each setter stores its value.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemScheduleStickerContentBindingImpl extends ItemScheduleStickerContentBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // scheduleContentLayout takes slot 1, not 0, because slot 0 is the root, reached through
        // its layout tag. The highest slot, 3, gives the array size of 4.
        sViewsWithIds.put(R.id.scheduleContentLayout, 1);
        sViewsWithIds.put(R.id.scheduleStickerImg, 2);
        sViewsWithIds.put(R.id.scheduleTimeTxt, 3);
    }
    /**
     * Holds the root view; the superclass has no field for it, so it is kept here after the cast
     * from slot 0.
     */
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout mboundView0;

    public ItemScheduleStickerContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemScheduleStickerContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.LinearLayout) bindings[1]
            , (com.airbnb.lottie.LottieAnimationView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            );
        this.mboundView0 = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        // Clears the layout tag that mapBindings used to find the root, then records this binding
        // on the root. invalidateAll comes after all fields are assigned.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4, binary 100, is nonzero, so hasPendingBindings stays true until
                // executeBindings zeroes the flags.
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
        // Id 9 goes to the ScheduleBean setter and id 18 to the view model setter. Any other id
        // returns false, and a value of the wrong type throws ClassCastException.
        if (9 == variableId) {
            setScheduleContentData((com.cymevia.securecomm.db.data.ScheduleBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setScheduleContentData(@Nullable com.cymevia.securecomm.db.data.ScheduleBean ScheduleContentData) {
        // Stores the reference without setting a dirty bit or requesting a rebind.
        this.mScheduleContentData = ScheduleContentData;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change is ever handled.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole rebind, leaving hasPendingBindings false afterward.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
