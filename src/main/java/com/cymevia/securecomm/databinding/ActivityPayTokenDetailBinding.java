/*
 * Binds the token detail screen to a PayViewModel. It exposes an app bar and toolbar, a bottom
 * sheet frame, a token history frame, and two included sub-layouts as their own bindings,
 * ItemPayTokenAssetsBinding and ItemPayActionsBinding. The static inflate and bind methods obtain
 * an instance through the library using the activity_pay_token_detail layout id. The subclass
 * handles setViewModel and passes rebinds into the included bindings.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ActivityPayTokenDetailBinding extends ViewDataBinding {

    /**
     * The model returned by getViewModel; the subclass's setViewModel stores it here.
     */
    @Bindable
    protected PayViewModel mViewModel;

    /**
     * Each included binding is linked to this one right after it is assigned, so the child knows
     * its container.
     */
    protected ActivityPayTokenDetailBinding(Object _bindingComponent, View _root,
            int _localFieldCount, AppBarLayout appBar, FrameLayout bottomSheet,
            ItemPayActionsBinding payActions, ItemPayTokenAssetsBinding payTokenAssets,
            FrameLayout tokenHistoryContainer, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.bottomSheet = bottomSheet;
        this.payActions = payActions;
        // Links payActions to this binding as its container, so the child's rebind requests are
        // routed through this binding.
        setContainedBinding(this.payActions);
        this.payTokenAssets = payTokenAssets;
        // Gives payTokenAssets the same container link. It reads the field just assigned, so the
        // assignment has to come first.
        setContainedBinding(this.payTokenAssets);
        this.tokenHistoryContainer = tokenHistoryContainer;
        this.toolbar = toolbar;
    }

    public abstract void setViewModel(@Nullable PayViewModel viewModel);

    @Nullable
    public PayViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityPayTokenDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component, keeping the caller's parent and attach flag.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayTokenDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ActivityPayTokenDetailBinding>inflateInternal(inflater, R.layout.activity_pay_token_detail, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityPayTokenDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the caller must attach the returned root.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayTokenDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ActivityPayTokenDetailBinding>inflateInternal(inflater, R.layout.activity_pay_token_detail, null, false, component);
    }

    public static ActivityPayTokenDetailBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityPayTokenDetailBinding bind(@NonNull View view, @Nullable Object component) {
        // Returns the binding tied to a view inflated from activity_pay_token_detail.
        return (ActivityPayTokenDetailBinding)bind(component, view, R.layout.activity_pay_token_detail);
    }

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final FrameLayout bottomSheet;

    /**
     * Included action row; its views are reached through this nested binding rather than as direct
     * fields.
     */
    @NonNull
    public final ItemPayActionsBinding payActions;

    @NonNull
    public final ItemPayTokenAssetsBinding payTokenAssets;

    /**
     * Frame exposed for callers; this class adds no views to it.
     */
    @NonNull
    public final FrameLayout tokenHistoryContainer;

    @NonNull
    public final Toolbar toolbar;
}
