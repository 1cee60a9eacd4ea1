/*
 * Exposes the wallet-settings layout's reset-auth frame. It provides static factories that either
 * inflate fragment_wallet_settings or attach to a view already inflated from it. Factories without
 * a component supply the default binding component and forward. Those with a component call the
 * library directly with the layout's resource id. The single view field is set once through the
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
 * Data-binding class for the fragment_wallet_settings layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class FragmentWalletSettingsBinding extends ViewDataBinding {

    @NonNull
    public final android.widget.RelativeLayout resetAuthFrame;

    /**
     * _localFieldCount is how many observable fields the subclass watches. resetAuthFrame must
     * already be located in the tree.
     */
    protected FragmentWalletSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
        android.widget.RelativeLayout resetAuthFrame) {
        super(_bindingComponent, _root, _localFieldCount);
        this.resetAuthFrame = resetAuthFrame;
    }

    @NonNull
    public static FragmentWalletSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // attachToRoot true adds the inflated view to root. False still uses root for layout
        // parameters.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentWalletSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<FragmentWalletSettingsBinding>inflateInternal(inflater, R.layout.fragment_wallet_settings, root, attachToRoot, component);
    }

    @NonNull
    public static FragmentWalletSettingsBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentWalletSettingsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent, the view gets no container layout parameters and is returned
        // unattached.
        return ViewDataBinding.<FragmentWalletSettingsBinding>inflateInternal(inflater, R.layout.fragment_wallet_settings, null, false, component);
    }

    @NonNull
    public static FragmentWalletSettingsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static FragmentWalletSettingsBinding bind(@NonNull View view, @Nullable Object component) {
        // Expects a view inflated from fragment_wallet_settings. The cast assumes the library
        // yields that layout's binding.
        return (FragmentWalletSettingsBinding)bind(component, view, R.layout.fragment_wallet_settings);
    }
}
