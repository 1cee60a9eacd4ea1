/*
 * Declares the typed binding for wallet_reset_success_layout: the root card, the title text view
 * and a bindable PayViewModel. The static inflate and bind factories pass this layout's id to
 * ViewDataBinding.inflateInternal or bind. The overloads without a component supply
 * DataBindingUtil's default one. A subclass resolves the two views and implements setViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class WalletResetSuccessLayoutBinding extends ViewDataBinding {
  @NonNull
  public final CardView resetAuthSuccessLayout;

  @NonNull
  public final TextView titleTxt;

  /**
   * Written only through the subclass's setViewModel, so getViewModel returns null until a model
   * is set.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * Views arrive already resolved from the inflated tree. _localFieldCount is the number of
   * observed fields the base class tracks.
   */
  protected WalletResetSuccessLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount,
      CardView resetAuthSuccessLayout, TextView titleTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.resetAuthSuccessLayout = resetAuthSuccessLayout;
    this.titleTxt = titleTxt;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static WalletResetSuccessLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated view is added to root. With false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   *
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.wallet_reset_success_layout, root, attachToRoot, component)
   */
  @NonNull
  @Deprecated
  public static WalletResetSuccessLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates the layout and returns the binding object created for it, cast to
    // this type.
    return ViewDataBinding.<WalletResetSuccessLayoutBinding>inflateInternal(inflater, R.layout.wallet_reset_success_layout, root, attachToRoot, component);
  }

  @NonNull
  public static WalletResetSuccessLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   *
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.wallet_reset_success_layout, null, false, component)
   */
  @NonNull
  @Deprecated
  public static WalletResetSuccessLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passes a null parent and false, so the view is inflated without layout parameters from any
    // container.
    return ViewDataBinding.<WalletResetSuccessLayoutBinding>inflateInternal(inflater, R.layout.wallet_reset_success_layout, null, false, component);
  }

  public static WalletResetSuccessLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Receives the DataBindingComponent instance as type Object.
   *
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static WalletResetSuccessLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an existing view tree instead of inflating one. The view must come from
    // wallet_reset_success_layout for the cast to hold.
    return (WalletResetSuccessLayoutBinding)bind(component, view, R.layout.wallet_reset_success_layout);
  }
}
