/*
 * Declares the wallet screen's binding: public final references to the app bar, bottom sheet,
 * asset list, toolbar and two nested layout bindings, plus a bindable PayViewModel field that
 * subclasses fill through setViewModel. Every static inflate and bind method resolves to the
 * activity_pay_wallet layout, and the short forms pass the default binding component. The
 * constructor only stores views that a subclass has already resolved.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ActivityPayWalletBinding extends ViewDataBinding {

    @NonNull
    public final com.google.android.material.appbar.AppBarLayout appBar;
    @NonNull
    public final android.widget.FrameLayout bottomSheet;
    @NonNull
    public final com.cymevia.securecomm.databinding.ItemPayActionsBinding payActions;
    @NonNull
    public final androidx.recyclerview.widget.RecyclerView payAssetsRecyclerView;
    @NonNull
    public final com.cymevia.securecomm.databinding.ItemPayTotalAssetsBinding payTotalAssets;
    @NonNull
    public final androidx.appcompat.widget.Toolbar toolbar;
    @Bindable
    protected PayViewModel mViewModel;

    protected ActivityPayWalletBinding(Object _bindingComponent, View _root, int _localFieldCount,
        com.google.android.material.appbar.AppBarLayout appBar,
        android.widget.FrameLayout bottomSheet,
        com.cymevia.securecomm.databinding.ItemPayActionsBinding payActions,
        androidx.recyclerview.widget.RecyclerView payAssetsRecyclerView,
        com.cymevia.securecomm.databinding.ItemPayTotalAssetsBinding payTotalAssets,
        androidx.appcompat.widget.Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.bottomSheet = bottomSheet;
        this.payActions = payActions;
        // Registers the nested binding as contained in this one so its rebind requests go through
        // this binding. payTotalAssets below is registered the same way.
        setContainedBinding(this.payActions);
        this.payAssetsRecyclerView = payAssetsRecyclerView;
        this.payTotalAssets = payTotalAssets;
        setContainedBinding(this.payTotalAssets);
        this.toolbar = toolbar;
    }
    /**
     * Subclasses decide how a new model is stored, while getViewModel just returns the field.
     */
    public abstract void setViewModel(@Nullable PayViewModel viewModel);
    @Nullable
    public PayViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityPayWalletBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The short overloads supply DataBindingUtil's default component, which stays null unless
        // the app set one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityPayWalletBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // With attachToRoot false, root only supplies layout parameters and the inflated view is
        // not added to it.
        return ViewDataBinding.<ActivityPayWalletBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_pay_wallet, root, attachToRoot, component);
    }
    @NonNull
    public static ActivityPayWalletBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityPayWalletBinding inflate(@NonNull LayoutInflater inflater, @Nullable Object component) {
        // Inflates with no parent, so the layout's root view gets no layout parameters from a
        // parent.
        return ViewDataBinding.<ActivityPayWalletBinding>inflateInternal(inflater, com.cymevia.securecomm.R.layout.activity_pay_wallet, null, false, component);
    }
    @NonNull
    public static ActivityPayWalletBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    @Deprecated
    public static ActivityPayWalletBinding bind(@NonNull View view, @Nullable Object component) {
        // view must be the root of an activity_pay_wallet layout for the cast to the wallet
        // binding to succeed.
        return (ActivityPayWalletBinding)bind(component, view, com.cymevia.securecomm.R.layout.activity_pay_wallet);
    }
}
