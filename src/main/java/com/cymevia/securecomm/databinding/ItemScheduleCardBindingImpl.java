/*
 * Binds a schedule card item layout whose root is a RelativeLayout. The constructor fills a
 * nine-slot array with the root and eight child views found by id: cards, a constraint layout, a
 * RecyclerView, a mask frame, images and the sender text. It passes the children to the superclass
 * fields, then marks everything dirty and asks for a rebind. A schedule item bean and a schedule
 * view model can be set by name or numeric id, but they are only stored. executeBindings just
 * clears the dirty flags that invalidateAll sets and hasPendingBindings reads, each access made
 * while locked on this.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;

public class ItemScheduleCardBindingImpl extends ItemScheduleCardBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds = new android.util.SparseIntArray();
    static {
        sViewsWithIds.put(R.id.scheduleCardView, 1);
        sViewsWithIds.put(R.id.scheduleConsLayout, 2);
        sViewsWithIds.put(R.id.scheduleSenderTxt, 3);
        sViewsWithIds.put(R.id.scheduleContentView, 4);
        sViewsWithIds.put(R.id.maskLayout, 5);
        sViewsWithIds.put(R.id.thumbView, 6);
        sViewsWithIds.put(R.id.postCreatorImg, 7);
        sViewsWithIds.put(R.id.imgGroupIcon, 8);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout rippleRootLayout;
    /**
     * Begins with all bits set so the binding is pending at once; the constructor's invalidateAll
     * narrows it to 0x4.
     */
    private long mDirtyFlags = -1L;

    public ItemScheduleCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 9 slots fit the root plus eight ids; a slot number of 9 or more would not fit.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ItemScheduleCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts follow the slot table. For example, imgGroupIcon is slot 8 and
        // scheduleCardView is slot 1, while thumbView, also a CardView, is slot 6, so swapping
        // those two slots would still cast without error. A local field count of 0 means no
        // observed fields.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[8]
            , (android.widget.FrameLayout) bindings[5]
            , (android.widget.ImageView) bindings[7]
            , (androidx.cardview.widget.CardView) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[2]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.TextView) bindings[3]
            , (androidx.cardview.widget.CardView) bindings[6]
            );
        this.rippleRootLayout = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's tag before setRootTag associates this binding with the root view.
        this.rippleRootLayout.setTag(null);
        setRootTag(root);
        // Runs once all fields are assigned, so the requested rebind works on a complete binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the single bit used, so hasPendingBindings stays true until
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
        // This layout's item variable uses id 10, unlike the reminder layouts; the view model
        // shares id 18. Any other id returns false, and a wrong value type for 10 or 18 throws
        // ClassCastException.
        if (10 == variableId) {
            setScheduleItemData((com.cymevia.securecomm.db.data.ScheduleItemBean) variable);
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
    public void setScheduleItemData(@Nullable com.cymevia.securecomm.db.data.ScheduleItemBean ScheduleItemData) {
        // Stores the bean only; the card's views are not updated by this call.
        this.mScheduleItemData = ScheduleItemData;
    }
    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ScheduleViewModel viewModel) {
        this.mViewModel = viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // No layout expressions exist, so the only work is resetting the flags under the lock.
            mDirtyFlags = 0;
        }
    }
}
