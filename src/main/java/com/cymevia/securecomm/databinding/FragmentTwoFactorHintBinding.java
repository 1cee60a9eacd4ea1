/*
 * Exposes typed references to the image, title, description and next button of the
 * fragment_two_factor_hint layout, together with a bindable PayViewModel slot. Every static
 * inflate and bind overload resolves to this layout resource, and the versions without a component
 * substitute DataBindingUtil's default component. Fields are assigned only through the protected
 * constructor, which the concrete subclass calls after finding the views, and setViewModel is left
 * to that subclass.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class FragmentTwoFactorHintBinding extends ViewDataBinding {
  @NonNull
  public final AppCompatTextView authDesc;

  @NonNull
  public final AppCompatImageView authImage;

  @NonNull
  public final Button authNext;

  @NonNull
  public final AppCompatTextView authTitle;

  /**
   * Stays null until the subclass's setter runs, and getViewModel simply returns it.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * Stores the views in the order given. Swapping the two AppCompatTextView arguments would still
   * compile but would attach the wrong view to each field.
   */
  protected FragmentTwoFactorHintBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppCompatTextView authDesc, AppCompatImageView authImage, Button authNext,
      AppCompatTextView authTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.authDesc = authDesc;
    this.authImage = authImage;
    this.authNext = authNext;
    this.authTitle = authTitle;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentTwoFactorHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root only supplies layout parameters and the inflated tree is not
    // added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTwoFactorHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentTwoFactorHintBinding>inflateInternal(inflater, R.layout.fragment_two_factor_hint, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentTwoFactorHintBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and unattached, so the caller must place the returned root view
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentTwoFactorHintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentTwoFactorHintBinding>inflateInternal(inflater, R.layout.fragment_two_factor_hint, null, false, component);
  }

  public static FragmentTwoFactorHintBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentTwoFactorHintBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated fragment_two_factor_hint layout, or the cast of the
    // base result does not hold.
    return (FragmentTwoFactorHintBinding)bind(component, view, R.layout.fragment_two_factor_hint);
  }
}
