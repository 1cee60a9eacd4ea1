/*
 * Binds the receive screen of the pay flow to a PayViewModel and exposes its ten views as final
 * fields. These are text views for address, network and token; image views for a QR image and a
 * token unit; a copy frame; a token row; a bottom sheet frame; and the app bar with its toolbar.
 * Instances come from the static inflate and bind methods, which pass the activity_pay_receive
 * layout id to the library. The subclass implements setViewModel and the rebind cycle.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ActivityPayReceiveBinding extends ViewDataBinding {

    /**
     * The current model, returned by getViewModel; it stays null until setViewModel runs.
     */
    @Bindable
    protected PayViewModel mViewModel;

    /**
     * The arguments arrive in alphabetical field order, not view-tree order. A subclass must
     * therefore match each position to the right view type.
     */
    protected ActivityPayReceiveBinding(Object _bindingComponent, View _root, int _localFieldCount,
            TextView addressText, AppBarLayout appBar, FrameLayout bottomSheet,
            FrameLayout copyBtn, ImageView imageQRCodeGen, TextView networkText,
            LinearLayout tokenFrame, TextView tokenText, ImageView tokenUnitImg, Toolbar toolbar) {
        super(_bindingComponent, _root, _localFieldCount);
        this.addressText = addressText;
        this.appBar = appBar;
        this.bottomSheet = bottomSheet;
        this.copyBtn = copyBtn;
        this.imageQRCodeGen = imageQRCodeGen;
        this.networkText = networkText;
        this.tokenFrame = tokenFrame;
        this.tokenText = tokenText;
        this.tokenUnitImg = tokenUnitImg;
        this.toolbar = toolbar;
    }

    public abstract void setViewModel(@Nullable PayViewModel viewModel);

    @Nullable
    public PayViewModel getViewModel() {
        return mViewModel;
    }

    @NonNull
    public static ActivityPayReceiveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        // Uses the default component from DataBindingUtil. With attachToRoot true, the inflated
        // tree is added to root.
        return inflate(inflater, root, attachToRoot, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayReceiveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
        // Passing a component lets a caller supply its own binding adapters; the other overloads
        // pass the default one.
        return androidx.databinding.ViewDataBinding.<ActivityPayReceiveBinding>inflateInternal(inflater, R.layout.activity_pay_receive, root, attachToRoot, component);
    }

    @NonNull
    public static ActivityPayReceiveBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, for callers that attach the root themselves.
        return inflate(inflater, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @NonNull
    @Deprecated
    public static ActivityPayReceiveBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable Object component) {
        return androidx.databinding.ViewDataBinding.<ActivityPayReceiveBinding>inflateInternal(inflater, R.layout.activity_pay_receive, null, false, component);
    }

    public static ActivityPayReceiveBinding bind(@NonNull View view) {
        return bind(view, androidx.databinding.DataBindingUtil.getDefaultComponent());
    }

    @Deprecated
    public static ActivityPayReceiveBinding bind(@NonNull View view, @Nullable Object component) {
        // Looks up the binding for a view inflated from activity_pay_receive and casts it to this
        // type.
        return (ActivityPayReceiveBinding)bind(component, view, R.layout.activity_pay_receive);
    }

    @NonNull
    public final TextView addressText;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final FrameLayout bottomSheet;

    @NonNull
    public final FrameLayout copyBtn;

    /**
     * Image view meant for a QR image; this class does not fill it.
     */
    @NonNull
    public final ImageView imageQRCodeGen;

    @NonNull
    public final TextView networkText;

    @NonNull
    public final LinearLayout tokenFrame;

    @NonNull
    public final TextView tokenText;

    @NonNull
    public final ImageView tokenUnitImg;

    @NonNull
    public final Toolbar toolbar;
}
