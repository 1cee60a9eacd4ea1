/*
 * Abstract binding for the pay invalid-verification layout that exposes a close image, a message
 * text view and the card container as final fields, plus a bindable pay view model whose setter a
 * subclass supplies. Every inflate and bind overload resolves to ViewDataBinding.inflateInternal
 * or bind with R.layout.pay_invalid_verification_layout. The overloads without a component pass
 * DataBindingUtil's default one.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class PayInvalidVerificationLayoutBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatImageView invalidCloseBtn;

  @NonNull
  public final AppCompatTextView invalidLayoutTxt;

  @NonNull
  public final CardView payInvalidVerifyLayout;

  @Bindable
  protected PayViewModel mViewModel;

  /**
   * Each field is assigned once, from views the subclass has already looked up by slot;
   * _localFieldCount is the number of observable fields the base class tracks.
   */
  protected PayInvalidVerificationLayoutBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatImageView invalidCloseBtn, AppCompatTextView invalidLayoutTxt,
      CardView payInvalidVerifyLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.invalidCloseBtn = invalidCloseBtn;
    this.invalidLayoutTxt = invalidLayoutTxt;
    this.payInvalidVerifyLayout = payInvalidVerifyLayout;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    // Returns null until a model has been set.
    return mViewModel;
  }

  @NonNull
  public static PayInvalidVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates to the four-argument overload with the default binding component.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PayInvalidVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<PayInvalidVerificationLayoutBinding>inflateInternal(inflater, R.layout.pay_invalid_verification_layout, root, attachToRoot, component);
  }

  @NonNull
  public static PayInvalidVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with the default component, inflating without a parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PayInvalidVerificationLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with false inflates the view detached and without layout parameters from a
    // parent.
    return ViewDataBinding.<PayInvalidVerificationLayoutBinding>inflateInternal(inflater, R.layout.pay_invalid_verification_layout, null, false, component);
  }

  @NonNull
  public static PayInvalidVerificationLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static PayInvalidVerificationLayoutBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the view came from pay_invalid_verification_layout; a view from another
    // layout yields a binding of another class, and the cast fails.
    return (PayInvalidVerificationLayoutBinding)bind(component, view, R.layout.pay_invalid_verification_layout);
  }
}
