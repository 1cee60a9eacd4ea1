/*
 * Concrete binding for the video row. It resolves the tree into a five-slot array, hands four
 * views to the parent and keeps the ripple-layout root. It then schedules a rebind by marking
 * itself dirty. Setting either variable only records it. executeBindings just zeroes the dirty
 * flags, so no view is changed by binding. The flags are guarded by the instance lock in every
 * method that touches them.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

public class ItemSummaryVideoContentBindingImpl extends ItemSummaryVideoContentBinding {

    /**
     * Null because the layout pulls in no other layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slot numbers per view ID. The content layout is 1, the time text 2, the content image 3 and
     * the play icon 4, with 0 left for the root.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.summaryVideoContentLayout, 1);
        sViewsWithIds.put(R.id.summaryTimeTxt, 2);
        sViewsWithIds.put(R.id.summaryVideoContent, 3);
        sViewsWithIds.put(R.id.scheduleVideoPlay, 4);
    }
    @NonNull
    private final com.balysv.materialripple.MaterialRippleLayout mboundView0;

    public ItemSummaryVideoContentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Five slots: the root at 0 plus the four IDs listed in sViewsWithIds.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private ItemSummaryVideoContentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are read as 4, 2, 3, 1 to match the parent's parameter order of play icon, time,
        // content image and layout.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[4]
            , (android.widget.TextView) bindings[2]
            , (android.widget.ImageView) bindings[3]
            , (android.widget.LinearLayout) bindings[1]
            );
        this.mboundView0 = (com.balysv.materialripple.MaterialRippleLayout) bindings[0];
        // Drops the root's plain tag after mapBindings has used it. setRootTag then ties this
        // binding to the root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // A nonzero value keeps hasPendingBindings true until the next executeBindings.
                mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // The same lock as the writers, so the check sees the latest value of the flags.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // Starts true and flips to false only when neither known ID matches.
        boolean variableSet = true;
        // 18: viewModel, 15: summaryContentData
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel) variable);
        }
        else if (15 == variableId) {
            setSummaryContentData((com.cymevia.securecomm.db.data.SummaryBean) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SummaryViewModel ViewModel) {
        // Plain assignment with no rebind request.
        this.mViewModel = ViewModel;
    }
    @Override
    public void setSummaryContentData(@Nullable com.cymevia.securecomm.db.data.SummaryBean SummaryContentData) {
        this.mSummaryContentData = SummaryContentData;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because the binding observes no fields.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The only work done on rebind is this reset.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
