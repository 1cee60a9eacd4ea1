/*
 * Holds typed references to the views of the fragment_verify_auth_code layout, plus a nested
 * binding and a bindable PayViewModel slot. The views are a title and description, six code
 * TextViews numbered 0 to 5, an editable code field, hint and error texts, and their container
 * layouts. As in the sibling bindings, every inflate and bind overload resolves to this one layout
 * resource, and the overloads without a component use DataBindingUtil's default component. The
 * constructor stores what the concrete subclass passes and registers the nested binding with this
 * one. setViewModel is left abstract.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class FragmentVerifyAuthCodeBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView authDesc;

  @NonNull
  public final AppCompatTextView authTitle;

  @NonNull
  public final LinearLayout backupCodesHint;

  @NonNull
  public final AppCompatEditText editRealVerifyCode;

  @NonNull
  public final AppCompatTextView enterCodeHint;

  @NonNull
  public final AppCompatTextView enterCodeHint2;

  @NonNull
  public final AppCompatTextView errorHint;

  @NonNull
  public final LinearLayout frameCodeInput;

  @NonNull
  public final RelativeLayout frameVerifyPhone;

  /**
   * Set only by the subclass's setViewModel, and null until then.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * A child binding rather than a view. The included layout's views are reached through its own
   * fields.
   */
  @NonNull
  public final WalletResetSuccessLayoutBinding resetSuccessLayout;

  /**
   * textCode0 to textCode5 are separate fields of one type, so callers reach each of them by name
   * rather than by index.
   */
  @NonNull
  public final TextView textCode0;

  @NonNull
  public final TextView textCode1;

  @NonNull
  public final TextView textCode2;

  @NonNull
  public final TextView textCode3;

  @NonNull
  public final TextView textCode4;

  @NonNull
  public final TextView textCode5;

  /**
   * Many arguments share a type, so argument order alone decides which view ends up in which
   * field. A swap would still compile.
   */
  protected FragmentVerifyAuthCodeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView authDesc, AppCompatTextView authTitle, LinearLayout backupCodesHint,
      AppCompatEditText editRealVerifyCode, AppCompatTextView enterCodeHint,
      AppCompatTextView enterCodeHint2, AppCompatTextView errorHint, LinearLayout frameCodeInput,
      RelativeLayout frameVerifyPhone, WalletResetSuccessLayoutBinding resetSuccessLayout,
      TextView textCode0, TextView textCode1, TextView textCode2, TextView textCode3,
      TextView textCode4, TextView textCode5) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authDesc = authDesc;
    this.authTitle = authTitle;
    this.backupCodesHint = backupCodesHint;
    this.editRealVerifyCode = editRealVerifyCode;
    this.enterCodeHint = enterCodeHint;
    this.enterCodeHint2 = enterCodeHint2;
    this.errorHint = errorHint;
    this.frameCodeInput = frameCodeInput;
    this.frameVerifyPhone = frameVerifyPhone;
    this.resetSuccessLayout = resetSuccessLayout;
    // Runs after the assignment because it is passed the value just stored. It registers the child
    // so that this binding treats it as contained.
    setContainedBinding(this.resetSuccessLayout);
    this.textCode0 = textCode0;
    this.textCode1 = textCode1;
    this.textCode2 = textCode2;
    this.textCode3 = textCode3;
    this.textCode4 = textCode4;
    this.textCode5 = textCode5;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot true the inflated tree is added to root. With false, root only supplies
    // layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentVerifyAuthCodeBinding>inflateInternal(inflater, R.layout.fragment_verify_auth_code, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and unattached, so the caller must attach the returned root view.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentVerifyAuthCodeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentVerifyAuthCodeBinding>inflateInternal(inflater, R.layout.fragment_verify_auth_code, null, false, component);
  }

  public static FragmentVerifyAuthCodeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentVerifyAuthCodeBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated fragment_verify_auth_code layout for the cast to
    // hold.
    return (FragmentVerifyAuthCodeBinding)bind(component, view, R.layout.fragment_verify_auth_code);
  }
}
