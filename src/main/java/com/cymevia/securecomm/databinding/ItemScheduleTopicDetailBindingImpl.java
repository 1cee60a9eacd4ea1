/*
 * Wires the topic detail row binding to an inflated view tree and tracks pending rebinds in a
 * dirty-flag bit set. The constructor maps views by id into a five-slot array and passes the slots
 * to the superclass in its parameter order. It then clears the root's tag, records this binding on
 * it, and invalidates. setVariable routes ids 12 and 18 to the topic data and view model setters,
 * which store their values, and executeBindings zeroes the flags.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemScheduleTopicDetailBindingImpl extends ItemScheduleTopicDetailBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Slots follow layout order: the image is slot 2 and the content text slot 3. Slot 0 is
        // the CardView root, so the top slot, 4, sizes the array at 5.
        sViewsWithIds.put(R.id.scheduleContentLayout, 1);
        sViewsWithIds.put(R.id.scheduleImageContent, 2);
        sViewsWithIds.put(R.id.scheduleContentTxt, 3);
        sViewsWithIds.put(R.id.scheduleTimeTxt, 4);
    }

    public ItemScheduleTopicDetailBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemScheduleTopicDetailBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The superclass expects content text before the image, so slot 3 is passed before slot 2.
        // Swapping them would fail the casts, since TextView and ImageView are not
        // interchangeable.
        super(bindingComponent, root, 0
            , (androidx.cardview.widget.CardView) bindings[0]
            , (android.widget.LinearLayout) bindings[1]
            , (android.widget.TextView) bindings[3]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.TextView) bindings[4]
            );
        // Clears the root's layout tag and records this binding on the root, then marks everything
        // dirty once all fields are set.
        this.scheduleCardView.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is nonzero, so hasPendingBindings reports true until executeBindings writes
                // 0.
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
        // Id 12, not 9 as in the sticker bindings, carries the ScheduleBean here, and id 18
        // carries the view model. Other ids return false, and a mistyped value throws
        // ClassCastException.
        if (12 == variableId) {
            setScheduleTopicData((com.cymevia.securecomm.db.data.ScheduleBean) variable);
        }
        else if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ScheduleTopicDetailViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setScheduleTopicData(@Nullable com.cymevia.securecomm.db.data.ScheduleBean ScheduleTopicData) {
        // Stores the reference only; no rebind is requested.
        this.mScheduleTopicData = ScheduleTopicData;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleTopicDetailViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are tracked, so every change reports false.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flags is the whole rebind, after which hasPendingBindings returns
            // false.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = -1L;
}
