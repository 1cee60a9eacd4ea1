/*
 * Declares the public face of the pay transfer screen's binding. It holds final references to the
 * app bar, the toolbar, a bottom sheet frame and five included item bindings, plus a bindable view
 * model slot that a subclass fills through setViewModel. Every static inflate and bind method
 * resolves to the activity_pay_transfer layout, and the overloads without a component argument
 * pass DataBindingUtil's default component. The constructor also attaches each included binding to
 * this one.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ActivityPayTransferBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final ItemPayTransferAmountInfoBinding payTransferAmountInfo;

  @NonNull
  public final ItemPayTransferBalanceInfoBinding payTransferBalanceInfo;

  @NonNull
  public final ItemPayTransferConfirmInfoBinding payTransferConfirmInfo;

  @NonNull
  public final ItemPayTransferContactInfoBinding payTransferContactInfo;

  @NonNull
  public final ItemPayTransferOutsideInfoBinding payTransferOutsideInfo;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Written only by the subclass's setViewModel; getViewModel returns null until then.
   */
  @Bindable
  protected PayViewModel mViewModel;

  protected ActivityPayTransferBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, FrameLayout bottomSheet,
      ItemPayTransferAmountInfoBinding payTransferAmountInfo,
      ItemPayTransferBalanceInfoBinding payTransferBalanceInfo,
      ItemPayTransferConfirmInfoBinding payTransferConfirmInfo,
      ItemPayTransferContactInfoBinding payTransferContactInfo,
      ItemPayTransferOutsideInfoBinding payTransferOutsideInfo, Toolbar toolbar) {
    // _localFieldCount sizes the table of observed fields that the subclass reports through
    // onFieldChange.
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.bottomSheet = bottomSheet;
    this.payTransferAmountInfo = payTransferAmountInfo;
    // Each included binding is registered as contained, so its rebinds are coordinated through
    // this parent instead of running on their own schedule.
    setContainedBinding(this.payTransferAmountInfo);
    this.payTransferBalanceInfo = payTransferBalanceInfo;
    setContainedBinding(this.payTransferBalanceInfo);
    this.payTransferConfirmInfo = payTransferConfirmInfo;
    setContainedBinding(this.payTransferConfirmInfo);
    this.payTransferContactInfo = payTransferContactInfo;
    setContainedBinding(this.payTransferContactInfo);
    this.payTransferOutsideInfo = payTransferOutsideInfo;
    setContainedBinding(this.payTransferOutsideInfo);
    this.toolbar = toolbar;
  }

  /**
   * Abstract so the layout-specific subclass decides what setting the view model triggers.
   */
  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityPayTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPayTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // With attachToRoot true the inflated view is added to root; with false, root only supplies
    // layout parameters.
    return ViewDataBinding.<ActivityPayTransferBinding>inflateInternal(inflater, R.layout.activity_pay_transfer, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPayTransferBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPayTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and no attachment, leaving placement to the caller.
    return ViewDataBinding.<ActivityPayTransferBinding>inflateInternal(inflater, R.layout.activity_pay_transfer, null, false, component);
  }

  @NonNull
  public static ActivityPayTransferBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPayTransferBinding bind(@NonNull View view, @Nullable Object component) {
    // Binds an already inflated view; the cast assumes the view came from activity_pay_transfer.
    return (ActivityPayTransferBinding)bind(component, view, R.layout.activity_pay_transfer);
  }
}
