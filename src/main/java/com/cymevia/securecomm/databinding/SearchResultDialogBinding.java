/*
 * Holds direct references to the views of the search_result_dialog layout, plus a slot for a
 * SearchResultViewModel, and offers static factories that either inflate that layout or attach to
 * a view already inflated from it. Every factory ends in a ViewDataBinding helper keyed by
 * R.layout.search_result_dialog, and that helper builds the concrete binding. The views reach the
 * final fields only through the protected constructor. Storing the view model is left abstract, so
 * each subclass decides whether a new model should trigger a rebind.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.google.android.material.appbar.AppBarLayout;
import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

public abstract class SearchResultDialogBinding extends ViewDataBinding {
  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final ImageButton closeBtn;

  @NonNull
  public final ProgressBar searchProgressBar;

  @NonNull
  public final FrameLayout searchResultDialogContainer;

  @NonNull
  public final RelativeLayout searchResultDialogLayout;

  @NonNull
  public final TextView searchResultDialogTitle;

  @Bindable
  protected SearchResultViewModel mViewModel;

  /**
   * Called from a subclass after the view tree has been mapped. Because the fields are final and
   * set here, they stay fixed for the life of the binding and callers can use them without null
   * checks.
   */
  protected SearchResultDialogBinding(Object _bindingComponent, View _root, int _localFieldCount,
      AppBarLayout appBar, ImageButton closeBtn, ProgressBar searchProgressBar,
      FrameLayout searchResultDialogContainer, RelativeLayout searchResultDialogLayout,
      TextView searchResultDialogTitle) {
    super(_bindingComponent, _root, _localFieldCount);
    this.appBar = appBar;
    this.closeBtn = closeBtn;
    this.searchProgressBar = searchProgressBar;
    this.searchResultDialogContainer = searchResultDialogContainer;
    this.searchResultDialogLayout = searchResultDialogLayout;
    this.searchResultDialogTitle = searchResultDialogTitle;
  }

  public abstract void setViewModel(@Nullable SearchResultViewModel viewModel);

  /**
   * Returns null until a subclass's setViewModel has stored a model, and again after null is
   * passed there.
   */
  @Nullable
  public SearchResultViewModel getViewModel() {
    return mViewModel;
  }

  @NonNull
  public static SearchResultDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Same as the four-argument form with DataBindingUtil.getDefaultComponent(). root supplies
    // layout parameters, and when attachToRoot is true it also becomes the parent of the inflated
    // tree.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SearchResultDialogBinding>inflateInternal(inflater, R.layout.search_result_dialog, root, attachToRoot, component);
  }

  @NonNull
  public static SearchResultDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and attachToRoot false, so the returned tree gets no layout
    // parameters from a container until the caller adds it somewhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SearchResultDialogBinding>inflateInternal(inflater, R.layout.search_result_dialog, null, false, component);
  }

  @NonNull
  public static SearchResultDialogBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultDialogBinding bind(@NonNull View view, @Nullable Object component) {
    // The view must be the root of a search_result_dialog layout. The cast relies on the lookup by
    // that layout id producing this binding type.
    return (SearchResultDialogBinding)bind(component, view, R.layout.search_result_dialog);
  }
}
