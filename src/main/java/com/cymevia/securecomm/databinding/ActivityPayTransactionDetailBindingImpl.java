/*
 * Binds the pay transaction detail screen. A static table maps the layout's views and one included
 * transaction layout into a 22-slot array. The constructor takes the root, a container and the
 * included binding out of that array, and a single dirty-flag word tracks whether a rebind is due.
 * Invalidation, pending checks, the lifecycle owner and execution are all forwarded to the
 * included binding. The view model is stored, but executeBindings never reads it.
 */
package com.cymevia.securecomm.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.BR;

public class ActivityPayTransactionDetailBindingImpl extends ActivityPayTransactionDetailBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        // The size 22 must equal the count passed to mapBindings below, because both describe the
        // same slot array: slot 0 is the root, 1 the container, 2 the included binding and 3 to 21
        // the views found by id.
        sIncludes = new ViewDataBinding.IncludedLayouts(22);
        // The include found inside the view in slot 1 is inflated from
        // item_pay_transfer_confirm_transaction, and its binding is stored in slot 2, which the
        // constructor casts to ItemPayTransferConfirmTransactionBinding.
        sIncludes.setIncludes(1, 
            new String[] {"item_pay_transfer_confirm_transaction"},
            new int[] {2},
            new int[] {com.cymevia.securecomm.R.layout.item_pay_transfer_confirm_transaction});
        // Views located by resource id; each value is the slot the view lands in, so changing a
        // number here must be matched by the cast index in the constructor.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(com.cymevia.securecomm.R.id.appBar, 3);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.toolbar, 4);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.statusTitleText, 5);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.statusDot, 6);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.statusText, 7);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.typeTitleText, 8);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.typeText, 9);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.addressTitleText, 10);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.addressText, 11);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.transactionIdTitleText, 12);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.transactionIdText, 13);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.tokenTitleText, 14);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.tokenText, 15);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.dateTitleText, 16);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.dateText, 17);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.amountTitleText, 18);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.amountText, 19);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.feeTitleText, 20);
        sViewsWithIds.put(com.cymevia.securecomm.R.id.feeText, 21);
    }
    // views
    @NonNull
    private final androidx.coordinatorlayout.widget.CoordinatorLayout mboundView0;
    @NonNull
    private final androidx.appcompat.widget.LinearLayoutCompat mboundView1;

    /**
     * Walks the inflated tree once to fill the slot array, then hands the array to the private
     * constructor.
     */
    public ActivityPayTransactionDetailBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 22, sIncludes, sViewsWithIds));
    }
    private ActivityPayTransactionDetailBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observed local fields, matching the single case 0 in
        // onFieldChange. The casts follow the slots from the static block: addressText comes from
        // slot 11 and toolbar from slot 4, for example.
        super(bindingComponent, root, 1
            , (androidx.appcompat.widget.AppCompatTextView) bindings[11]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[10]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[19]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[18]
            , (com.google.android.material.appbar.AppBarLayout) bindings[3]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[17]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[16]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[21]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[20]
            , (com.cymevia.securecomm.databinding.ItemPayTransferConfirmTransactionBinding) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[6]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[7]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[5]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[15]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[14]
            , (androidx.appcompat.widget.Toolbar) bindings[4]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[13]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[12]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[9]
            , (androidx.appcompat.widget.AppCompatTextView) bindings[8]
            );
        this.mboundView0 = (androidx.coordinatorlayout.widget.CoordinatorLayout) bindings[0];
        // Drops the tag that mapping used to find this view, now that the view is held by
        // reference.
        this.mboundView0.setTag(null);
        this.mboundView1 = (androidx.appcompat.widget.LinearLayoutCompat) bindings[1];
        this.mboundView1.setTag(null);
        // Stores this binding on the root view so it can be looked up from the view later.
        setRootTag(root);
        // Replaces the all-ones initial flag value with 0x4 and schedules the first bind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Sets only the 0x4 bit, which is separate from the 0x1 bit used for changes in
                // the included layout; any non-zero value counts as pending.
                mDirtyFlags = 0x4L;
        }
        // The included binding is invalidated as well, so its own pending state is set before the
        // shared rebind runs.
        payTransactionInfo.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        // Own flags are read under the same lock the writers hold. The included binding is asked
        // only when this word is zero, and the first true result returns at once.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (payTransactionInfo.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 18 is recognised, and it is routed to setViewModel. Any other id
        // returns false, so callers can tell the variable does not belong to this layout. A value
        // of the wrong type throws ClassCastException at the cast.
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
        // Stores the reference only; it neither sets a dirty bit nor requests a rebind.
        this.mViewModel = ViewModel;
    }

    @Override
    public void setLifecycleOwner(@Nullable androidx.lifecycle.LifecycleOwner lifecycleOwner) {
        super.setLifecycleOwner(lifecycleOwner);
        // Forwarded so the included layout observes with the same owner as this one.
        payTransactionInfo.setLifecycleOwner(lifecycleOwner);
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId 0 is the included transaction binding; any other id reports no change.
        switch (localFieldId) {
            case 0 :
                return onChangePayTransactionInfo((com.cymevia.securecomm.databinding.ItemPayTransferConfirmTransactionBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangePayTransactionInfo(com.cymevia.securecomm.databinding.ItemPayTransferConfirmTransactionBinding PayTransactionInfo, int fieldId) {
        switch (fieldId) {
            // Only a whole-object change (BR._all) sets bit 0x1 and returns true to ask for a
            // rebind; any other fieldId returns false.
            case BR._all: {
                synchronized(this) {
                    mDirtyFlags |= 0x1L;
                }
                return true;
            }
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Flags are cleared under the lock before the included binding runs, so a change
            // reported while it runs sets a fresh bit and is kept.
            mDirtyFlags = 0;
        }
        executeBindingsOn(payTransactionInfo);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
