/*
 * Gives typed access to the seven id-bearing views of the search_result_fragment layout, among
 * them a tab strip, a view pager, a progress bar and two mode containers, alongside a
 * SearchResultViewModel slot. The static inflate and bind methods all end in ViewDataBinding
 * helpers keyed by R.layout.search_result_fragment. Those helpers create the concrete binding,
 * whose constructor passes the mapped views to this class's protected constructor. Because
 * setViewModel is abstract, the subclass decides what a model change does to the views.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

public abstract class SearchResultFragmentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final FrameLayout searchContactModeContainer;

  @NonNull
  public final RelativeLayout searchContactModeLayout;

  @NonNull
  public final RelativeLayout searchDefaultModeLayout;

  @NonNull
  public final ProgressBar searchProgressBar;

  @NonNull
  public final TabLayout searchTabLayout;

  @NonNull
  public final ViewPager searchViewPager;

  @Bindable
  protected SearchResultViewModel mViewModel;

  /**
   * The argument order has to match the order in which a subclass passes views out of its bindings
   * array. Swapping two views of the same type, such as the two FrameLayouts or the two
   * RelativeLayouts, would still compile but would wire the wrong views.
   */
  protected SearchResultFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout bottomSheet, FrameLayout searchContactModeContainer,
      RelativeLayout searchContactModeLayout, RelativeLayout searchDefaultModeLayout,
      ProgressBar searchProgressBar, TabLayout searchTabLayout, ViewPager searchViewPager) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomSheet = bottomSheet;
    this.searchContactModeContainer = searchContactModeContainer;
    this.searchContactModeLayout = searchContactModeLayout;
    this.searchDefaultModeLayout = searchDefaultModeLayout;
    this.searchProgressBar = searchProgressBar;
    this.searchTabLayout = searchTabLayout;
    this.searchViewPager = searchViewPager;
  }

  public abstract void setViewModel(@Nullable SearchResultViewModel viewModel);

  @Nullable
  public SearchResultViewModel getViewModel() {
    // Null until a model has been stored through a subclass's setViewModel.
    return mViewModel;
  }

  @NonNull
  public static SearchResultFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default binding component. When attachToRoot is false, root only supplies
    // layout parameters and the caller must add the returned root view itself.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SearchResultFragmentBinding>inflateInternal(inflater, R.layout.search_result_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static SearchResultFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with a null parent and attachToRoot false, so no container layout
    // parameters are applied.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SearchResultFragmentBinding>inflateInternal(inflater, R.layout.search_result_fragment, null, false, component);
  }

  @NonNull
  public static SearchResultFragmentBinding bind(@NonNull View view) {
    // Binds a view that has already been inflated from search_result_fragment. Passing a view from
    // a different layout does not yield this type.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The cast depends on the layout id resolving to a binding of this class.
    return (SearchResultFragmentBinding)bind(component, view, R.layout.search_result_fragment);
  }
}
