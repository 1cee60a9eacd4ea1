/*
 * Declares the public face of the pay transfer confirmation screen's binding. It holds final
 * references to the app bar, the toolbar, a bottom sheet frame and four included bindings (an
 * invalid-verification layout and the bottom, overview and transaction confirm items), plus a
 * bindable view model slot. Every static inflate and bind method resolves to the
 * activity_pay_transfer_confirm layout, and the overloads without a component argument pass
 * DataBindingUtil's default component. The constructor links each included binding to this one.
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

public abstract class ActivityPayTransferConfirmBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final PayInvalidVerificationLayoutBinding payInvalidVerifyLayout;

  @NonNull
  public final ItemPayTransferConfirmBottomBinding payTransferConfirmBottomInfo;

  @NonNull
  public final ItemPayTransferConfirmOverviewBinding payTransferConfirmOverviewInfo;

  @NonNull
  public final ItemPayTransferConfirmTransactionBinding payTransferConfirmTransactionInfo;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Filled only by a subclass's setViewModel; it stays null until then.
   */
  @Bindable
  protected PayViewModel mViewModel;

  protected ActivityPayTransferConfirmBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppBarLayout appBar, FrameLayout bottomSheet,
      PayInvalidVerificationLayoutBinding payInvalidVerifyLayout,
      ItemPayTransferConfirmBottomBinding payTransferConfirmBottomInfo,
      ItemPayTransferConfirmOverviewBinding payTransferConfirmOverviewInfo,
      ItemPayTransferConfirmTransactionBinding payTransferConfirmTransactionInfo, Toolbar toolbar) {
    // _localFieldCount tells the base class how many observed fields the subclass will report.
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.bottomSheet = bottomSheet;
    this.payInvalidVerifyLayout = payInvalidVerifyLayout;
    // Registered as contained so this include's rebinds are coordinated through this parent; the
    // other three includes get the same treatment.
    setContainedBinding(this.payInvalidVerifyLayout);
    this.payTransferConfirmBottomInfo = payTransferConfirmBottomInfo;
    setContainedBinding(this.payTransferConfirmBottomInfo);
    this.payTransferConfirmOverviewInfo = payTransferConfirmOverviewInfo;
    setContainedBinding(this.payTransferConfirmOverviewInfo);
    this.payTransferConfirmTransactionInfo = payTransferConfirmTransactionInfo;
    setContainedBinding(this.payTransferConfirmTransactionInfo);
    this.toolbar = toolbar;
  }

  /**
   * Left abstract so the concrete binding decides whether setting the view model marks anything
   * dirty.
   */
  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityPayTransferConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPayTransferConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // root supplies layout parameters, and attachToRoot decides whether the new view is also added
    // to it.
    return ViewDataBinding.<ActivityPayTransferConfirmBinding>inflateInternal(inflater, R.layout.activity_pay_transfer_confirm, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPayTransferConfirmBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPayTransferConfirmBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // No parent and no attachment, so the caller places the returned root itself.
    return ViewDataBinding.<ActivityPayTransferConfirmBinding>inflateInternal(inflater, R.layout.activity_pay_transfer_confirm, null, false, component);
  }

  @NonNull
  public static ActivityPayTransferConfirmBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityPayTransferConfirmBinding bind(@NonNull View view,
      @Nullable Object component) {
    // Binds an already inflated view and casts the result, which assumes the view's layout is
    // activity_pay_transfer_confirm.
    return (ActivityPayTransferConfirmBinding)bind(component, view, R.layout.activity_pay_transfer_confirm);
  }
}
