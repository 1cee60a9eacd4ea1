/*
 * Gives typed access to the eleven id-bearing views of social_fragment, among them a
 * SwipeRefreshLayout, a RecyclerView, an empty-state group, a self card with its image, an
 * add-moments card with its button and a bottom-sheet container. It also holds a SocialViewModel
 * slot. The static inflate and bind methods pass R.layout.social_fragment to ViewDataBinding
 * helpers, which create the concrete binding. That concrete binding is expected to pass the mapped
 * views to the protected constructor in its declared order. How a model assigned through the
 * abstract setViewModel affects the views is left to that subclass.
 */
package com.cymevia.securecomm.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.cymevia.securecomm.R;
import com.cymevia.securecomm.ui2.viewmodel.SocialViewModel;

public abstract class SocialFragmentBinding extends ViewDataBinding {
  @NonNull
  public final ImageButton addMomentsBtn;

  @NonNull
  public final CardView addMomentsLayout;

  @NonNull
  public final FrameLayout bottomSheet;

  @NonNull
  public final RecyclerView recyclerView;

  @NonNull
  public final ImageView socialEmptyImg;

  @NonNull
  public final ConstraintLayout socialEmptyLayout;

  @NonNull
  public final TextView socialEmptyTitleTxt;

  @NonNull
  public final TextView socialEmptyTxt;

  @NonNull
  public final ImageView socialSelfImg;

  @NonNull
  public final CardView socialSelfView;

  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayout;

  @Bindable
  protected SocialViewModel mViewModel;

  /**
   * Each argument goes to the final field of the same name. The pairs of same-typed parameters
   * (two CardViews, two ImageViews, two TextViews) must be passed in this exact order, because the
   * compiler cannot catch a swap between them.
   */
  protected SocialFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ImageButton addMomentsBtn, CardView addMomentsLayout, FrameLayout bottomSheet,
      RecyclerView recyclerView, ImageView socialEmptyImg, ConstraintLayout socialEmptyLayout,
      TextView socialEmptyTitleTxt, TextView socialEmptyTxt, ImageView socialSelfImg,
      CardView socialSelfView, SwipeRefreshLayout swipeRefreshLayout) {
    super(_bindingComponent, _root, _localFieldCount);
    this.addMomentsBtn = addMomentsBtn;
    this.addMomentsLayout = addMomentsLayout;
    this.bottomSheet = bottomSheet;
    this.recyclerView = recyclerView;
    this.socialEmptyImg = socialEmptyImg;
    this.socialEmptyLayout = socialEmptyLayout;
    this.socialEmptyTitleTxt = socialEmptyTitleTxt;
    this.socialEmptyTxt = socialEmptyTxt;
    this.socialSelfImg = socialSelfImg;
    this.socialSelfView = socialSelfView;
    this.swipeRefreshLayout = swipeRefreshLayout;
  }

  public abstract void setViewModel(@Nullable SocialViewModel viewModel);

  @Nullable
  public SocialViewModel getViewModel() {
    // Null until setViewModel stores a model in a subclass.
    return mViewModel;
  }

  @NonNull
  public static SocialFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Delegates with the default binding component. With attachToRoot false, root contributes only
    // layout parameters and the caller adds the tree to its parent.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SocialFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<SocialFragmentBinding>inflateInternal(inflater, R.layout.social_fragment, root, attachToRoot, component);
  }

  @NonNull
  public static SocialFragmentBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the returned tree carries no container layout parameters.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SocialFragmentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<SocialFragmentBinding>inflateInternal(inflater, R.layout.social_fragment, null, false, component);
  }

  @NonNull
  public static SocialFragmentBinding bind(@NonNull View view) {
    // Meant for a view that is already the root of a social_fragment layout.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static SocialFragmentBinding bind(@NonNull View view, @Nullable Object component) {
    // The layout id decides which binding is built, and the cast assumes it is this type.
    return (SocialFragmentBinding)bind(component, view, R.layout.social_fragment);
  }
}
