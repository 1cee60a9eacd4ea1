/*
 * Binds the wallet screen. mapBindings fills eight slots from the layout, and the private
 * constructor hands them to the base class while keeping the root and a linear container
 * privately. A dirty-flag word tracks changes in the two nested bindings: onFieldChange turns a
 * report from local field 0 or 1 into bit 0x1 or 0x2. invalidateAll replaces the word with 0x8 and
 * invalidates both nested bindings, and executeBindings clears the word before running each nested
 * binding's pending work. setViewModel only stores the model for getViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ActivityPayWalletBindingImpl extends ActivityPayWalletBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eight slots, 0 to 7. The container at slot 1 holds the total-assets and actions layouts,
        // which land in slots 2 and 3.
        sIncludes = new ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(1, 
            new String[] {"item_pay_total_assets", "item_pay_actions"},
            new int[] {2, 3},
            new int[] {com.cymevia.securecomm.R.layout.item_pay_total_assets,
                com.cymevia.securecomm.R.layout.item_pay_actions});
        // Views found by id: appBar goes to slot 4, the recycler view to slot 6 and the bottom
        // sheet to slot 7.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.appBar, 4);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.nested_scrollview, 5);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.payAssetsRecyclerView, 6);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.bottomSheet, 7);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat linearLayout;

    public ActivityPayWalletBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityPayWalletBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 matches the two observed local fields, total assets at 0 and actions at 1, as
        // onFieldChange dispatches them.
        super(bindingComponent, root, 2
            , (com.google.android.material.appbar.AppBarLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[7]
            , (com.cymevia.securecomm.databinding.ItemPayActionsBinding) bindings[3]
            , (androidx.recyclerview.widget.RecyclerView) bindings[6]
            , (com.cymevia.securecomm.databinding.ItemPayTotalAssetsBinding) bindings[2]
            , (androidx.appcompat.widget.Toolbar) bindings[5]
            );
        this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Parsing tags are cleared on the two private containers, and setRootTag then attaches
        // this binding to root.
        this.coordinatorLayout.setTag(null);
        this.linearLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[1];
        this.linearLayout.setTag(null);
        setRootTag(root);
        // This runs after the field initializer, so the word goes from all ones to 0x8 and a first
        // bind is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x8L;
        }
        payTotalAssets.invalidateAll();
        payActions.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Nested bindings are asked only when this level has no dirty bits, because the first true
        // ends the check.
        if (payTotalAssets.hasPendingBindings()) {
            return true;
        }
        if (payActions.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 18 is the generated id of the viewModel variable
        if (18 == variableId) {
            // A value of another type passed with id 18 throws ClassCastException. Other ids
            // return false without touching the model.
            setViewModel((com.cymevia.securecomm.ui2.pay.PayViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.pay.PayViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // The lifecycle owner is forwarded to both nested bindings so they observe LiveData under
        // the same owner.
        payTotalAssets.setLifecycleOwner(lifecycleOwner);
        payActions.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangePayTotalAssets((com.cymevia.securecomm.databinding.ItemPayTotalAssetsBinding) object, fieldId);
            case 1 :
                return onChangePayActions((com.cymevia.securecomm.databinding.ItemPayActionsBinding) object, fieldId);
        }
        return false;
    }
    // field id 0 means the whole included binding changed
    private boolean onChangePayTotalAssets(com.cymevia.securecomm.databinding.ItemPayTotalAssetsBinding PayTotalAssets, int fieldId) {
        // Only fieldId 0, a whole-binding change, sets a bit. A change in both nested bindings
        // leaves 0x1 | 0x2 = 0x3 until the next executeBindings.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePayActions(com.cymevia.securecomm.databinding.ItemPayActionsBinding PayActions, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing first means a change reported while the nested bindings run keeps its bit
            // for a later pass.
            mDirtyFlags = 0;
        }
        executeBindingsOn(payTotalAssets);
        executeBindingsOn(payActions);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

}
