/*
 * Abstract binding for activity_verify_auth_code that exposes its seventeen views as public fields
 * and holds a PayViewModel. The static inflate and bind methods pass the layout id to
 * ViewDataBinding, which builds the concrete subclass. That subclass locates each view, hands them
 * to the protected constructor in parameter order, and implements setViewModel.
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

import com.cymevia.securecomm.R;

/**
 * Data-binding class for the activity_verify_auth_code layout. Each public field is a view or an included
 * layout's binding from that layout, fixed at construction.
 */
public abstract class ActivityVerifyAuthCodeBinding extends ViewDataBinding {

    @NonNull
    public final com.google.android.material.appbar.AppBarLayout appBar;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView authDesc;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView authTitle;
    @NonNull
    public final android.widget.LinearLayout backupCodesHint;
    @NonNull
    public final android.widget.ImageButton btClose;
    @NonNull
    public final androidx.appcompat.widget.AppCompatEditText editRealVerifyCode;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView enterCodeHint;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView enterCodeHint2;
    @NonNull
    public final androidx.appcompat.widget.AppCompatTextView errorHint;
    @NonNull
    public final android.widget.LinearLayout frameCodeInput;
    /**
     * textCode0 to textCode5 are six separate fields with no array over them, so code that fills
     * them in turn must address each by name.
     */
    @NonNull
    public final android.widget.TextView textCode0;
    @NonNull
    public final android.widget.TextView textCode1;
    @NonNull
    public final android.widget.TextView textCode2;
    @NonNull
    public final android.widget.TextView textCode3;
    @NonNull
    public final android.widget.TextView textCode4;
    @NonNull
    public final android.widget.TextView textCode5;
    @NonNull
    public final androidx.appcompat.widget.Toolbar toolbar;

    /**
     * Typed as PayViewModel rather than a view model of its own; it is null until setViewModel
     * stores one and is read back through getViewModel.
     */
    @Bindable
    protected com.cymevia.securecomm.ui2.pay.PayViewModel mViewModel;

    /**
     * Parameters follow the fields' alphabetical order. Several share a type, such as the five
     * AppCompatTextViews and the six TextViews, so a swapped argument still compiles and silently
     * binds the wrong view.
     */
    protected ActivityVerifyAuthCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
        com.google.android.material.appbar.AppBarLayout appBar,
        androidx.appcompat.widget.AppCompatTextView authDesc,
        androidx.appcompat.widget.AppCompatTextView authTitle,
        android.widget.LinearLayout backupCodesHint,
        android.widget.ImageButton btClose,
        androidx.appcompat.widget.AppCompatEditText editRealVerifyCode,
        androidx.appcompat.widget.AppCompatTextView enterCodeHint,
        androidx.appcompat.widget.AppCompatTextView enterCodeHint2,
        androidx.appcompat.widget.AppCompatTextView errorHint,
        android.widget.LinearLayout frameCodeInput,
        android.widget.TextView textCode0,
        android.widget.TextView textCode1,
        android.widget.TextView textCode2,
        android.widget.TextView textCode3,
        android.widget.TextView textCode4,
        android.widget.TextView textCode5,
        androidx.appcompat.widget.Toolbar toolbar) {
        // The fields are final, so each is set exactly once here after the parent is constructed.
        super(_bindingComponent, _root, _localFieldCount);
        this.appBar = appBar;
        this.authDesc = authDesc;
        this.authTitle = authTitle;
        this.backupCodesHint = backupCodesHint;
        this.btClose = btClose;
        this.editRealVerifyCode = editRealVerifyCode;
        this.enterCodeHint = enterCodeHint;
        this.enterCodeHint2 = enterCodeHint2;
        this.errorHint = errorHint;
        this.frameCodeInput = frameCodeInput;
        this.textCode0 = textCode0;
        this.textCode1 = textCode1;
        this.textCode2 = textCode2;
        this.textCode3 = textCode3;
        this.textCode4 = textCode4;
        this.textCode5 = textCode5;
        this.toolbar = toolbar;
    }

    /**
     * Each concrete binding decides whether storing the view model also schedules a rebind.
     */
    public abstract void setViewModel(@Nullable com.cymevia.securecomm.ui2.pay.PayViewModel viewModel);

    @Nullable
    public com.cymevia.securecomm.ui2.pay.PayViewModel getViewModel() {
        // Null before any view model has been set.
        return mViewModel;
    }

    @NonNull
    public static ActivityVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates with the default component, which is null unless the app registered one.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Inflates activity_verify_auth_code and returns the binding ViewDataBinding creates for
        // its root; if attachToRoot is true, the tree is also added to root.
        return ViewDataBinding.<ActivityVerifyAuthCodeBinding>inflateInternal(inflater, R.layout.activity_verify_auth_code, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        // With no parent and attachToRoot false, the tree comes back detached; add
        // binding.getRoot() to a parent or pass it to setContentView.
        return ViewDataBinding.<ActivityVerifyAuthCodeBinding>inflateInternal(inflater, R.layout.activity_verify_auth_code, null, false, component);
    }

    @NonNull
    public static ActivityVerifyAuthCodeBinding bind(@NonNull View view) {
        // For a view already inflated from this layout.
        return bind(view, DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityVerifyAuthCodeBinding bind(@NonNull View view, @Nullable Object component) {
        // The layout id tells ViewDataBinding which binding to build or find for the view, and the
        // result is cast to this type.
        return (ActivityVerifyAuthCodeBinding)bind(component, view, R.layout.activity_verify_auth_code);
    }
}
