/*
 * Builds the concrete binding for a screen whose root is a CoordinatorLayout. The public
 * constructor has mapBindings walk the inflated tree into a 12-slot array, with sViewsWithIds
 * placing eleven id'd views in slots 1 to 11 and the root in slot 0. The private constructor then
 * casts those slots into the view fields of SocialFragmentBinding. mDirtyFlags, guarded by
 * synchronized(this), drives the rebind cycle: invalidateAll marks it and requests a rebind,
 * executeBindings clears it, and hasPendingBindings reports whether it is nonzero. The view model
 * is only stored; no expression reads it, so a rebind changes no view.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cymevia.securecomm.R;

public class SocialFragmentBindingImpl extends SocialFragmentBinding {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.socialSelfView, 1);
        sViewsWithIds.put(R.id.socialSelfImg, 2);
        sViewsWithIds.put(R.id.swipeRefreshLayout, 3);
        sViewsWithIds.put(R.id.recyclerView, 4);
        sViewsWithIds.put(R.id.socialEmptyLayout, 5);
        sViewsWithIds.put(R.id.socialEmptyImg, 6);
        sViewsWithIds.put(R.id.socialEmptyTitleTxt, 7);
        sViewsWithIds.put(R.id.socialEmptyTxt, 8);
        sViewsWithIds.put(R.id.addMomentsLayout, 9);
        sViewsWithIds.put(R.id.addMomentsBtn, 10);
        sViewsWithIds.put(R.id.bottomSheet, 11);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public SocialFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 12 is the array size, covering the root in slot 0 and the largest slot in sViewsWithIds,
        // 11.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 12, sIncludes, sViewsWithIds));
    }
    private SocialFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slots are passed in the parent constructor's parameter order, not slot order, so each
        // cast must match the view type at that id; for example, slot 10 (addMomentsBtn) goes
        // first as an ImageButton. The 0 is the count of observed local fields, which is why
        // onFieldChange has nothing to handle.
        super(bindingComponent, root, 0
            , (android.widget.ImageButton) bindings[10]
            , (androidx.cardview.widget.CardView) bindings[9]
            , (android.widget.FrameLayout) bindings[11]
            , (androidx.recyclerview.widget.RecyclerView) bindings[4]
            , (android.widget.ImageView) bindings[6]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.widget.TextView) bindings[7]
            , (android.widget.TextView) bindings[8]
            , (android.widget.ImageView) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[1]
            , (androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bindings[3]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Clears the root's tag; setRootTag then links this binding to the root view so it can be
        // found from that view later.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Runs last, once every view field is set, so the scheduled rebind sees a complete
        // binding.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any nonzero value keeps hasPendingBindings true until executeBindings runs.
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
        // Only id 18 is accepted and routed, with a cast, to setViewModel; any other id returns
        // false and stores nothing, and a value of the wrong type throws ClassCastException.
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.viewmodel.SocialViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.viewmodel.SocialViewModel ViewModel) {
        // Only stores the reference; it neither marks mDirtyFlags nor requests a rebind.
        this.mViewModel = ViewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No local fields are observed, so a field change never triggers a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Nothing is bound to views here; clearing the flags is the whole effect of a rebind.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
