/*
 * Binds the pay login screen's layout to a PayViewModel and exposes its app bar, toolbar, two
 * image buttons and a relative layout as final fields. Callers get an instance through the static
 * inflate or bind methods, and each of them hands the activity_pay_login layout id to the library.
 * A concrete subclass supplies setViewModel and the rebind cycle. The views are captured once in
 * the constructor and are never reassigned.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ActivityPayLoginBinding extends ViewDataBinding {

    /**
     * Read by getViewModel and written by the subclass's setViewModel; it stays null until a model
     * is set.
     */
    @Bindable
    protected PayViewModel mViewModel;

    /**
     * _localFieldCount tells the base class how many observable slots to track. Each view argument
     * must already be cast to its final type, because the fields are final and are set only here.
     */
    protected ActivityPayLoginBinding(Object _bindingComponent, View _root, int _localFieldCount,
            AppBarLayout appBar, ImageButton backBtn, ImageButton btClose, RelativeLayout layout,
            Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.backBtn = backBtn;
        this.btClose = btClose;
        this.layout = layout;
        this.toolbar = toolbar;
    }

    public abstract void setViewModel(@Nullable PayViewModel viewModel);

    @Nullable
    public PayViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityPayLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument form with the default component, keeping the caller's
        // parent and attach flag.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ActivityPayLoginBinding>inflateInternal(inflater, R.layout.activity_pay_login, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityPayLoginBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent is passed on this path, so the root view is returned detached and the caller
        // must attach it.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ActivityPayLoginBinding>inflateInternal(inflater, R.layout.activity_pay_login, null, false, component);
    }

    public static ActivityPayLoginBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityPayLoginBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up the binding for a view inflated from the pay login layout and casts it to this
        // type.
        return (ActivityPayLoginBinding)bind(component, view, R.layout.activity_pay_login);
    }

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final ImageButton backBtn;

    @NonNull
    public final ImageButton btClose;

    @NonNull
    public final RelativeLayout layout;

    @NonNull
    public final Toolbar toolbar;
}
