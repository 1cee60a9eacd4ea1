/*
 * Holds the views of the item_pay_transfer_outside_info layout: an outer LinearLayout, an EditText
 * and an ImageView. Static inflate and bind methods build or attach the tree. Each overload
 * without a component argument forwards DataBindingUtil.getDefaultComponent() to its deprecated
 * twin, which hands the layout id to ViewDataBinding. A subclass passes the views to the protected
 * constructor, and the fields are final after that.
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
 * Data-binding class for the item_pay_transfer_outside_info layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferOutsideInfoBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.LinearLayout payTransferOutsideInfoLayout;
    @NonNull
    public final android.widget.EditText payTransferTokenContractAddressEdt;
    @NonNull
    public final android.widget.ImageView payTransferTokenContractAddressScanImg;

    /**
     * The three views must come from this layout's tree; the constructor only stores them and does
     * no lookup of its own.
     */
    protected ItemPayTransferOutsideInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.LinearLayout payTransferOutsideInfoLayout,
        android.widget.EditText payTransferTokenContractAddressEdt,
        android.widget.ImageView payTransferTokenContractAddressScanImg) {
        super(_bindingComponent, _root, _localFieldCount);
        this.payTransferOutsideInfoLayout = payTransferOutsideInfoLayout;
        this.payTransferTokenContractAddressEdt = payTransferTokenContractAddressEdt;
        this.payTransferTokenContractAddressScanImg = payTransferTokenContractAddressScanImg;
    }

    /**
     * attachToRoot true adds the inflated tree to root. False keeps it detached, with root only
     * supplying layout parameters.
     */
    @NonNull
    public static ItemPayTransferOutsideInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferOutsideInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferOutsideInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_outside_info, root, attachToRoot, component);
    }

    @NonNull
    public static ItemPayTransferOutsideInfoBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferOutsideInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With no parent, the returned tree carries no layout parameters from one until a caller
        // adds it to a container.
        return ViewDataBinding.<ItemPayTransferOutsideInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_outside_info, null, false, component);
    }

    /**
     * Attaches to a view tree already inflated from this layout instead of inflating a new one.
     */
    @NonNull
    public static ItemPayTransferOutsideInfoBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferOutsideInfoBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPayTransferOutsideInfoBinding)bind(component, view, R.layout.item_pay_transfer_outside_info);
    }
}
