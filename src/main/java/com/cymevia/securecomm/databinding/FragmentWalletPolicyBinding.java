/*
 * Holds typed references to the views of the fragment_wallet_policy layout, plus a bindable
 * PayViewModel slot. The views are an agree button, a plain View named btnHint, a scroll-to-bottom
 * image button and a WebView. Every inflate and bind overload resolves to this single layout
 * resource and fills in DataBindingUtil's default component when none is given. Views arrive only
 * through a subclass's constructor call, and setViewModel is left abstract for that subclass.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class FragmentWalletPolicyBinding extends ViewDataBinding {
  @NonNull
  public final Button btnAgree;

  /**
   * Typed as a plain View, so callers get only the View API from it.
   */
  @NonNull
  public final View btnHint;

  @NonNull
  public final ImageButton btnScrollToBottom;

  @NonNull
  public final WebView contentWebview;

  /**
   * Null until a subclass's setViewModel stores a model.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * Stores the given views in the given order, with no lookup and no check.
   */
  protected FragmentWalletPolicyBinding(Object _bindingComponent, View _root, int _localFieldCount,
      Button btnAgree, View btnHint, ImageButton btnScrollToBottom, WebView contentWebview) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnAgree = btnAgree;
    this.btnHint = btnHint;
    this.btnScrollToBottom = btnScrollToBottom;
    this.contentWebview = contentWebview;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static FragmentWalletPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // With attachToRoot false, root only supplies layout parameters and the inflated tree is not
    // added to it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWalletPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentWalletPolicyBinding>inflateInternal(inflater, R.layout.fragment_wallet_policy, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentWalletPolicyBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and unattached, so the caller must add the returned root view
    // itself.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentWalletPolicyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentWalletPolicyBinding>inflateInternal(inflater, R.layout.fragment_wallet_policy, null, false, component);
  }

  public static FragmentWalletPolicyBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentWalletPolicyBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of an inflated fragment_wallet_policy layout for the cast of the
    // base result to hold.
    return (FragmentWalletPolicyBinding)bind(component, view, R.layout.fragment_wallet_policy);
  }
}
