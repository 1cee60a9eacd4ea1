/*
 * Holds typed references to the views of the fragment_two_factor_auth layout and a bindable
 * PayViewModel slot, and offers static factories that inflate or attach that layout. Every inflate
 * overload ends in ViewDataBinding.inflateInternal with the same layout resource, and the
 * overloads without a component first fill in DataBindingUtil's default component. A concrete
 * subclass supplies setViewModel and decides which view lands in which field, while this class
 * only stores what its constructor receives.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class FragmentTwoFactorAuthBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView authCode;

  @NonNull
  public final AppCompatTextView authDesc;

  @NonNull
  public final Button authNext;

  @NonNull
  public final AppCompatImageView authQrCode;

  @NonNull
  public final AppCompatTextView authTip;

  @NonNull
  public final AppCompatTextView authTitle;

  @NonNull
  public final FrameLayout frameAuthCode;

  /**
   * Written only by the subclass's setViewModel, so getViewModel returns null until that setter
   * has run.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * Takes views the subclass has already found and stores them in final fields. No lookup happens
   * here, so the argument order alone decides which view lands in which field, and several
   * arguments share a type.
   */
  protected FragmentTwoFactorAuthBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView authCode, AppCompatTextView authDesc, Button authNext,
      AppCompatImageView authQrCode, AppCompatTextView authTip, AppCompatTextView authTitle,
      FrameLayout frameAuthCode) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authCode = authCode;
    this.authDesc = authDesc;
    this.authNext = authNext;
    this.authQrCode = authQrCode;
    this.authTip = authTip;
    this.authTitle = authTitle;
    this.frameAuthCode = frameAuthCode;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentTwoFactorAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated tree is added to root. With false, root only supplies
    // layout parameters, as LayoutInflater does.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTwoFactorAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentTwoFactorAuthBinding>inflateInternal(inflater, R.layout.fragment_two_factor_auth, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTwoFactorAuthBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and without attaching, so the caller must add the returned root view
    // to a hierarchy itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTwoFactorAuthBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentTwoFactorAuthBinding>inflateInternal(inflater, R.layout.fragment_two_factor_auth, null, false, component);
  }

  public static FragmentTwoFactorAuthBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTwoFactorAuthBinding bind(@NonNull View view, @Nullable Object component) {
    // The view passed in must be the root of an inflated fragment_two_factor_auth layout for the
    // cast of the base result to hold.
    return (FragmentTwoFactorAuthBinding)bind(component, view, R.layout.fragment_two_factor_auth);
  }
}
