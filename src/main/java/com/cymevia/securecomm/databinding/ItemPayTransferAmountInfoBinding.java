/*
 * Declares the four view fields and the static factories for the item_pay_transfer_amount_info
 * layout. Each inflate and bind overload resolves to ViewDataBinding.inflateInternal or
 * ViewDataBinding.bind with R.layout.item_pay_transfer_amount_info, and the result is cast to this
 * type. The overloads without a component fall back to DataBindingUtil.getDefaultComponent(). The
 * views arrive already located through the protected constructor and stay fixed afterward.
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
 * Data-binding class for the item_pay_transfer_amount_info layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTransferAmountInfoBinding extends ViewDataBinding {

    /**
     * payTransferAmountEdt is the only editable view. The other three fields are text views.
     */
    @NonNull
    public final android.widget.EditText payTransferAmountEdt;
    @NonNull
    public final android.widget.TextView payTransferAmountUnit;
    @NonNull
    public final android.widget.TextView payTransferAssetsNotEnoughPromptTxt;
    @NonNull
    public final android.widget.TextView payTransferMaxAmount;

    /**
     * The views must be passed in this order, which is alphabetical by field name, whatever order
     * the layout declares them in.
     */
    protected ItemPayTransferAmountInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.EditText payTransferAmountEdt,
        android.widget.TextView payTransferAmountUnit,
        android.widget.TextView payTransferAssetsNotEnoughPromptTxt,
        android.widget.TextView payTransferMaxAmount) {
        // _localFieldCount tells the parent how many observable fields it should track.
        super(_bindingComponent, _root, _localFieldCount);
        // The fields are final, so this is the only assignment. A null passed for a missing id
        // would remain despite @NonNull.
        this.payTransferAmountEdt = payTransferAmountEdt;
        this.payTransferAmountUnit = payTransferAmountUnit;
        this.payTransferAssetsNotEnoughPromptTxt = payTransferAssetsNotEnoughPromptTxt;
        this.payTransferMaxAmount = payTransferMaxAmount;
    }

    @NonNull
    public static ItemPayTransferAmountInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true, the view is added to root. A non-null root also supplies
        // layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferAmountInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // component is typed as Object, so its real type is checked only inside the library.
        return ViewDataBinding.<ItemPayTransferAmountInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_amount_info, root, attachToRoot, component);
    }

    @NonNull
    public static ItemPayTransferAmountInfoBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the caller must attach the result.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferAmountInfoBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent with false leaves the view detached and without parent layout parameters.
        return ViewDataBinding.<ItemPayTransferAmountInfoBinding>inflateInternal(inflater, R.layout.item_pay_transfer_amount_info, null, false, component);
    }

    @NonNull
    public static ItemPayTransferAmountInfoBinding bind(@NonNull View view) {
        // view should be the root of an inflated item_pay_transfer_amount_info layout.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTransferAmountInfoBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast relies on the layout id matching this class. If the view already carries a
        // binding, that binding is returned.
        return (ItemPayTransferAmountInfoBinding)bind(component, view, R.layout.item_pay_transfer_amount_info);
    }
}
