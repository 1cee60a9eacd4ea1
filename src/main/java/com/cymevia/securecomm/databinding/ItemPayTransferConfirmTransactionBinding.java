/*
 * Declares the token name, token network, amount and USD amount TextViews of the
 * item_pay_transfer_confirm_transaction layout, along with the static factories that create its
 * binding. The overloads without a component default to DataBindingUtil.getDefaultComponent(). The
 * component-taking overloads hand R.layout.item_pay_transfer_confirm_transaction to
 * ViewDataBinding so that it can construct the concrete subclass.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the item_pay_transfer_confirm_transaction layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferConfirmTransactionBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView payTokenName;
    @NonNull
    public final android.widget.TextView payTokenNetwork;
    @NonNull
    public final android.widget.TextView payTransAmount;
    @NonNull
    public final android.widget.TextView payTransUsdAmount;

    /**
     * The four TextViews must arrive in the order name, network, amount, USD amount; because they
     * share a type, a swap would still compile.
     */
    protected ItemPayTransferConfirmTransactionBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView payTokenName,
        android.widget.TextView payTokenNetwork,
        android.widget.TextView payTransAmount,
        android.widget.TextView payTransUsdAmount) {
        super(_bindingComponent, _root, _localFieldCount);
        this.payTokenName = payTokenName;
        this.payTokenNetwork = payTokenNetwork;
        this.payTransAmount = payTransAmount;
        this.payTransUsdAmount = payTransUsdAmount;
    }

    /**
     * root supplies layout parameters; attachToRoot decides whether the new view is also added to
     * it.
     */
    @NonNull
    public static ItemPayTransferConfirmTransactionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmTransactionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmTransactionBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_transaction, root, attachToRoot, component);
    }

    /**
     * Same as the component overload with the default component, which in turn inflates with no
     * parent.
     */
    @NonNull
    public static ItemPayTransferConfirmTransactionBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmTransactionBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmTransactionBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_transaction, null, false, component);
    }

    /**
     * Returns the binding for a view inflated from item_pay_transfer_confirm_transaction.
     */
    @NonNull
    public static ItemPayTransferConfirmTransactionBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The base bind result is cast to this type, which holds only if the view came from this
     * layout.
     */
    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmTransactionBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPayTransferConfirmTransactionBinding)bind(component, view, R.layout.item_pay_transfer_confirm_transaction);
    }
}
