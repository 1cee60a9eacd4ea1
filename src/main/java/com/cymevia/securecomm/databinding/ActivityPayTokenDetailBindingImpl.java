/*
 * Concrete binding for the token detail layout, which includes two sub-layouts. The constructor
 * has mapBindings create an eight-slot array in which slots 2 and 3 hold the included bindings,
 * inflated inside the LinearLayoutCompat at slot 1, and it registers two observable local fields
 * for them. Each lifecycle call is mirrored onto the children: invalidateAll and setLifecycleOwner
 * are forwarded, hasPendingBindings checks both, and executeBindings clears this binding's flags
 * before running each child's bindings. The dirty bits are 0x1 for the assets binding, 0x2 for the
 * actions binding and 0x8 for a full invalidation.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public class ActivityPayTokenDetailBindingImpl extends ActivityPayTokenDetailBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eight matches the slot count passed to mapBindings.
        sIncludes = new androidx.databinding.ViewDataBinding.IncludedLayouts(8);
        // The included layouts hang under slot 1: item_pay_token_assets fills slot 2 and
        // item_pay_actions fills slot 3, matching the casts to payTokenAssets and payActions in
        // the constructor.
        sIncludes.setIncludes(1, 
            new String[] {"item_pay_token_assets", "item_pay_actions"},
            new int[] {2, 3},
            new int[] {R.layout.item_pay_token_assets,
                R.layout.item_pay_actions});
        sViewsWithIds = new android.util.SparseIntArray();
        // Plain views take slots 4 to 7, after the included ones; slot 0 stays reserved for the
        // root.
        sViewsWithIds.put(R.id.appBar, 4);
        sViewsWithIds.put(2131300463, 5);
        sViewsWithIds.put(R.id.tokenHistoryContainer, 6);
        sViewsWithIds.put(R.id.bottomSheet, 7);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView1;

    public ActivityPayTokenDetailBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Builds the full slot array first, because the private constructor needs every view and
        // child binding already resolved.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ActivityPayTokenDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Declares two local fields, ids 0 and 1, which onFieldChange maps to payTokenAssets and
        // payActions.
        super(bindingComponent, root, 2
            , (com.google.android.material.appbar.AppBarLayout) bindings[4]
            , (android.widget.FrameLayout) bindings[7]
            , (com.cymevia.securecomm.databinding.ItemPayActionsBinding) bindings[3]
            , (com.cymevia.securecomm.databinding.ItemPayTokenAssetsBinding) bindings[2]
            , (android.widget.FrameLayout) bindings[6]
            , (androidx.appcompat.widget.Toolbar) bindings[5]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[1];
        // Both tagged containers have their tags cleared before setRootTag stores this binding on
        // the root.
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x8 marks a full rebind without setting the per-child bits 0x1 or 0x2.
                mDirtyFlags = 0x8L;
        }
        // The children are invalidated too, so one invalidateAll on the parent schedules work in
        // all three bindings.
        payTokenAssets.invalidateAll();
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
        // Checked after this binding's own flags. For example, if the flags are 0 but payActions
        // is still pending, the method still returns true.
        if (payTokenAssets.hasPendingBindings()) {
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
        // Only id 18 sets the model; the included bindings are not given it here.
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.pay.PayViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable PayViewModel ViewModel) {
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Passing the owner down lets the included bindings observe lifecycle-aware data as well.
        // The order is super first, then assets, then actions.
        payTokenAssets.setLifecycleOwner(lifecycleOwner);
        payActions.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot assigned when the child was registered. Any id other than 0 or
        // 1 falls through to false.
        switch (localFieldId) {
            case 0 :
                return onChangePayTokenAssets((com.cymevia.securecomm.databinding.ItemPayTokenAssetsBinding) object, fieldId);
            case 1 :
                return onChangePayActions((com.cymevia.securecomm.databinding.ItemPayActionsBinding) object, fieldId);
        }
        return false;
    }
    // field id 0 means the whole included binding changed
    private boolean onChangePayTokenAssets(com.cymevia.securecomm.databinding.ItemPayTokenAssetsBinding PayTokenAssets, int fieldId) {
        // Field id 0 signals a whole-binding change. Changes to a single property of the child are
        // ignored and return false.
        if (fieldId == 0) {
            synchronized(this) {
                    // ORs the bit in rather than assigning, so pending bits from the other child
                    // or a full invalidation survive.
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
            // The flags are cleared inside the lock before the children run, so a change reported
            // during execution sets fresh bits for the next pass.
            mDirtyFlags = 0;
        }
        // Runs the assets child's bindings before the actions child's.
        executeBindingsOn(payTokenAssets);
        executeBindingsOn(payActions);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
