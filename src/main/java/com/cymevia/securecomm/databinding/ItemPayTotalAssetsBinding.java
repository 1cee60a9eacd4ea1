/*
 * Declares two text view fields and the static factories for the item_pay_total_assets layout. All
 * inflate and bind overloads resolve to ViewDataBinding.inflateInternal or ViewDataBinding.bind
 * with R.layout.item_pay_total_assets, and the result is cast to this type. The overloads without
 * a component pass DataBindingUtil.getDefaultComponent(). The views are assigned once through the
 * protected constructor.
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
 * Data-binding class for the item_pay_total_assets layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ItemPayTotalAssetsBinding extends ViewDataBinding {

    /**
     * payTotalAssetsAmount and payTotalAssetsDate are the two views exposed by id. The root is
     * reached through the parent.
     */
    @NonNull
    public final android.widget.TextView payTotalAssetsAmount;
    @NonNull
    public final android.widget.TextView payTotalAssetsDate;

    /**
     * A subclass passes the amount view before the date view.
     */
    protected ItemPayTotalAssetsBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.TextView payTotalAssetsAmount,
        android.widget.TextView payTotalAssetsDate) {
        // _localFieldCount is how many observable fields the parent tracks.
        super(_bindingComponent, _root, _localFieldCount);
        this.payTotalAssetsAmount = payTotalAssetsAmount;
        this.payTotalAssetsDate = payTotalAssetsDate;
    }

    @NonNull
    public static ItemPayTotalAssetsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // When attachToRoot is true, the new view is added to root. A non-null root also provides
        // layout parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTotalAssetsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // component is typed as Object, so a mismatch surfaces only inside the library.
        return ViewDataBinding.<ItemPayTotalAssetsBinding>inflateInternal(inflater, R.layout.item_pay_total_assets, root, attachToRoot, component);
    }

    @NonNull
    public static ItemPayTotalAssetsBinding inflate(@NonNull LayoutInflater inflater) {
        // This form has no parent, so the caller must attach the returned view.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTotalAssetsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // A null parent with false gives a detached view without parent layout parameters.
        return ViewDataBinding.<ItemPayTotalAssetsBinding>inflateInternal(inflater, R.layout.item_pay_total_assets, null, false, component);
    }

    @NonNull
    public static ItemPayTotalAssetsBinding bind(@NonNull View view) {
        // view should be the root of an inflated item_pay_total_assets layout.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ItemPayTotalAssetsBinding bind(@NonNull View view, @Nullable Object component) {
        // The cast assumes the layout id maps to this class. If the view already carries a
        // binding, that binding is returned.
        return (ItemPayTotalAssetsBinding)bind(component, view, R.layout.item_pay_total_assets);
    }
}
