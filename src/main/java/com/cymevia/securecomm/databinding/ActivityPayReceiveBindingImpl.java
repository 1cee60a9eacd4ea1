/*
 * Concrete binding for the receive layout. Its constructor asks mapBindings for an eleven-slot
 * array and passes slots 1 to 10 to the base class in the order that constructor expects. It keeps
 * slot 0 as the root CoordinatorLayout and schedules a first rebind. There are no bound
 * expressions and no observable fields, so a rebind just clears the dirty flags, and setViewModel
 * only stores the model.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public class ActivityPayReceiveBindingImpl extends ActivityPayReceiveBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Each entry maps a view id to a slot, and the casts in the private constructor read the
        // same slots. For example, copyBtn is slot 8 and is cast to FrameLayout, so renumbering
        // only one side would cast the wrong view.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.appBar, 1);
        sViewsWithIds.put(2131300463, 2);
        sViewsWithIds.put(R.id.tokenFrame, 3);
        sViewsWithIds.put(R.id.tokenText, 4);
        sViewsWithIds.put(R.id.tokenUnitImg, 5);
        sViewsWithIds.put(R.id.networkText, 6);
        sViewsWithIds.put(R.id.imageQRCodeGen, 7);
        sViewsWithIds.put(R.id.copyBtn, 8);
        sViewsWithIds.put(R.id.addressText, 9);
        sViewsWithIds.put(R.id.bottomSheet, 10);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;

    public ActivityPayReceiveBindingImpl(@NonNull DataBindingComponent bindingComponent, @NonNull View root) {
        // Eleven slots cover the root at index 0 plus the ten ids listed above at indices 1 to 10.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityPayReceiveBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Registers zero observable local fields; the remaining arguments are view casts from the
        // slot array.
        super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[9]
            , (com.google.android.material.appbar.AppBarLayout) bindings[1]
            , (android.widget.FrameLayout) bindings[10]
            , (android.widget.FrameLayout) bindings[8]
            , (android.widget.ImageView) bindings[7]
            , (android.widget.TextView) bindings[6]
            , (android.widget.LinearLayout) bindings[3]
            , (android.widget.TextView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[2]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Drops the layout tag from the root before setRootTag attaches this binding, so later
        // lookups by view find the binding.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Called last, so every field is assigned before a rebind can be requested.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets a single dirty bit, 0x2. executeBindings later clears it to 0, after which
                // hasPendingBindings reports false.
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
        // Variable id 18 routes to setViewModel through a cast, so a value of any other type
        // throws ClassCastException. Unknown ids return false.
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
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Always false, because nothing observable is registered.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
