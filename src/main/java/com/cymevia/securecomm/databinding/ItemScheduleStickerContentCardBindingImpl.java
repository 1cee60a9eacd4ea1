/*
 * Fills the carded sticker row binding from an inflated view tree and tracks pending rebinds in a
 * dirty-flag bit set. The constructor maps views by id into a four-slot array and hands all four
 * slots to the superclass in index order. It then clears the root's tag, records this binding on
 * it, and invalidates. setVariable routes ids 9 and 18 to the schedule data and view model
 * setters, which store their values, and executeBindings zeroes the flags.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemScheduleStickerContentCardBindingImpl extends ItemScheduleStickerContentCardBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // The three children take slots 1 to 3. Slot 0 is the CardView root, found by its layout
        // tag, so mapBindings is asked for 4 entries.
        sViewsWithIds.put(R.id.scheduleContentLayout, 1);
        sViewsWithIds.put(R.id.scheduleStickerImg, 2);
        sViewsWithIds.put(R.id.scheduleTimeTxt, 3);
    }

    public ItemScheduleStickerContentCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private ItemScheduleStickerContentCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot 0 goes straight into the superclass field scheduleCardView, so unlike a root
        // without a matching field, no extra field is needed here.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.LinearLayout) bindings[1]
            , (com.airbnb.lottie.LottieAnimationView) bindings[2]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[3]
            );
        // Reads the field super has just set to clear the root's layout tag, then records this
        // binding on the root. invalidateAll runs last.
        this.scheduleCardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is nonzero, so the binding reports pending work until executeBindings resets
                // it to 0.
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
        // Id 9 goes to the ScheduleBean setter and id 18 to the view model setter. Other ids
        // return false, and a value of the wrong type throws ClassCastException.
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
        // Stores the reference only; mDirtyFlags is left as it was.
        this.mScheduleContentData = ScheduleContentData;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With zero observable fields there is nothing to react to, so the result is false.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is all a rebind does, so hasPendingBindings is false afterward.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
