/*
 * Exposes the views of the delete-account layout as final fields and holds the
 * DeleteAccountViewModel for that screen. The static inflate methods load
 * R.layout.activity_delete_account through ViewDataBinding.inflateInternal, and the bind methods
 * wrap a view already inflated from that layout. The overloads without a component pass
 * DataBindingUtil's default component to the deprecated overloads, so every entry point ends in
 * one of two library calls. The view model is written only through the abstract setViewModel and
 * read back through getViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.view.widget.CustomEditText;
import com.cymevia.securecomm.ui2.viewmodel.DeleteAccountViewModel;

public abstract class ActivityDeleteAccountBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final Button deleteAccountBtn;

  @NonNull
  public final TextView deleteAccountContent1;

  @NonNull
  public final TextView deleteAccountContent2;

  @NonNull
  public final TextView deleteAccountContent3;

  @NonNull
  public final LinearLayout deleteAccountLayout;

  @NonNull
  public final TextView deleteAccountTitle;

  /**
   * Typed as the app's CustomEditText, so the layout element with this id must be that widget, or
   * the cast that fills this field fails.
   */
  @NonNull
  public final CustomEditText editPhoneNumber;

  @NonNull
  public final LinearLayout enterPhoneLayout;

  @NonNull
  public final TextView textCountryCode;

  @NonNull
  public final TextView textFail;

  @NonNull
  public final Toolbar toolbar;

  @Bindable
  protected DeleteAccountViewModel mViewModel;

  /**
   * The first three arguments go straight to ViewDataBinding, and the rest are the found views in
   * a fixed order. Several of them are TextViews, so swapping two in the caller still compiles but
   * wires the wrong view to a field.
   */
  protected ActivityDeleteAccountBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, Button deleteAccountBtn, TextView deleteAccountContent1,
      TextView deleteAccountContent2, TextView deleteAccountContent3,
      LinearLayout deleteAccountLayout, TextView deleteAccountTitle,
      CustomEditText editPhoneNumber, LinearLayout enterPhoneLayout, TextView textCountryCode,
      TextView textFail, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.deleteAccountBtn = deleteAccountBtn;
    this.deleteAccountContent1 = deleteAccountContent1;
    this.deleteAccountContent2 = deleteAccountContent2;
    this.deleteAccountContent3 = deleteAccountContent3;
    this.deleteAccountLayout = deleteAccountLayout;
    this.deleteAccountTitle = deleteAccountTitle;
    this.editPhoneNumber = editPhoneNumber;
    this.enterPhoneLayout = enterPhoneLayout;
    this.textCountryCode = textCountryCode;
    this.textFail = textFail;
    this.toolbar = toolbar;
  }

  /**
   * Left to the subclass, which decides whether storing a new view model triggers any rebinding.
   */
  public abstract void setViewModel(@Nullable DeleteAccountViewModel viewModel);

  @Nullable
  public DeleteAccountViewModel getViewModel() {
    // Returns null before any setViewModel call, or after a call with null.
    return mViewModel;
  }

  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // root supplies layout parameters to the inflated tree and becomes its parent only when
    // attachToRoot is true.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_delete_account, root, attachToRoot, component)
   */
  @Deprecated
  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // The layout id is fixed here, so whatever component is passed, the result is always a binding
    // for activity_delete_account.
    return ViewDataBinding.<ActivityDeleteAccountBinding>inflateInternal(inflater, R.layout.activity_delete_account, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root view gets no layout parameters from a container and is
    // not attached.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.inflate(inflater, R.layout.activity_delete_account, null, false, component)
   */
  @Deprecated
  @NonNull
  public static ActivityDeleteAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ActivityDeleteAccountBinding>inflateInternal(inflater, R.layout.activity_delete_account, null, false, component);
  }

  public static ActivityDeleteAccountBinding bind(@NonNull View view) {
    // The view should come from activity_delete_account; the overload below passes that layout id
    // to the library lookup.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   * @Deprecated Use DataBindingUtil.bind(view, component)
   */
  @Deprecated
  public static ActivityDeleteAccountBinding bind(@NonNull View view, @Nullable Object component) {
    // ViewDataBinding.bind picks the binding by layout id; the cast assumes the view really
    // belongs to this layout.
    return (ActivityDeleteAccountBinding)bind(component, view, R.layout.activity_delete_account);
  }
}
