/*
 * Exposes the single button of the item_pay_transfer_confirm_bottom layout, along with the static
 * inflate and bind paths that produce a binding for it. Overloads without a component use
 * DataBindingUtil.getDefaultComponent() and delegate to the deprecated overloads. Those overloads
 * call into ViewDataBinding with R.layout.item_pay_transfer_confirm_bottom.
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
 * Data-binding class for the item_pay_transfer_confirm_bottom layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferConfirmBottomBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.Button payTransferConfirmBtn;

    /**
     * The subclass passes the button found in the layout; it is stored once and never reassigned.
     */
    protected ItemPayTransferConfirmBottomBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.Button payTransferConfirmBtn) {
        super(_bindingComponent, _root, _localFieldCount);
        this.payTransferConfirmBtn = payTransferConfirmBtn;
    }

    @NonNull
    public static ItemPayTransferConfirmBottomBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    /**
     * root may be null; with attachToRoot false, the new tree is returned unattached.
     */
    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmBottomBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmBottomBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_bottom, root, attachToRoot, component);
    }

    @NonNull
    public static ItemPayTransferConfirmBottomBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Passes a null root and false, so the caller must add the returned root view to a parent
     * itself.
     */
    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmBottomBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return ViewDataBinding.<ItemPayTransferConfirmBottomBinding>inflateInternal(inflater, R.layout.item_pay_transfer_confirm_bottom, null, false, component);
    }

    @NonNull
    public static ItemPayTransferConfirmBottomBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    /**
     * Returns the binding for a view inflated from this layout; the cast to this type depends on
     * the layout id matching.
     */
    @NonNull
    @Deprecated
    public static ItemPayTransferConfirmBottomBinding bind(@NonNull View view, @Nullable Object component) {
        return (ItemPayTransferConfirmBottomBinding)bind(component, view, R.layout.item_pay_transfer_confirm_bottom);
    }
}
