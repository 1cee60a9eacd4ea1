/*
 * Abstract typed binding for the wallet-settings screen layout. A subclass supplies the five views
 * to the protected constructor, which stores them in final fields. All static inflate and bind
 * factories resolve through ViewDataBinding with R.layout.activity_wallet_settigs. The
 * non-deprecated overloads fill in DataBindingUtil's default component and delegate to the
 * deprecated ones that take it explicitly.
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
 * Data-binding class for the activity_wallet_settigs layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ActivityWalletSettigsBinding extends ViewDataBinding {

    @NonNull
    public final com.google.android.material.appbar.AppBarLayout appBar;
    @NonNull
    public final android.widget.ImageButton backBtn;
    @NonNull
    public final androidx.fragment.app.FragmentContainerView navHostFragmentContentWalletSettings;
    @NonNull
    public final androidx.appcompat.widget.Toolbar toolbar;
    @NonNull
    public final android.widget.TextView toolbarTitleTxt;

    protected ActivityWalletSettigsBinding(Object _bindingComponent, View _root, int _localFieldCount,
        com.google.android.material.appbar.AppBarLayout appBar,
        android.widget.ImageButton backBtn,
        androidx.fragment.app.FragmentContainerView navHostFragmentContentWalletSettings,
        androidx.appcompat.widget.Toolbar toolbar,
        android.widget.TextView toolbarTitleTxt) {
        // _localFieldCount is the number of observable fields the subclass tracks; the subclass in
        // this package passes 0.
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.backBtn = backBtn;
        this.navHostFragmentContentWalletSettings = navHostFragmentContentWalletSettings;
        this.toolbar = toolbar;
        this.toolbarTitleTxt = toolbarTitleTxt;
    }

    @NonNull
    public static ActivityWalletSettigsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // With attachToRoot true, the inflated tree is added to root. With false, root only
        // supplies layout parameters for the new root view.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityWalletSettigsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return ViewDataBinding.<ActivityWalletSettigsBinding>inflateInternal(inflater, R.layout.activity_wallet_settigs, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityWalletSettigsBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates to the two-argument overload, which inflates with no parent and attachToRoot
        // false, so the caller must attach the returned root itself.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityWalletSettigsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With a null parent, the layout parameters declared on the layout's root element are not
        // applied by LayoutInflater.
        return ViewDataBinding.<ActivityWalletSettigsBinding>inflateInternal(inflater, R.layout.activity_wallet_settigs, null, false, component);
    }

    @NonNull
    public static ActivityWalletSettigsBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityWalletSettigsBinding bind(@NonNull View view, @Nullable Object component) {
        // Binds a view that was already inflated from this layout and casts the generic result to
        // this type.
        return (ActivityWalletSettigsBinding)bind(component, view, R.layout.activity_wallet_settigs);
    }
}
