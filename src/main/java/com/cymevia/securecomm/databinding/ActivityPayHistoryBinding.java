/*
 * Typed holder for the payment history screen. It exposes the app bar, toolbar, tab strip and view
 * pager as final fields, and it holds the screen's PayViewModel. The static inflate and bind
 * methods all end in ViewDataBinding calls on the activity_pay_history layout, filling in the
 * default binding component when the caller gives none. A concrete subclass finds the four views
 * and implements setViewModel.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.pay.PayViewModel;

public abstract class ActivityPayHistoryBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final TabLayout historyTabLayout;

  @NonNull
  public final ViewPager historyViewPager;

  @NonNull
  public final Toolbar toolbar;

  /**
   * Holds the view model from the last setViewModel call. getViewModel returns it, or null before
   * one is set.
   */
  @Bindable
  protected PayViewModel mViewModel;

  /**
   * Stores the four views as given. None of them is a nested binding, so nothing is registered as
   * contained.
   */
  protected ActivityPayHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, TabLayout historyTabLayout, ViewPager historyViewPager, Toolbar toolbar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.historyTabLayout = historyTabLayout;
    this.historyViewPager = historyViewPager;
    this.toolbar = toolbar;
  }

  public abstract void setViewModel(@Nullable PayViewModel viewModel);

  @Nullable
  public PayViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static ActivityPayHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityPayHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates activity_pay_history under root and attaches the tree to root only when
    // attachToRoot is true.
    return ViewDataBinding.<ActivityPayHistoryBinding>inflateInternal(inflater, R.layout.activity_pay_history, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityPayHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @NonNull
  @Deprecated
  public static ActivityPayHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null root with attachToRoot false gives a detached tree that the caller must place itself.
    return ViewDataBinding.<ActivityPayHistoryBinding>inflateInternal(inflater, R.layout.activity_pay_history, null, false, component);
  }

  public static ActivityPayHistoryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * This method receives DataBindingComponent instance as type Object instead of
   * type DataBindingComponent.
   */
  @Deprecated
  public static ActivityPayHistoryBinding bind(@NonNull View view, @Nullable Object component) {
    // The library returns a general binding for the layout id, which is cast here to this type.
    return (ActivityPayHistoryBinding)bind(component, view, R.layout.activity_pay_history);
  }
}
