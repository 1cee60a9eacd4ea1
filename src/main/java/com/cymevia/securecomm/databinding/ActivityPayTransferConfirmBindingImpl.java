/*
 * Binds the pay-transfer confirmation screen. mapBindings resolves the screen's views and four
 * nested layout bindings into one array. A dirty-flag word records which nested binding reported a
 * change: onFieldChange sets one bit per nested binding, and invalidateAll replaces the word with
 * 0x20 and schedules a rebind. executeBindings clears the word and runs each nested binding's
 * pending work. hasPendingBindings checks this object's bits first and then asks each nested
 * binding. setViewModel only stores the model for the base class's getter.
 */
package com.cymevia.securecomm.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

public class ActivityPayTransferConfirmBindingImpl extends ActivityPayTransferConfirmBinding  {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Ten slots, indexes 0 to 9, match the array size passed to mapBindings, so every index
        // used below must stay under 10.
        sIncludes = new ViewDataBinding.IncludedLayouts(10);
        // The container at slot 1 holds the invalid-verification and overview layouts, which land
        // in slots 3 and 4.
        sIncludes.setIncludes(1, 
            new String[] {"pay_invalid_verification_layout", "item_pay_transfer_confirm_overview"},
            new int[] {3, 4},
            new int[] {com.cymevia.securecomm.R.layout.pay_invalid_verification_layout,
                com.cymevia.securecomm.R.layout.item_pay_transfer_confirm_overview});
        // The container at slot 2 holds the transaction and bottom layouts, which land in slots 5
        // and 6.
        sIncludes.setIncludes(2, 
            new String[] {"item_pay_transfer_confirm_transaction", "item_pay_transfer_confirm_bottom"},
            new int[] {5, 6},
            new int[] {com.cymevia.securecomm.R.layout.item_pay_transfer_confirm_transaction,
                com.cymevia.securecomm.R.layout.item_pay_transfer_confirm_bottom});
        // These views are found by id rather than by tag, and each one goes to the slot given:
        // appBar to bindings[7] and bottomSheet to bindings[9].
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.appBar, 7);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.nested_scrollview, 8);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.bottomSheet, 9);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout coordinatorLayout;
    @NonNull
    private final android.widget.RelativeLayout relativeLayout;
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat linearLayout;

    public ActivityPayTransferConfirmBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the view tree under root once and returns the slot array that the
        // private constructor hands out by index.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private ActivityPayTransferConfirmBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 4 is the number of observed local fields, one for each nested binding that
        // onFieldChange handles. The casts take slots 7, 9 and 3 to 6 for the base class's public
        // fields.
        super(bindingComponent, root, 4
            , (com.google.android.material.appbar.AppBarLayout) bindings[7]
            , (android.widget.FrameLayout) bindings[9]
            , (com.cymevia.securecomm.databinding.PayInvalidVerificationLayoutBinding) bindings[3]
            , (com.cymevia.securecomm.databinding.ItemPayTransferConfirmBottomBinding) bindings[6]
            , (com.cymevia.securecomm.databinding.ItemPayTransferConfirmOverviewBinding) bindings[4]
            , (com.cymevia.securecomm.databinding.ItemPayTransferConfirmTransactionBinding) bindings[5]
            , (androidx.appcompat.widget.Toolbar) bindings[8]
            );
        this.coordinatorLayout = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // The tags left by layout parsing are cleared on these three containers. The root instead
        // gets this binding as its tag through setRootTag.
        this.coordinatorLayout.setTag(null);
        this.relativeLayout = (android.widget.RelativeLayout) bindings[1];
        this.relativeLayout.setTag(null);
        this.linearLayout = (androidx.appcompat.widget.LinearLayoutCompat) bindings[2];
        this.linearLayout.setTag(null);
        setRootTag(root);
        // This runs after the field initializer has set mDirtyFlags to all ones, so the word
        // becomes 0x20 and the first bind is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock guards mDirtyFlags, which field-change callbacks and executeBindings also read
        // and write.
        synchronized(this) {
                mDirtyFlags = 0x20L;
        }
        // Each nested binding is invalidated too, so the next pass rebinds the whole screen and
        // not just this level.
        payInvalidVerifyLayout.invalidateAll();
        payTransferConfirmOverviewInfo.invalidateAll();
        payTransferConfirmTransactionInfo.invalidateAll();
        payTransferConfirmBottomInfo.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The checks stop at the first binding with work, so a true from this object's own bits
        // skips the nested checks.
        if (payInvalidVerifyLayout.hasPendingBindings()) {
            return true;
        }
        if (payTransferConfirmOverviewInfo.hasPendingBindings()) {
            return true;
        }
        if (payTransferConfirmTransactionInfo.hasPendingBindings()) {
            return true;
        }
        if (payTransferConfirmBottomInfo.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 18 is the generated id of the viewModel variable
        if (18 == variableId) {
            // A value of the wrong type passed with id 18 fails here with ClassCastException
            // instead of returning false.
            setViewModel((com.cymevia.securecomm.ui2.pay.PayViewModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    public void setViewModel(@Nullable com.cymevia.securecomm.ui2.pay.PayViewModel ViewModel) {
        // This only stores the model in the base class field that getViewModel reads.
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        // The owner is forwarded to every nested binding so they observe LiveData under the same
        // lifecycle.
        super.setLifecycleOwner(lifecycleOwner);
        payInvalidVerifyLayout.setLifecycleOwner(lifecycleOwner);
        payTransferConfirmOverviewInfo.setLifecycleOwner(lifecycleOwner);
        payTransferConfirmTransactionInfo.setLifecycleOwner(lifecycleOwner);
        payTransferConfirmBottomInfo.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId picks the nested binding: 0 invalid verify, 1 overview, 2 bottom, 3
        // transaction. Any other id is ignored and returns false.
        switch (localFieldId) {
            case 0 :
                return onChangePayInvalidVerifyLayout((com.cymevia.securecomm.databinding.PayInvalidVerificationLayoutBinding) object, fieldId);
            case 1 :
                return onChangePayTransferConfirmOverviewInfo((com.cymevia.securecomm.databinding.ItemPayTransferConfirmOverviewBinding) object, fieldId);
            case 2 :
                return onChangePayTransferConfirmBottomInfo((com.cymevia.securecomm.databinding.ItemPayTransferConfirmBottomBinding) object, fieldId);
            case 3 :
                return onChangePayTransferConfirmTransactionInfo((com.cymevia.securecomm.databinding.ItemPayTransferConfirmTransactionBinding) object, fieldId);
        }
        return false;
    }
    // field id 0 means the whole included binding changed
    private boolean onChangePayInvalidVerifyLayout(com.cymevia.securecomm.databinding.PayInvalidVerificationLayoutBinding PayInvalidVerifyLayout, int fieldId) {
        // Bits accumulate until executeBindings, so an overview change followed by a transaction
        // change leaves 0x2 | 0x8 = 0xA. Returning true makes the framework request a rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePayTransferConfirmOverviewInfo(com.cymevia.securecomm.databinding.ItemPayTransferConfirmOverviewBinding PayTransferConfirmOverviewInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePayTransferConfirmBottomInfo(com.cymevia.securecomm.databinding.ItemPayTransferConfirmBottomBinding PayTransferConfirmBottomInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangePayTransferConfirmTransactionInfo(com.cymevia.securecomm.databinding.ItemPayTransferConfirmTransactionBinding PayTransferConfirmTransactionInfo, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // The word is cleared before the nested bindings run, so a change reported while they
            // execute sets a fresh bit for the next pass instead of being wiped.
            mDirtyFlags = 0;
        }
        // executeBindingsOn runs each nested binding's pending work within this pass, in this
        // order.
        executeBindingsOn(payInvalidVerifyLayout);
        executeBindingsOn(payTransferConfirmOverviewInfo);
        executeBindingsOn(payTransferConfirmTransactionInfo);
        executeBindingsOn(payTransferConfirmBottomInfo);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

}
