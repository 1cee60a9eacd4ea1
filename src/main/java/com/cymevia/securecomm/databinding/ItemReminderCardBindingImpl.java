/*
 * Binds the reminder card layout to this object. A static table maps eight view ids to slots 1 to
 * 8. The constructor resolves those views into a nine-slot array, with the root RelativeLayout in
 * slot 0, hands them to the parent class and schedules a first binding pass. A single long of
 * dirty bits, guarded by synchronized(this), is shared by invalidateAll, hasPendingBindings and
 * executeBindings: invalidating sets a bit and requests a rebind, and executing clears every bit.
 * setVariable routes its two variables by numeric id to setters that only store them.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemReminderCardBindingImpl extends ItemReminderCardBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The slot numbers here must match the array indexes the private constructor casts. For
        // example, R.id.thumbView goes to slot 6, which is cast to CardView and passed as the last
        // view argument.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.reminderCardView, 1);
        sViewsWithIds.put(R.id.reminderConsLayout, 2);
        sViewsWithIds.put(R.id.reminderSenderTxt, 3);
        sViewsWithIds.put(R.id.reminderContentView, 4);
        sViewsWithIds.put(R.id.maskLayout, 5);
        sViewsWithIds.put(R.id.thumbView, 6);
        sViewsWithIds.put(R.id.postCreatorImg, 7);
        sViewsWithIds.put(R.id.imgGroupIcon, 8);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public ItemReminderCardBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The 9 is the array size: slot 0 for the root plus the eight ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 9, sIncludes, sViewsWithIds));
    }
    private ItemReminderCardBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the number of observed local fields, which fits onFieldChange always returning
        // false.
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
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the root's own tag before setRootTag stores this binding on it.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Sets a dirty bit and requests the first rebind, so hasPendingBindings is already true
        // right after construction.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, so any earlier bits are replaced by this one non-zero
                // bit.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any non-zero value counts as pending, including the all-ones initial value.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // variable ids: 18 = viewModel, 8 = reminderItemData
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel) variable);
        }
        else if (8 == variableId) {
            setReminderItemData((com.cymevia.securecomm.db.data.ReminderItemBean) variable);
        }
        else {
            // Any other id, such as 6, changes neither field and returns false.
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.ReminderViewModel ViewModel) {
        // Only stores the reference; it sets no dirty bit and requests no rebind.
        this.mViewModel = ViewModel;
    }
    @Override
    public void setReminderItemData(@Nullable com.cymevia.securecomm.db.data.ReminderItemBean ReminderItemData) {
        this.mReminderItemData = ReminderItemData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears every dirty bit under the same lock that invalidateAll uses; no view is
            // written in this pass.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
