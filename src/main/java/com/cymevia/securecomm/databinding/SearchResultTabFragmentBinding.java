/*
 * Exposes the seven id-bearing views of search_result_tab_fragment as typed final fields, together
 * with a SearchResultViewModel slot. The fields include a RecyclerView, an empty-state group
 * (layout, image, title and description text), a progress bar and a bottom-sheet container.
 * Creation always goes through the static inflate and bind methods, which resolve the concrete
 * binding by R.layout.search_result_tab_fragment. The protected constructor is the only place the
 * view fields are set. setViewModel stays abstract, so whether a model change reaches the views
 * depends on the subclass.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.SearchResultViewModel;

public abstract class SearchResultTabFragmentBinding extends ViewDataBinding {
  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final TextView searchEmptyDescTxt;

  @NonNull
  public final ImageView searchEmptyImg;

  @NonNull
  public final ConstraintLayout searchEmptyLayout;

  @NonNull
  public final TextView searchEmptyTitleTxt;

  @NonNull
  public final ProgressBar searchProgressBar;

  @Bindable
  protected SearchResultViewModel mViewModel;

  /**
   * Receives views in a fixed order that a subclass supplies from its bindings array.
   * searchEmptyDescTxt and searchEmptyTitleTxt are both TextViews, so swapping them would compile
   * but show each text in the other's view.
   */
  protected SearchResultTabFragmentBinding(Object _bindingComponent, View _root,
      int _localFieldCount, FrameLayout bottomSheet, RecyclerView recyclerView,
      TextView searchEmptyDescTxt, ImageView searchEmptyImg, ConstraintLayout searchEmptyLayout,
      TextView searchEmptyTitleTxt, ProgressBar searchProgressBar) {
    super(_bindingComponent, _root, _localFieldCount);
    this.bottomSheet = bottomSheet;
    this.recyclerView = recyclerView;
    this.searchEmptyDescTxt = searchEmptyDescTxt;
    this.searchEmptyImg = searchEmptyImg;
    this.searchEmptyLayout = searchEmptyLayout;
    this.searchEmptyTitleTxt = searchEmptyTitleTxt;
    this.searchProgressBar = searchProgressBar;
  }

  public abstract void setViewModel(@Nullable SearchResultViewModel viewModel);

  @Nullable
  public SearchResultViewModel getViewModel() {
    // Returns whatever the last setViewModel call stored, which is null before the first call.
    return mViewModel;
  }

  @NonNull
  public static SearchResultTabFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil.getDefaultComponent() as the component. attachToRoot true adds the
    // inflated tree to root, while false uses root only for layout parameters.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultTabFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SearchResultTabFragmentBinding>inflateInternal(inflater, R.layout.search_result_tab_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static SearchResultTabFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given and attachToRoot is false, so the tree is returned unattached and without
    // container layout parameters.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultTabFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SearchResultTabFragmentBinding>inflateInternal(inflater, R.layout.search_result_tab_fragment, null, false, component);
  }

  @NonNull
  public static SearchResultTabFragmentBinding bind(@NonNull View view) {
    // Intended for a view that is already the root of search_result_tab_fragment, for example one
    // inflated without this class.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SearchResultTabFragmentBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The lookup by layout id chooses the binding type, and this cast assumes it is this class.
    return (SearchResultTabFragmentBinding)bind(component, view, R.layout.search_result_tab_fragment);
  }
}
