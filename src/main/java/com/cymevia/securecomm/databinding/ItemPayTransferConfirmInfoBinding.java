/*
 * Holds the confirm button and four TextViews of the item_pay_transfer_confirm_info layout as
 * fields fixed at construction, together with static factories that create the binding. Callers
 * without a component get DataBindingUtil.getDefaultComponent(). Every overload ends in
 * ViewDataBinding.inflateInternal or bind with R.layout.item_pay_transfer_confirm_info, which
 * produces the concrete subclass.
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
 * Data-binding class for the item_pay_transfer_confirm_info layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferConfirmInfoBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.Button payTransferConfirmBtn;
    @NonNull
    public final android.widget.TextView payTransferConfirmInfoAmountTxt;
    @NonNull
    public final android.widget.TextView payTransferConfirmInfoFeeTxt;
    @NonNull
    public final android.widget.TextView payTransferConfirmInfoUsdAmountTxt;
    @NonNull
    public final android.widget.TextView payTransferConfirmInfoUsdFeeTxt;

    /**
     * Parameters are in field-name order, and the subclass must pass each view in that order.
     * Because four of them share a type, swapped TextViews would still compile but land in the
     * wrong fields.
     */
    protected ItemPayTransferConfirmInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.Button payTransferConfirmBtn,
        android.widget.TextView payTransferConfirmInfoAmountTxt,
        android.widget.TextView payTransferConfirmInfoFeeTxt,
        android.widget.TextView payTransferConfirmInfoUsdAmountTxt,
        android.widget.TextView payTransferConfirmInfoUsdFeeTxt) {
        super(_bindingComponent, _root, _localFieldCount);
        this.payTransferConfirmBtn = payTransferConfirmBtn;
        this.payTransferConfirmInfoAmountTxt = payTransferConfirmInfoAmountTxt;
        this.payTransferConfirmInfoFeeTxt = payTransferConfirmInfoFeeTxt;
        this.payTransferConfirmInfoUsdAmountTxt = payTransferConfirmInfoUsdAmountTxt;
        this.payTransferConfirmInfoUsdFeeTxt = payTransferConfirmInfoUsdFeeTxt;
    }

    /**
     * Use this when a parent is known: with attachToRoot false, the parent only shapes layout
     * parameters; with true, the tree is added to it.
     */
    @NonNull
    public static ItemPayTransferConfirmInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_info, root, attachToRoot, component);
    }

    /**
     * For views with no parent yet; same as the component overload with a null root and false.
     */
    @NonNull
    public static ItemPayTransferConfirmInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_info, null, false, component);
    }

    /**
     * For a view already inflated from item_pay_transfer_confirm_info; returns the binding
     * attached to it.
     */
    @NonNull
    public static ItemPayTransferConfirmInfoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Deprecated path for callers that pass an explicit component; the result of the base bind is
     * cast to this type.
     */
    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmInfoBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPayTransferConfirmInfoBinding)bind(component, view, R.layout.item_pay_transfer_confirm_info);
    }
}
