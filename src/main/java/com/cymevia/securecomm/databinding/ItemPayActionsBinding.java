/*
 * Exposes the three action containers of the item_pay_actions layout as final fields and keeps a
 * bindable PayViewModel. Static factories either inflate that layout or attach to an existing view
 * of it. Overloads without a component pass DataBindingUtil's default component to their component
 * overloads, which give the layout id to ViewDataBinding. ViewDataBinding returns the concrete
 * subclass, which fills the fields and implements setViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ItemPayActionsBinding extends ViewDataBinding {
  @NonNull
  public final LinearLayoutCompat payHistoryLayout;

  @NonNull
  public final LinearLayoutCompat payReceiveLayout;

  @NonNull
  public final LinearLayoutCompat payTransferLayout;

  /**
   * Stays null until setViewModel is called, and getViewModel returns it unchanged.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * The parameter order is history, receive, transfer, and the subclass passes slots 3, 2 and 1 in
   * that order.
   */
  protected ItemPayActionsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      LinearLayoutCompat payHistoryLayout, LinearLayoutCompat payReceiveLayout,
      LinearLayoutCompat payTransferLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.payHistoryLayout = payHistoryLayout;
    this.payReceiveLayout = payReceiveLayout;
    this.payTransferLayout = payTransferLayout;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ItemPayActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // A non-null root supplies layout parameters, and attachToRoot true also adds the new view to
    // it.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPayActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ItemPayActionsBinding>inflateInternal(inflater, R.layout.item_pay_actions, root, attachToRoot, component);
  }

  @NonNull
  public static ItemPayActionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ItemPayActionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent is used, so the returned root carries no container layout parameters.
    return ViewDataBinding.<ItemPayActionsBinding>inflateInternal(inflater, R.layout.item_pay_actions, null, false, component);
  }

  /**
   * Expects a view inflated from item_pay_actions; the result is cast to this type.
   */
  public static ItemPayActionsBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ItemPayActionsBinding bind(@NonNull View view, @Nullable Object component) {
    return (ItemPayActionsBinding)bind(component, view, R.layout.item_pay_actions);
  }
}
