/*
 * Gives typed access to the views of the item_pay_unit_list layout and to a PayViewModel variable
 * for it. The static inflate methods build the view tree from that layout resource. The bind
 * methods wrap a tree that already exists. Each returns an instance whose six final view fields
 * point into that tree. The view model is stored through the abstract setViewModel, so the
 * subclass decides what setting it does, and getViewModel reads it back.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ItemPayUnitListBinding extends ViewDataBinding {
  @NonNull
  public final RelativeLayout payAssetsLayout;

  @NonNull
  public final AppCompatImageView payUnitCheckImg;

  @NonNull
  public final AppCompatTextView payUnitDescTxt;

  @NonNull
  public final AppCompatImageView payUnitImg;

  @NonNull
  public final LinearLayoutCompat payUnitMainLayout;

  @NonNull
  public final AppCompatTextView payUnitTitleTxt;

  /**
   * Written by the subclass's setViewModel and returned by getViewModel; it stays null until a
   * model is set.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * A subclass calls this once it has found the views; each argument is kept as passed in the
   * matching final field.
   */
  protected ItemPayUnitListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      RelativeLayout payAssetsLayout, AppCompatImageView payUnitCheckImg,
      AppCompatTextView payUnitDescTxt, AppCompatImageView payUnitImg,
      LinearLayoutCompat payUnitMainLayout, AppCompatTextView payUnitTitleTxt) {
    super(_bindingComponent, _root, _localFieldCount);
    this.payAssetsLayout = payAssetsLayout;
    this.payUnitCheckImg = payUnitCheckImg;
    this.payUnitDescTxt = payUnitDescTxt;
    this.payUnitImg = payUnitImg;
    this.payUnitMainLayout = payUnitMainLayout;
    this.payUnitTitleTxt = payUnitTitleTxt;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  /**
   * Uses the default binding component; when attachToRoot is false, root only supplies layout
   * parameters for the new tree.
   */
  @NonNull
  public static ItemPayUnitListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPayUnitListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemPayUnitListBinding>inflateInternal(inflater, R.layout.item_pay_unit_list, root, attachToRoot, component);
  }

  /**
   * Passes no parent, so the root element's XML layout parameters are not applied until the caller
   * adds the view to a container.
   */
  @NonNull
  public static ItemPayUnitListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPayUnitListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<ItemPayUnitListBinding>inflateInternal(inflater, R.layout.item_pay_unit_list, null, false, component);
  }

  /**
   * Uses the default component; the view passed in must be the root of a tree inflated from
   * item_pay_unit_list.
   */
  public static ItemPayUnitListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemPayUnitListBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemPayUnitListBinding)bind(component, view, R.layout.item_pay_unit_list);
  }
}
