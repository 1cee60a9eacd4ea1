/*
 * Declares the eight TextViews of the item_pay_transfer_confirm_overview layout as final fields:
 * payee, token network, two amount views, trade date, two fee views and one balance view. It also
 * supplies static factories that inflate the layout or bind to an existing tree of it. Overloads
 * missing a component fill in DataBindingUtil.getDefaultComponent() before calling the
 * component-taking form. Those forms pass R.layout.item_pay_transfer_confirm_overview to
 * ViewDataBinding, which builds the concrete subclass that calls the protected constructor.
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
 * Data-binding class for the item_pay_transfer_confirm_overview layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferConfirmOverviewBinding extends ViewDataBinding {

    /**
     * The Content1 and Content2 suffixes each name a separate TextView; for balance, only a
     * Content2 field exists.
     */
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewAmountContent1;
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewAmountContent2;
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewBalanceContent2;
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewFeeContent1;
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewFeeContent2;
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewPayeeContent;
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewTokenNetworkContent;
    @NonNull
    public final android.widget.TextView payTransferConfirmOverviewTradeDateContent;

    /**
     * All eight arguments are TextViews, so the compiler cannot catch a swapped pair; the subclass
     * must pass them in exactly this order.
     */
    protected ItemPayTransferConfirmOverviewBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView payTransferConfirmOverviewAmountContent1,
        android.widget.TextView payTransferConfirmOverviewAmountContent2,
        android.widget.TextView payTransferConfirmOverviewBalanceContent2,
        android.widget.TextView payTransferConfirmOverviewFeeContent1,
        android.widget.TextView payTransferConfirmOverviewFeeContent2,
        android.widget.TextView payTransferConfirmOverviewPayeeContent,
        android.widget.TextView payTransferConfirmOverviewTokenNetworkContent,
        android.widget.TextView payTransferConfirmOverviewTradeDateContent) {
        super(_bindingComponent, _root, _localFieldCount);
        this.payTransferConfirmOverviewAmountContent1 = payTransferConfirmOverviewAmountContent1;
        this.payTransferConfirmOverviewAmountContent2 = payTransferConfirmOverviewAmountContent2;
        this.payTransferConfirmOverviewBalanceContent2 = payTransferConfirmOverviewBalanceContent2;
        this.payTransferConfirmOverviewFeeContent1 = payTransferConfirmOverviewFeeContent1;
        this.payTransferConfirmOverviewFeeContent2 = payTransferConfirmOverviewFeeContent2;
        this.payTransferConfirmOverviewPayeeContent = payTransferConfirmOverviewPayeeContent;
        this.payTransferConfirmOverviewTokenNetworkContent = payTransferConfirmOverviewTokenNetworkContent;
        this.payTransferConfirmOverviewTradeDateContent = payTransferConfirmOverviewTradeDateContent;
    }

    /**
     * Inflates under root; pass attachToRoot as true only if root should receive the view
     * immediately.
     */
    @NonNull
    public static ItemPayTransferConfirmOverviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * The component parameter is typed as Object and handed through unchanged to inflateInternal.
     */
    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmOverviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmOverviewBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_overview, root, attachToRoot, component);
    }

    /**
     * Returns an unattached tree; add getRoot() of the result to a parent to show it.
     */
    @NonNull
    public static ItemPayTransferConfirmOverviewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmOverviewBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmOverviewBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_overview, null, false, component);
    }

    /**
     * Use on a view already inflated from item_pay_transfer_confirm_overview. The layout id below
     * decides which binding type is produced, and the cast assumes it is this one.
     */
    @NonNull
    public static ItemPayTransferConfirmOverviewBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmOverviewBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPayTransferConfirmOverviewBinding)bind(component, view, R.layout.item_pay_transfer_confirm_overview);
    }
}
