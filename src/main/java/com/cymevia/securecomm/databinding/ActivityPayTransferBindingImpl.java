/*
 * Binds the pay transfer screen, whose content comes from five included item layouts. One include
 * sits inside the view in slot 1 and four inside the view in slot 2 of an 11-slot array. Each
 * included binding is an observed local field with its own dirty bit. Invalidation, pending
 * checks, the lifecycle owner and execution all fan out to every one of the five. The view model
 * is stored, but executeBindings never reads it.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.BR;

public class ActivityPayTransferBindingImpl extends ActivityPayTransferBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // 11 covers the root (0), the two containers (1 and 2), five included bindings (3 to 7)
        // and three views found by id (8 to 10); it must equal the count passed to mapBindings.
        sIncludes = new ViewDataBinding.IncludedLayouts(11);
        // The confirm info layout is included inside the RelativeLayout in slot 1, and its binding
        // goes to slot 7.
        sIncludes.setIncludes(1, 
            new String[] {"item_pay_transfer_confirm_info"},
            new int[] {7},
            new int[] {com.cymevia.securecomm.R.layout.item_pay_transfer_confirm_info});
        // The names, slots and layout ids are parallel arrays read by position. Balance goes to
        // slot 3, contact to 4, outside to 5 and amount to 6, all under the LinearLayoutCompat in
        // slot 2.
        sIncludes.setIncludes(2, 
            new String[] {"item_pay_transfer_balance_info", "item_pay_transfer_contact_info", "item_pay_transfer_outside_info", "item_pay_transfer_amount_info"},
            new int[] {3, 4, 5, 6},
            new int[] {com.cymevia.securecomm.R.layout.item_pay_transfer_balance_info, com.cymevia.securecomm.R.layout.item_pay_transfer_contact_info, com.cymevia.securecomm.R.layout.item_pay_transfer_outside_info, com.cymevia.securecomm.R.layout.item_pay_transfer_amount_info});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.appBar, 8);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.toolbar, 9);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.bottomSheet, 10);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView2;

    public ActivityPayTransferBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // Maps the view tree once into the 11 slots, then defers to the private constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ActivityPayTransferBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Five observed local fields, one per included binding. The casts must agree with the slot
        // numbers set in the static block; bottomSheet, for example, comes from slot 10.
        super(bindingComponent, root, 5
            , (com.google.android.material.appbar.AppBarLayout) bindings[8]
            , (android.widget.FrameLayout) bindings[10]
            , (com.cymevia.securecomm.databinding.ItemPayTransferAmountInfoBinding) bindings[6]
            , (com.cymevia.securecomm.databinding.ItemPayTransferBalanceInfoBinding) bindings[3]
            , (com.cymevia.securecomm.databinding.ItemPayTransferConfirmInfoBinding) bindings[7]
            , (com.cymevia.securecomm.databinding.ItemPayTransferContactInfoBinding) bindings[4]
            , (com.cymevia.securecomm.databinding.ItemPayTransferOutsideInfoBinding) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[9]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[2];
        this.mboundView2.setTag(null);
        // Attaches this binding to the root and queues the first bind through invalidateAll.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x40 sits above the five per-include bits 0x1 to 0x10, so a full invalidation
                // cannot be confused with a single include changing.
                mDirtyFlags = 0x40L;
        }
        // All five included bindings are invalidated before the single rebind request, so their
        // own pending state is set by the time executeBindings forwards to them.
        payTransferBalanceInfo.invalidateAll();
        payTransferContactInfo.invalidateAll();
        payTransferOutsideInfo.invalidateAll();
        payTransferAmountInfo.invalidateAll();
        payTransferConfirmInfo.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Checks its own flags under the lock, then each include in turn, and returns at the first
        // one with work pending.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (payTransferBalanceInfo.hasPendingBindings()) {
            return true;
        }
        if (payTransferContactInfo.hasPendingBindings()) {
            return true;
        }
        if (payTransferOutsideInfo.hasPendingBindings()) {
            return true;
        }
        if (payTransferAmountInfo.hasPendingBindings()) {
            return true;
        }
        if (payTransferConfirmInfo.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only id 18 is accepted and routed to setViewModel; other ids return false and leave
        // state unchanged.
        if (18 == variableId) {
            setViewModel((com.cymevia.securecomm.ui2.pay.PayViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.pay.PayViewModel ViewModel) {
        // Stores the view model without setting a dirty bit or requesting a rebind.
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // Each included binding gets the same owner, so LiveData they observe follows this
        // screen's lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        payTransferBalanceInfo.setLifecycleOwner(lifecycleOwner);
        payTransferContactInfo.setLifecycleOwner(lifecycleOwner);
        payTransferOutsideInfo.setLifecycleOwner(lifecycleOwner);
        payTransferAmountInfo.setLifecycleOwner(lifecycleOwner);
        payTransferConfirmInfo.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field ids do not follow constructor order: 0 is outside, 1 confirm, 2 balance, 3
        // contact and 4 amount. Changing this numbering means moving the matching dirty bit too.
        switch (localFieldId) {
            case 0 :
                return onChangePayTransferOutsideInfo((com.cymevia.securecomm.databinding.ItemPayTransferOutsideInfoBinding) object, fieldId);
            case 1 :
                return onChangePayTransferConfirmInfo((com.cymevia.securecomm.databinding.ItemPayTransferConfirmInfoBinding) object, fieldId);
            case 2 :
                return onChangePayTransferBalanceInfo((com.cymevia.securecomm.databinding.ItemPayTransferBalanceInfoBinding) object, fieldId);
            case 3 :
                return onChangePayTransferContactInfo((com.cymevia.securecomm.databinding.ItemPayTransferContactInfoBinding) object, fieldId);
            case 4 :
                return onChangePayTransferAmountInfo((com.cymevia.securecomm.databinding.ItemPayTransferAmountInfoBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangePayTransferOutsideInfo(com.cymevia.securecomm.databinding.ItemPayTransferOutsideInfoBinding PayTransferOutsideInfo, int fieldId) {
        switch (fieldId) {
            // Each handler reacts only to BR._all and ORs in its own bit. If outside and amount
            // both change, for example, mDirtyFlags holds 0x1 | 0x10 = 0x11.
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangePayTransferConfirmInfo(com.cymevia.securecomm.databinding.ItemPayTransferConfirmInfoBinding PayTransferConfirmInfo, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x2L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangePayTransferBalanceInfo(com.cymevia.securecomm.databinding.ItemPayTransferBalanceInfoBinding PayTransferBalanceInfo, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x4L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangePayTransferContactInfo(com.cymevia.securecomm.databinding.ItemPayTransferContactInfoBinding PayTransferContactInfo, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x8L;
                }
                return true;
            }
        }
        return false;
    }
    private boolean onChangePayTransferAmountInfo(com.cymevia.securecomm.databinding.ItemPayTransferAmountInfoBinding PayTransferAmountInfo, int fieldId) {
        switch (fieldId) {
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x10L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are reset under the lock before forwarding, so a change reported during the
            // forwarded binds sets a new bit that survives for the next pass.
            mDirtyFlags = 0;
        }
        // Includes run in the same order used by invalidateAll and hasPendingBindings.
        executeBindingsOn(payTransferBalanceInfo);
        executeBindingsOn(payTransferContactInfo);
        executeBindingsOn(payTransferOutsideInfo);
        executeBindingsOn(payTransferAmountInfo);
        executeBindingsOn(payTransferConfirmInfo);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
