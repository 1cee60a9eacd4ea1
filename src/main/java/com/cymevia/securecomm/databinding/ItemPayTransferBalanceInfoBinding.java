/*
 * Declares the views of the item_pay_transfer_balance_info layout as final fields and offers
 * static entry points that build a binding, either by inflating the layout or by attaching to a
 * view already inflated from it. Each inflate and bind overload without a component fills in
 * DataBindingUtil.getDefaultComponent() and forwards to its component-taking twin. That twin asks
 * ViewDataBinding to create the concrete subclass for this layout id, and the subclass supplies
 * the views through the protected constructor.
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
 * Data-binding class for the item_pay_transfer_balance_info layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferBalanceInfoBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.TextView payTransferBalanceInfoAmountTxt;
    @NonNull
    public final android.widget.RelativeLayout payTransferBalanceInfoContent;
    @NonNull
    public final android.widget.TextView payTransferBalanceInfoNetworkTxt;
    @NonNull
    public final android.widget.LinearLayout payTransferBalanceInfoUnitLayout;
    @NonNull
    public final android.widget.TextView payTransferBalanceInfoUnitTxt;

    /**
     * Called by the subclass with views already looked up from the layout; _localFieldCount tells
     * the base class how many observable fields it will track.
     */
    protected ItemPayTransferBalanceInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView payTransferBalanceInfoAmountTxt,
        android.widget.RelativeLayout payTransferBalanceInfoContent,
        android.widget.TextView payTransferBalanceInfoNetworkTxt,
        android.widget.LinearLayout payTransferBalanceInfoUnitLayout,
        android.widget.TextView payTransferBalanceInfoUnitTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.payTransferBalanceInfoAmountTxt = payTransferBalanceInfoAmountTxt;
        this.payTransferBalanceInfoContent = payTransferBalanceInfoContent;
        this.payTransferBalanceInfoNetworkTxt = payTransferBalanceInfoNetworkTxt;
        this.payTransferBalanceInfoUnitLayout = payTransferBalanceInfoUnitLayout;
        this.payTransferBalanceInfoUnitTxt = payTransferBalanceInfoUnitTxt;
    }

    /**
     * When attachToRoot is true, the inflated tree is added to root; otherwise root only supplies
     * layout parameters.
     */
    @NonNull
    public static ItemPayTransferBalanceInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferBalanceInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferBalanceInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_balance_info, root, attachToRoot, component);
    }

    /**
     * Same as passing a null root and false for attachToRoot, with the default component.
     */
    @NonNull
    public static ItemPayTransferBalanceInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferBalanceInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferBalanceInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_balance_info, null, false, component);
    }

    /**
     * Takes a view already inflated from item_pay_transfer_balance_info and returns the binding
     * for it; the cast relies on the layout id passed below.
     */
    @NonNull
    public static ItemPayTransferBalanceInfoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferBalanceInfoBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPayTransferBalanceInfoBinding)bind(component, view, R.layout.item_pay_transfer_balance_info);
    }
}
